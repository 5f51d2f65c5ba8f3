/*
 * Lets the user turn a connected probe's automatic shut-off on or off and choose its delay, and
 * sends each change to the probe as soon as it is made. initFields finds the live probe through
 * the "probeData" argument, builds a queue holding one ApplyConfigCommand, and seeds two copies of
 * the setting: currentSetting, the last confirmed value, and newSetting, the value being sent. A
 * switch toggle or a saved duration pick writes into the probe object and runs the queue in a
 * background task. Success needs both the listener's onConfigurationApplied flag and matching
 * values, and it then copies the probe's values into currentSetting. On failure the user can retry
 * or revert to currentSetting, and a back press during a save is deferred.
 */
package com.ixrovo.android.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.ble.commands.ApplyConfigCommand;
import com.ixrovo.android.ble.commands.BaseExecutor;
import com.ixrovo.android.ble.commands.QueueExecutor;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.ui.views.DurationPickerDialog;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.CustomDialogBuilder;
import com.ixrovo.android.utils.LocaleFormatUtils;

import java.util.List;

/**
 * The fragment is used for enabling the probe's automatic shut off and setting its time with a
 * {@link DurationPickerDialog} (in the range from 1 to 30 minutes). Changes are applied to the probe
 * immediately.
 */
public class AutoShutOffTimeFragment extends BaseFragment {

    /**
     * The fragment's defining tag.
     */
    public static final String TAG = "AutoShutOffTimeFragment";

    /**
     * Wait before asking the activity to handle back again while a save is still running.
     */
    private static final int DELAY_BEFORE_BACK_MILLIS = 1000;
    /**
     * 30 * 60 = 1800 seconds, the picker's upper bound, which matches setMaxMinutes(30).
     */
    private static final int SHUTOFF_TIME_SECONDS_MAX = 30 * 60;
    /**
     * Picker lower bound, and also the starting time for both settings when auto-off is off on the
     * probe.
     */
    private static final int SHUTOFF_TIME_SECONDS_MIN = 60;

    /**
     * Current probe object associated with current session.
     */
    private ProbeData probe;
    /**
     * Executor class used to perform several operations step by step
     */
    private BaseExecutor commandExecutor;

    /**
     * Switch button to control the state of auto shut off.
     */
    @Bind(R.id.switch_auto_shut_off)
    Switch switchAutoShutOff;

    /**
     * View group containing the time label and {@link R.id#txt_sleep_time}; opens the duration picker on click.
     */
    @Bind(R.id.grp_time)
    ViewGroup grpTime;

    /**
     * TextView text label to display the meaning of the {@link AutoShutOffTimeFragment#txtSleepTime}.
     */
    @Bind(R.id.txt_auto_shutoff_label)
    TextView txtAutoShutoffLabel;

    /**
     * TextView to display a current time setting
     */
    @Bind(R.id.txt_sleep_time)
    TextView txtSleepTime;

    /**
     * View shown while the settings are being applied to the probe
     */
    @Bind(R.id.progress_bar)
    View progressBar;

    /**
     * The last setting known to be on the probe. It seeds the picker and is the target of
     * reverseToDefaultSetting, and it changes only in populateSettings or after a confirmed save.
     */
    private AutoShutOffSetting currentSetting;

    /**
     * The setting being sent. Its time comes from the picker, and its enabled flag is taken from
     * the switch in onPreExecute; isConfigurationApplied compares the probe against it.
     */
    private AutoShutOffSetting newSetting;

    /**
     * True only around the runCommands call on the background thread. It is volatile because
     * onBackPressed reads it on the main thread.
     */
    private volatile boolean isSavingToProbe;

    /**
     * Set by reverseToDefaultSetting so that the switch listener ignores the checked change caused
     * by the revert. The listener clears it.
     */
    private boolean reverseToDefault;

