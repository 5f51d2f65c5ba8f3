/*
 * Draws a circular cross-section split by two or three diameters and by concentric rings, with a
 * measurement point wherever a ring crosses half of a diameter, and lets the user pick one point.
 * A point is addressed by a PointF index whose x is the diameter and whose y is its position along
 * that diameter. getPointLocationByIndex turns an index into pixels, and the nearest-point scans
 * turn pixels back into an index. Taps, long-press drags and the next, previous and first calls
 * move the selection, which glides to its new place and is reported to the listener. Pixel
 * locations exist only after onSizeChanged, so a selection requested earlier is held as an index
 * until then.
 */
package com.ixrovo.android.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.ixrovo.android.R;

import java.util.ArrayList;
import java.util.List;

public class CircleDuctView extends View implements DuctView {
    private static final String TAG = "SquareDuctView";
    private static final boolean ANIMATE_MOVEMENT = true;
    /**
     * fixOutOfBoundsData clamps the point count to 6..10 per diameter and the diameter count to
     * 2..3.
     */
    public static final int      MIN_DIAMETERS    = 2;
    public static final int      MIN_POINTS       = 6;
    public static final int      MAX_DIAMETERS    = 3;
    public static final int      MAX_POINTS       = 10;
    public static final int      TWO_DIAMETERS    = 2;
    public static final int      THREE_DIAMETERS  = 3;

    /**
     * Duration in milliseconds of the glide between the old and the new selected point, used by
     * animateSelectedPoint.
     */
    private int ANIMATION_MILLIS = 300;

    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint emptyPointPaint;
    private Paint filledPointPaint;
    private Paint selectedPointPaint;
    private Paint selectedRingPaint;
    private Paint innerLinesPaint;
    private Paint selectedPointCrosshairPaint;

    /**
     * Both counts change only through fixOutOfBoundsData, so after any setter they stay inside the
     * MIN/MAX ranges. Each diameter carries pointsCount points, half on each side of the center.
     */
    private int diametersCount;
    private int pointsCount;
    private float borderThicknessPx;
    private float solidPointRadiusPx;
    private float selectedPointRadiusPx;
    private float selectedPointTouchRadiusPx;

    /**
     * Holds the interpolated position drawn while a selection animation runs and is null
     * otherwise, in which case onDraw draws selectedPointLocation instead. selectedPointLocation
     * is a pixel position on the grid and stays null until the first onSizeChanged.
     */
    private PointF shownPointLocation;
    private PointF selectedPointLocation;

    /**
     * Both lists hold indexes, not pixels. allPointsIndexes also fixes the walking order used by
     * the next, previous and first selection calls.
     */
    private List<PointF> filledPointsIndexes;
    private List<PointF> allPointsIndexes;

    private float widthPx;
    private float heightPx;
    private float radiusPx;

    private float    lastTouchX;
    /**
     * A selection requested before the view had a size; onSizeChanged applies it.
     */
    private PointF   initialSelectedPointIndexes;
    private float    lastTouchY;
    private boolean  isDragging;
    /**
     * Radial gap between neighbouring rings, set by onSizeChanged and by setPointsCountOnDiameter.
     */
    private float    segmentSizePx;
    private ValueAnimator                       selectedPointAnimator;
    private DuctView.OnPointSelectedListener    selectedListener;
    private GestureDetectorCompat               gestureDetector;

