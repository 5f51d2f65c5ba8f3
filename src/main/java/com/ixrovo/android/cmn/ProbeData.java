package com.ixrovo.android.cmn;

import android.bluetooth.BluetoothGatt;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixrovo.android.utils.FloatUtils;
import com.ixrovo.android.utils.MeasurementUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * <p>Contains probe information and latest obtained data</p>
 */
public class ProbeData implements Parcelable, Cloneable {
    public static final int STATUS_DISCONNECTED = 0x00;
    public static final int STATUS_CONNECTED = 0x01;
    public static final int STATUS_CONNECTING = 0x02;
    public static final byte DUCT_SHAPE_RECTANGLE = 0x01;
    /**
     * ROUND is 0, so a new ProbeData, whose ductShape defaults to 0, starts out as round.
     */
    public static final byte DUCT_SHAPE_ROUND = 0x00;
    public static final byte DUCT_SHAPE_AREA = 0x02;
    /**
     * Capacity of both the measurements and units arrays. The setters ignore positions at or
     * beyond it.
     */
    private static final int MAX_MEASUREMENTS_COUNT = 20;
    private static final String TAG = "ProbeData";
    private String deviceAlias;
    private String deviceAddress;
    private String serialNumber;
    private String modelNumber;
    private String handleModelNumber;
    private String handleSerialNumber;
    private float[] measurements;
    private ProbeMeasurementUnit[] units;
    private int connectionStatus;
    private int primaryMeasurementPosition;
    private TargetConfiguration targetConfiguration;
    private int batteryLevel;
    private boolean isCharging;
    private boolean hasSdCard;
    private boolean hasDataOnSdCard;
    private boolean hasTargetBeenEnabled;
    private BluetoothGatt gatt;
    private int currentMeasurementCount;
    public boolean hasTwoMeasurementServices;
    private float ductHeightInches;
    private float ductWidthInches;
    private float ductRadiusInches;
    private float ductAreaSquareInches;
    private byte ductShape;
    private boolean sleepEnabled;
    private boolean hasAutoOff;
    private int lcdSleepTime;
    private int timeConst;
    private HashMap<Byte, Float> correctionsOffsets;
    private long probeHandleCalibrationDateMillis;
    private long probeTipCalibrationDateMillis;
    private byte[] passkey;
    private int lastOperationIndex;
    private boolean hasAdvancedProbeConfig;
    private boolean hasUoM;
    private int logMode;
    private int autoOffTime;
    private int logInterval;
    private int logTime;
    private boolean sdCardCorrupted;
    private Timer connectionTimer;
    private boolean hasProbeConfig;
    private long firstConnectionOperationTimestampMillis;
    private int connectionAttempts;
    private boolean isActual;
    private float userTemperature;

    public boolean isActual() {
        return isActual;
    }

    public void setIsActual(boolean isActual) {
        this.isActual = isActual;
    }

    public int getAirDensityType() {
        // Only 11 (when isActual is set) or 10 is ever returned.
        return isActual ? 11 : 10;
    }

    public float getUserTemperature() {
        return userTemperature;
    }

    public void setUserTemperature(float userTemperature) {
        this.userTemperature = userTemperature;
    }

    /**
     * <p>Creates probe data</p>
     */
    public ProbeData() {
        this.connectionStatus = STATUS_DISCONNECTED;
    }

    @Override
    public ProbeData clone() {
        ProbeData cloned;
        try {
            // Object.clone makes a shallow copy. The measurement and unit arrays, the corrections
            // map, the GATT handle, the passkey and the connection timer are shared with the
            // original, so writes through either object show in both.
            cloned = (ProbeData) super.clone();
        } catch (CloneNotSupportedException e) {
            // ProbeData implements Cloneable, so Object.clone does not throw here. If this branch
            // ever ran, the copy would carry only alias and serial number.
            Log.e(TAG, "Exception occurred while trying to clone " + this.getDeviceAlias() + " probe object", e);
            cloned = new ProbeData();
            cloned.setDeviceAlias(this.getDeviceAlias());
            cloned.setSerialNumber(this.getSerialNumber());
        }
        return cloned;
    }

