/*
 * Holds one user's target for a measurement type on the probe with the given serial: a target
 * value, a range, an enabled switch and a mode code. It only stores these values; nothing here
 * compares a reading with the target.
 */
package com.ixrovo.android.models;

public class TargetSettings extends Model {
    
    private String serial;
    private int userID;
    private int measurementType;
    /**
     * targetValue and targetRange are independent doubles; the class neither combines them into
     * bounds nor checks the range's sign.
     */
    private double targetValue;
    private double targetRange;
    /**
     * The getter is isTargetEnabled and the setter is setIsTargetEnabled, so search both names
     * when tracing this flag.
     */
    private boolean isTargetEnabled;
    /**
     * A plain int code; this class defines no constants for it and does not interpret it.
     */
    private int targetMode;
    
    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(int measurementType) {
        this.measurementType = measurementType;
    }

    public double getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(double targetValue) {
        this.targetValue = targetValue;
    }

    public double getTargetRange() {
        return targetRange;
    }

    public void setTargetRange(double targetRange) {
        this.targetRange = targetRange;
    }

    public boolean isTargetEnabled() {
        return isTargetEnabled;
    }

    public void setIsTargetEnabled(boolean isTargetEnabled) {
        this.isTargetEnabled = isTargetEnabled;
    }

    public int getTargetMode() {
        return targetMode;
    }

    public void setTargetMode(int targetMode) {
        this.targetMode = targetMode;
    }
}
