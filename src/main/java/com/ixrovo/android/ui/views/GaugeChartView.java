/*
 * Draws a circular gauge: a gradient arc, a thin overlay arc, and a triangular needle rotated
 * according to where a value falls between startValue and endValue. The constructors set defaults
 * and read XML attributes, then init inflates the child layout for value text, unit icon, unit
 * text and offset text. onSizeChanged must run before the drawing is meaningful, because it
 * derives the radius, the arc rectangles, the gradient and the needle paths that onDraw uses.
 * setMeasurementValueAnimated updates the value text at once and runs a ValueAnimator whose frames
 * set shownValue and invalidate, so onDraw redraws the needle at each intermediate value.
 */
package com.ixrovo.android.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.utils.MeasurementUtils;

public class GaugeChartView extends FrameLayout {

    private static final String TAG = "GaugeChartView";
    /**
     * Angles are Canvas degrees, measured clockwise from the 3 o'clock direction because y grows
     * downward. 135 starts the arc at the lower left, and a 270 sweep ends it at 45, the lower
     * right, which leaves the bottom quarter open.
     */
    private static final int DEFAULT_START_ANGLE = 135;
    private static final int DEFAULT_TOTAL_SWEEP_DEGREES = 270;
    private static final float DEFAULT_POINTER_SIZE_DEGREES = 10f;

    /**
     * The needle stays this far from each end of the arc, so its usable travel is
     * totalSweepDegrees minus twice this: 250 degrees by default.
     */
    private static final float NEEDLE_BUFFER_DEGREES = 10f;

    public static final int DEFAULT_MEASUREMENT_UPDATES_PER_SECOND = 24;
    private int[] gradientColors;
    private Shader gradient;

    /**
     * Bounds for outer arcs.
     */
    private RectF outerRect;

    /**
     * Bounds for inner arcs.
     */
    private RectF innerRect;

    /**
     * Radius for the whole Chart View.
     */
    private float radius;

    /**
     * Distance between inner and outer radius, also width of painted arcs.
     */
    private float strokeWidth;

    /**
     * The angle at which the arcs begin being painted.
     */
    private int startAngle;

    /**
     * The amount of degrees to be swept.
     */
    private int totalSweepDegrees;

    /**
     * This is the animation duration in milliseconds for each value change. Integer division gives
     * 1000 / 24 = 41 ms.
     */
    private long updateInterval = 1000 / DEFAULT_MEASUREMENT_UPDATES_PER_SECOND;

    /**
     * Min value for arcs.
     */
    private float startValue;

    /**
     * Max value for arcs.
     */
    private float endValue;

    /**
     * Paint for painting the background arc.
     */
    private Paint backgroundPaint;

    /**
     * Paint for painting the background overlay arc.
     */
    private Paint backgroundOverlayPaint;


    /**
     * Holds the target of the latest set call. The next animation starts from here, while
     * shownValue holds what the needle currently displays.
     */
    private float measurementValue;
    /**
     * Paint for painting the pointer.
     */
    private Paint pointerPaint;

    /**
     * Paint for painting the pointer2.
     */
    private Paint pointerPaint2;


    private float centerX;
    private float centerY;
    private float pointerSizeDegrees;
    private float innerRadius;
    private Path pointerPath;
    private Path pointerPath2;
    private float density;
    private float shownValue;
    private ValueAnimator animator;