    public static final Parcelable.Creator<ProbeData> CREATOR = new Parcelable.Creator<ProbeData>() {
        @Override
        public ProbeData createFromParcel(Parcel source) {
            return new ProbeData(source);
        }

        @Override
        public ProbeData[] newArray(int size) {
            return new ProbeData[size];
        }
    };

    /**
     * Fields are read back in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side without the other shifts every later read. Fields not in this
     * list come back as their defaults, among them the GATT handle, corrections, duct sizes,
     * passkey and timer.
     */
    protected ProbeData(Parcel in) {
        this.deviceAlias = in.readString();
        this.deviceAddress = in.readString();
        this.measurements = in.createFloatArray();
        this.units = in.createTypedArray(ProbeMeasurementUnit.CREATOR);
        this.modelNumber = in.readString();
        this.serialNumber = in.readString();
        this.connectionStatus = in.readInt();
        this.sleepEnabled = in.readByte() != 0;
        this.hasAutoOff = in.readByte() != 0;
        this.logMode = in.readInt();
        this.autoOffTime = in.readInt();
        this.logInterval = in.readInt();
        this.logTime = in.readInt();
        this.lcdSleepTime = in.readInt();
        this.timeConst = in.readInt();
        this.targetConfiguration = in.readParcelable(TargetConfiguration.class.getClassLoader());
        this.primaryMeasurementPosition = in.readInt();
        this.batteryLevel = in.readInt();
        this.isCharging = in.readByte() != 0;
        this.hasSdCard = in.readByte() != 0;
        this.hasDataOnSdCard = in.readByte() != 0;
        this.hasTargetBeenEnabled = in.readByte() != 0;
    }

    public TargetConfiguration getTargetConfiguration() {
        // Created on first access so callers never receive null. The target string getters rely on
        // this.
        if (targetConfiguration == null) {
            targetConfiguration = new TargetConfiguration();
        }

        return targetConfiguration;
    }

    /**
     * <p>Fills probe last obtained data field with data</p>
     *
     * @param targetConfiguration latest obtained target config
     */
    public void setTargetConfiguration(TargetConfiguration targetConfiguration) {
        // A null argument throws here, because the flag is read from it. hasTargetBeenEnabled
        // keeps the value from the time of this call, and later changes to the configuration
        // object do not update it.
        this.targetConfiguration = targetConfiguration;
        this.hasTargetBeenEnabled = targetConfiguration.isTargetEnabled();
    }

    /**
     * @return data availability
     */
    public boolean hasDataOnSdCard() {
        return hasDataOnSdCard;
    }

    /**
     * <p>Sets data availability</p>
     *
     * @param hasDataOnSdCard data availability boolean
     */
    public void setHasDataOnSdCard(boolean hasDataOnSdCard) {
        this.hasDataOnSdCard = hasDataOnSdCard;
    }

    /**
     * <p>Getter for current measurement count</p>
     *
     * @return measurement count
     */
    public int getCurrentMeasurementCount() {
        return currentMeasurementCount;
    }

    /**
     * @return battery percentage
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * <p>Fills probe last obtained data field with data</p>
     *
     * @param batteryLevel battery percentage
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * @return battery charge status
     */
    public boolean isCharging() {
        return isCharging;
    }

    /**
     * @return SD card presence
     */
    public boolean hasSdCard() {
        return hasSdCard;
    }

    /**
     * <p>Getter for LCD sleep time</p>
     *
     * @return LCD sleep time
     */
    public int getLcdSleepTime() {
        return lcdSleepTime;
    }

    /**
     * <p>Setter for LCD sleep time</p>
     *
     * @param deviceSleepTime LCD sleep time
     */
    public void setLcdSleepTime(int deviceSleepTime) {
        this.lcdSleepTime = deviceSleepTime;
    }

    /**
     * <p>Getter for measurement time constant</p>
     *
     * @return measurement time constant
     */
    public int getTimeConst() {
        return timeConst;
    }

    /**
     * <p>Setter for measurement time constant</p>
     *
     * @param timeConst measurement time constant
     */
    public void setTimeConstSeconds(int timeConst) {
        this.timeConst = timeConst;
    }

    /**
     * <p>Getter for sleeping period enabled flag</p>
     *
     * @return sleeping period enabled
     */
    public boolean isSleepEnabled() {
        return sleepEnabled;
    }

