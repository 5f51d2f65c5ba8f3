/*
 * Parcelable holder that pairs a measurement type code with a maximum digit count, so the pair can
 * be passed between Android components. writeToParcel writes the two ints in a fixed order, and
 * the Parcel constructor reads them back in that same order.
 */
package com.ixrovo.android.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class UnitWidthPair implements Parcelable {

    int measurementType;
    int maxDigitCount;

    public UnitWidthPair(int measurementType, int maxDigitCount) {
        this.measurementType = measurementType;
        this.maxDigitCount = maxDigitCount;
    }

    /**
     * Reads measurementType then maxDigitCount, matching writeToParcel; reading them in another
     * order would swap the fields.
     */
    protected UnitWidthPair(Parcel in) {
        measurementType = in.readInt();
        maxDigitCount = in.readInt();
    }

    public int getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(int measurementType) {
        this.measurementType = measurementType;
    }

    public int getMaxDigitCount() {
        return maxDigitCount;
    }

    public void setMaxDigitCount(int maxDigitCount) {
        this.maxDigitCount = maxDigitCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the format the Parcel constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(measurementType);
        dest.writeInt(maxDigitCount);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<UnitWidthPair> CREATOR = new Creator<UnitWidthPair>() {
        @Override
        public UnitWidthPair createFromParcel(Parcel in) {
            return new UnitWidthPair(in);
        }

        @Override
        public UnitWidthPair[] newArray(int size) {
            return new UnitWidthPair[size];
        }
    };


}
