/*
 * Collects the settings for a duct traverse test and hands them to the hosting activity as a
 * Bundle: test name, sampling interval, probe, probe orientation for rectangular ducts and the
 * view-before-saving flag. initFields reads the DuctTraverseScreenData passed in the arguments,
 * picks a default probe from the connected ones and fills the probe views. Whenever a probe is
 * chosen, at start or on return from ConnectedProbesActivity, a background task makes sure its
 * stored primary measurement type suits a duct test. The host activity must implement
 * DuctTraverseLoggingSettingsCallback, which receives the "next" bundle, primary-measurement and
 * corrections requests, and disconnect notices. While resumed the fragment listens to
 * ProbeController, and defaultSelectedProbe is the shared state most methods read, with null
 * meaning no usable probe.
 */
package com.ixrovo.android.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.cmn.SelectableProbe;
import com.ixrovo.android.cmn.TargetConfiguration;
import com.ixrovo.android.cmn.Time;
import com.ixrovo.android.data.databaseAdapters.ConnectedProbeConfigDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.DisplayAndLogSettingDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TargetSettingsDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.ConnectedProbeConfiguration;
import com.ixrovo.android.models.DisplayAndLogSetting;
import com.ixrovo.android.models.DuctTraverseScreenData;
import com.ixrovo.android.models.TargetSettings;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.BaseActivity;
import com.ixrovo.android.ui.views.ConnectedProbesActivity;
import com.ixrovo.android.ui.views.DurationPickerDialog;
import com.ixrovo.android.ui.views.LimitedWordEntryDialog;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.DisplayAndLoggingSettingUtils;
import com.ixrovo.android.utils.DuctTraverseLoggingSettingsCallback;
import com.ixrovo.android.utils.LimitedWordDialogError;
import com.ixrovo.android.utils.LocaleFormatUtils;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.UserPrefs;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

public class DuctTraverseLoggingSettingsFragment extends ResultReceivingFragment implements ProbeController.ProbeUpdateListener {

    public static final String TAG = "DuctTraverseLoggingSett";
    /**
     * Request code for ConnectedProbesActivity; onActivityResult matches on it to take or clear
     * the chosen probe.
     */
    public static final int REQUEST_SELECT_NEW_PROBE = 0;
    /**
     * Intent extra under which the probe picker returns the chosen SelectableProbe.
     */
    public static final String EXTRA_SELECTED_PROBE = "extra_selected_probe";
    /**
     * Extra that carries the current selection to the picker.
     */
    public static final String EXTRA_DEFAULT_SELECTED_PROBE = "extra_default_selected_probe";

    /**
     * Starting sampling interval; samplingInterval begins with it, and it is what the bundle sends
     * as seconds when nothing else is picked.
     */
    public static final int DEFAULT_SAMPLING_INTERVAL = 1;

    @Bind(R.id.grp_duct_logging_settings)
    LinearLayout grpLoggingSettings;
    @Bind(R.id.txt_duct_logging_test_id_value)
    TextView txtTestIDValue;

    @Bind(R.id.txt_duct_logging_sampling_interval_value)
    TextView txtSamplingIntervalValue;

    @Bind(R.id.switch_duct_logging_view_before_saving)
    Switch switchViewBeforeSaving;


    @Bind(R.id.grp_duct_logging_probe)
    LinearLayout grpProbe;
    @Bind(R.id.txt_duct_logging_probe_alias)
    TextView txtProbeAlias;
    @Bind(R.id.txt_duct_logging_probe_serial)
    TextView txtProbeSerial;

    @Bind(R.id.grp_duct_logging_probe_orientation)
    LinearLayout grpProbeOrientation;
    @Bind(R.id.grp_duct_logging_vertical_orientation)
    LinearLayout grpVerticalOrientation;
    @Bind(R.id.img_duct_logging_vertical_orientation)
    ImageView imgVerticalOrientation;
    @Bind(R.id.grp_duct_logging_horizontal_orientation)
    LinearLayout grpHorizontalOrientation;
    @Bind(R.id.img_duct_logging_horizontal_orientation)
    ImageView imgHorizontalOrientation;

    @Bind(R.id.grp_duct_logging_probe_settings)
    LinearLayout grpProbeSettings;
    @Bind(R.id.txt_duct_logging_primary_measurement_value)
    TextView txtPrimaryMeasurementValue;
    @Bind(R.id.txt_duct_logging_battery_level_value)
    TextView txtBatteryLevelValue;