    /**
     * <p>Setter for sleeping period enabled flag</p>
     *
     * @param sleepEnabled sleeping period enabled flag
     */
    public void setSleepEnabled(boolean sleepEnabled) {
        this.sleepEnabled = sleepEnabled;
    }

    /**
     * <p>Getter for auto off flag</p>
     *
     * @return auto off flag
     */
    public boolean hasAutoOff() {
        return hasAutoOff;
    }

    /**
     * <p>Setter for auto off mode</p>
     *
     * @param hasAutoOff auto off mode flag
     */
    public void setHasAutoOff(boolean hasAutoOff) {
        this.hasAutoOff = hasAutoOff;
    }

    /**
     * <p>Getter for log mode flag</p>
     *
     * @return Log mode flag
     */
    public int getLogMode() {
        return logMode;
    }

    /**
     * <p>Setter for log mode</p>
     *
     * @param logMode Log mode flag
     */
    public void setLogMode(int logMode) {
        this.logMode = logMode;
    }

    /**
     * <p>Getter for auto off time</p>
     *
     * @return auto off time
     */
    public int getAutoOffTime() {
        return autoOffTime;
    }

    /**
     * <p>Setter for auto off time</p>
     *
     * @param autoOffTime auto off time
     */
    public void setAutoOffTime(int autoOffTime) {
        this.autoOffTime = autoOffTime;
    }

    /**
     * <p>Getter for logging interval</p>
     *
     * @return logging interval
     */
    public int getLogInterval() {
        return logInterval;
    }

    /**
     * <p>Setter for logging interval</p>
     *
     * @param logInterval logging interval
     */
    public void setLogInterval(int logInterval) {
        this.logInterval = logInterval;
    }

    /**
     * <p>Getter for logging time</p>
     *
     * @return logging time
     */
    public int getLogTime() {
        return logTime;
    }

    /**
     * <p>Setter for logging time</p>
     *
     * @param logTime logging time
     */
    public void setLogTime(int logTime) {
        this.logTime = logTime;
    }

    /**
     * @return Probe name defined by user
     */
    public String getDeviceAlias() {
        return deviceAlias;
    }

    /**
     * @param deviceAlias Probe name defined by user
     */
    public void setDeviceAlias(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }

    /**
     * @return Probe MAC-address
     */
    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * @param deviceAddress Probe MAC-address
     */
    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /**
     * @return Probe serial number
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serial Probe serial number
     */
    public void setSerialNumber(String serial) {
        this.serialNumber = serial;
    }

    /**
     * @return Probe model number
     */
    public String getModel() {
        return this.modelNumber;
    }

    /**
     * @param model Probe model number
     */
    public void setModel(String model) {
        this.modelNumber = model;
    }

    /**
     * <p>Sets measurement value</p>
     *
     * @param position position of measurement in measurements array
     * @param value    measurement value
     */
    public void setMeasurement(int position, float value) {
        // An array allocated here leaves unset positions at 0.0f. Positions of
        // MAX_MEASUREMENTS_COUNT or more are dropped without notice. A negative position throws
        // ArrayIndexOutOfBoundsException.
        if (this.measurements == null) {
            this.measurements = new float[MAX_MEASUREMENTS_COUNT];
        }

        if (position < MAX_MEASUREMENTS_COUNT) {
            this.measurements[position] = value;
        }
    }

    /**
     * <p>Sets unit of measurement value</p>
     *
     * @param position        position of measurement in measurements array
     * @param countsLength    first unit byte
     * @param countsPrecision second unit byte
     */
    public void setUnitOfMeasurement(int position, byte countsLength, byte countsPrecision) {
        if (this.units == null) {
            this.initMeasurementsAndUnits();
        }

        if (position < MAX_MEASUREMENTS_COUNT) {
            // The unit is built with the model number as it stands at this moment, so setModel
            // should run before units are set. A later setModel only reassigns the field and does
            // not reach units already stored.
            ProbeMeasurementUnit unit = new ProbeMeasurementUnit(countsLength, countsPrecision, this.getModel());
            units[position] = unit;
        }
    }

    public float getMeasurementByPosition(int measurementPos) {
        if (this.measurements == null || this.units == null) {
            this.initMeasurementsAndUnits();
        }

        // Missing arrays are created first, but a position outside 0 to MAX_MEASUREMENTS_COUNT - 1
        // still throws ArrayIndexOutOfBoundsException.
        return this.measurements[measurementPos];
    }

