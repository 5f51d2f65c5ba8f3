/*
 * Lets the user choose, for each measurement a connected probe reports, one of four modes: off,
 * display and log, display only, or log only. initFields builds the choice labels and spinner
 * adapter and looks up the live probe. initViews then loads the stored settings for the probe's
 * serial in the background, writing defaults when none exist, and shows one row per measurement
 * code. Tapping a row opens a spinner dialog. On OK, the change is checked against two rules: the
 * primary measurement cannot be off or log only, and at least one measurement must stay displayed.
 * Accepted changes are written back to the database. The settings map, choices map and
 * currentDialogView are shared across these steps, and license flags grey out and block the dew
 * point, wet bulb and flow rows.
 */
package com.ixrovo.android.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.data.databaseAdapters.ConnectedProbeConfigDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.DisplayAndLogSettingDatabaseAdapter;
import com.ixrovo.android.models.DisplayAndLogSetting;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.DisplayAndLoggingSettingUtils;
import com.ixrovo.android.utils.UserPrefs;

import java.util.HashMap;
import java.util.List;

/**
 * Registered as the click listener for the measurement rows whose license allows editing; other
 * rows get the license error listeners at the end of the class.
 */
public class DisplayAndLoggingFragment extends BaseFragment implements View.OnClickListener {
    // constants
    public static final String TAG = "DisplayAndLogging";

    // bindings
    @Bind(R.id.grp_velocity) ViewGroup grpVelocity;
    @Bind(R.id.txt_velocity) TextView txtVelocity;

    @Bind(R.id.grp_pitot_velocity) ViewGroup grpPitotVelocity;
    @Bind(R.id.txt_pitot_velocity) TextView txtPitotVelocity;

    @Bind(R.id.grp_temperature) ViewGroup grpTemperature;
    @Bind(R.id.txt_temperature) TextView txtTemperature;

    @Bind(R.id.grp_relative_humidity) ViewGroup grpRelativeHumidity;
    @Bind(R.id.txt_relative_humidity) TextView txtRelativeHumidity;

    @Bind(R.id.grp_dif_pressure) ViewGroup grpDifPressure;
    @Bind(R.id.txt_dif_pressure) TextView txtDifPressure;

    @Bind(R.id.grp_bar_pressure) ViewGroup grpBarPressure;
    @Bind(R.id.txt_bar_pressure) TextView txtBarPressure;

    @Bind(R.id.grp_dewpoint) ViewGroup grpDewpoint;
    @Bind(R.id.txt_dewpoint) TextView txtDewpoint;

    @Bind(R.id.grp_wetbulb) ViewGroup grpWetbulb;
    @Bind(R.id.txt_wetbulb) TextView txtWetbulb;

    @Bind(R.id.txt_label_flow) TextView txtLabelFlow;
    @Bind(R.id.grp_flow) ViewGroup grpFlow;
    @Bind(R.id.txt_flow) TextView txtFlow;

    @Bind(R.id.grp_pitot_flow) ViewGroup grpPitotFlow;
    @Bind(R.id.txt_pitot_flow) TextView txtPitotFlow;

    @Bind(R.id.progress_bar) View progressBar;

