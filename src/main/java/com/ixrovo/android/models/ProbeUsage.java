/*
 * Records when a probe and handle pair, identified by their serial strings, was added, and sorts
 * these records by that time.
 */
package com.ixrovo.android.models;

public class ProbeUsage extends Model implements Comparable<ProbeUsage>{

    private String probeSerial;
    private String handleSerial;
    private long timeAddedMillis;

    public String getProbeSerial() {
        return probeSerial;
    }

    public void setProbeSerial(String serial) {
        this.probeSerial = serial;
    }

    public long getTimeAddedMillis() {
        return timeAddedMillis;
    }

    public void setTimeAddedMillis(long timeAddedMillis) {
        this.timeAddedMillis = timeAddedMillis;
    }

    public String getHandleSerial() {
        return handleSerial;
    }

    public void setHandleSerial(String handleSerial) {
        this.handleSerial = handleSerial;
    }

    /**
     * Ascending by timeAddedMillis, so a sorted list runs from earliest to latest. Example: 1000
     * against 2000 returns -1. Two records added in the same millisecond compare as 0 whatever
     * their serials.
     */
    @Override
    public int compareTo(ProbeUsage o) {
        if (timeAddedMillis > o.getTimeAddedMillis()) {
            return 1;
        } else if (timeAddedMillis < o.getTimeAddedMillis()) {
            return -1;
        } else {
            return 0;
        }
    }
}
