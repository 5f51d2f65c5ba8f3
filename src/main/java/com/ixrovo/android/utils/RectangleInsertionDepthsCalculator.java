/*
 * Computes the depths at which a probe is inserted along one side of a rectangular duct, measured
 * from the outer surface. The width or height is reduced by twice the wall thickness to get the
 * inside size. Points are then placed either at fixed log-T fractions of that size or at the
 * centres of equal-area cells, and the thickness is added back to each depth. Fields can be
 * changed through setters between calls, and each call recomputes from the current values.
 */
package com.ixrovo.android.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RectangleInsertionDepthsCalculator {
    private final static String TAG = "RectangleInsertion";
    /**
     * Fractions of the inside size for the log-T points. They are float literals widened to
     * double, so each stored value carries float rounding; for example, 0.074f is not exactly
     * 0.074.
     */
    private final static double[] logTCoefficientsWith5Points = {
        0.074f, 0.288f, 0.500f, 0.712f, 0.926f
    };
    private final static double[] logTCoefficientsWith6Points = {
        0.061f, 0.235f, 0.437f, 0.563f, 0.765f, 0.939f
    };
    private final static double[] logTCoefficientsWith7Points = {
        0.053f, 0.203f, 0.366f, 0.500f, 0.634f, 0.797f, 0.947f
    };
    /**
     * Equal-area point counts, paired with the EQUAL_AREA_WALL_SIZE thresholds below. An inside
     * size up to a threshold gets that many points, and an inside size above 99 gets 10.
     */
    private final static int NUMBER_OF_POINTS_WALL_SIZE_4 = 2;
    private final static int NUMBER_OF_POINTS_WALL_SIZE_15 = 3;
    private final static int NUMBER_OF_POINTS_WALL_SIZE_24 = 4;
    private final static int NUMBER_OF_POINTS_WALL_SIZE_35 = 5;
    private final static int NUMBER_OF_POINTS_WALL_SIZE_48 = 6;
    private final static int NUMBER_OF_POINTS_WALL_SIZE_63 = 7;
    private final static int NUMBER_OF_POINTS_WALL_SIZE_80 = 8;
    private final static int NUMBER_OF_POINTS_WALL_SIZE_99 = 9;
    private final static int NUMBER_OF_POINTS_WALL_SIZE_100 = 10;
    private final static double EQUAL_AREA_WALL_SIZE_4 = 4.0;
    private final static double EQUAL_AREA_WALL_SIZE_15 = 15.0;
    private final static double EQUAL_AREA_WALL_SIZE_24 = 24.0;
    private final static double EQUAL_AREA_WALL_SIZE_35 = 35.0;
    private final static double EQUAL_AREA_WALL_SIZE_48 = 48.0;
    private final static double EQUAL_AREA_WALL_SIZE_63 = 63.0;
    private final static double EQUAL_AREA_WALL_SIZE_80 = 80.0;
    private final static double EQUAL_AREA_WALL_SIZE_99 = 99.0;
    /**
     * Log-T bounds: an inside size below 30 uses 5 points, 30 to 36 inclusive uses 6, and above 36
     * uses 7.
     */
    private final static double LOG_T_WALL_SIZE_SMALL_INCH = 30.0;
    private final static double LOG_T_WALL_SIZE_LARGE_INCH = 36.0;

    private double widthInch;
    private double heightInch;
    private double thicknessInch;
    /**
     * Chooses between the log-T coefficient tables and equal-area spacing for every later call.
     */
    private boolean isLogT;

    /**
     * The float arguments are widened to double, while the setters take doubles directly.
     */
    public RectangleInsertionDepthsCalculator(float widthInch, float heightInch, float thicknessInch, boolean isLogT) {
        this.widthInch = widthInch;
        this.heightInch = heightInch;
        this.thicknessInch = thicknessInch;
        this.isLogT = isLogT;
    }

    public void setWidthInch(double widthInch) {
        this.widthInch = widthInch;
    }

    public void setHeightInch(double heightInch) {
        this.heightInch = heightInch;
    }

    public void setThicknessInch(double thicknessInch) {
        this.thicknessInch = thicknessInch;
    }

    public void setLogT(boolean logT) {
        isLogT = logT;
    }

    public double getWidthInch() {
        return widthInch;
    }

    public double getHeightInch() {
        return heightInch;
    }

    public double getThicknessInch() {
        return thicknessInch;
    }

    public List<Double> getHorizontalInsertionDepths() {
        Log.d(TAG, "getHorizontalInsertionDepths: widthInch = " + widthInch +
            ";thicknessInch = " + thicknessInch);

        return getInsertionDepthsInches(widthInch);
    }

    public List<Double> getVerticalInsertionDepths() {
        Log.d(TAG, "getVerticalInsertionDepths: heightInch = " + heightInch +
            ";thicknessInch = " + thicknessInch);

        return getInsertionDepthsInches(heightInch);
    }

    /**
     * Log-T example with width 20 and thickness 1: the inside size 18 is below 30, so the five
     * depths are 18 times 0.074 up to 0.926, plus 1, giving about 2.33, 6.18, 10, 13.82 and 17.67.
     * An inside size of zero or less takes the smallest equal-area branch, with 2 points.
     */
    private List<Double> getInsertionDepthsInches(double ductSizeInch) {
        double ductWallSizeInch = getDuctWallSizeInch(ductSizeInch);
        List<Double> insertionDepths;

        if (isLogT) {
            if (ductWallSizeInch < LOG_T_WALL_SIZE_SMALL_INCH) {
                insertionDepths = getInsertionDepthsByCoefficients(ductSizeInch, logTCoefficientsWith5Points);
            } else if (ductWallSizeInch >= LOG_T_WALL_SIZE_SMALL_INCH &&
                ductWallSizeInch <= LOG_T_WALL_SIZE_LARGE_INCH) {
                insertionDepths = getInsertionDepthsByCoefficients(ductSizeInch, logTCoefficientsWith6Points);
            } else {
                insertionDepths = getInsertionDepthsByCoefficients(ductSizeInch, logTCoefficientsWith7Points);
            }
        } else {
            if (ductWallSizeInch <= EQUAL_AREA_WALL_SIZE_4) {
                insertionDepths = getInsertionDepthsByCount(ductWallSizeInch, NUMBER_OF_POINTS_WALL_SIZE_4);
            } else if (ductWallSizeInch <= EQUAL_AREA_WALL_SIZE_15) {
                insertionDepths = getInsertionDepthsByCount(ductWallSizeInch, NUMBER_OF_POINTS_WALL_SIZE_15);
            } else if (ductWallSizeInch <= EQUAL_AREA_WALL_SIZE_24) {
                insertionDepths = getInsertionDepthsByCount(ductWallSizeInch, NUMBER_OF_POINTS_WALL_SIZE_24);
            } else if (ductWallSizeInch <= EQUAL_AREA_WALL_SIZE_35) {
                insertionDepths = getInsertionDepthsByCount(ductWallSizeInch, NUMBER_OF_POINTS_WALL_SIZE_35);
            } else if (ductWallSizeInch <= EQUAL_AREA_WALL_SIZE_48) {
                insertionDepths = getInsertionDepthsByCount(ductWallSizeInch, NUMBER_OF_POINTS_WALL_SIZE_48);
            } else if (ductWallSizeInch <= EQUAL_AREA_WALL_SIZE_63) {
                insertionDepths = getInsertionDepthsByCount(ductWallSizeInch, NUMBER_OF_POINTS_WALL_SIZE_63);
            } else if (ductWallSizeInch <= EQUAL_AREA_WALL_SIZE_80) {
                insertionDepths = getInsertionDepthsByCount(ductWallSizeInch, NUMBER_OF_POINTS_WALL_SIZE_80);
            } else if (ductWallSizeInch <= EQUAL_AREA_WALL_SIZE_99) {
                insertionDepths = getInsertionDepthsByCount(ductWallSizeInch, NUMBER_OF_POINTS_WALL_SIZE_99);
            } else {
                insertionDepths = getInsertionDepthsByCount(ductWallSizeInch, NUMBER_OF_POINTS_WALL_SIZE_100);
            }
        }

        return insertionDepths;
    }

    /**
     * Receives the full duct size and converts it to the inside size for each coefficient through
     * calculateInsertionDepthByLogTInch, unlike the equal-area path, which is handed the inside
     * size already.
     */
    private List<Double> getInsertionDepthsByCoefficients(double ductSizeInch,
                                                          double[] coefficients) {
        List<Double> insertionDepths = new ArrayList<>();
        for (Double coefficient : coefficients) {
            double insertionDepth = calculateInsertionDepthByLogTInch(ductSizeInch,
                coefficient);
            insertionDepths.add(insertionDepth);
        }

        return insertionDepths;
    }

    private double calculateInsertionDepthByLogTInch(double ductSizeInch,
                                                     double coefficient) {
        return getDuctWallSizeInch(ductSizeInch) * coefficient + thicknessInch;
    }

    /**
     * Adds the thickness here, outside calculateInsertionDepthByEqualAreaInch, so that method
     * returns positions measured from the inner wall.
     */
    private List<Double> getInsertionDepthsByCount(double ductWallSizeInch,
                                                   int insertionDepthsCount) {
        List<Double> insertionDepths = new ArrayList<>();
        for (int i = 0; i < insertionDepthsCount; i++) {
            double insertionDepth = calculateInsertionDepthByEqualAreaInch(ductWallSizeInch,
                insertionDepthsCount, i) + thicknessInch;
            insertionDepths.add(insertionDepth);
        }

        return insertionDepths;
    }

    /**
     * Places point number position at the centre of its cell: half a cell plus position whole
     * cells, where a cell is the inside size divided by the count. For example, an inside size of
     * 12 with 3 points gives cells of 4 and centres at 2, 6 and 10, and a thickness of 0.5 then
     * makes 2.5, 6.5 and 10.5. The repeated addition can drift slightly from position times the
     * cell size in floating point.
     */
    private double calculateInsertionDepthByEqualAreaInch(double ductWallSizeInch,
                                                          int insertionDepthsCount,
                                                          int position) {
        double insertionDepth = ductWallSizeInch / (insertionDepthsCount * 2);
        for (int i = 0; i < position; i++) {
            insertionDepth += ductWallSizeInch / insertionDepthsCount;
        }

        return insertionDepth;
    }

    private double getDuctWallSizeInch(double ductSizeInch) {
        return ductSizeInch - 2 * thicknessInch;
    }
}
