/*
 * Helpers an activity calls before using a protected feature. One checks a runtime permission and
 * asks for it when it is missing. The other checks whether a location provider is usable and, if
 * not, prompts the user to open the location settings.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.ixrovo.android.R;
import com.ixrovo.android.ui.fragments.PermissionDialogFragment;

public class PermissionUtils {
    /**
     * Returns true only when the permission is already granted. Otherwise it returns false at once
     * and does one of two things. If the system says a rationale should be shown, it shows
     * PermissionDialogFragment under permissionDialogTag. If not, it starts the system request
     * with permissionRequest as the code, and the answer arrives later through the activity's
     * onRequestPermissionsResult.
     */
    public static boolean checkPermissions(FragmentActivity activity, String manifestPermission, String permissionDialogTag, int permissionRequest) {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(activity, manifestPermission) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, manifestPermission)) {

                PermissionDialogFragment fragment = new PermissionDialogFragment();

                fragment.show(activity.getSupportFragmentManager(), permissionDialogTag);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{
                                manifestPermission},
                        permissionRequest);
            }
        }
        return result;
    }

    public static boolean isLocationOff(final Context context) {
        boolean locationOff = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        locationCriteria.setAltitudeRequired(false);
        locationCriteria.setBearingRequired(false);
        locationCriteria.setCostAllowed(true);
        locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        // With enabledOnly set to true, the call returns null when no enabled provider meets the
        // coarse criteria, and that case is then treated as location being off.
        String offName = locationManager.getBestProvider(locationCriteria, true);
        boolean isOff = true;
        if (offName != null) {
            isOff = !locationManager.isProviderEnabled(offName);
        }
        // The method does not wait for the user: it returns true as soon as the dialog is shown.
        // Yes opens the system location settings, while Cancel only dismisses the dialog.
        if (isOff) {
            new CustomDialogBuilder(context)
                    .setMessage(R.string.please_turn_on_message)
                    .setTitle(R.string.location_alert_title)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(myIntent);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
            locationOff = true;
        }
        return locationOff;
    }
}
