/*
 * Formats durations, dates and times for display and converts between seconds and milliseconds.
 * Dates follow the locale of the application's current configuration, while times use a fixed
 * 24-hour pattern.
 */
package com.ixrovo.android.utils;

import com.ixrovo.android.TSIApplication;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateFormatUtils;

public class LocaleFormatUtils {
	
	/** Time length constants */
	private static final int SECONDS_IN_DAY = 60 * 60 * 24;
	private static final int SECONDS_IN_HOUR = 60 * 60;
	private static final int SECONDS_IN_MINUTE = 60;
	private static String TIME_FORMAT = "HH:mm:ss";

    public static String durationTimeFormatWithSeconds(int allSeconds) {
        // Days, hours and minutes are taken off in turn. So 90061 seconds gives 01d:01h:01m:01s,
        // and 3661 seconds, with no whole day, gives 01h:01m:01s.
        int days = allSeconds / SECONDS_IN_DAY;
        allSeconds -= days * SECONDS_IN_DAY;
        int hours = allSeconds / SECONDS_IN_HOUR;
        allSeconds -= hours * SECONDS_IN_HOUR;
        int minutes = allSeconds / SECONDS_IN_MINUTE;
        allSeconds -= minutes * SECONDS_IN_MINUTE;
        int seconds = allSeconds;
        if (days > 0){
            return String
                    .format("%02dd:%02dh:%02dm:%02ds", days, hours, minutes, seconds);
        } else {
            return String.format("%02dh:%02dm:%02ds", hours, minutes, seconds);
        }
    }

	public static String formatTimeAsDuration(int seconds) {
		// Minutes are not folded into hours, so 3725 seconds gives 62:05.
		int minutes = seconds / SECONDS_IN_MINUTE;
		seconds = seconds % SECONDS_IN_MINUTE;
		return String.format("%02d:%02d", minutes, seconds);
	}

    public static String formatTimeAsDuration(int hours, int minutes, int seconds) {
        return String.format("%02dh:%02dm:%02ds", hours, minutes, seconds);
    }

	public static String formatTimeAsDuration(int days, int hours, int minutes, int seconds) {
		return String.format("%02dd:%02dh:%02dm:%02ds", days, hours, minutes, seconds);
	}

    public static String formatTimeAsDuration(int days, int hours, int minutes, int seconds, boolean isDays) {
        return String.format("%02dd:%02dh:%02dm:%02ds", days, hours, minutes, seconds);
    }
	
	public static long  secondsToMillis(int seconds) {
		// Widening before the multiply keeps large counts from overflowing int, e.g. 3,000,000
		// seconds gives 3,000,000,000 ms.
		return (long)seconds * 1000;
	}
	
	public static int millisToSeconds(long millis) {
		// Division truncates, so 1999 ms gives 1 second.
		return (int)(millis / 1000);
	}
	
    public static String getDateAndTimeByMillis(long startTime) {
		StringBuilder sb = new StringBuilder();
		sb.append(getDateByMillis(startTime));
		sb.append(" ");
		sb.append(getTimeByMillis(startTime));
		return sb.toString();
	}
	
    public static String getDateByMillis(long startTime) {
		DateFormat timeFormat = DateFormat
				.getDateInstance(DateFormat.MEDIUM, getPhoneLocale());
		return timeFormat.format(new Date(startTime));
	}

	public static String getTimeByMillis(long startTime) {
		// Formats in the device's default time zone with a 24-hour clock, independent of the phone
		// locale.
		return DateFormatUtils.format(startTime, TIME_FORMAT);
	}
			
	public static Locale getPhoneLocale()
	{
		// Read from the application's resource configuration on every call, so a locale change is
		// picked up without caching.
		return TSIApplication.getInstance().getResources().getConfiguration().locale;
	}
}
