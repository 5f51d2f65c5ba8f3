/*
 * Shows two switches that together choose how notifications alert the user: sounds, vibration,
 * both or neither. When the views are set up, an async task reads the stored choice from
 * UserPrefs, and setupUIStates then maps it onto the switches. Each switch change reads both
 * switches, turns the pair into one AlertUtils value and stores it in another async task. The
 * progress bar is visible while either task is pending and hidden when it ends.
 */
package com.ixrovo.android.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import butterknife.Bind;

import com.ixrovo.android.R;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.UserPrefs;

/**
 * Class used for the sample notifications logic
 */
public class SampleNotificationsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    // <---------------------------------------------------------------------------------------------------------------------------------------"BUTTER ARMOR">
    @Bind(R.id.progress_bar) View progressBar;
    @Bind(R.id.switch_sounds) Switch switchSounds;
    @Bind(R.id.switch_vibration) Switch switchVibration;
    // </------------------------------------------------------------------------------------------------------------------------------------"BUTTER ARMOR">

    private String currentNotificationChoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_sample_notifications);

        // The up arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setTitle(getString(R.string.saved_sample_notifications));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initFields() {
        super.initFields();
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The field is written in doInBackground and read only in onPostExecute, so the switches
        // are set once the stored value is loaded.
        new AutoAsyncTask(false) {
            @Override protected void onPreExecute() {
                super.onPreExecute();
                // The progress bar shows while the stored choice is read.
                containerEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // <-------------------------------------------------------------------------------------------------------------------------------"NOTE">
                // check what we should be showing by default
                // </-----------------------------------------------------------------------------------------------------------------------------"NOTE">

                // Grab the actual state from storage
                currentNotificationChoice = UserPrefs.getUserNotification(SampleNotificationsActivity.this);

                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Switches are set before the bar is hidden, so the bar stays up until they
                // reflect the stored choice.
                setupUIStates();
                containerEnabled(true);
            }
        };

    }

    // <---------------------------------------------------------------------------------------------------------------------------------------"HELPERS">
    private void containerEnabled(boolean enabled) {
        // Only the progress bar's visibility changes: false shows it, and true hides it with GONE
        // so it takes no layout space.
        if (enabled) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the stored choice onto the switches; any value other than vibration, sounds or both
     * leaves both switches off.
     */
    private void setupUIStates() {
        // Set default UI states
        // Based on the saved choice we display the settings to the user
        if (currentNotificationChoice.equals(AlertUtils.ALERT_VIBRATION)) {
            switchSounds.setChecked(false);
            switchVibration.setChecked(true);
        } else if (currentNotificationChoice.equals(AlertUtils.ALERT_SOUNDS)) {
            switchSounds.setChecked(true);
            switchVibration.setChecked(false);
        } else if (currentNotificationChoice.equals(AlertUtils.ALERT_BOTH)) {
            switchSounds.setChecked(true);
            switchVibration.setChecked(true);
        } else {
            switchSounds.setChecked(false);
            switchVibration.setChecked(false);
        }
    }
    // </--------------------------------------------------------------------------------------------------------------------------------------"HELPERS">

    @Override
    protected void initListeners() {
        super.initListeners();

        // Both switches share this one listener, so either toggle reruns the same combined
        // mapping.
        switchSounds.setOnCheckedChangeListener(this);
        switchVibration.setOnCheckedChangeListener(this);
    }

    /**
     * buttonView and isChecked are ignored and both switches are read, so the saved value covers
     * the pair: turning vibration on while sounds is on saves ALERT_BOTH, and then turning sounds
     * off saves ALERT_VIBRATION.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (switchSounds.isChecked() && switchVibration.isChecked()) {
            saveNotificationType(AlertUtils.ALERT_BOTH);
        } else if (switchSounds.isChecked() && !switchVibration.isChecked()) {
            saveNotificationType(AlertUtils.ALERT_SOUNDS);
        } else if (!switchSounds.isChecked() && switchVibration.isChecked()) {
            saveNotificationType(AlertUtils.ALERT_VIBRATION);
        } else {
            saveNotificationType(AlertUtils.ALERT_NONE);
        }
    }

    /**
     * Each switch change starts its own task and write; notificationType is final so the anonymous
     * task can capture it.
     */
    private void saveNotificationType(final String notificationType) {
        new AutoAsyncTask(false) {
            @Override protected void onPreExecute() {
                super.onPreExecute();
                containerEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // save the final notification state, as chosen by user
                UserPrefs.setUserNotification(SampleNotificationsActivity.this, notificationType);
                return null;
            }


            @Override protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                containerEnabled(true);
            }
        };
    }

    // <---------------------------------------------------------------------------------------------------------------------------------------"BUTTON INTERCEPT">
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The up arrow goes back like the system back button and reports the item as handled.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                // Other items go to the parent, and its result is returned.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
    // </------------------------------------------------------------------------------------------------------------------------------------"BUTTON INTERCEPT">

}
