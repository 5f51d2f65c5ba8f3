/*
 * Converts between the probe's raw byte packets and app values, and maps numeric measurement and
 * unit codes to display strings, drawable IDs and decimal precisions. Multi-byte fields go over
 * the wire in little-endian order: the parse methods build them with shifts, and the encoders
 * reverse a big-endian ByteBuffer's bytes. parseConfig and getConfigurationBytes share one 20-byte
 * layout, and parseAdvancedConfig and getAdvancedConfigurationBytes share a 24-byte header
 * followed by 5-byte correction records. Several parse methods fill in and return the ProbeData
 * passed to them rather than building a new one. Default-building helpers chain:
 * buildDefaultConnectedProbeConfiguration feeds buildDefaultTargetSettingsConfiguration, whose
 * result getTargetConfiguration copies.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixrovo.android.MeasurementTypes;
import com.ixrovo.android.R;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.cmn.TargetConfiguration;
import com.ixrovo.android.models.ConnectedProbeConfiguration;
import com.ixrovo.android.models.TargetSettings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utilities for parsing and formatting
 */
public class MeasurementUtils {
    private static final String TAG = "MeasurementUtils";

    /**
     * Icon family selectors for getMeasurementTypeImage; IMAGE_BLUE and any unlisted value fall
     * through to that method's final branch, which picks the probe-settings icons.
     */
    public static final int IMAGE_BIG = 1;
    public static final int IMAGE_SMALL = 2;
    public static final int IMAGE_GREY = 3;
    public static final int IMAGE_BLUE = 4;
    public static final int IMAGE_FILLED_BLUE = 5;
    public static final int IMAGE_FILLED_RED = 6;
    /**
     * Target mode written into default target settings by buildDefaultTargetSettingsConfiguration.
     */
    private final static int TARGET_DEFAULT_RANGE = 0;


    /**
     * Lower bounds for getBatteryImage; every bound except CRITICAL is exclusive, so a level
     * exactly equal to a bound gets the icon one step lower.
     */
    public static final int BATTERY_LEVEL_MEDIUM = 70;
    public static final int BATTERY_LEVEL_HIGH = 90;
    public static final int BATTERY_LEVEL_LOW = 40;
    public static final int BATTERY_LEVEL_CRITICAL = 20;

    /**
     * Returns null for any code outside 1 to 10; the result is a localized string looked up
     * through the given context.
     */
    public static String getMeasurementTypeName(int measurementCode, Context context, String model) {
        String name = null;
        switch (measurementCode) {
            case 1:
                name = context.getString(R.string.velocity);
                break;
            case 2:
                name = context.getString(R.string.temperature);
                break;
            case 3:
                name = context.getString(R.string.relative_humidity);
                break;
            case 4:
                name = context.getString(R.string.diff_pressure);
                break;
            case 5:
                name = context.getString(R.string.barometric_pressure);
                break;
            case 6:
                name = context.getString(R.string.dewpoint);
                break;
            case 7:
                name = context.getString(R.string.wetbulb);
                break;
            case 8:
                // Only an exact, case-sensitive "AP800" model gets the alternate flow label; a
                // null model gets the plain flow label.
                if (model != null && model.equals("AP800")) {
                    name = context.getString(R.string.k_factor_flow);
                } else {
                    name = context.getString(R.string.flow);
                }
                break;
            case 9:
                name = context.getString(R.string.pitot_flow);
                break;
            case 10:
                name = context.getString(R.string.pitot_velocity);
                break;
        }
        return name;
    }

    /**
     * Codes 1 to 18 map to unit strings; any other code returns null, so callers that display the
     * result must handle null.
     */
    public static String getMeasurementUnitFromCode(int unit, Context context) {
        String name = null;
        switch (unit) {
            case 1:
                name = context.getString(R.string.unit_ft_min);
                break;
            case 2:
                name = context.getString(R.string.unit_m_sec);
                break;
            case 3:
                name = context.getString(R.string.unit_celsius);
                break;
            case 4:
                name = context.getString(R.string.unit_fahrenheit);
                break;
            case 5:
                name = context.getString(R.string.unit_rh);
                break;
            case 6:
                name = context.getString(R.string.unit_dp_h2o);
                break;
            case 7:
                name = context.getString(R.string.unit_dp_pa);
                break;
            case 8:
                name = context.getString(R.string.unit_dp_hpa);
                break;
            case 9:
                name = context.getString(R.string.unit_dp_kpa);
                break;
            case 10:
                name = context.getString(R.string.unit_dp_mmhg);
                break;
            case 11:
                name = context.getString(R.string.unit_dp_cmhg);
                break;
            case 12:
                name = context.getString(R.string.unit_dp_inhg);
                break;
            case 13:
                name = context.getString(R.string.unit_dp_mmh2o);
                break;
            case 14:
                name = context.getString(R.string.unit_dp_cmh2o);
                break;
            case 15:
                name = context.getString(R.string.unit_flow_ft3_min);
                break;
            case 16:
                name = context.getString(R.string.unit_flow_m3sec);
                break;
            case 17:
                name = context.getString(R.string.unit_flow_m3hour);
                break;
            case 18:
                name = context.getString(R.string.unit_flow_lsec);
                break;
        }
        return name;
    }


