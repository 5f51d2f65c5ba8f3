/*
 * Looks up the allowed offset window for a measurement from a type code and a unit code, and
 * checks an offset against that window. getOffsetRangeResult calls getMinOffsetValue and
 * getMaxOffsetValue. Each of those switches on the type (2, 3 or 5) and hands off to a per-type
 * helper, which switches on the unit and returns one of the constant bounds below. A unit that a
 * helper does not list gets an open side, and a type that the dispatcher does not list gets
 * Double.MIN_VALUE on both sides.
 */
package com.ixrovo.android.utils;

import com.ixrovo.android.cmn.MinMaxResult;

public class OffsetMinMax {
    /**
     * Each bound pair is symmetric around zero, so a window is plus or minus the MAX constant for
     * its unit; changing one side without the other makes the window lopsided.
     */
    public static final double TEMPERATURE_OFFSET_CEL_MIN = -3.3;
    public static final double TEMPERATURE_OFFSET_CEL_MAX = 3.3;

    public static final double TEMPERATURE_OFFSET_FAH_MIN = -6;
    public static final double TEMPERATURE_OFFSET_FAH_MAX = 6;

    public static final double RELATIVE_HUMIDITY_OFFSET_MIN = -12;
    public static final double RELATIVE_HUMIDITY_OFFSET_MAX = 12;

    /**
     * The pressure pairs are chosen by unit in the two barometric helpers, so a new unit needs a
     * case in both switches or it gets an open window.
     */
    public static final double BAROMETRIC_PRESSURE_HPA_OFFSET_MIN = -203.2;
    public static final double BAROMETRIC_PRESSURE_HPA_OFFSET_MAX = 203.2;

    public static final double BAROMETRIC_PRESSURE_MMHG_OFFSET_MIN = -152.4;
    public static final double BAROMETRIC_PRESSURE_MMHG_OFFSET_MAX = 152.4;

    public static final double BAROMETRIC_PRESSURE_INHG_OFFSET_MIN = -6;
    public static final double BAROMETRIC_PRESSURE_INHG_OFFSET_MAX = 6;

    public static final double BAROMETRIC_PRESSURE_CMH2O_OFFSET_MIN = -207.2;
    public static final double BAROMETRIC_PRESSURE_CMH2O_OFFSET_MAX = 207.2;

    public static final double BAROMETRIC_PRESSURE_INH2O_OFFSET_MIN = -81.6;
    public static final double BAROMETRIC_PRESSURE_INH2O_OFFSET_MAX = 81.6;

    public static final double BAROMETRIC_PRESSURE_KPA_OFFSET_MIN = -20.32;
    public static final double BAROMETRIC_PRESSURE_KPA_OFFSET_MAX = 20.32;

    public static final double BAROMETRIC_PRESSURE_CMHG_OFFSET_MIN = -15.24;
    public static final double BAROMETRIC_PRESSURE_CMHG_OFFSET_MAX = 15.24;

    /**
     * For type codes other than 2, 3 and 5 the result is Double.MIN_VALUE, which is the smallest
     * positive double, not a large negative one.
     */
    public static double getMinOffsetValue(final byte measurementType, final byte measurementUnit) {
        double min = Double.MIN_VALUE;
        switch (measurementType) {
            case 2: // temperature
                min = getMinTemperatureOffset(measurementUnit);
                break;
            case 3: // relative humidity
                min = getMinRelativeHumidityOffset(measurementUnit);
                break;
            case 5: // barometric pressure
                min = getMinBarometricPressureOffset(measurementUnit);
                break;
        }

        return min;
    }

    public static double getMinTemperatureOffset(final byte measurementUnit) {
        // Starting at -Double.MAX_VALUE leaves the lower side open for an unlisted unit; for
        // example, unit 5 passed as a temperature unit returns -Double.MAX_VALUE.
        double min = -Double.MAX_VALUE;
        switch (measurementUnit) {
            case 3: // Celsius
                min = TEMPERATURE_OFFSET_CEL_MIN;
                break;
            case 4: // Fahrenheit
                min = TEMPERATURE_OFFSET_FAH_MIN;
                break;
        }

        return min;
    }

    public static double getMinRelativeHumidityOffset(final byte measurementUnit) {
        double min = -Double.MAX_VALUE;
        switch (measurementUnit) {
            case 5: // %RH
                min = RELATIVE_HUMIDITY_OFFSET_MIN;
                break;
        }

        return min;
    }

