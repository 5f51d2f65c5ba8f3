/*
 * Integer codes for measurement types, plus lazily built lists of selectable types whose positions
 * act as indexes. indexOfMeasurementType maps the pitot variants onto the positions of their base
 * types. getPrimaryMeasurementType reads the unit at a probe's primary position to get its type
 * code.
 */
package com.ixrovo.android;

import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;

import java.util.ArrayList;
import java.util.List;

public class MeasurementTypes
{
    public static final int NO_MEASUREMENT_TYPE = -1;
    public static final int AIR_VELOCITY = 1;
    public static final int TEMPERATURE = 2;
    public static final int RELATIVE_HUMIDITY = 3;
    public static final int DP = 4;
    public static final int BAR_PRESSURE = 5;
    public static final int DEWPOINT = 6;
    public static final int WETBULB = 7;
    public static final int FLOW = 8;
    public static final int PITOT_FLOW = 9;
    public static final int PITOT_VELOCITY = 10;

    /**
     * DIMENSION and AREA are in neither list, so indexOfMeasurementType returns -1 for them.
     */
    public static final int DIMENSION = 101;
    public static final int AREA = 102;

    /** All measurement types that can be selected */
    private static List<Integer> types;

    private static List<Integer> allMeasurementTypes;

    /**
     * Built on the first call and then shared. Order matters because callers receive positions
     * from indexOfMeasurementType, for example AIR_VELOCITY at 0, FLOW at 5 and PITOT_VELOCITY at
     * 9. The cached list itself is returned, so changes made by a caller show up in every later
     * call.
     */
    public static List<Integer> getAllTypes()
    {
        if (types == null)
        {
            types = new ArrayList<Integer>();
            types.add(Integer.valueOf(AIR_VELOCITY));
            types.add(Integer.valueOf(TEMPERATURE));
            types.add(Integer.valueOf(RELATIVE_HUMIDITY));
            types.add(Integer.valueOf(DP));
            types.add(Integer.valueOf(BAR_PRESSURE));
            types.add(Integer.valueOf(FLOW));
            types.add(Integer.valueOf(DEWPOINT));
            types.add(Integer.valueOf(WETBULB));
            types.add(Integer.valueOf(PITOT_FLOW));
            types.add(Integer.valueOf(PITOT_VELOCITY));
        }

        return types;
    }

    /**
     * Same order as getAllTypes without the two pitot types, so indexes 0 to 7 agree between the
     * two lists.
     */
    public static List<Integer> getBasicMeasurementTypes()
    {
        if (allMeasurementTypes == null)
        {
            allMeasurementTypes = new ArrayList<Integer>();
            allMeasurementTypes.add(Integer.valueOf(AIR_VELOCITY));
            allMeasurementTypes.add(Integer.valueOf(TEMPERATURE));
            allMeasurementTypes.add(Integer.valueOf(RELATIVE_HUMIDITY));
            allMeasurementTypes.add(Integer.valueOf(DP));
            allMeasurementTypes.add(Integer.valueOf(BAR_PRESSURE));
            allMeasurementTypes.add(Integer.valueOf(FLOW));
            allMeasurementTypes.add(Integer.valueOf(DEWPOINT));
            allMeasurementTypes.add(Integer.valueOf(WETBULB));
        }

        return allMeasurementTypes;
    }

    public static int indexOfMeasurementType(int type)
    {
        // Pitot variants share the slot of their base type: PITOT_VELOCITY (10) yields 0 and
        // PITOT_FLOW (9) yields 5, so the entries at 8 and 9 are never returned.
        if (type == PITOT_VELOCITY)
        {
            return getAllTypes().indexOf(MeasurementTypes.AIR_VELOCITY);
        }
        else if (type == PITOT_FLOW)
        {
            return getAllTypes().indexOf(MeasurementTypes.FLOW);
        }
        else
        {
            // List.indexOf takes an Object, so the int is boxed to Integer and matched by value;
            // an unknown type gives -1.
            return getAllTypes().indexOf(type);
        }
    }

    public static int getPrimaryMeasurementType(ProbeData probe)
    {
        int primPosition = probe.getPrimaryMeasurementPosition();
        ProbeMeasurementUnit primUnit = probe.getUnit(primPosition);
        // -1 equals NO_MEASUREMENT_TYPE and is returned when the probe has no unit at its primary
        // position.
        if (primUnit == null)
        {
            return -1;
        }
        else
        {
            // The unit's measurement code is cast to int to serve as the type code.
            return (int) primUnit.getMeasurementCode();
        }
    }
}