    /**
     * @return resource image with image type and measurement code
     */
    public static int getMeasurementTypeImage(int code, int imageType) {
        // Stays -1 when the code is outside 1 to 10, whatever the image type, so callers should
        // check before using it as a resource ID.
        int resourceId = -1;

        // Codes 8 and 9 share the flow icon and codes 10 and 1 share the velocity icon in every
        // family.
        if (imageType == IMAGE_BIG) {
            switch (code) {
                case 1:
                    resourceId = R.drawable.meas_primary_velocity;
                    break;
                case 2:
                    resourceId = R.drawable.meas_primary_temperature;
                    break;
                case 3:
                    resourceId = R.drawable.meas_primary_relhumidity;
                    break;
                case 4:
                    resourceId = R.drawable.meas_primary_diffpressure;
                    break;
                case 5:
                    resourceId = R.drawable.meas_primary_barpressure;
                    break;
                case 6:
                    resourceId = R.drawable.meas_primary_dewpt;
                    break;
                case 7:
                    resourceId = R.drawable.meas_primary_wetbulb;
                    break;
                case 8:
                    resourceId = R.drawable.meas_primary_flow;
                    break;
                case 9:
                    resourceId = R.drawable.meas_primary_flow;
                    break;
                case 10:
                    resourceId = R.drawable.meas_primary_velocity;
                    break;
            }
        } else if (imageType == IMAGE_SMALL) {
            switch (code) {
                case 1:
                    resourceId = R.drawable.meas_dial_velocity;
                    break;
                case 2:
                    resourceId = R.drawable.meas_dial_temperature;
                    break;
                case 3:
                    resourceId = R.drawable.meas_dial_relhumidity;
                    break;
                case 4:
                    resourceId = R.drawable.meas_dial_diffpressure;
                    break;
                case 5:
                    resourceId = R.drawable.meas_dial_barpressure;
                    break;
                case 6:
                    resourceId = R.drawable.meas_dial_dewpt;
                    break;
                case 7:
                    resourceId = R.drawable.meas_dial_wetbulb;
                    break;
                case 8:
                    resourceId = R.drawable.meas_dial_flow;
                    break;
                case 9:
                    resourceId = R.drawable.meas_dial_flow;
                    break;
                case 10:
                    resourceId = R.drawable.meas_dial_velocity;
                    break;
            }
        } else if (imageType == IMAGE_GREY) {
            switch (code) {
                case 1:
                    resourceId = R.drawable.meas_secondary_velocity;
                    break;
                case 2:
                    resourceId = R.drawable.meas_secondary_temperature;
                    break;
                case 3:
                    resourceId = R.drawable.meas_secondary_relhumidity;
                    break;
                case 4:
                    resourceId = R.drawable.meas_secondary_diffpressure;
                    break;
                case 5:
                    resourceId = R.drawable.meas_secondary_barpressure;
                    break;
                case 6:
                    resourceId = R.drawable.meas_secondary_dewpt;
                    break;
                case 7:
                    resourceId = R.drawable.meas_secondary_wetbulb;
                    break;
                case 8:
                    resourceId = R.drawable.meas_secondary_flow;
                    break;
                case 9:
                    resourceId = R.drawable.meas_secondary_flow;
                    break;
                case 10:
                    resourceId = R.drawable.meas_secondary_velocity;
                    break;
            }
        } else if (imageType == IMAGE_FILLED_BLUE) {
            switch (code) {
                case 1:
                    resourceId = R.drawable.blue_velocity;
                    break;
                case 2:
                    resourceId = R.drawable.blue_temperature;
                    break;
                case 3:
                    resourceId = R.drawable.blue_relhumidity;
                    break;
                case 4:
                    resourceId = R.drawable.blue_diffpressure;
                    break;
                case 5:
                    resourceId = R.drawable.blue_barpressure;
                    break;
                case 6:
                    resourceId = R.drawable.blue_dewpoint;
                    break;
                case 7:
                    resourceId = R.drawable.blue_wetbulb;
                    break;
                case 8:
                    resourceId = R.drawable.blue_flow;
                    break;
                case 9:
                    resourceId = R.drawable.blue_flow;
                    break;
                case 10:
                    resourceId = R.drawable.blue_velocity;
                    break;
            }

        } else if (imageType == IMAGE_FILLED_RED) {
            switch (code) {
                case 1:
                    resourceId = R.drawable.red_velocity;
                    break;
                case 2:
                    resourceId = R.drawable.red_temperature;
                    break;
                case 3:
                    resourceId = R.drawable.red_relhumidity;
                    break;
                case 4:
                    resourceId = R.drawable.red_diffpressure;
                    break;
                case 5:
                    resourceId = R.drawable.red_barpressure;
                    break;
                case 6:
                    resourceId = R.drawable.red_dewpoint;
                    break;
                case 7:
                    resourceId = R.drawable.red_wetbulb;
                    break;
                case 8:
                    resourceId = R.drawable.red_flow;
                    break;
                case 9:
                    resourceId = R.drawable.red_flow;
                    break;
                case 10:
                    resourceId = R.drawable.red_velocity;
                    break;
            }

        } else {
            // Reached for IMAGE_BLUE as well as for any unknown image type, so both get the
            // probe-settings icons.
            switch (code) {
                case 1:
                    resourceId = R.drawable.probesettings_meas_velocity;
                    break;
                case 2:
                    resourceId = R.drawable.probesettings_meas_temperature;
                    break;
                case 3:
                    resourceId = R.drawable.probesettings_meas_relhumidity;
                    break;
                case 4:
                    resourceId = R.drawable.probesettings_meas_diffpressure;
                    break;
                case 5:
                    resourceId = R.drawable.probesettings_meas_barpressure;
                    break;
                case 6:
                    resourceId = R.drawable.probesettings_meas_dewpt;
                    break;
                case 7:
                    resourceId = R.drawable.probesettings_meas_wetbulb;
                    break;
                case 8:
                    resourceId = R.drawable.probesettings_meas_flow;
                    break;
                case 9:
                    resourceId = R.drawable.probesettings_meas_flow;
                    break;
                case 10:
                    resourceId = R.drawable.probesettings_meas_velocity;
                    break;
            }
        }
        return resourceId;
    }

