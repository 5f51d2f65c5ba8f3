/*
 * Hosts one or two time-series graphs with their value scales, a timeline, grid lines, a point
 * selector and a progress indicator, and turns touch gestures into a viewport measured in seconds
 * from test start. initialize must run first: it sets the zoom limits from the test, builds the
 * gesture detectors, scroller and edge effects, registers for data updates, and then resetView
 * inflates the children and sets the starting window. Scrolls, flings (stepped in computeScroll)
 * and pinches all change the offset and width, clamp them with limitOffset, redraw the children
 * through invalidateGraphs and pass the new window to each source with updateViewPort. Child views
 * read this shared state through the public getters.
 */
package com.ixrovo.android.ui.views.graphing;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.data.graph.GraphDataSource;
import com.ixrovo.android.data.graph.MultiplyingLineLocator;
import com.ixrovo.android.models.GraphDataPoint;
import com.ixrovo.android.models.GraphStatistics;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Test;

import java.util.List;

public class GraphMasterView extends FrameLayout implements GraphDataSource.OnDataUpdateListener {
    private static final String TAG = "GraphMasterView";

    /**
     * A fling may overscroll by the graph width divided by this value.
     */
    public static final int OVERSCROLL_WIDTH_DIVIDER = 4;

    /**
     * Used by initViewPort as the starting width in samples for longer tests, and as the maximum
     * width until initialize replaces it.
     */
    private static final int DEFAULT_VIEWPORT_WIDTH_IN_SAMPLES = 100;
    /**
     * Caps zoom-out at this many sample intervals when the test is not in logging mode 1.
     */
    private static final int MAX_VIEWPORT_WIDTH_IN_SAMPLES = 1000;
    /**
     * Fling velocity is divided by this value, so a fling travels a quarter as far.
     */
    private static final int FLING_VELOCITY_DIVIDER = 4;

    @Bind(R.id.graph_view_a)
    GraphView graphViewA;
    @Bind(R.id.graph_view_b)
    GraphView graphViewB;
    @Bind(R.id.graph_scale_a)
    GraphScaleView graphScaleViewA;
    @Bind(R.id.graph_scale_b)
    GraphScaleView graphScaleViewB;
    @Bind(R.id.time_line_view)
    TimelineView timelineView;
    @Bind(R.id.horizontal_lines_view)
    HorizontalLinesView horizontalLinesView;
    @Bind(R.id.vertical_lines_view)
    VerticalLinesView verticalLinesView;
    @Bind(R.id.progress_bar)
    View progressBar;
    @Bind(R.id.point_selector_view)
    PointSelectorView pointSelectorView;

    /**
     * Glows drawn over the graph edges when a scroll or fling runs past the ends of the test. They
     * are created in initialize.
     */
    private EdgeEffect edgeEffectLeft;
    private EdgeEffect edgeEffectRight;

    /**
     * Pinch limits for the viewport width, both set in initialize.
     */
    private double maxViewportWidthSeconds = DEFAULT_VIEWPORT_WIDTH_IN_SAMPLES;
    private double minViewportWidthSeconds = 1f;

    /**
     * The offset is the time of the left graph edge in seconds after test start, and the width is
     * the number of seconds visible across the graph.
     */
    private double viewportOffsetSeconds;
    private double viewportWidthSeconds;

    /**
     * Reference time that turns sample timestamps into seconds for the viewport.
     */
    private long testStartMillis;

    private GraphDataSource sourceA;
    /**
     * Null when only one graph is shown.
     */
    @Nullable
    private GraphDataSource sourceB;

    private GestureDetector scrollGestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private Test test;
    private OverScroller scroller;

    private MultiplyingLineLocator verticalLineLocator;

    /**
     * Set while a pinch or scroll is in progress, so that onInterceptTouchEvent takes the gesture
     * away from the child views. Both are cleared on up or cancel.
     */
    private boolean isScaling;
    private boolean isScrolling;

    /**
     * Cleared in initialize for a zero-length test, which stops gestures from reaching the
     * detectors.
     */
    private boolean interactive = true;

    public GraphMasterView(Context context) {
        super(context);
    }

