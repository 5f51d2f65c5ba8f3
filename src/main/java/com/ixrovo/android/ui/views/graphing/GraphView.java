package com.ixrovo.android.ui.views.graphing;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixrovo.android.R;
import com.ixrovo.android.data.graph.GraphDataSource;
import com.ixrovo.android.models.GraphDataPoint;

import java.util.List;

/**
 * The custom View that does the real work of rendering graph line data.
 * It manages an internal path that it uses to draw lines.
 */
public class GraphView extends View {

    private static final String TAG = GraphView.class.getSimpleName();

    private static final float SCREEN_RIGHT_CORNER_OFFSET = 3000f;

    /** Marker for a sample index or sample number that has not been found. */
    public static final int NONE = -1;

    /** Controls what to multiply the stroke width by if there's only one sample (so the graph doesn't disappear). */
    public static final int STROKE_MULTIPLIER_IF_ONLY_ONE_SAMPLE = 10;

    /** How much to enlarge the graph to allow some "buffer" space above and below the visible viewpoint */
    public static final float GRAPH_BUFFER = 1.2f;

    private Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path path = new Path();

    private GraphMasterView master;

    private GraphDataSource dataSource;

    private int heightPx;

    private int widthPx;

    private int strokeWidth;

    private double measurementValueSpan;