    /**
     * Unit codes 6, 8 through 12 and 14 are listed; 7 and 13 fall through to -Double.MAX_VALUE.
     */
    public static double getMinBarometricPressureOffset(final byte measurementUnit) {
        double min = -Double.MAX_VALUE;
        switch (measurementUnit) {
            case 6: // inH2O
                min = BAROMETRIC_PRESSURE_INH2O_OFFSET_MIN;
                break;
            case 8: // hPa
                min = BAROMETRIC_PRESSURE_HPA_OFFSET_MIN;
                break;
            case 9: // kPa
                min = BAROMETRIC_PRESSURE_KPA_OFFSET_MIN;
                break;
            case 10: // mmHg
                min = BAROMETRIC_PRESSURE_MMHG_OFFSET_MIN;
                break;
            case 11: // cmHg
                min = BAROMETRIC_PRESSURE_CMHG_OFFSET_MIN;
                break;
            case 12: // inHg
                min = BAROMETRIC_PRESSURE_INHG_OFFSET_MIN;
                break;
            case 14: // cmH2O
                min = BAROMETRIC_PRESSURE_CMH2O_OFFSET_MIN;
                break;
        }
        return min;
    }

    /**
     * Mirrors getMinOffsetValue with the same three type codes; an unlisted type also yields
     * Double.MIN_VALUE here, so min and max are then equal.
     */
    public static double getMaxOffsetValue(final byte measurementType, final byte measurementUnit) {
        double max = Double.MIN_VALUE;
        switch (measurementType) {
            case 2: // temperature
                max = getMaxTemperatureOffset(measurementUnit);
                break;
            case 3: // relative humidity
                max = getMaxRelativeHumidityOffset(measurementUnit);
                break;
            case 5: // barometric pressure
                max = getMaxBarometricPressureOffset(measurementUnit);
                break;
        }

        return max;
    }

    /**
     * An unknown unit leaves Double.MAX_VALUE, so together with the min helper any finite offset
     * passes for that unit.
     */
    public static double getMaxTemperatureOffset(final byte measurementUnit) {
        double max = Double.MAX_VALUE;
        switch (measurementUnit) {
            case 3: // Celsius
                max = TEMPERATURE_OFFSET_CEL_MAX;
                break;
            case 4: // Fahrenheit
                max = TEMPERATURE_OFFSET_FAH_MAX;
                break;
        }

        return max;
    }

    public static double getMaxRelativeHumidityOffset(final byte measurementUnit) {
        double max = Double.MAX_VALUE;
        switch (measurementUnit) {
            case 5: // %RH
                max = RELATIVE_HUMIDITY_OFFSET_MAX;
                break;
        }

        return max;
    }

    public static double getMaxBarometricPressureOffset(final byte measurementUnit) {
        double max = Double.MAX_VALUE;
        switch (measurementUnit) {
            case 6: // inH2O
                max = BAROMETRIC_PRESSURE_INH2O_OFFSET_MAX;
                break;
            case 8: // hPa
                max = BAROMETRIC_PRESSURE_HPA_OFFSET_MAX;
                break;
            case 9: // kPa
                max = BAROMETRIC_PRESSURE_KPA_OFFSET_MAX;
                break;
            case 10: // mmHg
                max = BAROMETRIC_PRESSURE_MMHG_OFFSET_MAX;
                break;
            case 11: // cmHg
                max = BAROMETRIC_PRESSURE_CMHG_OFFSET_MAX;
                break;
            case 12: // inHg
                max = BAROMETRIC_PRESSURE_INHG_OFFSET_MAX;
                break;
            case 14: // cmH2O
                max = BAROMETRIC_PRESSURE_CMH2O_OFFSET_MAX;
                break;
        }
        return max;
    }

    /**
     * Both bounds are inclusive. For type 2 with unit 3 the window is -3.3 to 3.3, so 3.3 is in
     * range and 3.4 is not; with unit 4 an offset of 5 is in range. A NaN offset fails both
     * comparisons and is always reported out of range.
     */
    public static MinMaxResult getOffsetRangeResult(final double offset, final byte measurementType, final byte measurementUnit) {
        MinMaxResult result = new MinMaxResult();
        result.setMin(getMinOffsetValue(measurementType, measurementUnit));
        result.setMax(getMaxOffsetValue(measurementType, measurementUnit));
        result.setIsInRange((result.getMin() <= offset) && (result.getMax() >= offset));

        return result;
    }
}
