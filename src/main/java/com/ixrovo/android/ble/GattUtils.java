/*
 * Queues GATT reads, writes and notification changes for a connected BluetoothGatt onto one shared
 * background thread. Each public method wraps its private task in a Runnable that sleeps 10 ms and
 * then runs the task. Operations from all callers therefore run one at a time, in the order they
 * were submitted, at least 10 ms apart. Each task logs the probe alias found through ProbeHolder
 * and the characteristic name from SampleGattAttributes. It then resolves the service and
 * characteristic by UUID and returns early if either is missing. Results arrive later through the
 * app's BluetoothGattCallback, not as return values of these methods.
 */
package com.ixrovo.android.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.ixrovo.android.utils.MeasurementUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GattUtils
{
    /**
     * Fixed at true, so the public methods always hand work to bleTaskThreadPool; if it were
     * false, each task would run synchronously on the caller's thread.
     */
    private static final boolean IS_ON_WORKER_THREAD = true;
    private static final String TAG = "GattUtils";
    /**
     * Standard UUID of the client characteristic configuration descriptor, compared with each
     * descriptor's UUID in setCharacteristicNotificationTask.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * One core thread and one maximum thread make the pool strictly serial. The keep-alive applies
     * only to threads above the core size, so the single worker is not retired after one idle
     * second.
     */
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Unbounded FIFO queue: execute never rejects a task, and queued tasks wait behind the running
     * one in the order they were submitted.
     */
    private static LinkedBlockingQueue<Runnable> bleTaskWorkQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Public, so other code can submit work to the same serial worker and keep it ordered with
     * these GATT operations.
     */
    public static final ThreadPoolExecutor bleTaskThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, bleTaskWorkQueue);

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param serviceUUID The service containing the characteristic.
     * @param charUUID    The characteristic to read from.
     */
    public static void readCharacteristic(final BluetoothGatt bluetoothGatt, final UUID serviceUUID,
                                          final UUID charUUID)
    {
        if (IS_ON_WORKER_THREAD)
        {
            bleTaskThreadPool.execute(new Runnable()
            {
                @Override public void run()
                {
                    try
                    {
                        // A fixed delay before each operation spaces operations apart, but it does
                        // not wait for the previous operation's callback.
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        // If the sleep is interrupted, the stack trace is printed and the read
                        // still goes ahead without the full delay.
                        e.printStackTrace();
                    }
                    // The task takes the characteristic UUID before the service UUID, the reverse
                    // of this method's parameter order.
                    readCharacteristicTask(bluetoothGatt, charUUID, serviceUUID);
                }
            });
        }
        else
        {
            readCharacteristicTask(bluetoothGatt, charUUID, serviceUUID);
        }
    }

    private static void readCharacteristicTask(BluetoothGatt bluetoothGatt, UUID charUUID, UUID serviceUUID)
    {
        Log.i(TAG, "Thread:" + Thread.currentThread().getId());
        // ProbeHolder.getProbe scans the probe list for the entry holding this gatt. A null gatt
        // matches none, so NULL is logged before the check below returns.
        Log.i(TAG, "Read from " + (ProbeHolder.getProbe(bluetoothGatt) != null ? ProbeHolder.getProbe(bluetoothGatt)
                .getDeviceAlias() : "NULL") + ":" + SampleGattAttributes.getCharacteristicName(charUUID));

        if (bluetoothGatt == null)
        {
            Log.e(TAG, "GattService not initialized");
            return;
        }
        // A service the remote device does not offer yields null, and the read is dropped without
        // any log entry.
        final BluetoothGattService gattLogTransferService = bluetoothGatt.getService(serviceUUID);
        if (gattLogTransferService == null)
        {
            return;
        }
        final BluetoothGattCharacteristic characteristic = gattLogTransferService.getCharacteristic(charUUID);
        if (characteristic == null)
        {
            Log.e(TAG, "Gatt Characteristic not found");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);

        // When the data is available, BluetoothGattCallback#onCharacteristicRead() will be fired.
    }

    /**
     * Writes a given characteristic and its values to the associated remote
     * device. Once the write operation has been completed, the
     * {@link BluetoothGattCallback#onCharacteristicWrite} callback is invoked,
     * reporting the result of the operation.
     *
     * @param gattCharacteristic Characteristic to write on the remote device.
     */
    public static void writeCharacteristic(final BluetoothGatt bluetoothGatt, final UUID gattService,
                                           final UUID gattCharacteristic, final byte[] data)
    {
        if (IS_ON_WORKER_THREAD)
        {
            bleTaskThreadPool.execute(new Runnable()
            {
                @Override public void run()
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // Same argument reordering as the read path: characteristic, then data, then
                    // service.
                    writeCharacteristicTask(bluetoothGatt, gattCharacteristic, data, gattService);
                }
            });
        }
        else
        {
            writeCharacteristicTask(bluetoothGatt, gattCharacteristic, data, gattService);
        }
    }

    private static void writeCharacteristicTask(BluetoothGatt bluetoothGatt, UUID gattCharacteristic, byte[] data,
                                                UUID gattService)
    {
        Log.i(TAG, "Thread:" + Thread.currentThread().getId());
        Log.i(TAG, "Write to " + (
                ProbeHolder.getProbe(bluetoothGatt) != null ? ProbeHolder.getProbe(bluetoothGatt).getDeviceAlias()
                        : "NULL") + ":" + SampleGattAttributes.getCharacteristicName(gattCharacteristic) + "\nData:");
        // The payload goes to MeasurementUtils.printBytes before the null checks, even for writes
        // that are then dropped.
        MeasurementUtils.printBytes(data);

        if (bluetoothGatt == null)
        {
            Log.e(TAG, "Gatt Server not initialized");
            return;
        }
        final BluetoothGattService gattLogTransferService = bluetoothGatt.getService(gattService);
        if (gattLogTransferService == null)
        {
            Log.e(TAG, String.format("Gatt Service %s not initialized", gattService.toString()));
            return;
        }
        final BluetoothGattCharacteristic characteristic = gattLogTransferService.getCharacteristic(gattCharacteristic);
        if (characteristic == null)
        {
            Log.e(TAG, String.format("Gatt Characteristic %s not found", gattCharacteristic.toString()));
            return;
        }
        // The value is stored on the characteristic object just before the write.
        // WRITE_TYPE_DEFAULT requests a write that the device acknowledges.
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a given characteristic.
     *
     * @param gattService        Service containing the characteristic.
     * @param gattCharacteristic Characteristic to act on.
     * @param enabled            If true, enable notification. False otherwise.
     */
    public static void setCharacteristicNotification(final BluetoothGatt bluetoothGatt, final UUID gattService,
                                                     final UUID gattCharacteristic, final boolean enabled)
    {
        if (IS_ON_WORKER_THREAD)
        {
            bleTaskThreadPool.execute(new Runnable()
            {
                @Override public void run()
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    setCharacteristicNotificationTask(bluetoothGatt, gattCharacteristic, gattService, enabled);
                }
            });
        }
        else
        {
            setCharacteristicNotificationTask(bluetoothGatt, gattCharacteristic, gattService, enabled);
        }
    }

    private static void setCharacteristicNotificationTask(BluetoothGatt bluetoothGatt, UUID gattCharacteristic,
                                                          UUID gattService, boolean enabled)
    {
        Log.i(TAG, "Thread:" + Thread.currentThread().getId());
        Log.i(TAG, "Enable nott from " + (ProbeHolder.getProbe(bluetoothGatt) != null ? ProbeHolder.getProbe(bluetoothGatt)
                .getDeviceAlias() : "NULL") + ":" + SampleGattAttributes.getCharacteristicName(gattCharacteristic));

        // The service is looked up here and again below; both lookups must return it for the
        // characteristic to be found.
        if (bluetoothGatt == null || bluetoothGatt.getService(gattService) == null)
        {
            Log.e(TAG, "GattService not initialized");
            return;
        }

        final BluetoothGattCharacteristic characteristic =
                bluetoothGatt.getService(gattService).getCharacteristic(gattCharacteristic);
        if (characteristic == null)
        {
            Log.e(TAG, "Gatt Characteristic not found");
            return;
        }

        // This call only controls whether Android delivers change callbacks for this
        // characteristic locally. The device itself is switched by the descriptor write below,
        // which happens only for the four listed characteristics.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // For these characteristics the descriptors are written as well to switch indications on or off.
        if (SampleGattAttributes.BLE_MEASUREMENT.equals(characteristic.getUuid().toString()) ||
                SampleGattAttributes.BLE_MEASUREMENT_2.equals(characteristic.getUuid().toString()) ||
                SampleGattAttributes.BLE_COMMAND_COMMUNICATION2.equals(characteristic.getUuid().toString()) ||
                SampleGattAttributes.BLE_PROBE_STATUS.equals(characteristic.getUuid().toString()))
        {
            // The matching compares lowercase strings, because UUID.toString() yields lowercase
            // hex. Only the client characteristic configuration descriptor is written: enabling
            // writes the indication value, and disabling writes the value that clears both
            // notification and indication bits.
            List<BluetoothGattDescriptor> ds_listFw = characteristic.getDescriptors();
            if (!ds_listFw.isEmpty())
            {
                for (BluetoothGattDescriptor des : ds_listFw)
                {
                    if (!CLIENT_CHARACTERISTIC_CONFIG.equals(des.getUuid()))
                    {
                        continue;
                    }
                    // Each matching descriptor write is issued right after
                    // setCharacteristicNotification on the same worker thread, with no 10 ms gap
                    // between the two calls.
                    des.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(des);
                }
            }
        }
    }
}
