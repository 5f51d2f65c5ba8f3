/*
 * Gives access to two stores: the app's default shared preferences and a separate private file for
 * probe data. deleteUser clears only the default store, synchronously through commit, so the probe
 * preferences survive it.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class Prefs {

    private static final String SHARED_PREFERENCES_PROBES = "com.ixrovo.android.utils.sp_probes";

    static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void deleteUser(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    static SharedPreferences getProbePreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_PROBES, Context.MODE_PRIVATE);
    }
}
