/*
 * Lets the user pick which of a connected probe's measurements is the primary one, showing one
 * radio row per measurement and saving the choice. initFields resolves the probe through
 * ProbeHolder, and initViews builds the rows, then loads or creates the probe's stored
 * configuration in the background and checks the matching row. A click passes license checks, then
 * unchecks the other buttons and starts two background tasks: one saves the choice and its
 * display/log setting, and one copies target settings onto the probe. In duct traverse mode only
 * some measurement codes get rows, the action bar shows the probe, and the hosting activity is
 * told about changes and back presses.
 */
package com.ixrovo.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Bind;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.cmn.TargetConfiguration;
import com.ixrovo.android.data.databaseAdapters.ConnectedProbeConfigDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.DisplayAndLogSettingDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TargetSettingsDatabaseAdapter;
import com.ixrovo.android.models.ConnectedProbeConfiguration;
import com.ixrovo.android.models.DisplayAndLogSetting;
import com.ixrovo.android.models.TargetSettings;
import com.ixrovo.android.ui.BaseActivity;
import com.ixrovo.android.ui.DuctTraverseLoggingSettingsActivity;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.DuctTraverseLoggingSettingsCallback;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.UserPrefs;

import java.util.HashMap;
import java.util.Map;

public class PrimaryMeasurementFragment extends BaseFragment implements View.OnClickListener
{
    public static final String TAG = "PrimaryMeasurementFrag";
    private static final String MEASUREMENT_VIEW_GROUP_TAG = "MeasurementViewGroup";
    public static final String EXTRA_IS_MEASUREMENT_TYPE_FOR_DUCT_TRAVERSE = "extra_is_measurement_type_for_duct_traverse";

    /**
     * Maps a measurement code to its row's radio button. The rows are separate inflated layouts,
     * so keeping only one button checked is done by hand through this map.
     */
    private HashMap<Integer, RadioButton> radioButtonGroup;
    private ProbeData probeData;
    private ConnectedProbeConfiguration connectedProbeConfiguration;

    /**
     * Set from the probe model while the rows are built, and used as the primary type when a probe
     * has no stored configuration yet.
     */
    private int defaultType;
    /**
     * The primary type last loaded or saved; a click that leaves this value unchanged does not
     * save.
     */
    private int selectedPrimaryType;
    private boolean isForDuctTest = false;

    @Bind(R.id.grp_radio_holder)
    ViewGroup grpRadioHolder;

    @Bind(R.id.progress_bar)
    View progressBar;
    private DuctTraverseLoggingSettingsCallback ductTraverseLoggingSettingsCallback;

    @Override
    public int getLayoutResId()
    {
        return R.layout.fragment_primary_measurement;
    }

    /**
     * The callback is kept only when the host is a DuctTraverseLoggingSettingsActivity, which is
     * then expected to implement DuctTraverseLoggingSettingsCallback; in any other host it stays
     * null and the null checks skip it.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof DuctTraverseLoggingSettingsActivity)
        {
            ductTraverseLoggingSettingsCallback = (DuctTraverseLoggingSettingsCallback) context;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(isForDuctTest)
        {
            if(probeData != null)
            {
                ((BaseActivity) getActivity()).getSupportActionBar().setTitle(probeData.getDeviceAlias());
                ((BaseActivity) getActivity()).getSupportActionBar().setSubtitle(probeData.getSerialNumber());
            }
        }
    }

    /**
     * Arguments are read without a null check here, so they must be set; the duct traverse flag is
     * optional and defaults to false.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments().containsKey(EXTRA_IS_MEASUREMENT_TYPE_FOR_DUCT_TRAVERSE))
        {
            isForDuctTest = getArguments().getBoolean(EXTRA_IS_MEASUREMENT_TYPE_FOR_DUCT_TRAVERSE, false);
            if(isForDuctTest)
            {
                setHasOptionsMenu(true);
            }
        }
    }

    /**
     * Hides the next action when hosted by the duct traverse settings activity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        if(getActivity() instanceof DuctTraverseLoggingSettingsActivity)
        {
            menu.findItem(R.id.action_next).setVisible(false);
        }
    }

    /**
     * Only the device address is taken from the argument. The probe is then looked up in
     * ProbeHolder, so later changes such as the primary position and target configuration go to
     * the instance ProbeHolder returns.
     */
    @Override
    protected void initFields()
    {
        super.initFields();
        if (getArguments() != null && getArguments().containsKey("probeData"))
        {
            ProbeData probeData = (ProbeData) getArguments().getParcelable("probeData");
            if (probeData != null)
            {
                this.probeData = ProbeHolder.getProbe(probeData.getDeviceAddress());
            }
            else
            {
                Log.e(TAG, "No probe was found in ProbeHolder singleton");
            }
        }
    }

