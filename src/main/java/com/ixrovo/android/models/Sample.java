package com.ixrovo.android.models;

import java.util.List;

/**
 * One logged sample of a test. The measurements are not stored with the sample row; they are
 * kept here only while the sample is written or shown.
 */
public class Sample extends Model {

    private int number;
    private long timestampMillis;
    private int testId;
    private List<Measurement> measurements;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public void setTimestampMillis(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    public List<Measurement> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(List<Measurement> measurements) {
        this.measurements = measurements;
    }
}
