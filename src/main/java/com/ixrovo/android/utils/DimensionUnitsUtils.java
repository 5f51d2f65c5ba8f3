/*
 * Converts lengths, areas, velocities and flow rates between metric and imperial units by
 * multiplying or dividing by fixed factors. Float constants are widened to double in every
 * calculation. Where an area conversion has no direct factor, it takes the square root to get a
 * side length, converts that length with the linear converter, and squares the result. Because
 * these methods take a square root, a negative area gives NaN. Names such as squareMetersToFeet
 * return square feet.
 */
package com.ixrovo.android.utils;

public class DimensionUnitsUtils {

    private static final float ONE_INCH_IN_MM = 25.4f;
    private static final float ONE_SQUARE_FOOT_IN_INCHES = 144f;
    private static final float INCHES_IN_FOOT = 12f;
    /**
     * metersToInches uses this direct factor, but inchesToMetres goes through millimetres, so a
     * round trip is slightly off. For example, 1 m becomes 39.3701 in, and converting back gives
     * 1.00000054 m.
     */
    private static final double INCHES_IN_METER = 39.3701;
    private static final float ONE_SQUARE_FOOT_IN_METERS = 0.092903f;
    private static final float MMS_IN_METER = 1000f;
    private static final float ONE_METER_SECONDS_IN_FEET_MINUTE = 196.85f;
    private static final float ONE_CUBIC_FOOT_MINUTE_IN_CUBIC_METER_HOUR = 1.69901f;
    /**
     * This factor is divided, not multiplied: 2118.88 cfm / 2118.88 = 1 m³/s.
     */
    private static final float ONE_CUBIC_METER_SECOND_IN_CUBIC_FOOT_MINUTE = 2118.88f;
    private static final float ONE_CUBIC_FOOT_MINUTE_IN_LITERS_SECOND = 0.471947f;

    public static double mmsToInches(double mms) {
        return mms / ONE_INCH_IN_MM;
    }

    public static double inchesToMms(double inches) {
        return inches * ONE_INCH_IN_MM;
    }

    public static double squareFeetToMeters(double squareFeet) {
        return squareFeet * ONE_SQUARE_FOOT_IN_METERS;
    }

    public static double squareMetersToFeet(double squareMeters) {
        // Dividing by the square-foot factor gives square feet, so 1 m² is about 10.764 ft².
        return squareMeters / ONE_SQUARE_FOOT_IN_METERS;
    }

    public static double squareInchesToFeet(double squareInches) {
        return squareInches / ONE_SQUARE_FOOT_IN_INCHES;
    }

    public static double squareFeetToInches(double squareFeet) {
        return squareFeet * ONE_SQUARE_FOOT_IN_INCHES;
    }

    public static double inchesToFeet(double inches) {
        return inches / INCHES_IN_FOOT;
    }

    /**
     * Goes through millimetres: 10 in becomes 254 mm, which is 0.254 m.
     */
    public static double inchesToMetres(double inches) {
        return inchesToMms(inches) / MMS_IN_METER;
    }

    public static double feetToInches(double feet) {
        return feet * INCHES_IN_FOOT;
    }

    public static double metersToInches(double meters) {
        return meters * INCHES_IN_METER;
    }

    /**
     * Example: 645.16 mm² gives a side of 25.4 mm, which is 1 in, so the result is 1 in².
     */
    public static double squareMmsToInches(double squareMms) {
        double mms = Math.sqrt(squareMms);
        double inches = mmsToInches(mms);
        return inches * inches;
    }

    public static double squareMetersToInches(double squareMeters) {
        double meters = Math.sqrt(squareMeters);
        double inches = metersToInches(meters);
        return inches * inches;
    }

    public static double squareInchesToMeters(double squareInches) {
        double inches = Math.sqrt(squareInches);
        double meters = inchesToMetres(inches);
        return meters * meters;
    }

    public static double squareInchesToMms(double squareInches) {
        double inches = Math.sqrt(squareInches);
        double mm =  inchesToMms(inches);
        return mm * mm;
    }

    public static double metersSecondToFeetMinute(double meterSeconds) {
        return meterSeconds * ONE_METER_SECONDS_IN_FEET_MINUTE;
    }

    public static double cubicFeetMinuteToMetersHour(double feet3Minute) {
        return feet3Minute * ONE_CUBIC_FOOT_MINUTE_IN_CUBIC_METER_HOUR;
    }

    public static double cubicFeetMinuteToMetersSecond(double feet3Minute) {
        return feet3Minute / ONE_CUBIC_METER_SECOND_IN_CUBIC_FOOT_MINUTE;
    }

    public static double cubicFeetMinuteToLitersPerSecond(double feet3Minute) {
        return feet3Minute * ONE_CUBIC_FOOT_MINUTE_IN_LITERS_SECOND;
    }

}
