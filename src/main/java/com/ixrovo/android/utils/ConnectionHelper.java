/*
 * Scans over BLE, again and again, for probes whose serial numbers are in the associated list, and
 * asks the ProbeController to connect to each match three seconds after it is discovered. When a
 * scan finishes, another starts unless a stop was requested through stopScan or
 * setShouldStopScanning(true), or ProbeHolder already holds at least as many probes as there are
 * associated serials. The scanning flag stops a second scan from starting while one is running.
 */
package com.ixrovo.android.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixrovo.android.ble.BLEWrapper;
import com.ixrovo.android.ble.ConnectionWrapper;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;

import java.util.List;

public class ConnectionHelper {

    private static final String TAG = "ConnectionHelper";

    private Context context;

    private ProbeController probeController;

    private ConnectionWrapper connectionWrapper;

    private List<String> associatedProbeSerials;

    private boolean scanning;

    /**
     * This flag is package-private; onScanFinished reads it, and it is reset to false whenever a
     * new scan starts.
     */
    boolean shouldStopScanning;

    public ConnectionHelper(Context context, ProbeController probeController, List<String> associatedProbeSerials) {
        this.context = context;
        this.probeController = probeController;
        this.associatedProbeSerials = associatedProbeSerials;
        this.connectionWrapper = new BLEWrapper(context);
    }

    public void setShouldStopScanning(boolean shouldStopScanning) {
        this.shouldStopScanning = shouldStopScanning;
    }

    public void autoConnect() {

        if (!scanning) {
            Log.d(TAG, "Scanning started");
            // Clearing the flag here means a stop requested before this call does not cut short
            // the new cycle.
            shouldStopScanning = false;
            scanning = true;

            connectionWrapper.scanForProbes(context, new ConnectionWrapper.ProbeScanListener() {
                @Override
                public void onProbesDiscovered(List<ProbeData> probes) {
                    for (final ProbeData probe : probes) {
                        if (associatedProbeSerials.contains(probe.getSerialNumber())) {
                            // Each match posts its own delayed connect on a Handler bound to the
                            // calling thread's looper, so a probe reported in two batches gets two
                            // connect calls.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    probeController.connect(probe);
                                }
                            }, 3000);
                        }
                    }
                }

                @Override
                public void onScanFinished() {
                    Log.d(TAG, "Scanning finished");
                    scanning = false;
                    // Example: with 2 associated serials and 1 probe held, the scan restarts; with
                    // 2 held, it stops.
                    if (!shouldStopScanning && ProbeHolder.getProbes().size() < associatedProbeSerials.size()) {
                        autoConnect();
                    }
                }

                @Override
                public void onBluetoothState(int state) {
                    // BT state listening is not used
                }
            });
        } else {
            Log.d(TAG, "Scanning is already started");
        }
    }

    /**
     * This does nothing when no scan is running; setting shouldStopScanning keeps a later
     * onScanFinished from starting another scan.
     */
    public void stopScan() {
        if (scanning) {
            Log.d(TAG, "Scanning stopped");
            scanning = false;
            shouldStopScanning = true;
            connectionWrapper.stopScan();
        }
    }

}
