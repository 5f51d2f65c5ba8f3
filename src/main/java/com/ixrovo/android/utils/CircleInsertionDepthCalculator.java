/*
 * Computes the insertion depths of the measuring points across a circular duct. The wall size used
 * is diameterInch minus twice thicknessInch. That size selects 6, 8 or 10 points, and isLogT
 * selects Log-Tchebycheff or Equal Area coefficients. Each depth is the wall size times a
 * coefficient, plus thicknessInch. The setters change the inputs, and every call to
 * getInsertionDepthsInches recomputes from the current field values.
 */
package com.ixrovo.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class used to calculate measurement positions for circular ducts
 */
public class CircleInsertionDepthCalculator {

    private static final String TAG = "CircleInsertionDepthCal";

    /**
     * A wall size of 10 or less gives 6 points, more than 10 up to 12 gives 8, and anything larger
     * gives 10.
     */
    private static final double WALL_SIZE_SMALL_INCH = 10.0;
    private static final double WALL_SIZE_LARGE_INCH = 12.0;

    // Equal Area approach coefficients
    private static final double[] equalAreaCoefficientsWith6Points =
            new double[]{0.043f, 0.146f, 0.296f, 0.704f, 0.854f, 0.957f};
    /**
     * The values are written as float literals and widened to double, so each stored value differs
     * slightly from its decimal form in the last digits. Each array is in ascending order, so the
     * depths come out in that order too.
     */
    private static final double[] equalAreaCoefficientsWith8Points =
            new double[]{0.032f, 0.105f, 0.194f, 0.323f, 0.677f, 0.806f, 0.895f, 0.968f};
    private static final double[] equalAreaCoefficientsWith10Points =
            new double[]{0.025f, 0.081f, 0.146f, 0.226f, 0.342f, 0.658f, 0.774f, 0.854f, 0.918f, 0.975f};

    // Log-Tchebycheff approach coefficients
    private static final double[] logTCoefficientsWith6Points =
            new double[]{0.032f, 0.135f, 0.321f, 0.679f, 0.865f, 0.968f};
    private static final double[] logTCoefficientsWith8Points =
            new double[]{0.021f, 0.117f, 0.184f, 0.345f, 0.655f, 0.816f, 0.883f, 0.979f};
    private static final double[] logTCoefficientsWith10Points =
            new double[]{0.019f, 0.077f, 0.153f, 0.217f, 0.361f, 0.639f, 0.783f, 0.847f, 0.923f, 0.981f};

    private double diameterInch;

    private double thicknessInch;

    private boolean isLogT;

    public CircleInsertionDepthCalculator(double diameterInch, double thicknessInch, boolean isLogT) {
        this.diameterInch = diameterInch;
        this.thicknessInch = thicknessInch;
        this.isLogT = isLogT;
    }

    public void setDiameterInch(double diameterInch) {
        this.diameterInch = diameterInch;
    }

    public void setThicknessInch(double thicknessInch) {
        this.thicknessInch = thicknessInch;
    }

    public void setLogT(boolean logT) {
        isLogT = logT;
    }

    public double getDiameterInch() {
        return diameterInch;
    }

    public double getThicknessInch() {
        return thicknessInch;
    }

    /**
     * Calculate insertion depths for circular duct
     *
     * @return a list of insertion depths in measurement point order, measured in inches
     */
    public List<Double> getInsertionDepthsInches() {

        // Example: diameter 12 and thickness 0.5 give a wall size of 11, so 8 points; the first
        // Equal Area depth is 11 × 0.032 + 0.5 = 0.852 in, and the first Log-Tchebycheff depth is
        // 11 × 0.021 + 0.5 = 0.731 in. A wall size of zero or less also falls into the 6-point
        // branch.
        if (getDuctWallSizeInch() <= WALL_SIZE_SMALL_INCH) {
            return isLogT ? getInsertionDepthsByCoefficients(logTCoefficientsWith6Points) :
                            getInsertionDepthsByCoefficients(equalAreaCoefficientsWith6Points);

        } else if (getDuctWallSizeInch() > WALL_SIZE_SMALL_INCH && getDuctWallSizeInch() <= WALL_SIZE_LARGE_INCH) {
            return isLogT ? getInsertionDepthsByCoefficients(logTCoefficientsWith8Points) :
                            getInsertionDepthsByCoefficients(equalAreaCoefficientsWith8Points);
        } else {
            return isLogT ? getInsertionDepthsByCoefficients(logTCoefficientsWith10Points) :
                            getInsertionDepthsByCoefficients(equalAreaCoefficientsWith10Points);
        }
    }

    private List<Double> getInsertionDepthsByCoefficients(double[] coefficients) {
        List<Double> insertionDepths = new ArrayList<>();

        // Each coefficient is boxed by the loop, and the list keeps the array's order.
        for (Double coefficient : coefficients) {
            double insertionDepth = calculateInsertionDepthInch(coefficient);
            insertionDepths.add(insertionDepth);
        }

        return insertionDepths;
    }

    private double calculateInsertionDepthInch(double coefficient) {
        // Adding thicknessInch shifts each position within the wall size out by one wall
        // thickness.
        return getDuctWallSizeInch() * coefficient + thicknessInch;
    }

    private double getDuctWallSizeInch() {
        return (diameterInch - 2 * thicknessInch);
    }
}