    /**
     * Converts the little-endian float readings that follow the 4-byte count header
     * @param bytes raw measurement packet
     * @return list of floats
     */
    public static List<Float> parseMeasurementValues(byte[] bytes) {
        // Bytes 0 to 3 hold the count read by parseMeasurementCountValue, so values start at index
        // 4.
        List<Float> measurements = new ArrayList<>();
        // The array length after the header must be a multiple of four, because a trailing partial
        // group would index past the end.
        for (int i = 4; i < bytes.length; i += 4) {
            // Little-endian assembly followed by an IEEE bit reinterpretation: bytes 00 00 80 3F
            // give 0x3F800000, which is 1.0f.
            int reading = (bytes[i] & 0xff) | (bytes[i + 1] & 0xff) << 8 | (bytes[i + 2] & 0xff) << 16 | (bytes[i + 3] & 0xff) << 24;
            measurements.add(Float.intBitsToFloat(reading));
        }

        return measurements;
    }

    /**
     * Reads the same four-byte little-endian header that parseMeasurementValues skips; the array
     * must hold at least four bytes.
     */
    public static int parseMeasurementCountValue(byte[] bytes) {
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    public static ProbeData parseConfig(byte[] data, ProbeData deviceData) {
        // Any length other than exactly 20 returns null and leaves deviceData untouched; byte 0,
        // the new-config marker set by getConfigurationBytes, is not read.
        if (data.length != 20) return null;

        printBytes(data);
        // Only the low nibble is tested, and only a value of 1 means enabled, so the 2 written for
        // disabled by getConfigurationBytes reads back as false.
        deviceData.setSleepEnabled((data[1]&0xF)==1);
        deviceData.setHasAutoOff((data[2]&0xF)==1);
        deviceData.setLogMode((int)data[3]&0xF);
        // Two-byte little-endian value, the reverse of getConfigurationBytes: bytes 0x2C, 0x01
        // give 0x2C | 0x01 << 8 = 300.
        deviceData.setLcdSleepTime((data[4] & 0xff) | (data[5] & 0xff) << 8);
        deviceData.setAutoOffTime((data[6] & 0xff) | (data[7] & 0xff) << 8);
        // Log interval, log time and time constant are full four-byte little-endian ints at 8, 12
        // and 16.
        deviceData.setLogInterval((data[8] & 0xff) | (data[9] & 0xff) << 8 | (data[10] & 0xff) << 16 | (data[11] & 0xff) << 24);
        deviceData.setLogTime((data[12] & 0xff) | (data[13] & 0xff) << 8 | (data[14] & 0xff) << 16 | (data[15] & 0xff) << 24);
        deviceData.setTimeConstSeconds((data[16] & 0xff) | (data[17] & 0xff) << 8 | (data[18] & 0xff) << 16 | (data[19] & 0xff) << 24);

        return deviceData;
    }

    /**
     * Logs each byte as a signed decimal followed by a comma, so 0xFF shows as -1; an empty array
     * logs an error and then an empty verbose line.
     */
    public static void printBytes(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<data.length; i++) {
            sb.append(data[i]).append(", ");
        }
        if(data.length == 0) {
            Log.e(TAG, "Byte array empty");
        }
        Log.v(TAG, sb.toString());
    }

