/*
 * Draws a vertical selector line at a time position mapped into the master view's current
 * viewport, and lets the user move it. A tap selects the loaded point nearest the tapped x. A
 * touch that starts within a margin of the line grabs it, and horizontal scrolling then drags it.
 * When such a drag ends, the line animates to the nearest point. Every selection records the point
 * and notifies the listener. initialize must run before touch events arrive, because it creates
 * the paint, touch margin and gesture detector that onTouchEvent uses.
 */
package com.ixrovo.android.ui.views.graphing;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixrovo.android.R;
import com.ixrovo.android.models.GraphDataPoint;

/**
 * UI for showing the user's current point selection on the graph timeline
 */
public class PointSelectorView extends View {

    private static final String TAG = PointSelectorView.class.getSimpleName();

    /**
     * Half-width of the grab zone around the line, in dp; initialize converts it to pixels.
     */
    private static final float TOUCH_MARGIN_DP = 24f;

    /**
     * Stroke thickening applied while the line is grabbed, as touch feedback.
     */
    private static final float TOUCH_FEEDBACK_MULTIPLIER = 2f;

    /**
     * Duration of the snap animation toward the selected point.
     */
    private static final long ANIMATION_MILLIS = 300L;

    private Paint paint;

    private int heightPx;

    private int widthPx;

    private GraphMasterView masterView;

    /**
     * Selector position in seconds, on the same timeline as the master's viewport offset; it is
     * changed by drags and by the snap animation.
     */
    private double selectorPositionSeconds;

    private double touchMarginPx;

    /**
     * Set in onDown when the touch lands near the line, and cleared on up, cancel or a second
     * pointer; it thickens the stroke and gates dragging in onScroll.
     */
    private boolean isDirectManipulation;

    private GestureDetector gestureDetector;

    private OnPointSelectedListener onPointSelectedListener;

    @Nullable
    private GraphDataPoint lastSelectedPoint;

    @Nullable
    private ValueAnimator animator;

    private int strokeWidth;

    /**
     * Set only once onScroll has actually moved the line, so a release snaps only after a real
     * drag.
     */
    private boolean hasStartedDragging;

    public PointSelectorView(Context context) {
        super(context);
    }

    public PointSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PointSelectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void initialize(GraphMasterView masterView) {
        this.masterView = masterView;
        this.selectorPositionSeconds = 0d;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.point_selector));
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.point_selector_width);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        float density = getResources().getDisplayMetrics().density;
        // For example, a density of 2 gives a 48 px margin on each side of the line.
        touchMarginPx = TOUCH_MARGIN_DP * density;
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        widthPx = w;
        heightPx = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (masterView != null) {
            if (isDirectManipulation) {
                paint.setStrokeWidth(strokeWidth * TOUCH_FEEDBACK_MULTIPLIER);
            } else {
                paint.setStrokeWidth(strokeWidth);
            }
            canvas.drawLine((float) getSelectorX(), 0, (float) getSelectorX(), heightPx, paint);
        }
    }

    private double getSelectorX() {
        if (masterView == null) {
            return 0;
        }
        // Maps seconds to pixels within the viewport: offset 10 s, width 20 s, position 15 s and a
        // 400 px view give 400 * (5 / 20) = 100 px.
        return widthPx * (((selectorPositionSeconds - masterView.getViewportOffsetSeconds())) / masterView.getViewportWidthSeconds());
    }

    /**
     * Inverse of getSelectorX: with the same numbers, x = 100 gives 0.25 of the width, so 0.25 *
     * 20 + 10 = 15 s.
     */
    private double getSecondsForX(double x) {
        double percentage = x / (double) widthPx;
        return (masterView.getViewportWidthSeconds() * percentage) + masterView.getViewportOffsetSeconds();
    }

    public void setOnPointSelectedListener(OnPointSelectedListener onPointSelectedListener) {
        this.onPointSelectedListener = onPointSelectedListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so onDown, onScroll and onSingleTapUp have already updated
        // state before the release handling below.
        boolean eventConsumed = gestureDetector.onTouchEvent(event);

        // Snap selector back to a sample after touch/scrolling ends
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                || event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // A plain tap leaves this false, because onSingleTapUp already chose the point.
            if (hasStartedDragging) {
                snapToSample(selectorPositionSeconds);
            }
            isDirectManipulation = false;
            hasStartedDragging = false;
            invalidate();

            // Prevent change in number of touches
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // Returning control to the parent on a second pointer lets it intercept the
                // gesture again.
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return false;
            }

        }

        return eventConsumed || super.onTouchEvent(event);
    }

    private void selectSampleAtPoint(PointF touched) {
        snapToSample(getSecondsForX(touched.x));
    }

    /**
     * Asks the master for the point nearest the given seconds. It animates from the current
     * position to that point's position, and records the point and notifies the listener at once
     * rather than when the animation ends. If no point is found, it logs and leaves the selector
     * where it is.
     */
    private void snapToSample(double atSeconds) {
        GraphDataPoint endPoint = masterView.getPointClosestTo(atSeconds);
        if (endPoint == null) {
            Log.e(TAG, "User touched the graph, but no loaded points were found nearby!");
            return;
        }

        // Cancelling a running animation stops two animators from writing the position in turn.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        double endPositionSeconds = masterView.getPositionAsSeconds(endPoint.getTimestampMillis());
        double startPositionSeconds = selectorPositionSeconds;

        // ValueAnimator.ofFloat takes floats, so positions are narrowed from double for the
        // animation.
        animator = ValueAnimator.ofFloat((float) startPositionSeconds, (float) endPositionSeconds);
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                selectorPositionSeconds = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();

        lastSelectedPoint = endPoint;

        if (onPointSelectedListener != null) {
            onPointSelectedListener.onPointSelected(lastSelectedPoint);
        }
    }

    /**
     * @return null if no point has been selected yet
     */
    @Nullable
    public GraphDataPoint getLastSelectedPoint() {
        return lastSelectedPoint;
    }

    /**
     * Handles taps and drags of the selector line.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private PointF touchDown = new PointF();

        @Override
        public boolean onDown(MotionEvent e) {
            // Only a touch within touchMarginPx of the line grabs it; elsewhere the gesture can
            // still become a tap.
            if (Math.abs(e.getX() - getSelectorX()) <= touchMarginPx) {
                getParent().requestDisallowInterceptTouchEvent(true);
                isDirectManipulation = true;

                invalidate();
            }

            // A grab stops any snap still running, so the animation does not overwrite the drag.
            if (isDirectManipulation && animator != null && animator.isRunning()) {
                animator.cancel();
            }

            // The down position is kept so a tap selects where the finger first landed.
            touchDown.x = e.getX();
            touchDown.y = e.getY();
            // Returning true from onDown is what makes GestureDetector deliver the later scroll
            // and tap callbacks.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            selectSampleAtPoint(touchDown);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isDirectManipulation) {
                hasStartedDragging = true;

                // GestureDetector reports distanceX as the previous x minus the current x. The
                // division by the master's ratio turns those pixels into seconds, and subtracting
                // them moves the line with the finger.
                double distanceSeconds = distanceX / masterView.getPxToSecondsRatio();
                selectorPositionSeconds -= distanceSeconds;
                invalidate();
            }

            return true;
        }

    }

    /**
     * Receives each selected point, called as soon as a snap begins.
     */
    public interface OnPointSelectedListener {

        void onPointSelected(GraphDataPoint point);

    }
}