    public String getRoundedMeasurementByPositionString(int measurementPos) {
        float measurement = getMeasurementByPosition(measurementPos);
        // The unit is null for any position where no unit has been set.
        ProbeMeasurementUnit unit = getUnit(measurementPos);

        return MeasurementUtils.getFormattedMeasurementString(measurement, unit);
    }

    public float getMeasurementByUnit(byte unitCode) {
        if (this.measurements == null || this.units == null) {
            this.initMeasurementsAndUnits();
        }

        for (int i = 0; i < this.getMeasurementsLength(); ++i) {
            if (this.getUnit(i).getMeasurementCode() == unitCode) {
                return this.getMeasurementByPosition(i);
            }
        }

        // Float.MIN_VALUE is the smallest positive float, not a negative number. It is the "not
        // found" result here and the fill value for arrays made by initMeasurementsAndUnits, so
        // callers must compare against it exactly.
        return Float.MIN_VALUE;
    }

    @Nullable
    public String getRoundedMeasurementByUnitString(byte unitCode) {
        if (this.measurements == null || this.units == null) {
            this.initMeasurementsAndUnits();
        }

        for (int i = 0; i < this.getMeasurementsLength(); ++i) {
            if (this.getUnit(i).getMeasurementCode() == unitCode) {
                return this.getRoundedMeasurementByPositionString(i);
            }
        }

        return null;
    }

    /**
     * Arrays created here start every measurement at Float.MIN_VALUE. When setMeasurement
     * allocates first, the array is zero-filled instead, so whichever path runs first decides what
     * unset positions hold.
     */
    private void initMeasurementsAndUnits() {
        if (this.measurements == null) {
            this.measurements = new float[MAX_MEASUREMENTS_COUNT];

            for (int i = 0; i < MAX_MEASUREMENTS_COUNT; i++) {
                this.measurements[i] = Float.MIN_VALUE;
            }
        }

        if (this.units == null) {
            this.units = new ProbeMeasurementUnit[MAX_MEASUREMENTS_COUNT];
        }
    }

    public void setMeasurementByUnit(byte unitCode, float value) {
        if (this.measurements == null || this.units == null) {
            this.initMeasurementsAndUnits();
        }

        // There is no break, so every position whose unit has this code receives the value. The
        // getters, by contrast, return only the first match.
        for (int i = 0; i < getMeasurementsLength(); i++) {
            if (this.getUnit(i).getMeasurementCode() == unitCode) {
                this.setMeasurement(i, value);
            }
        }
    }

    public byte getUnitCodeByMeasurementCode(byte measurementCode) {
        if (this.measurements == null || this.units == null) {
            this.initMeasurementsAndUnits();
        }

        for (int i = 0; i < getMeasurementsLength(); i++) {
            if (this.getUnit(i).getMeasurementCode() == measurementCode) {
                return this.getUnit(i).getUnitCode();
            }
        }

        // Byte.MIN_VALUE (-128) marks "no unit with this measurement code".
        return Byte.MIN_VALUE;
    }

    /**
     * @return count of available measurements on probe
     */
    public int getMeasurementsLength() {
        // Counts units from the start up to the first empty slot, so a gap hides everything after
        // it. With units set at positions 0, 1 and 3 this returns 2. The lookups by code loop only
        // up to this count, which keeps getUnit(i) non-null inside those loops.
        if (units != null) {

            for (int i = 0; i < units.length; i++) {
                //First item can't be null
                if (units[i] == null) {
                    return i;
                }
            }

            return units.length;
        } else {
            return 0;
        }
    }

    /**
     * @param position Measurement position
     * @return Unit object at provided position, if units are not set returns null
     */
    public ProbeMeasurementUnit getUnit(int position) {
        if (this.units != null) {
            return this.units[position];
        }

        return null;
    }

    /**
     * @return true - probe is connected, false - otherwise
     */
    public boolean getIsConnected() {
        // Only STATUS_CONNECTED counts; STATUS_CONNECTING reports false.
        return (this.connectionStatus == STATUS_CONNECTED);
    }