    public static byte[] getConfigurationBytes(ProbeData probeData) {
        // Fills the same 20-byte layout that parseConfig reads, with byte 0 always set to 1 as the
        // new-config marker.
        byte[] buffer = new byte[20];
        //New config
        buffer[0] =  (byte)1;

        //Sleep enable
        buffer[1] = probeData.isSleepEnabled()?(byte)1:(byte)2;
        //Auto-off enable
        buffer[2] = probeData.hasAutoOff()?(byte)1:(byte)2;
        //Log mode
        buffer[3] = (byte)probeData.getLogMode();
        //Lcd sleep time
        byte[] sleepLengthArray = ByteBuffer.allocate(4).putInt(probeData.getLcdSleepTime()).array();
        // ByteBuffer writes big-endian, so index 3 is the low byte; taking 3 then 2 sends the low
        // 16 bits little-endian, e.g. 300 becomes 0x2C, 0x01, and any higher bits are dropped.
        buffer[4] = sleepLengthArray[3];
        buffer[5] = sleepLengthArray[2];
        //Auto-off time
        byte[] autoOffTimeArray = ByteBuffer.allocate(4).putInt(probeData.getAutoOffTime()).array();
        buffer[6] = autoOffTimeArray[3];
        buffer[7] = autoOffTimeArray[2];
        //Log interval
        byte[] logIntervalArray = ByteBuffer.allocate(4).putInt(probeData.getLogInterval()).array();
        // Four-byte fields take all four bytes in reverse order to give the full little-endian int
        // that parseConfig reassembles.
        buffer[8] = logIntervalArray[3];
        buffer[9] = logIntervalArray[2];
        buffer[10] = logIntervalArray[1];
        buffer[11] = logIntervalArray[0];
        //Log total time
        byte[] logTimeArray = ByteBuffer.allocate(4).putInt(probeData.getLogTime()).array();
        buffer[12] = logTimeArray[3];
        buffer[13] = logTimeArray[2];
        buffer[14] = logTimeArray[1];
        buffer[15] = logTimeArray[0];
        //Time const
        byte[] timeConstArray = ByteBuffer.allocate(4).putInt(probeData.getTimeConst()).array();
        buffer[16] = timeConstArray[3];
        buffer[17] = timeConstArray[2];
        buffer[18] = timeConstArray[1];
        buffer[19] = timeConstArray[0];
        printBytes(buffer);
        return buffer;
    }

    public static ProbeData parseProbeStatus(byte[] data, ProbeData probeData) {
        // Shorter packets are ignored and the ProbeData is returned unchanged rather than null.
        if (data.length >= 3) {
            Log.v(TAG, "Battery:");
            printBytes(data);
            // The battery level is stored as the signed byte value, which getBatteryImage then
            // compares against the BATTERY_LEVEL thresholds.
            probeData.setBatteryLevel(data[0]);
            probeData.isCharging(data[1] == 1);
            probeData.setHasSdCard(data[2] == 1);
        }
        return probeData;
    }

    public static ProbeData parseUnits(byte[] data, ProbeData deviceData) {
        printBytes(data);
        // Each pair of bytes becomes one unit slot at index i / 2; with an odd length the last
        // byte is skipped because the bound is length - 1, e.g. six bytes fill slots 0, 1 and 2.
        for (int i = 0; i < data.length - 1; i += 2) {
            deviceData.setUnitOfMeasurement(i / 2, data[i], data[i + 1]);
        }
        return deviceData;
    }