    // fields
    private ProbeData probeData;
    /**
     * Maps choice code (1 to 4) to its display label; the adapter and the spinner position
     * arithmetic depend on the keys being exactly 1 to 4 with no gaps.
     */
    private HashMap<Integer, String> choices;
    /**
     * Maps measurement code to its stored setting. It is replaced whole on each load, and its
     * entries are changed in place by the dialog handler before being persisted.
     */
    private HashMap<Integer, DisplayAndLogSetting> settings;
    /**
     * Shared by every dialog's spinner; it reads its items from choices, not from an internal
     * list.
     */
    private ArrayAdapter<String> choicesAdapter;
    /**
     * Holds the view of the most recently built dialog. getCurrentSelectedChoice reads the spinner
     * from it, so it must still be the dialog whose OK button was pressed.
     */
    private View currentDialogView;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_display_and_logging;
    }

    @Override
    protected void initFields() {
        super.initFields();

        populateChoices();

        // getCount and getItem are overridden so the adapter serves choices directly: position 0
        // returns key 1 ("off"), position 3 returns key 4 ("log"). That is why spinner position
        // always equals choice code minus 1.
        choicesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public int getCount() {
                return choices.size();
            }

            @Override
            public String getItem(int position) {
                return choices.get(position + 1);
            }
        };

        // Only the device address is taken from the parceled probe; probeData is then the instance
        // held by ProbeHolder for that address. Without the argument, probeData stays null and
        // initViews loads nothing.
        if (getArguments() != null && getArguments().containsKey("probeData")) {
            ProbeData p = getArguments().getParcelable("probeData");
            if(p!=null) {
                probeData = ProbeHolder.getProbe(p.getDeviceAddress());
            } else { Log.e (TAG,"No probe was found in ProbeHolder singleton"); }
        }
    }

    // choice codes: 1 = off, 2 = display and log, 3 = display, 4 = log
    private void populateChoices() {
        choices = new HashMap<>();

        choices.put(1, getString(R.string.off));
        choices.put(2, getString(R.string.display_and_log));
        choices.put(3, getString(R.string.display));
        choices.put(4, getString(R.string.log));
    }

    @Override
    protected void initViews() {
        // Rows are made visible only in setupSettingViews, so a missing or disconnected probe
        // leaves the screen without measurement rows.
        if (probeData != null && probeData.getIsConnected()) {
            setupFlowLabel();
            loadDataToViews();
        }
    }

    private void setupFlowLabel() {
        // Only probes whose model equals "AP800" get the k-factor wording on the flow label; other
        // models keep the layout's text.
        if (probeData.getModel().equals("AP800")) {
            txtLabelFlow.setText(getString(R.string.k_factor_flow));
        }
    }

    private void loadDataToViews() {
        // Database access runs in doInBackground. The screen is disabled and the progress bar
        // shown in onPreExecute, and view changes happen in onPostExecute.
        new AutoAsyncTask<Void, Void, Void>(true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setScreenEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                DisplayAndLogSettingDatabaseAdapter adapter = new DisplayAndLogSettingDatabaseAdapter(getContext());

                // loading stored settings
                List<DisplayAndLogSetting> s = adapter.findSettingsBySerial(probeData.getSerialNumber());

                // A serial with no stored rows gets the default set built from the probe and
                // inserted, so the next load reads them back instead of rebuilding them.
                if (s.isEmpty()) {
                    // default settings
                    s = DisplayAndLoggingSettingUtils.buildDefaultSettings(probeData);
                    adapter.insertSettings(s);
                }

                // mapping
                mapSettingsByMeasurement(s);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                setupSettingViews();
                setScreenEnabled(true);
            }
        };
    }

    /**
     * Keys each setting by its measurement code; if two settings share a code, the later one in
     * the list replaces the earlier.
     */
    private void mapSettingsByMeasurement(List<DisplayAndLogSetting> s) {
        settings = new HashMap<>();

        for (DisplayAndLogSetting setting : s) {
            settings.put(setting.getMeasurement(), setting);
        }
    }


    /**
     * Walks the probe's measurement slots and reveals the row for each slot's measurement code.
     * For example, a probe reporting codes 2 and 3 shows only temperature and relative humidity;
     * codes outside 1 to 10 are ignored. Rows whose license flag is off still show their mode, but
     * in grey text.
     */
    private void setupSettingViews() {
        for (int i = 0; i < probeData.getMeasurementsLength(); i++) {
            switch (probeData.getUnit(i).getMeasurementCode()) {
                case 1:
                    grpVelocity.setVisibility(View.VISIBLE);
                    txtVelocity.setText(getChoiceLabelByMeasurement(1));
                    break;
                case 2:
                    grpTemperature.setVisibility(View.VISIBLE);
                    txtTemperature.setText(getChoiceLabelByMeasurement(2));
                    break;
                case 3:
                    grpRelativeHumidity.setVisibility(View.VISIBLE);
                    txtRelativeHumidity.setText(getChoiceLabelByMeasurement(3));
                    break;
                case 4:
                    grpDifPressure.setVisibility(View.VISIBLE);
                    txtDifPressure.setText(getChoiceLabelByMeasurement(4));
                    break;
                case 5:
                    grpBarPressure.setVisibility(View.VISIBLE);
                    txtBarPressure.setText(getChoiceLabelByMeasurement(5));
                    break;
                case 6:
                    grpDewpoint.setVisibility(View.VISIBLE);
                    txtDewpoint.setText(getChoiceLabelByMeasurement(6));

                    if (!UserPrefs.getActiveLicense(getContext()).getDisplayDewPointWBT()) {
                        txtDewpoint.setTextColor(getResources().getColor(R.color.grey_b3));
                    }
                    break;
                case 7:
                    grpWetbulb.setVisibility(View.VISIBLE);
                    txtWetbulb.setText(getChoiceLabelByMeasurement(7));

                    if (!UserPrefs.getActiveLicense(getContext()).getDisplayDewPointWBT()) {
                        txtWetbulb.setTextColor(getResources().getColor(R.color.grey_b3));
                    }
                    break;
                case 8:
                    grpFlow.setVisibility(View.VISIBLE);
                    txtFlow.setText(getChoiceLabelByMeasurement(8));

                    if (!UserPrefs.getActiveLicense(getContext()).getDisplayFlowCalc()) {
                        txtFlow.setTextColor(getResources().getColor(R.color.grey_b3));
                    }
                    break;
                case 9:
                    grpPitotFlow.setVisibility(View.VISIBLE);
                    txtPitotFlow.setText(getChoiceLabelByMeasurement(9));

                    if (!UserPrefs.getActiveLicense(getContext()).getDisplayFlowCalc()) {
                        txtPitotFlow.setTextColor(getResources().getColor(R.color.grey_b3));
                    }
                    break;
                case 10:
                    grpPitotVelocity.setVisibility(View.VISIBLE);
                    txtPitotVelocity.setText(getChoiceLabelByMeasurement(10));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A measurement with no stored setting shows the "off" label. For example, a setting for code
     * 4 with displayLogging 3 yields the "display" label.
     */
    private String getChoiceLabelByMeasurement(int measurement) {
        return settings.containsKey(measurement) ? choices.get(settings.get(measurement).getDisplayLogging()) : choices.get(1);
    }

    /**
     * The container's enabled state and the progress bar are switched together, so the bar is
     * visible exactly while the screen is disabled.
     */
    private void setScreenEnabled(boolean enabled) {
        if(getContainerView()!=null) {
            getContainerView().setEnabled(enabled);
        }

        if (enabled) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When a license flag is off, the affected rows get a listener that only shows the license
     * message, so their dialog cannot be opened.
     */
    @Override
    protected void initListeners() {
        grpVelocity.setOnClickListener(this);
        grpTemperature.setOnClickListener(this);
        grpRelativeHumidity.setOnClickListener(this);
        grpDifPressure.setOnClickListener(this);
        grpBarPressure.setOnClickListener(this);
        grpPitotVelocity.setOnClickListener(this);

        if(UserPrefs.getActiveLicense(getContext()).getDisplayFlowCalc()){
            grpFlow.setOnClickListener(this);
            grpPitotFlow.setOnClickListener(this);
        }else{
            grpFlow.setOnClickListener(featureFlowErrorListener);
            grpPitotFlow.setOnClickListener(featureFlowErrorListener);
        }


        if (UserPrefs.getActiveLicense(getContext()).getDisplayDewPointWBT()) {
            grpDewpoint.setOnClickListener(this);
            grpWetbulb.setOnClickListener(this);
        } else {
            grpDewpoint.setOnClickListener(featureDewPointErrorListener);
            grpWetbulb.setOnClickListener(featureWetBulbErrorListener);
        }
    }

    @Override
    public void onClick(View v) {
        // Any alert already showing is dismissed before this click is handled.
        dismissAlert();

        // If ProbeHolder no longer holds this probe, the error is shown and the screen is left
        // instead of opening a dialog.
        if (!ProbeHolder.hasProbe(probeData)) {
            showError(getString(R.string.error_probe_disconnected));
            getActivity().onBackPressed();
        } else {
            // Each row id maps to the same measurement code that setupSettingViews uses to show
            // that row, plus the TextView that displays its mode.
            switch (v.getId()) {
                case R.id.grp_velocity:
                    handleMeasurementDialog(getString(R.string.velocity), 1, txtVelocity);
                    break;

                case R.id.grp_temperature:
                    handleMeasurementDialog(getString(R.string.temperature), 2, txtTemperature);
                    break;

                case R.id.grp_relative_humidity:
                    handleMeasurementDialog(getString(R.string.relative_humidity), 3, txtRelativeHumidity);
                    break;

                case R.id.grp_dif_pressure:
                    handleMeasurementDialog(getString(R.string.diff_pressure), 4, txtDifPressure);
                    break;


                case R.id.grp_bar_pressure:
                    handleMeasurementDialog(getString(R.string.barometric_pressure), 5, txtBarPressure);
                    break;

                case R.id.grp_dewpoint:
                    handleMeasurementDialog(getString(R.string.dewpoint), 6, txtDewpoint);
                    break;

                case R.id.grp_wetbulb:
                    handleMeasurementDialog(getString(R.string.wetbulb), 7, txtWetbulb);
                    break;

                case R.id.grp_flow:
                    handleMeasurementDialog(getString(R.string.flow), 8, txtFlow);
                    break;

                case R.id.grp_pitot_flow:
                    handleMeasurementDialog(getString(R.string.pitot_flow), 9, txtPitotFlow);
                    break;

                case R.id.grp_pitot_velocity:
                    handleMeasurementDialog(getString(R.string.pitot_velocity), 10, txtPitotVelocity);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs in two stages. The background stage makes sure a setting exists for the code and works
     * out whether the code is the probe's primary measurement. onPostExecute then builds the
     * dialog, preset to the current mode, and attaches the rules applied on OK.
     */
    private void handleMeasurementDialog(final String title, final int measurementType, final TextView valueView) {
        new AutoAsyncTask<Void, Void, Void>(true) {
            private boolean isPrimaryMeasurement;

            @Override
            protected Void doInBackground(Void... params) {
                // A measurement with no stored row is inserted as off (code 1), so the dialog
                // always has a setting to preset and the later update has a row to change.
                if (!settings.containsKey(measurementType)) {
                    Log.d("DisplayAndLogging","Missing measurementType = " + measurementType);

                    DisplayAndLogSettingDatabaseAdapter adapter = new DisplayAndLogSettingDatabaseAdapter(getContext());

                    DisplayAndLogSetting s = new DisplayAndLogSetting();
                    s.setMeasurement(measurementType);
                    s.setDisplayLogging(1);
                    s.setSerial(probeData.getSerialNumber());

                    adapter.insert(s);

                    settings.put(measurementType, s);
                }

                ConnectedProbeConfigDatabaseAdapter probeConfigAdapter = new ConnectedProbeConfigDatabaseAdapter(getContext());
                int primaryMeasurementType = probeConfigAdapter.findPrimaryMeasurementBySerial(probeData.getSerialNumber());

                // The stored primary value is a measurement type, not a slot index. It is first
                // converted to the probe's slot position for its model, and the unit at that slot
                // supplies the measurement code compared with measurementType.
                int measurement = probeData.getUnit(ProbeMeasurementUnit.getMeasurementTypePositionByModel((byte) primaryMeasurementType, probeData.getModel())).getMeasurementCode();

                isPrimaryMeasurement = measurement == measurementType;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The dialog opens on the setting's current mode. Cancel has no listener, so only
                // OK can change anything.
                AlertDialog alertDialog = buildDialog(title, settings.get(measurementType).getDisplayLogging(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // old mode
                        int oldChoice = settings.get(measurementType).getDisplayLogging();

                        // new mode
                        int currentSelectedChoice = getCurrentSelectedChoice();

                        // temp store for revert if needed
                        settings.get(measurementType).setDisplayLogging(currentSelectedChoice);

                        // The new mode is written into the setting before the checks, so the
                        // visibility loop below sees it. A primary measurement set to off (1) or
                        // log only (4) is put back to its old mode.
                        if (isPrimaryMeasurement && (currentSelectedChoice == 1 || currentSelectedChoice == 4)) {
                            // primary measurement selection revert
                            settings.get(measurementType).setDisplayLogging(oldChoice);

                            showError(getString(R.string.select_primary_measurement_first));
                        } else {
                            // Starts as true, so changes that do not remove a displayed
                            // measurement skip the scan entirely.
                            boolean hasAtLeastOneVisibleMeasurement = true;

                            // Only a move from a displayed mode (2 or 3) to a hidden one (1 or 4)
                            // can leave nothing on screen. For example, temperature going from 3
                            // to 4 while relative humidity is 2 passes, because the scan finds
                            // relative humidity.
                            if ((oldChoice == 3 || oldChoice == 2)
                                    && (currentSelectedChoice == 4 || currentSelectedChoice == 1)) {
                                hasAtLeastOneVisibleMeasurement = false;

                                // The scan covers every entry in settings, including the one just
                                // changed, which already holds its new hidden mode and so cannot
                                // count.
                                for (DisplayAndLogSetting s : settings.values()) {
                                    if (s.getDisplayLogging() == 3 || s.getDisplayLogging() == 2) {
                                        hasAtLeastOneVisibleMeasurement = true;
                                        break;
                                    }
                                }
                            }

                            // When no displayed measurement remains, the old mode is put back; the
                            // label is left untouched and nothing is persisted.
                            if (!hasAtLeastOneVisibleMeasurement) {
                                // visible measurement selection revert
                                settings.get(measurementType).setDisplayLogging(oldChoice);

                                showError(getString(R.string.one_measurement_must_be_visible));
                            } else {
                                // mode confirmation
                                valueView.setText(getChoiceLabelByMeasurement(measurementType));

                                // updates
                                updateSetting(measurementType);
                            }
                        }
                    }
                });

                // The dialog is built and shown on the UI thread here, after the background checks
                // have finished.
                showDialog(alertDialog);
            }
        };
    }

    /**
     * Persists the setting already changed in memory by the dialog handler; the screen stays
     * disabled until the write completes.
     */
    private void updateSetting(final int setting) {
        new AutoAsyncTask<Void, Void, Void>(true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setScreenEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                DisplayAndLogSettingDatabaseAdapter adapter = new DisplayAndLogSettingDatabaseAdapter(getContext());
                adapter.update(settings.get(setting));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setScreenEnabled(true);
            }
        };
    }

    // DIALOG
    private AlertDialog buildDialog(String title, int initialValue, DialogInterface.OnClickListener onOkClickListener) {
        // A fresh dialog view is inflated on each call and stored in currentDialogView, replacing
        // any earlier one.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        currentDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_display_logging, null);

        Spinner spinnerChoices = (Spinner) currentDialogView.findViewById(R.id.spinner_choices);
        spinnerChoices.setAdapter(choicesAdapter);
        // Choice code 3 ("display") becomes spinner position 2, the inverse of
        // getCurrentSelectedChoice.
        spinnerChoices.setSelection(initialValue - 1);  // -1 cuz position of a spinner starts with 0 but other way starts with 1

        builder.setView(currentDialogView)
                .setTitle(title)
                .setPositiveButton(R.string.ok, onOkClickListener)
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    private int getCurrentSelectedChoice() {
        Spinner spinnerChoices = (Spinner) currentDialogView.findViewById(R.id.spinner_choices);
        // Spinner position 0 maps back to code 1 ("off"), matching the adapter's position + 1
        // lookup.
        return spinnerChoices.getSelectedItemPosition() + 1;  // +1 cuz position of a spinner starts with 0 but other way starts with 1
    }

    private void showDialog(final AlertDialog alertDialog) {
        // The buttons are recoloured in onShow because AlertDialog only exposes its buttons once
        // the dialog has been created and shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.primary));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary));
            }
        });

        alertDialog.show();
    }

    /**
     * Shown instead of the flow dialogs when the active license lacks flow calculation; the
     * message is attached to grpContainer.
     */
    View.OnClickListener featureFlowErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
        }
    };

    /**
     * Shown for the wet bulb row when the active license lacks dew point and wet bulb display.
     */
    View.OnClickListener featureWetBulbErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
        }
    };

    /**
     * Shown for the dew point row under the same license condition as the wet bulb listener, and
     * with the same message.
     */
    View.OnClickListener featureDewPointErrorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
        }
    };
}
