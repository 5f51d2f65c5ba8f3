/*
 * Lets the user turn a probe's LCD sleep on or off and choose a sleep time from 30 to 600 seconds,
 * and writes each change to the probe by running a queued apply-config command on a background
 * task. Two LcdSleepSetting objects are kept: currentSetting holds the last confirmed values and
 * newSetting holds the pending ones. After the commands run, a save counts as applied only if the
 * probe listener reported a configuration and the probe's values match newSetting. On success the
 * probe values become currentSetting. On failure the user can retry or revert, and back presses
 * during a save are delayed until it ends.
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

public class LcdSleepTimeFragment extends BaseFragment {
	public static final String TAG = "LcdSleepTimeFragment";
	/**
	 * The minimum is also shown as the time when sleep is disabled, so the picker never opens
	 * below its own lower limit.
	 */
	private static final int SLEEP_TIME_SECONDS_MIN = 30;
	private static final int SLEEP_TIME_SECONDS_MAX = 600;
	private static final int DELAY_BEFORE_BACK_MILLIS = 1000;

	@Bind(R.id.switch_lcd_sleep)
	Switch switchLcdSleep;
	@Bind(R.id.grp_time)
	ViewGroup grpTime;
	@Bind(R.id.txt_sleep_time_label)
	TextView txtSleepTimeLabel;
	@Bind(R.id.txt_sleep_time)
	TextView txtSleepTime;
	@Bind(R.id.progress_bar)
	View progressBar;

	/**
	 * Comes from ProbeHolder, not from the parcel, and its fields are overwritten before each save
	 * so the queued commands send the pending values.
	 */
	private ProbeData probe;
	private ProbeController probeController;
	private BaseExecutor commandExecutor;
	/**
	 * When true, the next switch change is treated as a programmatic revert and is consumed
	 * without starting another save.
	 */
	private boolean reverseToDefault;
	private LcdSleepSetting currentSetting;
	private LcdSleepSetting newSetting;
	/**
	 * Volatile because it is written on the background thread of the save task and read by
	 * onBackPressed on the UI thread.
	 */
	private volatile boolean isSavingToProbe;
	/**
	 * Set while a delayed back press is pending, so a failed save shows an error instead of the
	 * retry dialog.
	 */
	private boolean isFinishing;
	/**
	 * Set by the probe listener when a configuration is reported, and cleared each time
	 * isConfigurationApplied reads it.
	 */
	private volatile boolean configurationReceived = false;


	public LcdSleepTimeFragment() {
		// Required empty public constructor
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_lcd_sleep_time;
	}

	@Override
	protected void initFields() {
		super.initFields();
		probeController = ProbeController.getInstance(getActivity());

		// With no arguments or no probe, probe stays null and initViews shows an error and
		// finishes the activity.
		if (getArguments() != null) {
			if (getArguments().containsKey("probeData")) {
				ProbeData probe = getArguments().getParcelable("probeData");
				if (probe != null) {
					this.probe = ProbeHolder.getProbe(probe.getDeviceAddress());
					commandExecutor = new QueueExecutor().addProbe(this.probe).add(new ApplyConfigCommand());
					populateSettings();
				}
			}
		}
	}

	private void populateSettings() {
		currentSetting = new LcdSleepSetting();
		currentSetting.setSleepTimeEnabled(probe.isSleepEnabled());
		// Example: with sleep disabled the stored seconds become 30 whatever time the probe holds.
		currentSetting.setSleepTimeSeconds(probe.isSleepEnabled() ? probe.getLcdSleepTime() : SLEEP_TIME_SECONDS_MIN);

		newSetting = new LcdSleepSetting();
		newSetting.setSleepTimeEnabled(probe.isSleepEnabled());
		newSetting.setSleepTimeSeconds(probe.isSleepEnabled() ? probe.getLcdSleepTime() : SLEEP_TIME_SECONDS_MIN);
	}

	@Override
	protected void initViews() {
		if (probe != null && probe.getIsConnected()) {
			switchLcdSleep.setChecked(currentSetting.isSleepTimeEnabled());
			setTimeEnabled(currentSetting.isSleepTimeEnabled());
			updateSleepTime(currentSetting.getSleepTimeSeconds());
		} else {
			showError(getString(R.string.error_probe_disconnected));
			getActivity().finish();
		}
	}


	@Override
	protected void initListeners() {
		switchLcdSleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the revert path sets this flag, so its own setChecked call does not save
				// the old values back to the probe.
				if (reverseToDefault) {
					reverseToDefault = false;
				} else {
					dismissAlert();
					setTimeEnabled(isChecked);
					saveSettingsToProbeAsync();
				}
			}
		});
		grpTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAlert();
				// The picker opens on the last confirmed time split into minutes and seconds, for
				// example 90 seconds becomes 1 and 30.
				final DurationPickerDialog durationPickerDialog = new DurationPickerDialog(getContext(), 0, currentSetting.getSleepTimeSeconds() / 60, currentSetting.getSleepTimeSeconds() % 60, true, false);
				durationPickerSetup(durationPickerDialog);
				durationPickerDialog.show();
			}
		});

		// The listener is removed in onDestroy, so confirmations only reach this fragment while it
		// exists.
		probeController.addListener(probeUpdateListener);
	}

	private void saveSettingsToProbeAsync() {
		new AutoAsyncTask(false) {

			private boolean probeConnected;
			private Context context;
			private boolean configurationApplied;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setScreenEnabled(false);
				// The pending values are written on the UI thread, where the switch can be read,
				// before the background commands send the probe.
				newSetting.setSleepTimeEnabled(switchLcdSleep.isChecked());
				probe.setSleepEnabled(switchLcdSleep.isChecked());
				probe.setLcdSleepTime(newSetting.getSleepTimeSeconds());
				// Connection is checked once before the background work; if it is not connected,
				// no commands run and onPostExecute closes the screen.
				probeConnected = ProbeHolder.hasProbe(probe);
				context = getContext();
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (probeConnected) {
					isSavingToProbe = true;
					commandExecutor.runCommands(context);
					isSavingToProbe = false;
                    // Checked only after the commands have run, so a confirmation reported during
                    // the run is seen here.
                    configurationApplied = isConfigurationApplied();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (isAdded()) {
					setScreenEnabled(true);
					if (!probeConnected) {
						showError(context.getString(R.string.error_probe_disconnected));
						getActivity().finish();
						return;
					} else if (!configurationApplied) {
						// A back press is already pending, so an error is shown instead of a
						// dialog that would stay on a closing screen.
						if (isFinishing) {
							showError(String.format(context.getString(R.string.config_not_applied), context.getString(R.string.lcd_sleep_time)));
						} else{
							showRetryDialog();
						}
					} else {
						// The confirmed probe values are promoted, so later reverts and picker
						// openings start from them.
						currentSetting.setSleepTimeEnabled(probe.isSleepEnabled());
						currentSetting.setSleepTimeSeconds(probe.getLcdSleepTime());
					}
				}
				// Drops the context reference once the task is done.
				context = null;
			}
		};
	}

    private boolean isConfigurationApplied() {
		boolean configurationApplied = false;
		// Consuming the flag means each reported configuration confirms at most one save; with no
		// report the result is false.
		if (configurationReceived) {
			configurationReceived = false;
			// Example: if both the probe and newSetting have sleep disabled, the save counts as
			// applied whatever the times are; with both enabled, times of 120 and 120 match but
			// 120 and 90 do not.
			if (( !probe.isSleepEnabled() &&  probe.isSleepEnabled() == newSetting.isSleepTimeEnabled())
					|| (probe.isSleepEnabled()
					&& probe.isSleepEnabled() == newSetting.isSleepTimeEnabled()
					&& probe.getLcdSleepTime() == newSetting.getSleepTimeSeconds())) {
				configurationApplied = true;
			}
		}
		return configurationApplied;
	}

	private void showRetryDialog() {
		new CustomDialogBuilder(getContext())
				.setCancelable(false)
				.setTitle(R.string.warning)
				.setMessage(String.format(getString(R.string.try_apply_config_again), getString(R.string.lcd_sleep_time), probe.getDeviceAlias()))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveSettingsToProbeAsync();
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

	protected void reverseToDefaultSetting() {
		// Must come before setChecked, which would otherwise trigger another save. Set only if
		// setChecked below will actually fire the listener that consumes it.
		reverseToDefault = switchLcdSleep.isChecked() != currentSetting.isSleepTimeEnabled();
		// The shared probe and the pending setting are both reset to the confirmed values, so a
		// later save sends those values.
		probe.setSleepEnabled(currentSetting.isSleepTimeEnabled());
		probe.setLcdSleepTime(currentSetting.getSleepTimeSeconds());
		newSetting.setSleepTimeEnabled(currentSetting.isSleepTimeEnabled());
		newSetting.setSleepTimeSeconds(currentSetting.getSleepTimeSeconds());
		setTimeEnabled(currentSetting.isSleepTimeEnabled());
		updateSleepTime(currentSetting.getSleepTimeSeconds());
		// Must come after reverseToDefault is set, because this call can fire the switch listener
		// at once.
		switchLcdSleep.setChecked(currentSetting.isSleepTimeEnabled());
	}

	private void durationPickerSetup(final DurationPickerDialog durationPickerDialog) {
		durationPickerDialog.setTitle(R.string.lcd_sleep_time);
		durationPickerDialog.setMaxMinutes(SLEEP_TIME_SECONDS_MAX/60);
		durationPickerDialog.setMinimumPickerValue(SLEEP_TIME_SECONDS_MIN);
		durationPickerDialog.setMinErrorSeconds(SLEEP_TIME_SECONDS_MIN);
		durationPickerDialog.setMaxErrorSeconds(SLEEP_TIME_SECONDS_MAX);
		durationPickerDialog.setMaximumPickerValue(SLEEP_TIME_SECONDS_MAX);
		durationPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Example: 2 minutes and 15 seconds give 2 * 60 + 15 = 135 seconds.
				newSetting.setSleepTimeSeconds(durationPickerDialog.getCurrentMinutes() * 60 + durationPickerDialog.getCurrentSeconds());
				updateSleepTime(newSetting.getSleepTimeSeconds());
				saveSettingsToProbeAsync();
			}
		});
		durationPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
	}

	@Override
	public boolean onBackPressed() {
		boolean result;
		// The flag is only true while runCommands is running, so a back press before or after that
		// step goes through at once.
		if (isSavingToProbe) {
			// While the setting is being saved to the probe, the default back behavior is
			// blocked: a processing message is shown and the back press is repeated after
			// a delay of one second.
			new AutoAsyncTask(false) {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showError(getString(R.string.processing));
					// Makes a save failure during the delay show an error message rather than the
					// retry dialog.
					isFinishing = true;
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(DELAY_BEFORE_BACK_MILLIS);
					} catch (InterruptedException e) {
						// The interruption is only logged so that onPostExecute still
						// closes the current fragment.
						Log.d(TAG, "Exception while the delay is interrupted", e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					FragmentActivity activity = getActivity();
					if (activity != null) {
						// Calls back into onBackPressed; if a save is still running, the
						// one-second delay starts again.
						activity.onBackPressed();
					}
					isFinishing = false;
				}
			};
			// Returning true tells the caller that the back press was handled.
			result = true;
		} else {
			dismissAlert();
			result = super.onBackPressed();
		}
		return result;
	}

	private ProbeController.ProbeUpdateListener probeUpdateListener = new ProbeController.ProbeUpdateListener() {
		@Override
		public void onDataChanged(ProbeData probeData) {

		}

		@Override
		public void onMeasurementsChanged(ProbeData probeData) {

		}

		@Override
		public void onProbeConnected(ProbeData probeData) {

		}

		@Override
		public void onProbeFailed(ProbeData probeData) {

		}


		@Override
		public void onConfigurationApplied(ProbeData probeData) {
			Log.d(TAG, "Received new configurations");
			// This only records that a configuration arrived, and isConfigurationApplied then
			// compares the probe's values with newSetting.
			configurationReceived = true;
		}

		@Override
		public void onSaveButtonShortClicked(ProbeData probeData) {

		}

		@Override
		public void onSaveButtonLongClicked(ProbeData probeData) {

		}

		@Override
		public void onLogsAvailable(ProbeData probeData, List<String> logs) {

		}
	};

	@Override
	public void onDestroy() {
		probeController.removeListener(probeUpdateListener);
		super.onDestroy();
	}

	private void updateSleepTime(int sleepTimeSeconds) {
		// Shows the seconds through LocaleFormatUtils so the time matches the app's locale
		// formatting.
		txtSleepTime.setText(LocaleFormatUtils.formatTimeAsDuration(sleepTimeSeconds));
	}

	private void setTimeEnabled(boolean timeEnabled) {
		grpTime.setEnabled(timeEnabled);
		txtSleepTimeLabel.setEnabled(timeEnabled);
		txtSleepTime.setEnabled(timeEnabled);
	}

	/**
	 * The time controls are switched only when sleep is on, so re-enabling the screen never
	 * enables them while the switch is off.
	 */
	private void setScreenEnabled(boolean enabled) {
		getContainerView().setEnabled(enabled);
		switchLcdSleep.setEnabled(enabled);
		if (switchLcdSleep.isChecked()) {
			setTimeEnabled(enabled);
		}
		if (enabled) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds one pair of sleep flag and seconds; the fragment keeps a confirmed copy and a pending
	 * copy.
	 */
	private class LcdSleepSetting {
		private boolean sleepTimeEnabled;
		private int sleepTimeSeconds;

		public boolean isSleepTimeEnabled() {
			return sleepTimeEnabled;
		}

		public void setSleepTimeEnabled(boolean sleepTimeEnabled) {
			this.sleepTimeEnabled = sleepTimeEnabled;
		}

		public int getSleepTimeSeconds() {
			return sleepTimeSeconds;
		}

		public void setSleepTimeSeconds(int sleepTimeSeconds) {
			this.sleepTimeSeconds = sleepTimeSeconds;
		}
	}

}