    public static int getBatteryImage(ProbeData dev) {
        int image;

        // Worked thresholds: 91 gives icon 4, 90 gives icon 3, 41 gives icon 2, 20 gives icon 1
        // and 19 gives the warning icon.
        if (dev.getBatteryLevel() > BATTERY_LEVEL_HIGH) {
            image = R.drawable.probes_card_batt_4;
        } else if (dev.getBatteryLevel() > BATTERY_LEVEL_MEDIUM) {
            image = R.drawable.probes_card_batt_3;
        } else if (dev.getBatteryLevel() > BATTERY_LEVEL_LOW) {
            image = R.drawable.probes_card_batt_2;
        } else if (dev.getBatteryLevel() >= BATTERY_LEVEL_CRITICAL) {
            image = R.drawable.probes_card_batt_1;
        } else {
            image = R.drawable.probes_card_batt_warning;
        }
        return image;
    }

    public static int getDefaultPrimaryMeasurementType(String model) {
        // Switching on a String calls hashCode, so a null model throws NullPointerException
        // instead of reaching the -1 default.
        switch (model) {
            case "VT-A":
            case "VT-S":
            case "VTH-S":
            case "VTH-A":
                return 1;
            case "TH-S":
                return 2;
            case "AP800":
                return 4;
        }

        // Returned for any model not listed, and passed on unchecked as the primary type by
        // buildDefaultConnectedProbeConfiguration.
        return -1;
    }

    /**
     * Copies only the serial and picks the primary type from the model; no other fields of the
     * configuration are set here.
     */
    public static ConnectedProbeConfiguration buildDefaultConnectedProbeConfiguration(ProbeData probeData) {
        ConnectedProbeConfiguration connectedProbeConfiguration = new ConnectedProbeConfiguration();
        connectedProbeConfiguration.setSerial(probeData.getSerialNumber());
        connectedProbeConfiguration.setPrimaryMeasurementType(getDefaultPrimaryMeasurementType(probeData.getModel()));
        return connectedProbeConfiguration;
    }

    /**
     * Builds disabled target settings for a user, taking the measurement type and serial from the
     * connected probe configuration.
     */
    public static TargetSettings buildDefaultTargetSettingsConfiguration(int currentUserId, ConnectedProbeConfiguration connectedProbeConfiguration) {
        TargetSettings targetSettings = new TargetSettings();
        targetSettings.setUserID(currentUserId);
        targetSettings.setMeasurementType(connectedProbeConfiguration.getPrimaryMeasurementType());
        targetSettings.setSerial(connectedProbeConfiguration.getSerial());
        targetSettings.setIsTargetEnabled(false);
        // Double.MIN_VALUE is the smallest positive double, not the most negative one, so range
        // and value start just above zero.
        targetSettings.setTargetRange(Double.MIN_VALUE);
        targetSettings.setTargetValue(Double.MIN_VALUE);
        targetSettings.setTargetMode(TARGET_DEFAULT_RANGE);

        return targetSettings;
    }

    /**
     * Copies only the enabled flag, mode, value and range; user ID, serial and measurement type
     * are not carried into the TargetConfiguration.
     */
    @NonNull
    public static TargetConfiguration getTargetConfiguration(TargetSettings targetSettingsToSend) {
        TargetConfiguration tc = new TargetConfiguration();
        tc.setIsTargetEnabled(targetSettingsToSend.isTargetEnabled());
        tc.setTargetMode(targetSettingsToSend.getTargetMode());
        tc.setTargetValue(targetSettingsToSend.getTargetValue());
        tc.setTargetRange(targetSettingsToSend.getTargetRange());
        return tc;
    }

    /**
     * Builds six bytes ordered seconds, minutes, hours, day, month, year, using the Date getters;
     * getMonth is zero-based, hence the +1, and getYear counts from 1900, so modulo 100 keeps only
     * the two-digit year.
     */
    public static byte[] getTimestampBytes(Date date) {
        byte[] byteDate = new byte[6];
        //seconds
        byteDate[0] = (byte) date.getSeconds();
        //Minutes
        byteDate[1] = (byte) date.getMinutes();
        //Hours
        byteDate[2] = (byte) date.getHours();
        //Day
        byteDate[3] = (byte) date.getDate();
        //Month
        byteDate[4] = (byte) (date.getMonth() + 1);
        //Year
        byteDate[5] = (byte) (date.getYear() % 100);
        return byteDate;
    }

