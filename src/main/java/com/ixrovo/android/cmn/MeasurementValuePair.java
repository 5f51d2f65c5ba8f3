package com.ixrovo.android.cmn;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the values of one measurement packet, which the probe sends in two halves on two
 * characteristics, until both halves have arrived. index is the packet's measurement count.
 */
public class MeasurementValuePair {

    /**
     * True when the packet comes in two halves, so both must be set before the values are whole.
     */
    private final boolean twoHalves;
    private final int index;
    private List<Float> firstValues;
    private List<Float> secondValues;

    public MeasurementValuePair(boolean twoHalves, int index) {
        this.twoHalves = twoHalves;
        this.index = index;
    }

    public void setFirstValues(List<Float> firstValues) {
        this.firstValues = firstValues;
    }

    public void setSecondValues(List<Float> secondValues) {
        this.secondValues = secondValues;
    }

    /**
     * The first half followed by the second, or null while a needed half is missing.
     */
    public List<Float> getAllValues() {
        if (firstValues == null || (twoHalves && secondValues == null)) {
            return null;
        }
        List<Float> allValues = new ArrayList<>(firstValues);
        if (secondValues != null) {
            allValues.addAll(secondValues);
        }
        return allValues;
    }
}
