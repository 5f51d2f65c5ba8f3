/*
 * Draws a rectangular duct as a grid of cells with one sample point per cell, and lets the user
 * choose the point being measured. Setting the orientation or the counts rebuilds
 * allPointsIndexes, the ordered list that every lookup, step and draw walks; filling a point or
 * moving the selection triggers a redraw. Selection changes reach
 * DuctView.OnPointSelectedListener: a tap or a programmatic selection reports at once, while a
 * drag moves the selection silently and reports when it ends. Touches go from onTouchEvent to the
 * gesture detector, where a long press can start a drag that later move events update.
 */
package com.ixrovo.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ixrovo.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rectangular grid of sample points, the rectangular twin of CircleDuctView. A point index is a
 * PointF whose x is the column (index into the horizontal insertion depths, counted from the left
 * wall) and whose y is the row (index into the vertical insertion depths, counted from the bottom
 * wall). Each point sits in the centre of its cell. A tap snaps the selection to the nearest
 * point, and a long press on the selected point starts a drag.
 */
public class SquareDuctView extends View implements DuctView {
    /**
     * setPointsCount applies these bounds to both the row count and the column count, so the grid
     * holds 1 to 100 points.
     */
    public static final int MIN_POINTS = 1;
    public static final int MAX_POINTS = 10;
    /**
     * Values for ductOrientation; any value other than HORIZONTAL is handled as vertical, both in
     * point ordering and in highlighting.
     */
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;

    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint emptyPointPaint;
    private Paint filledPointPaint;
    private Paint selectedPointPaint;
    private Paint selectedRingPaint;
    private Paint innerLinesPaint;
    private Paint selectedPointCrosshairPaint;

    /**
     * Read by getAllPointsIndexes for the step order and by drawSelectedPoint to choose which line
     * to highlight.
     */
    private int ductOrientation;
    /**
     * Both counts are at least 1 from construction on, which keeps the cell size divisions and
     * allPointsIndexes.get(0) valid.
     */
    private int rowsCount;
    private int columnsCount;
    private float borderThicknessPx;
    private float solidPointRadiusPx;
    private float selectedPointRadiusPx;
    private float selectedPointTouchRadiusPx;

    /**
     * resetPoints sets this to the first point of the order. It can hold an index outside the grid
     * when setPointSelected is given one.
     */
    private PointF selectedPointIndex;
    private boolean isInitialSelectionReported;

    /**
     * Kept across orientation and count changes. Filling the same point twice adds a second entry,
     * which isPointFilled does not notice.
     */
    private List<PointF> filledPointsIndexes;
    /**
     * contains and indexOf on these lists rely on PointF equality by x and y, because callers pass
     * freshly built PointF objects.
     */
    private List<PointF> allPointsIndexes;

    /**
     * Both are zero until the first onSizeChanged.
     */
    private float widthPx;
    private float heightPx;

    private boolean isDragging;
    private DuctView.OnPointSelectedListener selectedListener;
    private GestureDetectorCompat gestureDetector;

