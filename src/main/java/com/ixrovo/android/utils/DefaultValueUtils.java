/*
 * Builds the LoggingSetting a user starts with: logging mode 1, one-second manual and continuous
 * sampling intervals, no view before save, and a 60-second test length.
 */
package com.ixrovo.android.utils;

import com.ixrovo.android.models.LoggingSetting;

public class DefaultValueUtils {


    public static LoggingSetting buildDefaultSetting(int userId) {
        LoggingSetting loggingSetting = new LoggingSetting();
        loggingSetting.setUserId(userId);
        loggingSetting.setLoggingMode(1);
        loggingSetting.setSamplingIntervalManualSeconds(1);
        loggingSetting.setSamplingIntervalContinuousSeconds(1);
        loggingSetting.setViewBeforeSave(false);
        loggingSetting.setTestLengthSeconds(60);
        return loggingSetting;
    }


}