    /**
     * True while a deferred back press is waiting. While it is set, a failed apply shows an error
     * instead of the retry dialog.
     */
    private boolean isFinishing;
    /**
     * Set by the listener's onConfigurationApplied and consumed (reset) by isConfigurationApplied.
     * It is volatile because the callback and the background save share it.
     */
    private volatile boolean configurationReceived = false;
    private ProbeController probeController;
    /**
     * Of these callbacks, only onConfigurationApplied has a body. The listener is registered in
     * initListeners and removed in onDestroy.
     */
    private ProbeController.ProbeUpdateListener probeUpdateListener = new ProbeController.ProbeUpdateListener() {
        @Override
        public void onProbeConnected(ProbeData probe) {

        }

        @Override
        public void onProbeFailed(ProbeData probe) {
        }

        @Override
        public void onDataChanged(ProbeData probe) {

        }

        @Override
        public void onMeasurementsChanged(ProbeData probe) {

        }

        @Override
        public void onConfigurationApplied(ProbeData probe) {
            configurationReceived = true;
        }

        @Override
        public void onSaveButtonShortClicked(ProbeData probe) {

        }

        @Override
        public void onSaveButtonLongClicked(ProbeData probe) {

        }

        @Override
        public void onLogsAvailable(ProbeData probe, List<String> logs) {

        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_auto_shut_off_time;
    }

    @Override
    protected void initFields() {
        super.initFields();
        // Only the argument's device address is used. The probe field holds the object returned by
        // ProbeHolder, so the setters in the save path act on that instance.
        probeController = ProbeController.getInstance(getActivity());
        if (getArguments() != null && getArguments().containsKey("probeData")) {
            final ProbeData data = getArguments().getParcelable("probeData");
            if (data != null) {
                probe = ProbeHolder.getProbe(data.getDeviceAddress());
                // This queue is built once and run again on every save. If the argument is
                // missing, probe stays null and initViews closes the activity.
                commandExecutor = new QueueExecutor()
                        .addProbe(probe)
                        .add(new ApplyConfigCommand());
                populateSettings();
            }
        }
    }

    private void populateSettings() {
        currentSetting = new AutoShutOffSetting();
        currentSetting.setAutoShutOffEnabled(probe.hasAutoOff());
        // When auto-off is disabled, the probe's stored time is ignored and the value starts at 60
        // s, so the picker opens at 1:00.
        currentSetting.setAutoShutOffTimeSeconds(probe.hasAutoOff() ? probe.getAutoOffTime() : SHUTOFF_TIME_SECONDS_MIN);
        // newSetting starts equal to currentSetting, so the two differ only after the user acts.
        newSetting = new AutoShutOffSetting();
        newSetting.setAutoShutOffEnabled(probe.hasAutoOff());
        newSetting.setAutoShutOffTimeSeconds(probe.hasAutoOff() ? probe.getAutoOffTime() : SHUTOFF_TIME_SECONDS_MIN);
    }

    @Override
    protected void initViews() {
        // With no probe or a disconnected one, the screen shows an error and finishes instead of
        // filling its views.
        if (probe == null || !probe.getIsConnected()) {
            showError(getString(R.string.error_probe_disconnected));
            getActivity().finish();
        } else {
            switchAutoShutOff.setChecked(currentSetting.isAutoShutOffEnabled());
            setAutoShutOffEnabled(currentSetting.isAutoShutOffEnabled());
            updateAutoShutOffTime(currentSetting.getAutoShutOffTimeSeconds());
        }
    }

    @Override
    protected void initListeners() {
        switchAutoShutOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Swallows exactly the one change caused by a revert, so that restoring the switch
                // does not start another save.
                if (reverseToDefault) {
                    reverseToDefault = false;
                } else {
                    dismissAlert();
                    setAutoShutOffEnabled(isChecked);
                    saveSettingsToTheProbeAsync();
                }
            }
        });

        grpTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlert();
                // Opens on the confirmed time, not the pending one, split into minutes and
                // seconds: 150 s gives 2 and 30.
                final DurationPickerDialog durationPickerDialog = new DurationPickerDialog(getContext(), 0, currentSetting.getAutoShutOffTimeSeconds() / 60, currentSetting.getAutoShutOffTimeSeconds() % 60, true, false);
                durationPickerSetup(durationPickerDialog);
                durationPickerDialog.show();
            }
        });
        probeController.addListener(probeUpdateListener);
    }

    private void saveSettingsToTheProbeAsync() {
        new AutoAsyncTask(false) {

            private boolean probeConnected;
            private boolean configurationApplied;
            private Context context;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setScreenEnabled(false);
                // The switch state and newSetting's time are written into the shared probe object
                // before the queue runs. The connection check and the context are captured here on
                // the main thread for use in doInBackground.
                newSetting.setAutoShutOffEnabled(switchAutoShutOff.isChecked());
                probe.setHasAutoOff(switchAutoShutOff.isChecked());
                probe.setAutoOffTime(newSetting.getAutoShutOffTimeSeconds());
                probeConnected = ProbeHolder.hasProbe(probe);
                context = getContext();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // When the probe is gone, nothing is sent and onPostExecute reports the
                // disconnect.
                if (probeConnected) {
                    isSavingToProbe = true;
                    commandExecutor.runCommands(context);
                    isSavingToProbe = false;
                    // Checked only after runCommands returns, so the callback flag must already be
                    // set by then for the save to count as applied.
                    configurationApplied = isConfigurationApplied();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Views are touched only while the fragment is still attached. The context
                // captured earlier supplies the strings, because getContext can be null after
                // detaching.
                if (isAdded()) {
                    setScreenEnabled(true);
                    if (!probeConnected) {
                        showError(context.getString(R.string.error_probe_disconnected));
                        getActivity().finish();
                        return;
                    } else if (!configurationApplied) {
                        // During a deferred back press there is no one left to answer a dialog, so
                        // only an error is shown.
                        if (isFinishing) {
                            showError(String.format(context.getString(R.string.config_not_applied), context.getString(R.string.auto_shut_off_time)));
                        } else {
                            showRetryDialog();
                        }
                    } else {
                        // On success the probe's values become the new confirmed setting and the
                        // revert target.
                        currentSetting.setAutoShutOffEnabled(probe.hasAutoOff());
                        currentSetting.setAutoShutOffTimeSeconds(probe.getAutoOffTime());
                    }
                }
                context = null;
            }
        };
    }

    /**
     * Succeeds only if a configuration-applied callback arrived since the last check and the probe
     * matches newSetting. When newSetting is disabled, a disabled probe matches whatever its time
     * is. When it is enabled, the times must also be equal, for example 300 and 300. The flag is
     * reset, so each save needs a fresh callback.
     */
    private boolean isConfigurationApplied() {
        boolean result = false;
        if (configurationReceived) {
            configurationReceived = false;
            if ((probe.hasAutoOff() == false && probe.hasAutoOff() == newSetting.isAutoShutOffEnabled()) || (probe.hasAutoOff() && probe.hasAutoOff() == newSetting.isAutoShutOffEnabled()
                    && probe.getAutoOffTime() == newSetting.getAutoShutOffTimeSeconds())) {
                result = true;
            }
        }
        return result;
    }

    private void showRetryDialog() {
        new CustomDialogBuilder(getContext())
                .setCancelable(false)
                .setTitle(R.string.warning)
                .setMessage(String.format(getString(R.string.try_apply_config_again),
                        getString(R.string.auto_shut_off_time),
                        probe.getDeviceAlias()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries with the same newSetting and the values already written into the
                        // probe.
                        saveSettingsToTheProbeAsync();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reverseToDefaultSetting();
                    }
                })
                .show();
    }

    /**
     * Puts the probe object, newSetting's time and the views back to currentSetting. newSetting's
     * enabled flag is taken from the switch at the next save.
     */
    protected void reverseToDefaultSetting() {
        // Skip the switch listener only if setChecked below will actually fire it
        reverseToDefault = switchAutoShutOff.isChecked() != currentSetting.isAutoShutOffEnabled();
        probe.setHasAutoOff(currentSetting.isAutoShutOffEnabled());
        probe.setAutoOffTime(currentSetting.getAutoShutOffTimeSeconds());
        newSetting.setAutoShutOffTimeSeconds(currentSetting.getAutoShutOffTimeSeconds());
        setAutoShutOffEnabled(currentSetting.isAutoShutOffEnabled());
        updateAutoShutOffTime(currentSetting.getAutoShutOffTimeSeconds());
        // Called last, so that if it fires the listener, reverseToDefault is already set.
        switchAutoShutOff.setChecked(currentSetting.isAutoShutOffEnabled());
    }

    /**
     * Limits the picker to 60 through 1800 seconds. Save turns the pick into seconds, for example
     * 4 minutes 15 seconds gives 4 * 60 + 15 = 255, shows it and starts a save. Cancel leaves
     * newSetting unchanged.
     */
    private void durationPickerSetup(final DurationPickerDialog durationPickerDialog) {
        durationPickerDialog.setTitle(R.string.auto_shut_off_time);
        durationPickerDialog.setMinimumPickerValue(SHUTOFF_TIME_SECONDS_MIN);
        durationPickerDialog.setMaximumPickerValue(SHUTOFF_TIME_SECONDS_MAX);
        durationPickerDialog.setMaxMinutes(30);
        durationPickerDialog.setMaxErrorSeconds(SHUTOFF_TIME_SECONDS_MAX);
        durationPickerDialog.setMinErrorSeconds(SHUTOFF_TIME_SECONDS_MIN);
        durationPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                newSetting.setAutoShutOffTimeSeconds(durationPickerDialog.getCurrentMinutes() * 60 + durationPickerDialog.getCurrentSeconds());
                updateAutoShutOffTime(newSetting.getAutoShutOffTimeSeconds());
                saveSettingsToTheProbeAsync();
            }
        });
        durationPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Handling point of back click event.
     *
     * @return boolean state of event handling by super case or not.
     */
    @Override
    public boolean onBackPressed() {
        // While the queue is running, the back press is consumed. After a one-second wait the
        // activity is asked to handle back again, and if the save is still running at that point
        // this path repeats.
        if (isSavingToProbe) {
            new AutoAsyncTask(false) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showError(getString(R.string.processing));
                    // Makes a failed apply that finishes during the wait show an error instead of
                    // the retry dialog.
                    isFinishing = true;
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(DELAY_BEFORE_BACK_MILLIS);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Exception while the delay is interrupted", e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // The activity is checked for null because the fragment may have been
                        // detached during the wait.
                        activity.onBackPressed();
                    }
                    isFinishing = false;
                }
            };
            return true;
        } else {
            dismissAlert();
            return super.onBackPressed();
        }
    }

    private void updateAutoShutOffTime(int time) {
        // The time is stored in seconds and formatted as a duration for display.
        txtSleepTime.setText(LocaleFormatUtils.formatTimeAsDuration(time));
    }

    /**
     * Enables or disables the time row and its two texts together; the switch itself is left
     * alone.
     */
    private void setAutoShutOffEnabled(boolean enabled) {
        grpTime.setEnabled(enabled);
        txtAutoShutoffLabel.setEnabled(enabled);
        txtSleepTime.setEnabled(enabled);
    }

    /**
     * The time row follows the screen only when the switch is on, so an off switch keeps it
     * disabled after a save re-enables the screen. The progress bar is visible exactly while the
     * screen is disabled.
     */
    private void setScreenEnabled(boolean enabled) {
        getContainerView().setEnabled(enabled);
        switchAutoShutOff.setEnabled(enabled);
        if (switchAutoShutOff.isChecked()) {
            setAutoShutOffEnabled(enabled);
        }
        if (enabled) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in initListeners before the base teardown.
        probeController.removeListener(probeUpdateListener);
        super.onDestroy();
    }

    /**
     * Plain holder of the enabled flag and the delay in seconds. The fragment keeps two instances,
     * one confirmed and one pending.
     */
    private class AutoShutOffSetting {
        private boolean autoShutOffEnabled;
        private int autoShutOffTimeSeconds;

        public boolean isAutoShutOffEnabled() {
            return autoShutOffEnabled;
        }

        public void setAutoShutOffEnabled(boolean autoShutOffEnabled) {
            this.autoShutOffEnabled = autoShutOffEnabled;
        }

        public int getAutoShutOffTimeSeconds() {
            return autoShutOffTimeSeconds;
        }

        public void setAutoShutOffTimeSeconds(int autoShutOffTimeSeconds) {
            this.autoShutOffTimeSeconds = autoShutOffTimeSeconds;
        }
    }

}
