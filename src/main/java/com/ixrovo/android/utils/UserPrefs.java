/*
 * Keeps the logged-in user, the active license, the preferred measurement units and the
 * notification type in SharedPreferences, and mirrors each one in a static field. Every getter
 * returns its cached field when set; otherwise it rebuilds the value from preferences or a
 * database adapter and caches it. Setters update the cache and the stored value together. The user
 * is stored only as an email, and the license as Gson JSON. The logged-in user is resolved before
 * the license, and logOut or the clear methods null the caches.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixrovo.android.MeasurementTypes;
import com.ixrovo.android.MeasurementUnits;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.UserDatabaseAdapter;
import com.ixrovo.android.models.License;
import com.ixrovo.android.models.User;

import java.util.List;
import java.util.Locale;

public class UserPrefs extends Prefs {

    private static final String TAG = "UserPrefs";
    private static final String KEY_LOGGED_IN_USER = "loggedInUser";
    private static final String KEY_CURRENT_LICENSE = "currentLicense";
    private static final String KEY_USER_UOM = "unitsOfMeasurementForUser";
    private static final String KEY_CONNECTED_PROBES = "connectedProbes";
    private static final String KEY_USER_NOTIFICATION = "userNotification";

    /**
     * These static caches are shared by every caller in the process, so a cached value hides any
     * stored value until logOut or a clear method sets it back to null.
     */
    private static User cachedUser = null;
    private static License cachedLicense;

    private static int[] cachedUnits;
    private static String[] cachedProbeSerials;
    private static String cachedNotificationType;

    public static void saveUserAsLoggedIn(Context context, User user) {
        // Only the email is persisted, and getLoggedInUser uses it to look the user up again.
        // apply writes asynchronously; setting the cache here lets reads in this process see the
        // new user at once.
        getPreferences(context).edit().putString(KEY_LOGGED_IN_USER, user.getEmail()).apply();
        cachedUser = user;
    }

    public static void saveCurrentLicense(Context context, License currentLicense) {
        Gson gson = new Gson();
        // The whole license is serialized to JSON so getActiveLicense can rebuild it without the
        // database.
        String json = gson.toJson(currentLicense);
        getPreferences(context).edit().putString(KEY_CURRENT_LICENSE, json).apply();
        cachedLicense = currentLicense;
    }

    /**
     * Returns null when no email has been stored; the database is queried only while the cache is
     * empty.
     */
    public static User getLoggedInUser(Context context) {
        if (cachedUser == null) {
            String userEmail = getPreferences(context).getString(KEY_LOGGED_IN_USER, null);
            if (userEmail != null) {
                cachedUser = new UserDatabaseAdapter(context).findByEmail(userEmail);
            }
        }
        return cachedUser;
    }

    public static License getActiveLicense(Context context) {
        // A license is loaded only when a user is logged in. The stored JSON is preferred, and the
        // license database is searched by the user's license type id only when no JSON was saved.
        if (cachedLicense == null) {
            if (getLoggedInUser(context) != null) {
                Log.e(TAG, "Getting license from DB");
                Gson gson = new Gson();
                String json = getPreferences(context).getString(KEY_CURRENT_LICENSE, null);
                if (json != null) {
                    Log.e(TAG, "Cached license from shared prefs");
                    cachedLicense = gson.fromJson(json, License.class);
                } else {
                    int userLicenseType = getLoggedInUser(context).getLicenseTypeId();
                    cachedLicense = new LicenseDatabaseAdapter(context).getLicenseTypeByType(userLicenseType);
                }
            }
        }
        Log.e(TAG, "Cached license is :" + cachedLicense);
        Log.e(TAG, "Got license max probes:" + cachedLicense.getMaxConnectedProbes());
        cachedLicense.logLicense();
        Log.e(TAG, "License max probes:" + cachedLicense.getMaxConnectedProbes());
        return cachedLicense;
    }

    public static void logOut(Context context) {
        deleteUser(context);
        clearUserCache();
        // The units and notification caches are kept across logOut, while the probe serials and
        // the license are dropped.
        cachedProbeSerials = null;
        cachedLicense = null;
    }

    public static void setPreferredUoM(Context context, int[] units) {
        cachedUnits = units;
        // commit writes synchronously, under the same key that getPreferredUoM reads back.
        getPreferences(context).edit().putString(KEY_CONNECTED_PROBES, arrayToString(units)).commit();
    }

    public static int[]  getPreferredUoM(Context context) {
        if (cachedUnits == null) {
            // When nothing is stored, the default is the locale-based units turned into text and
            // parsed straight back. Callers receive the cached array itself, so changing its
            // elements changes the cache.
            cachedUnits = stringToIntArray(getPreferences(context).getString(KEY_CONNECTED_PROBES,
                    arrayToString(getDefaultUnits())));
        }
        return cachedUnits;
    }

    public static String getUserNotification(Context context){
        if(cachedNotificationType == null) {
            // Falls back to AlertUtils.ALERT_NONE when no notification type was saved.
            cachedNotificationType = getPreferences(context).getString(KEY_USER_NOTIFICATION, AlertUtils.ALERT_NONE);
        }
        return cachedNotificationType;
    }

    public static void setUserNotification(Context context, String notificationType){
        cachedNotificationType = notificationType;
        getPreferences(context).edit().putString(KEY_USER_NOTIFICATION, notificationType).commit();
    }

    private static int[] getDefaultUnits() {
        // Builds one unit per basic measurement type, in the same order as that list, using the
        // default locale.
        List<Integer> allMeasurementTypes = MeasurementTypes.getBasicMeasurementTypes();
        int[] defUnits = new int[allMeasurementTypes.size()];
        for (int i = 0; i < defUnits.length; i++) {
            defUnits[i] = MeasurementUnits.getDefaultUnitForType(allMeasurementTypes.get(i), Locale.getDefault());
        }
        return defUnits;
    }

    private static int[] stringToIntArray (String string){
        // String.split drops trailing empty tokens, so the trailing comma from arrayToString
        // disappears; for example "3,5," gives {3, 5}. Text with no numbers yields one empty
        // token, so the result is a one-element array left at 0.
        String[] splitString = string.split(",");
        int[] savedList = new int[splitString.length];
        if (splitString.length > 0 && !splitString[0].equals("")) {
            for (int i = 0; i < savedList.length; i++) {
                savedList[i] = Integer.parseInt(splitString[i]);
            }
        }
        return savedList;
    }

    private static String arrayToString(int[] array) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            // Each value is followed by a comma, so {3, 5} becomes "3,5,".
            str.append(array[i]).append(",");
        }
        return str.toString();
    }

    public static void clearUserCache() {
        // Unlike logOut, this clears only the user and the license.
        cachedLicense = null;
        cachedUser = null;
    }

    public static void clearUser() {
        cachedUser = null;
    }

    public static void clearLicense() { cachedLicense = null;}
}