    /**
     * The interval as a Time, kept so the picker dialog opens at the last accepted value;
     * samplingInterval holds the same interval as plain seconds for the bundle.
     */
    private Time samplingIntervalTime;
    private int samplingInterval = DEFAULT_SAMPLING_INTERVAL;

    /**
     * Screen data received in the arguments and sent on, updated, in the "next" bundle; its
     * isRectangular flag decides whether orientation applies.
     */
    private DuctTraverseScreenData ductTraverseScreenData;
    /**
     * Only meaningful for rectangular ducts; the bundle gets 0 otherwise.
     */
    private DuctTraverseRectangularOrientation probeOrientation;

    /**
     * The probe the screen works with. It is null when no allowed probe is connected, the picker
     * was left without a result, or the probe failed.
     */
    private SelectableProbe defaultSelectedProbe;
    /**
     * The host activity, cast in onAttach; every hand-off to the next step goes through it.
     */
    private DuctTraverseLoggingSettingsCallback ductTraverseLoggingSettingsCallback;

    /**
     * Orders probes by alias, ignoring letter case, by comparing upper-cased copies. For example,
     * "beta" and "Alpha" compare as "BETA" and "ALPHA", so "Alpha" comes first; aliases must be
     * non-null.
     */
    public static Comparator<SelectableProbe> selectableProbeComparator = new Comparator<SelectableProbe>() {

        @Override
        public int compare(SelectableProbe selectableProbeOne, SelectableProbe selectableProbeTwo) {
            String probeAliasOne = selectableProbeOne.getAlias().toUpperCase();
            String probeAliasTwo = selectableProbeTwo.getAlias().toUpperCase();

            //ascending order
            return probeAliasOne.compareTo(probeAliasTwo);
        }
    };


    @Override
    protected void initViews() {
        //        view initialization is  done on butter knife binding
    }

    @Override
    protected void initListeners() {
        //        listeners are associated using ButterKnife
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_duct_traverse_logging_settings;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the host does not implement the
        // callback interface, rather than failing on first use.
        this.ductTraverseLoggingSettingsCallback = (DuctTraverseLoggingSettingsCallback) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result for the picker request, such as leaving it without choosing, clears the
        // selection rather than keeping the old probe.
        if (requestCode == REQUEST_SELECT_NEW_PROBE && resultCode == Activity.RESULT_OK) {
            defaultSelectedProbe = (SelectableProbe) data.getSerializableExtra(EXTRA_SELECTED_PROBE);
        } else if (requestCode == REQUEST_SELECT_NEW_PROBE) {
            defaultSelectedProbe = null;
        }

        // Runs for every request code, refreshing the probe views, or blanking them when the
        // selection was cleared.
        initProbeRelatedUI();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onOptionsItemSelected to receive the action_next item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res;
        int id = item.getItemId();
        // Moving on requires live probe data for the selection with a resolved primary unit;
        // otherwise an error is shown and nothing is sent.
        if (id == R.id.action_next) {
            ProbeData selectedProbeData = getProbDataBySelectedProbe();
            if (selectedProbeData == null || selectedProbeData.getPrimaryMeasurementUnit() == null) {
                showError(getString(R.string.please_select_velocity_probe));
            } else {
                Bundle sendBundle = buildDuctTraverseTestDataBundle();
                ductTraverseLoggingSettingsCallback.onOptionsNext(sendBundle);
            }
            // The item counts as handled whether or not the checks passed.
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Precondition: defaultSelectedProbe is non-null, which the action_next check guarantees
     * because getProbDataBySelectedProbe returns null without a selection. The on-screen choices
     * are written into the shared ductTraverseScreenData under the same key initFields reads.
     */
    private Bundle buildDuctTraverseTestDataBundle() {
        Bundle dataBundle = new Bundle();

        // Circular ducts have no probe orientation, so 0 is stored, which is neither HORIZONTAL
        // (1) nor VERTICAL (2).
        ductTraverseScreenData.setOrientation(ductTraverseScreenData.isRectangular()
                ? getProbeOrientation() : 0);
        ductTraverseScreenData.setSampleIntervalSeconds(getSamplingInterval());
        ductTraverseScreenData.setViewBeforeSave(isViewBeforeSaveEnabled());
        ductTraverseScreenData.setTestName(getSelectedTestName());
        ductTraverseScreenData.setProbeSerial(defaultSelectedProbe.getSerialNumber());

        dataBundle.putParcelable("ductTraverseScreenData", ductTraverseScreenData);

        return dataBundle;
    }

    /**
     * Order matters here. The screen data must be read before setProbOrientationState checks
     * isRectangular, and initDefaultProbe must run before initProbeRelatedUI, which reads
     * defaultSelectedProbe.
     */
    @Override
    protected void initFields() {
        super.initFields();

        if (getArguments().containsKey("ductTraverseScreenData")) {
            ductTraverseScreenData = getArguments().getParcelable("ductTraverseScreenData");
        } else {
            Log.e(TAG, "No data passed from the previous screen");
            getActivity().finish();
        }

        setProbOrientationState();

        //        by default the vertical orientation is selected
        probeOrientation = new DuctTraverseRectangularOrientation(DuctTraverseRectangularOrientation.VERTICAL);

        initSamplingInterval();

        initDefaultProbe();

        initProbeRelatedUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The next free name from the database fills the test ID field only while it is empty,
        // so a name the user typed survives a resume (e.g. after picking a probe).
        if (StringUtils.isEmpty(txtTestIDValue.getText())) {
            populateTestName();
        }
        // Paired with removeListener in onPause, so probe callbacks arrive only while the fragment
        // is resumed.
        ProbeController.getInstance(getContext()).addListener(this);
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.duct_traverse_logging_settings));

        //        the subtitle contains the duct traverse type - rectangular or circular
        ((BaseActivity) getActivity()).getSupportActionBar().setSubtitle(ductTraverseScreenData.isRectangular()
                ? R.string.rectangular : R.string.circular);

    }