    /**
     * @return probe connection status
     * @see #STATUS_CONNECTED
     * @see #STATUS_CONNECTING
     * @see #STATUS_DISCONNECTED
     */
    public int getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * <p>Sets probe connection status</p>
     *
     * @param connectionStatus probe connection status
     * @see #STATUS_CONNECTED
     * @see #STATUS_CONNECTING
     * @see #STATUS_DISCONNECTED
     */
    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProbeData probe = (ProbeData) o;

        // Identity is the serial number alone, matching hashCode. Two objects with the same serial
        // are equal whatever their connection or measurement state. Both methods throw
        // NullPointerException while serialNumber is null, so set it before comparing the object
        // or putting it in a hash-based collection.
        return serialNumber.equals(probe.serialNumber);
    }

    public ProbeMeasurementUnit getPrimaryMeasurementUnit() {
        return getUnit(getPrimaryMeasurementPosition());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Must stay consistent with equals, which also uses only serialNumber.
        return this.serialNumber.hashCode();
    }

    /**
     * @return measurement position
     */
    public int getPrimaryMeasurementPosition() {
        return primaryMeasurementPosition;
    }

    /**
     * @param primaryMeasurementPosition measurement position
     */
    public void setPrimaryMeasurementPosition(int primaryMeasurementPosition) {
        this.primaryMeasurementPosition = primaryMeasurementPosition;
    }

    /**
     * @return GATT object of probe
     */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * @param gatt GATT object of probe
     */
    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * @param charging battery charge status
     */
    public void isCharging(boolean charging) {
        isCharging = charging;
    }

    /**
     * @param sdCardPresent SD card presence
     */
    public void setHasSdCard(boolean sdCardPresent) {
        this.hasSdCard = sdCardPresent;
    }

    /**
     * @return target enabled flag
     */
    public boolean hasTargetBeenEnabled() {
        return hasTargetBeenEnabled;
    }

    /**
     * @return target value formatted for display.
     */
    public String getTargetValueAsString() {
        return FloatUtils.doubleToString(this.getTargetConfiguration().getTargetValue());
    }

    /**
     * @return target range formatted for display.
     */
    public String getTargetRangeAsString() {
        return FloatUtils.doubleToString(this.getTargetConfiguration().getTargetRange());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Returns 0 because nothing written to the parcel is a file descriptor.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this sequence in step with the Parcel constructor. Only the fields written here
        // survive parcelling.
        dest.writeString(this.deviceAlias);
        dest.writeString(this.deviceAddress);
        dest.writeFloatArray(this.measurements);
        dest.writeTypedArray(this.units, 0);
        dest.writeString(this.modelNumber);
        dest.writeString(this.serialNumber);
        dest.writeInt(this.connectionStatus);
        dest.writeByte(this.sleepEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasAutoOff ? (byte) 1 : (byte) 0);
        dest.writeInt(this.logMode);
        dest.writeInt(this.autoOffTime);
        dest.writeInt(this.logInterval);
        dest.writeInt(this.logTime);
        dest.writeInt(this.lcdSleepTime);
        dest.writeInt(this.timeConst);
        dest.writeParcelable(this.targetConfiguration, 0);
        dest.writeInt(this.primaryMeasurementPosition);
        dest.writeInt(this.batteryLevel);
        dest.writeByte(this.isCharging ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasSdCard ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasDataOnSdCard ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasTargetBeenEnabled ? (byte) 1 : (byte) 0);
    }

    public void setMeasurements(List<Float> measurements) {
        int measurementCount = measurements.size();

        // Each element goes through setMeasurement, so entries past MAX_MEASUREMENTS_COUNT are
        // dropped and a null element throws on unboxing. Positions beyond the list size keep their
        // previous values.
        for(int i = 0; i < measurementCount; i++){
            this.setMeasurement(i, measurements.get(i));
        }
    }

    /**
     * @param currentMeasurementCount measurement count
     */
    public void setCurrentMeasurementCount(int currentMeasurementCount) {
        this.currentMeasurementCount = currentMeasurementCount;
    }

    /**
     * @return extended duct area value in inches^2.
     */
    public float getDuctAreaSquareInches() {
        return ductAreaSquareInches;
    }

    /**
     * <p>Setter for extended duct area value in inches^2.</p>
     *
     * @param ductAreaSquareInches duct area value in inches^2.
     */
    public void setDuctAreaSquareInches(float ductAreaSquareInches) {
        this.ductAreaSquareInches = ductAreaSquareInches;
    }

    /**
     * <p>Setter for correction value for measurement type.</p>
     *
     * @param measurementType correction measurement type
     * @param correctionValue offset value
     */
    public void addCorrection(byte measurementType, float correctionValue) {
        getCorrectionsOffsets().remove(measurementType);
        getCorrectionsOffsets().put(measurementType, correctionValue);
    }

    /**
     * <p>Getter for correction value for measurement type.</p>
     *
     * @param measurementType correction measurement type
     * @return correction value for measurement type, 0 if it was not set
     */
    public float getCorrection(byte measurementType) {
        // The byte key is boxed to Byte, the same type addCorrection stores under, so lookups
        // match. A stored 0 and a missing entry both yield 0.0f.
        Float correctionValue = getCorrectionsOffsets().get(measurementType);
        return (correctionValue != null)
                ?
                correctionValue
                :
                0.0f;
    }

    /**
     * @return HashMap which holds correction values
     */
    public HashMap<Byte, Float> getCorrectionsOffsets() {
        if (correctionsOffsets == null) {
            correctionsOffsets = new HashMap<>();
        }

        return correctionsOffsets;
    }

    /**
     * @param measurementType capability measurement type
     * @return true if unit with provided type exists, false otherwise
     */
    public boolean hasUnit(int measurementType) {
        // Reads the units array directly without initialising it, so units must have been set
        // before this is called. Null slots are skipped, and a match anywhere in the array counts,
        // not only within getMeasurementsLength.
        for (ProbeMeasurementUnit unit : units) {
            if (unit != null && unit.getMeasurementCode() == measurementType) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return true if at least one of measured values exists
     */
    public boolean hasMeasurementData() {
        // Any nonzero entry counts as data, including the Float.MIN_VALUE fill from
        // initMeasurementsAndUnits. A null array and an all-zero array both give false.
        if (this.measurements != null) {
            for (float measurement : this.measurements) {
                if (measurement != 0) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * @return probe duct shape
     */
    public byte getDuctShape() {
        return ductShape;
    }

    /**
     * <p>Setter for probe duct shape</p>
     *
     * @param ductShape probe duct shape
     * @see #DUCT_SHAPE_AREA
     * @see #DUCT_SHAPE_ROUND
     * @see #DUCT_SHAPE_RECTANGLE
     */
    public void setDuctShape(byte ductShape) {
        this.ductShape = ductShape;
    }

    /**
     * @return duct width inches value
     */
    public float getDuctWidthInches() {
        return ductWidthInches;
    }

    /**
     * <p>Setter for duct width inches value</p>
     *
     * @param ductWidthInches duct width inches value
     */
    public void setDuctWidthInches(float ductWidthInches) {
        this.ductWidthInches = ductWidthInches;
    }

    /**
     * @return duct height inches value
     */
    public float getDuctHeightInches() {
        return ductHeightInches;
    }

    /**
     * <p>Setter for duct height inches value</p>
     *
     * @param ductHeightInches duct height inches value
     */
    public void setDuctHeightInches(float ductHeightInches) {
        this.ductHeightInches = ductHeightInches;
    }

    /**
     * @return duct radius inches value
     */
    public float getDuctRadiusInches() {
        return ductRadiusInches;
    }

    /**
     * <p>Setter for duct radius inches value</p>
     *
     * @param ductRadiusInches duct radius inches value
     */
    public void setDuctRadiusInches(float ductRadiusInches) {
        this.ductRadiusInches = ductRadiusInches;
    }

    /**
     * <p>Setter for handle calibration date in milliseconds</p>
     *
     * @param probeHandleCalibrationDateMillis handle calibration date in milliseconds
     */
    public void setProbeHandleCalibrationDateMillis(long probeHandleCalibrationDateMillis) {
        this.probeHandleCalibrationDateMillis = probeHandleCalibrationDateMillis;
    }

    /**
     * <p>Setter for tip calibration date in milliseconds</p>
     *
     * @param probeTipCalibrationDateMillis tip calibration date in milliseconds
     */
    public void setProbeTipCalibrationDateMillis(long probeTipCalibrationDateMillis) {
        this.probeTipCalibrationDateMillis = probeTipCalibrationDateMillis;
    }

    /**
     * @return handle calibration date in milliseconds
     */
    public long getProbeHandleCalibrationDateMillis() {
        return probeHandleCalibrationDateMillis;
    }

    /**
     * @return tip calibration date in milliseconds
     */
    public long getProbeTipCalibrationDateMillis() {
        return probeTipCalibrationDateMillis;
    }

    /**
     * <p>Setter for handle model number</p>
     *
     * @param handleModelNumber handle model number
     */
    public void setHandleModelNumber(String handleModelNumber) {
        this.handleModelNumber = handleModelNumber;
    }

    /**
     * @return handle model number
     */
    public String getHandleModelNumber() {
        return handleModelNumber;
    }

    /**
     * <p>Setter for handle serial number</p>
     *
     * @param handleSerialNumber handle serial number
     */
    public void setHandleSerialNumber(String handleSerialNumber) {
        this.handleSerialNumber = handleSerialNumber;
    }

    /**
     * @return handle serial number
     */
    public String getHandleSerialNumber() {
        return handleSerialNumber;
    }

    /**
     * <p>Setter for SD card corruption flag</p>
     *
     * @param sdCardCorrupted SD card corruption flag
     */
    public void setSdCardCorrupted(boolean sdCardCorrupted) {
        this.sdCardCorrupted = sdCardCorrupted;
    }

    /**
     * @return SD card corruption flag
     */
    public boolean getSdCardCorrupted() {
        return this.sdCardCorrupted;
    }

    /**
     * <p>Getter for authentication passkey</p>
     *
     * @return authentication passkey
     */
    public byte[] getPasskey() {
        return passkey;
    }

    /**
     * <p>Setter for authentication passkey</p>
     *
     * @param passkey authentication passkey
     */
    public void setPasskey(byte[] passkey) {
        this.passkey = passkey;
    }

    /**
     * <p>Getter for last iteration operation key</p>
     *
     * @return last iteration operation key
     */
    public int getLastOperationIndex() {
        return lastOperationIndex;
    }

    /**
     * <p>Setter for last iteration operation key</p>
     *
     * @param lastOperationIndex last iteration operation key
     */
    public void setLastOperationIndex(int lastOperationIndex) {
        this.lastOperationIndex = lastOperationIndex;
    }

    /**
     * <p>Getter for Advanced configs availability flag</p>
     *
     * @return Advanced configs availability flag
     */
    public boolean hasAdvancedProbeConfig() {
        return hasAdvancedProbeConfig;
    }

    /**
     * <p>Setter for Advanced configs availability flag</p>
     *
     * @param hasAdvancedProbeConfig Advanced configs availability flag
     */
    public void setHasAdvancedProbeConfig(boolean hasAdvancedProbeConfig) {
        this.hasAdvancedProbeConfig = hasAdvancedProbeConfig;
    }

    /**
     * <p>Getter for UoM payloads availability flag</p>
     *
     * @return UoM payloads availability flag
     */
    public boolean hasUoM() {
        return hasUoM;
    }

    /**
     * <p>Setter for UoM payloads availability flag</p>
     *
     * @param hasUoM UoM payloads availability flag
     */
    public void setHasUoM(boolean hasUoM) {
        this.hasUoM = hasUoM;
    }

    public Timer getConnectionTimer() {
        if (connectionTimer == null) {
            // This is a daemon timer, so it does not keep the process alive. A cancelled Timer
            // cannot schedule again; passing null to setConnectionTimer makes the next call here
            // create a fresh one.
            connectionTimer = new Timer(true);
        }
        return connectionTimer;
    }

    public void setConnectionTimer(Timer timer) {
        connectionTimer = timer;
    }

    public void setHasProbeConfig(boolean hasProbeConfig) {
        this.hasProbeConfig = hasProbeConfig;
    }

    public boolean hasProbeConfig() {
        return hasProbeConfig;
    }

    public void setConnectionStartMillis(long firstConnectionOperationTimestampMillis) {
        this.firstConnectionOperationTimestampMillis = firstConnectionOperationTimestampMillis;
    }

    public long getConnectionStartMillis() {
        return firstConnectionOperationTimestampMillis;
    }

    public int getConnectionAttempts() {
        return connectionAttempts;
    }

    public void setConnectionAttempts(int connectionAttempts) {
        this.connectionAttempts = connectionAttempts;
    }

}