    public SquareDuctView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayoutParams(context);
        // gestureListener is an instance field, and its initializer has already run here, because
        // field initializers run after super returns and before the rest of the constructor.
        gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(true);
    }

    private void initLayoutParams(Context context) {
        // Orientation and counts must be set before resetPoints, which reads them. With the counts
        // still at their default of 0, the list would be empty and get(0) would throw.
        ductOrientation = VERTICAL;
        rowsCount = MIN_POINTS;
        columnsCount = MIN_POINTS;
        filledPointsIndexes = new ArrayList<>();
        resetPoints();
        borderThicknessPx = context.getResources().getDimensionPixelSize(R.dimen.duct_view_border);
        // The halving is integer division on the pixel size, so a 9 px diameter gives a radius of
        // 4.
        solidPointRadiusPx = context.getResources().getDimensionPixelSize(R.dimen.solid_point_diameter) / 2;
        selectedPointRadiusPx = context.getResources().getDimensionPixelSize(R.dimen.selected_point_diameter) / 2;
        // Used as a radius as it stands, not halved.
        selectedPointTouchRadiusPx = context.getResources().getDimensionPixelSize(R.dimen.selected_point_touch_radius);
        // Paints are created last because their stroke widths derive from borderThicknessPx.
        initPaints(context);
    }

    private void initPaints(Context context) {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(context.getResources().getColor(R.color.grey_e0));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThicknessPx);
        borderPaint.setColor(context.getResources().getColor(R.color.grey_66));

        innerLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerLinesPaint.setStyle(Paint.Style.STROKE);
        innerLinesPaint.setStrokeWidth(borderThicknessPx);
        innerLinesPaint.setColor(context.getResources().getColor(R.color.white));

        emptyPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        emptyPointPaint.setStyle(Paint.Style.STROKE);
        emptyPointPaint.setStrokeWidth(borderThicknessPx);
        emptyPointPaint.setColor(context.getResources().getColor(R.color.pink));

        filledPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        filledPointPaint.setStyle(Paint.Style.FILL);
        filledPointPaint.setColor(context.getResources().getColor(R.color.green));

        selectedPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPointPaint.setStyle(Paint.Style.FILL);
        selectedPointPaint.setColor(context.getResources().getColor(R.color.primary));

        selectedRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedRingPaint.setStyle(Paint.Style.STROKE);
        // The selection ring and highlight line are twice the border width; the drag crosshair is
        // four times the border width.
        selectedRingPaint.setStrokeWidth(borderThicknessPx * 2);
        selectedRingPaint.setColor(context.getResources().getColor(R.color.primary));

        selectedPointCrosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPointCrosshairPaint.setStyle(Paint.Style.STROKE);
        selectedPointCrosshairPaint.setStrokeWidth(borderThicknessPx * 4);
        selectedPointCrosshairPaint.setColor(context.getResources().getColor(R.color.primary));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background comes first, then the cell lines, then the border over them so it covers
        // their ends. Points and the selection are drawn last so they sit on top.
        canvas.drawRect(getDuctLeft(), getDuctTop(), getDuctRight(), getDuctBottom(), backgroundPaint);
        drawInnerLines(canvas);
        canvas.drawRect(getDuctLeft(), getDuctTop(), getDuctRight(), getDuctBottom(), borderPaint);

        // Only points of the current grid are drawn, so filled entries left over from a larger
        // grid stay hidden.
        for (PointF point : allPointsIndexes) {
            PointF location = getPointLocationByIndex(point);
            if (isPointFilled(point)) {
                canvas.drawCircle(location.x, location.y, solidPointRadiusPx, filledPointPaint);
            } else {
                canvas.drawCircle(location.x, location.y, solidPointRadiusPx, emptyPointPaint);
            }
        }

        drawSelectedPoint(canvas);
    }

    /**
     * White lines between the cells: one per column and row boundary.
     */
    private void drawInnerLines(Canvas canvas) {
        float cellWidth = getCellWidth();
        float cellHeight = getCellHeight();
        for (int i = 1; i < columnsCount; i++) {
            float x = getDuctLeft() + cellWidth * i;
            canvas.drawLine(x, getDuctTop(), x, getDuctBottom(), innerLinesPaint);
        }
        for (int i = 1; i < rowsCount; i++) {
            float y = getDuctTop() + cellHeight * i;
            canvas.drawLine(getDuctLeft(), y, getDuctRight(), y, innerLinesPaint);
        }
    }

    /**
     * The line of the current insertion is highlighted: the row for a horizontal probe, the
     * column for a vertical one. While dragging, both lines through the point form a crosshair.
     */
    private void drawSelectedPoint(Canvas canvas) {
        // Before the first layout there is no size to place the point against.
        if (selectedPointIndex == null || widthPx == 0 || heightPx == 0) {
            return;
        }
        PointF location = getPointLocationByIndex(selectedPointIndex);
        if (isDragging) {
            canvas.drawLine(getDuctLeft(), location.y, getDuctRight(), location.y, selectedPointCrosshairPaint);
            canvas.drawLine(location.x, getDuctTop(), location.x, getDuctBottom(), selectedPointCrosshairPaint);
        } else if (ductOrientation == HORIZONTAL) {
            canvas.drawLine(getDuctLeft(), location.y, getDuctRight(), location.y, selectedRingPaint);
        } else {
            canvas.drawLine(location.x, getDuctTop(), location.x, getDuctBottom(), selectedRingPaint);
        }
        // The dot and the ring are drawn after the line so they cover it at the point.
        canvas.drawCircle(location.x, location.y, solidPointRadiusPx, selectedPointPaint);
        canvas.drawCircle(location.x, location.y, selectedPointRadiusPx, selectedRingPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        widthPx = w;
        heightPx = h;
        // As in CircleDuctView, the first selection is reported once the view is laid out.
        if (!isInitialSelectionReported && selectedListener != null) {
            isInitialSelectionReported = true;
            notifyPointSelected(selectedPointIndex);
        }
    }

    /**
     * The duct rectangle is inset by half the border width so the centred border stroke ends at
     * the view edge: with a 4 px border the left side is at x=2 and the stroke covers 0 to 4.
     */
    private float getDuctLeft() {
        return borderThicknessPx / 2;
    }

    private float getDuctTop() {
        return borderThicknessPx / 2;
    }

    private float getDuctRight() {
        return widthPx - borderThicknessPx / 2;
    }

    private float getDuctBottom() {
        return heightPx - borderThicknessPx / 2;
    }

    /**
     * The counts are at least 1, so these never divide by zero.
     */
    private float getCellWidth() {
        return (getDuctRight() - getDuctLeft()) / columnsCount;
    }

    private float getCellHeight() {
        return (getDuctBottom() - getDuctTop()) / rowsCount;
    }

    /**
     * Column x from the left, row y from the bottom, at the centre of the cell.
     */
    private PointF getPointLocationByIndex(PointF point) {
        // Example: a 2 px border and width 202 give left 1 and right 201; with 4 columns each cell
        // is 50 px, so column 1 sits at 1 + 50 × 1.5 = 76. With height 102 and 2 rows, row 0 sits
        // at 101 − 25 = 76, since rows count up from the bottom.
        float x = getDuctLeft() + getCellWidth() * (point.x + 0.5f);
        float y = getDuctBottom() - getCellHeight() * (point.y + 0.5f);
        return new PointF(x, y);
    }

    private PointF getNearestPointIndexByLocation(float x, float y) {
        PointF nearestPoint = null;
        float distanceToNearestPoint = Float.MAX_VALUE;
        PointF targetPoint = new PointF(x, y);
        // A linear scan over every point. The strict < keeps the earliest point in list order when
        // two are equally near. The result is null only for an empty list, which the minimum count
        // of 1 rules out.
        for (PointF point : allPointsIndexes) {
            float distance = calculateDistance(targetPoint, getPointLocationByIndex(point));
            if (distance < distanceToNearestPoint) {
                distanceToNearestPoint = distance;
                nearestPoint = point;
            }
        }
        return nearestPoint;
    }

    private float calculateDistance(PointF first, PointF second) {
        return (float) Math.sqrt((first.x - second.x) * (first.x - second.x) + (first.y - second.y) * (first.y - second.y));
    }

    /**
     * Order used by first, next and previous selection: a horizontal probe goes along a row from
     * the left wall and then to the next row up; a vertical probe goes up a column from the bottom
     * wall and then to the next column to the right.
     */
    private List<PointF> getAllPointsIndexes() {
        List<PointF> allPoints = new ArrayList<>();
        // Example with 2 rows and 3 columns: horizontal gives (0,0), (1,0), (2,0), (0,1), (1,1),
        // (2,1); vertical gives (0,0), (0,1), (1,0), (1,1), (2,0), (2,1).
        if (ductOrientation == HORIZONTAL) {
            for (int y = 0; y < rowsCount; y++) {
                for (int x = 0; x < columnsCount; x++) {
                    allPoints.add(new PointF(x, y));
                }
            }
        } else {
            for (int x = 0; x < columnsCount; x++) {
                for (int y = 0; y < rowsCount; y++) {
                    allPoints.add(new PointF(x, y));
                }
            }
        }
        return allPoints;
    }

    private void resetPoints() {
        allPointsIndexes = getAllPointsIndexes();
        // The selection goes back to the first point without notifying the listener.
        selectedPointIndex = allPointsIndexes.get(0);
    }

    /**
     * 1 = horizontal, 2 = vertical.
     */
    public void setDuctOrientation(int ductOrientation) {
        this.ductOrientation = ductOrientation;
        // The points are reordered and the selection moves to the new first point. Only a redraw
        // is requested, since the cell geometry does not depend on orientation.
        resetPoints();
        invalidate();
    }

    /**
     * Counts are clamped to MIN_POINTS..MAX_POINTS.
     */
    public void setPointsCount(int verticalCount, int horizontalCount) {
        // verticalCount sets the rows and horizontalCount sets the columns; for example, (0, 12)
        // becomes 1 row and 10 columns.
        rowsCount = Math.max(MIN_POINTS, Math.min(MAX_POINTS, verticalCount));
        columnsCount = Math.max(MIN_POINTS, Math.min(MAX_POINTS, horizontalCount));
        // The selection is reset, while filled points are kept.
        resetPoints();
        invalidate();
        requestLayout();
    }

    private boolean isPointFilled(PointF point) {
        return filledPointsIndexes.contains(point);
    }

    @Override
    public boolean isPointFilled(int xIndex, int yIndex) {
        return isPointFilled(new PointF(xIndex, yIndex));
    }

    @Override
    public void setPointFilled(int xIndex, int yIndex) {
        // No bounds check is made; an index outside the grid is stored but never drawn.
        filledPointsIndexes.add(new PointF(xIndex, yIndex));
        invalidate();
    }

    @Override
    public void setPointSelected(int xIndex, int yIndex) {
        // Any index is accepted. An index outside the grid is not in allPointsIndexes, so indexOf
        // gives −1: setNextPointSelected then moves to the first point, and
        // setPreviousPointSelected does nothing.
        selectedPointIndex = new PointF(xIndex, yIndex);
        // Reported at once, unlike a drag, which reports only when it ends.
        notifyPointSelected(selectedPointIndex);
        invalidate();
    }

    @Override
    public PointF getPointSelected() {
        // Returns a copy, so a caller that changes it cannot move the selection.
        return new PointF(selectedPointIndex.x, selectedPointIndex.y);
    }

    /**
     * Stops at the first point without wrapping.
     */
    public void setPreviousPointSelected() {
        // Math.round turns the float indexes back into the ints that setPointSelected takes.
        int pointIndex = allPointsIndexes.indexOf(selectedPointIndex);
        if (pointIndex > 0) {
            PointF point = allPointsIndexes.get(pointIndex - 1);
            setPointSelected(Math.round(point.x), Math.round(point.y));
        }
    }

    /**
     * Stops at the last point without wrapping; DuctTraverseActivity relies on that to wrap itself.
     */
    @Override
    public void setNextPointSelected() {
        int pointIndex = allPointsIndexes.indexOf(selectedPointIndex);
        if (pointIndex < allPointsIndexes.size() - 1) {
            PointF point = allPointsIndexes.get(pointIndex + 1);
            setPointSelected(Math.round(point.x), Math.round(point.y));
        }
    }

    @Override
    public void setFirstPointSelected() {
        // Reports the first point even when it is already selected, since setPointSelected always
        // notifies.
        PointF point = allPointsIndexes.get(0);
        setPointSelected(Math.round(point.x), Math.round(point.y));
    }

    @Override
    public int getPointsCount() {
        // Between 1 and 100, given the clamp in setPointsCount.
        return rowsCount * columnsCount;
    }

    @Override
    public void setOnPointSelectedListener(DuctView.OnPointSelectedListener listener) {
        selectedListener = listener;
    }

    /**
     * Position 1 for points on or above the horizontal centre line, 2 below it, as in
     * CircleDuctView.
     */
    private void notifyPointSelected(PointF point) {
        if (selectedListener != null) {
            // Example with 4 rows: rows 0 and 1 give 1 and 3, below 4, so BOTTOM_POINT; rows 2 and
            // 3 give 5 and 7, so TOP_POINT. With 3 rows the middle row gives 3 >= 3 and counts as
            // top; with a single row the point is always top.
            int pointPosition = 2 * Math.round(point.y) + 1 >= rowsCount ? TOP_POINT : BOTTOM_POINT;
            selectedListener.onPointSelected(Math.round(point.x), Math.round(point.y), pointPosition);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the view is disabled, events are dropped but still consumed.
        if (isEnabled()) {
            // The detector sees each event first, so a long press can set isDragging before the
            // later move and up events of the same gesture are handled below.
            gestureDetector.onTouchEvent(event);
            // Leaving the duct rectangle ends the drag just like lifting the finger, keeping the
            // last nearest point.
            if (isDragging && (isOutOfBounds(event.getX(), event.getY())
                    || event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                onStopDrag();
            } else if (isDragging && event.getAction() == MotionEvent.ACTION_MOVE) {
                onDrag(event.getX(), event.getY());
            }
        }
        // Returning true for every event, even while disabled, keeps the rest of the gesture
        // coming to this view after ACTION_DOWN.
        return true;
    }

    private boolean isOutOfBounds(float xPx, float yPx) {
        return xPx < getDuctLeft() || xPx > getDuctRight() || yPx < getDuctTop() || yPx > getDuctBottom();
    }

    GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Tapping the current selection reports it again and shows the long-press hint.
            PointF newSelectedPoint = getNearestPointIndexByLocation(e.getX(), e.getY());
            // newSelectedPoint is never null, because the grid always has at least one point.
            if (selectedPointIndex.equals(newSelectedPoint)) {
                notifyPointSelected(selectedPointIndex);
                Toast.makeText(getContext(), R.string.error_long_press_to_drag, Toast.LENGTH_SHORT).show();
            } else {
                // Otherwise the nearest point is selected and reported through setPointSelected.
                setPointSelected(Math.round(newSelectedPoint.x), Math.round(newSelectedPoint.y));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            PointF selectedLocation = getPointLocationByIndex(selectedPointIndex);
            // A drag starts only within the touch radius of the selected point's centre; for
            // example, with a 40 px radius a press 30 px away starts one, and a press 50 px away
            // does nothing.
            if (calculateDistance(selectedLocation, new PointF(e.getX(), e.getY())) < selectedPointTouchRadiusPx) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                isDragging = true;
                invalidate();
            }
        }
    };

    /**
     * The selection jumps to the grid point nearest the finger.
     */
    private void onDrag(float x, float y) {
        // Runs on every move during a drag, so onDragStarted fires repeatedly, not once.
        if (selectedListener != null) {
            selectedListener.onDragStarted();
        }
        // The selection changes without notifying; the listener learns the final point in
        // onStopDrag.
        selectedPointIndex = getNearestPointIndexByLocation(x, y);
        invalidate();
    }

    /**
     * Always notifies, even if the point did not change.
     */
    private void onStopDrag() {
        // isDragging is cleared first so the redraw shows the plain highlight instead of the
        // crosshair.
        isDragging = false;
        notifyPointSelected(selectedPointIndex);
        invalidate();
    }
}
