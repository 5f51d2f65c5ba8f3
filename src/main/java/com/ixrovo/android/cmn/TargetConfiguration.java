/*
 * Parcelable settings for a measurement target: the unit it applies to, a target value, a range,
 * an enabled switch and a mode that is one of two constants. It only stores these values and moves
 * them between Android components; nothing here compares readings against them.
 */
package com.ixrovo.android.cmn;

import android.os.Parcel;
import android.os.Parcelable;

public class TargetConfiguration implements Parcelable {

    /**
     * setTargetMode does not check that a value is one of these two.
     */
    public static final int TARGET_MODE_PERCENTAGE = 0;
    public static final int TARGET_MODE_RELATIVE = 1;

    private byte targetMeasurementUnit;
    private double targetValue;
    private double targetRange;
    private boolean isTargetEnabled;
    private int targetMode;

    /**
     * Leaves every field zero or false, so a new target is disabled and in mode 0,
     * TARGET_MODE_PERCENTAGE.
     */
    public TargetConfiguration() { }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any non-zero byte reads back as
     * enabled.
     */
    protected TargetConfiguration(Parcel in) {
        targetMeasurementUnit = in.readByte();
        targetValue = in.readDouble();
        targetRange = in.readDouble();
        isTargetEnabled = in.readByte() != 0;
        targetMode = in.readInt();
    }

    /**
     * Android uses this to rebuild instances through the protected Parcel constructor.
     */
    public static final Creator<TargetConfiguration> CREATOR = new Creator<TargetConfiguration>() {
        @Override
        public TargetConfiguration createFromParcel(Parcel in) {
            return new TargetConfiguration(in);
        }

        @Override
        public TargetConfiguration[] newArray(int size) {
            return new TargetConfiguration[size];
        }
    };

    public int getTargetMode() {
        return targetMode;
    }

    public void setTargetMode(int targetMode) {
        this.targetMode = targetMode;
    }

    public byte getTargetMeasurementUnit() {
        return targetMeasurementUnit;
    }

    public void setTargetMeasurementUnit(byte targetMeasurementUnit) {
        this.targetMeasurementUnit = targetMeasurementUnit;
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

    public void setIsTargetEnabled(boolean isTargetEnabled) { this.isTargetEnabled = isTargetEnabled; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(targetMeasurementUnit);
        dest.writeDouble(targetValue);
        dest.writeDouble(targetRange);
        // Parcel has no single-boolean write here, so the flag goes out as one byte, 1 or 0.
        dest.writeByte((byte) (isTargetEnabled ? 1 : 0));
        dest.writeInt(targetMode);
    }
}
