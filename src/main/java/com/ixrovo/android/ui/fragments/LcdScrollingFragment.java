/*
 * Shows one checkbox row for each measurement unit of a connected probe and writes each row's
 * state to flag 16 of that unit. initFields finds the probe named in the arguments and builds a
 * queued executor holding an ApplyUoMCommand; initViews then builds the rows, and a tap on a row
 * toggles its checkbox and starts an asynchronous save. The save copies the checkbox states into
 * the probe's unit flags, runs the executor, and compares the flags with the checkboxes. On a
 * mismatch it offers a retry or rolls back to currentSetting, the last confirmed state. A back
 * press during a save is delayed rather than handled at once.
 */
package com.ixrovo.android.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.ble.commands.ApplyUoMCommand;
import com.ixrovo.android.ble.commands.BaseExecutor;
import com.ixrovo.android.ble.commands.QueueExecutor;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.CustomDialogBuilder;
import com.ixrovo.android.utils.MeasurementUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LcdScrollingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Pause in onBackPressed before asking the activity to go back again, giving a running save
     * time to finish.
     */
    private static final int DELAY_BEFORE_BACK_MILLIS = 1000; // 1 secs
    public static final String TAG = "LcdScrollingFragment";

    private ProbeData probe;

    @Bind(R.id.grp_meas_container)
    ViewGroup grpMeasurementContainer;
    @Bind(R.id.progress_bar)
    View progressBar;

    private List<UnitHolder> unitRowGroup; //one row per measurement unit
    private BaseExecutor commandExecutor;
    /**
     * Written by the save task's background step and read by onBackPressed, hence volatile so the
     * read sees the latest value.
     */
    private volatile boolean isSavingToProbe;
    /**
     * Set during the delayed back press; a save that fails then shows a message instead of the
     * retry dialog.
     */
    private boolean isFinishing; //when finishing while saving

    /**
     * Per-row flag-16 state last confirmed on the probe, which reverseToDefaultSetting restores.
     * Keys are holder instances compared by identity, since UnitHolder defines no equals.
     */
    private Map<UnitHolder, Boolean> currentSetting; //current settings
    /**
     * Per-row state most recently sent to the probe, filled at start-up and refreshed before each
     * save.
     */
    private Map<UnitHolder, Boolean> newSetting; //new settings

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_lcd_scrolling;
    }

    @Override
    protected void initFields() {
        super.initFields();

        // Without a probeData argument, the probe, the executor and both maps stay null, and
        // initViews then closes the activity.
        if (getArguments() != null && getArguments().containsKey("probeData")) {
            ProbeData probeData = getArguments().getParcelable("probeData");
            if (probeData != null) {
                // The parcel only supplies the address; the probe used from here on is the one
                // ProbeHolder returns for that address.
                probe = ProbeHolder.getProbe(probeData.getDeviceAddress());
                // The executor is built once, and every save reruns the same queued command
                // against this probe.
                commandExecutor = new QueueExecutor()
                        .addProbe(probe)
                        .add(new ApplyUoMCommand());
                currentSetting = new HashMap<>();
                newSetting = new HashMap<>();

            }
        }
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initViews() {
        // Rows are only built for a connected probe; otherwise the error is shown and the hosting
        // activity is closed.
        if (probe != null && probe.getIsConnected()) {
            initUnits();
        } else {
            showError(getString(R.string.error_probe_disconnected));
            getActivity().finish();
        }
    }

    private void initUnits() {
        unitRowGroup = new ArrayList<>();

        if (probe != null) {
            if (probe != null && probe.getIsConnected()) {

                // Row i maps to unit i, and the index is kept in unitPosition so later steps reach
                // the same unit.
                for (int i = 0; i < probe.getMeasurementsLength(); i++) {

                    ProbeMeasurementUnit pmu = probe.getUnit(i);

                    View rowItem = getActivity().getLayoutInflater().inflate(R.layout.list_item_lcd_scrolling, grpMeasurementContainer, false);

                    UnitHolder unitHolder = new UnitHolder(rowItem);

                    unitHolder.imgIcon.setImageResource(MeasurementUtils.getMeasurementTypeImage(pmu.getMeasurementCode(), MeasurementUtils.IMAGE_BLUE));
                    unitHolder.txtType.setText(MeasurementUtils.getMeasurementTypeName(pmu.getMeasurementCode(), getActivity(), probe.getModel()));
                    // The checkbox starts from flag 16 of the unit; for example, a unit with that
                    // flag set shows as checked.
                    unitHolder.checkBox.setChecked(pmu.hasFlag(16));
                    // Made non-clickable so taps reach the row's listener set in UnitHolder, and
                    // onClick does the toggling.
                    unitHolder.checkBox.setClickable(false);
                    unitHolder.unitPosition = i;

                    unitRowGroup.add(unitHolder);
                    grpMeasurementContainer.addView(rowItem);

                    // Both maps start equal to the probe's flags, so a first failed save rolls
                    // back to the loaded state.
                    currentSetting.put(unitHolder, pmu.hasFlag(16));
                    newSetting.put(unitHolder, pmu.hasFlag(16));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        dismissAlert();

        // The holder was attached as the row's tag in its constructor.
        UnitHolder unitHolder = (UnitHolder) v.getTag();
        unitHolder.checkBox.setChecked(!unitHolder.checkBox.isChecked());

        // At least one unit must stay checked. With row A checked and row B unchecked, tapping A
        // leaves none checked, so A is checked again and nothing is saved.
        if (hasNothingChecked()) {
            showError(getString(R.string.error_at_least_one_unit_on));
            unitHolder.checkBox.setChecked(!unitHolder.checkBox.isChecked());
        } else {
            saveSettingsToProbeAsync();
        }
    }

    private void saveSettingsToProbeAsync() {
        // Each call starts a fresh task, and the pre-execute step runs first, so the flags and
        // newSetting are updated before the commands run.
        new AutoAsyncTask(false) {
            private boolean configurationApplied;
            private boolean probeConnected;
            private Context context;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Rows are disabled and the progress bar is shown until the post-execute step
                // re-enables them.
                setScreenEnabled(false);
                for (UnitHolder unitHolder : unitRowGroup) {
                    final int unitPosition = unitHolder.unitPosition;
                    // The unit flags take the checkbox values before the executor runs.
                    probe.getUnit(unitPosition).setFlag((byte) 16, unitHolder.checkBox.isChecked());
                    newSetting.put(unitHolder, unitHolder.checkBox.isChecked());
                }

                // Connectivity and the context are captured up front for the background and
                // post-execute steps.
                probeConnected = ProbeHolder.hasProbe(probe);
                context = getContext();
            }

            @Override
            protected Void doInBackground(Void... params) {

                // With no probe in ProbeHolder the commands are skipped, configurationApplied
                // stays false, and the post-execute step reports a disconnect.
                if (probeConnected) {
                    // The flag covers only the command run, which is what onBackPressed waits on.
                    isSavingToProbe = true;
                    commandExecutor.runCommands(context);
                    isSavingToProbe = false;
                    configurationApplied = isConfigurationApplied();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The fragment may have been removed while the commands ran; in that case no UI
                // work is done.
                if (isAdded()) {
                    setScreenEnabled(true);
                    if (!probeConnected) {
                        showError(context.getString(R.string.error_probe_disconnected));
                        getActivity().finish();
                    } else if (!configurationApplied) {
                        // While a back press is pending, no dialog is shown, only a message naming
                        // the setting.
                        if (isFinishing) {
                            showError(String.format(context.getString(R.string.config_not_applied), context.getString(R.string.lcd_scrolling)));
                        } else {
                            showRetryDialog();
                        }
                    } else {
                        updateCurrentSetting();
                    }
                }
                // Drops the captured context so the finished task holds no reference to it.
                context = null;
            }
        };
    }

    /**
     * Records only the rows whose checkbox now matches the probe flag, so a row that did not take
     * keeps its last confirmed value for rollback.
     */
    private void updateCurrentSetting() {
        for (UnitHolder unitHolder : unitRowGroup) {
            if (unitHolder.checkBox.isChecked() == probe.getUnit(unitHolder.unitPosition).hasFlag(16)) {
                currentSetting.put(unitHolder, unitHolder.checkBox.isChecked());
            }
        }
    }

    private boolean hasNothingChecked() {
        for (UnitHolder unitHolder : unitRowGroup) {
            if (unitHolder.checkBox.isChecked()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false at the first row whose checkbox differs from flag 16 of its unit. For example,
     * with two rows checked and unit flags true then false, it stops at the second row.
     */
    private boolean isConfigurationApplied() {
        for (UnitHolder unitHolder : unitRowGroup) {
            if (unitHolder.checkBox.isChecked() != probe.getUnit(unitHolder.unitPosition).hasFlag(16)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Yes reruns the whole save with the current checkboxes, and No rolls every row back. The
     * dialog cannot be cancelled, so one of the two must be chosen.
     */
    private void showRetryDialog() {
        new CustomDialogBuilder(getContext())
                .setCancelable(false)
                .setTitle(R.string.warning)
                .setMessage(String.format(getString(R.string.try_apply_config_again),
                        getString(R.string.lcd_scrolling), probe.getDeviceAlias()))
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

    private void reverseToDefaultSetting() {
        for (UnitHolder unitHolder : unitRowGroup) {
            final int unitPosition = unitHolder.unitPosition;
            // Both the unit flag and the checkbox take the confirmed value; nothing is sent to the
            // probe here.
            probe.getUnit(unitPosition).setFlag((byte) 16, currentSetting.get(unitHolder));
            unitHolder.checkBox.setChecked(currentSetting.get(unitHolder));
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled;

        // While commands run, the back press is consumed and re-sent to the activity after the
        // delay, by which time the save may have ended.
        if (isSavingToProbe) {
            new AutoAsyncTask(false) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showError(getString(R.string.processing));
                    // Makes a save that fails meanwhile show a message rather than the retry
                    // dialog.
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
                    // getActivity returns null if the fragment was detached during the wait.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                    isFinishing = false;
                }
            };
            handled = true;
        } else {
            // No save is running, so any open alert is closed and the base fragment decides.
            dismissAlert();
            handled = super.onBackPressed();
        }
        return handled;
    }

    /**
     * Called with false at the start of a save and with true when it ends, with the progress bar
     * shown or hidden to match.
     */
    private void setScreenEnabled(boolean enable) {
        for (UnitHolder unitHolder : unitRowGroup) {
            unitHolder.grpRow.setEnabled(enable);
        }

        if (enable) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the views of one inflated row plus the index of the probe unit it shows.
     */
    public class UnitHolder {
        @Bind(R.id.img_measurement_icon)
        ImageView imgIcon;
        @Bind(R.id.txt_measurement_type)
        TextView txtType;
        @Bind(R.id.check_measurement)
        CheckBox checkBox;
        @Bind(R.id.grp_measurement_row)
        ViewGroup grpRow;

        /**
         * Index into the probe's units, set in initUnits.
         */
        int unitPosition;

        public UnitHolder(View row) {
            ButterKnife.bind(this, row);
            // Every row shares the fragment as its click listener and tags itself so onClick can
            // find this holder.
            row.setOnClickListener(LcdScrollingFragment.this);
            row.setTag(this);
        }
    }
}
