/*
 * Byte unit codes for each measurement type, the units each type allows, and default units chosen
 * by locale. getMeasurementUnitsForType lazily builds one map from type code to unit list.
 * getDefaultUnitForType picks imperial defaults for the US locale and SI defaults otherwise. Codes
 * overlap across groups: 3 and 4 are Celsius and Fahrenheit for temperature, dew point and wet
 * bulb alike, and 0 to 3 serve both dimension and area. A code therefore has meaning only together
 * with its type.
 */
package com.ixrovo.android;

import static com.ixrovo.android.MeasurementTypes.AIR_VELOCITY;
import static com.ixrovo.android.MeasurementTypes.BAR_PRESSURE;
import static com.ixrovo.android.MeasurementTypes.DEWPOINT;
import static com.ixrovo.android.MeasurementTypes.DP;
import static com.ixrovo.android.MeasurementTypes.FLOW;
import static com.ixrovo.android.MeasurementTypes.PITOT_FLOW;
import static com.ixrovo.android.MeasurementTypes.PITOT_VELOCITY;
import static com.ixrovo.android.MeasurementTypes.RELATIVE_HUMIDITY;
import static com.ixrovo.android.MeasurementTypes.TEMPERATURE;
import static com.ixrovo.android.MeasurementTypes.WETBULB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MeasurementUnits
{
    //measurements units
    public static final byte UNIT_FLAG_NO_FLAG = -1;
    /**
     * The standard/actual flag, with -1 meaning no flag; getDefaultStandardActualFlag returns one
     * of these values.
     */
    public static final byte UNIT_FLAG_STANDARD = 1;
    public static final byte UNIT_FLAG_ACTUAL = 2;
    //Velocity measurements units
    public static final byte VELOCITY_FT_MIN = 1;
    public static final byte VELOCITY_M_SEC = 2;
    //Dimension Measurement units
    public static final byte DIMENSION_MM = 0;
    public static final byte DIMENSION_M = 1;
    public static final byte DIMENSION_IN = 2;
    public static final byte DIMENSION_FT = 3;
    //Area Measurement units
    public static final byte AREA_SQUARE_MM = 0;
    public static final byte AREA_SQUARE_M = 1;
    public static final byte AREA_SQUARE_IN = 2; //sq. inch
    public static final byte AREA_SQUARE_FT = 3; //sq. feet
    //Relative Humidity Measurement units
    public static final byte RH = 5;
    //Pressure Differential Measurement units
    public static final byte DP_INH2O = 6; //inH2O
    /**
     * Pressure codes 6 to 14 serve both differential and barometric pressure; each type's allowed
     * list decides which codes appear.
     */
    public static final byte DP_PA = 7;//Pa
    public static final byte DP_HPA = 8; // hPa
    public static final byte DP_KPA = 9; // kPa
    public static final byte DP_MMHG = 10;// mmHG
    public static final byte DP_CMHG = 11; //Cmhg
    public static final byte DP_INHG = 12;//inHg
    public static final byte DP_MMH2O = 13; // mm water also called mm H2O
    public static final byte DP_CMH2O = 14; //cmH2O
    //Temperature Measurement units
    public static final byte TEMP_F = 4;
    public static final byte TEMP_C = 3;
    //Dew point Measurement units
    public static final byte DEWPOINT_F = 4;
    public static final byte DEWPOINT_C = 3;
    /**
     * The same -1 as UNIT_FLAG_NO_FLAG; both default-unit methods return it for types they do not
     * handle.
     */
    public static final byte NO_MEASUREMENT_UNIT = -1;
    //Wet bulb Measurement units
    public static final byte WETBULB_F = 4;
    public static final byte WETBULB_C = 3;
    // flow rate
    public static final byte FLOW_FT3_MIN = 15;
    public static final byte FLOW_M3_PER_SEC = 16;
    public static final byte FLOW_M3_PER_HOUR = 17;
    public static final byte FLOW_LITERS_PER_SEC = 18;

    /**
     * Maps a type code, narrowed to byte, to that type's list of allowed unit codes.
     */
    private static HashMap<Byte, List> allMeasurementUnits;

    /***
     * Get the units allowed for a particular measurement type
     */
    public static List<Byte> getMeasurementUnitsForType(Byte measurementType)
    {
        // Built on the first lookup only. The same list instances are returned on every later
        // call, so a caller that modifies one changes it for all callers.
        if (allMeasurementUnits == null)
        {
            allMeasurementUnits = new HashMap<Byte, List>();
            List<Byte> units;

            units = new ArrayList<Byte>();
            units.add(VELOCITY_FT_MIN);
            units.add(VELOCITY_M_SEC);
            // Type codes here run from 1 to 10, so narrowing them to byte keeps their values.
            allMeasurementUnits.put(Byte.valueOf((byte) AIR_VELOCITY), units);//air velocity

            units = new ArrayList<Byte>();
            units.add(TEMP_F);
            units.add(TEMP_C);
            allMeasurementUnits.put(Byte.valueOf((byte) TEMPERATURE), units);//temperature

            units = new ArrayList<Byte>();
            units.add(RH);
            allMeasurementUnits.put(Byte.valueOf((byte) RELATIVE_HUMIDITY), units);//rH

            // Callers receive units in this listing order, inH2O then inHg, not in numeric code
            // order.
            units = new ArrayList<Byte>();
            units.add(DP_INH2O);
            units.add(DP_INHG);
            units.add(DP_PA);
            units.add(DP_HPA);
            units.add(DP_KPA);
            units.add(DP_MMHG);
            units.add(DP_CMHG);
            units.add(DP_MMH2O);
            units.add(DP_CMH2O);
            allMeasurementUnits.put(Byte.valueOf((byte) DP), units); //DIFFERENTIAL PRESSURE

            // Barometric pressure allows seven of the nine pressure units; Pa and mm H2O are left
            // out.
            units = new ArrayList<Byte>();
            units.add(DP_INHG);
            units.add(DP_INH2O);
            units.add(DP_KPA);
            units.add(DP_HPA);
            units.add(DP_MMHG);
            units.add(DP_CMHG);
            units.add(DP_CMH2O);
            allMeasurementUnits.put(Byte.valueOf((byte) BAR_PRESSURE), units);  //BAROMETRIC PRESSURE

            units = new ArrayList<Byte>();
            units.add(FLOW_FT3_MIN);
            units.add(FLOW_M3_PER_SEC);
            units.add(FLOW_M3_PER_HOUR);
            units.add(FLOW_LITERS_PER_SEC);
            allMeasurementUnits.put(Byte.valueOf((byte) FLOW), units);  //Flow

            units = new ArrayList<Byte>();
            units.add(DEWPOINT_F);
            units.add(DEWPOINT_C);
            allMeasurementUnits.put(Byte.valueOf((byte) DEWPOINT), units); //dewpoint

            units = new ArrayList<Byte>();
            units.add(WETBULB_F);
            units.add(WETBULB_C);
            allMeasurementUnits.put(Byte.valueOf((byte) WETBULB), units); //wetbulb

            // Same four units as FLOW, but with L/s ahead of the m³ units.
            units = new ArrayList<Byte>();
            units.add(FLOW_FT3_MIN);
            units.add(FLOW_LITERS_PER_SEC);
            units.add(FLOW_M3_PER_HOUR);
            units.add(FLOW_M3_PER_SEC);
            allMeasurementUnits.put(Byte.valueOf((byte) PITOT_FLOW), units);//pitot flow

            units = new ArrayList<Byte>();
            units.add(VELOCITY_FT_MIN);
            units.add(VELOCITY_M_SEC);
            allMeasurementUnits.put(Byte.valueOf((byte) PITOT_VELOCITY), units);//pitot velocity
        }
        // The key must be a Byte, so an int type code has to be narrowed first; a type with no
        // entry, such as DIMENSION or AREA, gives null.
        return allMeasurementUnits.get(measurementType);
    }

    public static int getDefaultUnitForType(int measType, Locale currentLocale)
    {
        // Locale.US prints as "en_US", so only an exact match, ignoring case, gets imperial units;
        // en_GB, or a US locale with a variant appended, falls through to SI.
        if (currentLocale.toString().equalsIgnoreCase(Locale.US.toString()))
        {
            return getDefaultUnitImperial(measType);
        }

        return getDefaultUnitSI(measType);
    }

    private static int getDefaultUnitImperial(int measType)
    {
        int answer;

        // For example, TEMPERATURE (2) gives TEMP_F (4) and BAR_PRESSURE (5) gives DP_INHG (12).
        switch (measType)
        {
            case AIR_VELOCITY:
            // Each pitot type gets the default of its base type; PITOT_FLOW matches FLOW further
            // down.
            case PITOT_VELOCITY:
                answer = VELOCITY_FT_MIN;
                break;
            case TEMPERATURE:
                answer = TEMP_F;
                break;
            case RELATIVE_HUMIDITY:
                answer = RH;
                break;
            case DP:
                answer = DP_INH2O;
                break;
            case BAR_PRESSURE:
                answer = DP_INHG;
                break;
            case DEWPOINT:
                answer = DEWPOINT_F;
                break;
            case WETBULB:
                answer = WETBULB_F;
                break;
            case FLOW:
                answer = FLOW_FT3_MIN;
                break;
            case PITOT_FLOW:
                answer = FLOW_FT3_MIN;
                break;

            default:
                // DIMENSION, AREA, NO_MEASUREMENT_TYPE and any other code end here with -1.
                answer = NO_MEASUREMENT_UNIT;
                break;
        }

        return answer;
    }

    private static int getDefaultUnitSI(int measType)
    {
        int answer;

        // For example, DP (4) gives DP_PA (7), BAR_PRESSURE gives DP_KPA (9) and FLOW gives
        // FLOW_M3_PER_SEC (16).
        switch (measType)
        {
            case AIR_VELOCITY:
            case PITOT_VELOCITY:
                answer = VELOCITY_M_SEC;
                break;
            case TEMPERATURE:
                answer = TEMP_C;
                break;
            case RELATIVE_HUMIDITY:
                answer = RH;
                break;
            case DP:
                answer = DP_PA;
                break;
            case BAR_PRESSURE:
                answer = DP_KPA;
                break;
            case DEWPOINT:
                answer = DEWPOINT_C;
                break;
            case WETBULB:
                answer = WETBULB_C;
                break;
            case FLOW:
                answer = FLOW_M3_PER_SEC;
                break;
            case PITOT_FLOW:
                answer = FLOW_M3_PER_SEC;
                break;

            default:
                answer = NO_MEASUREMENT_UNIT;
                break;
        }

        return answer;
    }
    
    /**
     * Only AIR_VELOCITY and FLOW default to the standard flag; every other type, including both
     * pitot types, gets UNIT_FLAG_NO_FLAG, widened from byte to int.
     */
    public static int getDefaultStandardActualFlag(int measurementType)
    {
        switch (measurementType)
        {
            case AIR_VELOCITY:
                 return UNIT_FLAG_STANDARD;
            case FLOW:
                return UNIT_FLAG_STANDARD;
            default:
                return UNIT_FLAG_NO_FLAG;
        }
    }
}
