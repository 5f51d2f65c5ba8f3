/*
 * Stores a user's logging preferences and chooses which of two sampling intervals applies.
 * getSamplingIntervalSeconds asks isManualMode about loggingMode. It returns the manual interval
 * when the mode is 1 and the continuous interval for every other value, so callers should read the
 * interval through that method rather than through either raw field.
 */
package com.ixrovo.android.models;

public class LoggingSetting extends Model {

    private int userId;
    private int loggingMode;
    /**
     * Both intervals are kept side by side, so switching the mode keeps the other mode's value in
     * place.
     */
    private int samplingIntervalManualSeconds;
    private int samplingIntervalContinuousSeconds;
    private int testLengthSeconds;
    private boolean viewBeforeSave;
    private int saveDataTo;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getLoggingMode() {
        return loggingMode;
    }

    public void setLoggingMode(int loggingMode) {
        this.loggingMode = loggingMode;
    }

    public int getSamplingIntervalManualSeconds() {
        return samplingIntervalManualSeconds;
    }

    public void setSamplingIntervalManualSeconds(int samplingIntervalManualSeconds) {
        this.samplingIntervalManualSeconds = samplingIntervalManualSeconds;
    }

    public int getSamplingIntervalContinuousSeconds() {
        return samplingIntervalContinuousSeconds;
    }

    public void setSamplingIntervalContinuousSeconds(int samplingInterval) {
        this.samplingIntervalContinuousSeconds = samplingInterval;
    }

    public int getTestLengthSeconds() {
        return testLengthSeconds;
    }

    public void setTestLengthSeconds(int testLength) {
        this.testLengthSeconds = testLength;
    }

    public boolean isViewBeforeSave() {
        return viewBeforeSave;
    }

    public void setViewBeforeSave(boolean viewBeforeSave) {
        this.viewBeforeSave = viewBeforeSave;
    }

    public int getSaveDataTo() {
        return saveDataTo;
    }

    public void setSaveDataTo(int saveDataTo) {
        this.saveDataTo = saveDataTo;
    }

    /**
     * Only the value 1 counts as manual; 0, 2 or any other code is treated as continuous.
     */
    public boolean isManualMode() {
        return (loggingMode == 1);
    }

    /**
     * Example: with manual 5 and continuous 60, loggingMode 1 returns 5 and loggingMode 2 returns
     * 60.
     */
    public int getSamplingIntervalSeconds() {
        if (isManualMode()) {
            return samplingIntervalManualSeconds;
        } else {
            return samplingIntervalContinuousSeconds;
        }
    }
}
