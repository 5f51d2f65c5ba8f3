/*
 * Decides whether a user's latest test can be reused or whether a new test ID must be created.
 * mustCreateNewTestId returns true when the user has no test. It reuses a test that has no
 * samples. For any other test it runs its checks in turn: the logging mode, the logging settings
 * stored for the user, the connected probes against the test's probes, and the selected
 * measurements against those stored for the test. The first check that finds a change logs its
 * reason and ends the decision. Each check reads the database through adapters built from the
 * given Context.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.data.databaseAdapters.LoggingSettingDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.models.LoggingSetting;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class TestComparator {

    private static final String TAG = "TestComparator";

    /**
     * Returns true when a new test ID is needed. currentTestProbes is used only through its
     * values, and currentMeasurements holds one list of measurements per probe. Example: a latest
     * test with 0 samples returns false whatever the probes or settings are, while a test in mode
     * 2 with 1 sample returns true before any other comparison runs.
     */
    public static boolean mustCreateNewTestId(final Context context, final int userId, final Test latestTestForUser,
                                              final List<ProbeData> connectedProbes,
                                              final Map<String, Probe> currentTestProbes,
                                              final Map<String, List<Measurement>> currentMeasurements) {

        // Stays false on the reuse paths: a blank test, or a non-blank test where every comparison
        // below found no change.
        boolean shouldCreateNewTestId = false;

        // Create a new test ID if there isn't any.
        if (latestTestForUser == null) {
            shouldCreateNewTestId = true;
            Log.d(TAG, "Creating new Test id, because user doesn't have any test");
        } else {

            // First, find if Test is blank
            SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(context);
            // The sample count decides whether the test is blank; a blank test has no recorded
            // data, so it can take on the current settings without a new ID.
            int sampleCount = sampleDatabaseAdapter.findSampleCountByTestId(latestTestForUser.getId());

            // Second, a blank test can be reused, otherwise compare it with the current state
            if (sampleCount > 0) {

                // 2 is the continuous logging mode
                if (latestTestForUser.getLoggingMode() == 2) {
                    Log.d(TAG, "Creating new Test id, because continuous logging test is not blank");
                    // Returning here skips the settings, probe and measurement checks, so a
                    // non-blank continuous test is never reused even when nothing changed.
                    return true;
                }

                // 1. Any of the logging settings have changed?
                if (areLoggingSettingsChanged(context, userId, latestTestForUser)) {
                    return true;
                }

                // 2. Any probe has been disconnected, a new one has been connected or probe settings have changed?
                if (areConnectedProbesChanged(connectedProbes, new ArrayList<>(currentTestProbes.values()))) {
                    // The map's values are put into a new list because areConnectedProbesChanged
                    // takes a List of the test's probes.
                    return true;
                }

                // 3. Any measurements have been changed?
                if (areSelectedMeasurementsChanged(context, currentMeasurements, latestTestForUser.getId())) {
                    return true;
                }
            }
        }

        return shouldCreateNewTestId;
    }

    /**
     * Compares the test with the LoggingSetting stored for userId. If findByUserId returns null,
     * the call on settings throws a NullPointerException, so a setting row is expected for the
     * user.
     */
    private static boolean areLoggingSettingsChanged(final Context context, final int userId, final Test latestTestForUser) {
        boolean loggingModeChanged = false;
        LoggingSetting settings = new LoggingSettingDatabaseAdapter(context).findByUserId(userId);

        if (latestTestForUser.getLoggingMode() != settings.getLoggingMode()) {
            Log.d(TAG, "Creating new Test id, because logging modes are not the same");
            loggingModeChanged = true;
        } else if (latestTestForUser.getLoggingMode() == 2 &&
                latestTestForUser.getSampleIntervalSeconds() != settings.getSamplingIntervalContinuousSeconds()) {
            //the sampling interval and test length has been changed in Continuous Logging mode
            Log.d(TAG, "Creating new Test id, because the sampling interval and test length has been changed in Continuous Logging mode");
            // Example: the test and the settings are both in mode 2, the test interval is 5 s and
            // the settings interval is 10 s, so this branch returns true. In any other mode the
            // interval is not compared.
            loggingModeChanged = true;
        }
        return loggingModeChanged;
    }

    /**
     * Returns true when the counts differ, when a test probe's serial has no match among the
     * connected probes, or when a matched probe's settings differ from its connected data. Each
     * test probe is found by a linear scan of the connected list. Example: two test probes against
     * three connected ones gives true at once; two empty lists give false.
     */
    private static boolean areConnectedProbesChanged(final List<ProbeData> connectedProbes, final List<Probe> currentTestProbes) {
        boolean connectedProbesChanged = false;

        // 1. Find probe sizes
        if (currentTestProbes.size() == connectedProbes.size()) {

            // 2. Check the test probes are among the connected probes, if not return true
            for (Probe probe : currentTestProbes) {
                // Reset for each test probe and set only when a connected probe with the same
                // serial is found.
                boolean probeExists = false;
                for (ProbeData connectedProbe : connectedProbes) {

                    // Serials are matched with String.equals, so matching is exact and
                    // case-sensitive, and a null test-probe serial throws.
                    if (probe.getProbeSerial().equals(connectedProbe.getSerialNumber())) {
                        probeExists = true;

                        // 2.1. Compare the settings
                        if (probe.getAirDensityTypeId() != connectedProbe.getAirDensityType()) {
                            Log.d(TAG, "Creating new test id, because " +
                                    probe.getAlias() +"-"+probe.getProbeSerial() +
                                    " air density type has been changed");
                            return true;
                        }

                        if (probe.getActualTemperatureFahrenheit() != connectedProbe.getUserTemperature()) {
                            Log.d(TAG, "Creating new test id, because " +
                                        probe.getAlias() +"-"+probe.getProbeSerial() +
                                    " actual temperature has been changed");
                            return true;
                        }

                        if (probe.getTimeConstantSeconds() != connectedProbe.getTimeConst()) {
                            Log.d(TAG, "Creating new test id, because " +
                                    probe.getAlias() + "-" + probe.getProbeSerial() +
                                    " time constant has been changed");
                            return true;
                        }

                        // correction ids: 8 flow, 10 pitot velocity, 2 temperature, 3 humidity, 5 bar pressure
                        if ((probe.getFlowCorrection() != connectedProbe.getCorrection((byte) 8)) ||
                                (probe.getPitotVelocityCorrection() != connectedProbe.getCorrection((byte) 10)) ||
                                (probe.getTemperatureOffsetFahrenheit() != connectedProbe.getCorrection((byte) 2)) ||
                                (probe.getRelativeHumidityOffsetPercentage() != connectedProbe.getCorrection((byte) 3)) ||
                                (probe.getBarPressureOffsetInH2O() != connectedProbe.getCorrection((byte) 5))) {
                            Log.d(TAG, "Creating new test id, because " +
                                    probe.getAlias() +"-"+probe.getProbeSerial() +
                                    " corrections/offsets has been changed");
                            return true;
                        }
                        // The duct type is compared before the shape dimensions, so the dimension
                        // checks below only run when both sides have the same duct type.
                        if (probe.getDuctType() != connectedProbe.getDuctShape()) {
                            Log.d(TAG, "Creating new test id, because " +
                                    probe.getAlias() +"-"+probe.getProbeSerial() +
                                    " duct type has been changed");
                            return true;
                        }
                        // Only the dimensions that apply to the duct type are compared: type 0 by
                        // radius, type 2 by area and type 1 by width and height, as the log
                        // messages say. Other dimensions may differ without forcing a new ID.
                        if (probe.getDuctType() == 0 && probe.getDuctRadiusInches()
                                != connectedProbe.getDuctRadiusInches()) {
                            Log.d(TAG, "Creating new test id, because " +
                                    probe.getAlias() +"-"+probe.getProbeSerial() +
                                    " duct circular shape property has been changed");
                            return true;
                        }
                        if (probe.getDuctType() == 2 && probe.getDuctAreaSquareInches()
                                != connectedProbe.getDuctAreaSquareInches()) {
                            Log.d(TAG, "Creating new test id, because " +
                                    probe.getAlias() +"-"+probe.getProbeSerial() +
                                    " duct area shape property has been changed");
                            return true;
                        }
                        if (probe.getDuctType() == 1
                                && (probe.getDuctWidthInches() != connectedProbe.getDuctWidthInches()
                                || probe.getDuctHeightInches() != connectedProbe.getDuctHeightInches())) {
                            Log.d(TAG, "Creating new test id, because " +
                                    probe.getAlias() +"-"+probe.getProbeSerial() +
                                    " duct rectangle shape properties has been changed");
                            return true;
                        }
                        // The first matching connected probe ends the inner scan; if no setting
                        // differs, the outer loop moves on to the next test probe.
                        break;
                    }
                }

                // A test probe that is not connected any more means the probe set has changed
                if (!probeExists) {
                    Log.d(TAG, "Creating new test id, because there are different probes in this test");
                    // The counts are equal, so a missing test probe also means some connected
                    // probe is not part of the test.
                    return true;
                }
            }
        } else {
            Log.d(TAG, "Creating new test id, because connected probes size is different than the probes of the current Test");
            // else the probe size is different than the current probe size
            connectedProbesChanged = true;
        }

        return connectedProbesChanged;
    }

    /**
     * Returns true when nothing is selected at all. For probes stored with the test, it also
     * returns true when the selected count, a measurement type or a unit differs. The stored data
     * maps a probe ID to a SparseIntArray from measurement type to unit code.
     */
    private static boolean areSelectedMeasurementsChanged(final Context context, final Map<String, List<Measurement>> currentMeasurements,
                                                          final int currentTestId) {

        boolean measurementsChanged = false;
        MeasurementDatabaseAdapter measurementDatabaseAdapter = new MeasurementDatabaseAdapter(context);
        HashMap<Integer, SparseIntArray> testMeasurementUnitMap = measurementDatabaseAdapter.findMeasurementsUnitMapByTestId(currentTestId);
        boolean logging = false;

        // if zero measurements are selected then return true and create a new test Id
        for (Map.Entry<String, List<Measurement>> entry : currentMeasurements.entrySet()) {
            // Becomes true once any probe's list is non-empty and stays true; the loop still
            // visits every entry.
            if (logging || entry.getValue().size() > 0) {
                logging = true;
            }
        }

        if (!logging) {
            Log.d(TAG, "No measurements were selected for logging. Creating new test Id, because there are some samples in the current test");
            // The caller only gets here when the test already holds samples, so a test with no
            // selected measurements cannot be reused.
            measurementsChanged = true;
        } else {

            // else make comparisons
            if (testMeasurementUnitMap != null && testMeasurementUnitMap.size() > 0) {
                for (List<Measurement> measurementsByProbe : currentMeasurements.values()) {

                    // if measurement has been added or removed
                    if (!measurementsByProbe.isEmpty() && measurementsByProbe.get(0) != null) {
                        // The probe ID of the list's first element is used for the whole list.
                        // Lists whose probe is absent from the stored map are skipped by both the
                        // count check and the unit check below.
                        boolean probeExistedInDb = testMeasurementUnitMap.containsKey(measurementsByProbe.get(0).getProbeId());
                        // Example: 3 selected measurements for a probe stored with 2 types returns
                        // true before any unit is compared.
                        if (probeExistedInDb && measurementsByProbe.size() != testMeasurementUnitMap.get(measurementsByProbe.get(0).getProbeId()).size()) {
                            Log.d(TAG, "Creating new test Id, because measurements counts are different");
                            return true;
                        }
                    }

                    for (Measurement measurement : measurementsByProbe) {
                        if (testMeasurementUnitMap.containsKey(measurement.getProbeId())) {
                            // Integer.MIN_VALUE is the default returned for a type missing from
                            // the probe's stored array, which marks a newly selected measurement
                            // type.
                            int unit = testMeasurementUnitMap.get(measurement.getProbeId()).get(measurement.getMeasurementType(), Integer.MIN_VALUE);

                            if (unit == Integer.MIN_VALUE) {
                                Log.d(TAG, "Creating new Test Id, because Test Measurement has been changed");
                                return true;
                            } else if (unit != measurement.getUnitType()) {
                                // Example: stored unit 4 for a type but selected unit 5 returns
                                // true; the log names both units through MeasurementUtils.
                                Log.d(TAG, "Creating new Test Id, because " + MeasurementUtils.getMeasurementTypeName(measurement.getMeasurementType(), context, null) +
                                        " unit " + MeasurementUtils.getMeasurementUnitFromCode(unit, context) +
                                        " has been changed to " + MeasurementUtils.getMeasurementUnitFromCode(measurement.getUnitType(), context));
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // False here means every stored-probe comparison matched, or the test had no stored
        // measurements to compare.
        return measurementsChanged;
    }
}
