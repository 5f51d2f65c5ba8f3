package com.ixrovo.android.ui.views.graphing;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ixrovo.android.R;

/**
 * View which draws horizontal scale lines on graphs. There is one line per scale label of
 * GraphScaleView, at the heights where GraphView draws the values those labels show: the top line
 * at the maximum and the bottom line at the minimum of the middle height / GRAPH_BUFFER band.
 */
public class HorizontalLinesView extends View {

    private Paint paint;
    private int heightPx;
    private int widthPx;

    public HorizontalLinesView(Context context) {
        super(context);
        init();
    }

    public HorizontalLinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalLinesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HorizontalLinesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.graph_scale_line));
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.graph_scale_line_thickness));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        heightPx = h;
        widthPx = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // On a 600 px view the band is 500 px high and centred, so the six lines sit at y=50, 150,
        // ..., 550, the centres of the six equal-weight scale labels.
        float bandHeightPx = heightPx / GraphView.GRAPH_BUFFER;
        float topPx = (heightPx - bandHeightPx) / 2f;
        float stepPx = bandHeightPx / (GraphScaleView.NUMBER_OF_SCALE_POINTS - 1);
        for (int i = 0; i < GraphScaleView.NUMBER_OF_SCALE_POINTS; i++) {
            float y = topPx + i * stepPx;
            canvas.drawLine(0, y, widthPx, y, paint);
        }
    }
}