    public CircleDuctView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayoutParams(context);
        initGestureDetector();
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(true);
    }


    private void initLayoutParams(Context context) {
        pointsCount = MIN_POINTS;
        diametersCount = TWO_DIAMETERS;
        filledPointsIndexes = new ArrayList<>();
        allPointsIndexes = getAllPointsIndexes();
        borderThicknessPx = context.getResources().getDimensionPixelSize(R.dimen.duct_view_border);
        // getDimensionPixelSize returns an int, so halving rounds down; for example, 15 px becomes
        // a 7 px radius. The touch radius is used as given, without halving.
        solidPointRadiusPx = context.getResources().getDimensionPixelSize(R.dimen.solid_point_diameter) / 2;
        selectedPointRadiusPx = context.getResources().getDimensionPixelSize(R.dimen.selected_point_diameter) / 2;
        selectedPointTouchRadiusPx = getContext().getResources().getDimensionPixelSize(R.dimen.selected_point_touch_radius);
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
        // Layers are painted back to front: the disc, the white diameters and rings, the outer
        // border, all points, and finally the selected point so that it stays on top.
        drawBackground(canvas);
        drawInnerLines(canvas);
        drawBorder(canvas);

        for (PointF point : allPointsIndexes) {
            if (isPointFilled(point)) {
                drawFilledPoint(canvas, getPointLocationByIndex(point));
            } else {
                drawEmptyPoint(canvas, getPointLocationByIndex(point));
            }
        }

        // While an animation runs, the selected marker follows the interpolated position. During a
        // drag, a crosshair ring is added around it.
        if (shownPointLocation != null) {
            if (isDragging) {
                drawSelectedPointAndCrosshair(canvas, shownPointLocation);
            } else {
                drawSelectedPointAndLine(canvas, shownPointLocation);
            }
        } else {
            if (isDragging) {
                drawSelectedPointAndCrosshair(canvas, selectedPointLocation);
            } else {
                drawSelectedPointAndLine(canvas, selectedPointLocation);
            }
        }
    }

    /**
     * Adds a ring through the selected point, centered on the view, which shows the ring the point
     * sits on. The radius comes from calculateDistance, so it is truncated to whole pixels.
     */
    private void drawSelectedPointAndCrosshair(Canvas canvas, PointF point) {
        drawSelectedPointAndLine(canvas, point);
        int innerRadius = calculateDistance(point, new PointF(widthPx / 2, heightPx / 2));
        canvas.drawCircle(widthPx / 2, heightPx / 2, innerRadius, selectedRingPaint);
    }

    private void drawBorder(Canvas canvas) {
        canvas.drawCircle(widthPx / 2, heightPx / 2, radiusPx, borderPaint);
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawCircle(widthPx / 2, heightPx / 2, radiusPx, backgroundPaint);
    }

    private void drawInnerLines(Canvas canvas) {
        float angle = 0;
        // This is integer division, so two diameters lie 90 degrees apart and three lie 60 apart.
        // Each line runs from angle to angle + 180 through the center.
        float angleStep = 180 / diametersCount;
        int i;
        for (i = 0; i < diametersCount; i++) {
            PointF firstPoint = getPointFromCircle(widthPx / 2, heightPx / 2, radiusPx, angle);
            PointF secondPoint = getPointFromCircle(widthPx / 2, heightPx / 2, radiusPx, 180 + angle);
            canvas.drawLine(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y, innerLinesPaint);
            angle += angleStep;
        }

        // Draws pointsCount / 2 rings inward from the rim, one segment apart. With 6 points and
        // segment s, the rings sit at radius - s, radius - 2s and radius - 3s.
        float innerRadius = radiusPx - segmentSizePx;
        for (i = 0; i < (pointsCount / 2); i++) {
            canvas.drawCircle(widthPx / 2, heightPx / 2, innerRadius, innerLinesPaint);
            innerRadius -= segmentSizePx;
        }
    }

    /**
     * Also highlights the whole diameter of the selected point. The diameter is taken from
     * selectedPointLocation rather than from the drawn point, so during an animation the line
     * already marks the target's diameter.
     */
    private void drawSelectedPointAndLine(Canvas canvas, PointF point) {
        if (selectedPointLocation != null) {
            canvas.drawCircle(point.x, point.y, solidPointRadiusPx, selectedPointPaint);
            canvas.drawCircle(point.x, point.y, selectedPointRadiusPx, selectedRingPaint);
            PointF selectedPointIndex = getPointIndexByLocation(selectedPointLocation);
            float angle = 180 / diametersCount;
            float step = (selectedPointIndex.x * angle);
            PointF firstPoint = getPointFromCircle(widthPx / 2, heightPx / 2, radiusPx, step);
            PointF secondPoint = getPointFromCircle(widthPx / 2, heightPx / 2, radiusPx, 180 + step);
            canvas.drawLine(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y, selectedRingPaint);
        }
    }


    @Override
    public PointF getPointSelected() {
        // Converts the selected pixel location back to its (diameter, point) index by
        // nearest-point search.
        return getPointIndexByLocation(selectedPointLocation);
    }

    private void drawFilledPoint(Canvas canvas, PointF point) {
        canvas.drawCircle(point.x, point.y, solidPointRadiusPx, filledPointPaint);
    }

    private void drawEmptyPoint(Canvas canvas, PointF point) {
        canvas.drawCircle(point.x, point.y, solidPointRadiusPx, emptyPointPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        widthPx = w;
        heightPx = h;
        // Fits the circle to the shorter side. One border width is reserved per ring and the rest
        // is split into pointsCount / 2 + 1 equal segments. E.g. radius 200, 6 points and a 2 px
        // border give (200 - 6) / 4 = 48.5. segmentSizePx is also recomputed when the point count
        // changes.
        radiusPx = ((w >= h) ? h : w) / 2;
        segmentSizePx = (radiusPx - (pointsCount / 2) * (borderThicknessPx)) / ((pointsCount / 2) + 1);
        // Until a selection exists, the pending index from setPointSelected is used. Without one,
        // the default is (0, pointsCount / 2), which is also the first entry of allPointsIndexes.
        // The default is reported at once with position 2 because that point lies below the
        // center, so in this case the listener must already be set.
        if (selectedPointLocation == null) {
            if (initialSelectedPointIndexes != null) {
                selectedPointLocation = getPointLocationByIndex(initialSelectedPointIndexes);
            } else {
                selectedPointLocation = getPointLocationByIndex(new PointF(0, pointsCount / 2));
                selectedListener.onPointSelected(0, pointsCount / 2, 2);
            }
        }

        // end() jumps the animation to its target and runs onAnimationEnd, which clears
        // shownPointLocation so that no interpolated position from the old size is drawn.
        if (selectedPointAnimator != null) {
            selectedPointAnimator.end();
        }
    }

    /**
     * Indexes below pointsCount / 2 lie along the diameter's angle, counted inward from the outer
     * ring. The rest lie on the opposite half at angle + 180, also counted inward from the outer
     * ring. For example, with 6 points, 2 diameters, radius 200 and segment 48.5, index (1, 4)
     * gets radius 200 - 48.5 * 2 = 103 at 90 + 180 = 270 degrees, left of the center.
     */
    private PointF getPointLocationByIndex(PointF point) {
        float innerRadius = Math.abs(radiusPx - (segmentSizePx * (point.y + 1)));
        float angle = (360 / (diametersCount * 2)) * point.x;
        if (point.y >= (pointsCount / 2)) {
            innerRadius = radiusPx - (segmentSizePx * (point.y - (pointsCount / 2) + 1));
            angle = angle + 180;
        }
        return getPointFromCircle(widthPx / 2, heightPx / 2, innerRadius, angle);
    }

    /**
     * Builds the walking order, in which each diameter is crossed rim to rim through the center.
     * For most diameters the opposite half (pointsCount / 2 and up) comes first, but the third
     * diameter starts with the near half. With three diameters, every sweep therefore starts below
     * the center: diameter 0 at 180 degrees, diameter 1 at 240 and diameter 2 at 120. The list has
     * diametersCount * pointsCount entries and is empty when either count is zero.
     */
    private List<PointF> getAllPointsIndexes() {
        List<PointF> allPoints = new ArrayList<>();
        if (diametersCount == 0 || pointsCount == 0) {
            return allPoints;
        }
        for (int i = 0; i < diametersCount; i++) {
            if (i != 2) {
                for (int j = pointsCount / 2; j < pointsCount; j++) {
                    allPoints.add(new PointF(i, j));
                }
                for (int j = pointsCount / 2 - 1; j >= 0; j--) {
                    allPoints.add(new PointF(i, j));
                }
            } else {
                for (int j = 0; j < pointsCount / 2; j++) {
                    allPoints.add(new PointF(i, j));
                }
                for (int j = pointsCount - 1; j >= pointsCount / 2; j--) {
                    allPoints.add(new PointF(i, j));
                }

            }
        }
        return allPoints;
    }

    /**
     * Angles run clockwise from 12 o'clock. The half-angle products reduce to deltaX = r sin a and
     * deltaY = r (1 - cos a), so the result is (cx + r sin a, cy - r cos a). For example, 90
     * degrees gives (cx + r, cy), the right edge.
     */
    private PointF getPointFromCircle(float centerX, float centerY, float radius, float angle) {
        float startingPointX = centerX;
        float startingPointY = centerY - radius;
        float deltaX = (float) (2 * radius * Math.sin(Math.toRadians(angle / 2)) * Math.cos(Math.toRadians(angle / 2)));
        float deltaY = (float) (2 * radius * Math.sin(Math.toRadians(angle / 2)) * Math.sin(Math.toRadians(angle / 2)));
        return new PointF(startingPointX + deltaX, startingPointY + deltaY);
    }

    /**
     * PointF.equals compares coordinates, so a new PointF built from the same integers matches a
     * stored index.
     */
    private boolean isPointFilled(PointF point) {
        return filledPointsIndexes.contains(point);
    }

    @Override
    public boolean isPointFilled(int diameterIndex, int pointIndex) {
        return isPointFilled(new PointF(diameterIndex, pointIndex));
    }

    @Override
    public void setPointFilled(int xIndex, int yIndex) {
        filledPointsIndexes.add(new PointF(xIndex, yIndex));
        invalidate();
    }

    @Override
    public void setPointSelected(int column, int row) {
        // Before the first onSizeChanged no pixel location can be computed, so only the index is
        // stored. After that, the marker glides to the new point and the listener is notified.
        if (selectedPointLocation == null) {
            initialSelectedPointIndexes = new PointF(column, row);
        } else {
            PointF newSelectedPoint = getPointLocationByIndex(new PointF(column, row));
            animateSelectedPoint(selectedPointLocation, newSelectedPoint);
            selectedPointLocation = newSelectedPoint;
            notifyPointSelected(getPointIndexByLocation(selectedPointLocation));
            invalidate();
        }
    }

    public int getPointsOnDiameterCount() {
        return pointsCount;
    }

    public void setPointsCountOnDiameter(int pointsCount) {
        fixOutOfBoundsData(pointsCount, diametersCount);
        // Uses the same segment formula as onSizeChanged, applied to the clamped count, because
        // the rings move when the point count changes.
        segmentSizePx = (radiusPx - (this.pointsCount / 2) * (borderThicknessPx)) / ((this.pointsCount / 2) + 1);
        allPointsIndexes = getAllPointsIndexes();
        invalidate();
        requestLayout();
    }

    public void setDiametersCount(int diametersCount) {
        // The current points count is passed in so that the clamp leaves it unchanged. The segment
        // size depends only on the points count, so it is not recomputed here.
        fixOutOfBoundsData(pointsCount, diametersCount);
        allPointsIndexes = getAllPointsIndexes();
        invalidate();
        requestLayout();
    }

    public int getDiametersCount() {
        return diametersCount;
    }

    /**
     * Clamps points to MIN_POINTS..MAX_POINTS and diameters to MIN_DIAMETERS..MAX_DIAMETERS. For
     * example, 12 points become 10, 4 points become 6, and 1 diameter becomes 2.
     */
    private void fixOutOfBoundsData(int pointsCount, int diametersCount) {
        if (pointsCount <= MAX_POINTS) {
            this.pointsCount = pointsCount;
        } else {
            this.pointsCount = MAX_POINTS;
        }
        if (diametersCount <= MAX_DIAMETERS) {
            this.diametersCount = diametersCount;
        } else {
            this.diametersCount = MAX_DIAMETERS;
        }
        if (pointsCount < MIN_POINTS) {
            this.pointsCount = MIN_POINTS;
        }
        if (diametersCount < MIN_DIAMETERS) {
            this.diametersCount = MIN_DIAMETERS;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event first and handles taps and long presses. A drag
        // ends when the finger leaves the circle, lifts or is cancelled. An event outside the
        // circle also re-snaps and reports the selection when no drag is active. The method
        // returns true even when the view is disabled.
        if (isEnabled()) {
            gestureDetector.onTouchEvent(event);
            if (isOutOfBounds(event.getX(), event.getY()) || (event.getAction() == MotionEvent.ACTION_UP && isDragging) || event.getAction() == MotionEvent.ACTION_CANCEL) {
                onStopDrag();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && isDragging) {
                onDrag(event);
            }
        }
        return true;
    }

    /**
     * Compares the truncated distance from the center with radiusPx.
     */
    private boolean isOutOfBounds(float xPx, float yPx) {
        return calculateDistance(new PointF(widthPx / 2, heightPx / 2), new PointF(xPx, yPx)) > radiusPx;
    }

    GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Returning true from onDown lets the detector follow the gesture, so that taps and long
        // presses are recognised.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap selects the grid point nearest the finger. Tapping the current point reports
            // it again and shows a hint to long press before dragging. The equality check works
            // because both locations come from getPointLocationByIndex.
            float x = e.getX();
            float y = e.getY();
            PointF newSelectedPoint = getNearestPointLocationByLocation(x, y);
            if (selectedPointLocation.equals(newSelectedPoint)) {
                notifyPointSelected(getPointIndexByLocation(selectedPointLocation));
                Toast.makeText(getContext(), R.string.error_long_press_to_drag, Toast.LENGTH_SHORT).show();
            } else {
                animateSelectedPoint(selectedPointLocation, newSelectedPoint);
                selectedPointLocation = newSelectedPoint;
                notifyPointSelected(getPointIndexByLocation(selectedPointLocation));
                invalidate();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // A drag starts only when the long press lands within selectedPointTouchRadiusPx of
            // the selected point, and the touch position is saved for onDrag.
            if (calculateDistance(selectedPointLocation, new PointF(e.getX(), e.getY())) < selectedPointTouchRadiusPx) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                isDragging = true;
                lastTouchX = e.getX();
                lastTouchY = e.getY();
                invalidate();
                requestLayout();
            }
        }
    };

    private PointF copyWithOffset(PointF point, float deltaX, float deltaY) {
        return new PointF(point.x + deltaX, point.y + deltaY);
    }

    private void animateSelectedPoint(final PointF oldSelectedPoint, final PointF newSelectedPoint) {
        // Listeners are removed before cancel so that the cancelled run does not clear
        // shownPointLocation. The new glide then starts from where the marker is currently shown,
        // not from the old grid point.
        if (selectedPointAnimator != null) {
            selectedPointAnimator.removeAllListeners();
            selectedPointAnimator.cancel();
        }

        PointF fromPoint = oldSelectedPoint;
        // With no glide running, shownPointLocation starts as a copy of the old point, so the
        // animator can move it without changing that point.
        if (shownPointLocation == null) {
            shownPointLocation = new PointF(oldSelectedPoint.x, oldSelectedPoint.y);
            fromPoint = oldSelectedPoint;
        } else {
            fromPoint = new PointF(shownPointLocation.x, shownPointLocation.y);
        }
        selectedPointAnimator = ValueAnimator.ofFloat(0, 1).setDuration(ANIMATION_MILLIS);
        selectedPointAnimator.setInterpolator(new DecelerateInterpolator());
        final PointF finalFromPoint = fromPoint;
        selectedPointAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Blends start and target linearly using a decelerating fraction. For example,
                // going from (100, 0) to (200, 0), a fraction of 0.5 puts the marker at (150, 0).
                float fraction = animation.getAnimatedFraction();
                float x = newSelectedPoint.x * fraction + finalFromPoint.x * (1 - fraction);
                float y = newSelectedPoint.y * fraction + finalFromPoint.y * (1 - fraction);
                shownPointLocation.x = x;
                shownPointLocation.y = y;
                invalidate();
            }
        });
        selectedPointAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared so that onDraw goes back to drawing the real selected location.
                shownPointLocation = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        selectedPointAnimator.start();
    }

    /**
     * Snaps the selection to the nearest grid point and reports the final index.
     */
    private void onStopDrag() {
        isDragging = false;
        selectedPointLocation = getNearestPointLocationByLocation(selectedPointLocation.x, selectedPointLocation.y);
        notifyPointSelected(getPointIndexByLocation(selectedPointLocation));
        invalidate();
    }

    private void onDrag(MotionEvent event) {
        // onDragStarted is sent on every move event of a drag, not just once.
        if (selectedListener != null) {
            selectedListener.onDragStarted();
        }
        // Reads the position of the pointer with id 0.
        int pointerIndex = MotionEventCompat.findPointerIndex(event, 0);
        float x = MotionEventCompat.getX(event, pointerIndex);
        float y = MotionEventCompat.getY(event, pointerIndex);

        // Calculate the distance moved
        float dx = x - lastTouchX;
        float dy = y - lastTouchY;
        //move selected point by dx;dy
        PointF oldSelectedPointF = selectedPointLocation;
        selectedPointLocation = copyWithOffset(selectedPointLocation, (int) dx, (int) dy);
        // The marker jumps to the grid point nearest the finger, and the glide runs only when that
        // point has changed.
        selectedPointLocation = getNearestPointLocationByLocation((int) x, (int) y);
        if (!oldSelectedPointF.equals(selectedPointLocation)) {
            animateSelectedPoint(oldSelectedPointF, selectedPointLocation);
        }

        invalidate();

        // Saved for comparison with the next move event.
        lastTouchX = x;
        lastTouchY = y;
    }

    /**
     * Scans all grid points linearly using truncated integer distances. On a tie the earlier point
     * in allPointsIndexes wins, because only a strictly smaller distance replaces the current
     * best. Returns null only when the list is empty.
     */
    private PointF getNearestPointLocationByLocation(float x, float y) {
        PointF nearestPoint = null;
        int distanceToNearestPoint = Integer.MAX_VALUE;
        PointF targetPoint = new PointF(x, y);
        for (PointF point : allPointsIndexes) {
            PointF pointLocation = getPointLocationByIndex(point);
            int distance = calculateDistance(targetPoint, pointLocation);
            if (distance < distanceToNearestPoint) {
                distanceToNearestPoint = distance;
                nearestPoint = pointLocation;
            }
        }
        return nearestPoint;

    }

    /**
     * Runs the same scan as getNearestPointLocationByLocation but returns the index instead of the
     * pixel location; for example, the location of (1, 4) maps back to (1, 4).
     */
    private PointF getPointIndexByLocation(PointF targetPointLocation) {
        PointF nearestPoint = null;
        int distanceToNearestPoint = Integer.MAX_VALUE;
        PointF targetPoint = new PointF(targetPointLocation.x, targetPointLocation.y);
        for (PointF point : allPointsIndexes) {
            PointF pointLocation = getPointLocationByIndex(point);
            int distance = calculateDistance(targetPoint, pointLocation);
            if (distance < distanceToNearestPoint) {
                distanceToNearestPoint = distance;
                nearestPoint = point;
            }
        }
        return nearestPoint;
    }

    /**
     * Euclidean distance truncated to an int: offsets of (3, 4) give 5, and offsets of (1, 1) give
     * 1.
     */
    private int calculateDistance(PointF targetPoint, PointF pointLocation) {
        return (int) (Math.sqrt((targetPoint.y - pointLocation.y) * (targetPoint.y - pointLocation.y) + (targetPoint.x - pointLocation.x) * (targetPoint.x - pointLocation.x)));
    }

    private void notifyPointSelected(PointF point) {
        if (selectedListener != null) {
            PointF pointLocation = getPointLocationByIndex(point);
            int pointPosition;

            // Screen y grows downward, so position 2 means below the center and 1 means on or
            // above it.
            if (pointLocation.y > heightPx / 2) {
                pointPosition = 2;
            } else {
                pointPosition = 1;
            }

            selectedListener.onPointSelected((int) point.x, (int) point.y, pointPosition);
        }
    }

    @Override
    public void setOnPointSelectedListener(DuctView.OnPointSelectedListener listener) {
        selectedListener = listener;
    }

    public void setPreviousPointSelected() {
        // Steps back one entry in allPointsIndexes. Nothing happens at the first entry, or when
        // the index is not found and indexOf gives -1. Math.round turns the float index back into
        // ints.
        PointF selectedPointIndex = getPointIndexByLocation(selectedPointLocation);
        int pointIndex = allPointsIndexes.indexOf(selectedPointIndex);
        if (pointIndex > 0) {
            pointIndex = pointIndex - 1;
            setPointSelected(Math.round(allPointsIndexes.get(pointIndex).x), Math.round(allPointsIndexes.get(pointIndex).y));
        }
    }

    @Override
    public void setNextPointSelected() {
        // Nothing happens at the last entry, since the bound equals the list size minus one. If
        // the index is not found, indexOf gives -1 and the first entry is selected.
        PointF selectedPointIndex = getPointIndexByLocation(selectedPointLocation);
        int pointIndex = allPointsIndexes.indexOf(selectedPointIndex);
        if (pointIndex < (diametersCount * pointsCount) - 1) {
            pointIndex = pointIndex + 1;
            setPointSelected(Math.round(allPointsIndexes.get(pointIndex).x), Math.round(allPointsIndexes.get(pointIndex).y));
        }
    }

    @Override
    public int getPointsCount(){
        // Total number of grid points; for example, 6 points on 3 diameters give 18.
        return getPointsOnDiameterCount() * getDiametersCount();
    }

    @Override
    public void setFirstPointSelected() {
        // The first entry in the walking order is (0, pointsCount / 2), the outer point below the
        // center on the first diameter. If this is called before layout, the point is held as the
        // initial selection.
        setPointSelected(Math.round(allPointsIndexes.get(0).x), Math.round(allPointsIndexes.get(0).y));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
}
