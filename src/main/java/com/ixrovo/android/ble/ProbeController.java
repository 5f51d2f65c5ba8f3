/*
 * Singleton that runs the Bluetooth LE conversation with probes and passes the results to
 * registered ProbeUpdateListener objects. Every connection event arrives through the single
 * gattCallback. Until the probe reports itself connected, that callback hands events to
 * ProbeConnector; after that it sends them to handleProbeResponse or handleCharacteristicsWritten.
 * Outgoing reads and writes go through GattUtils against fixed service and characteristic UUIDs,
 * and their answers come back through the same callback. Shared state covers one SD card download
 * at a time, a queue that joins measurement halves from two characteristics, and an isInLogging
 * flag that stops automatic reconnects after a probe-side drop.
 */
package com.ixrovo.android.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ixrovo.android.cmn.MeasurementValuePair;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.utils.MeasurementUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class interfaces the ble probe connections & gatt callbacks.
 * {@link ProbeConnector} is the actual connector that handles the gatt.
 * {@link ProbeData} is a probe object that is used for all information related to a probe.
 * {@link ProbeUpdateListener} can be used to get information about what a probe does with this class.
 */
public class ProbeController {
    private static final String BLE_TAG = "GattReceiver";
    /**
     * Pause in milliseconds between two rounds of random values in the fakeConnect thread.
     */
    private static final int FAKE_PROBE_DELAY = 1000;
    /**
     * A string always contains itself, so this constant is false and every log guarded by it is
     * skipped; logs outside the guards still run.
     */
    private static final boolean SENSITIVE_LOGS_ENABLED = !"finalUser".contains("finalUser");

    private static final boolean LOG_MEASUREMENTS = false;
    private static final boolean CRC_OVERRIDE = true;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ProbeController instance;
    private final static String TAG = ProbeController.class.getSimpleName();
    private Context context;
    /**
     * Limit on connectionAttempts checked in disconnect; once a probe has been reconnected this
     * many times, the next disconnect reports it as failed instead.
     */
    public static final int MAXIMUM_CONSECUTIVE_CONNECT_ATTEMPTS = 3;

    /**
     * Download state is shared by all probes. Chunks build up here between startDownloadFromSDCard
     * and the empty chunk that ends the transfer.
     */
    private ByteArrayOutputStream downloadBuffer;
    /**
     * CRC and size parsed from the -124 acknowledgement; the CRC is compared with the CRC32 of the
     * buffer when the transfer ends.
     */
    private int downloadCRC;
    private int downloadSizeBytes;
    /**
     * Probe the current download belongs to, so updateAllProbeFailed can end the download when
     * that probe fails.
     */
    private ProbeData downloadProbe;
    private DownloadListener downloadListener;
    /**
     * Every broadcast method walks this list in registration order; ArrayList allows duplicates,
     * so a listener added twice is called twice.
     */
    private List<ProbeUpdateListener> controlListeners;
    /**
     * Set by addLoggingListener and cleared by removeLoggingListener. It is a single flag, so
     * removing any logging listener clears it even if another one is still registered. While it is
     * true, disconnect skips the probe-initiated reconnect.
     */
    private boolean isInLogging;

    /**
     * Guards the download fields: checked before each chunk is appended, and cleared on
     * completion, cancel, write error or failure of the download probe.
     */
    private boolean isDownloading;
    /**
     * Half-complete measurement sets filled by accumulateMeasurements, keyed by the serial number
     * joined with the measurement count.
     */
    private HashMap<String, MeasurementValuePair> measurementQueue;

    private ProbeConnector probeConnector;

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static ProbeController getInstance(Context context) {
        if (instance == null) {
            instance = new ProbeController(context);
        }
        return instance;
    }

    /**
     * Both the connector and this controller keep the application context, so the singleton does
     * not hold on to the caller's own context.
     */
    private ProbeController(Context context) {
        probeConnector = new ProbeConnector(context.getApplicationContext(), this);
        controlListeners = new ArrayList<>();

        this.context = context.getApplicationContext();
        measurementQueue = new HashMap<>();
    }

    // LOGIC

