/*
 * Reports to a listener how far a finger has pulled this swipe-to-refresh layout down. The first
 * move of a gesture records its starting y. Later moves pass the offset from that point while not
 * refreshing, and lifting or cancelling clears the drag and reports the final offset.
 */
package com.ixrovo.android.ui.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixrovo.android.R;

public class SwipeRefreshDetectingDrag extends SwipeRefreshLayout {

    private static final String TAG = "SwipeRefresh";
    private static final float OVER_DRAG_DIVIDER = 10f;

    private OnPullListener onPullListener;

    private boolean isDragging;
    private float oldY;
    /**
     * Twice the swipe view height in pixels; offsets beyond it grow at a tenth of the finger's
     * speed.
     */
    private float maxPullPx;

    public SwipeRefreshDetectingDrag(Context context) {
        super(context);
        maxPullPx = context.getResources().getDimensionPixelSize(R.dimen.swipe_view_height) * 2;
    }
    
    public SwipeRefreshDetectingDrag(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxPullPx = context.getResources().getDimensionPixelSize(R.dimen.swipe_view_height) * 2;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // The release is reported even while refreshing, unlike pulls.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            isDragging = false;
            if (onPullListener != null) {
                onPullListener.onRelease(getBottomPosition(ev));
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (!isDragging) {
                isDragging = true;
                oldY = ev.getY();
            }

            if (!isRefreshing()) {
                if (onPullListener != null) {
                    onPullListener.onPull(getBottomPosition(ev));
                }
            }
        }
        // The event is still handed to the parent, so its own refresh gesture keeps working.
        return super.onTouchEvent(ev);
    }

    private float getBottomPosition(MotionEvent ev) {
        float y = ev.getY() - oldY;
        // With maxPullPx 200, an offset of 300 gives 200 + 100 / 10 = 210; offsets up to 200,
        // negative ones included, pass unchanged.
        return y > maxPullPx ? maxPullPx + (y - maxPullPx) * (1 / OVER_DRAG_DIVIDER) : Math.min(y, maxPullPx);
    }

    public void setOnPullListener(OnPullListener onPullListener) {
        this.onPullListener = onPullListener;
    }
    
    // Receives the pull position while dragging and on release
    public interface OnPullListener {
        void onPull(float y);
        void onRelease(float y);
    }
}
