/*
 * Turns each probe's measurement counter into a timestamp, keyed by the probe's serial number in
 * one shared instance. When a serial is first seen, its timestamp is set to the current time
 * rounded down to the whole second. Later calls move it forward 1000 ms for each counter step, so
 * readings follow the probe's own counter rather than the time they arrive. removeTimeStamp and
 * clearTimeStamps drop these anchors, so the next call for a probe starts again from the current
 * time.
 */
package com.ixrovo.android.utils;

import android.support.annotation.NonNull;
import android.util.Log;

import com.ixrovo.android.cmn.ProbeData;

import java.util.HashMap;
import java.util.Map;

public class TimeStampSynchronizer {
    private static final String TAG = "TimeStampSynchronizer";
    private static TimeStampSynchronizer instance;

    private Map<String, TimeStampByCounter> probeTimestampMap;

    private TimeStampSynchronizer() {
        probeTimestampMap = new HashMap<>();
    }

    /**
     * Creates the instance lazily on first use; the second null check inside the lock keeps two
     * threads that both saw null from each creating one.
     */
    public static TimeStampSynchronizer getInstance() {
        if(instance == null) {
            synchronized (TimeStampSynchronizer.class) {
                if(instance == null) {
                    instance = new TimeStampSynchronizer();
                }
            }
        }

        return instance;
    }

    /**
     * Records or advances the probe's entry before reading it, so the value returned always
     * reflects the counter passed in this call.
     */
    public long getTimeStampMillisByProbe(ProbeData probe) {
        Log.d(TAG, "Probe "+probe.getDeviceAlias()+"; counter = "+probe.getCurrentMeasurementCount());
        if(!probeTimestampMap.containsKey(probe.getSerialNumber())) {
            probeTimestampMap.put(probe.getSerialNumber(), new TimeStampByCounter(probe.getCurrentMeasurementCount()));
        } else {
            probeTimestampMap.get(probe.getSerialNumber()).updateCounter(probe.getCurrentMeasurementCount());
        }

        return probeTimestampMap.get(probe.getSerialNumber()).getCurrentTimestamp();

    }

    public void removeTimeStamp(ProbeData probe) {
        probeTimestampMap.remove(probe.getSerialNumber());
    }

    public void clearTimeStamps() {
        probeTimestampMap.clear();
    }

    private static class TimeStampByCounter implements Comparable<TimeStampByCounter> {

        private int counterFromProbe;
        private long timestampByCounter;

        public TimeStampByCounter(int counterFromProbe) {
            long currentTimestamp = System.currentTimeMillis();
            // Drops the sub-second part, e.g. 1234567 ms becomes 1234000 ms.
            currentTimestamp -= currentTimestamp%1000;
            this.counterFromProbe = counterFromProbe;
            this.timestampByCounter = currentTimestamp;
        }

        public void updateCounter(int counterFromProbe) {
            // Moves the timestamp by the counter difference in whole seconds: anchored at counter
            // 10 and time T, counter 13 gives T + 3000. A smaller counter moves it back.
            timestampByCounter += (counterFromProbe-this.counterFromProbe)*1000;
            this.counterFromProbe = counterFromProbe;
        }

        @Override
        public int compareTo(@NonNull TimeStampByCounter another) {
            return (int) (timestampByCounter-another.timestampByCounter);
        }

        public long getCurrentTimestamp() {
            return timestampByCounter;
        }
    }
}
