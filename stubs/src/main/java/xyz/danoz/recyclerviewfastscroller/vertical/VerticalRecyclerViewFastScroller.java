/*
 * Stand-in for VerticalRecyclerViewFastScroller of the RecyclerViewFastScroller library
 * (xyz.danoz.recyclerviewfastscroller.vertical), which no registry here serves. Written from
 * SamplesDetailsActivity: a view inflated from XML (fast_scroller) beside a RecyclerView, joined to
 * it with setRecyclerView, and whose getOnScrollListener() the activity sets on the list. It draws
 * a track and a handle; the handle follows the list's scroll position, and dragging along the
 * track scrolls the list to the matching row. The activity fades the whole view with its alpha.
 */
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalRecyclerViewFastScroller extends View {

    /**
     * Colours and sizes are fixed here, and the AttributeSet only reaches View itself; the library
     * view takes its bar and handle look from layout attributes instead.
     */
    private static final int TRACK_COLOR = 0x33000000;
    private static final int HANDLE_COLOR = 0xFF888888;
    private static final int TRACK_WIDTH_DP = 4;
    private static final int HANDLE_WIDTH_DP = 8;
    private static final int HANDLE_HEIGHT_DP = 48;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    /** Scroll position from 0 (top) to 1 (bottom). */
    private float progress;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            setProgress(range > 0 ? (float) recyclerView.computeVerticalScrollOffset() / range : 0f);
        }
    };

    /** Made by the layout inflater. */
    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(TRACK_COLOR);
        handlePaint.setColor(HANDLE_COLOR);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    private void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                float handleHeight = dp(HANDLE_HEIGHT_DP);
                float travel = getHeight() - getPaddingTop() - getPaddingBottom() - handleHeight;
                float y = event.getY() - getPaddingTop() - handleHeight / 2;
                setProgress(travel > 0 ? y / travel : 0f);
                scrollListTo(progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    private void scrollListTo(float progress) {
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount == 0) {
            return;
        }
        int position = Math.round(progress * (itemCount - 1));
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float trackHalfWidth = dp(TRACK_WIDTH_DP) / 2;
        canvas.drawRect(centerX - trackHalfWidth, top, centerX + trackHalfWidth, bottom, trackPaint);

        float handleHeight = dp(HANDLE_HEIGHT_DP);
        float handleTop = top + progress * Math.max(0f, bottom - top - handleHeight);
        float handleHalfWidth = dp(HANDLE_WIDTH_DP) / 2;
        canvas.drawRect(centerX - handleHalfWidth, handleTop, centerX + handleHalfWidth,
                handleTop + handleHeight, handlePaint);
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
