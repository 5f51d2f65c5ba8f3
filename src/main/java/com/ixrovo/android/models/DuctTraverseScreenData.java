/*
 * Carries a duct traverse screen's settings between Android components as a Parcelable: duct type,
 * orientation, sample interval, test name, probe serial, duct dimensions, two flags and three
 * arrays of insertion depths. The parcel constructor and writeToParcel must read and write the
 * fields in the same order and with the same types, because a Parcel has no field names. CREATOR
 * rebuilds instances through that constructor, and isRectangular derives the duct shape from the
 * type code.
 */
package com.ixrovo.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DuctTraverseScreenData implements Parcelable {

    // General
    private int ductType;
    private int orientation;
    private int sampleIntervalSeconds;
    private boolean isViewBeforeSave;

    // Log View
    private String testName;
    private String probeSerial;
    private double thicknessInches;
    private double diameterInches;
    private double widthInches;
    private double heightInches;
    private boolean isLogT;

    // Arrays of insertion depths
    private double horizontalInsertions[];
    private double verticalInsertions[];
    private double diameterInsertions[];

    /**
     * Empty constructor for callers that fill fields through setters; unset arrays stay null and
     * numbers stay 0.
     */
    public DuctTraverseScreenData() { }

    /*
        PARCELABLE BRAINS
     */
    protected DuctTraverseScreenData(Parcel in) {
        ductType = in.readInt();
        orientation = in.readInt();
        sampleIntervalSeconds = in.readInt();
        // Booleans travel as one byte: any non-zero byte reads as true, matching the 1 or 0
        // written in writeToParcel.
        isViewBeforeSave = in.readByte() != 0;
        testName = in.readString();
        probeSerial = in.readString();
        thicknessInches = in.readDouble();
        diameterInches = in.readDouble();
        widthInches = in.readDouble();
        heightInches = in.readDouble();
        isLogT = in.readByte() != 0;
        // createDoubleArray returns null when writeDoubleArray was given null, so a null array
        // survives the round trip as null.
        horizontalInsertions = in.createDoubleArray();
        verticalInsertions = in.createDoubleArray();
        diameterInsertions = in.createDoubleArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must mirror the parcel constructor field for field; a new field has to go
        // at the same position in both, or every later value is read from the wrong bytes.
        dest.writeInt(ductType);
        dest.writeInt(orientation);
        dest.writeInt(sampleIntervalSeconds);
        dest.writeByte((byte) (isViewBeforeSave ? 1 : 0));
        dest.writeString(testName);
        dest.writeString(probeSerial);
        dest.writeDouble(thicknessInches);
        dest.writeDouble(diameterInches);
        dest.writeDouble(widthInches);
        dest.writeDouble(heightInches);
        dest.writeByte((byte) (isLogT ? 1 : 0));
        dest.writeDoubleArray(horizontalInsertions);
        dest.writeDoubleArray(verticalInsertions);
        dest.writeDoubleArray(diameterInsertions);
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild single objects and arrays from
     * a parcel.
     */
    public static final Parcelable.Creator<DuctTraverseScreenData> CREATOR = new Parcelable.Creator<DuctTraverseScreenData>() {
        @Override
        public DuctTraverseScreenData createFromParcel(Parcel in) {
            return new DuctTraverseScreenData(in);
        }

        @Override
        public DuctTraverseScreenData[] newArray(int size) {
            return new DuctTraverseScreenData[size];
        }
    };

    /*
        GETTERS/SETTERS
     */
    public int getDuctType() {
        return ductType;
    }

    public void setDuctType(int ductType) {
        this.ductType = ductType;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getSampleIntervalSeconds() {
        return sampleIntervalSeconds;
    }

    public void setSampleIntervalSeconds(int sampleIntervalSeconds) {
        this.sampleIntervalSeconds = sampleIntervalSeconds;
    }

    public boolean isViewBeforeSave() {
        return isViewBeforeSave;
    }

    public void setViewBeforeSave(boolean viewBeforeSave) {
        isViewBeforeSave = viewBeforeSave;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getProbeSerial() {
        return probeSerial;
    }

    public void setProbeSerial(String probeSerial) {
        this.probeSerial = probeSerial;
    }

    public double getThicknessInches() {
        return thicknessInches;
    }

    public void setThicknessInches(double thicknessInches) {
        this.thicknessInches = thicknessInches;
    }

    public double getDiameterInches() {
        return diameterInches;
    }

    public void setDiameterInches(double diameterInches) {
        this.diameterInches = diameterInches;
    }

    public double getWidthInches() {
        return widthInches;
    }

    public void setWidthInches(double widthInches) {
        this.widthInches = widthInches;
    }

    public double getHeightInches() {
        return heightInches;
    }

    public void setHeightInches(double heightInches) {
        this.heightInches = heightInches;
    }

    public boolean isLogT() {
        return isLogT;
    }

    public void setLogT(boolean logT) {
        isLogT = logT;
    }

    public double[] getHorizontalInsertions() {
        // Returns the stored array itself, so changes made by the caller alter this object's data.
        return horizontalInsertions;
    }

    public void setHorizontalInsertions(double[] horizontalInsertions) {
        // Keeps the caller's array by reference without copying it.
        this.horizontalInsertions = horizontalInsertions;
    }

    public double[] getVerticalInsertions() {
        return verticalInsertions;
    }

    public void setVerticalInsertions(double[] verticalInsertions) {
        this.verticalInsertions = verticalInsertions;
    }

    public double[] getDiameterInsertions() {
        return diameterInsertions;
    }

    public void setDiameterInsertions(double[] diameterInsertions) {
        this.diameterInsertions = diameterInsertions;
    }

    public boolean isRectangular() {
        // Only type code 1 counts as rectangular; every other value, including the default 0,
        // returns false.
        return this.ductType == 1;
    }
}
