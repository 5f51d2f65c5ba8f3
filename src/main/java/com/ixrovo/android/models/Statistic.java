/*
 * Holds the average, minimum and maximum of one measurement type for one probe, in one unit type.
 * Unlike the other model classes beside it, it does not extend Model, so it has no inherited id.
 * It implements Serializable so instances can go through Java serialization. Its values are
 * floats, which hold less precision than the double value kept by Measurement.
 */
package com.ixrovo.android.models;

import java.io.Serializable;

public class Statistic implements Serializable {

    private int probeId;
    private int measurementType;
    private int unitType;
    /**
     * The three values are set independently, and nothing here checks that the minimum is at most
     * the average and the average at most the maximum.
     */
    private float averageValue;
    private float minValue;
    private float maxValue;

    public int getProbeId() {
        return probeId;
    }

    public void setProbeId(int probeId) {
        this.probeId = probeId;
    }

    public int getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(int measurementType) {
        this.measurementType = measurementType;
    }

    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public float getAverageValue() {
        return averageValue;
    }

    public void setAverageValue(float averageValue) {
        this.averageValue = averageValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }
}
