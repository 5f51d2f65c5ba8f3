/*
 * Holds one measured value with its measurement type and unit type codes, linked by ids to a
 * sample and to a probe. No field is checked, so ids that are never set stay 0.
 */
package com.ixrovo.android.models;

public class Measurement extends Model {

    private int sampleId;
    private int measurementType;
    private double value;
    private int unitType;
    private int probeId;

    public int getSampleId() {
        return sampleId;
    }

    public void setSampleId(int sampleId) {
        this.sampleId = sampleId;
    }

    public int getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(int measurementType) {
        this.measurementType = measurementType;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getUnitType() {
        return unitType;
    }

    /**
     * The parameter is named unitId but is stored in unitType, the same field that getUnitType
     * reads.
     */
    public void setUnitType(int unitId) {
        this.unitType = unitId;
    }

    public int getProbeId() {
        return probeId;
    }

    public void setProbeId(int probeId) {
        this.probeId = probeId;
    }
}