    public static byte[] getUomBytes(ProbeData probeData, Context context) {
        // Two bytes per measurement slot, matching the pairs that parseUnits reads.
        byte[] buffer = new byte[probeData.getMeasurementsLength() * 2];
        for(int i=0; i<probeData.getMeasurementsLength(); i++) {
            int type = probeData.getUnit(i).getMeasurementCode();
            int typeIndex = MeasurementTypes.indexOfMeasurementType(type);
            // Overwrites each slot's unit code in the passed ProbeData with the user's preferred
            // unit for that measurement type, so the caller's object changes as a side effect; the
            // preference array is indexed by MeasurementTypes position, not by raw code.
            int code = UserPrefs.getPreferredUoM(context)[typeIndex];
            probeData.getUnit(i).setUnitCode((byte)code);
        }
        // The two bytes from each unit's getBytes are written in swapped order: element 1 at the
        // even index and element 0 at the odd one.
        for (int i = 0, bufferIndex = 0; i < buffer.length - 1; i += 2) {
            buffer[i + 1] = probeData.getUnit(bufferIndex).getBytes()[0];
            buffer[i] = probeData.getUnit(bufferIndex).getBytes()[1];
            bufferIndex++;
        }
        Log.v(TAG, "Sending new UoM:");
        printBytes(buffer);
        return buffer;
    }

    public static ProbeData parseAdvancedConfig(byte[] data, ProbeData probeData) {
        // Packets shorter than the 24-byte header, or with byte 1 (the new-config marker) equal to
        // zero, return null; byte 0, the length written by getAdvancedConfigurationBytes, is not
        // read.
        if (data==null || data.length == 0 || data.length < 24 || data[1] == 0) return null;
        Log.v(TAG, "Advanced probe config:");
        printBytes(data);
        probeData.setIsActual(data[2] == 1);
        probeData.setDuctShape(data[3]);
        // Five little-endian floats follow at offsets 4, 8, 12, 16 and 20, the same positions
        // getAdvancedConfigurationBytes fills.
        int number = (data[4] & 0xff) | (data[5] & 0xff) << 8 | (data[6] & 0xff) << 16 | (data[7] & 0xff) << 24;
        probeData.setDuctWidthInches(Float.intBitsToFloat(number));
        number = (data[8] & 0xff) | (data[9] & 0xff) << 8 | (data[10] & 0xff) << 16 | (data[11] & 0xff) << 24;
        probeData.setDuctHeightInches(Float.intBitsToFloat(number));
        number = (data[12] & 0xff) | (data[13] & 0xff) << 8 | (data[14] & 0xff) << 16 | (data[15] & 0xff) << 24;
        probeData.setDuctRadiusInches(Float.intBitsToFloat(number));
        number = (data[16] & 0xff) | (data[17] & 0xff) << 8 | (data[18] & 0xff) << 16 | (data[19] & 0xff) << 24;
        probeData.setDuctAreaSquareInches(Float.intBitsToFloat(number));
        number = (data[20] & 0xff) | (data[21] & 0xff) << 8 | (data[22] & 0xff) << 16 | (data[23] & 0xff) << 24;
        probeData.setUserTemperature(Float.intBitsToFloat(number));

        // Correction records are five bytes each, a type byte followed by a little-endian float,
        // so the length past 24 must be a multiple of five or the last read goes out of bounds.
        for (int i = 24; i < data.length; i += 5) {
            int type = data[i];
            int correction = (data[i + 1] & 0xff) | (data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff) << 16 | (data[i + 4] & 0xff) << 24;
            // The probe's type byte is converted to an app measurement type for the model before
            // it is stored, while getAdvancedConfigurationBytes converts the other way with
            // getMeasurementTypePositionByModel.
            probeData.addCorrection(ProbeMeasurementUnit.getAppConstantForMeasurementType((byte)type, probeData.getModel()), Float.intBitsToFloat(correction));
        }

        return probeData;
    }

