/*
 * Shows live measurement cards for connected probes and keeps reconnecting to probes the user has
 * associated. On resume it registers a Bluetooth state receiver, loads display settings and the
 * air density mode in background tasks, shows cards for probes ProbeHolder already lists as
 * connected, and starts autoconnect. On pause it stops scanning, unregisters the receiver and
 * cancels the pending autoconnect task. Autoconnect reads the license's probe limit and the
 * associated probes, scans, connects matching unconnected probes after a delay, and scans again
 * while fewer probes are held than the limit. Controller callbacks arrive through connectListener
 * and are moved onto the UI thread, where they update the adapter that shares the displaySettings
 * map.
 */
package com.ixrovo.android.ui.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;

import com.ixrovo.android.Constants;
import com.ixrovo.android.R;
import com.ixrovo.android.ble.BLEWrapper;
import com.ixrovo.android.ble.ConnectionWrapper;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.cmn.TargetConfiguration;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ConnectedProbeConfigDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.DisplayAndLogSettingDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.StandardActualDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TargetSettingsDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.models.ConnectedProbeConfiguration;
import com.ixrovo.android.models.DisplayAndLogSetting;
import com.ixrovo.android.models.StandardActualSetting;
import com.ixrovo.android.models.TargetSettings;
import com.ixrovo.android.models.User;
import com.ixrovo.android.ui.ProbeConnectionActivity;
import com.ixrovo.android.ui.ProbeSettingsActivity;
import com.ixrovo.android.ui.TargetValueActivity;
import com.ixrovo.android.ui.adapters.MeasurementsAdapter;
import com.ixrovo.android.ui.views.CustomLinearLayoutManager;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.DisplayAndLoggingSettingUtils;
import com.ixrovo.android.utils.DrawableUtils;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.PermissionUtils;
import com.ixrovo.android.utils.StandardActualUtils;
import com.ixrovo.android.utils.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbesFragment extends BaseFragment {

    @Bind(R.id.btn_connect)
    View btnConnect;
    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;
    @Bind(R.id.txt_status)
    TextView txtStatus;
    @Bind(R.id.txt_air_density)
    TextView txtAirDensity;
    private static final int REQUEST_TARGET_VALUE = 525;
    private static final int REQUEST_ENABLE_BT = 568;
    private static final String TAG = "ProbesFragment";
    /**
     * Counts how the user was told that Bluetooth is off: 0 launches the enable request, 1 shows a
     * warning, and 2 or more stays silent. It is reset to 0 on STATE_ON, when a scan finishes and
     * in onDestroy.
     */
    private int noBluetoothMessageCounter = 0;
    private ProbeController probeController;
    private MeasurementsAdapter measurementsAdapter;
    private AssociatedProbeDatabaseAdapter associatedProbesDbAdapter;
    private ConnectionWrapper bleConnection;
    /**
     * Keyed by probe serial number. The same map instance is handed to the adapter in initFields.
     * Background loads write into it, and setDisplaySettings then pushes it to the adapter on the
     * UI thread.
     */
    private Map<String, List<DisplayAndLogSetting>> displaySettings;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set in onResume and cleared in onPause, so autoconnect calls that come from late callbacks,
     * delayed runnables or the receiver start no new scan while the fragment is paused.
     */
    private boolean canConnect = true;
    private MenuItem actionLogging;
    /**
     * Kept so onPause can cancel the newest autoconnect task; only the last started task is held.
     */
    private AsyncTask autoconnectTask;

    private MeasurementsAdapter.OnCardClickedListener cardListener = new MeasurementsAdapter.OnCardClickedListener() {
        @Override
        public void onSettingsClicked(ProbeData probe) {
            Intent settingsIntent = new Intent(getActivity(), ProbeSettingsActivity.class);
            settingsIntent.putExtra("probeData", probe);
            // Started through the hosting activity, so the result goes to the activity's
            // onActivityResult, not to the one in this fragment.
            getActivity().startActivityForResult(settingsIntent, 431);
        }

        @Override
        public void onTargetClicked(ProbeData probe) {
            Intent intent = new Intent(getContext(), TargetValueActivity.class);
            intent.putExtra("probeData", probe);
            // Started from the fragment, so the result comes back to onActivityResult below under
            // REQUEST_TARGET_VALUE.
            startActivityForResult(intent, REQUEST_TARGET_VALUE);
        }
    };

    private ProbeController.ProbeUpdateListener connectListener = new ProbeController.ProbeUpdateListener() {
        @Override
        public void onProbeFailed(final ProbeData probe) {
            // Controller callbacks may come off the UI thread, so each one posts its UI work
            // through runOnUiThread and does nothing once the fragment has no activity.
            Log.e(TAG, "Probe has failed");
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failed probe's card is dropped. When no cards are left, the connect
                        // button and status are shown again, and autoconnect tries to find probes
                        // again.
                        measurementsAdapter.removeProbe(probe);
                        if (measurementsAdapter.getItemCount() < 1) {
                            hideList();
                        }
                        autoconnect();
                    }
                });
            }
        }

        @Override
        public void onProbeConnected(ProbeData probe) {}

        @Override
        public void onDataChanged(ProbeData probe) { }

        @Override
        public void onSaveButtonShortClicked(ProbeData probe) {
        }

        @Override
        public void onSaveButtonLongClicked(ProbeData probe) {
        }

        @Override
        public void onMeasurementsChanged(final ProbeData probe) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The first measurements from a probe whose serial has no settings in the
                        // adapter start a background load of its display settings and target
                        // configuration. The card is still updated right away, below.
                        if(!measurementsAdapter.hasDisplaySettings(probe)) {
                            loadDBProbeData();
                        }
                        if (isDetached()) {
                            return;
                        }
                        // Probes that report no measurements are ignored here, so the list is only
                        // shown once a probe has values.
                        if (probe.getMeasurementsLength() > 0) {
                            if (recyclerView.getVisibility() == View.GONE) {
                                showList();
                            }
                            if (probe.hasMeasurementData()) {
                                measurementsAdapter.updateProbe(probe);
                            }
                            // If the adapter still has no cards after an update, all probes are
                            // disconnected, ProbeHolder is emptied and the screen falls back to
                            // the connect state before autoconnect starts over.
                            if (measurementsAdapter.getItemCount() == 0) {
                                disconnectAllProbes();
                                ProbeHolder.removeAll();
                                hideList();
                                autoconnect();
                            }
                        }
                    }
                    private void loadDBProbeData(){
                        new AutoAsyncTask(true) {
                            @Override
                            protected Void doInBackground(Void... params) {
                                populateDisplaySettings(probe);
                                populateTargetConfiguration(probe);
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // The adapter is checked for null before it is given the map that
                                // the background step filled.
                                if(measurementsAdapter != null) {
                                    measurementsAdapter.setDisplaySettings(displaySettings);
                                }
                            }
                        };
                    }
                });
            }
        }

        @Override
        public void onConfigurationApplied(ProbeData probe) { }

        @Override
        public void onLogsAvailable(ProbeData probe, List<String> logs) { }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_probes;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The logging action is always shown. When the active license does not allow data logging,
        // it only gets a faded icon.
        actionLogging = menu.findItem(R.id.action_logging);
        actionLogging.setVisible(true);

        if (!UserPrefs.getActiveLicense(getActivity()).getLogData())
        {
            actionLogging.setIcon(DrawableUtils.getLowAlphaImage(R.drawable.probes_actionbar_logging, getActivity()));
        }
    }

    @Override
    protected void initFields() {
        super.initFields();
        setHasOptionsMenu(true);
        // The map must exist before the adapter is built, because the adapter receives this same
        // instance.
        displaySettings = new HashMap<>();
        layoutManager = new CustomLinearLayoutManager(getActivity());
        measurementsAdapter = new MeasurementsAdapter(getActivity(), cardListener, displaySettings);
        associatedProbesDbAdapter = new AssociatedProbeDatabaseAdapter(getActivity());
        bleConnection = new BLEWrapper(getActivity());
        // The controller is shared through getInstance. This fragment only adds its own listener
        // and removes it in onDestroy.
        probeController = ProbeController.getInstance(getActivity());

        // When the FAKE_PROBES flag is set, two probes named "Fake 1" and "Fake 2" are connected
        // through fakeConnect without a scan.
        if (Constants.FAKE_PROBES) {
            probeController.fakeConnect("Fake 1");
            probeController.fakeConnect("Fake 2");
        }

    }

    @Override
    protected void initViews() {
        // Uses the layout manager and adapter built in initFields, so those fields must be set
        // before this runs.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(measurementsAdapter);
    }

    @Override
    protected void initListeners() {
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ProbeConnectionActivity.class));
            }
        });
        // Registered once here and removed in onDestroy, which also nulls the listener.
        probeController.addListener(connectListener);
    }

    @Override
    public void onResume() {

        super.onResume();
        canConnect = true;
        // The list starts hidden on each resume. updateList shows it again only if some held probe
        // is connected.
        hideList();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with unregisterReceiver in onPause. A second register without that pause would
        // add the receiver twice.
        getActivity().registerReceiver(receiver, filter);

        refreshDisplayAndLoggingSettingsAsync();
        refreshAirDensity();

        updateList(); // Shows probe information if it has been connected already.
        autoconnect();
    }

    private void updateList() {
        // Only connected probes in ProbeHolder get cards. With none, the list stays hidden and the
        // connect button stays visible.
        if (!isDetached()) {
            boolean hasConnected = false;
            for (ProbeData probe : ProbeHolder.getProbes()) {
                if (probe.getIsConnected()) {
                    measurementsAdapter.updateProbe(probe);
                    hasConnected = true;
                }
            }
            if (hasConnected) {
                showList();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before initFields has created bleConnection. In that case nothing is
        // done.
        if (bleConnection != null) {
            if (!isVisibleToUser) {
                // Hidden pages stop scanning. Visible pages reload settings and reconnect.
                bleConnection.stopScan();
            } else {
                refreshDisplayAndLoggingSettingsAsync();
                //like onResume but only when fragment is visible in swipeView
                autoconnect();
            }
        }
    }

    private void refreshDisplayAndLoggingSettingsAsync() {
        // With no probes held there is nothing to load, so no background task is started.
        if (ProbeHolder.getProbes().size() > 0) {
            new AutoAsyncTask(true) {
                @Override
                protected Void doInBackground(Void... params) {
                    for (ProbeData probeData : ProbeHolder.getProbes()) {
                        populateDisplaySettings(probeData);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Runs on the UI thread after every held probe's settings were written into
                    // the shared map.
                    measurementsAdapter.setDisplaySettings(displaySettings);
                }
            };
        }
    }

    private void refreshAirDensity() {
        new AutoAsyncTask(true) {
            private boolean isActual;
            @Override
            protected Void doInBackground(Void... params) {
                // Reads or creates this user's standard/actual setting off the UI thread. A user
                // with no stored row gets a default that is inserted, so later calls find it.
                int userId = UserPrefs.getLoggedInUser(getContext()).getId();
                StandardActualDatabaseAdapter standardActualDatabaseAdapter = new StandardActualDatabaseAdapter(getContext());
                StandardActualSetting standardActualSetting = standardActualDatabaseAdapter.findByUserId(userId);
                if (standardActualSetting == null) {
                    standardActualSetting = StandardActualUtils.buildDefaultStandardActualSetting(userId);
                    standardActualDatabaseAdapter.insert(standardActualSetting);
                }
                isActual = standardActualSetting.isActual();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Only the label changes: "actual" or "standard" air density text, depending on
                // the stored flag.
                if (isActual) {
                    txtAirDensity.setText(R.string.actual_air_density);
                } else {
                    txtAirDensity.setText(R.string.standard_air_density);
                }
            }
        };
    }

    private void autoconnect() {
        // While canConnect is false, the call does nothing, so every retry path stops once the
        // fragment is paused.
        if (canConnect) {
            autoconnectTask = new AsyncTask<Void, Void, List<AssociatedProbe>>() {
                private int maxProbeCount;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Starts at 1. If no user is logged in, doInBackground returns early and the
                    // limit stays 1 for the rescan check in onScanFinished.
                    this.maxProbeCount = 1;
                }

                @Override
                protected List<AssociatedProbe> doInBackground(Void... params) {
                    // Log out signs the user out while its disconnects and finished scans still
                    // start this task: with no user there is no license and no probe to connect.
                    User user = UserPrefs.getLoggedInUser(getActivity());
                    if (user == null) {
                        return new ArrayList<>();
                    }
                    int licenseTypeId = user.getLicenseTypeId();
                    // Probe limit taken from the license type of the logged-in user.
                    maxProbeCount = new LicenseDatabaseAdapter(getActivity()).getLicenseTypeByType(licenseTypeId).getMaxConnectedProbes();
                    // Every associated probe is returned. Only whether the list is empty is used
                    // below; matching is done per discovered probe with isProbeAssociated.
                    return associatedProbesDbAdapter.findAll(null);
                }

                @Override
                protected void onPostExecute(List<AssociatedProbe> associatedProbes) {
                    super.onPostExecute(associatedProbes);
                    // A task that finishes after the fragment was removed does nothing.
                    if (isAdded()) {

                        if (associatedProbes.size() > 0) {

                            // On Android M and later, scanning only starts when location is not
                            // off. Otherwise nothing happens and the status text is left as it
                            // was.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                    || !PermissionUtils.isLocationOff(getActivity())) {

                                bleConnection.scanForProbes(getActivity(), new ConnectionWrapper.ProbeScanListener() {
                                    @Override
                                    public void onProbesDiscovered(List<ProbeData> probes) {

                                        if (getActivity() != null) {
                                            for (final ProbeData probe : probes) {
                                                // Each discovered probe is checked 3000 ms later,
                                                // and only while the fragment is still resumed.
                                                // Probes found in one batch are all posted with the
                                                // same delay.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!isResumed()) {
                                                            return;
                                                        }
                                                        if (AssociatedProbe.isProbeAssociated(probe, getActivity()) &&
                                                                isNotConnected(probe)) {
                                                            //If it is associated and currently not connected then connect

                                                            txtStatus.setText(R.string.probe_found);
                                                            // The controller is nulled in onDestroy, so a
                                                            // runnable that fires late skips the connect.
                                                            Log.v(TAG, probe.getDeviceAlias() + " PROBE CONNECTING ------------------------------------------------------------------------------");
                                                            if (probeController != null) {
                                                                probeController.connect(probe);
                                                            }
                                                        }
                                                    }
                                                }, 3000);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onBluetoothState(int state) {
                                        if (getActivity() != null) {
                                            boolean shouldRescan = false;
                                            // With Bluetooth off, the first report opens the
                                            // system enable dialog, the second shows a warning,
                                            // and later ones stay silent until the counter is
                                            // reset.
                                            if (state == BluetoothAdapter.STATE_OFF) {
                                                if (noBluetoothMessageCounter == 0) {
                                                    // Launch an intent to enable bluetooth
                                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                                    noBluetoothMessageCounter++;
                                                } else if (noBluetoothMessageCounter == 1) {
                                                    showWarning(getString(R.string.enable_bluetooth));
                                                    noBluetoothMessageCounter++;
                                                }
                                            } else {

                                                switch (state) {
                                                    case BluetoothAdapter.STATE_ON:
                                                        // Bluetooth being on only resets the counter here.
                                                        // The broadcast receiver starts autoconnect for that
                                                        // state.
                                                        noBluetoothMessageCounter = 0;
                                                        break;
                                                    case BluetoothAdapter.STATE_TURNING_OFF:
                                                        txtStatus.setText(R.string.status_bluetooth_turning_off);
                                                        shouldRescan = true;
                                                        break;
                                                    case BluetoothAdapter.STATE_TURNING_ON:
                                                        txtStatus.setText(R.string.status_bluetooth_turning_on);
                                                        shouldRescan = true;
                                                        break;
                                                    default:
                                                        Log.e(TAG, "Unknown state:" + state);

                                                }

                                                // During a turn on or turn off, a new autoconnect is
                                                // tried 2000 ms later if the fragment is still
                                                // resumed.
                                                if (shouldRescan) {
                                                    txtStatus.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (isResumed()) {
                                                                autoconnect();
                                                            }
                                                        }
                                                    }, 2000);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onScanFinished() {
                                        if (getActivity() != null) {
                                            // Scans again while fewer probes are held than the
                                            // license allows. For example, with a limit of 2 and
                                            // one probe held, 1 < 2 starts another autoconnect;
                                            // with two held, scanning stops.
                                            if (ProbeHolder.getProbes().size() < maxProbeCount) {
                                                autoconnect();
                                            }
                                            noBluetoothMessageCounter = 0;
                                            // The status is only changed when no probe is held at
                                            // all. Otherwise the last message stays.
                                            if (ProbeHolder.getProbes().size() == 0) {
                                                txtStatus.setText(R.string.status_no_probes_connected);
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            // With no associated probes, no scan is started and only the status
                            // text is set.
                            txtStatus.setText(getString(R.string.status_no_probes_connected));
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Returns true only if no held probe has the same device address. Any held probe with a null
     * address also gives false. For example, with A and B held, probe C gives true and probe A
     * gives false.
     */
    private boolean isNotConnected(ProbeData probe) {
        boolean should = true;
        for (ProbeData probeList : ProbeHolder.getProbes()) {
            if (probeList.getDeviceAddress() == null || probeList.getDeviceAddress().equals(probe.getDeviceAddress())) {
                should = false;
                break;
            }
        }
        return should;
    }
    /**
     * Runs on a background thread and writes into the shared displaySettings map. A serial with no
     * stored rows gets default settings inserted. The list is then read back with
     * findDisplaySettings before it is stored under that serial, replacing any earlier entry.
     */
    private void populateDisplaySettings(ProbeData probe) {
        DisplayAndLogSettingDatabaseAdapter adapter = new DisplayAndLogSettingDatabaseAdapter(getContext());
        List<DisplayAndLogSetting> displaySettingsList = adapter.findSettingsBySerial(probe.getSerialNumber());
        if (displaySettingsList.isEmpty()) {
            //create/insert the default setting
            displaySettingsList = DisplayAndLoggingSettingUtils.buildDefaultSettings(probe);
            adapter.insertSettings(displaySettingsList);
            displaySettingsList = adapter.findDisplaySettings(probe.getSerialNumber());
        }
        displaySettings.put(probe.getSerialNumber(), displaySettingsList);
    }

    private void populateTargetConfiguration(ProbeData probe) {
        // The probe's configuration row is looked up by serial and created with defaults if
        // missing. This happens even when the user check below returns early.
        ConnectedProbeConfigDatabaseAdapter adapter = new ConnectedProbeConfigDatabaseAdapter(getContext());
        ConnectedProbeConfiguration connectedProbeConfiguration = adapter.findBySerial(probe.getSerialNumber());
        if (connectedProbeConfiguration == null) {
            connectedProbeConfiguration = MeasurementUtils.buildDefaultConnectedProbeConfiguration(probe);
            adapter.insert(connectedProbeConfiguration);
        }
        // A load queued before log out runs after it: the probe is being disconnected and no
        // user is left to own its targets.
        User user = UserPrefs.getLoggedInUser(getContext());
        if (user == null) {
            return;
        }
        int userID = user.getId();
        TargetSettingsDatabaseAdapter targetSettingsDatabaseAdapter = new TargetSettingsDatabaseAdapter(getContext());
        // Target settings are keyed by serial, user and primary measurement type. A missing row is
        // created with defaults and inserted.
        TargetSettings targetSettings = targetSettingsDatabaseAdapter
                .findBySerialAndMeasurementType(connectedProbeConfiguration.getSerial(), userID, connectedProbeConfiguration.getPrimaryMeasurementType());
        if (targetSettings == null) {
            targetSettings = MeasurementUtils.buildDefaultTargetSettingsConfiguration(userID, connectedProbeConfiguration);
            targetSettingsDatabaseAdapter.insert(targetSettings);
        }
        // The primary measurement type is turned into a position for this probe's model. The probe
        // then gets a target configuration copied from the settings row.
        probe.setPrimaryMeasurementPosition(
                ProbeMeasurementUnit.getMeasurementTypePositionByModel((byte) connectedProbeConfiguration.getPrimaryMeasurementType(), probe.getModel()));
        probe.setTargetConfiguration(buildTargetConfiguration(targetSettings));
    }

    @NonNull
    private TargetConfiguration buildTargetConfiguration(TargetSettings targetSettings) {
        TargetConfiguration targetConfiguration = new TargetConfiguration();
        targetConfiguration.setIsTargetEnabled(targetSettings.isTargetEnabled());
        targetConfiguration.setTargetMode(targetSettings.getTargetMode());
        targetConfiguration.setTargetValue(targetSettings.getTargetValue());
        targetConfiguration.setTargetRange(targetSettings.getTargetRange());
        return targetConfiguration;
    }

    private void disconnectAllProbes() {
        Log.v(TAG, "Disconnecting all probes");
        for (ProbeData probe : ProbeHolder.getProbes()) {
            Log.v(TAG, "Disconnecting one probe");
            // Each held probe gets the same disconnect call. ProbeHolder is not cleared here;
            // onMeasurementsChanged clears it on its own.
            probeController.disconnect(probe, false, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_TARGET_VALUE:
                String probeAddress = data.getStringExtra("probe_address");
                // The target screen returns the probe address and the new target configuration. A
                // probe that is no longer held is only logged.
                ProbeData probe = ProbeHolder.getProbe(probeAddress);
                TargetConfiguration targetConfiguration = data.getParcelableExtra("target_configuration");
                if (probe != null) {
                    probe.setTargetConfiguration(targetConfiguration);
                    // The whole list is redrawn, since the probe's card position is not known
                    // here.
                    measurementsAdapter.notifyDataSetChanged();
                } else {
                    Log.e(TAG, String.format("Result from TargetValueActivity was %s, which was not found in ProbeHolder.", probeAddress));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before the scan is stopped and the task cancelled, so callbacks still in flight
        // cannot start a new autoconnect.
        canConnect = false;
        getActivity().unregisterReceiver(receiver);
        bleConnection.stopScan();
        if (autoconnectTask != null) {
            autoconnectTask.cancel(true);
        }
    }

    private void showList() {
        btnConnect.setVisibility(View.GONE);
        txtStatus.setVisibility(View.GONE);
        txtStatus.setText(getString(R.string.no_probes));
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void hideList() {
        btnConnect.setVisibility(View.VISIBLE);
        txtStatus.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Only the switch to STATE_ON starts autoconnect. All other Bluetooth states are handled by
     * the scan listener or ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        autoconnect();
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        noBluetoothMessageCounter = 0;
        // The listener is removed before the probes are disconnected, so callbacks caused by the
        // disconnect do not reach this fragment. The controller is nulled afterward, which the
        // delayed connect runnables check.
        probeController.removeListener(connectListener);
        disconnectAllProbes();
        probeController = null;
        connectListener = null;
        super.onDestroy();
    }

    public boolean hasVisibleProbeCards() {
        // False before initFields has built the adapter, and also when no card is shown.
        return measurementsAdapter != null && measurementsAdapter.getItemCount() > 0;
    }
}
