package com.ixrovo.android.utils.xml;

import com.ixrovo.android.models.Measurement;

import java.util.ArrayList;
import java.util.List;

/**
 * One sample of a test with its measurements, for the export and the samples table.
 */
public class SampleData implements XmlData {
    private List<Measurement> measurements = new ArrayList<>();
    private long timestampMillis;
    private int sampleNumber;
    private int sampleId;

    @Override
    public List<Measurement> getMeasurements() {
        return measurements;
    }

    @Override
    public void setMeasurements(List<Measurement> measurements) {
        this.measurements = measurements;
    }

    @Override
    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public void setTimestampMillis(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    @Override
    public void addMeasurement(Measurement measurement) {
        measurements.add(measurement);
    }

    @Override
    public void setSampleNumber(int sampleNumber) {
        this.sampleNumber = sampleNumber;
    }

    @Override
    public int getSampleNumber() {
        return sampleNumber;
    }

    @Override
    public int getSampleId() {
        return sampleId;
    }

    @Override
    public void setSampleId(int sampleId) {
        this.sampleId = sampleId;
    }
}
