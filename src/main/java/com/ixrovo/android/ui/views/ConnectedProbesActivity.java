/*
 * Lists the connected probes whose model is allowed, lets the user pick one and hands it back to
 * the caller on leaving, while keeping the rows in step with connection events. Setup in
 * initFields gets the shared ProbeController, registers this activity as its listener and starts
 * autoconnect. Autoconnect loads the license's probe limit and the associated probes in the
 * background, then scans and connects associated probes that are not yet held. Probe callbacks add
 * or drop rows on the UI thread, and a failure clears a matching selection and restarts
 * autoconnect. canConnect, set in onResume and cleared in onPause, gates every new autoconnect
 * round.
 */
package com.ixrovo.android.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.OnItemClick;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.BLEWrapper;
import com.ixrovo.android.ble.ConnectionWrapper;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.SelectableProbe;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.ui.BaseActivity;
import com.ixrovo.android.ui.ProbeConnectionActivity;
import com.ixrovo.android.ui.adapters.SelectableProbeListAdapter;
import com.ixrovo.android.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Connected probes activity
 *
 */
public class ConnectedProbesActivity extends BaseActivity implements ProbeController.ProbeUpdateListener {

    public static final String TAG = "ConnectedProbesActivity";
    /**
     * While false, autoconnect starts nothing, so a round already scanning can finish but cannot
     * chain into another one while the activity is paused.
     */
    private boolean canConnect = true;

    /**
     * Replaced wholesale by populateAvailableProbesList and onProbeFailed, so the adapter has to
     * be handed the new list after each replacement.
     */
    List<SelectableProbe> availableProbes;

    @Bind(R.id.list_connected_probes)
    ListView listAvailableProbes;

    /**
     * Footer row that opens ProbeConnectionActivity when tapped; inflated once and reattached on
     * every repopulation.
     */
    private View footerView;
    /**
     * Probe returned from onBackPressed; seeded from the launching intent and cleared when that
     * probe fails.
     */
    private SelectableProbe selectedProbe;
    private AssociatedProbeDatabaseAdapter associatedProbesDbAdapter;
    private SelectableProbeListAdapter adapter;
    private ConnectionWrapper bleConnection;
    private ProbeController probeController;

    private AsyncTask autoconnectTask;

