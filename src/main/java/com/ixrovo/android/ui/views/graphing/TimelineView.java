/*
 * Draws a time label and a date label under each vertical grid line that the locator returns for
 * the master view's current viewport. The master supplies the viewport offset and width, the
 * padding, the test start time and the pixel ratio used to place each label. onDraw does nothing
 * until initialize has supplied the locator. Formatted strings are cached by timestamp, so redraws
 * during scrolling reuse text for lines already seen.
 */
package com.ixrovo.android.ui.views.graphing;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;

import com.ixrovo.android.R;
import com.ixrovo.android.data.graph.VerticalLineLocator;
import com.ixrovo.android.utils.LocaleFormatUtils;

import java.util.Date;

/**
 * Draws timestamps for each vertical line
 */
public class TimelineView extends View {

    private static final String TAG = TimelineView.class.getSimpleName();

    private int heightPx;

    private int widthPx;

    private GraphMasterView masterView;

    private VerticalLineLocator verticalLineLocator;

    private Paint timePaint;

    private Paint datePaint;

    private int dateVerticalPositionPx;

    private int timeVerticalPositionPx;

    /**
     * Each cache holds up to 100 entries. Date equality is by millisecond value, so any redraw of
     * the same line instant hits the same entry.
     */
    private LruCache<Date, String> formattedDates = new LruCache<>(100);

    private LruCache<Date, String> formattedTimes = new LruCache<>(100);

    public TimelineView(Context context) {
        super(context);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        widthPx = w;
        heightPx = h;
    }

    /**
     * initialize must run before drawing produces labels, since it sets the master, the locator
     * and both paints.
     */
    public void initialize(GraphMasterView masterView, VerticalLineLocator verticalLineLocator) {
        this.masterView = masterView;
        this.verticalLineLocator = verticalLineLocator;

        timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_timeline_text_size));
        timePaint.setColor(getResources().getColor(R.color.white));

        // The copy keeps the centred alignment and text size of timePaint; only the colour
        // differs.
        datePaint = new Paint(timePaint);
        datePaint.setColor(getResources().getColor(R.color.graph_date_color));

        // These values are used as text baselines, measured from the top of the view.
        dateVerticalPositionPx = getResources().getDimensionPixelSize(R.dimen.graph_date_vertical_position);
        timeVerticalPositionPx = getResources().getDimensionPixelSize(R.dimen.graph_time_vertical_position);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (verticalLineLocator != null) {
            // The returned line positions are in seconds since test start, with the left padding
            // already removed.
            double[] linesAsSeconds = verticalLineLocator.getVerticalLinesAsSeconds(
                    masterView.getViewportOffsetSeconds(),
                    masterView.getViewportWidthSeconds(),
                    masterView.getAllPaddingAsSeconds());
            for (double lineInSeconds : linesAsSeconds) {
                drawTime(canvas, lineInSeconds);
            }
        }
    }

    private void drawTime(Canvas canvas, double lineAsSeconds) {
        // Add additional padding because the left padding was subtracted out when we got the vertical lines
        // For drawing the text, we want the text positioned exactly under the vertical line
        double lineCenterSeconds = masterView.getLeftPaddingAsSeconds() + lineAsSeconds;
        // The timestamp uses the line's seconds without padding: a line at 90 s becomes test start
        // + 90000 ms.
        long lineAsMillis = Math.round((lineAsSeconds * 1000) + masterView.getTestStartMillis());
        // With 2 s of left padding, a line at 90 s and a viewport offset of 80 s, the line sits 12
        // s into the viewport, and that value is multiplied by the master's ratio to get x.
        double lineCenterPx = (lineCenterSeconds - masterView.getViewportOffsetSeconds()) * masterView.getPxToSecondsRatio();

        Date lineTimestamp = new Date(lineAsMillis);

        String timeText = getFormattedTime(lineTimestamp);
        String dateText = getFormattedDate(lineTimestamp);

        // With the paint's centre alignment, x is the centre of the text, so each label sits
        // directly under its line.
        canvas.drawText(timeText, (float) lineCenterPx, timeVerticalPositionPx, timePaint);
        canvas.drawText(dateText, (float) lineCenterPx, dateVerticalPositionPx, datePaint);
    }

    /**
     * Falls back to LocaleFormatUtils on a cache miss and stores the result for later frames.
     */
    private String getFormattedDate(Date lineTimestamp) {
        String formattedDate = formattedDates.get(lineTimestamp);
        if (formattedDate == null) {
            formattedDate = LocaleFormatUtils.getDateByMillis(lineTimestamp.getTime());
            formattedDates.put(lineTimestamp, formattedDate);
        }

        return formattedDate;
    }

    /**
     * Works like getFormattedDate, but uses its own cache and the time formatter.
     */
    private String getFormattedTime(Date lineTimestamp) {
        String formattedTime = formattedTimes.get(lineTimestamp);
        if (formattedTime == null) {
            formattedTime = LocaleFormatUtils.getTimeByMillis(lineTimestamp.getTime());
            formattedTimes.put(lineTimestamp, formattedTime);
        }

        return formattedTime;
    }


}
