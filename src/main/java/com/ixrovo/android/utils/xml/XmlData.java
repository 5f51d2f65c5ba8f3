/*
 * Contract for a sample exported to XML: an id, a sample number, a millisecond timestamp and a
 * list of measurements, which can be replaced whole or extended one at a time.
 */
package com.ixrovo.android.utils.xml;

import com.ixrovo.android.models.Measurement;

import java.util.List;

/**
 * A sample with its measurements, as exported to XML
 */
public interface XmlData {
    int getSampleId();
    void setSampleId(int id);
    int getSampleNumber();
    void setSampleNumber(int number);
    long getTimestampMillis();
    void setTimestampMillis(long timestamp);
    List<Measurement> getMeasurements();
    void setMeasurements(List<Measurement> measurements);
    void addMeasurement(Measurement measurement);
}
