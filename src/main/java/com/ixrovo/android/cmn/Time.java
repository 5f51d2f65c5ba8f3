/*
 * Splits a duration into days, hours, minutes and seconds and compares durations by their total
 * seconds. The int constructor divides a second count down into the four parts, while the
 * four-part constructor checks ranges and stores the parts as given. equals, hashCode, before and
 * after all go through getTimeInSeconds, so instances with different parts but the same total are
 * equal.
 */
package com.ixrovo.android.cmn;

public class Time {
    public static final int MINUTE_IN_SECONDS = 60;
    public static final int MINUTES_IN_HOUR = 60;
    public static final int HOURS_IN_DAY = 24;

    private int days;
    private int hours;
    private int minutes;
    private int seconds;

    /**
     * Example: 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second, while 86400 gives 1 day,
     * which the check below turns into 0 days and 24 hours. Division truncates toward zero, so -30
     * gives 0 days, hours and minutes and -30 seconds.
     */
    public Time(int totalTimeInSeconds) {
        this.days = totalTimeInSeconds / HOURS_IN_DAY / MINUTES_IN_HOUR / MINUTE_IN_SECONDS;
        this.hours = totalTimeInSeconds / MINUTE_IN_SECONDS / MINUTES_IN_HOUR - this.days * HOURS_IN_DAY;
        this.minutes = totalTimeInSeconds / MINUTE_IN_SECONDS - this.hours * MINUTES_IN_HOUR - this.days * HOURS_IN_DAY * MINUTES_IN_HOUR;
        this.seconds = totalTimeInSeconds - this.minutes * MINUTE_IN_SECONDS - this.hours * MINUTE_IN_SECONDS * MINUTES_IN_HOUR - this.days * HOURS_IN_DAY * MINUTE_IN_SECONDS * MINUTES_IN_HOUR;

        //if it's just 24 hours show as 24 hours instead
        if(this.days == 1 && this.hours == 0 && this.minutes == 0 && this.seconds == 0){
            this.days = 0;
            this.hours = HOURS_IN_DAY;
        }

    }

    public Time(int days, int hours, int minutes, int seconds) {

        // Hours may be 24, the form the other constructor produces for exactly one day; days is
        // not checked at all.
        if(hours > HOURS_IN_DAY || hours < 0 || minutes > 59 || minutes < 0 || seconds > 59 || seconds < 0){
            throw new IllegalArgumentException("Value for minutes or seconds is not in the correct bounds");
        }


        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public boolean before(Time other) {
        return this.getTimeInSeconds() < other.getTimeInSeconds();
    }

    public boolean after(Time other) {
        return this.getTimeInSeconds() > other.getTimeInSeconds();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares totals, so 1d 0h and 0d 24h are equal.
        return obj instanceof Time && this.getTimeInSeconds() == ((Time) obj).getTimeInSeconds();
    }

    @Override
    public int hashCode() {
        // Uses the same total as equals, so equal objects always hash alike.
        return getTimeInSeconds();
    }

    public int getSeconds() {
        return this.seconds;
    }

    public int getMinutes() {
        return this.minutes;
    }

    public int getHours() {
        return this.hours;
    }

    public int getDays() {
        return this.days;
    }

    /**
     * The total fits in an int only up to about 24855 days.
     */
    public int getTimeInSeconds(){
        return this.seconds +
                this.minutes * MINUTE_IN_SECONDS +
                this.hours*MINUTES_IN_HOUR*MINUTE_IN_SECONDS +
                this.days*HOURS_IN_DAY*MINUTES_IN_HOUR*MINUTE_IN_SECONDS;
    }

    @Override
    public String toString() {
        // Example: 1 day, 2 hours, 3 minutes and 4 seconds print as "1d:2h:3m:4s".
        StringBuffer sb = new StringBuffer();
        sb.append(days);
        sb.append("d:");
        sb.append(hours);
        sb.append("h:");
        sb.append(minutes);
        sb.append("m:");
        sb.append(seconds);
        sb.append("s");
        return sb.toString();
    }
}
