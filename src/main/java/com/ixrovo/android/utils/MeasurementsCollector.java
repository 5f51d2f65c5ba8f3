/*
 * Turns a stream of timed probe readings into one averaged measurement set per sampling interval
 * and hands each set to a SampleWriter. The first collectMeasurements call anchors the logging
 * window. Each later call shifts the timestamp by a small clock offset and files the readings of
 * every selected measurement under the sample the timestamp falls in. On a sample's last second it
 * averages them and writes the sample. In manual mode the window lasts one interval and is reset
 * after each sample, and a listener can receive the averages.
 */
package com.ixrovo.android.utils;

import android.util.Log;

import com.ixrovo.android.TSIApplication;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.models.LoggingSetting;
import com.ixrovo.android.models.Measurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MeasurementsCollector {

    /**
     * Receives a finished sample's averaged measurements; it is called only in manual mode with
     * view-before-save enabled.
     */
    public interface CollectorListener {
        void onViewBeforeSaveMeasurementsReady(ProbeData probeData, List<Measurement> oldMeasurements);
    }

    private static final String TAG = "MeasurementsCollector";
    /**
     * Samples at most this many behind the current one stay in memory; older unfinished ones are
     * dropped.
     */
    private static final int MAX_MEASUREMENTS_COLLECTIONS_IN_MEMORY = 20;

    private final HashMap<Integer, List<MeasurementSimple>> collectedMeasurements;
    private LoggingSetting loggingSetting;
    /**
     * Zero means no window is anchored yet; the next collectMeasurements call then sets start, end
     * and offset from its arguments.
     */
    private long loggingStartMillis;
    private long loggingEndMillis;
    private long offsetMillis;
    private SampleWriter sampleWriter;
    private CollectorListener listener;
    private List<Measurement> selectedMeasurements;

    public MeasurementsCollector(CollectorListener listener, SampleWriter sampleWriter,
            LoggingSetting loggingSetting, List<Measurement> selectedMeasurements) {
        this.listener = listener;
        this.loggingSetting = loggingSetting;
        this.selectedMeasurements = selectedMeasurements;
        this.sampleWriter = sampleWriter;
        collectedMeasurements = new HashMap<Integer, List<MeasurementSimple>>();
        this.loggingStartMillis = 0;
        this.loggingEndMillis = 0;
        this.offsetMillis = 0;
    }

    public void collectMeasurements(ProbeData probeData, long loggingStartTimestampMillis, long receivedTimestampMillis) {
        long receivedTimestampByOffset = getReceivedTimestampByOffset(loggingStartTimestampMillis,
                receivedTimestampMillis);
        Log.d(TAG, probeData.getDeviceAlias() + ": Received timestamp = " + receivedTimestampByOffset
                + "; end timestamp = " + loggingEndMillis + "; offset = " + offsetMillis);
        // Readings after the window end are ignored; a 60-second test starting at 10,000 ms ends
        // at 69,000 ms, the start of its final second.
        if (receivedTimestampByOffset <= loggingEndMillis) {
            int sampleNumber = getSampleNumberByTimestamp(receivedTimestampByOffset);
            Log.d(TAG, probeData.getDeviceAlias() + ": Current sample number = " + sampleNumber);
            collectNewMeasurements(probeData, sampleNumber);
            // Only a timestamp exactly on a sample's last second finishes it; a sample that misses
            // that reading stays in the map until cleanup.
            if (isLastTimestampOfSample(receivedTimestampByOffset)) {
                Log.d(TAG, probeData.getDeviceAlias()
                        + ": Last measurements received, Start calculating averages of collected measurements and adding measurements to sample " + sampleNumber);
                finishSample(probeData, sampleNumber, receivedTimestampByOffset);

                // Example: at sample 25 the entries for samples 0 to 4 are removed, since 25 minus
                // their number exceeds 20.
                if (sampleNumber > MAX_MEASUREMENTS_COLLECTIONS_IN_MEMORY) {
                    cleanMeasurementsOfOlderSamples(sampleNumber);
                }
            }
        }
    }

    private int getSampleNumberByTimestamp(long receivedTimestampMillis) {
        // Example: with a 5-second interval and a start of 10,000 ms, a reading at 24,000 ms falls
        // in sample 14,000 / 5,000 = 2 after integer division.
        return (int) ((receivedTimestampMillis - loggingStartMillis) / (loggingSetting.getSamplingIntervalSeconds() * 1000));
    }

    private long getReceivedTimestampByOffset(long loggingStartTimestampMillis, long receivedTimestampMillis) {
        // Offset and start are zeroed together, so on an anchoring call this subtraction changes
        // nothing and the whole delay is measured against the start.
        long receivedTimestampByOffset = receivedTimestampMillis - offsetMillis;
        if (loggingStartMillis == 0) {
            loggingStartMillis = loggingStartTimestampMillis;
            // Example: a 5-second manual window starting at 10,000 ms ends at 14,000 ms, covering
            // the whole seconds 10,000 to 14,000.
            loggingEndMillis = loggingStartMillis + getLoggingDurationSeconds() * 1000L - 1000;
            offsetMillis = getCalculatedOffsetMillis(loggingStartTimestampMillis, receivedTimestampByOffset);
            receivedTimestampByOffset -= offsetMillis;
        }
        return receivedTimestampByOffset;
    }

    protected long getCalculatedOffsetMillis(long startLoggingTimestampMillis, long receivedTimestampMillis) {
        long offset = receivedTimestampMillis - startLoggingTimestampMillis;
        // A reading 300 ms after the start gives offset 300 and is moved back onto the start. One
        // 2,000 ms late keeps offset 0. An early reading gives a negative offset, which is kept.
        if (offset > 1000) {
            offset = 0;
        }
        return offset;
    }

    private void collectNewMeasurements(ProbeData probeData, int sampleNumber) {
        for (Measurement measurement : selectedMeasurements) {
            double measurementValue = probeData.getMeasurementByUnit((byte) measurement.getMeasurementType());

            // Each selected measurement adds one value per received packet, so a sample of n
            // packets holds n values per type.
            if (!collectedMeasurements.containsKey(sampleNumber)) {
                collectedMeasurements.put(sampleNumber, new ArrayList<MeasurementSimple>());
            }
            collectedMeasurements.get(sampleNumber)
                    .add(new MeasurementSimple(measurement.getMeasurementType(), measurement.getUnitType(),
                            measurementValue));

        }
    }

    private boolean isLastTimestampOfSample(long receivedTimestampMillis) {
        // Adding one second makes a sample's final second a multiple of the interval. With a
        // 5-second interval and a start of 10,000 ms, 14,000 ms gives 5,000 % 5,000 = 0 and ends
        // sample 0, while 13,500 ms does not.
        return (receivedTimestampMillis - loggingStartMillis + 1000) % (getSampleIntervalSeconds() * 1000) == 0;
    }

    private int getSampleIntervalSeconds() {
        return loggingSetting.getSamplingIntervalSeconds();
    }

    private void finishSample(ProbeData probeData, int sampleNumber, long receivedTimestampMillis) {
        List<Measurement> averageMeasurements = getMeasurementsWithAveragedValues(probeData, sampleNumber);
        Log.d(TAG, probeData.getDeviceAlias() + ": Done calculating averages, adding them to the sample  " + sampleNumber);
        // The writer gets the window bounds before the manual-mode reset clears the start.
        sampleWriter.addSample(loggingStartMillis, loggingEndMillis, receivedTimestampMillis, averageMeasurements);
        if (loggingSetting.isManualMode()) {
            loggingStartMillis = 0;
            offsetMillis = 0;
            if (loggingSetting.isViewBeforeSave()) {
                listener.onViewBeforeSaveMeasurementsReady(probeData, averageMeasurements);
            }
        }
    }

    private List<Measurement> getMeasurementsWithAveragedValues(ProbeData probeData, int sampleNumber) {
        List<Measurement> averagedMeasurements = new ArrayList<Measurement>();
        for (Measurement selectedMeasurement : selectedMeasurements) {
            List<MeasurementSimple> measurementsByType = new ArrayList<MeasurementsCollector.MeasurementSimple>();
            // Readings are matched to the selected entry by measurement type alone; the unit
            // stored with each reading is not compared.
            for (MeasurementSimple measurementSimple : collectedMeasurements.get(sampleNumber)) {
                if (selectedMeasurement.getMeasurementType() == measurementSimple.getType()) {
                    measurementsByType.add(measurementSimple);
                }
            }

            if (!measurementsByType.isEmpty()) {
                // Calculate the average
                Measurement measurement = new Measurement();
                measurement.setProbeId(selectedMeasurement.getProbeId());
                measurement.setMeasurementType(selectedMeasurement.getMeasurementType());
                measurement.setUnitType(selectedMeasurement.getUnitType());
                measurement.setValue(getAverageValue(measurementsByType));
                Log.d(TAG, probeData.getDeviceAlias() + ": Average of "
                        + MeasurementUtils.getMeasurementTypeName(measurement.getMeasurementType(), TSIApplication.getInstance(), null)
                        + " = " + measurement.getValue());
                averagedMeasurements.add(measurement);
            }
        }
        // clean data for this sample
        collectedMeasurements.remove(sampleNumber);
        return averagedMeasurements;
    }

    /**
     * Arithmetic mean, e.g. readings 2, 4 and 6 average to 4; an empty list gives 0.
     */
    private double getAverageValue(List<MeasurementSimple> measurements) {
        if (measurements.isEmpty()) {
            return 0;
        } else {
            double sum = 0;
            for (MeasurementSimple measurement : measurements) {
                sum += measurement.getValue();
            }
            return sum / measurements.size();
        }
    }

    private int getLoggingDurationSeconds() {
        // Manual mode logs a single sampling interval per window; otherwise the window spans the
        // configured test length.
        if (loggingSetting.isManualMode()) {
            return loggingSetting.getSamplingIntervalSeconds();
        }
        return loggingSetting.getTestLengthSeconds();
    }

    private void cleanMeasurementsOfOlderSamples(int currentSampleNumber) {
        // Entries are removed through the iterator, because removing from the map while looping
        // over its entry set would throw ConcurrentModificationException.
        synchronized (collectedMeasurements) {
            Iterator<Map.Entry<Integer, List<MeasurementSimple>>> iterator = collectedMeasurements.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<MeasurementSimple>> item = iterator.next();
                if ((currentSampleNumber - item.getKey()) > MAX_MEASUREMENTS_COLLECTIONS_IN_MEMORY) {
                    Log.e(TAG, "Removed measurements Of sample " + item.getKey());
                    iterator.remove();
                }
            }
        }
    }

    /**
     * One raw reading held until its sample is averaged: measurement type, unit type and value.
     */
    private static class MeasurementSimple {
        private int type;
        private int unit;
        private double value;

        public MeasurementSimple(int type, int unit, double value) {
            this.type = type;
            this.unit = unit;
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public int getUnit() {
            return unit;
        }

        public double getValue() {
            return value;
        }
    }
}