    public GraphMasterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphMasterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public GraphMasterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Sets up the view for a test and its data sources, then rebuilds the child views.
     */
    public void initialize(@NonNull Test test,
                           @NonNull List<Probe> probes,
                           @NonNull GraphDataSource sourceA,
                           @Nullable GraphDataSource sourceB) {
        setWillNotDraw(false);

        testStartMillis = sourceA.getStatistics().getTestStartMillis();

        this.sourceA = sourceA;
        Log.d(TAG, "initialize: samples.size = " + sourceA.getSamples().size());
        this.sourceB = sourceB;

        this.test = test;

        // In logging mode 1, the zoom limit comes from the probe feeding sourceA, falling back to
        // the first probe, so probes must not be empty here. The minimum width is two time
        // constants of that probe.
        if (test.getLoggingMode() == 1) {
            Probe foundProbe = probes.get(0);
            for (Probe probe : probes) if (probe.getId() == sourceA.getProbeId()) foundProbe = probe;

            minViewportWidthSeconds = foundProbe.getTimeConstantSeconds() * 2;
            maxViewportWidthSeconds = test.getTestLengthSeconds();
        } else {
            // Otherwise the minimum is two sample intervals, and the maximum is the whole test,
            // capped at 1000 samples. For example, a 3600 s test at 1 s per sample gives a 1000 s
            // maximum, while at 10 s per sample (360 samples) the maximum stays at 3600 s.
            minViewportWidthSeconds = test.getSampleIntervalSeconds() * 2;

            maxViewportWidthSeconds = test.getTestLengthSeconds();
            if (test.getTestLengthSeconds() / test.getSampleIntervalSeconds() > MAX_VIEWPORT_WIDTH_IN_SAMPLES) {
                maxViewportWidthSeconds = MAX_VIEWPORT_WIDTH_IN_SAMPLES * test.getSampleIntervalSeconds();
            }
        }

        if (sourceA.getStatistics().getTestStartMillis() == sourceA.getStatistics().getTestEndMillis()) {
            interactive = false;
        }

        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
        scrollGestureDetector = new GestureDetector(getContext(), new ScrollGestureDetector());

        scroller = new OverScroller(getContext());
        edgeEffectLeft = new EdgeEffect(getContext());
        edgeEffectRight = new EdgeEffect(getContext());

        sourceA.setOnDataUpdateListener(this);
        if (sourceB != null) sourceB.setOnDataUpdateListener(this);

        // When both sources measure the same unit, both statistics objects get the combined range,
        // so the two graphs share one vertical scale. For example, A at 10–50 and B at 20–80 both
        // become 10–80.
        if (sourceB != null && sourceA.getUnitType() == sourceB.getUnitType()) {

            GraphStatistics statisticsA = sourceA.getStatistics();
            GraphStatistics statisticsB = sourceB.getStatistics();

            double minValue = Math.min(statisticsA.getMinValue(), statisticsB.getMinValue());
            double maxValue = Math.max(statisticsA.getMaxValue(), statisticsB.getMaxValue());

            statisticsA.setMinValue(minValue);
            statisticsB.setMinValue(minValue);

            statisticsA.setMaxValue(maxValue);
            statisticsB.setMaxValue(maxValue);
        }

        resetView();
    }

    /**
     * Removes any existing children before inflating and binding the layout, so calling it again
     * gives a fresh set of views.
     */
    private void resetView() {
        removeAllViews();

        inflate(getContext(), R.layout.view_graph_master, this);
        ButterKnife.bind(this);

        graphViewA.initialize(this, sourceA, getResources().getColor(R.color.graph_color_a));

        graphScaleViewA.initialize(sourceA, getResources().getColor(R.color.graph_color_a));

        if (sourceB != null) {
            graphScaleViewB.initialize(sourceB, getResources().getColor(R.color.graph_color_b));

            graphViewB.initialize(this, sourceB, getResources().getColor(R.color.graph_color_b));
        } else {
            // Without a second source, the right scale mirrors sourceA in A's colour, and
            // graphViewB is left uninitialized.
            graphScaleViewB.initialize(sourceA, getResources().getColor(R.color.graph_color_a));
        }

        pointSelectorView.initialize(this);

        // One locator is shared by the grid lines and the timeline, so the vertical lines and the
        // time labels are placed alike.
        verticalLineLocator = new MultiplyingLineLocator();

        verticalLinesView.initialize(this, verticalLineLocator);
        timelineView.initialize(this, verticalLineLocator);

        initViewPort();

        invalidateGraphs();
    }

    /**
     * Starts at the beginning of the test. For example, 500 samples at 2 s show 100 × 2 = 200 s,
     * while a 50-sample test shows its full length. The width is never less than the time
     * constant.
     */
    private void initViewPort() {
        viewportOffsetSeconds = 0;

        GraphStatistics statistics = sourceA.getStatistics();
        if (statistics.getTestLengthInSamples() > DEFAULT_VIEWPORT_WIDTH_IN_SAMPLES) {
            viewportWidthSeconds = DEFAULT_VIEWPORT_WIDTH_IN_SAMPLES * statistics.getSampleIntervalSeconds();
        } else {
            viewportWidthSeconds = statistics.getTestLengthMillis() / 1000d;
        }

        if (viewportWidthSeconds < statistics.getTimeConstantSeconds())
            viewportWidthSeconds = statistics.getTimeConstantSeconds();

        verticalLineLocator.initialize(viewportWidthSeconds);

        updateViewPort();
    }

