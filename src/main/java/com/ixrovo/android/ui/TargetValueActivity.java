/*
 * Lets the user turn a probe's target on or off and set a target value and a tolerance range for
 * its primary measurement. A background task loads the stored target settings, or creates them if
 * absent, and shows them converted from canonical units into the probe's display unit. The values
 * are edited in a dialog whose save button is enabled only while both entries parse and fall
 * inside the validator's limits. Saving or toggling writes the shared targetSettings object back
 * to the database from background tasks. On leaving, once the dialog exists, the switch and field
 * contents are rebuilt into a canonical TargetConfiguration that becomes the activity result and
 * is also set on the probe data.
 */
package com.ixrovo.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.MinMaxResult;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.TargetConfiguration;
import com.ixrovo.android.data.databaseAdapters.ConnectedProbeConfigDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TargetSettingsDatabaseAdapter;
import com.ixrovo.android.models.ConnectedProbeConfiguration;
import com.ixrovo.android.models.TargetSettings;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.DecimalPrecisionFilter;
import com.ixrovo.android.utils.FloatUtils;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.MinMaxValueValidator;
import com.ixrovo.android.utils.UnitConverter;
import com.ixrovo.android.utils.UserPrefs;

import org.apache.commons.lang3.StringUtils;

/**
 * targetSettings, probeConfiguration and targetMode are written in background doInBackground steps
 * and read afterwards by code on the UI thread.
 */
public class TargetValueActivity extends BaseActivity {
    /**
     * Largest number of integer digits that the dialog's input filter accepts for both the value
     * and the range.
     */
    public static int MAXIMUM_DIGITS_BEFORE_DECIMAL = 8;

    //region Constants
    private static final String TAG = "TargetValueActivity";
    public static final String EXTRA_PROBE_DATA = "probe_data";
    /**
     * Keys under which updateResult stores the result configuration and the probe's device
     * address.
     */
    public static final String EXTRA_TARGET_CONFIGURATION = "target_configuration";
    public static final String EXTRA_PROBE_ADDRESS = "probe_address";
    //endregion

    //region UI components
    @Bind(R.id.txt_primary_measurement_unit)
    TextView txtPrimaryMeasurementUnit;
    @Bind(R.id.switch_show_target)
    Switch switchShowTarget;
    @Bind(R.id.txt_target_value_type)
    TextView txtTargetValueType;
    @Bind(R.id.txt_target_value_unit)
    TextView txtTargetValueUnit;
    @Bind(R.id.txt_target_range_type)
    TextView txtTargetRangeType;
    @Bind(R.id.txt_target_range_unit)
    TextView txtTargetRangeUnit;
    /**
     * Tappable group that opens the dialog. It is GONE while the target is off and is faded in or
     * out as the target toggles.
     */
    @Bind(R.id.grp_target_value_setters)
    View grpTargetValueSetters;
    //endregion

    //region UI fields
    private EditText editTargetValue;
    /**
     * The dialog's views stay null until the load task's onPostExecute builds the dialog, and
     * updateResult relies on that.
     */
    private EditText editTargetRange;
    private AlertDialog dialogTargetValue;
    /**
     * The builder is only used while the dialog is being assembled.
     */
    private AlertDialog.Builder dialogBuilder;
    private TextInputLayout grpTargetValue;
    private TextInputLayout grpTargetRange;
    //endregion