    /**
     * Disconnect from a probe.
     */
    public void disconnect(ProbeData probe, boolean isFromProbe, boolean reconnect) {
            // On devices newer than Android 6.0 (API 23), command byte 2 is sent and both
            // measurement notifications are turned off before the link is closed, with 50 ms
            // pauses between the three writes. The sleeps block the calling thread, which is the
            // GATT callback thread when the disconnect comes from onConnectionStateChange.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    sendProbeCommunication(probe, (byte) 2);
                    Thread.sleep(50);
                    probeConnector.enableMeasurementNotification1(probe, false);
                    Thread.sleep(50);
                    probeConnector.enableMeasurementNotification2(probe, false);
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        // reset last op index
        Log.e(TAG, "Disconnecting from probe. Is called from probe:" + isFromProbe);
        // Reset before any reconnect below, so a new connection does not start with the old
        // operation index.
        probe.setLastOperationIndex(-1);

        // close old conn
        if (probe.getGatt() != null) {
            Log.w(TAG, "Disconnecting probe");
            // After the probe is removed, ProbeHolder.getProbe returns null for this gatt, so
            // gattCallback drops late events from the closed connection; connect adds the probe
            // back.
            ProbeHolder.remove(probe);

            if (probe.getGatt() != null) {
                probe.getGatt().close();
            } else {
                Log.e(TAG, "Gatt was null. Didn't manage to close.");
            }
            // Cleared so that a later disconnect for this probe fails the outer null check, skips
            // the close and reconnect steps and only logs.
            probe.setGatt(null);

            // A probe-side disconnect reconnects only while fewer than three attempts were made,
            // no logging listener is registered and the connection started under 5000 ms ago.
            // Example: attempts 1, not logging, started 3200 ms ago gives a reconnect and attempts
            // becomes 2. The same case 6000 ms after the start falls through to the next test. The
            // counter is raised after connect returns and is never reset in this class.
            if (isFromProbe
                    && (probe.getConnectionAttempts() < MAXIMUM_CONSECUTIVE_CONNECT_ATTEMPTS && !isInLogging
                            && System.currentTimeMillis() - probe.getConnectionStartMillis() < 5000)) {
                Log.e(TAG, "Force reconnect");
                probe.setConnectionStatus(0);
                connect(probe);
                probe.setConnectionAttempts(probe.getConnectionAttempts() + 1);
            } else if (reconnect && probe.getConnectionAttempts() < MAXIMUM_CONSECUTIVE_CONNECT_ATTEMPTS) {
                // A caller-requested reconnect ignores the logging flag and the time limit but
                // still respects the attempt limit. Within this class only gattCallback calls
                // disconnect, and it passes false for reconnect.
                Log.e(TAG, "Force reconnect");
                probe.setConnectionStatus(0);
                connect(probe);
                probe.setConnectionAttempts(probe.getConnectionAttempts() + 1);
            } else {
                // Reached when neither reconnect rule applies; updateAllProbeFailed also removes
                // the probe from ProbeHolder and ends any download that belongs to it.
                probe.setConnectionStatus(0);
                updateAllProbeFailed(probe);
                Log.e(TAG, "Too many connection attempts. Stop it.");
            }
        } else {
            Log.e(TAG, "Gatt is null. Did not disconnect properly.");
        }
    }

    /**
     * The probe is registered in ProbeHolder before the connector starts, so gattCallback can find
     * it by its gatt on the first event; status 2 is set here and reset to 0 by disconnect.
     */
    public void connect(ProbeData probe) {
        ProbeHolder.addProbe(probe);
        probe.setConnectionStatus(2);
        probeConnector.connect(probe, gattCallback);
    }

    /**
     * Two-byte command: 27 followed by the countdown value, written to the same command
     * characteristic as the single-byte commands.
     */
    public void doDisplayCountdown(ProbeData probeData, byte countdown) {
        byte[] cmd = new byte[2];
        cmd[0] = 27;
        cmd[1] = countdown;
        sendProbeCommunication(probeData, cmd);
    }