    /**
     * Passes the current window to each source that is present.
     */
    private void updateViewPort() {
        Log.d(TAG, "updateViewPort: Viewport - offset = " + getViewportOffsetSeconds() + "; " +
                "width = " + getViewportWidthSeconds());
        if (sourceA != null)
            sourceA.updateViewport(getViewportOffsetSeconds(), getViewportWidthSeconds());

        if (sourceB != null)
            sourceB.updateViewport(getViewportOffsetSeconds(), getViewportWidthSeconds());
    }

    @Override
    public void onDataUpdate() {
        invalidateGraphs();
    }

    private void invalidateGraphs() {
        graphViewA.invalidate();
        graphViewB.invalidate();
        timelineView.invalidate();
        verticalLinesView.invalidate();
        pointSelectorView.invalidate();

        refreshProgressBar();
    }

    /**
     * The bar stays visible while either source lacks data for the visible window. An absent
     * sourceB counts as loaded.
     */
    private void refreshProgressBar() {
        boolean allLoaded = isViewPortLoaded(sourceA) && isViewPortLoaded(sourceB);
        if (allLoaded) {
            progressBar.setVisibility(GONE);
        } else {
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * A side counts as loaded when the window lies inside the loaded range, or when the loaded
     * range already reaches that end of the test. For example, with samples loaded from 10 s to 60
     * s and the test start not reached, a window starting at 5 s returns false.
     */
    private boolean isViewPortLoaded(@Nullable GraphDataSource source) {
        if (source != null) {
            double minLoadedSampleAsSeconds = (source.getMinLoadedSampleMillis() - testStartMillis) / 1000d;
            double maxLoadedSampleAsSeconds = (source.getMaxLoadedSampleMillis() - testStartMillis) / 1000d;

            boolean isStartLoaded = source.getMinLoadedSampleMillis() <= source.getStatistics().getTestStartMillis();
            boolean isEndLoaded = source.getMaxLoadedSampleMillis() >= source.getStatistics().getTestEndMillis();

            if (viewportOffsetSeconds < minLoadedSampleAsSeconds && !isStartLoaded)
                return false;

            if (viewportOffsetSeconds + viewportWidthSeconds > maxLoadedSampleAsSeconds && !isEndLoaded)
                return false;
        }

        return true;
    }

    public double getViewportWidthSeconds() {
        return viewportWidthSeconds;
    }

    public double getViewportOffsetSeconds() {
        return viewportOffsetSeconds;
    }

    /**
     * Pixels per second, despite the name. For example, a 1000 px graph showing 50 s gives 20.
     */
    public double getPxToSecondsRatio() {
        return graphViewA.getWidth() / getViewportWidthSeconds();
    }

    /**
     * Width of the left scale expressed in seconds at the current zoom. For example, 80 px at 20
     * px/s is 4 s.
     */
    public double getLeftPaddingAsSeconds() {
        return graphScaleViewA.getWidth() / getPxToSecondsRatio();
    }

    /**
     * Picks the nearer of the best points from the two sources. A missing point keeps the
     * Float.MAX_VALUE distance so it never wins, a tie returns B's point, and the result is null
     * when neither source has samples.
     */
    public GraphDataPoint getPointClosestTo(double touchPositionAsSeconds) {
        GraphDataPoint closestA = getClosestPointTo(touchPositionAsSeconds, sourceA);
        GraphDataPoint closestB = getClosestPointTo(touchPositionAsSeconds, sourceB);

        double distanceSecondsA = Float.MAX_VALUE;
        double distanceSecondsB = Float.MAX_VALUE;

        if (closestA != null)
            distanceSecondsA = Math.abs(getPositionAsSeconds(closestA.getTimestampMillis()) - touchPositionAsSeconds);

        if (closestB != null)
            distanceSecondsB = Math.abs(getPositionAsSeconds(closestB.getTimestampMillis()) - touchPositionAsSeconds);

        return distanceSecondsA < distanceSecondsB ? closestA : closestB;
    }

    /**
     * Scans every sample linearly. Because of the strict comparison, the earliest sample at equal
     * distance is kept.
     */
    private GraphDataPoint getClosestPointTo(double touchPositionAsSeconds, GraphDataSource source) {
        GraphDataPoint best = null;

        if (source != null && source.getSamples() != null) {
            double closestDistanceSeconds = Float.MAX_VALUE;

            List<GraphDataPoint> samples = source.getSamples();
            for (int i = 0; i < samples.size(); i++) {
                GraphDataPoint sample = samples.get(i);
                double distanceSeconds = Math.abs(getPositionAsSeconds(sample.getTimestampMillis()) - touchPositionAsSeconds);

                if (distanceSeconds < closestDistanceSeconds) {
                    closestDistanceSeconds = distanceSeconds;
                    best = sample;
                }
            }
        }

        return best;
    }

    /**
     * For example, a timestamp 2500 ms after test start gives 2.5.
     */
    public double getPositionAsSeconds(long timestampMillis) {
        return (timestampMillis - testStartMillis) / 1000d;
    }

    /**
     * Always returns true, so this view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        dispatchEvent(event);
        return true;
    }

    /**
     * Ignores events until initialize has created the detectors. The gesture flags are reset at
     * the end of every gesture, even when not interactive.
     */
    private void dispatchEvent(MotionEvent event) {
        if (scaleGestureDetector == null || scrollGestureDetector == null) return;
        if (interactive) {
            scaleGestureDetector.onTouchEvent(event);
            scrollGestureDetector.onTouchEvent(event);
        }

        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            isScrolling = false;
            isScaling = false;
        }
    }

    private void releaseEdgeEffects() {
        edgeEffectLeft.onRelease();
        edgeEffectRight.onRelease();
    }

    /**
     * Every event, including those headed for children, passes through the detectors. Once a
     * scroll or scale starts, returning true takes the gesture from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        dispatchEvent(ev);

        return isScaling
                || isScrolling;
    }

    /**
     * While a fling runs, converts the scroller's pixel position to seconds. If clamping moved it,
     * the side that was hit absorbs the velocity and the fling stops. Posting an animation frame
     * keeps this method being called each frame.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller != null && scroller.computeScrollOffset()) {
            double scrollerOffsetSeconds = scroller.getCurrX() / getPxToSecondsRatio();
            viewportOffsetSeconds = scrollerOffsetSeconds;

            if (limitOffset()) {
                // After clamping, a raw position below the clamped one means the start of the test
                // was passed.
                if (scrollerOffsetSeconds < viewportOffsetSeconds) {
                    edgeEffectLeft.onAbsorb(Math.abs((int) scroller.getCurrVelocity()));
                } else {
                    edgeEffectRight.onAbsorb(Math.abs((int) scroller.getCurrVelocity()));
                }
                scroller.forceFinished(true);
            }

            invalidateGraphs();
            updateViewPort();

            postInvalidateOnAnimation();
        }
    }

    /**
     * Clamps the offset to between 0 and the test length minus the width, and reports whether it
     * changed. For example, with a 600 s test, a 100 s width and a 550 s offset, the offset
     * becomes 500 and the method returns true.
     */
    private boolean limitOffset() {
        double originalOffsetSeconds = viewportOffsetSeconds;

        if (viewportOffsetSeconds < 0) viewportOffsetSeconds = 0;
        double maxOffsetSeconds = test.getTestLengthSeconds() - viewportWidthSeconds;
        if (viewportOffsetSeconds > maxOffsetSeconds) viewportOffsetSeconds = maxOffsetSeconds;

        return originalOffsetSeconds != viewportOffsetSeconds;
    }

    /**
     * Draws the edge glows on top of the children. Each canvas is rotated so the glow runs along
     * the vertical edge of the graph area. Its size is given as height by width because of that
     * rotation.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        boolean needsInvalidate = false;

        if (!edgeEffectLeft.isFinished()) {
            int restoreCount = canvas.save();

            // Shifts past the left scale, then rotates and flips so the glow points right, into
            // the graph.
            canvas.translate(graphScaleViewA.getWidth(), 0);
            canvas.rotate(90);
            canvas.scale(1, -1);

            edgeEffectLeft.setSize(graphViewA.getHeight(), graphViewA.getWidth());
            if (edgeEffectLeft.draw(canvas)) needsInvalidate = true;

            canvas.restoreToCount(restoreCount);
        }

        if (!edgeEffectRight.isFinished()) {
            int restoreCount = canvas.save();

            // Moves to the graph's right edge; the rotation alone makes the glow point left.
            canvas.translate(graphScaleViewA.getWidth() + graphViewA.getWidth(), 0);
            canvas.rotate(90);

            edgeEffectRight.setSize(graphViewA.getHeight(), graphViewA.getWidth());
            if (edgeEffectRight.draw(canvas)) needsInvalidate = true;

            canvas.restoreToCount(restoreCount);
        }

        // Keeps drawing frames while either glow is still animating.
        if (needsInvalidate) postInvalidateOnAnimation();
    }

    public void setOnPointSelectedListener(PointSelectorView.OnPointSelectedListener onPointSelectedListener) {
        pointSelectorView.setOnPointSelectedListener(onPointSelectedListener);
    }

    public long getTestStartMillis() {
        return testStartMillis;
    }

    /**
     * Handles drag and fling gestures by moving the viewport offset.
     */
    private class ScrollGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any fling and releases the glows. Returning true lets the detector go on to
            // report the scroll and fling.
            super.onDown(e);
            scroller.forceFinished(true);
            releaseEdgeEffects();
            return true;
        }