    //region Fields
    private ProbeData probeData;
    /**
     * Target mode copied from the stored settings by the load task. buildTargetConfiguration uses
     * it, so a result built before loading finishes carries this default of 1.
     */
    private int targetMode = 1;
    private TargetSettings targetSettings;
    private ConnectedProbeConfiguration probeConfiguration;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_target_value);
    }

    //region Override methods
    @Override
    protected void initFields() {
        // Only the serial number of the parcelled probe is used. The ProbeHolder instance for that
        // serial replaces it, and later setTargetConfiguration calls act on that instance. If the
        // lookup returns null, initViews finishes the activity.
        probeData = getIntent().getParcelableExtra("probeData");

        probeData = ProbeHolder.getProbeDataBySerial(probeData.getSerialNumber());
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Binding must come before any use of the annotated views, including the listeners and the
        // load task's UI updates.
        ButterKnife.bind(this);

        // The action bar shows the custom done layout instead of the title; its click handler is
        // set in initListeners.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setCustomView(R.layout.action_bar_done);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (null != probeData) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(probeData.getDeviceAlias());
            actionBar.setSubtitle(probeData.getSerialNumber());
            // Everything that needs stored settings waits on this task; until it completes,
            // targetSettings and the dialog are null.
            fetchTargetConfigurationAndPopulateUIAsync();
        } else {
            Log.e(TAG, "Did not receive ProbeData in intent, finishing!");
            this.finish();
        }
    }

    /**
     * Loads the probe's stored configuration, then its target settings for the logged-in user and
     * primary measurement type, inserting defaults for either one when it is absent. Once
     * onPostExecute has run, later code can rely on targetSettings being non-null.
     */
    private void fetchTargetConfigurationAndPopulateUIAsync() {
        new AutoAsyncTask<Void, Void, Void>(true) {
            private Context context;

            @Override
            protected void onPreExecute() {
                // The activity reference is held only for the life of the task and is cleared at
                // the end of onPostExecute.
                context = TargetValueActivity.this;
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {

                ConnectedProbeConfigDatabaseAdapter probeConfigDatabaseAdapter = new ConnectedProbeConfigDatabaseAdapter(context);
                probeConfiguration = probeConfigDatabaseAdapter.findBySerial(probeData.getSerialNumber());

                if (probeConfiguration == null) {
                    probeConfiguration = MeasurementUtils.buildDefaultConnectedProbeConfiguration(probeData);
                    probeConfigDatabaseAdapter.insert(probeConfiguration);
                }

                int userID = UserPrefs.getLoggedInUser(TargetValueActivity.this).getId();
                TargetSettingsDatabaseAdapter targetSettingsDatabaseAdapter = new TargetSettingsDatabaseAdapter(context);
                // Settings are looked up by serial, user id and the configuration's primary
                // measurement type, so a different primary type gives a different lookup.
                targetSettings = targetSettingsDatabaseAdapter.findBySerialAndMeasurementType(probeConfiguration.getSerial(), userID, probeConfiguration.getPrimaryMeasurementType());

                if (targetSettings == null) {
                    targetSettings = MeasurementUtils.buildDefaultTargetSettingsConfiguration(userID, probeConfiguration);
                    targetSettingsDatabaseAdapter.insert(targetSettings);
                }

                // The configuration derived from the stored settings is put on the probe data
                // before any UI is built.
                TargetConfiguration targetConfiguration = MeasurementUtils.getTargetConfiguration(targetSettings);
                probeData.setTargetConfiguration(targetConfiguration);

                targetMode = targetSettings.getTargetMode();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Labels use the probe's current primary unit, and the stored values are converted
                // from canonical form into that unit for display.
                String measurementName = MeasurementUtils.getMeasurementTypeName(probeData.getPrimaryMeasurementUnit().getMeasurementCode(), TargetValueActivity.this, probeData.getModel());
                txtPrimaryMeasurementUnit.setHint(measurementName);
                String unitName = MeasurementUtils.getMeasurementUnitFromCode(probeData.getPrimaryMeasurementUnit().getUnitCode(), TargetValueActivity.this);
                // When the target is enabled, the setter group is made visible at alpha 0 and then
                // faded to 1; otherwise it is hidden at once.
                if (probeData.getTargetConfiguration().isTargetEnabled()) {
                    switchShowTarget.setChecked(true);
                    switchShowTarget.animate().alpha(1).start();
                    grpTargetValueSetters.setAlpha(0);
                    grpTargetValueSetters.setVisibility(View.VISIBLE);
                    grpTargetValueSetters.animate().alpha(1).start();
                } else {
                    switchShowTarget.setChecked(false);
                    switchShowTarget.animate().alpha(1).start();
                    grpTargetValueSetters.setVisibility(View.GONE);
                    grpTargetValueSetters.animate().alpha(0).start();
                }

                double targetValue = UnitConverter.convertFromCanonical(
                        targetSettings.getTargetValue(), probeData.getPrimaryMeasurementUnit().getUnitCode(),
                        probeData.getPrimaryMeasurementUnit().getMeasurementCode());

                double targetRange = UnitConverter.convertFromCanonical(
                        targetSettings.getTargetRange(), probeData.getPrimaryMeasurementUnit().getUnitCode(),
                        probeData.getPrimaryMeasurementUnit().getMeasurementCode());

                txtTargetValueType.setText(getString(R.string.txt_target_value_type, unitName));
                txtTargetValueUnit.setText(convertMeasurementToString(targetValue));
                txtTargetRangeType.setText(getString(R.string.txt_target_range_type, unitName));
                txtTargetRangeUnit.setText(convertMeasurementToString(targetRange));

                // The arguments go in as (unitName, measurementName), filling the dialog's measure
                // and units parameters in that order.
                initTargetValueDialog(unitName, measurementName);

                // The click listener is attached only here, so the group cannot open the dialog
                // before the dialog exists.
                grpTargetValueSetters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogTargetValue.show();
                    }
                });
                context = null;
            }
        };
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Checking the switch opens the dialog. Unchecking it persists the disabled flag and fades
        // the setters out, setting them to GONE only when the fade ends so the animation stays
        // visible.
        switchShowTarget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.switch_show_target:
                        if (isChecked) {
                            // Settings are null until the load task finishes, so a toggle before
                            // then closes the activity.
                            if (targetSettings == null) {
                                finish();
                                return;
                            }
                            // The setters appear right away only when the stored flag is already
                            // on; otherwise they appear after a valid save.
                            if (targetSettings.isTargetEnabled()) {
                                showTargetValueSetters();
                            }

                            if (dialogTargetValue != null) {
                                dialogTargetValue.show();
                            } else {
                                Log.e(TAG, "Target Value Dialog is not initialized");
                            }
                        } else {
                            updateTargetState(false);
                            grpTargetValueSetters.animate().alpha(0).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    grpTargetValueSetters.setVisibility(View.GONE);
                                }
                            }).start();
                        }
                        break;
                }
            }
        });

        // The done button leaves the same way as back, so the result is set in both cases.
        getSupportActionBar().getCustomView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void showTargetValueSetters() {
        grpTargetValueSetters.setVisibility(View.VISIBLE);
        grpTargetValueSetters.animate().alpha(1).start();
    }

    /**
     * The buttons get null listeners here and their real handlers in onShow, because an
     * AlertDialog button with default handling dismisses the dialog. Touches outside the dialog
     * and the back key are ignored, so only the buttons close it.
     */
    public void initTargetValueDialog(String measure, String units) {
        dialogBuilder = new AlertDialog.Builder(this, R.style.BlueButtonsDialogStyle);
        initTargetDialogViews(measure, units);

        dialogTargetValue = dialogBuilder.create();
        dialogTargetValue.setOnShowListener(onShowSetTargetValueDialog);
        dialogTargetValue.setCanceledOnTouchOutside(false);
        dialogTargetValue.setCancelable(false);
    }

    private void initTargetDialogViews(String measure, String units) {
        View view = getLayoutInflater().inflate(R.layout.dialog_set_target_value_and_range, null, false);
        dialogBuilder.setView(view);
        grpTargetValue = (TextInputLayout) view.findViewById(R.id.grp_target_value);
        grpTargetRange = (TextInputLayout) view.findViewById(R.id.grp_target_value_range);
        editTargetValue = (EditText) view.findViewById(R.id.edit_target_value_absolute);
        editTargetRange = (EditText) view.findViewById(R.id.edit_target_value_range);

        // The fields are filled before the watchers are attached. The watchers call
        // updateSaveButtonState, which reads dialogTargetValue, and that dialog is created only
        // after this method returns.
        populateEditFields();

        grpTargetValue.setHint(getString(R.string.hint_target_units, measure));
        grpTargetRange.setHint(getString(R.string.hint_target_range_units, measure));
        dialogBuilder.setTitle(getResources().getString(R.string.dialog_target_value_range_title));
        dialogBuilder.setMessage(getString(R.string.dialog_target_value_range_subtitle, units, measure));
        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_target_value_positive_button), null);
        dialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_target_value_negative_button), null);

        editTargetValue.addTextChangedListener(watcherTargetValue);
        editTargetRange.addTextChangedListener(watcherTargetRange);
        // Both fields share one filter instance, which limits integer digits to
        // MAXIMUM_DIGITS_BEFORE_DECIMAL and fraction digits to the unit's precision.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new DecimalPrecisionFilter(MAXIMUM_DIGITS_BEFORE_DECIMAL, MeasurementUtils.getPrecision(probeData.getPrimaryMeasurementUnit()));
        editTargetValue.setFilters(filterArray);
        editTargetRange.setFilters(filterArray);
    }

    private void populateEditFields() {
        // Double.MIN_VALUE, the smallest positive double, marks an unset value. If either stored
        // number equals it, both fields are left empty, and the save button stays disabled.
        if (targetSettings.getTargetRange() == Double.MIN_VALUE || targetSettings.getTargetValue() == Double.MIN_VALUE) {
            editTargetValue.setText("");
            editTargetRange.setText("");
        } else {
            double targetValue = UnitConverter.convertFromCanonical(
                    targetSettings.getTargetValue(), probeData.getPrimaryMeasurementUnit().getUnitCode(),
                    probeData.getPrimaryMeasurementUnit().getMeasurementCode());

            double targetRange = UnitConverter.convertFromCanonical(
                    targetSettings.getTargetRange(), probeData.getPrimaryMeasurementUnit().getUnitCode(),
                    probeData.getPrimaryMeasurementUnit().getMeasurementCode());

            editTargetValue.setText(convertMeasurementToString(targetValue));
            editTargetRange.setText(convertMeasurementToString(targetRange));
        }
    }

    /**
     * Formats the value with the current locale and the decimal count for the primary measurement
     * and unit. The text may therefore use a comma as the decimal separator, which
     * getDoubleFromString accepts.
     */
    private String convertMeasurementToString(double value) {
        return FloatUtils.formatNumberWithLocale(
                value,
                MeasurementUtils.getPrecision(probeData.getPrimaryMeasurementUnit().getMeasurementCode(),
                        probeData.getPrimaryMeasurementUnit().getUnitCode())
        );
    }

    /**
     * Runs on every show. It discards unsaved edits by reloading the stored values. When both
     * fields are non-empty and the target is already enabled, it persists the enabled flag as the
     * validation result.
     */
    private void loadTargetConfigurationIntoDialog() {
        // Setting the text fires both watchers, which recompute the save button before the checks
        // below run.
        populateEditFields();
        boolean isValid = true;
        if (!StringUtils.isEmpty(editTargetValue.getText().toString())
                && !StringUtils.isEmpty(editTargetRange.getText().toString())) {
            // verifyTargetSettings also sets or clears the error text on each input layout.
            isValid = verifyTargetSettings();
            if (targetSettings.isTargetEnabled()) {
                updateTargetState(isValid);
            }
        }
    }

    /**
     * The save button is enabled only when both texts are non-empty, each contains at least one
     * digit, and the current field contents pass validation. For example, "-" alone fails the
     * digit test, and an out-of-range entry fails validation and shows its error.
     */
    private void updateSaveButtonState(CharSequence chsValue, CharSequence chsRange) {
        boolean isEnabled = false;
        boolean isInputValid = false;
        //noinspection ConstantConditions
        if (!StringUtils.isEmpty(chsValue) && !StringUtils.isEmpty(chsRange)) {
            isEnabled = true;
        }
        // verifyTargetSettings reads the edit fields themselves, not these arguments, and sets
        // error messages as a side effect.
        if (chsValue.toString().matches(".*[0-9]+.*") && chsRange.toString().matches(".*[0-9]+.*")
                && verifyTargetSettings()) {
            isInputValid = true;
        }
        dialogTargetValue.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnabled && isInputValid);
        dialogTargetValue.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(isEnabled && isInputValid ? R.color.primary : R.color.grey_b3));
    }

    /**
     * Both checks always run, so each layout gets its own error or reset. Returns true only when
     * the value and the range are both in range.
     */
    private boolean verifyTargetSettings() {
        boolean isValid = true;
        MinMaxResult targetValue = getTargetValueData();
        MinMaxResult targetRange = getTargetRangeData();

        // The limits in the message come from the validator result and are formatted in the
        // display unit.
        if (!targetValue.isInRange()) {
            grpTargetValue.setError(getString(R.string.dialog_target_value_error,
                    convertMeasurementToString(targetValue.getMin()), convertMeasurementToString(targetValue.getMax())));
        } else {
            resetInputLayoutState(grpTargetValue);
        }

        if (!targetRange.isInRange()) {
            grpTargetRange.setError(
                    getString(R.string.dialog_target_range_error,
                            MeasurementUtils.getMeasurementUnitFromCode(probeData.getPrimaryMeasurementUnit().getUnitCode(), this),
                            convertMeasurementToString(targetRange.getMin()),
                            convertMeasurementToString(targetRange.getMax()))
            );
        } else {
            resetInputLayoutState(grpTargetRange);
        }

        if (!targetValue.isInRange() || !targetRange.isInRange()) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Turning the error off also removes the shown message; refreshing the drawable state updates
     * the field's look.
     */
    private void resetInputLayoutState(TextInputLayout inputLayout) {
        inputLayout.setErrorEnabled(false);
        inputLayout.refreshDrawableState();
    }

    /**
     * Unparsable text counts as 0 here, so the validator decides whether 0 is allowed.
     */
    private MinMaxResult getTargetValueData() {
        return MinMaxValueValidator.checkTargetValue(getDoubleFromString(editTargetValue.getText().toString()),
                probeData.getPrimaryMeasurementUnit().getMeasurementCode(),
                probeData.getPrimaryMeasurementUnit().getUnitCode());
    }

    private MinMaxResult getTargetRangeData() {
        return MinMaxValueValidator.checkTargetRange(getDoubleFromString(editTargetRange.getText().toString()),
                probeData.getPrimaryMeasurementUnit().getMeasurementCode(),
                probeData.getPrimaryMeasurementUnit().getUnitCode());
    }

    /**
     * Commas become dots so that locale-formatted input parses: "12,5" gives 12.5, but "1,234.5"
     * turns into "1.234.5", which fails. Empty or unparsable text, such as "" or "-", is logged
     * and yields 0, so this method never throws NumberFormatException.
     */
    private double getDoubleFromString(String string) {
        double result = 0;
        try {
            result = Double.parseDouble(string.replace(",", "."));
        } catch (NumberFormatException ex) {
            Log.d(TAG, ex.getMessage());
        }
        return result;
    }

    //endregion

    //region OnSetListeners
    private DialogInterface.OnShowListener onShowSetTargetValueDialog = new DialogInterface.OnShowListener() {
        // The buttons exist only once the dialog is shown, so their handlers are installed here on
        // every show, replacing the default handling that would dismiss the dialog.
        @Override
        public void onShow(DialogInterface dialogInterface) {
            resetInputLayoutState(grpTargetValue);
            resetInputLayoutState(grpTargetRange);
            updateSaveButtonState(editTargetValue.getText(), editTargetRange.getText());
            Button buttonPos = dialogTargetValue.getButton(AlertDialog.BUTTON_POSITIVE);
            Button buttonNeg = dialogTargetValue.getButton(AlertDialog.BUTTON_NEGATIVE);

            buttonPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An invalid entry leaves the dialog open with its errors showing.
                    if (verifyTargetSettings()) {
                        onValidInput();
                    } else {
                        Log.d(TAG, "User input wasn't valid");
                    }
                }
            });

            buttonNeg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Object was not modified at this point, we can call populateEditFields and return to previous state
                    populateEditFields();
                    // Unchecking the switch fires its listener, which persists the disabled flag
                    // and fades the setters out.
                    if (!targetSettings.isTargetEnabled()) {
                        switchShowTarget.setChecked(false);
                    }
                    dialogTargetValue.dismiss();
                }
            });

            // Stored values are reloaded on every show, so edits abandoned earlier do not
            // reappear.
            loadTargetConfigurationIntoDialog();

            editTargetValue.requestFocus();
        }
    };

    private TextWatcher watcherTargetValue = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Every keystroke re-runs validation on both fields; the other field's current text is
            // read directly.
            updateSaveButtonState(charSequence, editTargetRange.getText());

            // An emptied field drops its error, while the save button stays disabled.
            if (StringUtils.isEmpty(charSequence)) {
                resetInputLayoutState(grpTargetValue);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher watcherTargetRange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateSaveButtonState(charSequence, editTargetValue.getText());

            if (StringUtils.isEmpty(charSequence)) {
                resetInputLayoutState(grpTargetRange);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Writes only the enabled flag of the shared targetSettings in the background. Afterwards the
     * setters are shown only when enabling; hiding them is left to the caller.
     */
    private void updateTargetState(final boolean isEnabled) {
        new AutoAsyncTask<Void, Void, Void>(true) {
            private Activity context;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                context = TargetValueActivity.this;
            }

            @Override
            protected Void doInBackground(Void... params) {
                TargetSettingsDatabaseAdapter targetSettingsDatabaseAdapter = new TargetSettingsDatabaseAdapter(context);
                // The in-memory settings change off the UI thread, before the database update
                // below.
                targetSettings.setIsTargetEnabled(isEnabled);
                targetSettingsDatabaseAdapter.update(targetSettings);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isEnabled) {
                    showTargetValueSetters();
                }
            }
        };
    }

    /**
     * Persists the dialog's entries. The configuration is built in onPreExecute on the UI thread
     * because it reads the switch and the edit fields, and it is then copied into targetSettings
     * in the background.
     */
    private void onValidInput() {
        new AutoAsyncTask<Void, Void, Void>(true) {
            private TargetConfiguration config;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                config = buildTargetConfiguration();
            }

            @Override
            protected Void doInBackground(Void... params) {
                TargetSettingsDatabaseAdapter targetSettingsDatabaseAdapter = new TargetSettingsDatabaseAdapter(TargetValueActivity.this);
                targetSettings.setIsTargetEnabled(config.isTargetEnabled());
                targetSettings.setTargetMode(config.getTargetMode());
                // Value and range are written only when the built configuration is enabled;
                // otherwise the stored numbers stay as they were.
                if (config.isTargetEnabled()) {
                    targetSettings.setTargetValue(config.getTargetValue());
                    targetSettings.setTargetRange(config.getTargetRange());
                }

                targetSettingsDatabaseAdapter.update(targetSettings);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The summary texts are refreshed from the field contents, parsed and then
                // reformatted with the unit's precision; for example, "12,5" is shown as 12.5 with
                // that many decimals.
                txtTargetValueUnit.setText(convertMeasurementToString(getDoubleFromString(editTargetValue.getText().toString())));
                txtTargetRangeUnit.setText(convertMeasurementToString(getDoubleFromString(editTargetRange.getText().toString())));
                switchShowTarget.setChecked(true);
                dialogTargetValue.dismiss();
                showTargetValueSetters();
            }
        };
    }
    //endregion

    @Override
    public void onBackPressed() {
        // The result must be set before finish so that the caller receives it.
        updateResult();
        finish();
    }

    /**
     * Puts the configuration, in canonical units, and the probe's device address into the result,
     * and also stores the configuration on probeData.
     */
    public void updateResult() {
        // The dialog fields exist only once the load task has finished; until then no result is set.
        if (editTargetValue == null) {
            return;
        }
        Intent data = new Intent();
        TargetConfiguration config = buildTargetConfiguration();
        data.putExtra(EXTRA_TARGET_CONFIGURATION, config);
        data.putExtra(EXTRA_PROBE_ADDRESS, probeData.getDeviceAddress());
        probeData.setTargetConfiguration(config);
        setResult(Activity.RESULT_OK, data);
    }

    /**
     * The enabled flag comes from the switch, the mode from targetMode, and the value and range
     * from the edit fields converted into canonical units. Empty fields give 0 before conversion.
     */
    private TargetConfiguration buildTargetConfiguration() {
        TargetConfiguration config = new TargetConfiguration();
        config.setIsTargetEnabled(switchShowTarget.isChecked());
        try {
            double targetValue = getDoubleFromString(editTargetValue.getText().toString());
            double tolerance = getDoubleFromString(editTargetRange.getText().toString());
            // Values are narrowed to float before conversion, so only about seven significant
            // digits survive.
            double targetAbsCanon = UnitConverter.convertToCanonical((float) targetValue, probeData.getPrimaryMeasurementUnit().getUnitCode(),
                    probeData.getPrimaryMeasurementUnit().getMeasurementCode());
            double toleranceCanon = UnitConverter.convertToCanonical((float) tolerance, probeData.getPrimaryMeasurementUnit().getUnitCode(),
                    probeData.getPrimaryMeasurementUnit().getMeasurementCode());
            config.setTargetValue(targetAbsCanon);
            config.setTargetRange(toleranceCanon);
        } catch (NumberFormatException ignored) {
            Log.i(TAG, "Numbers are not valid, discarding.");
        }

        config.setTargetMode(targetMode);
        return config;
    }
}