    @Override
    public void onPause() {
        super.onPause();

        ProbeController.getInstance(getContext()).removeListener(this);
    }

    /**
     * Shows the orientation choice only for rectangular ducts. It dims the horizontal option so
     * the screen agrees with the VERTICAL default that initFields sets next.
     */
    private void setProbOrientationState() {

        if (ductTraverseScreenData.isRectangular()) {
            //            enabled rectangular orientation
            grpProbeOrientation.setVisibility(View.VISIBLE);

            //            by default the vertical orientation is selected
            setStateOfChildViews(grpHorizontalOrientation, false);
        } else {
            //            disable rectangular orientation
            grpProbeOrientation.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the default interval in the label. When the days field is exactly 1, 24 is shown as
     * the hours in place of the hours field, because the formatter takes only hours, minutes and
     * seconds.
     */
    private void initSamplingInterval() {
        samplingIntervalTime = new Time(DEFAULT_SAMPLING_INTERVAL);

        int hours = samplingIntervalTime.getHours();
        if (samplingIntervalTime.getDays() == 1) {
            hours = 24;
        }
        txtSamplingIntervalValue.setText(LocaleFormatUtils.formatTimeAsDuration(hours, samplingIntervalTime.getMinutes(),
                samplingIntervalTime.getSeconds()));
    }

    /**
     * Builds a SelectableProbe for each connected probe whose model ConnectedProbesActivity
     * allows, sorts them by alias and selects the first. For example, allowed aliases "beta" and
     * "Alpha" make "Alpha" the default; with no allowed probe the selection is left unchanged.
     */
    private void initDefaultProbe() {

        List<SelectableProbe> probeList = new ArrayList<>();
        for (int i = 0; i < ProbeHolder.getProbes().size(); i++) {

            if (ConnectedProbesActivity.isProbeModelAllowed(ProbeHolder.getProbes().get(i).getModel())) {
                SelectableProbe selectableProbe = new SelectableProbe();
                selectableProbe.setAlias(ProbeHolder.getProbes().get(i).getDeviceAlias());
                selectableProbe.setSerial(ProbeHolder.getProbes().get(i).getSerialNumber());
                selectableProbe.setModel(ProbeHolder.getProbes().get(i).getModel());
                probeList.add(selectableProbe);

            }
        }

        if (probeList.size() > 0) {
            //        sort probes by alias ASC
            Collections.sort(probeList, selectableProbeComparator);

            defaultSelectedProbe = probeList.get(0);
            // Flagged as selected; this same object is what onSelectNewProbe passes to the picker.
            defaultSelectedProbe.setSelected(true);
        }
    }

    /**
     * Makes sure the stored primary measurement type of the given probe suits a duct test, then
     * refreshes the primary measurement label. It runs on the serial executor, so calls from
     * initProbeRelatedUI and onMeasurementsChanged execute one at a time instead of overlapping.
     */
    private void saveNewPrimaryMeasurementToDB(final ProbeData selectedProbe) {
        new AsyncTask<Void, Void, Boolean>() {

            int defaultPrimaryMeasurementType;
            int secondSupportedMeasurementType;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Computed on the UI thread before the background work; an unknown model gives -1
                // for both.
                defaultPrimaryMeasurementType = getDefaultMeasurementTypeForDuctTest(selectedProbe.getModel());
                secondSupportedMeasurementType = getSecondSupportedMeasurementType(selectedProbe.getModel());
            }

            @Override
            protected Boolean doInBackground(Void... args) {
                boolean insertedOrUpdated;
                ConnectedProbeConfigDatabaseAdapter adapter = new ConnectedProbeConfigDatabaseAdapter(getContext());
                ConnectedProbeConfiguration connectedProbeConfiguration = adapter.findBySerial(selectedProbe.getSerialNumber());

                // With no stored record, a new one is inserted with the default type, and because
                // the flag is set the block below writes it again with update.
                if (connectedProbeConfiguration == null) {
                    //                insert non existing record
                    connectedProbeConfiguration = new ConnectedProbeConfiguration();
                    connectedProbeConfiguration.setSerial(selectedProbe.getSerialNumber());
                    connectedProbeConfiguration.setPrimaryMeasurementType(defaultPrimaryMeasurementType);
                    adapter.insert(connectedProbeConfiguration);
                    insertedOrUpdated = true;
                } else if (connectedProbeConfiguration.getPrimaryMeasurementType() == defaultPrimaryMeasurementType
                        || connectedProbeConfiguration.getPrimaryMeasurementType() == secondSupportedMeasurementType) {
                    //                    do nothing
                    insertedOrUpdated = false;

                } else {
                    // Any other stored type is replaced. For example, an AP800 set to 3 becomes
                    // 10, while one already at 9 or 10 is left alone by the branch above.
                    insertedOrUpdated = true;
                }

                // Only a change also touches the display-and-log settings, so keeping an accepted
                // type leaves those settings as they are.
                if (insertedOrUpdated) {
                    connectedProbeConfiguration.setPrimaryMeasurementType(defaultPrimaryMeasurementType);
                    adapter.update(connectedProbeConfiguration);
                    updateDisplayAndLogSettings();
                }

                return insertedOrUpdated;
            }

            // Runs inside doInBackground. It creates default settings for the serial if there are
            // none, then makes sure a row for the default primary type has display-logging value
            // 2, inserting one or updating the existing one.
            private void updateDisplayAndLogSettings() {
                DisplayAndLogSettingDatabaseAdapter adapter = new DisplayAndLogSettingDatabaseAdapter(getContext());
                List<DisplayAndLogSetting> settings = adapter.findSettingsBySerial(selectedProbe.getSerialNumber());

                if (settings.isEmpty()) {
                    settings = DisplayAndLoggingSettingUtils.buildDefaultSettings(selectedProbe);
                    adapter.insertSettings(settings);
                }

                // Keyed by measurement type; if two settings share a type, the later one in the
                // list wins.
                HashMap<Integer, DisplayAndLogSetting> settingMap = mapSettingsByMeasurement(settings);
                if (!settingMap.containsKey(defaultPrimaryMeasurementType)) {
                    Log.d(TAG, "Missing measurementType = " + defaultPrimaryMeasurementType);
                    DisplayAndLogSetting newSetting = new DisplayAndLogSetting();
                    newSetting.setMeasurement(defaultPrimaryMeasurementType);
                    newSetting.setDisplayLogging(2);
                    newSetting.setSerial(selectedProbe.getSerialNumber());

                    adapter.insert(newSetting);
                    settingMap.put(defaultPrimaryMeasurementType, newSetting);

                } else {
                    settingMap.get(defaultPrimaryMeasurementType).setDisplayLogging(2);
                    adapter.update(settingMap.get(defaultPrimaryMeasurementType));
                }


            }

            @Override
            protected void onPostExecute(Boolean hasChanges) {
                super.onPostExecute(hasChanges);

                // Only after a change are the probe's in-memory primary position and target
                // configuration brought in line with the new type.
                if (hasChanges) {
                    //                update target configuration
                    selectedProbe.setPrimaryMeasurementPosition(ProbeMeasurementUnit.getMeasurementTypePositionByModel((byte) defaultPrimaryMeasurementType, selectedProbe.getModel()));
                    updateTargetConfigurationForSelectedProbe(defaultPrimaryMeasurementType, selectedProbe);
                }

                // The label is refreshed either way, since this may be the first call that fills
                // it.
                updateProbPrimaryMeasurementType(selectedProbe);

            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Looks up the user's stored target settings for this probe serial and measurement type and
     * copies them into a new TargetConfiguration on the probe data. With none stored, targeting is
     * switched off on the probe's existing configuration.
     */
    private void updateTargetConfigurationForSelectedProbe(final int measurementType, final ProbeData probeData) {
        new AutoAsyncTask(true) {
            @Override
            protected Void doInBackground(Void... voids) {
                int userID = UserPrefs.getLoggedInUser(getContext()).getId();

                TargetSettingsDatabaseAdapter targetSettingsDatabaseAdapter = new TargetSettingsDatabaseAdapter(getContext());
                TargetSettings targetSettings = targetSettingsDatabaseAdapter.findBySerialAndMeasurementType(probeData.getSerialNumber(), userID, measurementType);
                if (targetSettings != null) {
                    TargetConfiguration targetConfiguration = new TargetConfiguration();
                    targetConfiguration.setIsTargetEnabled(targetSettings.isTargetEnabled());
                    targetConfiguration.setTargetMode(targetSettings.getTargetMode());
                    targetConfiguration.setTargetValue(targetSettings.getTargetValue());
                    targetConfiguration.setTargetRange(targetSettings.getTargetRange());
                    probeData.setTargetConfiguration(targetConfiguration);
                } else {
                    probeData.getTargetConfiguration().setIsTargetEnabled(false);
                }
                return null;
            }
        };
    }

    /**
     * Maps a probe model to the measurement type a duct test uses by default. For example, "VTH-S"
     * gives 1, "AP800" gives 10 and any other model gives -1; a null model makes the switch throw
     * NullPointerException.
     */
    public int getDefaultMeasurementTypeForDuctTest(String model) {

        switch (model) {
            case "VT-A":
            case "VT-S":
            case "VTH-A":
            case "VTH-S":
                return 1;
            case "AP800":
                return 10;
            default:
                return -1;
        }
    }

    /**
     * The other type accepted as primary without being reset: 8 for the VT models, 9 for AP800 and
     * -1 otherwise. The cases must stay in step with the method above.
     */
    public int getSecondSupportedMeasurementType(String model) {
        switch (model) {
            case "VT-A":
            case "VT-S":
            case "VTH-A":
            case "VTH-S":
                return 8;

            case "AP800":
                return 9;
            default:
                return -1;
        }
    }

    /**
     * Needs both the selection and its live probe data; if either is missing, the probe views are
     * blanked.
     */
    private void initProbeRelatedUI() {

        ProbeData selectedProbe = getProbDataBySelectedProbe();

        if (defaultSelectedProbe != null && selectedProbe != null) {

            txtProbeAlias.setText(defaultSelectedProbe.getAlias());
            txtProbeSerial.setText(defaultSelectedProbe.getSerialNumber());

            int probeBatteryLevel = selectedProbe != null ? selectedProbe.getBatteryLevel() : 0;
            // A battery level of 0 is shown as unavailable rather than 0%.
            if (probeBatteryLevel == 0) {
                txtBatteryLevelValue.setText(getString(R.string.unavailable));
            } else {
                txtBatteryLevelValue.setText(String.format(getString(R.string.percent_format), probeBatteryLevel));
            }

            // Each refresh with a probe re-checks the stored primary type, which in turn refreshes
            // the primary measurement label.
            saveNewPrimaryMeasurementToDB(selectedProbe);
        } else {
            validateViewsOnNoAvailableProbe();
        }
    }

    /**
     * Leaves the label untouched when the probe data or its primary unit is missing, so the label
     * can stay empty until onMeasurementsChanged retries.
     */
    public void updateProbPrimaryMeasurementType(ProbeData probeData) {
        if (probeData != null) {
            ProbeMeasurementUnit unit = probeData.getPrimaryMeasurementUnit();
            if (unit != null) {
                String primaryMeasurementType = MeasurementUtils.getMeasurementTypeName(unit.getMeasurementCode(), getContext(), probeData.getModel());
                txtPrimaryMeasurementValue.setText(primaryMeasurementType);
            }
        }
    }

    /**
     * Clearing the primary measurement label here also re-arms the retry in onMeasurementsChanged.
     */
    private void validateViewsOnNoAvailableProbe() {
        txtProbeAlias.setText(StringUtils.EMPTY);
        txtProbeSerial.setText(StringUtils.EMPTY);
        txtPrimaryMeasurementValue.setText(StringUtils.EMPTY);
        txtBatteryLevelValue.setText(StringUtils.EMPTY);
    }

    /**
     * Live data comes from ProbeHolder by serial, so the result is null when the selected probe is
     * no longer held there.
     */
    private ProbeData getProbDataBySelectedProbe() {
        return defaultSelectedProbe != null
                ? ProbeHolder.getProbeDataBySerial(defaultSelectedProbe.getSerialNumber()) : null;
    }

    /**
     * Asks the database for the next test name for the logged-in user and writes it into the test
     * ID label.
     */
    private void populateTestName() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                TestDatabaseAdapter databaseAdapter = new TestDatabaseAdapter(getContext());
                int userID = UserPrefs.getLoggedInUser(getContext()).getId();
                String nextTestName = databaseAdapter.findNextTestName(userID, true);

                return nextTestName;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                txtTestIDValue.setText(result);
            }
        }.execute();
    }

    /**
     * Enabling only the chosen group's children marks the choice on screen, while probeOrientation
     * is what buildDuctTraverseTestDataBundle sends.
     */
    @OnClick(R.id.grp_duct_logging_vertical_orientation)
    public void onVerticalOrientationSelected() {

        setStateOfChildViews(grpHorizontalOrientation, false);
        setStateOfChildViews(grpVerticalOrientation, true);
        probeOrientation = new DuctTraverseRectangularOrientation(DuctTraverseRectangularOrientation.VERTICAL);

    }

    /**
     * Mirror of the vertical handler; only one group's children are enabled at a time.
     */
    @OnClick(R.id.grp_duct_logging_horizontal_orientation)
    public void onHorizontalOrientationSelected() {
        setStateOfChildViews(grpHorizontalOrientation, true);
        setStateOfChildViews(grpVerticalOrientation, false);
        probeOrientation = new DuctTraverseRectangularOrientation(DuctTraverseRectangularOrientation.HORIZONTAL);
    }

    @OnClick(R.id.grp_duct_logging_test_id)
    public void onTestIDClicked() {


        // Characters the name dialog refuses.
        char[] restrictedCharacter = new char[]{'#', '$', '%', '&', '*', '+', '<', '=', '>', '@', '^', '_', '|', '~'};
        LimitedWordEntryDialog limitedWordEntryDialog = new LimitedWordEntryDialog(getContext(), getString(R.string.save), true,
                getString(R.string.set_duct_traverse_name), getString(R.string.duct_traverse_name),
                txtTestIDValue.getText().toString(), getString(R.string.warning_duct_traverse_name_dialog), 20,
                restrictedCharacter, new LimitedWordEntryDialog.UseErrorCheckDelegate(0), new LimitedWordEntryDialog.UseEnglishLettersRestriction(0), new LimitedWordEntryDialog.OnLimitedDialogListener() {
            @Override
            public void onSave(String testName) {

            }

            @Override
            public void onCancel() {

            }

            // Runs the duplicate-name check as a task and blocks on get until it finishes; if
            // waiting is interrupted or the task fails, a fresh LimitedWordDialogError is
            // returned. A valid name reaches txtTestIDValue through that task's onPostExecute, not
            // through onSave.
            @Override
            public LimitedWordDialogError checkForError(String text) {
                LimitedWordDialogError limitedWordDialogError = new LimitedWordDialogError();
                AsyncTask<Void, LimitedWordDialogError, LimitedWordDialogError> task = checkIfTestNameExist(text);
                task.execute();
                try {
                    limitedWordDialogError = task.get();
                } catch (InterruptedException | ExecutionException e) {
                    Log.e(TAG, "Error getting change test id result", e);
                }
                return limitedWordDialogError;
            }
        }
        );

        limitedWordEntryDialog.show();

    }

    /**
     * Offers seconds only, from 0 to 30, starting at the last accepted interval.
     */
    @OnClick(R.id.grp_duct_logging_sampling_interval)
    void onSamplingIntervalClicked() {

        final DurationPickerDialog dPickerDialog = new DurationPickerDialog(getContext(), 0, 0, 0, samplingIntervalTime.getSeconds(),
                true, false, false);
        dPickerDialog.setMinSeconds(0);
        dPickerDialog.setMaxSeconds(30);
        dPickerDialog.setMaxMinutes(0);
        dPickerDialog.setMaxHours(0);
        dPickerDialog.setMaxErrorSeconds(30);
        dPickerDialog.setTitle(getString(R.string.pick_sampling_interval));
        dPickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        dPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int days = ((DurationPickerDialog) dialog).getCurrentDays();
                        int hours = ((DurationPickerDialog) dialog).getCurrentHours();
                        int minutes = ((DurationPickerDialog) dialog).getCurrentMinutes();
                        int seconds = ((DurationPickerDialog) dialog).getCurrentSeconds();

                        Time newSampleTime = new Time(days, hours, minutes, seconds);

                        // Checked on OK: 0 seconds and anything above 30 are rejected with an
                        // error, and the previous interval is kept.
                        if (newSampleTime.getTimeInSeconds() == 0) {
                            //                        sampling interval is zero
                            showError(getString(R.string.error_sampling_interval_zero));
                        } else if (newSampleTime.getTimeInSeconds() > 30) { //  30 is the max accepted time
                            showError(getString(R.string.error_sampling_interval_too_big));
                        } else {
                            String localFormattedTime = LocaleFormatUtils.formatTimeAsDuration(newSampleTime.getHours(), newSampleTime.getMinutes(), newSampleTime.getSeconds());
                            txtSamplingIntervalValue.setText(localFormattedTime);
                            // Kept so the picker reopens at the chosen interval.
                            samplingIntervalTime = newSampleTime;

                            // With hours and minutes capped at 0 and totals above 30 rejected, the
                            // seconds field holds the whole interval; for example, picking 15 s
                            // stores 15.
                            samplingInterval = newSampleTime.getSeconds();
                        }


                    }
                });

        dPickerDialog.show();
    }


    @OnClick(R.id.grp_duct_logging_select_new_probe_action)
    public void onSelectNewProbe() {

        // The result comes back in onActivityResult under REQUEST_SELECT_NEW_PROBE.
        Intent intent = new Intent(getContext(), ConnectedProbesActivity.class);
        intent.putExtra(EXTRA_DEFAULT_SELECTED_PROBE, defaultSelectedProbe);
        startActivityForResult(intent, REQUEST_SELECT_NEW_PROBE);
    }

    /**
     * Returns a task that has not been started; the caller executes it. A name equal to the
     * current one, after trimming and ignoring case, is accepted without a lookup; otherwise the
     * name is looked up as given for the logged-in user, and a match is reported as a duplicate.
     */
    private AsyncTask<Void, LimitedWordDialogError, LimitedWordDialogError> checkIfTestNameExist(final String testName) {
        return new AsyncTask<Void, LimitedWordDialogError, LimitedWordDialogError>() {

            @Override
            protected LimitedWordDialogError doInBackground(Void... params) {
                LimitedWordDialogError limitedWordDialogError = new LimitedWordDialogError();
                TestDatabaseAdapter testDatabaseAdapter = new TestDatabaseAdapter(getContext());
                if (testName.trim().equalsIgnoreCase(txtTestIDValue.getText().toString())) {
                    //do nothing
                    limitedWordDialogError.setError(false);
                } else {
                    int userId = UserPrefs.getLoggedInUser(getContext()).getId();
                    Test test = testDatabaseAdapter.findTestByName(userId, testName);
                    if (test != null) {
                        limitedWordDialogError.setError(true);
                        limitedWordDialogError.setErrorMessage(getContext().getString(R.string.error_test_name_duplicated));
                    } else {
                        limitedWordDialogError.setError(false);
                    }
                }
                return limitedWordDialogError;

            }

            @Override
            protected void onPostExecute(LimitedWordDialogError limitedWordDialogError) {
                super.onPostExecute(limitedWordDialogError);

                // Only an accepted name replaces the label.
                if (!limitedWordDialogError.isError()) {
                    txtTestIDValue.setText(testName);
                }
            }

        };
    }

    @OnClick(R.id.grp_duct_logging_primary_measurement)
    void onPrimaryMeasurementClicked() {
        ProbeData selectedProbeData = getProbDataBySelectedProbe();

        // The label is non-empty only once the probe's primary type has been resolved, so this
        // keeps the measurement screen from opening too early.
        if (selectedProbeData == null ||
                StringUtils.isEmpty(txtPrimaryMeasurementValue.getText().toString())) {
            showError(getString(R.string.please_select_velocity_probe));
        } else {
            ductTraverseLoggingSettingsCallback.onStartPrimaryMeasurement(selectedProbeData);
        }
    }

    @OnClick(R.id.grp_duct_logging_corrections_and_offset)
    void onCorrectionsAndOffsetClicked() {
        // Unlike the primary measurement action, only live probe data is required here.
        ProbeData selectedProbeData = getProbDataBySelectedProbe();
        if (selectedProbeData == null) {
            showError(getString(R.string.please_select_velocity_probe));
        } else {
            ductTraverseLoggingSettingsCallback.onStartCorrectionsAndOffset(selectedProbeData);
        }
    }

    private void setStateOfChildViews(ViewGroup viewGroup, boolean enabled) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);
            v.setEnabled(enabled);
        }
    }

    /**
     * Holds VERTICAL until a horizontal click, because initFields sets that default.
     */
    private int getProbeOrientation() {
        return probeOrientation.getOrientation();
    }

    private String getSelectedTestName() {
        return txtTestIDValue.getText().toString().trim();
    }

    private boolean isViewBeforeSaveEnabled() {
        return switchViewBeforeSaving.isChecked();
    }

    private int getSamplingInterval() {
        return samplingInterval;
    }

    @Override
    public void onProbeConnected(ProbeData probe) {

    }

    /**
     * A failure of any probe other than the selected one is ignored. The view reset and the
     * clearing of the selection are posted to the UI thread and skipped when detached, while the
     * callback is invoked directly on the calling thread.
     */
    @Override
    public void onProbeFailed(final ProbeData probe) {

        if (defaultSelectedProbe != null && probe.getSerialNumber().equals(defaultSelectedProbe.getSerialNumber())) {

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        validateViewsOnNoAvailableProbe();
                        defaultSelectedProbe = null;
                    }
                });
            }
            ductTraverseLoggingSettingsCallback.onProbeDisconnect();
        }
    }

    @Override
    public void onDataChanged(ProbeData probe) {

    }

    /**
     * isAdded guards against touching views after detach. While the label is still empty, this
     * retries the primary type setup for the selected probe, for example when its measurements
     * were not yet known at selection.
     */
    @Override
    public void onMeasurementsChanged(ProbeData probe) {
        if (isAdded()) {
            if (StringUtils.isEmpty(txtPrimaryMeasurementValue.getText().toString())
                    && defaultSelectedProbe != null && defaultSelectedProbe.getSerialNumber().equals(probe.getSerialNumber())) {
                saveNewPrimaryMeasurementToDB(probe);
            }
        }
    }

    @Override
    public void onConfigurationApplied(ProbeData probe) {

    }

    @Override
    public void onSaveButtonShortClicked(ProbeData probe) {

    }

    @Override
    public void onSaveButtonLongClicked(ProbeData probe) {
        //Do nothing
    }

    @Override
    public void onLogsAvailable(ProbeData probeData, List<String> header) {
        //Do nothing
    }

    /**
     * Indexes settings by measurement type for the lookup in updateDisplayAndLogSettings.
     */
    private HashMap<Integer, DisplayAndLogSetting> mapSettingsByMeasurement(List<DisplayAndLogSetting> settingList) {
        HashMap<Integer, DisplayAndLogSetting> map = new HashMap<>();

        for (DisplayAndLogSetting setting : settingList) {
            map.put(setting.getMeasurement(), setting);
        }

        return map;
    }

    /**
     * Holds one orientation value, HORIZONTAL (1) or VERTICAL (2), for rectangular ducts. The
     * IntDef lets Android lint flag other ints passed where the annotation is used.
     */
    public static class DuctTraverseRectangularOrientation {

        @Retention(RetentionPolicy.CLASS)
        @IntDef({HORIZONTAL, VERTICAL})
        public @interface DuctTraverseOrientation {
        }

        public static final int HORIZONTAL = 1;
        public static final int VERTICAL = 2;

        private
        @DuctTraverseOrientation
        int orientation;

        public DuctTraverseRectangularOrientation(@DuctTraverseOrientation int orientation) {
            this.orientation = orientation;
        }

        public
        @DuctTraverseOrientation
        int getOrientation() {
            return orientation;
        }

        @Override
        public boolean equals(Object obj) {
            return getOrientation() == (Integer) obj;
        }
    }
}
