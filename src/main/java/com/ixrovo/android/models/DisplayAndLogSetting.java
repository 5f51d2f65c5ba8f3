package com.ixrovo.android.models;

/**
 * Display/log choice of one measurement type of one probe (displayLogging: 1 off, 2 display and
 * log, 3 display, 4 log).
 */
public class DisplayAndLogSetting extends Model {

    private String serial;
    private int measurement;
    private int displayLogging;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getMeasurement() {
        return measurement;
    }

    public void setMeasurement(int measurement) {
        this.measurement = measurement;
    }

    public int getDisplayLogging() {
        return displayLogging;
    }

    public void setDisplayLogging(int displayLogging) {
        this.displayLogging = displayLogging;
    }
}
