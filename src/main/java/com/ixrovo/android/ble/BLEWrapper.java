package com.ixrovo.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixrovo.android.cmn.ProbeData;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link ConnectionWrapper} on the Android Bluetooth LE API. Each scan lasts SCAN_PERIOD_MILLIS.
 * Scans use BluetoothAdapter.startLeScan: Constants.USE_NEW_BLUETOOTH_DISCOVERY_METHOD is false,
 * so the BluetoothLeScanner method is not written.
 * <p>
 * A probe is recognised by its advertisement (advertising data and scan response):
 * <ul>
 * <li>manufacturer specific data (AD type 0xFF): a two-byte company identifier followed by the
 * ASCII text "model;serial", e.g. "VTH-A;ACB1254646". The model must be one the app knows
 * (PROBE_MODELS) and the serial must not be empty, other devices are skipped;</li>
 * <li>local name (AD type 0x09, or the shortened name 0x08): the probe's alias, e.g. "VTHCharlie".
 * Without one, the name Android knows for the device is used.</li>
 * </ul>
 */
public class BLEWrapper implements ConnectionWrapper {
    private static final String TAG = "BLEWrapper";
    private static final long SCAN_PERIOD_MILLIS = 10000;
    private static final List<String> PROBE_MODELS = Arrays.asList("AP800", "VTH-A", "VTH-S", "VT-A", "VT-S", "TH-S");
    private static final int AD_TYPE_SHORTENED_LOCAL_NAME = 0x08;
    private static final int AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;
    private static final int AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    private static final char MODEL_SERIAL_SEPARATOR = ';';

    private final Context context;
    private final Handler handler;
    private Scan scan;

    public BLEWrapper(Context context) {
        // The application context is kept, since a scan may outlive the screen that started it.
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public synchronized void scanForProbes(Context context, ProbeScanListener listener) {
        stopScan();
        scan = new Scan(listener);
        scan.begin();
    }

    @Override
    public synchronized void stopScan() {
        if (scan != null) {
            scan.end();
            scan = null;
        }
    }

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    /**
     * Builds the probe from an advertisement, or returns null when it is not a probe's.
     */
    private static ProbeData parseProbe(BluetoothDevice device, byte[] scanRecord) {
        if (device == null || scanRecord == null) {
            return null;
        }

        String alias = null;
        String model = null;
        String serial = null;

        // AD structures: [length][type][length - 1 data bytes]; a length of 0 ends the data.
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int dataStart = i + 2;
            int dataLength = length - 1;

            if (type == AD_TYPE_COMPLETE_LOCAL_NAME || (type == AD_TYPE_SHORTENED_LOCAL_NAME && alias == null)) {
                alias = new String(scanRecord, dataStart, dataLength, Charset.forName("UTF-8")).trim();
            } else if (type == AD_TYPE_MANUFACTURER_SPECIFIC_DATA && dataLength > 2 && model == null) {
                // The two-byte company identifier is skipped.
                String text = new String(scanRecord, dataStart + 2, dataLength - 2, Charset.forName("US-ASCII"));
                int separator = text.indexOf(MODEL_SERIAL_SEPARATOR);
                if (separator > 0) {
                    String advertisedModel = text.substring(0, separator).trim();
                    String advertisedSerial = text.substring(separator + 1).trim();
                    if (PROBE_MODELS.contains(advertisedModel) && advertisedSerial.length() > 0) {
                        model = advertisedModel;
                        serial = advertisedSerial;
                    }
                }
            }
            i += length + 1;
        }

        if (model == null) {
            return null;
        }
        if (alias == null || alias.length() == 0) {
            alias = device.getName();
        }

        ProbeData probe = new ProbeData();
        probe.setDeviceAddress(device.getAddress());
        probe.setDeviceAlias(alias);
        probe.setModel(model);
        probe.setSerialNumber(serial);
        return probe;
    }

    /**
     * One scan. Its state is guarded by the BLEWrapper's lock; the listener is always called on the
     * main thread and never after the scan has ended.
     */
    private class Scan {
        private final ProbeScanListener listener;
        private final Map<String, ProbeData> probesByAddress = new LinkedHashMap<>();
        private boolean ended;
        private boolean isLeScanRunning;
        private boolean isReceiverRegistered;
        private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                onAdvertisement(device, scanRecord);
            }
        };

        private final Runnable finishRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (BLEWrapper.this) {
                    if (ended) {
                        return;
                    }
                    end();
                    if (scan == Scan.this) {
                        scan = null;
                    }
                }
                listener.onScanFinished();
            }
        };

        private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    synchronized (BLEWrapper.this) {
                        if (ended) {
                            return;
                        }
                        if (state == BluetoothAdapter.STATE_ON) {
                            startLeScan(getBluetoothAdapter());
                        } else {
                            // Scans do not survive the adapter going off.
                            isLeScanRunning = false;
                        }
                    }
                    postState(state);
                }
            }
        };

        Scan(ProbeScanListener listener) {
            this.listener = listener;
        }

        void begin() {
            BluetoothAdapter adapter = getBluetoothAdapter();
            if (adapter == null) {
                Log.e(TAG, "No Bluetooth adapter, nothing to scan with.");
            } else {
                context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                isReceiverRegistered = true;

                int state = adapter.getState();
                postState(state);
                if (state == BluetoothAdapter.STATE_ON) {
                    startLeScan(adapter);
                }
            }
            handler.postDelayed(finishRunnable, SCAN_PERIOD_MILLIS);
        }

        void end() {
            ended = true;
            handler.removeCallbacks(finishRunnable);
            stopLeScan();
            if (isReceiverRegistered) {
                context.unregisterReceiver(stateReceiver);
                isReceiverRegistered = false;
            }
        }

        private void startLeScan(BluetoothAdapter adapter) {
            if (isLeScanRunning || adapter == null) {
                return;
            }
            // Set first: results may be delivered before startLeScan returns.
            isLeScanRunning = true;
            if (!adapter.startLeScan(leScanCallback)) {
                Log.e(TAG, "Scan could not be started.");
                isLeScanRunning = false;
            }
            Log.d(TAG, "Scan started: " + isLeScanRunning);
        }

        private void stopLeScan() {
            if (!isLeScanRunning) {
                return;
            }
            isLeScanRunning = false;
            BluetoothAdapter adapter = getBluetoothAdapter();
            // With the adapter off the scan is already gone, and stopping it would throw.
            if (adapter == null || adapter.getState() != BluetoothAdapter.STATE_ON) {
                return;
            }
            adapter.stopLeScan(leScanCallback);
            Log.d(TAG, "Scan stopped");
        }

        /**
         * May be called on any thread.
         */
        private void onAdvertisement(BluetoothDevice device, byte[] scanRecord) {
            ProbeData probe = parseProbe(device, scanRecord);
            if (probe == null) {
                return;
            }

            final List<ProbeData> probes;
            synchronized (BLEWrapper.this) {
                if (ended || probesByAddress.containsKey(probe.getDeviceAddress())) {
                    return;
                }
                probesByAddress.put(probe.getDeviceAddress(), probe);
                probes = new ArrayList<>(probesByAddress.values());
            }
            Log.d(TAG, "Probe found: " + probe.getDeviceAlias() + " " + probe.getModel() + " " + probe.getSerialNumber());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!hasEnded()) {
                        listener.onProbesDiscovered(probes);
                    }
                }
            });
        }

        private void postState(final int state) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!hasEnded()) {
                        listener.onBluetoothState(state);
                    }
                }
            });
        }

        private boolean hasEnded() {
            synchronized (BLEWrapper.this) {
                return ended;
            }
        }
    }
}