    /**
     * Produces the packet parseAdvancedConfig reads: a 24-byte header with length, marker, actual
     * flag, duct shape and five floats, then one 5-byte record per correction in the ProbeData's
     * map.
     */
    public static byte[] getAdvancedConfigurationBytes(ProbeData probeData, boolean setDefaultDuctCorrection) {
        byte[] data;
        if (setDefaultDuctCorrection) {
            // The array is sized before the default corrections are added below, so ten extra
            // bytes reserve two 5-byte records for types 8 and 10; e.g. three existing corrections
            // give 15 + 10 + 24 = 49 bytes.
            data = new byte[probeData.getCorrectionsOffsets().size() * 5 + 2 * 5 + 24];
        } else {
            data = new byte[probeData.getCorrectionsOffsets().size() * 5 + 24];
        }

        //Entire length
        data[0] =  (byte)data.length;
        //New probe config
        data[1] = (byte)1;
        //Is duct or actual
        data[2] = probeData.isActual()?(byte)1:(byte)0;
        //Duct configuration
        if (setDefaultDuctCorrection) {
            // Default duct mode writes only shape and area; width, height and radius stay zero
            // from array creation.
            data[3] = 2;
            //Duct Area
            byte[] areaArray = ByteBuffer.allocate(4).putFloat(144.0f).array();
            // Float bytes are reversed from ByteBuffer's big-endian order so the probe receives
            // little-endian floats, matching how parseAdvancedConfig assembles them.
            data[16] = areaArray[3];
            data[17] = areaArray[2];
            data[18] = areaArray[1];
            data[19] = areaArray[0];
        } else {
            data[3] = probeData.getDuctShape();

            //Duct width
            byte[] ductWidthArray = ByteBuffer.allocate(4).putFloat(probeData.getDuctWidthInches()).array();
            // Each duct dimension takes the same reversed four-byte float encoding at its fixed
            // header offset.
            data[4] = ductWidthArray[3];
            data[5] = ductWidthArray[2];
            data[6] = ductWidthArray[1];
            data[7] = ductWidthArray[0];
            //Duct Height
            byte[] ductHeightArray = ByteBuffer.allocate(4).putFloat(probeData.getDuctHeightInches()).array();
            data[8] = ductHeightArray[3];
            data[9] = ductHeightArray[2];
            data[10] = ductHeightArray[1];
            data[11] = ductHeightArray[0];
            //Duct radius
            byte[] ductRadiusArray = ByteBuffer.allocate(4).putFloat(probeData.getDuctRadiusInches()).array();
            data[12] = ductRadiusArray[3];
            data[13] = ductRadiusArray[2];
            data[14] = ductRadiusArray[1];
            data[15] = ductRadiusArray[0];
            //Duct area
            byte[] areaArray = ByteBuffer.allocate(4).putFloat(probeData.getDuctAreaSquareInches()).array();
            data[16] = areaArray[3];
            data[17] = areaArray[2];
            data[18] = areaArray[1];
            data[19] = areaArray[0];
        }

        //User Temp
        byte[] degreeArray = ByteBuffer.allocate(4).putFloat(probeData.getUserTemperature()).array();
        // The user temperature is written in both branches, completing the 24-byte header.
        data[20] = degreeArray[3];
        data[21] = degreeArray[2];
        data[22] = degreeArray[1];
        data[23] = degreeArray[0];


        // These corrections are added to the passed ProbeData, so the caller's correction map
        // keeps them after this call.
        if (setDefaultDuctCorrection) {
            if (probeData.hasUnit(8)) {
                probeData.addCorrection((byte) 8, 1f);
            }
            if (probeData.hasUnit(10)) {
                probeData.addCorrection((byte) 10, 1f);
            }
        }
        // Records start right after the header; each takes one type byte converted to the model's
        // position, then four reversed float bytes, so index advances by five per entry.
        int index = 24;
        for (Byte type : probeData.getCorrectionsOffsets().keySet()) {
            Float c = probeData.getCorrectionsOffsets().get(type);
            //Correction type
            data[index] = ProbeMeasurementUnit.getMeasurementTypePositionByModel(type, probeData.getModel());
            index++;
            //Correction value
            byte[] correctionArray = ByteBuffer.allocate(4).putFloat(c).array();
            data[index++] = correctionArray[3];
            data[index++] = correctionArray[2];
            data[index++] = correctionArray[1];
            data[index++] = correctionArray[0];
        }

        Log.d(TAG, "Applying adv config:");
        printBytes(data);
        return data;
    }

    /**
     * Formats with the precision chosen from the unit's measurement and unit codes.
     */
    public static String getFormattedMeasurementString(double value, ProbeMeasurementUnit unit) {
        return FloatUtils.formatNumberWithLocale(value, getPrecision(unit));
    }


    public static String getFormattedMeasurementString(double value, int type, int unit) {
        return FloatUtils.formatNumberWithLocale(value, getPrecision(type, unit));
    }

    /**
     * Rounds to the same number of decimals the formatter uses, e.g. 12.3456 with measurement 2
     * and unit 3 gives precision 1, 10, Math.round(123.456) = 123 and 12.3.
     */
    public static double getRoundedMeasurement(double value, int measureCode, int uomCode) {
        double precision = Math.pow(10, getPrecision(measureCode, uomCode));
        // Math.round returns a long, and dividing it by the double precision keeps the division in
        // floating point.
        return (Math.round(value * precision) / precision);
    }

