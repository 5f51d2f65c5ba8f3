package com.ixrovo.android.cmn;

/**
 * Result of a range check: the allowed bounds and whether the value was inside them.
 */
public class MinMaxResult {
    private double min;
    private double max;
    private boolean isInRange;

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public boolean isInRange() {
        return isInRange;
    }

    public void setIsInRange(boolean isInRange) {
        this.isInRange = isInRange;
    }
}
