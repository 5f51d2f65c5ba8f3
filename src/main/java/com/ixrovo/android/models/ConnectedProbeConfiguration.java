/*
 * Plain holder pairing a probe serial with an int primary measurement type plus the inherited row
 * id; the setters store values unchecked, so unset fields stay null and 0.
 */
package com.ixrovo.android.models;

/**
 * Primary measurement type chosen for one probe serial.
 */
public class ConnectedProbeConfiguration extends Model {

    private String serial;
    private int primaryMeasurementType;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getPrimaryMeasurementType() {
        return primaryMeasurementType;
    }

    public void setPrimaryMeasurementType(int primaryMeasurementType) {
        this.primaryMeasurementType = primaryMeasurementType;
    }
}
