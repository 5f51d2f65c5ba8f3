/*
 * Describes the axes of a measurement graph: the value range, the test's time span, the sample
 * interval, the probe time constant and whether logging is continuous. It is built either from raw
 * values or from a statistic, test and probe. Callers can then round the bounds with roundValues
 * or widen them into five equal divisions with expandValuesIfNecessary, and both methods overwrite
 * minValue and maxValue in place. Length helpers derive milliseconds, seconds and sample counts
 * from the stored start and end.
 */
package com.ixrovo.android.models;

import com.ixrovo.android.utils.MeasurementUtils;

public class GraphStatistics {

    //region Constants
    public static final double NUMBER_OF_DIVISIONS = 5d;
    //endregion


    //region Fields
    private int measurementType;
    private int unitType;
    private int sampleIntervalSeconds;

    private double timeConstantSeconds;

    private boolean isContinuous;

    private double minValue;
    private double maxValue;

    private long testStartMillis;
    private long testEndMillis;
    //endregion


    //region Constructors
    public GraphStatistics(int unitType_, int measurementType_, double minValue_, double maxValue_, long testStartMillis_, long testEndMillis_, int sampleIntervalSeconds_, double timeConstantSeconds_, boolean isContinuous_) {
        this.unitType = unitType_;
        this.measurementType = measurementType_;
        this.minValue = minValue_;
        this.maxValue = maxValue_;
        this.testStartMillis = testStartMillis_;
        this.testEndMillis = testEndMillis_;
        this.sampleIntervalSeconds = sampleIntervalSeconds_;
        this.timeConstantSeconds = timeConstantSeconds_;
        this.isContinuous = isContinuous_;
    }

    public GraphStatistics(Statistic statistic, Test test, Probe probe) {
        this.minValue = statistic.getMinValue();
        this.maxValue = statistic.getMaxValue();
        this.unitType = statistic.getUnitType();
        this.measurementType = statistic.getMeasurementType();
        // The graph starts one interval after the test start, at the first sample: a start of
        // 10,000 ms with a 5 s interval gives 15,000 ms, and a 60 s test ends at 70,000 ms, a span
        // of 55,000 ms or 11 samples.
        this.testStartMillis = test.getStartTimeMillis() + test.getSampleIntervalSeconds() * 1000;
        this.testEndMillis = test.getStartTimeMillis() + test.getTestLengthSeconds() * 1000;
        // logging mode 2 is continuous logging
        this.isContinuous = (test.getLoggingMode() == 2);
        this.sampleIntervalSeconds = test.getSampleIntervalSeconds();
        this.timeConstantSeconds = probe.getTimeConstantSeconds();
    }
    //endregion


    //region Getters/Setters
    public int getSampleIntervalSeconds() {
        return this.sampleIntervalSeconds;
    }
    public void setSampleIntervalSeconds(final int sampleIntervalSeconds_) {
        this.sampleIntervalSeconds = sampleIntervalSeconds_;
    }

    public long getTestStartMillis() {
        return this.testStartMillis;
    }
    public void setTestStartMillis(final long testStartMillis_) {
        this.testStartMillis = testStartMillis_;
    }

    public long getTestEndMillis() {
        return this.testEndMillis;
    }
    public void setTestEndMillis(final long testEndMillis) {
        this.testEndMillis = testEndMillis;
    }

    public double getMinValue() {
        return this.minValue;
    }
    public void setMinValue(final double minValue) {
        this.minValue = minValue;
    }

    public double getMaxValue() {
        return this.maxValue;
    }
    public void setMaxValue(final double maxValue) {
        this.maxValue = maxValue;
    }
    //endregion


    //region Getters
    public float getTestLengthInSamples() {
        // Divides by the interval in milliseconds as a float, so a zero interval gives Infinity or
        // NaN rather than an exception.
        return getTestLengthMillis() / (getSampleIntervalSeconds() * 1000f);
    }

    public float getTestLengthMillis() {
        // abs keeps the length positive even if end precedes start.
        return Math.abs(getTestEndMillis() - getTestStartMillis());
    }
    //endregion


    //region Public Methods
    public void  roundValues() {
        // The rounding rules come from MeasurementUtils for this measurement and unit type.
        this.minValue = MeasurementUtils.getRoundedMeasurement(minValue, measurementType, unitType);
        this.maxValue = MeasurementUtils.getRoundedMeasurement(maxValue, measurementType, unitType);
    }

    public void expandValuesIfNecessary() {
        // Step size from the number of decimal digits: a precision of 1 gives 0.1.
        double measurementPrecision = 1 / Math.pow(10, MeasurementUtils.getPrecision(this.measurementType, this.unitType));

        double totalMeasurementRange = Math.abs(maxValue - minValue);
        double averageMeasurementValue = (minValue + maxValue) / 2;

        double roundedAverageMeasurementValue = roundToPrecision(averageMeasurementValue, measurementPrecision);
        // Each division is rounded up, so five divisions cover at least the whole range.
        double roundedDeltaPerDivision = ceilToPrecision(totalMeasurementRange / NUMBER_OF_DIVISIONS, measurementPrecision);

        // With equal bounds the range is zero, so each division becomes two steps: with 5.0 and a
        // 0.1 step the axis becomes 4.5 to 5.5.
        if (minValue == maxValue) {
            // adjust for extreme case when everything in the graph is the same number
            roundedDeltaPerDivision = measurementPrecision * 2;
        }

        // Example with a 0.1 step, min 20.0 and max 21.2: the average is 20.6, the division 0.24
        // rounds up to 0.3, and half the span, 0.75, rounds down to 0.7, so the axis becomes about
        // 19.9 to 21.4.
        double roundedMinValue = roundedAverageMeasurementValue - floorToPrecision((roundedDeltaPerDivision * NUMBER_OF_DIVISIONS / 2), measurementPrecision);
        double roundedMaxValue = roundedMinValue + (roundedDeltaPerDivision * NUMBER_OF_DIVISIONS);

        // Always replaces both bounds, whether or not the range needed widening.
        this.minValue = roundedMinValue;
        this.maxValue = roundedMaxValue;
    }

    private static double roundToPrecision(final double value, final double minMeasurementIncrement) {
        return Math.round(value / minMeasurementIncrement) * minMeasurementIncrement;
    }

    private static double ceilToPrecision(final double value, final double minMeasurementIncrement) {
        return Math.ceil(value / minMeasurementIncrement) * minMeasurementIncrement;
    }

    private static double floorToPrecision(final double value, final double minMeasurementIncrement) {
        return Math.floor(value / minMeasurementIncrement) * minMeasurementIncrement;
    }
    //endregion

    public double getTimeConstantSeconds() { return this.timeConstantSeconds; }

    public boolean isContinuous() {
        return this.isContinuous;
    }
    public void setContinuous(final boolean isContinuous) {
        this.isContinuous = isContinuous;
    }

    public double getTestLengthSeconds() {
        return getTestLengthMillis() / (1000d);
    }
}
