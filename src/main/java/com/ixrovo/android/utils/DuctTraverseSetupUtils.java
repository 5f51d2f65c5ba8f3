/*
 * Builds localized dialog titles, hints and out-of-range messages for entering duct dimensions,
 * and formats dimension values. Millimetre values are formatted with 0 decimals and inch values
 * with 2. A tag selects which dimension's string is used, and any tag that is not width, height or
 * diameter is treated as thickness. All number formatting goes through
 * FloatUtils.formatNumberWithLocale, so each unit's precision is set in one place by the constants
 * below.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ixrovo.android.R;

public class DuctTraverseSetupUtils {
    public final static String TAG_WIDTH = "Width";
    public final static String TAG_HEIGHT = "Height";
    public final static String TAG_DIAMETER = "Diameter";
    public final static String TAG_THICKNESS = "Thickness";

    public final static int DECIMAL_PRECISION_FOR_INCHES = 2;
    public final static int DECIMAL_PRECISION_FOR_MM = 0;

    /**
     * Both default thickness strings are built once, when the class loads, from 0.0 at each unit's
     * precision.
     */
    public static final String DEFAULT_THICKNESS_IN_MM_STRING = FloatUtils.formatNumberWithLocale(0.0, DuctTraverseSetupUtils.DECIMAL_PRECISION_FOR_MM);
    public static final String DEFAULT_THICKNESS_IN_INCH_STRING = FloatUtils.formatNumberWithLocale(0.0, DuctTraverseSetupUtils.DECIMAL_PRECISION_FOR_INCHES);

    public static String getDialogOutOfRangeErrorMessage(Context context, double minValue, double maxValue, boolean isMetric) {
        String formattedNumber1 = isMetric ? getFormattedNumber(minValue, DECIMAL_PRECISION_FOR_MM) : getFormattedNumber(minValue, DECIMAL_PRECISION_FOR_INCHES);
        String formattedNumber2 = isMetric ? getFormattedNumber(maxValue, DECIMAL_PRECISION_FOR_MM) : getFormattedNumber(maxValue, DECIMAL_PRECISION_FOR_INCHES);
        // The out_of_range_error resource receives the formatted minimum first and the formatted
        // maximum second.
        return String.format(context.getString(R.string.out_of_range_error), formattedNumber1, formattedNumber2);
    }

    private static String getFormattedNumber(double value, int decimalPrecision) {
        return FloatUtils.formatNumberWithLocale(value, decimalPrecision);
    }

    public static String getDialogOutOfRangeForThickness(Context context, double textValueMax, boolean isMetric) {
        // In metric the maximum is rounded up with Math.ceil before it is formatted with no
        // decimals. The inch value is formatted with 2 decimals and no rounding up.
        return String.format(context.getString(R.string.out_of_range_thickness_error), isMetric ? getFormattedNumber(Math.ceil(textValueMax), DECIMAL_PRECISION_FOR_MM) : getFormattedNumber(textValueMax, DECIMAL_PRECISION_FOR_INCHES));
    }

    @NonNull
    public static String getDialogTitleByTag(Context context, Object tag) {
        // The tag must not be null, because equals is called on it. The order of checks is width,
        // height, diameter, and anything else gets the thickness title.
        return tag.equals(TAG_WIDTH) ? String.format(context.getString(R.string.set_dimension), context.getString(R.string.width)) : tag.equals(TAG_HEIGHT) ? String.format(context.getString(R.string.set_dimension), context.getString(R.string.height)) : tag.equals(TAG_DIAMETER) ? String.format(context.getString(R.string.set_dimension), context.getString(R.string.diameter)) : String.format(context.getString(R.string.set_dimension), context.getString(R.string.thickness));
    }

    @NonNull
    public static String getDialogHint(Context context, Object tag, String unitOfMeasurement) {
        // Uses the same tag chain as the title, but checks height first. The unit text comes from
        // getUnitNameFull.
        return tag.equals(TAG_HEIGHT) ? String.format(context.getString(R.string.enter_dimension_in_unit), context.getString(R.string.height), getUnitNameFull(context, unitOfMeasurement)) : tag.equals(TAG_WIDTH) ? String.format(context.getString(R.string.enter_dimension_in_unit), context.getString(R.string.width), getUnitNameFull(context, unitOfMeasurement)) : tag.equals(TAG_DIAMETER) ? String.format(context.getString(R.string.enter_dimension_in_unit), context.getString(R.string.diameter), getUnitNameFull(context, unitOfMeasurement)) : String.format(context.getString(R.string.enter_dimension_in_unit), context.getString(R.string.thickness), getUnitNameFull(context, unitOfMeasurement));
    }

    /**
     * Subtracts one step at inch precision whatever the unit. The loop divides 1 by 10 twice, so
     * the step is 0.01 (held as a float, so not exact). For example, 500 gives about 499.99.
     */
    public static double getBiggestValueLowerThan(double value) {
        float decimalToSubtract = 1;
        for (int i = 0; i < DuctTraverseSetupUtils.DECIMAL_PRECISION_FOR_INCHES; i++) {
            decimalToSubtract /= 10F;
        }

        return value - decimalToSubtract;
    }

    public static String getUnitNameFull(Context context, String unitOfMeasurement) {
        // Any unit string other than the localized mm string is treated as inches.
        return unitOfMeasurement.equals(context.getString(R.string.mm)) ? context.getString(R.string.millimeters) : context.getString(R.string.inches);
    }

    @NonNull
    public static String getThicknessDefaultValue(boolean isInMetric) {
        return isInMetric ? DuctTraverseSetupUtils.DEFAULT_THICKNESS_IN_MM_STRING : DuctTraverseSetupUtils.DEFAULT_THICKNESS_IN_INCH_STRING;
    }

    public static String getFormattedValue(double value, boolean isInMetric) {
        return isInMetric ? FloatUtils.formatNumberWithLocale(value, DECIMAL_PRECISION_FOR_MM) : FloatUtils.formatNumberWithLocale(value, DECIMAL_PRECISION_FOR_INCHES);
    }
}
