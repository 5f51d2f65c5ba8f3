package com.ixrovo.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll change to a listener, including changes made with
 * setScrollX, and reports the end of a scroll once the position has stopped changing.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * A scroll counts as ended when no change arrived for this long.
     */
    private static final int END_SCROLL_DELAY_MS = 100;

    private OnScrollListener onScrollListener;

    private final Runnable endScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (onScrollListener != null) {
                onScrollListener.onEndScroll(ObservableHorizontalScrollView.this);
            }
        }
    };

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(this, x, y, oldx, oldy);
            removeCallbacks(endScrollRunnable);
            postDelayed(endScrollRunnable, END_SCROLL_DELAY_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(endScrollRunnable);
        super.onDetachedFromWindow();
    }

    public interface OnScrollListener {
        void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);

        void onEndScroll(ObservableHorizontalScrollView scrollView);
    }
}
