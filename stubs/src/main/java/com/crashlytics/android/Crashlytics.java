/*
 * Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics), which no
 * registry here serves. The app only calls Crashlytics.logException(Throwable) on an exception it
 * has caught (the SD-card log import). There is no reporting service: the exception goes to the
 * Android log, and the caller carries on with its own error handling.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Caught exception", throwable);
    }
}
