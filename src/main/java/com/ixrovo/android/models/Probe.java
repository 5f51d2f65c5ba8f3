/*
 * Carries one probe's identity, calibration dates, duct geometry, correction factors, sensor
 * offsets and stored averages as plain values, with no derived logic. Instances sort by the
 * inherited id in ascending order through compareTo, and no other field affects ordering. Several
 * getters differ in name from their setters: getProbeSerial pairs with setSerial, getProbeModel
 * with setModel, and getAirDensityTypeId with setAirDensityType. When tracing a field, search for
 * both names.
 */
package com.ixrovo.android.models;

public class Probe extends Model implements Comparable<Probe> {

    /**
     * serial and model are read through getProbeSerial and getProbeModel. They are separate from
     * handleSerial and handleModel further down, which describe the handle.
     */
    private String serial;
    private String model;
    private String alias;
    /**
     * Links the probe to a test record.
     */
    private int testId;
    private int timeConstantSeconds;
    /**
     * Both calibration dates are held as millisecond longs, and a probe whose dates were never set
     * holds 0.
     */
    private long probeHandleCalibrationDate;
    private long probeTipCalibrationDate;
    private int airDensityTypeId;
    private double actualTemperatureFahrenheit;
    private int ductType;
    /**
     * Width, height and radius are stored apart from ductAreaSquareInches. Changing a dimension
     * leaves the stored area as it was.
     */
    private double ductWidthInches;
    private double ductHeightInches;
    private double ductRadiusInches;
    /**
     * The three correction factors are only stored; nothing in this class applies them to any
     * value.
     */
    private double flowCorrection;
    private double pitotVelocityCorrection;
    private double pitotFlowCorrection;
    /**
     * The three offsets are raw doubles that carry their unit in the field name and are not
     * applied here.
     */
    private double temperatureOffsetFahrenheit;
    private double relativeHumidityOffsetPercentage;
    private double barPressureOffsetInH2O;
    private double ductAreaSquareInches;
    /**
     * averageVelocity and averageFlow are results set from outside; this class computes neither.
     */
    private double averageVelocity;
    private double averageFlow;
    private String handleSerial;
    private String handleModel;

    public String getProbeSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getProbeModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    public int getTimeConstantSeconds() {
        return timeConstantSeconds;
    }

    public void setTimeConstantSeconds(int timeConstantSeconds) {
        this.timeConstantSeconds = timeConstantSeconds;
    }

    /**
     * The Millis accessors read and write probeHandleCalibrationDate, whose field name has no unit
     * suffix; the tip date follows the same pattern.
     */
    public long getProbeHandleCalibrationDateMillis() {
        return probeHandleCalibrationDate;
    }

    public void setProbeHandleCalibrationDateMillis(long probeHandleCalibrationDate) {
        this.probeHandleCalibrationDate = probeHandleCalibrationDate;
    }

    public long getProbeTipCalibrationDateMillis() {
        return probeTipCalibrationDate;
    }

    public void setProbeTipCalibrationDateMillis(long probeTipCalibrationDate) {
        this.probeTipCalibrationDate = probeTipCalibrationDate;
    }

    public int getAirDensityTypeId() {
        return airDensityTypeId;
    }

    /**
     * Writes airDensityTypeId, which getAirDensityTypeId reads back.
     */
    public void setAirDensityType(int airDensityTypeId) {
        this.airDensityTypeId = airDensityTypeId;
    }

    public double getActualTemperatureFahrenheit() {
        return actualTemperatureFahrenheit;
    }

    public void setActualTemperatureFahrenheit(double actualTemperatureFahrenheit) {
        this.actualTemperatureFahrenheit = actualTemperatureFahrenheit;
    }

    public int getDuctType() {
        return ductType;
    }

    public void setDuctType(int ductType) {
        this.ductType = ductType;
    }

    public double getDuctWidthInches() {
        return ductWidthInches;
    }

    public void setDuctWidthInches(double ductWidthInches) {
        this.ductWidthInches = ductWidthInches;
    }

    public double getDuctHeightInches() {
        return ductHeightInches;
    }

    public void setDuctHeightInches(double ductHeightInches) {
        this.ductHeightInches = ductHeightInches;
    }

    public double getDuctRadiusInches() {
        return ductRadiusInches;
    }

    public void setDuctRadiusInches(double ductRadiusInches) {
        this.ductRadiusInches = ductRadiusInches;
    }

    public double getFlowCorrection() {
        return flowCorrection;
    }

    public void setFlowCorrection(double flowCorrection) {
        this.flowCorrection = flowCorrection;
    }

    public double getPitotVelocityCorrection() {
        return pitotVelocityCorrection;
    }

    public void setPitotVelocityCorrection(double pitotVelocityCorrection) {
        this.pitotVelocityCorrection = pitotVelocityCorrection;
    }

    public double getPitotFlowCorrection() {
        return pitotFlowCorrection;
    }

    public void setPitotFlowCorrection(double pitotFlowCorrection) {
        this.pitotFlowCorrection = pitotFlowCorrection;
    }

    public double getTemperatureOffsetFahrenheit() {
        return temperatureOffsetFahrenheit;
    }

    public void setTemperatureOffsetFahrenheit(double temperatureOffset) {
        this.temperatureOffsetFahrenheit = temperatureOffset;
    }

    public double getRelativeHumidityOffsetPercentage() {
        return relativeHumidityOffsetPercentage;
    }

    public void setRelativeHumidityOffsetPercentage(double relativeHumidityOffset) {
        this.relativeHumidityOffsetPercentage = relativeHumidityOffset;
    }

    public double getBarPressureOffsetInH2O() {
        return barPressureOffsetInH2O;
    }

    public void setBarPressureOffsetInH2O(double barPressureOffset) {
        this.barPressureOffsetInH2O = barPressureOffset;
    }

    public double getDuctAreaSquareInches() {
        return ductAreaSquareInches;
    }

    public void setDuctAreaSquareInches(double ductAreaSquareInches) {
        this.ductAreaSquareInches = ductAreaSquareInches;
    }

    public double getAverageVelocity() {
        return averageVelocity;
    }

    public void setAverageVelocity(double averageVelocity) {
        this.averageVelocity = averageVelocity;
    }

    public double getAverageFlow() {
        return averageFlow;
    }

    public void setAverageFlow(double averageFlow) {
        this.averageFlow = averageFlow;
    }

    public String getHandleSerial() {
        return handleSerial;
    }

    public void setHandleSerial(String handleSerial) {
        this.handleSerial = handleSerial;
    }

    public String getHandleModel() {
        return handleModel;
    }

    public void setHandleModel(String handleModel) {
        this.handleModel = handleModel;
    }

    /**
     * Orders by inherited id, ascending. Comparing with greater-than and less-than instead of
     * subtracting cannot overflow, even for ids at the int extremes. Example: for ids 3 and 9, the
     * probe with id 3 returns -1 and sorts first; equal ids return 0.
     */
    @Override
    public int compareTo(Probe o) {
        if (id > o.getId()) {
            return 1;
        } else if (id < o.getId()) {
            return -1;
        } else {
            return 0;
        }
    }
}