    /**
     * Nothing is built for a missing or disconnected probe, so radioButtonGroup stays null and
     * initListeners attaches nothing.
     */
    @Override
    protected void initViews()
    {
        if (probeData != null && probeData.getIsConnected())
        {
            initRadioGroup();
            loadDataToViews();
        }
    }

    /**
     * In duct traverse mode the host is asked to remove the probe settings fragment before the
     * normal back handling decides the result.
     */
    @Override
    public boolean onBackPressed()
    {
        if(isForDuctTest)
        {
            if(ductTraverseLoggingSettingsCallback != null)
                ductTraverseLoggingSettingsCallback.onRemoveProbeRelatedSettingsFragment();
        }
        return super.onBackPressed();
    }

    /**
     * A fresh map on each call means only the rows added by this call are tracked.
     */
    private void initRadioGroup()
    {
        radioButtonGroup = new HashMap<>();
        if (probeData != null && probeData.getIsConnected())
        {
            if(!isForDuctTest)
            {
                setupProbeMeasurements();
            }
            else
            {
                setupProbeMeasurementsForDuctTraverse();
            }
        }
    }

    /**
     * Adds a row for each of the probe's measurements, in the probe's order.
     */
    private void setupProbeMeasurements()
    {
        for (int i = 0; i < probeData.getMeasurementsLength(); i++)
        {
            ProbeMeasurementUnit probeUnit = probeData.getUnit(i);
            addPrimaryMeasurementTypeView(probeUnit);
        }
        // get default primary measurement
        defaultType = MeasurementUtils.getDefaultPrimaryMeasurementType(probeData.getModel());
    }

    /**
     * Filters rows by model: for "AP800" only codes 9 and 10 get rows, for any other model only
     * codes 1 and 8. For example, a non-AP800 probe with codes 1, 2 and 8 shows two rows.
     */
    private void setupProbeMeasurementsForDuctTraverse()
    {
        for (int i = 0; i < probeData.getMeasurementsLength(); i++)
        {
            ProbeMeasurementUnit probeUnit = probeData.getUnit(i);
            if(probeData.getModel().equals("AP800"))
            {
                switch((int) probeUnit.getMeasurementCode())
                {
                    case 9:
                    case 10:
                        addPrimaryMeasurementTypeView(probeUnit);
                        break;
                    default:
                        break;
                }
                Log.d(TAG, "No Probe was supplied as an argument to fragment.");
            }
            else
            {
                switch((int) probeUnit.getMeasurementCode())
                {
                    case 1:
                    case 8:
                        addPrimaryMeasurementTypeView(probeUnit);
                        break;
                    default:
                        break;
                }
                Log.d(TAG, "No Probe was supplied as an argument to fragment.");
            }
        }
        // get default primary measurement
        defaultType = MeasurementUtils.getDefaultPrimaryMeasurementType(probeData.getModel());
    }

