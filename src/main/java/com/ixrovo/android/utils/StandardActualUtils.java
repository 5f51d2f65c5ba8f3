/*
 * Applies a standard/actual setting to the probes held by ProbeHolder, and builds a default
 * setting for a user.
 */
package com.ixrovo.android.utils;

import android.support.annotation.NonNull;

import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.models.StandardActualSetting;

import java.util.ArrayList;
import java.util.List;

public class StandardActualUtils {

    public static final float DEFAULT_VALUE_FOR_ACTUAL_TEMPERATURE_IN_F = 70f;

    /**
     * Each probe returned by ProbeHolder.getProbes() is changed in place: its actual flag is set,
     * and its user temperature is set to the setting's value cast to float. The same probe objects
     * are returned in a new list, which is empty when there are no probes.
     */
    @NonNull
    public static List<ProbeData> applyStandardActualSetting(StandardActualSetting standardActualSetting) {
        List<ProbeData> probesToBeApplied = new ArrayList<>();
        for (ProbeData probe : ProbeHolder.getProbes()) {
            boolean isActual = standardActualSetting.isActual();
            probe.setIsActual(isActual);
            probe.setUserTemperature((float) standardActualSetting.getTemperature());
            probesToBeApplied.add(probe);
        }
        return probesToBeApplied;
    }

    /**
     * Default setting for the user, with standard/actual value 10 and a temperature of 70 °F.
     */
    public static StandardActualSetting buildDefaultStandardActualSetting(int userId) {
        StandardActualSetting standardActualSetting = new StandardActualSetting();
        standardActualSetting.setUserId(userId);
        standardActualSetting.setStandardActual(10);
        standardActualSetting.setTemperature(DEFAULT_VALUE_FOR_ACTUAL_TEMPERATURE_IN_F);
        return standardActualSetting;
    }
}