    /**
     * Same rounding with an explicit decimal count, e.g. 2.675 at precision 2 gives
     * Math.round(267.5) = 268 and 2.68.
     */
    public static double getRoundedValue(double targetValue, int precision) {
        double divisor = Math.pow(10, precision);
        return (Math.round(targetValue * divisor) / divisor);
    }

    public static int getPrecision(ProbeMeasurementUnit unit) {
        return getPrecision(unit.getMeasurementCode(),unit.getUnitCode());
    }

    /**
     * Measurement code 5 has its own unit table and otherwise falls back on 5 decimals; every
     * other measurement is decided by the unit code alone.
     */
    public static int getPrecision(int measureCode, int uomCode) {
        switch (measureCode) {
            // For code 5, units 9, 11 and 12 give 2 decimals where the general table gives 4, and
            // units 6, 8, 10 and 14 give 1 where it gives 3.
            case 5://BPress
                switch (uomCode) {
                    case 9:
                    case 11:
                    case 12:
                        return 2;
                    case 6:
                    case 8:
                    case 10:
                    case 14:
                        return 1;
                }
                return 5;
        }
        // Worked case: measurement 4 with unit 9 skips the first switch and gets 4 decimals here.
        switch (uomCode) {
            case 1:
                return 0;
            case 2:
            case 13:
            case 15:
            case 17:
            case 18:
                return 2;
            case 3:
            case 4:
            case 5:
            case 7:
                return 1;
            case 6:
            case 8:
            case 10:
            case 14:
                return 3;
            case 9:
            case 11:
            case 12:
                return 4;
        }
        // Any unit code not listed, including 16, gets 5 decimals.
        return 5;
    }

    /**
     * @param data byte array from BLE device
     * @return true if short click, false otherwise
     */
    public static boolean isSaveButtonShortClicked(byte[] data) {
        // Byte 3 of the packet carries the press kind; 1 is treated as a short click and any
        // shorter packet as no click.
        return data.length>3 && data[3]==1;
    }

    /**
     * @param data byte array from BLE device
     * @return true if long click, false otherwise
     */
    public static boolean isSaveButtonLongClicked(byte[] data) {
        // Uses the same byte 3 as isSaveButtonShortClicked, with 2 meaning a long click, so both
        // can't be true for one packet.
        return data.length>3 && data[3]==2;
    }

    /**
     * Type 8 depends on the model and calls equals on it, so model must not be null for that type;
     * 9 and 10 always allow a correction and every other type never does.
     */
    public static boolean canHaveCorrection(byte type, String model) {
        switch (type) {
            case 8:
                return !model.equals("AP800");
            case 9:
            case 10:
                return true;
        }
        return false;
    }

    /**
     * Only measurement codes 2, 3 and 5 accept an offset; every other code returns false.
     */
    public static boolean canHaveOffset(byte measurementCode) {
        switch (measurementCode) {
            case 2:
            case 3:
            case 5:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param data byte array from BLE device
     * @return a date instance if success, null otherwise
     */
    @Nullable
    public static Date parseDateFromProbe(byte[] data) {
        // Stays null when the packet is too short, which is the documented failure result.
        Date date = null;
        Log.d(TAG, "Parsing date from probe:");
        printBytes(data);
        // Byte 0 is skipped, so this layout is the six fields of getTimestampBytes shifted by one
        // byte.
        if (data.length >= 7) {
            date = new Date();


            // The deprecated Date setters overwrite the fields of a Date created at the current
            // time, and its milliseconds are left as they were.
            date.setSeconds(data[1]);
            date.setMinutes(data[2]);
            date.setHours(data[3]);
            date.setDate(data[4]);
            // The probe sends a one-based month, while Date months are zero-based.
            date.setMonth(data[5]-1);
            // setYear counts from 1900 and the probe sends only the two-digit year written by
            // getTimestampBytes, so 100 is added back.
            date.setYear(data[6]+100);
        } else {
            Log.e(TAG, "Invalid date received with length: "+data.length);
        }

        return date;
    }

    public static byte[] getProbeLanguagePackageBytes(Context ctx) {
        // The language_code resource must be a decimal integer, or Integer.parseInt throws
        // NumberFormatException.
        int version = Integer.parseInt(ctx.getString(R.string.language_code));
        byte[] versionBytes = ByteBuffer.allocate(4).putInt(version).array();
        byte[] data = new byte[4];
        data[0] = (byte)0x14;
        data[1] = (byte) 1;
        // Only the low 16 bits of the code are sent, low byte first, after the two fixed header
        // bytes.
        data[2]=versionBytes[3];
        data[3]=versionBytes[2];
        Log.e(TAG, "LANGUAGE DATA TO PROBE:");
        printBytes(data);
        return data;
    }
}