    private View.OnClickListener onAvailableProbesClick = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            startActivity(new Intent(ConnectedProbesActivity.this, ProbeConnectionActivity.class));
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_connected_probes);
    }

    private Activity getActivity() {
        return this;
    }

    @Override
    protected void initFields() {
        super.initFields();
        // The extra may be absent, leaving selectedProbe null until the user taps a row.
        selectedProbe = (SelectableProbe) getIntent().getSerializableExtra("extra_default_selected_probe");
        bleConnection = new BLEWrapper(getActivity());

        probeController = ProbeController.getInstance(this);
        associatedProbesDbAdapter = new AssociatedProbeDatabaseAdapter(this.getActivity());
        // Inflated without a parent so it can later be attached to the list as a footer.
        footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.connect_probe_list_footer_view, null, false);
        footerView.setOnClickListener(onAvailableProbesClick);
        // This only queues background work; its results come back on the main thread after
        // initFields has returned, when the listener and list are already in place.
        autoconnect();
        probeController.addListener(this);
        setupToolbar();
        populateAvailableProbesList();
    }


    @Override
    protected void onResume() {
        super.onResume();
        canConnect = true;
        autoconnect();
        // Rebuilds the rows from ProbeHolder on every return to the foreground, so probes
        // connected or lost while paused show up correctly.
        populateAvailableProbesList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        canConnect = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ProbeController outlives this activity, so its listener is removed here.
        probeController.removeListener(this);
    }

    /**
     * Creates a fresh list and adapter each call. A tapped selection survives because
     * selectedProbe still points at the old row object, which is flagged selected, so the new row
     * with the same serial is flagged again.
     */
    private void populateAvailableProbesList() {
        availableProbes = getAvailableProbes();
        adapter = new SelectableProbeListAdapter(this, R.layout.connected_probes_list_row, availableProbes);
        // Remove first so the footer is attached only once
        listAvailableProbes.removeFooterView(footerView);
        listAvailableProbes.addFooterView(footerView);
        listAvailableProbes.setAdapter(adapter);
    }

    /**
     * Rows follow the order of ProbeHolder.getProbes(). For example, held probes of models AP800,
     * X and VT-S give two rows, AP800 then VT-S.
     */
    private List<SelectableProbe> getAvailableProbes() {
        List<SelectableProbe> availableProbes = new ArrayList<>();

        List<ProbeData> prb = ProbeHolder.getProbes();

        SelectableProbe sp;
        for(int i = 0; i < prb.size(); i++) {
            ProbeData pd = prb.get(i);

            if(!ConnectedProbesActivity.isProbeModelAllowed(pd.getModel())) {
                continue;
            }
            sp = new SelectableProbe();

            sp.setAlias(pd.getDeviceAlias());
            sp.setModel(pd.getModel());
            sp.setSerial(pd.getSerialNumber());

            // The intent probe must also be flagged selected, not merely present, for its row to
            // start selected.
            if(selectedProbe != null && selectedProbe.isSelected() && selectedProbe.getSerialNumber().equals(sp.getSerialNumber())) {
                sp.setSelected(true);
            }

            availableProbes.add(sp);
        }

        return availableProbes;
    }

    /**
     * Exact, case-sensitive match against five model strings; anything else returns false, and a
     * null model throws because switching on a null String raises NullPointerException.
     */
    public static boolean isProbeModelAllowed(final String model) {
        switch(model) {
            case "AP800":
            case "VTH-A":
            case "VTH-S":
            case "VT-A":
            case "VT-S":
                return true;
            default:
                return false;
        }
    }

    private void setupToolbar() {
        // The up arrow reaches onOptionsItemSelected as android.R.id.home, which is routed to
        // onBackPressed so the selection is still returned.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_conected_probes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @SuppressWarnings({"UnusedDeclaration"}) // called by butterknife
    @OnItemClick(R.id.list_connected_probes)
    void onItemClick(final int position) {
        if(availableProbes.size() > 0) {
            if(selectedProbe != null) {
                deselectPreviousSelectedProbe(selectedProbe.getSerialNumber());
            }

            availableProbes.get(position).setSelected(true);
            selectedProbe = availableProbes.get(position);
            adapter.updateSelectableProbesList(availableProbes);
        }
    }

    /**
     * Clears only the first row with this serial; if that probe is no longer listed, nothing
     * changes.
     */
    private void deselectPreviousSelectedProbe(final String serial) {
        for (int i = 0; i < availableProbes.size(); i++) {
            if (availableProbes.get(i).getSerialNumber().equals(serial)) {
                availableProbes.get(i).setSelected(false);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before finish so the caller receives the extra_selected_probe
        // extra with RESULT_OK, or RESULT_CANCELED when nothing is selected.
        Intent i = new Intent();
        if(selectedProbe != null) {
            i.putExtra("extra_selected_probe", selectedProbe);
            setResult(Activity.RESULT_OK, i);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public void onProbeConnected(final ProbeData probe) {
        // The row change is posted to the UI thread because it touches the adapter and its views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!ConnectedProbesActivity.isProbeModelAllowed(probe.getModel())) {
                    return;
                }
                // Rows are keyed by serial, so repeated connect events for one probe add a single
                // row.
                if(!isProbAlreadyAvailable(probe.getSerialNumber())) {
                    SelectableProbe pd = new SelectableProbe();
                    pd.setSelected(false);
                    pd.setAlias(probe.getDeviceAlias());
                    pd.setSerial(probe.getSerialNumber());
                    pd.setModel(probe.getModel());
                    availableProbes.add(pd);
                    adapter.updateSelectableProbesList(availableProbes);
                }
            }
        });
    }

    /**
     * Linear scan by serial that stops at the first match.
     */
    private boolean isProbAlreadyAvailable(final String serialNumber) {
        boolean isAlreadyAvailable = false;
        for(int i = 0; i < availableProbes.size(); i++) {
            if(availableProbes.get(i).getSerialNumber().equals(serialNumber)) {
                isAlreadyAvailable = true;
                break;
            }
        }
        return isAlreadyAvailable;
    }

    @Override
    public void onProbeFailed(final ProbeData probe) {
        // Runs on the calling thread before the UI update. Clearing the selection here makes
        // onBackPressed report RESULT_CANCELED when the failed probe was the chosen one.
        if(selectedProbe != null && selectedProbe.getSerialNumber().equals(probe.getSerialNumber())) {
            selectedProbe = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every row with the failed serial is dropped into a new list; the old list object
                // is left unchanged.
                List<SelectableProbe> newSelectableProbes = new ArrayList<>();
                for(int i = 0; i < availableProbes.size(); i++) {
                    if(!availableProbes.get(i).getSerialNumber().equals(probe.getSerialNumber())) {
                        newSelectableProbes.add(availableProbes.get(i));
                    }
                }
                availableProbes = newSelectableProbes;
                adapter.updateSelectableProbesList(availableProbes);
            }
        });
        // Tries to reconnect straight away, subject to canConnect.
        autoconnect();
    }

    /**
     * One round works in two stages. In the background it reads the logged-in user's license limit
     * and all associated probes. On the main thread, an empty result ends the round; otherwise a
     * scan connects each discovered probe that is associated and not already held. Rounds keep
     * chaining until the limit is reached or canConnect turns false.
     */
    private void autoconnect() {
        if(canConnect) {
            autoconnectTask = new AsyncTask<Void, Void, List<AssociatedProbe>>() {
                private int maxProbeCount;

                protected void onPreExecute() {
                    super.onPreExecute();
                    // Default until the license limit has been loaded
                    maxProbeCount = 1;
                }

                @Override
                protected List<AssociatedProbe> doInBackground(final Void... params) {
                    // Replaces the default of 1 with the license limit; this database read is why
                    // it runs in doInBackground.
                    maxProbeCount = new LicenseDatabaseAdapter(ConnectedProbesActivity.this).
                        getLicenseTypeByType(UserPrefs.getLoggedInUser(ConnectedProbesActivity.this).getLicenseTypeId()).getMaxConnectedProbes();
                    return associatedProbesDbAdapter.findAll(null);
                }

                protected void onPostExecute(final List<AssociatedProbe> associatedProbes) {
                    super.onPostExecute(associatedProbes);
                    // With no associated probes there is no scan, so no follow-up round comes from
                    // this task.
                    if (associatedProbes.size() > 0) {
                        bleConnection.scanForProbes(ConnectedProbesActivity.this, new ConnectionWrapper.ProbeScanListener() {
                            @Override
                            public void onProbesDiscovered(final List<ProbeData> probes) {
                                for (ProbeData pd : probes) {
                                    // Both checks must pass: the probe must be associated, and no
                                    // held probe may share its address.
                                    if (AssociatedProbe.isProbeAssociated(pd, getActivity()) && isNotConnected(pd)) {
                                        Log.v(TAG, "PROBE CONNECTING ------------------------------------------------------------------------------");

                                        if (probeController != null) {
                                            probeController.connect(pd);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onBluetoothState(final int status) {
                                // DO NOTHING
                            }

                            @Override
                            public void onScanFinished() {
                                // Reauth ONLY when the number of probes that are connected are less than the max allowed probes
                                if (ProbeHolder.getProbes().size() < maxProbeCount) {
                                    // Example: with a limit of 3 and 2 held probes another round
                                    // starts; at 3 held probes the chain stops.
                                    autoconnect();
                                }
                            }
                        });
                    }
                }
            }.execute();
        }
    }

    /**
     * Returns true when nothing is held.
     */
    private boolean isNotConnected(final ProbeData probe) {
        boolean notConnected = true;

        // A held probe without an address also counts as a match
        for (ProbeData pd : ProbeHolder.getProbes()) {
            if (pd.getDeviceAddress() == null || pd.getDeviceAddress().equals(probe.getDeviceAddress())) {
                notConnected = false;
                break;
            }
        }
        return notConnected;
    }

    @Override
    public void onConfigurationApplied(final ProbeData probe) {
        // DO NOTHING
    }

    @Override
    public void onDataChanged(final ProbeData probe) {
        // A data change on any probe starts another round if the activity is in the foreground.
        autoconnect();
    }

    @Override
    public void onMeasurementsChanged(final ProbeData probe) {
        // DO NOTHING
    }

    @Override
    public void onLogsAvailable(final ProbeData probe, final List<String> logs) {
        // DO NOTHING
    }

    @Override
    public void onSaveButtonShortClicked(final ProbeData probe) {
        // DO NOTHING
    }

    @Override
    public void onSaveButtonLongClicked(final ProbeData probe) {
        // DO NOTHING
    }
}
