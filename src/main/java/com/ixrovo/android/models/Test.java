/*
 * Describes one recorded test: its owner, name, comment and start time in milliseconds, plus its
 * length and sample interval in seconds, a duct-test flag and the logging mode. These values are
 * held in the test's own fields, so changing a LoggingSetting object afterwards does not alter a
 * Test already filled in.
 */
package com.ixrovo.android.models;

public class Test extends Model {

    private int userId;
    private String name;
    private String comment;
    /**
     * Milliseconds as a long; a new Test holds 0 until this is set.
     */
    private long startTimeMillis;
    private int testLengthSeconds;
    /**
     * Only one interval is kept, unlike the separate manual and continuous intervals in
     * LoggingSetting.
     */
    private int sampleIntervalSeconds;
    private boolean isDuctTest;

    // Used to determine if Test was logged in continuous or manual mode
    private int loggingMode;


    /**
     * Returns the stored code unchanged. LoggingSetting treats 1 as manual, but nothing in this
     * class interprets the value.
     */
    public int getLoggingMode() {
        return loggingMode;
    }

    public void setLoggingMode(int loggingMode) {
        this.loggingMode = loggingMode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getTestLengthSeconds() {
        return testLengthSeconds;
    }

    public void setTestLengthSeconds(int testLengthSeconds) {
        this.testLengthSeconds = testLengthSeconds;
    }

    public int getSampleIntervalSeconds() {
        return sampleIntervalSeconds;
    }

    public void setSampleIntervalSeconds(int sampleIntervalSeconds) {
        this.sampleIntervalSeconds = sampleIntervalSeconds;
    }

    public boolean isDuctTest() {
        return isDuctTest;
    }

    /**
     * The setter is setIsDuctTest while the getter is isDuctTest, so search both names when
     * tracing the flag.
     */
    public void setIsDuctTest(boolean isDuctTest) {
        this.isDuctTest = isDuctTest;
    }
}
