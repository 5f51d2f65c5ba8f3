package com.ixrovo.android.ble;

import android.content.Context;

import com.ixrovo.android.cmn.ProbeData;

import java.util.List;

/**
 * Finds the probes nearby. A scan runs for a limited time and then ends with
 * {@link ProbeScanListener#onScanFinished()}, so callers that want to keep looking start a new
 * scan from there. Every listener call arrives on the main thread.
 */
public interface ConnectionWrapper {

    /**
     * Starts a scan. A scan still running on the same wrapper is stopped first and its listener
     * hears nothing more.
     */
    void scanForProbes(Context context, ProbeScanListener listener);

    /**
     * Stops the running scan, if any. The stopped scan's listener is not called again, not even
     * onScanFinished.
     */
    void stopScan();

    interface ProbeScanListener {

        /**
         * Called each time a new probe is found, with every probe found so far in this scan.
         */
        void onProbesDiscovered(List<ProbeData> probes);

        /**
         * The Bluetooth adapter state ({@link android.bluetooth.BluetoothAdapter#STATE_ON} etc.)
         * when the scan starts and after each change while it runs.
         */
        void onBluetoothState(int state);

        /**
         * Called once, when the scan period is over.
         */
        void onScanFinished();
    }
}
