/*
 * Shows a pull-to-refresh list of Bluetooth LE probes found by scanning, connects probes that are
 * already associated with the user, and lets the user connect or disconnect probes within a limit
 * loaded from the user's license. initFields builds the scanner, controller and adapter and loads
 * the limit in the background; initListeners registers the controller listener, checks location
 * permission and starts refreshProbes. Scan callbacks fill the adapter and react to Bluetooth
 * state, while controller callbacks update single rows on the UI thread. isRefreshing keeps scans
 * from overlapping, and three Bluetooth flags make the enable request and the warning each appear
 * once per off period.
 */
package com.ixrovo.android.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.BLEWrapper;
import com.ixrovo.android.ble.ConnectionWrapper;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.models.License;
import com.ixrovo.android.models.User;
import com.ixrovo.android.ui.adapters.ProbeAdapter;
import com.ixrovo.android.ui.fragments.PermissionDialogFragment;
import com.ixrovo.android.ui.views.SwipeRefreshDetectingDrag;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.PermissionUtils;
import com.ixrovo.android.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ProbeConnectionActivity extends BaseActivity implements
        PermissionDialogFragment.PermissionDialogListener,
        ProbeAdapter.ConnectionStatusListener {
    public static final int LIST_ANIMATION_DURATION_MILLIS = 250;
    private static final String TAG = "ProbeConnectionActivity";

    private static final int REQUEST_ENABLE_BT = 568;
    private static final int PERMISSIONS_REQUEST_COARSE_LOCATION = 113;
    private static final String TAG_PERMISSION_DIALOG = "permissionDialog";

    /**
     * As written this evaluates to false, so onLogsAvailable never shows the log panel.
     */
    public static final boolean DEBUG_CONNECTION = !"finalUser".contains("final");

    @Bind(R.id.swipe_refresh) SwipeRefreshDetectingDrag swipeRefreshLayout;
    @Bind(R.id.list_view) ListView listView;
    @Bind(R.id.txt_no_probes) TextView txtNoProbes;
    @Bind(R.id.txt_logs) TextView txtLogs;
    @Bind(R.id.scroll_view_logs) ScrollView scrollViewLogs;

    private ConnectionWrapper connectionWrapper;
    private ObjectAnimator objectAnimator;
    /**
     * Both heights are pixel sizes read from dimension resources; the list is pushed down by
     * swipeViewHeight while a scan runs.
     */
    private float swipeViewHeight;
    private float swipeViewActiveRegion;
    /**
     * didRequestBluetooth, didShowBluetoothError and didBluetoothActivityReturn are all reset
     * together when the scanner reports STATE_ON.
     */
    private boolean didRequestBluetooth;
    private boolean didShowBluetoothError;
    private ProbeAdapter adapter;
    private ProbeController probeController;
    private boolean isRefreshing;
    /**
     * Starts at 1 in initFields and is replaced by the license's limit when the background lookup
     * runs.
     */
    private int maxConnectedProbes;
    private boolean didBluetoothActivityReturn;

    /**
     * Moves the list with the user's drag; only a positive offset is applied, so upward drags
     * leave the list in place.
     */
    SwipeRefreshDetectingDrag.OnPullListener pullListener = new SwipeRefreshDetectingDrag.OnPullListener() {
        @Override
        public void onPull(float y) {
            if(y > 0) listView.setY(y);
        }

        @Override
        public void onRelease(final float y) {
            // A release short of the active region springs the list back to the top over 250 ms;
            // deeper releases leave the list where refreshProbes will animate it.
            if(y < swipeViewActiveRegion) {
                objectAnimator = ObjectAnimator.ofFloat(listView, "y", y, 0);
                objectAnimator.setDuration(LIST_ANIMATION_DURATION_MILLIS);
                objectAnimator.start();
            }
        }
    };

    ProbeController.ProbeUpdateListener probeListener = new ProbeController.ProbeUpdateListener() {
        @Override
        public void onProbeConnected(final ProbeData probe) {
            // Each controller callback is posted to the UI thread because the adapter backs the
            // ListView and must change only there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateProbe(probe);
                }
            });
        }

        @Override
        public void onProbeFailed(final ProbeData probe) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateProbe(probe);
                }
            });
        }

        @Override
        public void onDataChanged(final ProbeData probe) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateProbe(probe);
                }
            });
        }

        @Override
        public void onMeasurementsChanged(ProbeData probe) {

        }

        @Override
        public void onConfigurationApplied(ProbeData probe) {

        }

        @Override
        public void onSaveButtonShortClicked(ProbeData probe) {

        }

        @Override
        public void onSaveButtonLongClicked(ProbeData probe) {

        }

        @Override
        public void onLogsAvailable(final ProbeData probe, final List<String> logs) {
            // Logs are joined one per line into the text view and the scroll view is made visible.
            if(DEBUG_CONNECTION){
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        scrollViewLogs.setVisibility(View.VISIBLE);
                        txtLogs.setText(StringUtils.join(logs,'\n'));
                    }
                });
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_probe_connection);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            retValue = true;
        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stopping the scan and removing probeListener keeps the scanner and controller from
        // calling back into a destroyed activity.
        connectionWrapper.stopScan();
        probeController.removeListener(probeListener);
    }

    @Override protected void initFields() {
        super.initFields();
        swipeViewHeight = getResources().getDimensionPixelSize(R.dimen.swipe_view_height);
        swipeViewActiveRegion = getResources().getDimensionPixelSize(R.dimen.swipe_view_height_active_region);
        connectionWrapper = new BLEWrapper(this);
        probeController = ProbeController.getInstance(this);
        adapter = new ProbeAdapter(this, this);
        // The async task keeps its own context reference from onPreExecute until onPostExecute,
        // where it is dropped. doInBackground reads the logged-in user's license type and copies
        // its maximum probe count into maxConnectedProbes.
        maxConnectedProbes = 1;

        // load the probe limit from the logged-in user's license
        new AutoAsyncTask(true){
            Context context;

            @Override protected void onPreExecute() {
                super.onPreExecute();
                context = ProbeConnectionActivity.this;
            }

            @Override protected Void doInBackground(Void... params) {
                User user = UserPrefs.getLoggedInUser(context);
                License license = new LicenseDatabaseAdapter(context).getLicenseTypeByType(user.getLicenseTypeId());
                maxConnectedProbes = license.getMaxConnectedProbes();
                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                context = null;
            }
        };
    }

    @Override protected void initViews() {
        super.initViews();
        listView.setAdapter(adapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                PERMISSIONS_REQUEST_COARSE_LOCATION);
    }

    private boolean checkPermissions() {
        boolean retValue = false;
        // Returns true and sets the empty-list text to "no probes found" when coarse location is
        // granted; otherwise the text explains the missing permission and no scan starts.
        if (PermissionUtils.checkPermissions(
                this, Manifest.permission.ACCESS_COARSE_LOCATION, TAG_PERMISSION_DIALOG, PERMISSIONS_REQUEST_COARSE_LOCATION)) {
            txtNoProbes.setText(R.string.no_probes_found);
            retValue = true;
        } else {
            txtNoProbes.setText(R.string.no_location_permissions);
            retValue = false;
        }
        return retValue;
    }

    /**
     * Can run several times (after Bluetooth is enabled or permission is granted), so the listener
     * is added only once; the refresh and pull listeners are simply set again.
     */
    @Override protected void initListeners() {
        super.initListeners();

        if (!probeController.hasListener(probeListener)) {
            probeController.addListener(probeListener);
        }

        if (checkPermissions()) {
            refreshProbes();
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                adapter.sortProbesList();
                // The list is sorted before it is cleared and refilled by the new scan.
                refreshProbes();
            }
        });

        swipeRefreshLayout.setOnPullListener(pullListener);
    }

    private void refreshProbes() {
        // A call while a scan is running is dropped, so repeated pulls or the 2000 ms retries
        // cannot start overlapping scans.
        if (isRefreshing) {
            Log.d(TAG, "Already refreshing, call ignored.");
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && PermissionUtils.isLocationOff(this)) {
            isRefreshing = false;
            if(objectAnimator != null) objectAnimator.cancel();
            objectAnimator = ObjectAnimator.ofFloat(listView, "y", listView.getY(), 0);
            objectAnimator.setDuration(LIST_ANIMATION_DURATION_MILLIS);
            objectAnimator.start();
            // The spinner change is posted to the swipe layout's queue, so it runs after the
            // current callback rather than inside it.
            swipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            if(objectAnimator != null) objectAnimator.cancel();
            // The list slides down to swipeViewHeight over twice the base duration, 2 × 250 = 500
            // ms, while the spinner shows.
            objectAnimator = ObjectAnimator.ofFloat(listView, "y", listView.getY(), swipeViewHeight);
            objectAnimator.setDuration(LIST_ANIMATION_DURATION_MILLIS * 2);
            objectAnimator.start();
            swipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            isRefreshing = true;
            Log.d(TAG,"Refreshing probes.");
            txtNoProbes.setText("");
            // The adapter is cleared before scanning, so only probes reported by this scan are
            // listed.
            adapter.setProbes(new ArrayList<ProbeData>());

            connectionWrapper.scanForProbes(ProbeConnectionActivity.this, new ConnectionWrapper.ProbeScanListener() {
                // Every discovered probe is listed, and each one that is associated and whose
                // address is not among the held probes is connected automatically.
                @Override public void onProbesDiscovered(List<ProbeData> probes) {
                    adapter.setProbes(probes);
                    for (ProbeData probe : probes) {
                        if (AssociatedProbe.isProbeAssociated(probe, ProbeConnectionActivity.this)
                            && !isConnected(probe)) {
                            Log.v(TAG, "PROBE CONNECTING " + probe.getDeviceAlias()+ " ------------------------------------------------------------------------------");
                            if(probeController != null) probeController.connect(probe);
                        }
                    }
                }

                @Override
                public void onBluetoothState(int state) {
                    boolean shouldRescan = true;
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // The first off report asks the user to enable Bluetooth; later off
                            // reports show the warning only after that request has returned, and
                            // only once.
                            if (!didRequestBluetooth) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                didRequestBluetooth = true;
                            } else if (didBluetoothActivityReturn && !didShowBluetoothError) {
                                showWarning(getString(R.string.enable_bluetooth));
                                didShowBluetoothError = true;
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // STATE_ON is the only case that schedules no retry and resets all
                            // three Bluetooth flags for the next off period.
                            shouldRescan = false;
                            didBluetoothActivityReturn = false;
                            didRequestBluetooth = false;
                            didShowBluetoothError = false;
                            txtNoProbes.setText("");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            txtNoProbes.setText(R.string.status_bluetooth_turning_on);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            txtNoProbes.setText(R.string.status_bluetooth_turning_off);
                            break;
                        default:
                            Log.e(TAG, "Unknown state:" + state);
                            break;
                    }

                    if (shouldRescan) {
                        // Every state except STATE_ON retries after 2000 ms, but only while
                        // isInForeground() holds.
                        txtNoProbes.postDelayed(new Runnable() {
                            @Override public void run() {
                                if (isInForeground()) refreshProbes();
                            }
                        }, 2000);
                    }
                }

                @Override public void onScanFinished() {
                    // The "no probes found" text is set only when the scan left the adapter empty.
                    if (adapter.getCount() == 0) {
                        txtNoProbes.setText(R.string.no_probes_found);
                    }

                    isRefreshing = false;
                    swipeRefreshLayout.setRefreshing(false);
                    // The list slides back from swipeViewHeight to the top over 500 ms, reversing
                    // the slide that refreshProbes started.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(listView, "y", swipeViewHeight, 0);
                    animator.setDuration(LIST_ANIMATION_DURATION_MILLIS * 2);
                    animator.start();
                    Log.d(TAG,"Stopped refreshing probes.");
                }
            });
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result marks the request as returned, which lets a later off report show the
        // warning. Only RESULT_OK runs initListeners again, which re-checks permission and starts
        // a scan.
        if (requestCode == REQUEST_ENABLE_BT) {
            didBluetoothActivityReturn = true;
            if (resultCode == Activity.RESULT_OK) {
                initListeners();
            }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_COARSE_LOCATION) {
            boolean allPermissionsReceived = true;
            // Any denied entry blocks the retry; an empty result array passes, but
            // checkPermissions still checks again before the views and listeners are set up.
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    allPermissionsReceived = false;
                }
            }

            if (allPermissionsReceived) {
                // The re-check and setup are posted to the swipe layout's queue rather than run
                // inside the permission callback.
                swipeRefreshLayout.post(new Runnable() {
                    @Override public void run() {
                        if (checkPermissions()) {
                            initViews();
                            initListeners();
                        }
                    }
                });
            }
        }
    }

    @Override public void onPermissionDialogOK() {
        requestPermissions();
    }

    @Override public void onConnectClicked(ProbeData probe) {
        dismissAlert();
        // The limit counts the probes held by ProbeHolder: with a limit of 1 and one held probe,
        // the singular error shows; with a limit of 3 and three held, the message is formatted
        // with 3.
        if (ProbeHolder.getProbes().size() >= maxConnectedProbes) {
            showError(maxConnectedProbes == 1 ?
                    getString(R.string.error_probe_limit_one) :
                    getString(R.string.error_probe_limit, maxConnectedProbes));
        } else {
            // The attempt counter is reset so a manual connect starts from zero attempts, and the
            // list is redrawn to show the new state.
            probe.setConnectionAttempts(0);
            probeController.connect(probe);
            adapter.notifyDataSetChanged();
        }
    }

    @Override public void onDisconnectClicked(final ProbeData probe) {
        dismissAlert();

        new AutoAsyncTask(true){
            @Override protected Void doInBackground(Void... params) {
                // The association row for the probe's serial is deleted in the background, and
                // only the first match is removed. The controller disconnect runs after this, in
                // onPostExecute.
                AssociatedProbeDatabaseAdapter assAdapter = new AssociatedProbeDatabaseAdapter(ProbeConnectionActivity.this);
                List<AssociatedProbe> associatedProbes = assAdapter.findBySerial(probe.getSerialNumber());
                if(associatedProbes.size() > 0) {
                    assAdapter.deleteBySerial(associatedProbes.get(0).getSerial());
                }
                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                probeController.disconnect(probe, false, false);
            }
        };
    }

    /**
     * Matches by device address against every held probe; held probes with no address are skipped,
     * and a probe whose own address is null matches none of them.
     */
    private boolean isConnected(ProbeData probe) {
        boolean returnValue = false;
        for (ProbeData probeHolder : ProbeHolder.getProbes()) {
            if (probeHolder.getDeviceAddress() != null
                && probeHolder.getDeviceAddress().equals(probe.getDeviceAddress())) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }
}
