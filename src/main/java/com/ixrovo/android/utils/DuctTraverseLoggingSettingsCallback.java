package com.ixrovo.android.utils;

import android.os.Bundle;

import com.ixrovo.android.cmn.ProbeData;

/**
 * Callbacks through which the duct traverse logging settings setup UI passes data on.
 */
public interface DuctTraverseLoggingSettingsCallback {
    void onPrimaryMeasurementChanged(ProbeData probeData);

    void onOptionsNext(Bundle bundle);

    void onRemoveProbeRelatedSettingsFragment();

    void onProbeDisconnect();

    void onStartCorrectionsAndOffset(ProbeData probeData);

    void onStartPrimaryMeasurement(ProbeData probeData);
}
