/*
 * Holds one duct traverse sample: the measurements taken at a point, its timestamp, its sample
 * number and id, and its X/Y point location, which DuctXmlBuilder reads when writing a row.
 */
package com.ixrovo.android.utils.xml;

import com.ixrovo.android.models.Measurement;

import java.util.ArrayList;
import java.util.List;

public class DuctData implements XmlData {
    /**
     * Starts empty so addMeasurement works without a prior setMeasurements.
     */
    private List<Measurement> measurements = new ArrayList<>();
    private long timestampMillis;
    private int sampleNumber;
    private int sampleId;
    private double pointLocationX;
    private double pointLocationY;

    @Override
    public List<Measurement> getMeasurements() {
        return measurements;
    }

    @Override
    public void setMeasurements(List<Measurement> measurements) {
        // Stores the given list reference, so later addMeasurement calls add to the caller's list.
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

    public double getPointLocationX() {
        return pointLocationX;
    }

    public void setPointLocationX(double pointLocationX) {
        this.pointLocationX = pointLocationX;
    }

    public double getPointLocationY() {
        return pointLocationY;
    }

    public void setPointLocationY(double pointLocationY) {
        this.pointLocationY = pointLocationY;
    }
}