        /**
         * distanceX is positive when the finger moves left, which moves the window later in time.
         * For example, at 20 px/s a 40 px drag moves the window 2 s. A single-sample source cannot
         * scroll.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (sourceA.getSamples().size() == 1) {
                return false;
            }
            super.onScroll(e1, e2, distanceX, distanceY);

            isScrolling = true;

            double distance = distanceX / getPxToSecondsRatio();

            viewportOffsetSeconds += distance;

            double preLimitedOffsetSeconds = viewportOffsetSeconds;

            // The part of the drag removed by clamping, as a fraction of the graph width, becomes
            // the pull on the glow at the side being dragged toward.
            if (limitOffset()) {
                double reducedSeconds = Math.abs(preLimitedOffsetSeconds - viewportOffsetSeconds);
                double reducedPx = reducedSeconds * getPxToSecondsRatio();
                if (distanceX < 0) {
                    edgeEffectLeft.onPull((float) Math.abs(reducedPx / graphViewA.getWidth()));
                } else {
                    edgeEffectRight.onPull((float) Math.abs(reducedPx / graphViewA.getWidth()));
                }

                postInvalidateOnAnimation();
            }

            invalidateGraphs();
            updateViewPort();
            return true;
        }

        /**
         * Runs the fling in pixels from 0 to the full test length. Velocity is negated because a
         * rightward swipe moves back in time. computeScroll clamps the far end against the width.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (sourceA.getSamples().size() == 1) {
                return false;
            }
            super.onFling(e1, e2, velocityX, velocityY);
            releaseEdgeEffects();
            double minX = 0;
            double maxX = sourceA.getStatistics().getTestLengthSeconds() * getPxToSecondsRatio();

            double startX = viewportOffsetSeconds * getPxToSecondsRatio();
            scroller.forceFinished(true);
            scroller.fling((int) startX, 0, (int) -velocityX / FLING_VELOCITY_DIVIDER, 0,
                    (int) minX, (int) maxX, 0, 0,
                    graphViewA.getWidth() / OVERSCROLL_WIDTH_DIVIDER, 0);
            invalidateGraphs();
            postInvalidateOnAnimation();

            return true;
        }
    }

    /**
     * Handles pinch zoom while keeping the time under the focus point fixed. For example, with
     * offset 100 s, width 60 s, the focus at mid-graph (130 s) and scale factor 2, the width
     * becomes 30 s and the offset becomes 130 − 15 = 115 s, before clamping.
     */
    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (sourceA.getSamples().size() == 1) {
                return false;
            }

