/*
 * Holds the values one test entry needs on screen: its name, comment, sample count, date,
 * attachment flag, numeric id and list of Probe objects. Instances sort by test date through
 * compareTo, and the getters and setters read and write the fields directly.
 */
package com.ixrovo.android.ui.screenModels;

import android.support.annotation.NonNull;

import com.ixrovo.android.models.Probe;

import java.util.List;

public class ScreenTestId implements Comparable<ScreenTestId> {

    private String  comment;
    private String  testIdName;
    private int     samplesCount;
    private long    testDateMillis;
    private boolean hasAttachment;
    private int     testIdId;

    private List<Probe> probes;

    /**
     * String.valueOf turns a null comment into the text "null", so callers never receive null from
     * this getter.
     */
    public String getComment() {
        return String.valueOf(comment);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTestIdName() {
        return testIdName;
    }

    public void setTestIdName(String testIdName) {
        this.testIdName = testIdName;
    }

    public int getSamplesCount() {
        return samplesCount;
    }

    public void setSamplesCount(int samplesCount) {
        this.samplesCount = samplesCount;
    }

    public long getTestDateMillis() {
        return testDateMillis;
    }

    public void setTestDateMillis(long testDateMillis) {
        this.testDateMillis = testDateMillis;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean isPhotoAttached) {
        hasAttachment = isPhotoAttached;
    }

    public int getTestIdId() {
        return testIdId;
    }

    public void setTestIdId(int testIdId) {
        this.testIdId = testIdId;
    }

    public List<Probe> getProbes() {
        return probes;
    }

    public void setProbes(List<Probe> probes) {
        this.probes = probes;
    }

    /**
     * Orders entries by testDateMillis, oldest first. Explicit comparisons are used instead of
     * casting a long difference to int, which could overflow and flip the sign. For example, 1000
     * against 2000 gives -1, and equal dates give 0.
     */
    @Override
    public int compareTo(@NonNull ScreenTestId screenTestId) {
        return (testDateMillis == screenTestId.getTestDateMillis()) ? 0 : (testDateMillis > screenTestId.getTestDateMillis() ? 1 : -1);
    }
}
