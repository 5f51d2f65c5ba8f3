/*
 * Represents one plotted point: a sample number, its measured value and the time it was taken,
 * with an empty constructor for setter-based filling and a convenience constructor.
 */
package com.ixrovo.android.models;

public class GraphDataPoint extends Model {

    private int sampleNumber;
    private double measurementValue;
    private long timestampMillis;

    public GraphDataPoint() {}

    /**
     * The value parameter is a float widened into the double field, so a caller holding a double
     * must narrow it first.
     */
    public GraphDataPoint(int sampleNumber, float sampleValue, long timestampMillis) {
        this.sampleNumber = sampleNumber;
        this.measurementValue = sampleValue;
        this.timestampMillis = timestampMillis;
    }

    public int getSampleNumber() {
        return sampleNumber;
    }

    public void setSampleNumber(final int sampleNumber) {
        this.sampleNumber = sampleNumber;
    }

    public double getMeasurementValue() {
        return measurementValue;
    }

    public void setMeasurementValue(final double measurementValue) {
        this.measurementValue = measurementValue;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public void setTimestampMillis(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

}