            // Focus measured from the left edge of the graph area rather than the whole view.
            double focusInGraphViewPx = detector.getFocusX() - graphScaleViewA.getWidth();
            double focusFraction = focusInGraphViewPx / (double) graphViewA.getWidth();
            double focusSeconds = viewportOffsetSeconds + (viewportWidthSeconds * focusFraction);

            viewportWidthSeconds = viewportWidthSeconds / detector.getScaleFactor();

            viewportWidthSeconds = Math.min(viewportWidthSeconds, maxViewportWidthSeconds);
            viewportWidthSeconds = Math.max(viewportWidthSeconds, minViewportWidthSeconds);

            viewportOffsetSeconds = focusSeconds - (viewportWidthSeconds * focusFraction);

            limitOffset();

            invalidateGraphs();
            updateViewPort();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaling = false;
        }
    }

    /**
     * Width of both scales together expressed in seconds at the current zoom.
     */
    public double getAllPaddingAsSeconds() {
        return graphScaleViewB.getWidth() / getPxToSecondsRatio() + getLeftPaddingAsSeconds();
    }

    /**
     * Width of the right scale expressed in seconds at the current zoom.
     */
    public double getRightPaddingAsSeconds() {
        return graphScaleViewB.getWidth() / getPxToSecondsRatio();
    }
}