    public GraphView(Context context) {
        super(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Initialize with a data source, and a reference to the parent Master view so we can get caluclation assistance
     *
     * @param graphMasterView parent view of this one
     * @param dataSource source for sample data
     * @param lineColor color to use for the graph
     */
    public void initialize(GraphMasterView graphMasterView, GraphDataSource dataSource, int lineColor) {
        if (dataSource == null) {
            Log.d(TAG, "View was initialized without data source, will not draw.");
            return;
        }

        this.master = graphMasterView;
        this.dataSource = dataSource;
        // The span is captured once here. onDraw recomputes the center from fresh statistics but
        // still scales with this value.
        this.measurementValueSpan = Math.abs(dataSource.getStatistics().getMaxValue() - dataSource.getStatistics().getMinValue());

        graphPaint.setColor(lineColor);

        strokeWidth = getResources().getDimensionPixelSize(R.dimen.graph_line_stroke_width);
        graphPaint.setStrokeWidth(strokeWidth);
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setStrokeCap(Paint.Cap.ROUND);

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        heightPx = h;
        widthPx = w;
    }

    /**
     * Draws only after initialize. heightPx and widthPx stay 0 until onSizeChanged has run.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (dataSource == null) {
            // not set up yet
            return;
        }

        // vertical center of the view, used as the y origin when drawing the path
        float heightCenterPx = heightPx / 2;

        double valueSpan = dataSource.getStatistics().getMaxValue() - dataSource.getStatistics().getMinValue();
        // Fitting the span into height / 1.2 leaves headroom. On a 600 px view the span covers 500
        // px, leaving 50 px above and below.
        float availableGraphHeightPx = heightPx / GRAPH_BUFFER;
        // Measurement units per pixel. A span of 60 over 500 px gives 0.12.
        double measurementToPixelRatio = measurementValueSpan / availableGraphHeightPx;
        if (measurementToPixelRatio == 0) {
            // all values equal: every y offset is zero, so any non-zero ratio keeps them finite
            measurementToPixelRatio = 1d;
        }
        // This is the value drawn at the vertical center. With min 40 and max 100 it is 70, so 100
        // maps to y = -30 / 0.12 = -250, which is above center because canvas y grows downward.
        double measurementOffset = dataSource.getStatistics().getMinValue() + (valueSpan / 2d);

        // Seconds per pixel. A 60 s viewport across 600 px gives 0.1, so a sample 30 s into the
        // test with a 10 s offset lands at x = 200.
        double secondsToPixelsRatio = (master.getViewportWidthSeconds()) / (double) widthPx;
        double offsetSeconds = master.getViewportOffsetSeconds();
        long testStartMillis = dataSource.getStatistics().getTestStartMillis();

        // if there are no samples, nothing to draw
        List<GraphDataPoint> samples = dataSource.getSamples();
        if (samples == null || samples.size() == 0) {
            return;
        }
        Log.d(TAG, "onDraw: samples.size = " + samples.size());

        // reset the path before we draw it
        path.reset();

        // go through indexes to find boundaries
        int leftInvisibleSampleIndex = NONE;
        int leftVisibleSampleIndex = NONE;
        int rightVisibleSampleIndex = NONE;
        int rightInvisibleSampleIndex = NONE;
        int lastSampleNumber = NONE;
        // Classifies samples against the visible range. The break at the first sample past the
        // right edge assumes samples are in ascending time order. leftInvisibleSampleIndex ends as
        // the last sample before x = 0.
        for (int i = 0; i < samples.size(); i++) {
            GraphDataPoint sample = samples.get(i);

            double sampleTimeSinceStartSeconds = (sample.getTimestampMillis() - testStartMillis) / 1000d;
            double sampleX = (sampleTimeSinceStartSeconds - offsetSeconds) / secondsToPixelsRatio;
            if (sampleX < 0) {
                leftInvisibleSampleIndex = i;
            }
            if (leftVisibleSampleIndex == NONE && sampleX >= 0) {
                // left-most visible is the first one after the left is < 0
                leftVisibleSampleIndex = i;
            }
            if (sampleX <= getWidth()) {
                rightVisibleSampleIndex = i;
            }
            if (sampleX > getWidth()) {
                rightInvisibleSampleIndex = i;
                break;
            }
        }

        // The paint width is set on every draw because the paint is reused, so a single-sample
        // width would otherwise carry into later frames.
        if (samples.size() == 1) {
            // single sample is only sample.  No endpoints. Just draw.
            graphPaint.setStrokeWidth(strokeWidth * STROKE_MULTIPLIER_IF_ONLY_ONE_SAMPLE);
        } else {
            graphPaint.setStrokeWidth(strokeWidth);
        }

        // Both neighbours of the left edge must exist to interpolate where the line crosses x = 0.
        if (leftInvisibleSampleIndex != NONE && leftVisibleSampleIndex != NONE) {
            GraphDataPoint leftInvisibleSample = samples.get(leftInvisibleSampleIndex);
            GraphDataPoint leftVisibleSample = samples.get(leftVisibleSampleIndex);
            // Only draw the imaginary left background articulation line if the samples are consecutive.
            // Yes, this means in intermittent data there might be missing left background articulation sections.
            if (leftInvisibleSample.getSampleNumber() == leftVisibleSample.getSampleNumber() - 1) {
                double visibleTimeSinceStartSeconds = (leftVisibleSample.getTimestampMillis() - testStartMillis) / 1000d;
                double visibleSampleX = (visibleTimeSinceStartSeconds - offsetSeconds) / secondsToPixelsRatio;
                double visibleSampleY = (-leftVisibleSample.getMeasurementValue() + measurementOffset) / measurementToPixelRatio;

                double invisibleTimeSinceStartSeconds = (leftInvisibleSample.getTimestampMillis() - testStartMillis) / 1000d;
                double invisibleSampleX = (invisibleTimeSinceStartSeconds - offsetSeconds) / secondsToPixelsRatio;
                double invisibleSampleY = (-leftInvisibleSample.getMeasurementValue() + measurementOffset) / measurementToPixelRatio;

                // Calculate point that is 0 (x) on the display
                double fractionX = -invisibleSampleX / (visibleSampleX - invisibleSampleX);
                double intersectionX = 0;
                double intersectionY = ((1 - fractionX) * invisibleSampleY) + (fractionX * visibleSampleY);

                // Draw from just off-screen (-1 pixel) to 0 so the line starts at the left edge
                path.moveTo((float) intersectionX - 1f, (float) intersectionY);
                path.lineTo((float) intersectionX, (float) intersectionY);
                // Seeds the sample number so the first visible sample continues this segment
                // instead of starting a new one.
                lastSampleNumber = samples.get(leftInvisibleSampleIndex).getSampleNumber();
            }
        }

        // Draw the rest of the articulation line
        if (leftVisibleSampleIndex != NONE) {
            for (int i = leftVisibleSampleIndex; i <= rightVisibleSampleIndex; i++) {
                GraphDataPoint sample = samples.get(i);
                double sampleTimeSinceStartSeconds = (sample.getTimestampMillis() - testStartMillis) / 1000d;
                double sampleX = (sampleTimeSinceStartSeconds - offsetSeconds) / secondsToPixelsRatio;
                double sampleY = (-sample.getMeasurementValue() + measurementOffset) / measurementToPixelRatio;

                // if the sample directly follows the previous one, just draw a line between them
                // but when we hit a missing sample, draw the 1 px extended dot as the start of that line segment
                if (sample.getSampleNumber() - lastSampleNumber == 1 && i != 0) {
                    path.lineTo((float) sampleX, (float) sampleY);
                } else {
                    // A 1 px segment with a round cap renders an isolated sample as a dot rather
                    // than nothing.
                    path.moveTo((float) sampleX - 1f, (float) sampleY);
                    path.lineTo((float) sampleX, (float) sampleY);
                }

                lastSampleNumber = sample.getSampleNumber();
            }
        }

        // Again check rightInvisibleSampleIndex != NONE only because it's necessary, but rightVisibleSampleIndex probably
        // should always be the second to last item in the list if a rightInvisibleSampleIndex is found.
        if (rightInvisibleSampleIndex != NONE && rightVisibleSampleIndex != NONE) {
            GraphDataPoint rightInvisibleSample = samples.get(rightInvisibleSampleIndex);
            GraphDataPoint rightVisibleSample = samples.get(rightVisibleSampleIndex);
            // Similar to the left articulation line rule (see comment above about it), only draw the right-side
            // articulation line if the two samples are consecutive
            if (rightInvisibleSample.getSampleNumber() == rightVisibleSample.getSampleNumber() + 1) {
                double visibleTimeSinceStartSeconds = (rightVisibleSample.getTimestampMillis() - testStartMillis) / 1000d;
                double visibleSampleX = (visibleTimeSinceStartSeconds - offsetSeconds) / secondsToPixelsRatio;
                double visibleSampleY = (-rightVisibleSample.getMeasurementValue() + measurementOffset) / measurementToPixelRatio;

                double invisibleTimeSinceStartSeconds = (rightInvisibleSample.getTimestampMillis() - testStartMillis) / 1000d;
                double invisibleSampleX = (invisibleTimeSinceStartSeconds - offsetSeconds) / secondsToPixelsRatio;
                double invisibleSampleY = (-rightInvisibleSample.getMeasurementValue() + measurementOffset) / measurementToPixelRatio;

                // Calculate point that is the right edge of the display (at `getWidth()` px)
                double fractionX = (getWidth() - invisibleSampleX) / (visibleSampleX - invisibleSampleX);
                double intersectionX = getWidth();
                double intersectionY = ((1 - fractionX) * invisibleSampleY) + (fractionX * visibleSampleY);
                path.lineTo((float) intersectionX, (float) intersectionY);
            }
        }

        // Translate canvas to the vertical center of the view, since sample y values are relative to it
        int saved = canvas.save();

        canvas.translate(0f, heightCenterPx);
        canvas.drawPath(path, graphPaint);

        canvas.restoreToCount(saved);
    }
}