    @NonNull
    private void addPrimaryMeasurementTypeView(ProbeMeasurementUnit probeUnit)
    {
        // The row is inflated without a parent and added to grpRadioHolder below.
        ViewGroup radioMeasurementViewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.list_item_radio_measurement, null);
        radioMeasurementViewGroup.setTag(MEASUREMENT_VIEW_GROUP_TAG);
        ((ImageView) radioMeasurementViewGroup.findViewById(R.id.img_measurement)).setImageResource(MeasurementUtils
                .getMeasurementTypeImage(probeUnit.getMeasurementCode(), MeasurementUtils.IMAGE_BLUE));
        ((TextView) radioMeasurementViewGroup.findViewById(R.id.txt_measurement)).setText(MeasurementUtils
                .getMeasurementTypeName(probeUnit.getMeasurementCode(), getActivity(), probeData.getModel()));
        RadioButton rb = (RadioButton)radioMeasurementViewGroup.findViewById(R.id.radio_measurement);
        // If two units share a code, the later button replaces the earlier one in the map, while
        // both rows stay on screen.
        radioButtonGroup.put((int) probeUnit.getMeasurementCode(), rb);
        // The code is kept on the button as an Integer tag, which onClick,
        // unCheckOtherRadioButtons and getSelectedMeasurementType read back.
        rb.setTag(new Integer(probeUnit.getMeasurementCode()));
        grpRadioHolder.addView(radioMeasurementViewGroup);
        // The row gets this click listener so a tap anywhere on it is routed through the same
        // license checks as the button.
        radioMeasurementViewGroup.setOnClickListener(this);
    }

    /**
     * Must run after the rows are built, because defaultType and radioButtonGroup come from that
     * step.
     */
    private void loadDataToViews()
    {
        new AutoAsyncTask(true)
        {
            private Context context;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                setScreenEnabled(false);
                this.context = getContext();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                ConnectedProbeConfigDatabaseAdapter connectedProbeConfigDatabaseAdapter =
                        new ConnectedProbeConfigDatabaseAdapter(context);
                // A probe seen for the first time gets a configuration with the model default as
                // primary type, which is inserted so later saves can update it.
                connectedProbeConfiguration = connectedProbeConfigDatabaseAdapter.findBySerial(probeData.getSerialNumber());
                if (connectedProbeConfiguration == null)
                {
                    connectedProbeConfiguration = new ConnectedProbeConfiguration();
                    connectedProbeConfiguration.setSerial(probeData.getSerialNumber());
                    connectedProbeConfiguration.setPrimaryMeasurementType(defaultType);
                    connectedProbeConfigDatabaseAdapter.insert(connectedProbeConfiguration);
                }
                selectedPrimaryType = connectedProbeConfiguration.getPrimaryMeasurementType();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                // Checks the stored primary type's button; if that type has no row, for example a
                // filtered code in duct traverse mode, nothing is checked.
                RadioButton rb = radioButtonGroup.get(connectedProbeConfiguration.getPrimaryMeasurementType());
                if (rb != null)
                {
                    rb.setChecked(true);
                }
                setScreenEnabled(true);
                context = null;
            }
        };
    }

    /**
     * Disables the container and shows the progress bar while a background task runs, and reverses
     * both when enabled is true.
     */
    private void setScreenEnabled(boolean enabled)
    {
        if (getContainerView() != null)
        {
            getContainerView().setEnabled(enabled);
        }
        if (enabled)
        {
            progressBar.setVisibility(View.GONE);
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes effect only after initViews has filled radioButtonGroup; before that the map is null
     * and no button gets a listener.
     */
    @Override
    protected void initListeners()
    {
        if (radioButtonGroup != null)
        {
            for (Map.Entry<Integer, RadioButton> entry : radioButtonGroup.entrySet())
            {
                entry.getValue().setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // A probe that ProbeHolder no longer holds is treated as disconnected and the screen is
        // left.
        if (!ProbeHolder.hasProbe(probeData))
        {
            // Selected probe is disconnected.
            showError(getString(R.string.error_probe_disconnected));
            getActivity().onBackPressed();
        }
        else
        {
            if (v instanceof RadioButton)
            {
                // The click has already checked the button, so it is unchecked again when the
                // license lacks the flow calc feature for codes 9 or 8, or the dew point/WBT
                // feature for codes 7 or 6.
                if (!UserPrefs.getActiveLicense(getContext()).getDisplayFlowCalc() && (((int) (Integer)v.getTag() == 9
                        ||((Integer) v.getTag()==8))))
                {
                    ((RadioButton) v).setChecked(false);
                    AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                }
                else if (!UserPrefs.getActiveLicense(getContext()).getDisplayDewPointWBT() && (((Integer) v.getTag() == 7 ||
                        ((Integer) v.getTag() == 6 ))))
                {
                    ((RadioButton) v).setChecked(false);
                    AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                }

                 else
                {

                    // Clearing every other button leaves at most one checked, so
                    // getSelectedMeasurementType finds the clicked code.
                    unCheckOtherRadioButtons((Integer) v.getTag());
                    int selectedType = getSelectedMeasurementType();
                    // A new, valid selection is stored in memory, saved with its display/log
                    // setting, and the matching target settings are loaded, each in the
                    // background.
                    if (selectedType != -1 && selectedType != selectedPrimaryType)
                    {
                        selectedPrimaryType = selectedType;
                        connectedProbeConfiguration.setPrimaryMeasurementType(selectedType);
                        savePrimaryMeasurementToDbAsync();
                        updateTargetConfigurationForSelectedProbe(selectedType);
                    }
                    else
                    {
                        // Reached when nothing is checked or the clicked type is already primary;
                        // only the first case shows an error, as long as the current primary is
                        // not -1.
                        if (selectedType != selectedPrimaryType)
                        {
                            showError(getString(R.string.select_measurement_first));
                        }
                    }
                }
            }
            else
            {
                // The tag is compared by reference with the constant set on each row in
                // addPrimaryMeasurementTypeView.
                if (v.getTag() == MEASUREMENT_VIEW_GROUP_TAG)
                {
                    RadioButton rb = (RadioButton)v.findViewById(R.id.radio_measurement);
                    if (rb != null)
                    {
                        // Same license rules as for the button, but the button is left as it was
                        // and only the error is shown.
                        if (!UserPrefs.getActiveLicense(getContext()).getDisplayFlowCalc() && (((Integer) rb.getTag() == 9
                                || ((Integer) rb.getTag()) == 8)))
                        {
                            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                        }else if(!UserPrefs.getActiveLicense(getContext()).getDisplayDewPointWBT() && (((Integer) rb.getTag() == 7 ||
                                ((Integer) rb.getTag() == 6 ))))
                        {
                            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                        }
                        else {
                            // Clicking the button routes back into onClick through the RadioButton
                            // branch, which runs the license checks again and saves.
                            rb.performClick();
                        }
                    }
                }
            }
        }
    }

    private void savePrimaryMeasurementToDbAsync()
    {
        // The application context is captured before the task starts, so the background work does
        // not need the fragment's context.
        final Context appContext = getContext().getApplicationContext();
        new AutoAsyncTask(true)
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                setScreenEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                ConnectedProbeConfigDatabaseAdapter connectedProbeConfigDatabaseAdapter =
                        new ConnectedProbeConfigDatabaseAdapter(appContext);
                connectedProbeConfigDatabaseAdapter.update(connectedProbeConfiguration);

                DisplayAndLogSettingDatabaseAdapter displayLoggingSettingsDatabaseAdapter =
                        new DisplayAndLogSettingDatabaseAdapter(appContext);
                // Looks up the display/log setting stored for the probe's serial and the new
                // primary type.
                DisplayAndLogSetting displayAndLogSetting =
                        displayLoggingSettingsDatabaseAdapter.findMeasurementSetting(connectedProbeConfiguration.getSerial(),
                                connectedProbeConfiguration.getPrimaryMeasurementType());
                // A display/log value of 4 or 1 is changed to 2 for the new primary type; any
                // other value is written back unchanged.
                if (displayAndLogSetting.getDisplayLogging() == 4
                        || displayAndLogSetting.getDisplayLogging() == 1)
                {
                    displayAndLogSetting.setDisplayLogging(2);
                }
                displayLoggingSettingsDatabaseAdapter.update(displayAndLogSetting);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                // update primary measurement position in probe's array
                probeData.setPrimaryMeasurementPosition(ProbeMeasurementUnit
                        .getMeasurementTypePositionByModel((byte) connectedProbeConfiguration.getPrimaryMeasurementType(),
                                probeData.getModel()));
                setScreenEnabled(true);
                if(ductTraverseLoggingSettingsCallback != null)
                {
                    ductTraverseLoggingSettingsCallback.onPrimaryMeasurementChanged(probeData);
                }
            }
        };
    }

    /**
     * Starts independently of savePrimaryMeasurementToDbAsync, so the two tasks are not ordered
     * against each other.
     */
    private void updateTargetConfigurationForSelectedProbe(final int measurementType)
    {
        final Context appContext = getContext().getApplicationContext();
        new AutoAsyncTask(true)
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                final int userId = UserPrefs.getLoggedInUser(appContext).getId();
                TargetSettingsDatabaseAdapter targetSettingsDatabaseAdapter = new TargetSettingsDatabaseAdapter(appContext);
                // Target settings are matched by the probe's serial, the logged-in user's id and
                // the selected type.
                TargetSettings targetSettings = targetSettingsDatabaseAdapter.findBySerialAndMeasurementType(probeData.getSerialNumber(), userId, measurementType);
                if (targetSettings != null)
                {
                    // Builds a new TargetConfiguration from the stored enabled flag, mode, value
                    // and range and sets it on the probe.
                    TargetConfiguration targetConfiguration = new TargetConfiguration();
                    targetConfiguration.setIsTargetEnabled(targetSettings.isTargetEnabled());
                    targetConfiguration.setTargetMode(targetSettings.getTargetMode());
                    targetConfiguration.setTargetValue(targetSettings.getTargetValue());
                    targetConfiguration.setTargetRange(targetSettings.getTargetRange());
                    probeData.setTargetConfiguration(targetConfiguration);
                }
                else
                {
                    // With no stored settings for this type, the probe's existing target
                    // configuration is switched off instead of being replaced.
                    probeData.getTargetConfiguration().setIsTargetEnabled(false);
                }
                return null;
            }
        };
    }

    /**
     * Unchecks every button whose tag differs from the given code; the button with that code is
     * left as it is.
     */
    private void unCheckOtherRadioButtons(int checkedRadioButtonTag)
    {
        for (Map.Entry<Integer, RadioButton> entry : radioButtonGroup.entrySet())
        {
            if (((int) entry.getValue().getTag()) != checkedRadioButtonTag)
            {
                entry.getValue().setChecked(false);
            }
        }
    }

    /**
     * Returns the code of the first checked button in map order, or -1 if none is checked; because
     * onClick keeps at most one checked, the map order does not change the result.
     */
    private int getSelectedMeasurementType()
    {
        int selectedMeasurementType = -1;
        for (Map.Entry<Integer, RadioButton> entry : radioButtonGroup.entrySet())
        {
            if (entry.getValue().isChecked())
            {
                selectedMeasurementType = (int) entry.getValue().getTag();
                break;
            }
        }
        return selectedMeasurementType;
    }
}
