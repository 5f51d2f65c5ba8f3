/*
 * Stands in for the Bluetooth LE probe device (the air-velocity / duct probe the app connects to). It works under
 * Robolectric's Bluetooth shadows: it advertises to the app's LE scans and answers the app's GATT requests as the
 * probe's side of the protocol (services and characteristics, command acknowledgements, passkey challenge, units,
 * configuration, calibration data, SD card and log transfer, measurement and status indications, save button).
 * It only reacts to what the app writes and reads.
 */
package com.ixrovo.android.standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.ixrovo.android.ble.BlowFish;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * One probe. {@link #present} makes it advertise; the app then finds it, connects and talks to it. Each GATT
 * callback reaches the app from the probe's own thread, in order, as Android delivers them from its Bluetooth thread.
 */
public class StandInProbe {
    private static final String SUFFIX = "-1dfe-11e4-9f07-b2227cce2b54";
    private static final UUID COMMAND_SERVICE = UUID.fromString("9b28f1a2" + SUFFIX);
    private static final UUID COMMAND = UUID.fromString("9b28f382" + SUFFIX);
    private static final UUID ACK = UUID.fromString("9b28e61c" + SUFFIX);
    private static final UUID PASSKEY_SERVICE = UUID.fromString("9b28fd1e" + SUFFIX);
    private static final UUID PASSKEY = UUID.fromString("9b28ff08" + SUFFIX);
    private static final UUID TIME_SERVICE = UUID.fromString("9b2900f2" + SUFFIX);
    private static final UUID TIME = UUID.fromString("9b2902dc" + SUFFIX);
    private static final UUID MEASUREMENT_SERVICE = UUID.fromString("4febfbbd-f40d-45cd-a7b2-4b3787107911");
    private static final UUID MEASUREMENT_1 = UUID.fromString("bddd4e86-3214-4a73-ba6b-38eb2e9e4d94");
    private static final UUID MEASUREMENT_2 = UUID.fromString("e6de4b4b-8ce7-4bb2-8a48-2f2b2dd3b57f");
    private static final UUID UNITS = UUID.fromString("d560b5e3-8562-4658-bdd1-4e0c13a1f683");
    private static final UUID CONFIG_SERVICE = UUID.fromString("9b2908a4" + SUFFIX);
    private static final UUID CONFIG = UUID.fromString("9b290a98" + SUFFIX);
    private static final UUID ADVANCED_CONFIG = UUID.fromString("6ff97984-c6d7-43a4-87eb-43a99589f4be");
    private static final UUID ALIAS = UUID.fromString("adb7389d-a933-4372-9673-32c7af94a693");
    private static final UUID STATUS_SERVICE = UUID.fromString("a49afed3-33d8-4091-8b28-068780586696");
    private static final UUID STATUS = UUID.fromString("02862347-c958-4c38-aabb-d2db7e3be344");
    private static final UUID LOG_SERVICE = UUID.fromString("9b28f576" + SUFFIX);
    private static final UUID LOG = UUID.fromString("9b28f760" + SUFFIX);
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Each indicated characteristic also names itself in a read-only user description. */
    public static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Milliseconds between two measurement packets while the probe measures. */
    private static final long MEASUREMENT_PERIOD_MILLIS = 300;
    private static final int LOG_CHUNK_BYTES = 100;

    private static final List<StandInProbe> presented = new CopyOnWriteArrayList<>();
    private static Application presentedIn;
    private static Thread advertiser;

    private final String model;
    public final String serial;
    private final String address;
    public final String handleSerial;
    private final String handleModel;
    private final int[] measurementCodes;
    private final ScheduledExecutorService air;
    private final Random random = new Random();

    // What the probe keeps in its memory, as last written by the app.
    private volatile String alias;
    private byte[] units;
    private byte[] configuration;
    private byte[] advancedConfiguration = new byte[24];
    private byte[] sdLog;
    private boolean loggingToSdCard;
    private int battery = 80;
    private int lastCountdown = Integer.MIN_VALUE;
    private final List<byte[]> commands = new ArrayList<>();
    private int withheldAnswers;
    private boolean unresponsive;
    private Link link;
    private int connections;
    private int ackReads;

    private StandInProbe(String model, String serial, String alias) {
        this.model = model;
        this.serial = serial;
        this.alias = alias;
        int hash = serial.hashCode();
        this.address = String.format("C0:FF:EE:%02X:%02X:%02X", (hash >> 16) & 0xFF, (hash >> 8) & 0xFF, hash & 0xFF);
        this.handleSerial = "H" + serial;
        this.handleModel = "HANDLE-" + model;
        this.measurementCodes = measurementCodes(model);
        this.units = new byte[measurementCodes.length * 2];
        for (int i = 0; i < measurementCodes.length; i++) {
            units[2 * i] = (byte) (0x30 | i);
            units[2 * i + 1] = (byte) defaultUnit(measurementCodes[i]);
        }
        // LCD sleep on 300 s, auto-off on 1800 s, log mode 0, log interval 1 s, log time 3600 s, time constant 1 s.
        this.configuration = new byte[]{0, 1, 1, 0, 0x2C, 0x01, 0x08, 0x07, 1, 0, 0, 0, 0x10, 0x0E, 0, 0, 1, 0, 0, 0};
        this.sdLog = sampleLog(model, serial, alias, handleSerial).getBytes(UTF8);
        this.air = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "StandInProbe " + StandInProbe.this.serial);
                thread.setDaemon(true);
                return thread;
            }
        });
        air.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    tick();
                } catch (RuntimeException e) {
                    // A failed round (e.g. the test ended meanwhile) must not stop the next ones.
                }
            }
        }, MEASUREMENT_PERIOD_MILLIS, MEASUREMENT_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Switches the probe on: it advertises "model;serial" (manufacturer data) and its alias (local name) to every LE
     * scan of the app until it is connected. Model: AP800, VTH-A, VTH-S, VT-A, VT-S or TH-S. Probes presented under an
     * earlier Robolectric application (an earlier test) are switched off first.
     */
    public static StandInProbe present(Context context, String model, String serial, String alias) {
        Application application = (Application) context.getApplicationContext();
        synchronized (StandInProbe.class) {
            if (presentedIn != application) {
                switchAllOff();
                presentedIn = application;
            }
            bluetoothOn(application);
            StandInProbe probe = new StandInProbe(model, serial, alias);
            presented.add(probe);
            BluetoothDevice device = adapter(application).getRemoteDevice(probe.address);
            ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
            shadowDevice.setName(alias);
            shadowDevice.setGattConnectionInterceptor(probe.new Connector());
            if (advertiser == null) {
                advertiser = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        advertise();
                    }
                }, "StandInProbe advertiser");
                advertiser.setDaemon(true);
                advertiser.start();
            }
            return probe;
        }
    }

    /** Switches every presented probe off (they stop advertising and answering). */
    public static synchronized void switchAllOff() {
        for (StandInProbe probe : presented) {
            probe.air.shutdownNow();
        }
        presented.clear();
        presentedIn = null;
        if (advertiser != null) {
            advertiser.interrupt();
            advertiser = null;
        }
    }

    /**
     * The phone side a scan needs: Bluetooth on, the location and Bluetooth permissions granted and location on.
     * {@link #present} turns Bluetooth on itself.
     */
    public static void preparePhone(Context context) {
        Application application = (Application) context.getApplicationContext();
        bluetoothOn(application);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT");
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void bluetoothOn(Application application) {
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter(application));
        shadowAdapter.setEnabled(true);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Runs the main looper (and the clock by 10 ms steps) on the test's main thread until the condition holds, for
     * at most PATIENCE times timeoutMillis of real time (a loaded two-core machine is several times slower than the
     * one the timeouts were measured on); the app's Bluetooth and network work runs on real threads in between.
     * Returns the condition's last value.
     */
    public static boolean idleUntil(Condition condition, long timeoutMillis) {
        return run(condition, timeoutMillis * PATIENCE);
    }

    private static final int PATIENCE = 4;

    /** Runs the main looper and the app's threads as idleUntil does, for about this long of real time. */
    public static void idleFor(long millis) {
        run(new Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, millis);
    }

    private static boolean run(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper shadowLooper = shadowOf(Looper.getMainLooper());
            shadowLooper.idleFor(10, TimeUnit.MILLISECONDS);
            if (condition.holds()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return condition.holds();
            }
        }
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Idles until the app has finished the handshake with this probe (it asked for the SD-card state, the last step).
     */
    public boolean awaitConnected(long timeoutMillis) {
        return idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return isConnected() && received((byte) 0x15) > 0;
            }
        }, timeoutMillis);
    }

    // ---- what the app did to the probe ----

    /** True while the app holds an open, authenticated connection and the probe is measuring. */
    public synchronized boolean isConnected() {
        return link != null && !link.closed() && link.authenticated && link.measuring;
    }

    /** Connections the app opened (connectGatt calls) so far. */
    public synchronized int getConnectionCount() {
        return connections;
    }

    /** How often the app read the acknowledgement characteristic (it is mostly indicated). */
    public synchronized int getAckReads() {
        return ackReads;
    }

    /** How often the app sent the command with this first byte. */
    public synchronized int received(byte command) {
        int count = 0;
        for (byte[] bytes : commands) {
            if (bytes[0] == command) {
                count++;
            }
        }
        return count;
    }

    /** Every command written to the command characteristic after the passkey, in order of arrival. */
    public synchronized List<byte[]> getCommands() {
        return new ArrayList<>(commands);
    }

    public String getAlias() {
        return alias;
    }

    public synchronized byte[] getUnits() {
        return units.clone();
    }

    public synchronized byte[] getConfiguration() {
        return configuration.clone();
    }

    public synchronized byte[] getAdvancedConfiguration() {
        return advancedConfiguration.clone();
    }

    public synchronized boolean isLoggingToSdCard() {
        return loggingToSdCard;
    }

    /** The last display countdown the app sent (signed byte), or Integer.MIN_VALUE. */
    public synchronized int getLastCountdown() {
        return lastCountdown;
    }

    public synchronized byte[] getSdLog() {
        return sdLog.clone();
    }

    // ---- what a person does with the probe ----

    /** Presses the probe's save button (long or short press). */
    public void pressSaveButton(final boolean longPress) {
        air.execute(new Runnable() {
            @Override
            public void run() {
                sendStatus(longPress ? 2 : 1);
            }
        });
    }

    /** The probe leaves the next n requests unanswered (the app's retries then answer them). */
    public synchronized void withholdAnswers(int n) {
        withheldAnswers = n;
    }

    /** The probe stops (true) or resumes answering requests, while staying connected. */
    public synchronized void setUnresponsive(boolean unresponsive) {
        this.unresponsive = unresponsive;
    }

    // ---- advertising ----

    private static void advertise() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Application application;
                synchronized (StandInProbe.class) {
                    application = presentedIn;
                }
                if (application != null && RuntimeEnvironment.getApplication() == application) {
                    BluetoothAdapter adapter = adapter(application);
                    ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
                    List<BluetoothAdapter.LeScanCallback> callbacks =
                            new ArrayList<>(shadowAdapter.getLeScanCallbacks());
                    for (StandInProbe probe : presented) {
                        if (probe.isAdvertising()) {
                            BluetoothDevice device = adapter.getRemoteDevice(probe.address);
                            for (BluetoothAdapter.LeScanCallback callback : callbacks) {
                                callback.onLeScan(device, -60, probe.scanRecord());
                            }
                        }
                    }
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // The app started or stopped a scan meanwhile (or the test ended): try again on the next round.
            }
        }
    }

    private synchronized boolean isAdvertising() {
        return !air.isShutdown() && (link == null || link.closed());
    }

    /** Advertising data and scan response as Android hands them over (62 bytes). */
    private byte[] scanRecord() {
        byte[] name = alias.getBytes(UTF8);
        byte[] text = (model + ";" + serial).getBytes(ASCII);
        ByteBuffer record = ByteBuffer.allocate(Math.max(62, name.length + text.length + 7));
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) (text.length + 3)).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put(text);
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return record.array();
    }

    // ---- the connection ----

    private class Connector implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
        @Override
        public void onNewGattConnection(BluetoothGatt gatt) {
            final Link newLink = new Link(gatt);
            synchronized (StandInProbe.this) {
                link = newLink;
                connections++;
            }
            // A real connection takes a while: the app has its BluetoothGatt before the first callback.
            air.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!newLink.closed()) {
                        newLink.shadow.notifyConnection(address);
                    }
                }
            }, 50, TimeUnit.MILLISECONDS);
        }
    }

    /** One connection (one BluetoothGatt of the app). */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        volatile boolean authenticated;
        volatile boolean measuring;
        byte[] challenge;
        byte[] lastAck = new byte[0];
        int logOffset = -1;
        int count;
        final List<UUID> indicating = new CopyOnWriteArrayList<>();

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.shadow = Shadow.extract(gatt);
            this.app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService commandService = service(COMMAND_SERVICE);
            characteristic(commandService, COMMAND, WRITE, false);
            characteristic(commandService, ACK, INDICATE | READ, true);
            characteristic(service(PASSKEY_SERVICE), PASSKEY, READ | WRITE, false);
            characteristic(service(TIME_SERVICE), TIME, WRITE, false);
            BluetoothGattService measurementService = service(MEASUREMENT_SERVICE);
            characteristic(measurementService, MEASUREMENT_1, INDICATE, true);
            characteristic(measurementService, MEASUREMENT_2, INDICATE, true);
            characteristic(measurementService, UNITS, READ | WRITE, false);
            BluetoothGattService configService = service(CONFIG_SERVICE);
            characteristic(configService, CONFIG, READ | WRITE, false);
            characteristic(configService, ADVANCED_CONFIG, READ | WRITE, false);
            characteristic(configService, ALIAS, WRITE, false);
            characteristic(service(STATUS_SERVICE), STATUS, INDICATE | READ, true);
            characteristic(service(LOG_SERVICE), LOG, READ, false);
        }

        private BluetoothGattService service(UUID uuid) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            shadow.addDiscoverableService(service);
            return service;
        }

        private void characteristic(BluetoothGattService service, UUID uuid, int properties, boolean withCccd) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The shadow answers reads only of characteristics that hold a value.
            characteristic.setValue(new byte[0]);
            if (withCccd) {
                BluetoothGattDescriptor description = new BluetoothGattDescriptor(USER_DESCRIPTION,
                        BluetoothGattDescriptor.PERMISSION_READ);
                description.setValue(uuid.toString().getBytes());
                characteristic.addDescriptor(description);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }

        boolean closed() {
            return shadow.isClosed();
        }

        private BluetoothGattCharacteristic find(UUID service, UUID uuid) {
            BluetoothGattService gattService = gatt.getService(service);
            return gattService != null ? gattService.getCharacteristic(uuid) : null;
        }

        /** Runs on the probe's thread, after what is already queued there, unless the connection is closed. */
        private void later(final Runnable runnable) {
            try {
                air.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!closed()) {
                            runnable.run();
                        }
                    }
                });
            } catch (RuntimeException e) {
                // The probe was switched off.
            }
        }

        /** Whether the probe answers this request; a withheld answer leaves the request hanging. */
        private boolean answers() {
            synchronized (StandInProbe.this) {
                if (unresponsive) {
                    return false;
                }
                if (withheldAnswers > 0) {
                    withheldAnswers--;
                    return false;
                }
                return true;
            }
        }

        void indicate(UUID service, UUID uuid, byte[] value) {
            BluetoothGattCharacteristic characteristic = find(service, uuid);
            if (characteristic == null || closed() || !indicating.contains(uuid)) {
                return;
            }
            if (uuid.equals(ACK)) {
                lastAck = value;
            }
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            later(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            later(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                      final int status) {
            final byte[] value = descriptor.getValue() != null ? descriptor.getValue().clone() : new byte[2];
            later(new Runnable() {
                @Override
                public void run() {
                    if (!answers()) {
                        return;
                    }
                    UUID uuid = descriptor.getCharacteristic().getUuid();
                    indicating.remove(uuid);
                    if ((value[0] & 0x03) != 0) {
                        indicating.add(uuid);
                    }
                    app.onDescriptorWrite(gatt, descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            // The app reuses the characteristic object, so the bytes are taken now.
            final byte[] value = characteristic.getValue().clone();
            if (authenticated && characteristic.getUuid().equals(COMMAND) && value.length > 0) {
                synchronized (StandInProbe.this) {
                    commands.add(value);
                }
            }
            later(new Runnable() {
                @Override
                public void run() {
                    if (!answers()) {
                        return;
                    }
                    app.onCharacteristicWrite(gatt, characteristic, status);
                    written(characteristic.getUuid(), value);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            later(new Runnable() {
                @Override
                public void run() {
                    if (!answers()) {
                        return;
                    }
                    byte[] value = read(characteristic.getUuid());
                    characteristic.setValue(value);
                    app.onCharacteristicRead(gatt, characteristic, value, status);
                }
            });
        }

        private byte[] read(UUID uuid) {
            synchronized (StandInProbe.this) {
                if (uuid.equals(PASSKEY)) {
                    challenge = new byte[8];
                    random.nextBytes(challenge);
                    return challenge.clone();
                } else if (uuid.equals(UNITS)) {
                    return units.clone();
                } else if (uuid.equals(CONFIG)) {
                    return configuration.clone();
                } else if (uuid.equals(ADVANCED_CONFIG)) {
                    return advancedConfiguration.clone();
                } else if (uuid.equals(STATUS)) {
                    return status(0);
                } else if (uuid.equals(ACK)) {
                    ackReads++;
                    return lastAck.clone();
                } else if (uuid.equals(LOG)) {
                    if (logOffset < 0 || logOffset >= sdLog.length) {
                        logOffset = -1;
                        return new byte[0];
                    }
                    int end = Math.min(sdLog.length, logOffset + LOG_CHUNK_BYTES);
                    byte[] chunk = Arrays.copyOfRange(sdLog, logOffset, end);
                    logOffset = end;
                    return chunk;
                }
                return new byte[0];
            }
        }

        /** The probe takes in what the app wrote. Runs on the probe's thread. */
        private void written(UUID uuid, byte[] value) {
            if (uuid.equals(PASSKEY)) {
                byte[] expected = challenge != null ? BlowFish.blowfish(challenge) : null;
                if (expected != null && Arrays.equals(expected, value)) {
                    authenticated = true;
                    indicate(COMMAND_SERVICE, ACK, new byte[]{(byte) 0xA2});
                }
                return;
            }
            if (!authenticated) {
                return;
            }
            synchronized (StandInProbe.this) {
                if (uuid.equals(UNITS)) {
                    units = value;
                } else if (uuid.equals(CONFIG) && value.length == 20) {
                    configuration = value;
                } else if (uuid.equals(ADVANCED_CONFIG)) {
                    advancedConfiguration = value;
                } else if (uuid.equals(ALIAS)) {
                    alias = new String(value, UTF8);
                }
            }
            if (uuid.equals(TIME)) {
                indicate(COMMAND_SERVICE, ACK, new byte[]{(byte) 0xA5});
            } else if (uuid.equals(COMMAND) && value.length > 0) {
                command(value);
            }
        }

        private void command(byte[] value) {
            byte[] ack = null;
            synchronized (StandInProbe.this) {
                switch (value[0]) {
                    case 0x01:
                        measuring = true;
                        break;
                    case 0x02:
                        measuring = false;
                        break;
                    case 0x03:
                        loggingToSdCard = true;
                        break;
                    case 0x04:
                        // A request during a transfer repeats the header and the transfer goes on.
                        if (logOffset < 0) {
                            logOffset = 0;
                        }
                        CRC32 crc = new CRC32();
                        crc.update(0xFF);
                        crc.update(sdLog);
                        ack = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x84)
                                .putInt(sdLog.length).putInt((int) crc.getValue()).array();
                        break;
                    case 0x05:
                        sdLog = new byte[0];
                        break;
                    case 0x15:
                        ack = new byte[]{(byte) (sdLog.length > 0 ? 0x95 : 0xE2)};
                        break;
                    case 0x1B:
                        lastCountdown = value.length > 1 ? value[1] : 0;
                        break;
                    case 0x1C:
                        ack = date((byte) 0x9C, 2023, Calendar.JUNE, 15);
                        break;
                    case 0x1D:
                        ack = date((byte) 0x9D, 2024, Calendar.MARCH, 1);
                        break;
                    case 0x1E:
                        ack = prefixed((byte) 0x9E, handleSerial);
                        break;
                    case 0x1F:
                        ack = prefixed((byte) 0x9F, handleModel);
                        break;
                    case 0x06:
                    case 0x09:
                    case 0x14:
                        break;
                    default:
                        return;
                }
            }
            indicate(COMMAND_SERVICE, ACK, ack != null ? ack : new byte[]{(byte) (value[0] | 0x80)});
        }

        private byte[] date(byte ack, int year, int month, int day) {
            return new byte[]{ack, 0, 0, 12, (byte) day, (byte) (month + 1), (byte) (year - 2000)};
        }

        private byte[] prefixed(byte ack, String text) {
            byte[] bytes = text.getBytes(ASCII);
            byte[] result = new byte[bytes.length + 1];
            result[0] = ack;
            System.arraycopy(bytes, 0, result, 1, bytes.length);
            return result;
        }
    }

    // ---- measuring ----

    private void tick() {
        Link current;
        synchronized (this) {
            current = link;
        }
        if (current == null || current.closed() || !current.measuring) {
            return;
        }
        current.count++;
        float[] values = new float[measurementCodes.length];
        synchronized (this) {
            for (int i = 0; i < values.length; i++) {
                values[i] = value(measurementCodes[i], units[2 * i + 1], current.count);
            }
        }
        current.indicate(MEASUREMENT_SERVICE, MEASUREMENT_1, packet(current.count, values, 0, Math.min(4, values.length)));
        if (values.length > 4) {
            current.indicate(MEASUREMENT_SERVICE, MEASUREMENT_2, packet(current.count, values, 4, values.length));
        }
        if (current.count % 5 == 1) {
            synchronized (this) {
                // The battery runs down slowly while the probe measures.
                if (current.count % 200 == 1 && battery > 5) {
                    battery--;
                }
            }
            sendStatus(0);
        }
    }

    private void sendStatus(int button) {
        Link current;
        synchronized (this) {
            current = link;
        }
        if (current != null && current.authenticated) {
            current.indicate(STATUS_SERVICE, STATUS, status(button));
        }
    }

    /** Battery %, 0, SD card present (always), save button (0 none, 1 short, 2 long press). */
    private synchronized byte[] status(int button) {
        return new byte[]{(byte) battery, 0, 1, (byte) button};
    }

    private static byte[] packet(int count, float[] values, int from, int to) {
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 * (to - from)).order(ByteOrder.LITTLE_ENDIAN).putInt(count);
        for (int i = from; i < to; i++) {
            buffer.putFloat(values[i]);
        }
        return buffer.array();
    }

    /** App measurement codes by probe index. */
    private static int[] measurementCodes(String model) {
        switch (model) {
            case "AP800":
                return new int[]{4, 5, 10, 9, 8};
            case "VTH-A":
            case "VTH-S":
                return new int[]{1, 2, 3, 5, 8, 6, 7};
            case "VT-A":
            case "VT-S":
                return new int[]{1, 2, 5, 8};
            case "TH-S":
                return new int[]{2, 3, 5, 6, 7};
            default:
                throw new IllegalArgumentException("Unknown model " + model);
        }
    }

    private static int defaultUnit(int code) {
        switch (code) {
            case 1:
            case 10:
                return 1;
            case 2:
            case 6:
            case 7:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 12;
            default:
                return 15;
        }
    }

    /** Typical reading by app measurement code, in that code's default unit. */
    private static final double[] TYPICAL = {0, 500, 72.5, 45, 0.25, 406.8, 50, 58, 1000, 950, 480};
    /** Factor from the default unit to each unit code (1 for the others; code 3, °F to °C, is shifted too). */
    private static final double[] UNIT_FACTORS = {1, 1, 0.00508, 1, 1, 1, 1, 249.089, 2.49089, 0.249089, 1.86832,
            0.186832, 0.0735559, 25.4, 2.54, 1, 0.000471947, 1.699011, 0.471947};

    /** A reading that drifts a little around a typical value, in the unit the app chose. */
    private static float value(int code, int unit, int count) {
        double base = TYPICAL[code] * (1 + 0.02 * Math.sin(count / 2.0));
        if (unit == 3) {
            return (float) ((base - 32) / 1.8);
        }
        return (float) (base * (unit >= 0 && unit < UNIT_FACTORS.length ? UNIT_FACTORS[unit] : 1));
    }

    /** The log file on the card, as the probe writes it (SpreadsheetML 2003, named label cells). */
    private static String sampleLog(String model, String serial, String alias, String handleSerial) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<Workbook xmlns=\"urn:schemas-microsoft-com:"
                + "office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n"
                + "<Worksheet ss:Name=\"Log\"><Table>\n");
        row(xml, "L_DL_PROBE_MN", model);
        row(xml, "L_DL_PROBE_SN", serial);
        row(xml, "L_DL_HANDLE_SN", handleSerial);
        row(xml, "L_DL_ALIAS", alias);
        row(xml, "L_DL_START_DT", "2024-05-02T00:00:00.000");
        row(xml, "L_DL_START_TIME", "1899-12-31T10:15:00.000");
        row(xml, "L_DL_INTERVAL", "00:00:01");
        row(xml, "L_DL_TIME_CONST", "1");
        xml.append("<Row><Cell><Data ss:Type=\"String\">Measurements</Data><NamedCell ss:Name=\"L_DL_MEASUREMENTS\"/>"
                + "</Cell><Cell><Data ss:Type=\"String\"></Data></Cell>"
                + "<Cell><Data ss:Type=\"String\">L_DM_VEL</Data></Cell>"
                + "<Cell><Data ss:Type=\"String\">L_DM_TEMP</Data></Cell></Row>\n");
        xml.append("<Row><Cell><Data ss:Type=\"String\"></Data></Cell><Cell><Data ss:Type=\"String\"></Data></Cell>"
                + "<Cell><Data ss:Type=\"String\">ft/min</Data></Cell>"
                + "<Cell><Data ss:Type=\"String\">°F</Data></Cell></Row>\n");
        for (int i = 0; i < 3; i++) {
            xml.append("<Row><Cell><Data ss:Type=\"DateTime\">2024-05-02T00:00:00.000</Data></Cell>")
                    .append("<Cell><Data ss:Type=\"DateTime\">1899-12-31T10:15:0").append(i)
                    .append(".000</Data></Cell><Cell><Data ss:Type=\"Number\">").append(510 + 10 * i)
                    .append("</Data></Cell><Cell><Data ss:Type=\"Number\">72.").append(i)
                    .append("</Data></Cell></Row>\n");
        }
        return xml.append("</Table></Worksheet></Workbook>\n").toString();
    }

    private static void row(StringBuilder xml, String label, String value) {
        xml.append("<Row><Cell><Data ss:Type=\"String\">").append(label).append("</Data><NamedCell ss:Name=\"")
                .append(label).append("\"/></Cell><Cell><Data ss:Type=\"String\">").append(value)
                .append("</Data></Cell></Row>\n");
    }
}
