/*
 * Draws vertical scale lines across a graph's full height: one at each edge of the view, plus
 * lines at times in seconds supplied by a VerticalLineLocator. Those times are placed in pixels
 * using the viewport offset and pixel ratio read from a GraphMasterView on every draw. The view's
 * size comes from onSizeChanged. initialize must run before the view is first drawn, because
 * onDraw uses the paint, master view and locator that it sets.
 */
package com.ixrovo.android.ui.views.graphing;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ixrovo.android.R;
import com.ixrovo.android.data.graph.VerticalLineLocator;

/**
 * View which draws vertical scale lines on graphs
 */
public class VerticalLinesView extends View {

    private Paint paint;
    private GraphMasterView masterView;
    private VerticalLineLocator verticalLineLocator;
    private int heightPx;
    private int widthPx;

    public VerticalLinesView(Context context) {
        super(context);
    }

    public VerticalLinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalLinesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VerticalLinesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The size is cached here so that onDraw can span the full height and place the right-hand
        // edge line.
        heightPx = h;
        widthPx = w;
    }

    public void initialize(GraphMasterView masterView, VerticalLineLocator verticalLineLocator) {
        this.masterView = masterView;
        this.verticalLineLocator = verticalLineLocator;

        // The paint is created here rather than in the constructors, so every constructor path
        // depends on initialize having been called before drawing.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.graph_scale_line));
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.graph_scale_line_thickness));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The two edge lines are inset by half the stroke width so the whole stroke stays inside
        // the view: with a 2 px stroke, the first is at x = 1 and the last at width minus 1.
        super.onDraw(canvas);

        // draw first vertical line
        drawVerticalLine(canvas, paint.getStrokeWidth() / 2f);

        // draw last vertical line
        drawVerticalLine(canvas, widthPx - paint.getStrokeWidth() / 2f);

        // draw all other vertical lines
        double viewportOffsetSeconds = masterView.getViewportOffsetSeconds();
        double pxToSecondsRatio = masterView.getPxToSecondsRatio();
        // The locator receives the viewport offset, the viewport width and all padding in seconds,
        // and returns absolute line times in seconds.
        double[] linesAsSeconds =
                verticalLineLocator.getVerticalLinesAsSeconds(viewportOffsetSeconds,
                                                              masterView.getViewportWidthSeconds(),
                                                              masterView.getAllPaddingAsSeconds());
        for (double lineAsSeconds : linesAsSeconds) {
            double lineOffsetSeconds = lineAsSeconds - masterView.getViewportOffsetSeconds();
            // The line time is made relative to the viewport's left edge, then multiplied by the
            // ratio to get pixels: a line at 30 s with an offset of 20 s and a ratio of 5 gives x
            // = 50 px.
            double lineXPx = lineOffsetSeconds * pxToSecondsRatio;
            drawVerticalLine(canvas, lineXPx);
        }
    }

    private void drawVerticalLine(Canvas canvas, double x) {
        // The line spans from y = 0 to the cached height; the x value is narrowed from double to
        // float for the canvas.
        canvas.drawLine((float) x, 0, (float) x, heightPx, paint);
    }
}