    /**
     * Each animation frame passes the interpolated float to moveToValue, which is the only path by
     * which an animated value reaches onDraw.
     */
    private ValueAnimator.AnimatorUpdateListener animatorListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float currentValue = (float) animation.getAnimatedValue();
            moveToValue(currentValue);
        }
    };

    private ProbeMeasurementUnit measurementUnit;

    @Bind(R.id.img_measurement_unit)
    ImageView imgMeasurementUnit;

    @Bind(R.id.txt_value)
    TextView txtValue;

    @Bind(R.id.txt_unit)
    TextView txtUnit;

    @Bind(R.id.txt_offset)
    TextView txtOffset;


    /**
     * No attributes are read here, so strokeWidth, startValue and endValue keep 0 until a range
     * setter runs. No method changes strokeWidth afterwards. The paths are created before init
     * because updatePointerPath later resets them.
     */
    public GaugeChartView(Context context) {
        super(context);
        startAngle = DEFAULT_START_ANGLE;
        totalSweepDegrees = DEFAULT_TOTAL_SWEEP_DEGREES;
        pointerSizeDegrees = DEFAULT_POINTER_SIZE_DEGREES;
        pointerPath = new Path();
        pointerPath2 = new Path();
        init();
    }

    public GaugeChartView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        startAngle = DEFAULT_START_ANGLE;

        totalSweepDegrees = DEFAULT_TOTAL_SWEEP_DEGREES;
        pointerSizeDegrees = DEFAULT_POINTER_SIZE_DEGREES;
        pointerPath = new Path();
        pointerPath2 = new Path();
        // consumeAttributes must run before init, because init copies strokeWidth into the paints
        // and seeds measurementValue from startValue.
        consumeAttributes(context, attributeSet);
        init();
    }

    public GaugeChartView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        startAngle = DEFAULT_START_ANGLE;

        totalSweepDegrees = DEFAULT_TOTAL_SWEEP_DEGREES;
        pointerSizeDegrees = DEFAULT_POINTER_SIZE_DEGREES;
        pointerPath = new Path();
        pointerPath2 = new Path();
        consumeAttributes(context, attributeSet);
        init();
    }

    private void consumeAttributes(Context context, AttributeSet attributeSet) {
        TypedArray a = context.obtainStyledAttributes(
                attributeSet, R.styleable.GaugeChartView, 0, 0);
        // Converts the default 10 dp stroke to pixels. For example, a density of 3 gives 30 px
        // when the attribute is absent.
        float dp = context.getResources().getDisplayMetrics().density;
        // Indices into R.styleable.GaugeChartView
        strokeWidth = a.getDimension(1, dp * 10f);
        startAngle = a.getInt(2, DEFAULT_START_ANGLE);
        totalSweepDegrees = a.getInt(3, DEFAULT_TOTAL_SWEEP_DEGREES);
        startValue = a.getFloat(4, 0f);
        // Without XML values the gauge spans 0 to 1000.
        endValue = a.getFloat(5, 1000f);
        pointerSizeDegrees = a.getFloat(0, DEFAULT_POINTER_SIZE_DEGREES);
        a.recycle();
    }

    private void init() {
        density = getContext().getResources().getDisplayMetrics().density;
        setClipChildren(false);
        setClipToPadding(false);
        // FrameLayout skips onDraw unless this flag is cleared, and without onDraw neither the
        // arcs nor the needle would appear.
        setWillNotDraw(false);

        LayoutInflater.from(getContext()).inflate(R.layout.view_gauge_chart, this);
        // Passing this as the root attaches the inflated children to the gauge, and bind then
        // fills the @Bind fields. The setters below depend on those fields being non-null.
        ButterKnife.bind(this);

        outerRect = new RectF();
        innerRect = new RectF();
        // The first animated update therefore starts from the bottom of the range.
        measurementValue = startValue;

        Resources resources = getContext().getResources();
        // The nine colours are symmetric around the middle one and are spaced evenly around the
        // full circle. After the 90 degree rotation in updateBackgroundGradient, index 0 and index
        // 8 sit at 6 o'clock, in the arc's gap, and the middle colour (index 4, 4/8 of 360 = 180
        // degrees past the start) lands at 270, the top.
        gradientColors = new int[]{resources.getColor(R.color.chart_gradient_outer),
                resources.getColor(R.color.chart_gradient_outer),
                resources.getColor(R.color.chart_gradient_inner),
                resources.getColor(R.color.chart_gradient_inner_second),
                resources.getColor(R.color.chart_gradient_middle),
                resources.getColor(R.color.chart_gradient_inner_second),
                resources.getColor(R.color.chart_gradient_inner),
                resources.getColor(R.color.chart_gradient_outer),
                resources.getColor(R.color.chart_gradient_outer)};

        int strokeOverlayColor = resources.getColor(R.color.chart_gradient_overlay);

        backgroundPaint = new Paint();
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeCap(Paint.Cap.BUTT);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        // gradient is still null here. The real shader is attached in updateBackgroundGradient
        // once the size is known.
        backgroundPaint.setShader(gradient);

        backgroundOverlayPaint = new Paint();
        backgroundOverlayPaint.setColor(strokeOverlayColor);
        // The overlay arc is a quarter of the main stroke wide and is drawn on innerRect, which is
        // inset by 0.4 stroke widths.
        backgroundOverlayPaint.setStrokeWidth(strokeWidth / 4);
        backgroundOverlayPaint.setAntiAlias(true);
        backgroundOverlayPaint.setStrokeCap(Paint.Cap.BUTT);
        backgroundOverlayPaint.setStyle(Paint.Style.STROKE);

        pointerPaint = new Paint();
        // This width is 1 px, unscaled, while the outline paint below uses 1 dp.
        pointerPaint.setStrokeWidth(1f);
        pointerPaint.setAntiAlias(true);
        pointerPaint.setColor(Color.WHITE);
        pointerPaint.setStrokeCap(Paint.Cap.BUTT);
        pointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        pointerPaint2 = new Paint();
        pointerPaint2.setStrokeWidth(1f * density);
        pointerPaint2.setAntiAlias(true);
        // This is a semi-transparent grey (alpha 100 of 255) for the needle outline drawn beneath
        // the white fill.
        pointerPaint2.setColor(Color.argb(100, 100, 100, 100));
        pointerPaint2.setStrokeCap(Paint.Cap.BUTT);
        pointerPaint2.setStyle(Paint.Style.STROKE);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The division is on ints, so odd sizes truncate; for example, w = 301 gives centerX =
        // 150.
        centerX = w / 2;
        centerY = h / 2;

        float paddingLeft = getPaddingLeft();
        float paddingRight = getPaddingRight();
        float paddingTop = getPaddingTop();
        float paddingBottom = getPaddingBottom();

        float iw = w - (paddingLeft + paddingRight);
        float ih = h - (paddingTop + paddingBottom);

        // Half of the larger inner dimension is used. An inner area of 400 by 300 gives radius
        // 200, so the circle spans 400 vertically and extends past the vertical padding.
        radius = iw > ih ? iw / 2 : ih / 2;
        innerRadius = radius - strokeWidth;

        // The order matters. The gradient needs the centre, calculateRect needs the radius, and
        // updatePointerPath needs the centre, radius and innerRadius.
        updateBackgroundGradient();
        calculateRect(paddingLeft, paddingTop, iw, ih);
        updatePointerPath();
    }

    private void updateBackgroundGradient() {
        // With null positions the colours are distributed evenly. The sweep starts at 3 o'clock
        // before the rotation below moves it.
        gradient = new SweepGradient(centerX, centerY, gradientColors, null);
        Matrix gradientMatrix = new Matrix();
        gradient.getLocalMatrix(gradientMatrix);
        gradientMatrix.postRotate(90f, centerX, centerY);
        gradient.setLocalMatrix(gradientMatrix);
        backgroundPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // painting background arc
        canvas.drawArc(outerRect, startAngle, totalSweepDegrees, false, backgroundPaint);
        // The overlay uses the same start and sweep as the background arc, so both arcs share
        // their ends.
        canvas.drawArc(innerRect, startAngle, totalSweepDegrees, false, backgroundOverlayPaint);

        // painting pointer
        float mappedValue = getMappedFromZeroToOne(shownValue);
        // Example: with a range of 0 to 1000 and shownValue 500, mappedValue is 0.5 and the
        // rotation is 250 * 0.5 = 125. Adding the offset of 145 gives 270, which points the needle
        // straight up.
        float degreesToRotate = (totalSweepDegrees - (NEEDLE_BUFFER_DEGREES * 2f)) * mappedValue;

        // Where 0 degrees should be placed
        float ANGLE_OFFSET = startAngle + NEEDLE_BUFFER_DEGREES;

        // save and restore keep the rotation and translation from affecting later drawing on this
        // canvas.
        canvas.save();
        // The needle is built along 0 degrees. With startAngle 135 the offset is 145, so value 0
        // puts it at 145 degrees, 10 past the arc start, and the end value at 35, 10 before the
        // arc end at 45.
        canvas.rotate(degreesToRotate + ANGLE_OFFSET, centerX, centerY);

        // The grey outline is drawn first so the white fill lies on top. The translate that
        // follows happens after the rotation, so it shifts along the needle's own axis.
        canvas.drawPath(pointerPath2, pointerPaint2);

        // Draw the pointer slightly offset
        canvas.translate(-0.5f * density, 0);

        canvas.drawPath(pointerPath, pointerPaint);
        canvas.restore();
    }

    /**
     * shownValue changes only here, and invalidate schedules onDraw to show it.
     */
    private void moveToValue(float value) {
        shownValue = value;
        invalidate();
    }

    /**
     * Values below the range clamp to 0 and values above clamp to 1; anything else is linear.
     * Example: with a range of 20 to 40, a value of 25 gives 0.25 and a value of 50 gives 1. The
     * reversed-range branch only logs before the division runs.
     */
    private float getMappedFromZeroToOne(float value) {
        float result;
        if (value < startValue) {
            result = 0;
        } else if (value > endValue) {
            result = 1;
        } else {
            if (endValue <= startValue) {
                Log.e(TAG, "End value is smaller than start value, this is not supported.");
            }
            result = (value - startValue) / (endValue - startValue);
        }

        return result;
    }

    /**
     * The old animator is cancelled and stripped of its listener so it can no longer move the
     * needle. The new one starts from measurementValue, the previous target, not from the needle's
     * current shownValue.
     */
    public void setMeasurementValueAnimated(float value) {
        // cancel previous animation
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
        }

        // The text jumps to the final value at once while the needle animates toward it.
        txtValue.setText(String.valueOf(MeasurementUtils.getFormattedMeasurementString(value, measurementUnit)));
        animator = ValueAnimator.ofFloat(measurementValue, value);
        animator.addUpdateListener(animatorListener);
        animator.setDuration(updateInterval);
        animator.start();
        // measurementValue is assigned after ofFloat has read the old value as the animation
        // start.
        measurementValue = value;
    }

    public float getMeasurementValue() {
        return measurementValue;
    }

    /**
     * The needle jumps without animation. Cancelling first stops a running animation from
     * overwriting shownValue afterwards.
     */
    public void setMeasurementValue(float measurementValue) {
        if (animator != null) {
            animator.cancel();
        }
        this.measurementValue = measurementValue;
        moveToValue(measurementValue);
    }

    /**
     * Only animations started after this call use the new duration.
     */
    public void setUpdateInterval(long interval) {
        this.updateInterval = interval;
    }

    public ProbeMeasurementUnit getMeasurementUnit() {
        return measurementUnit;
    }

    public void setMeasurementUnit(ProbeMeasurementUnit measurementUnit) {
        this.measurementUnit = measurementUnit;
        // measurementUnit is dereferenced, so it must not be null. A resource id of 0 means no
        // image, and the icon is then cleared with a null drawable.
        int resId = MeasurementUtils.getMeasurementTypeImage(measurementUnit.getMeasurementCode(), MeasurementUtils.IMAGE_SMALL);
        Drawable image = null;
        if (resId != 0) {
            image = getResources().getDrawable(resId);
        }
        imgMeasurementUnit.setImageDrawable(image);

        String unit = MeasurementUtils.getMeasurementUnitFromCode(measurementUnit.getUnitCode(), getContext());
        if (!TextUtils.isEmpty(unit)) {
            txtUnit.setText(unit);
        } else {
            txtUnit.setText("");
        }
        invalidate();
    }

    /**
     * Commas are turned into dots before parsing, so "1,5" parses as 1.5, while the shown text
     * keeps rawOffset as given. Text that is not a number makes parseDouble throw. The correction
     * text is shown when the value differs from 1 and takes precedence; otherwise the offset text
     * is shown when the value differs from 0.
     */
    public void setOffset(ProbeMeasurementUnit measurementUnit, String rawOffset, String type) {
        String unit = MeasurementUtils.getMeasurementUnitFromCode(measurementUnit.getUnitCode(), getContext());
        double offset = Double.parseDouble(rawOffset.replace(",", "."));
        if (!TextUtils.isEmpty(unit)) {
            if (MeasurementUtils.canHaveCorrection(measurementUnit.getMeasurementCode(), type)
                    && offset != 1) {
                txtOffset.setText(getResources().getString(R.string.correction_holder, rawOffset));
            } else if (MeasurementUtils.canHaveOffset(measurementUnit.getMeasurementCode())
                    && offset != 0) {
                txtOffset.setText(getResources().getString(R.string.offset_holder, rawOffset));
            } else {
                txtOffset.setText("");
            }
        } else {
            txtOffset.setText("");
        }
        invalidate();
    }

    public void setRangePercent(float centerValue, float rangePercentPlusMinus) {
        // Example: a centre of 50 at 10 percent gives a range of 45 to 55. A negative centre gives
        // a start above the end, so -50 gives -45 and -55.
        startValue = centerValue * (1f - rangePercentPlusMinus / 100f);
        endValue = centerValue * (1f + rangePercentPlusMinus / 100f);
        invalidate();
    }

    public void setRangeAbsolute(float centerValue, float fullRangeSize) {
        // Example: a centre of 50 with a size of 20 gives a range of 40 to 60.
        startValue = centerValue - fullRangeSize / 2f;
        endValue = centerValue + fullRangeSize / 2f;
        invalidate();
    }

    private void calculateRect(float paddingLeft, float paddingTop, float iw, float ih) {
        // This centres a square with sides of 2 * radius inside the padded area. Example: an inner
        // width of 400, radius 200 and paddingLeft 10 give left 10 and right 410.
        float mRectLeft = iw / 2 - radius + paddingLeft;
        float mRectTop = ih / 2 - radius + paddingTop;
        float mRectRight = mRectLeft + 2 * radius;
        float mRectBottom = mRectTop + 2 * radius;
        // Calculate the drawing rectangle equal to radius
        // with respect to paddings
        outerRect.set(mRectLeft, mRectTop, mRectRight, mRectBottom);
        // Calculate the inner rectangle, each border of which
        // is inset from the outer rectangle by 40% of the stroke width.
        float diff = strokeWidth * 0.4f;
        // Example: a 30 px stroke gives diff 12, so each side moves in by 12 px.
        float mInnerRectLeft = mRectLeft + diff;
        float mInnerRectTop = mRectTop + diff;
        float mInnerRectRight = mRectRight - diff;
        float mInnerRectBottom = mRectBottom - diff;

        innerRect.set(mInnerRectLeft, mInnerRectTop, mInnerRectRight, mInnerRectBottom);
    }

    /**
     * The needle is built pointing along 0 degrees, the positive x axis. Its two base corners lie
     * at plus and minus half of pointerSizeDegrees on radius - strokeWidth / 2, the inner edge of
     * the background stroke. Its tip lies on radius + strokeWidth / 8, just beyond the arc's
     * centre line.
     */
    private void updatePointerPath() {
        float topLeftX;
        float topLeftY;
        float topRightX;
        float topRightY;
        float bottomY;
        float bottomX;

        // Calculate left, right and bottom vertices where the arrow points up
        topLeftX = calculatePeripheryX(pointerSizeDegrees / 2f, innerRadius + strokeWidth / 2f);
        topLeftY = calculatePeripheryY(pointerSizeDegrees / 2f, innerRadius + strokeWidth / 2f);
        topRightX = calculatePeripheryX(-pointerSizeDegrees / 2f, innerRadius + strokeWidth / 2f);
        topRightY = calculatePeripheryY(-pointerSizeDegrees / 2f, innerRadius + strokeWidth / 2f);
        bottomX = calculatePeripheryX(0f, radius + strokeWidth / 8f);
        bottomY = calculatePeripheryY(0f, radius + strokeWidth / 8f);

        pointerPath.reset();
        pointerPath.moveTo(topLeftX, topLeftY);
        pointerPath.lineTo(topRightX, topRightY);
        pointerPath.lineTo(bottomX, bottomY);
        pointerPath.lineTo(topLeftX, topLeftY);

        // The outline path has no base edge; it traces only the two long sides, through the tip.
        pointerPath2.reset();
        pointerPath2.moveTo(topLeftX, topLeftY);
        pointerPath2.lineTo(bottomX, bottomY);
        pointerPath2.lineTo(topRightX, topRightY);
    }

    private float calculatePeripheryX(float angle, float radius) {
        // sin(pi/2 + a) equals cos(a), so x = centerX + r cos(angle). An angle of 0 gives centerX
        // + r.
        return (float) (centerX + radius * Math.sin(Math.PI / 2 + Math.toRadians(angle)));
    }

    private float calculatePeripheryY(float angle, float radius) {
        // -cos(pi/2 + a) equals sin(a), so y = centerY + r sin(angle), which follows Canvas's
        // clockwise angles. An angle of 0 gives centerY.
        return (float) (centerY - radius * Math.cos(Math.PI / 2 + Math.toRadians(angle)));
    }
}