    /**
     * Routes every GATT event by probe state. Until probe.getIsConnected() is true, reads,
     * notifications, descriptor writes and characteristic writes go to ProbeConnector for its
     * handshake. After that, reads and notifications go to handleProbeResponse and writes go to
     * handleCharacteristicsWritten. Events for a gatt with no probe in ProbeHolder are dropped.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            ProbeData probe = ProbeHolder.getProbe(gatt);
            if (probe != null) {
                // A connect leads to service discovery, whose result arrives in
                // onServicesDiscovered; the status argument is not checked here.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, probe.getDeviceAlias() + " Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    probeConnector.discoverServices(probe);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    probeConnector.onProbeDisconnected(probe);
                    Log.i(TAG, probe.getDeviceAlias() + " Disconnected from GATT server.");
                    // Passes isFromProbe true and reconnect false, so only the first reconnect
                    // rule in disconnect can apply.
                    disconnect(probe, true, false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            ProbeData probe = ProbeHolder.getProbe(gatt);
            if (probe != null) {
                Log.i(TAG, probe.getDeviceAlias() + " services discovered");
                // Authentication starts only on GATT_SUCCESS; on any other status nothing further
                // happens in this class.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    probeConnector.auth(probe);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ProbeData probe = ProbeHolder.getProbe(gatt);
            if (probe != null) {
                // Reads and notifications share one path, so a value fetched with
                // readCharacteristic is parsed the same way as a pushed one.
                if (probe.getIsConnected()) {
                    handleProbeResponse(characteristic, probe);
                } else {
                    probeConnector.onCharacteristicRead(characteristic, probe);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            ProbeData probe = ProbeHolder.getProbe(gatt);
            if (probe != null) {
                if (probe.getIsConnected()) {
                    handleProbeResponse(characteristic, probe);
                } else {
                    probeConnector.onCharacteristicRead(characteristic, probe);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ProbeData probe = ProbeHolder.getProbe(gatt);
            // Descriptor writes matter only during the handshake; once the probe is connected they
            // are ignored.
            if (probe != null && !probe.getIsConnected()) {
                probeConnector.onNotificationStatusChanged(descriptor.getCharacteristic(), probe);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ProbeData probe = ProbeHolder.getProbe(gatt);
            if (probe != null) {
                // After the handshake, some completed writes trigger a read-back of the same
                // characteristic.
                if (probe.getIsConnected()) {
                    handleCharacteristicsWritten(characteristic, probe);
                } else {
                    probeConnector.onCharacteristicsWritten(characteristic, probe);
                }
            }
        }
    };

    /**
     * Writes the current time, encoded by MeasurementUtils.getTimestampBytes;
     * handleCharacteristicsWritten does not follow this write with a read.
     */
    public void writeTimestamp(ProbeData probe) {
        byte[] byteArrayTime = MeasurementUtils.getTimestampBytes(new Date());
        GattUtils.writeCharacteristic(probe.getGatt(),
                UUID.fromString("9b2900f2-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("9b2902dc-1dfe-11e4-9f07-b2227cce2b54"),
                byteArrayTime);
    }


    /**
     * Wraps one command byte in a one-element array and writes it to the command characteristic;
     * replies are parsed by handleAcknowledgement when the acknowledgement characteristic is read
     * or notified.
     */
    public void sendProbeCommunication(ProbeData probe, byte value) {
        byte[] command = new byte[1];
        command[0] = value;
        // %h prints the hexadecimal hash of the boxed Byte, which equals its value, so 21 shows as
        // 15 and -127 as ffffff81.
        if (SENSITIVE_LOGS_ENABLED)
            Log.d(TAG, String.format("Data sent: %h", value));

        GattUtils.writeCharacteristic(probe.getGatt(),
                UUID.fromString("9b28f1a2-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("9b28f382-1dfe-11e4-9f07-b2227cce2b54"),
                command);
    }

    /**
     * Sends the specified message to the probe
     *
     * @param probe   The probe to which to send the message
     * @param message The byte array containing the message
     */
    public void sendProbeCommunication(ProbeData probe, byte[] message) {
        // Same characteristic as the single-byte form, used for multi-byte commands such as the
        // countdown.
        GattUtils.writeCharacteristic(probe.getGatt(),
                UUID.fromString("9b28f1a2-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("9b28f382-1dfe-11e4-9f07-b2227cce2b54"),
                message);
    }


    /**
     * The result reaches handleProbeResponse, which passes it to MeasurementUtils.parseUnits
     * without notifying listeners.
     */
    public void readUnitOfMeasurement(ProbeData probe) {
        GattUtils.readCharacteristic(probe.getGatt(),
                UUID.fromString("4febfbbd-f40d-45cd-a7b2-4b3787107911"),
                UUID.fromString("d560b5e3-8562-4658-bdd1-4e0c13a1f683"));
    }

    /**
     * Reads the status characteristic that handleProbeResponse parses for battery, SD card and
     * save-button state; called again whenever a parsed battery level is 0.
     */
    private void readBattery(ProbeData probe) {
        GattUtils.readCharacteristic(probe.getGatt(),
                UUID.fromString("a49afed3-33d8-4091-8b28-068780586696"),
                UUID.fromString("02862347-c958-4c38-aabb-d2db7e3be344"));
    }

    /**
     * Reads the acknowledgement characteristic, so its value is handled like a pushed
     * acknowledgement; startDownloadFromSDCard uses it to fetch the reply to its command.
     */
    private void readCommandService(ProbeData probe) {
        GattUtils.readCharacteristic(probe.getGatt(),
                UUID.fromString("9b28f1a2-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("9b28e61c-1dfe-11e4-9f07-b2227cce2b54"));
    }

    /**
     * After the write completes, handleCharacteristicsWritten reads the configuration back, and a
     * successful parse notifies listeners through onConfigurationApplied.
     */
    public void writeProbeConfiguration(ProbeData probe) {
        byte[] configBytes = MeasurementUtils.getConfigurationBytes(probe);
        GattUtils.writeCharacteristic(probe.getGatt(),
                UUID.fromString("9b2908a4-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("9b290a98-1dfe-11e4-9f07-b2227cce2b54"),
                configBytes);
    }

    public void readProbeConfiguration(ProbeData probe) {
        GattUtils.readCharacteristic(probe.getGatt(),
                UUID.fromString("9b2908a4-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("9b290a98-1dfe-11e4-9f07-b2227cce2b54"));
    }

    /**
     * Same service as the basic configuration but a separate characteristic; handleProbeResponse
     * writes defaults when this value cannot be parsed.
     */
    public void readAdvancedProbeConfiguration(ProbeData probe) {
        GattUtils.readCharacteristic(probe.getGatt(),
                UUID.fromString("9b2908a4-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("6ff97984-c6d7-43a4-87eb-43a99589f4be"));
    }

    public void writeAdvancedProbeConfiguration(ProbeData probe) {
        byte[] configBytes = MeasurementUtils.getAdvancedConfigurationBytes(probe, false);
        GattUtils.writeCharacteristic(probe.getGatt(),
                UUID.fromString("9b2908a4-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("6ff97984-c6d7-43a4-87eb-43a99589f4be"),
                configBytes);
    }

    /**
     * Sets the default flag of getAdvancedConfigurationBytes. Completing the write triggers a
     * fresh read, and a value that still fails to parse leads to another default write.
     */
    public void writeDefaultAdvancedProbeConfiguration(ProbeData probe) {
        byte[] configBytes = MeasurementUtils.getAdvancedConfigurationBytes(probe, true);
        GattUtils.writeCharacteristic(probe.getGatt(),
                UUID.fromString("9b2908a4-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("6ff97984-c6d7-43a4-87eb-43a99589f4be"),
                configBytes);
    }

    public void writeDeviceAlias(ProbeData probe, String alias) {
        // Starts empty, so an empty alias would be written if the UTF-8 conversion failed; Java
        // always supports UTF-8, so the catch is not expected to run.
        byte[] buffer = new byte[0];
        try {
            buffer = alias.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.wtf(TAG, "Somehow unable to turn String to byte array", e);
        }
        GattUtils.writeCharacteristic(probe.getGatt(),
                UUID.fromString("9b2908a4-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("adb7389d-a933-4372-9673-32c7af94a693"),
                buffer);
    }

    public void checkIfLogIsAvailable(ProbeData probeData) {
        sendProbeCommunication(probeData, (byte) 21);
    }


    public void deleteDataFromSDCard(ProbeData probeData) {
        sendProbeCommunication(probeData, (byte) 5);
    }

    public void logDataToSDCard(ProbeData probeData) {
        sendProbeCommunication(probeData, (byte) 3);
    }

    /**
     * Only one download runs at a time across all probes; a second request while one is active is
     * refused at once through the new listener's onFinishedWithError. On start the buffer is
     * replaced, command byte 2 is sent and the acknowledgement characteristic is read. The
     * transfer then moves through acknowledgements -126 and -124 and through chunk reads in
     * handleProbeResponse until an empty chunk ends it.
     */
    public void startDownloadFromSDCard(ProbeData probeData, DownloadListener listener) {
        if (isDownloading) {
            Log.e(TAG, "A new download cannot be started before the last one has finished.");
            listener.onFinishedWithError();
        } else {
            isDownloading = true;
            downloadListener = listener;
            downloadBuffer = new ByteArrayOutputStream();
            downloadProbe = probeData;
            sendProbeCommunication(probeData, (byte) 2);
            readCommandService(probeData);
        }
    }

    /**
     * Callbacks for one download: onSizeDetermined runs when the -124 acknowledgement arrives, and
     * onProgress runs after each chunk with the running byte total.
     */
    public interface DownloadListener {
        void onProgress(long bytesReceived);

        void onSizeDetermined(long sizeBytes);

        void onFinishedWithSuccess(byte[] download);

        void onCancelled();

        void onFinishedWithError();
    }

    /**
     * Called from the GATT callback thread for probe events and from the fakeConnect thread for
     * fake data.
     */
    public interface ProbeUpdateListener {

        void onMeasurementsChanged(ProbeData probe);

        void onConfigurationApplied(ProbeData probe);

        void onDataChanged(ProbeData probe);

        void onProbeConnected(ProbeData probe);

        void onProbeFailed(ProbeData probe);

        void onLogsAvailable(ProbeData probe, List<String> logs);

        void onSaveButtonShortClicked(ProbeData probe);

        void onSaveButtonLongClicked(ProbeData probe);
    }

    public void addListener(ProbeController.ProbeUpdateListener connectListener) {
        controlListeners.add(connectListener);
    }

    /**
     * Besides registering the listener, marks the controller as logging, which stops disconnect
     * from reconnecting after a probe-side drop.
     */
    public void addLoggingListener(ProbeController.ProbeUpdateListener connectListener) {
        addListener(connectListener);
        isInLogging = true;
    }

    public void removeListener(ProbeController.ProbeUpdateListener connectListener) {
        controlListeners.remove(connectListener);
    }

    public void removeLoggingListener(ProbeController.ProbeUpdateListener connectListener) {
        removeListener(connectListener);
        isInLogging = false;
    }


    /**
     * Writes units to every probe that ProbeHolder holds; each completed write triggers a
     * read-back through handleCharacteristicsWritten.
     */
    public void setPreferredUoMForAllProbes() {
        for (ProbeData probe : ProbeHolder.getProbes()) {
            writeUnitsOfMeasurement(probe);
        }
    }

    public void setPreferredUoMForProbe(ProbeData probe) {
        writeUnitsOfMeasurement(probe);
    }

    /**
     * Unit bytes are built from the probe and the application context by
     * MeasurementUtils.getUomBytes.
     */
    public void writeUnitsOfMeasurement(ProbeData probe) {
        byte[] unitsBytes = MeasurementUtils.getUomBytes(probe, context);
        GattUtils.writeCharacteristic(probe.getGatt(),
                UUID.fromString("4febfbbd-f40d-45cd-a7b2-4b3787107911"),
                UUID.fromString("d560b5e3-8562-4658-bdd1-4e0c13a1f683"),
                unitsBytes);
    }


    public boolean hasListener(ProbeController.ProbeUpdateListener probeListener) {
        return controlListeners.contains(probeListener);
    }

    /**
     * Expects a download to have been started, because it calls the stored listener. It sends
     * command byte 1 and marks the transfer stopped, so a chunk still in flight takes the
     * cancelled branch in handleProbeResponse.
     */
    public void cancelDownloadFromSDCard(ProbeData probe) {
        isDownloading = false;
        downloadListener.onCancelled();
        sendProbeCommunication(probe, (byte) 1);
    }

    /**
     * Only clears the flag. The listener is not told and no command is sent now, but the next
     * chunk that arrives makes handleProbeResponse send byte 1.
     */
    public void softCancelDownloadFromSDCard() {
        isDownloading = false;
    }

    // BROADCASTS (Updates from the probes)
    public void updateAllLogs(ProbeData probe, List<String> text) {
        // Each listener gets its own copy of the list, so a listener that changes its copy does
        // not affect the others.
        for (ProbeController.ProbeUpdateListener listener : controlListeners) {
            listener.onLogsAvailable(probe, new ArrayList<>(text));
        }
    }

    /**
     * After a write to the units, advanced configuration or configuration characteristic
     * completes, the same characteristic is read back so that handleProbeResponse parses what the
     * probe stored. Writes to any other characteristic end here.
     */
    private void handleCharacteristicsWritten(BluetoothGattCharacteristic characteristic, ProbeData probe) {
        if (characteristic.getUuid().toString().equals("d560b5e3-8562-4658-bdd1-4e0c13a1f683")) {
            readUnitOfMeasurement(probe);
        } else if (characteristic.getUuid().toString().equals("6ff97984-c6d7-43a4-87eb-43a99589f4be")) {
            readAdvancedProbeConfiguration(probe);
        } else if (characteristic.getUuid().toString().equals("9b290a98-1dfe-11e4-9f07-b2227cce2b54")) {
            readProbeConfiguration(probe);
        }
    }

    /**
     * Builds a probe with no gatt, registers it and starts a thread. Every FAKE_PROBE_DELAY ms the
     * thread fills positions 0 to 4 with random floats in [0, 1) and broadcasts onDataChanged,
     * then onMeasurementsChanged. Nothing stops the loop: an interrupt is printed and the next
     * round runs, so each call adds one more thread for the rest of the process.
     */
    public void fakeConnect(String uniqueId) {
        final ProbeData probeData = new ProbeData();
        probeData.setSerialNumber(uniqueId);
        probeData.setDeviceAddress(uniqueId);
        probeData.setConnectionStatus(1);
        probeData.setBatteryLevel(75);
        probeData.setModel("VTH-A");
        probeData.setDeviceAlias("FAKE PROBE");
        probeData.setUnitOfMeasurement(2, (byte) 10, (byte) 1);
        probeData.setUnitOfMeasurement(3, (byte) 9, (byte) 15);
        probeData.setUnitOfMeasurement(1, (byte) 5, (byte) 10);
        probeData.setUnitOfMeasurement(0, (byte) 4, (byte) 6);
        probeData.setUnitOfMeasurement(4, (byte) 8, (byte) 15);
        probeData.setPrimaryMeasurementPosition(1);
        probeData.setTimeConstSeconds(1);

        ProbeHolder.addProbe(probeData);

        final Random rnd = new Random();
        Thread t = new Thread(){
            @Override
            public void run() {
                while(true) {
                    probeData.setMeasurement(0, rnd.nextFloat());
                    probeData.setMeasurement(1, rnd.nextFloat());
                    probeData.setMeasurement(2, rnd.nextFloat());
                    probeData.setMeasurement(3, rnd.nextFloat());
                    probeData.setMeasurement(4, rnd.nextFloat());

                    updateAllNewData(probeData);
                    updateAllNewMeasurements(probeData);

                    try {
                        Thread.sleep(FAKE_PROBE_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Dispatches a value by characteristic UUID. Each branch parses with MeasurementUtils and
     * decides which broadcast, re-read or command follows. The value is taken from
     * characteristic.getValue() at the time of the call.
     */
    private void handleProbeResponse(BluetoothGattCharacteristic characteristic, ProbeData probe) {
        {
            final String characteristicUuid = characteristic.getUuid().toString();
            // Measurement and unit characteristics are left out of the debug line that names the
            // characteristic.
            boolean isMeasurement = characteristicUuid.equals("bddd4e86-3214-4a73-ba6b-38eb2e9e4d94")
                    || characteristicUuid.equals("e6de4b4b-8ce7-4bb2-8a48-2f2b2dd3b57f")
                    || characteristicUuid.equals("4febfbbd-f40d-45cd-a7b2-4b3787107911");

            if (!isMeasurement && SENSITIVE_LOGS_ENABLED)
                Log.d(TAG, "onCharacteristicRead:" + characteristicUuid);

            if ("9b28e61c-1dfe-11e4-9f07-b2227cce2b54".equals(characteristicUuid)) { // Acknowledgment from the probe
                final byte[] data = characteristic.getValue();
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "broadcastUpdate: command acknowledgment received, size " + data.length);

                // An empty acknowledgement is ignored, since handleAcknowledgement reads data[0].
                if (data.length > 0) {
                    handleAcknowledgement(probe, data);
                }

            } else if ("02862347-c958-4c38-aabb-d2db7e3be344".equals(characteristicUuid)) {

                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "broadcastUpdate: battery updated");
                // Taken before parsing, since parseProbeStatus receives the probe and the
                // comparison below needs the earlier SD card flag.
                boolean tmpHasSdCard = probe.hasSdCard();
                ProbeData tmpProbeData = MeasurementUtils.parseProbeStatus(characteristic.getValue(), probe);
                // A battery level of 0 causes the status to be read again, and listeners are not
                // told until a non-zero level arrives. The save-button checks below still run for
                // this value.
                if (tmpProbeData.getBatteryLevel() == 0) {
                    readBattery(probe);
                } else {
                    boolean hasSdCard = tmpProbeData.hasSdCard();
                    // A change in SD card presence sends command byte 21, the same command that
                    // checkIfLogIsAvailable sends.
                    if (tmpHasSdCard != hasSdCard) {
                        sendProbeCommunication(probe, (byte) 21);
                    }
                    updateAllNewData(tmpProbeData);
                }

                if (MeasurementUtils.isSaveButtonShortClicked(characteristic.getValue())) {
                    updateAllSaveButtonShortClicked(probe);
                }
                if (MeasurementUtils.isSaveButtonLongClicked(characteristic.getValue())) {
                    updateAllSaveButtonLongClicked(probe);
                }

            } else if ("bddd4e86-3214-4a73-ba6b-38eb2e9e4d94".equals(characteristicUuid)) {

                // Until a value from the second measurement characteristic has been seen, values
                // from this one are applied directly. Example: a probe that only notifies this
                // characteristic updates listeners on every value. Once the second one has
                // arrived, later values from both are paired by measurement count before they are
                // applied.
                if (!probe.hasTwoMeasurementServices) {
                    List<Float> measurementValues = MeasurementUtils.parseMeasurementValues(characteristic.getValue());
                    int index = MeasurementUtils.parseMeasurementCountValue(characteristic.getValue());
                    probe.setMeasurements(measurementValues);
                    probe.setCurrentMeasurementCount(index);

                    updateAllNewData(probe);
                    updateAllNewMeasurements(probe);
                } else {
                    accumulateMeasurements(true, characteristic.getValue(), probe);
                }

            } else if("e6de4b4b-8ce7-4bb2-8a48-2f2b2dd3b57f".equals(characteristicUuid)){
                // Set on the first second-service value and never cleared here, so from then on
                // every first-service value also goes through the queue.
                probe.hasTwoMeasurementServices = true;
                accumulateMeasurements(false, characteristic.getValue(), probe);
            } else if ("d560b5e3-8562-4658-bdd1-4e0c13a1f683".equals(characteristicUuid)) {

                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "broadcastUpdate: units received");

                // Units are parsed into the probe without a listener broadcast.
                MeasurementUtils.parseUnits(characteristic.getValue(), probe);
            } else if ("9b290a98-1dfe-11e4-9f07-b2227cce2b54".equals(characteristicUuid)) {

                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "broadcastUpdate: config received");

                // A null result means the configuration could not be parsed, so it is read again;
                // on success listeners get onDataChanged and then onConfigurationApplied.
                ProbeData gotParsed = MeasurementUtils.parseConfig(characteristic.getValue(), probe);
                if (gotParsed != null) {
                    updateAllNewData(probe);
                    updateAllNewConfigurations(probe);
                } else {
                    readProbeConfiguration(probe);
                }
            } else if ("6ff97984-c6d7-43a4-87eb-43a99589f4be".equals(characteristicUuid)) {

                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "broadcastUpdate: advanced config received");

                // A null result writes the default advanced configuration, and completing that
                // write re-reads this characteristic through handleCharacteristicsWritten.
                ProbeData gotParsed = MeasurementUtils.parseAdvancedConfig(characteristic.getValue(), probe);
                if (gotParsed == null) {
                    writeDefaultAdvancedProbeConfiguration(probe);
                } else {
                    updateAllNewData(gotParsed);
                }
            } else if ("9b28e428-1dfe-11e4-9f07-b2227cce2b54".equals(characteristicUuid)) {

                if (SENSITIVE_LOGS_ENABLED) {
                    Log.d(TAG, "broadcastUpdate: device name received");
                    Log.e(TAG, "DN:" + new String(characteristic.getValue()));
                }
            } else if ("9b28f760-1dfe-11e4-9f07-b2227cce2b54".equals(characteristicUuid)) {

                // Log data chunk. During a download, a non-empty chunk is copied, appended and
                // followed by a read of the next chunk, so the transfer moves forward one read at
                // a time through this method.
                if (isDownloading && characteristic.getValue().length > 0) {
                    byte[] copy = ArrayUtils.clone(characteristic.getValue());

                    try {
                        downloadBuffer.write(copy);
                    } catch (IOException e) {
                        Log.e(TAG, "This shouldn't happen", e);

                        isDownloading = false;
                        downloadListener.onFinishedWithError();
                        sendProbeCommunication(probe, (byte) 1);
                    }

                    if (SENSITIVE_LOGS_ENABLED)
                        Log.d(TAG, String.format("Chunk received now have %d bytes.", downloadBuffer.size()));

                    downloadListener.onProgress(downloadBuffer.size());
                    // Checked again because the catch above can end the download, in which case no
                    // further chunk is requested.
                    if (isDownloading) {
                        readLogService(probe);
                    }
                } else if (!isDownloading) {
                    // Any chunk that arrives after a cancel, empty or not, sends command byte 1
                    // again.
                    Log.d(TAG, "Download was previously cancelled, ignoring data");
                    sendProbeCommunication(probe, (byte) 1);
                } else { // Download is in progress and an empty chunk marks its end
                    // An empty chunk during a download ends it; the flag is cleared first, so a
                    // late chunk takes the cancelled branch.
                    isDownloading = false;

                    byte[] rsp = downloadBuffer.toByteArray();

                    CRC32 crc32 = new CRC32();
                    // update(int) feeds one byte, the low 8 bits of -1, which is 0xFF, so the CRC
                    // covers a leading 0xFF followed by the whole payload. Example: a 3-byte
                    // download is checked as the 4-byte sequence FF b0 b1 b2.
                    crc32.update(-1);
                    crc32.update(rsp);
                    long calculatedCRC = crc32.getValue();
                    // Both outcomes pass the buffer to onFinishedWithSuccess; the comparison only
                    // decides which guarded log line is written.
                    if (downloadCRC == calculatedCRC) {
                        if (SENSITIVE_LOGS_ENABLED)
                            Log.v(TAG, String.format("CRC matches %d.", downloadCRC));

                        downloadListener.onFinishedWithSuccess(rsp);
                    } else {
                        if (SENSITIVE_LOGS_ENABLED)
                            Log.e(TAG, String.format("CRC does not match %h vs %h.", downloadCRC, calculatedCRC));

                        downloadListener.onFinishedWithSuccess(rsp);
                    }
                    // Command byte 1 is sent after every completed transfer, the same byte that
                    // cancel and the write-error path send.
                    sendProbeCommunication(probe, (byte) 1);
                }
            } else {
                if (SENSITIVE_LOGS_ENABLED) {
                    Log.d(TAG, "broadcastUpdate: unhandled characteristics:" + characteristic.getUuid());
                }
            }
        }
    }

    /**
     * Pairs the two halves of one measurement set, matched by the count parsed from each value.
     * The first half to arrive for a key creates a MeasurementValuePair and waits in
     * measurementQueue. The second half fills the other side, publishes the combined values if
     * getAllValues is non-null, and removes the entry either way.
     */
    private void accumulateMeasurements(boolean areFromFirstService, byte[] value, ProbeData probe) {
        List<Float> measurementValues = MeasurementUtils.parseMeasurementValues(value);
        int index = MeasurementUtils.parseMeasurementCountValue(value);
        MeasurementValuePair stash;
        // The key is the serial number with the count appended as text, so serial "P7" and count
        // 15 give "P715".
        if(measurementQueue.containsKey(probe.getSerialNumber() + index)){
            stash =  measurementQueue.get(probe.getSerialNumber() + index);
            if(areFromFirstService)
                stash.setFirstValues(measurementValues);
            else
                stash.setSecondValues(measurementValues);

            if(stash.getAllValues() != null) {
                probe.setMeasurements(stash.getAllValues());
                probe.setCurrentMeasurementCount(index);
                // Listeners get onMeasurementsChanged before onDataChanged here, the reverse of
                // the single-service path.
                updateAllNewMeasurements(probe);
                updateAllNewData(probe);
            } else {
                Log.e(TAG, "Measurements dropped");
            }

            measurementQueue.remove(probe.getSerialNumber() + index);
        } else {
            stash = new MeasurementValuePair(true, index);
            if(areFromFirstService)
                stash.setFirstValues(measurementValues);
            else
                stash.setSecondValues(measurementValues);

            measurementQueue.put(probe.getSerialNumber() + index, stash);
        }
    }

    /**
     * Acts on the first byte of an acknowledgement. Most codes only log, behind the false
     * SENSITIVE_LOGS_ENABLED guard. A few update probe state, notify listeners or move a download
     * forward.
     */
    private void handleAcknowledgement(ProbeData probe, byte[] data) {
        // Java bytes are signed, so the case labels are received values above 127 minus 256; a
        // received 0x81 matches case -127.
        byte ack = data[0];

        if (SENSITIVE_LOGS_ENABLED)
            Log.d(TAG, String.format("Acknowledgment %h", ack));

        switch (ack) {
            case -127:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Measuring has started");
                // Status 1 is also the value fakeConnect gives its probe; connect sets 2 and
                // disconnect sets 0.
                probe.setConnectionStatus(1);
                break;
            case -126:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Measuring has stopped");
                // This acknowledgement triggers a command only during a download: byte 4 is sent
                // next.
                if (isDownloading) {
                    sendProbeCommunication(probe, (byte) 4);
                }
                break;
            case -124:
                // CRC and size are read from the end of the payload in reversed byte order
                byte[] copy = ArrayUtils.clone(data);
                ArrayUtils.reverse(copy);
                ByteBuffer buffer = ByteBuffer.wrap(copy);

                // The last eight bytes are read as two little-endian ints. Example: a payload
                // ending in 10 00 00 00 78 56 34 12 reverses to start with 12 34 56 78 00 00 00
                // 10, giving CRC 0x12345678 and size 16. getInt throws BufferUnderflowException
                // when fewer than 8 bytes are present.
                downloadCRC = buffer.getInt();
                downloadSizeBytes = buffer.getInt();
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, String.format("Started importing logs. Size is %d bytes.", downloadSizeBytes));
                // Uses the stored downloadListener, so this acknowledgement is expected only after
                // startDownloadFromSDCard; the first chunk read starts here.
                downloadListener.onSizeDetermined(downloadSizeBytes);
                readLogService(probe);
                break;
            case -123:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Logs are deleted");
                // After deletion the probe is marked as having no data on its SD card, and
                // listeners get onDataChanged.
                probe.setHasDataOnSdCard(false);
                updateAllNewData(probe);
                break;
            case -119:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Probe configuration ack");
                break;

            case -122:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Get UOM acknowledgement");
                break;
            // -107 and -30 both clear the corruption flag and raise onProbeConnected; they differ
            // only in whether data is marked as present on the SD card.
            case -107:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Logs are available");
                probe.setSdCardCorrupted(false);
                probe.setHasDataOnSdCard(true);
                updateAllProbeConnected(probe);
                break;
            case -30:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Logs are available ERROR");
                probe.setSdCardCorrupted(false);
                probe.setHasDataOnSdCard(false);
                updateAllProbeConnected(probe);
                break;
            case -113:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Calibration handshake");
                break;
            case -106:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Calibrating header completed");
                break;
            case -105:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Calibrating footer completed");
                break;

            case -104:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Calibrating main data completed");
                break;

            case -103:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Calibrating header size completed");
                break;
            case -88:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Log Transfer completed");
                break;

            case -87:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Delete log completed");
                break;

            case -23:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Calibration - no certificate");
                break;
            case -109:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Zero pressure has started");
                break;
            case -22:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Zero pressure error");
                break;
            // The only case that logs without the SENSITIVE_LOGS_ENABLED guard; it marks the card
            // corrupted and raises onProbeConnected.
            case -29:
                Log.d(TAG, "SD card corrupted");
                probe.setSdCardCorrupted(true);
                updateAllProbeConnected(probe);
                break;
            case -121:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Firmware upgrade has been initiated");
                break;
            case -120:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Firmware upgrade has started");
                break;
            case -90:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Firmware upgrade success");
                break;
            case 102:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Firmware block ack");
                break;
            case -92:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Firmware upgrade meta info rxd");
                break;
            case -95:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Probe is in remote logging mode");
                break;
            case -125:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Logging at probe has started");
                break;
            case -98:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Handle serial number acknowledgement");
                // substring(1) drops the first decoded character, the one that holds the
                // acknowledgement byte; new String uses the platform charset.
                probe.setHandleSerialNumber(new String(data).substring(1));
                break;
            case -100:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Probe calibration date acknowledgement");
                // A null date from parseDateFromProbe leaves the stored calibration date
                // unchanged; -99 does the same for the handle date.
                Date date = MeasurementUtils.parseDateFromProbe(data);
                if (date != null) {
                    probe.setProbeTipCalibrationDateMillis(date.getTime());
                }
                break;
            case -99:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Handle calibration date acknowledgement");
                Date date2 = MeasurementUtils.parseDateFromProbe(data);
                if (date2 != null) {
                    probe.setProbeHandleCalibrationDateMillis(date2.getTime());
                }
                break;
            case -97:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Handle model number acknowledgement");
                probe.setHandleModelNumber(new String(data).substring(1));
                break;
            case -91:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Timestamp received");
                break;
            case -108:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Probe language recognized");
                break;
            case -101:
                if (SENSITIVE_LOGS_ENABLED)
                    Log.d(TAG, "Get Display countdown acknowledgement");
            default:
                break;
        }
    }

    /**
     * Each read of the log characteristic returns one chunk to handleProbeResponse, which calls
     * this again until an empty chunk arrives.
     */
    private void readLogService(ProbeData probe) {
        GattUtils.readCharacteristic(probe.getGatt(),
                UUID.fromString("9b28f576-1dfe-11e4-9f07-b2227cce2b54"),
                UUID.fromString("9b28f760-1dfe-11e4-9f07-b2227cce2b54"));
    }

    /**
     * Besides notifying listeners, removes the probe from ProbeHolder and, when the probe owns the
     * running download, ends that download with onFinishedWithError.
     */
    private void updateAllProbeFailed(ProbeData probe) {
        ProbeHolder.remove(probe);
        if(downloadProbe != null && probe.equals(downloadProbe) && isDownloading){
            downloadProbe = null;
            if (isDownloading) {
                isDownloading = false;
                downloadListener.onFinishedWithError();
            }
        }
        for (ProbeController.ProbeUpdateListener listener : controlListeners) {
            listener.onProbeFailed(probe);
        }
    }

    /**
     * The updateAll methods call every registered listener in order on the caller's thread; a
     * listener that throws stops the remaining ones from being called.
     */
    private void updateAllNewData(ProbeData probe) {
        for (ProbeController.ProbeUpdateListener listener : controlListeners) {
            listener.onDataChanged(probe);
        }
    }

    private void updateAllNewConfigurations(ProbeData probe) {
        for (ProbeController.ProbeUpdateListener listener : controlListeners) {
            listener.onConfigurationApplied(probe);
        }
    }

    private void updateAllNewMeasurements(ProbeData probe) {
        for (ProbeController.ProbeUpdateListener listener : controlListeners) {
            listener.onMeasurementsChanged(probe);
        }
    }

    private void updateAllSaveButtonShortClicked(ProbeData probe) {
        for (ProbeController.ProbeUpdateListener listener : controlListeners) {
            listener.onSaveButtonShortClicked(probe);
        }
    }

    private void updateAllSaveButtonLongClicked(ProbeData probe) {
        for (ProbeController.ProbeUpdateListener listener : controlListeners) {
            listener.onSaveButtonLongClicked(probe);
        }
    }

    /**
     * Public so that code outside this class can raise onProbeConnected; inside the class it is
     * called for acknowledgements -107, -30 and -29.
     */
    public void updateAllProbeConnected(ProbeData probe) {
        for (ProbeController.ProbeUpdateListener listener : controlListeners) {
            listener.onProbeConnected(probe);
        }
    }


}
