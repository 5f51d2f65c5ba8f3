/*
 * Takes a probe from a GATT connection through authentication, configuration and notification
 * setup to a ready state, as a chain of numbered steps. connect opens a new GATT client or reuses
 * the stored one on the BLE pool thread, and auth starts the chain at step 1. The callback
 * handlers onCharacteristicRead, onNotificationStatusChanged and onCharacteristicsWritten, plus
 * the acknowledgement switch, each map a reply from the probe to the next step number.
 * sendCommandWithRetry runs that step, stores it on the ProbeData, re-sends it every 5.5 s while
 * the probe is within 20 s of its connection start, and disconnects once that window has passed.
 * Database work on preferences, license limits, usage and the auto-connect list runs in background
 * tasks, two of which resume the chain when they finish. Every log entry is timestamped, goes into
 * one list shared by the connector, and is pushed to ProbeController.
 */
package com.ixrovo.android.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.ixrovo.android.TSIApplication;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ConnectedProbeConfigDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.DisplayAndLogSettingDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeUsageDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.StandardActualDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TargetSettingsDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.models.ConnectedProbeConfiguration;
import com.ixrovo.android.models.DisplayAndLogSetting;
import com.ixrovo.android.models.License;
import com.ixrovo.android.models.ProbeUsage;
import com.ixrovo.android.models.StandardActualSetting;
import com.ixrovo.android.models.TargetSettings;
import com.ixrovo.android.models.User;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.StandardActualUtils;
import com.ixrovo.android.utils.UserPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Decides which step comes next and runs the GATT subscriptions and passkey exchange itself. The
 * ProbeController performs the reads, writes and probe commands for the other steps.
 */
public class ProbeConnector
{
	private final static String TAG = ProbeConnector.class.getSimpleName();

	/**
	 * Delay before the current step is sent again if no reply has moved the chain on. Every step
	 * cancels the pending retry, so only the newest step is retried.
	 */
	private static final int CHECK_PROBE_RESPONSE_DELAY = 5500;
	/**
	 * Measured against the ProbeData connection start set in connect, not against
	 * connectionStartedMillis. Once this is exceeded, the next step call disconnects unless that
	 * step is 50.
	 */
	private static final int CONNECTION_TIMEOUT_MILLIS = 20000;
	private final Context context;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * One log for the whole connector, not one per probe. Each connect clears it, and both the
	 * clear and every append hold this instance's monitor.
	 */
	private ArrayList<String> connectionLog = new ArrayList<>();
	private ProbeController probeController;
	/**
	 * Base for the elapsed-ms prefix of log entries. Every connect resets it, so when probes
	 * connect together the offsets count from the latest connect.
	 */
	private long connectionStartedMillis;

	public ProbeConnector(Context context, ProbeController probeController)
	{
		this.context = context;
		this.probeController = probeController;
	}

	/**
	 * Fetches the BluetoothManager once and caches it, but reads the adapter again on every call.
	 * A false result leaves bluetoothAdapter null, so the next connect tries again.
	 */
	private boolean initialize()
	{
		if(bluetoothManager == null)
		{
			// Get a reference to BluetoothAdapter through BluetoothManager.
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager == null)
			{
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if(bluetoothAdapter == null)
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	public void connect(final ProbeData probe, final BluetoothGattCallback gattCallback)
	{
		// The work runs on the shared BLE pool thread, so connect returns at once and the outcome
		// arrives through gattCallback.
		GattUtils.bleTaskThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// An interrupted sleep is only logged, and connecting goes ahead.
					Thread.sleep(10);
				}
				catch(InterruptedException e)
				{
					Log.e(TAG, "Thread sleeping failed", e);
				}

				// The log time base and the probe's timeout base are both set here, so the 20 s
				// window checked in sendCommandWithRetry starts at this point. A last operation
				// index of 0 means no step has been sent yet.
				connectionStartedMillis = System.currentTimeMillis();
				synchronized(ProbeConnector.this)
				{
					connectionLog.clear();
				}
				addToConnectionLog(probe, "Connection started");
				probe.setConnectionStartMillis(System.currentTimeMillis());
				probe.setLastOperationIndex(0);

				Log.d(TAG, "connect: Is on main thread:" + (Looper.myLooper() == Looper.getMainLooper()));

				// initialize runs only while no adapter is cached. If it fails, the attempt ends
				// with a log entry and connectGatt is never called, so gattCallback gets nothing.
				if(bluetoothAdapter == null && !initialize())
				{
					addToConnectionLog(probe, probe.getDeviceAlias() + " BluetoothAdapter not initialized or unspecified address.");
					return;
				}

				// Previously connected device.  Try to reconnect.
				if(probe.getDeviceAddress() != null && probe.getGatt() != null)
				{
					// Reuse needs both a stored address and a GATT object. connect() is called on
					// the existing client and no new one is opened.
					addToConnectionLog(probe, probe.getDeviceAlias() + " Trying to use an existing bluetoothGatt for connection.");
					probe.getGatt().connect();
				}
				else
				{
					// Reached when the address or the stored GATT is missing. The new
					// BluetoothGatt replaces whatever client the probe held before.
					final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(probe.getDeviceAddress());
					if(device == null)
					{
						addToConnectionLog(probe, probe.getDeviceAlias() + " Device not found.  Unable to connect.");
						return;
					}
					// We want to directly connect to the device, so we are setting the autoConnect parameter to false.
					probe.setGatt(device.connectGatt(context, false, gattCallback));
					addToConnectionLog(probe, probe.getDeviceAlias() + " Trying to create a new connection. Gatt:" + probe.getGatt());
				}
			}
		});
	}

	/**
	 * Each entry is prefixed with the ms elapsed since the last connect, so an entry written 1234
	 * ms after connect reads "1234ms: text". The whole list is handed to probeController after
	 * each append, while the monitor is still held.
	 */
	synchronized private void addToConnectionLog(ProbeData probe, String text)
	{
		long elapsedMillis = System.currentTimeMillis() - connectionStartedMillis;
		String logMessage = String.format("%dms: %s", elapsedMillis, text);
		connectionLog.add(logMessage);
		Log.v(TAG, logMessage);

		probeController.updateAllLogs(probe, connectionLog);
	}

	/**
	 * Routes each read result by its characteristic UUID. Most branches end by issuing the next
	 * step, the status branch only parses, and unknown UUIDs are only logged.
	 */
	public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, ProbeData probe)
	{
		Log.d(TAG, "onCharacteristicRead: Is on main thread:" + (Looper.myLooper() == Looper.getMainLooper()));

		String characteristicUUID = characteristic.getUuid().toString();
		Log.d(TAG, probe.getDeviceAlias() + " onCharacteristicRead:" + characteristicUUID);

		// This is the passkey characteristic handler.  Use this to write auth.
		if("9b28ff08-1dfe-11e4-9f07-b2227cce2b54".equals(characteristicUUID))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + "Received PASS_KEY");
			// The raw passkey is stored on the probe because step 3 reads it back from there, both
			// on the first send and on every retry.
			byte[] passkey = characteristic.getValue();
			addToConnectionLog(probe, probe.getDeviceAlias() + " Passkey length:" + passkey.length);
			MeasurementUtils.printBytes(passkey);
			probe.setPasskey(passkey);
			sendCommandWithRetry(probe, 3);
		}
		else if("9b28e61c-1dfe-11e4-9f07-b2227cce2b54".equals(characteristicUUID))
		{
			byte[] ackData = characteristic.getValue();
			// An empty value carries no response code, so it is skipped instead of reading byte 0.
			if(ackData.length > 0)
			{
				onAcknowledgementReceived(probe, ackData);
			}
		}
		else if("d560b5e3-8562-4658-bdd1-4e0c13a1f683".equals(characteristicUUID))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + "UoM read");
			MeasurementUtils.parseUnits(characteristic.getValue(), probe);
			// This characteristic is read twice per connection. With hasUoM false the first read
			// writes the units (step 6), and the write callback reads them again. The second read
			// clears the flag and moves on to step 7, so the next connection starts over.
			if(!probe.hasUoM())
			{
				probe.setHasUoM(true);
				addToConnectionLog(probe, probe.getDeviceAlias() + " writing UoM");
				sendCommandWithRetry(probe, 6);
			}
			else
			{
				probe.setHasUoM(false);
				addToConnectionLog(probe, probe.getDeviceAlias() + " requesting probe cal date");
				sendCommandWithRetry(probe, 7);
			}
		}
		else if("9b290a98-1dfe-11e4-9f07-b2227cce2b54".equals(characteristicUUID))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + " probe configuration read");
			MeasurementUtils.parseConfig(characteristic.getValue(), probe);

			// Handled in two passes, like the units. The first read writes the configuration (step
			// 15), the write callback re-reads it (step 16), and that second read moves on to the
			// advanced configuration (step 17).
			if(!probe.hasProbeConfig())
			{
				sendCommandWithRetry(probe, 15);
				probe.setHasProbeConfig(true);
			}
			else
			{
				sendCommandWithRetry(probe, 17);
			}
			// The advanced flag is cleared every time, so the advanced read that follows always
			// starts in its first pass.
			probe.setHasAdvancedProbeConfig(false);
		}
		else if("6ff97984-c6d7-43a4-87eb-43a99589f4be".equals(characteristicUUID))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + " advanced probe configuration read");
			// First pass: a null parse result leads to writing a default (step 18), whose write
			// callback reads again. Otherwise the user settings are applied in the background and
			// written as step 19. The second pass comes after that write: it only parses, enables
			// status notifications (step 20) and clears the flag.
			if(!probe.hasAdvancedProbeConfig())
			{
				addToConnectionLog(probe, probe.getDeviceAlias() + " advanced probe configure read");
				if(MeasurementUtils.parseAdvancedConfig(characteristic.getValue(), probe) == null)
				{
					addToConnectionLog(probe, probe.getDeviceAlias() + " No advanced probe configuration, writing default one");
					sendCommandWithRetry(probe, 18);
				}
				else
				{
					addToConnectionLog(probe, probe.getDeviceAlias() + " Advanced probe configure read, applying user settings");
					probe.setHasAdvancedProbeConfig(true);
					loadFromDb(probe);
				}
			}
			else
			{
				addToConnectionLog(probe, probe.getDeviceAlias() + " advanced probe configure read, enabling status indication");
				MeasurementUtils.parseAdvancedConfig(characteristic.getValue(), probe);
				sendCommandWithRetry(probe, 20);
				probe.setHasAdvancedProbeConfig(false);
			}
		}
		else if("02862347-c958-4c38-aabb-d2db7e3be344".equals(characteristicUUID))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + " BLE_PROBE_STATUS read");
			MeasurementUtils.parseProbeStatus(characteristic.getValue(), probe);
		}
		else
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + " Not handled service:" + characteristicUUID);
		}
	}

	/**
	 * Byte 0 selects the reply. Most codes move on to a fixed next step, while -94 continues
	 * through a background load. The three storage-card codes only set flags.
	 */
	private void onAcknowledgementReceived(ProbeData probe, byte[] ackData)
	{
		Log.d(TAG, "onAcknowledgementReceived: Is on main thread:" + (Looper.myLooper() == Looper.getMainLooper()));

		byte response = ackData[0]; // 0th byte contains the response code.
		// %h formats the boxed byte's hashCode, which is its int value, so -127 is logged as
		// ffffff81.
		Log.d(TAG, String.format("Acknowledgment %h", response));

		switch(response)
		{
			// Java bytes are signed, so the codes are matched as negative values. This reply marks
			// the probe connected and jumps to step 50, which ends the chain.
			case -127:
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: BYTE_START_MEASUREMENT_ACK");
				probe.setConnectionStatus(1);
				sendCommandWithRetry(probe, 50);
				break;
			case -122:
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: BYTE_GET_UOM_ACK");
				sendCommandWithRetry(probe, 5);
				break;
			case -91:
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: BYTE_TIMESTAMP_ACK");
				sendCommandWithRetry(probe, 12);
				break;
			case -99:
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: BYTE_REQ_HANDLE_CAL_DATE_ACK");
				// A null date leaves the stored handle date unchanged, and the chain moves on
				// either way.
				Date calibrationDate = MeasurementUtils.parseDateFromProbe(ackData);
				if(calibrationDate != null)
				{
					probe.setProbeHandleCalibrationDateMillis(calibrationDate.getTime());
				}
				sendCommandWithRetry(probe, 10);
				break;
			case -97:
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: BYTE_REQ_HANDLE_MN_ACK");
				// new String decodes the whole array with the platform default charset, and
				// substring(1) drops the code byte. The serial number below is also trimmed; this
				// model number is not.
				probe.setHandleModelNumber(new String(ackData).substring(1));
				sendCommandWithRetry(probe, 11);
				break;
			case -98:
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: BYTE_REQ_HANDLE_SN_ACK");
				probe.setHandleSerialNumber(new String(ackData).substring(1).trim());
				sendCommandWithRetry(probe, 9);
				break;
			case -100:
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: BYTE_REQ_PROBE_CAL_DATE_ACK");
				calibrationDate = MeasurementUtils.parseDateFromProbe(ackData);
				if(calibrationDate != null)
				{
					probe.setProbeTipCalibrationDateMillis(calibrationDate.getTime());
				}
				sendCommandWithRetry(probe, 8);
				break;

			// Passkey acknowledgment received.
			case -94:
				// The next step (4) is not sent here. It is sent from the background task's
				// onPostExecute, after the stored preferences are loaded.
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: passkey acknowledgment received");
				loadProbeDataFromDB(probe);
				break;
			// These three codes set only the card flags and send no further step, so the retry
			// timer for the last step sent stays armed.
			case -30:
				Log.d(TAG, "SD card no log");
				probe.setSdCardCorrupted(false);
				probe.setHasDataOnSdCard(false);
				break;
			case -107:
				Log.d(TAG, "SD card has log");
				probe.setSdCardCorrupted(false);
				probe.setHasDataOnSdCard(true);
				break;
			case -29:
				Log.d(TAG, "SD card corrupted");
				probe.setSdCardCorrupted(true);
				break;
			case -108:
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: BYTE_PROBE_LANGUAGE_ACK");
				Log.e(TAG, " broadcastUpdate: BYTE_PROBE_LANGUAGE_ACK");
				sendCommandWithRetry(probe, 22);
				break;
			// -108 and -86 both move on to step 22; only the log text differs.
			case -86:
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: BYTE_PROBE_LANGUAGE_NOT_SUPPORTED_ACK");
				Log.e(TAG, " broadcastUpdate: BYTE_PROBE_LANGUAGE_NOT_SUPPORTED_ACK");
				sendCommandWithRetry(probe, 22);
				break;
			case -119:
				// Clearing the flag makes the step 16 re-read count as a first pass, so the
				// configuration is written again before the advanced read.
				addToConnectionLog(probe, probe.getDeviceAlias() + " broadcastUpdate: BYTE_PROBE_CONFIGURE_ACK");
				probe.setHasProbeConfig(false);
				sendCommandWithRetry(probe, 16);
				break;
			default:
				addToConnectionLog(probe, probe.getDeviceAlias() + " Not handled Connection acknowledgement:" + response);
		}
	}

	/**
	 * Called when a notification subscription takes effect, and the UUID shows which step was
	 * confirmed. Other UUIDs are ignored without a log entry.
	 */
	public void onNotificationStatusChanged(BluetoothGattCharacteristic characteristic, ProbeData probe)
	{
		Log.d(TAG, "onNotificationStatusChanged: Is on main thread:" + (Looper.myLooper() == Looper.getMainLooper()));

		if(characteristic.getUuid().toString().equals("9b28e61c-1dfe-11e4-9f07-b2227cce2b54"))
		{
			// Confirmation of the step 1 subscription moves on to reading the passkey (step 2).
			sendCommandWithRetry(probe, 2);
		}
		else if(characteristic.getUuid().toString().equals("bddd4e86-3214-4a73-ba6b-38eb2e9e4d94"))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + " 11-1 BLE_MEASUREMENT descriptor written");
			sendCommandWithRetry(probe, 13);
		}
		else if(characteristic.getUuid().toString().equals("e6de4b4b-8ce7-4bb2-8a48-2f2b2dd3b57f"))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + " 11-2 BLE_MEASUREMENT 2 descriptor written");
			sendCommandWithRetry(probe, 14);
		}
		else if(characteristic.getUuid().toString().equals("02862347-c958-4c38-aabb-d2db7e3be344"))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + " 15 BLE_PROBE_STATUS descriptor written");
			// The status subscription (step 20) is followed by sending the language package bytes
			// (step 23).
			sendCommandWithRetry(probe, 23);
		}
	}

	/**
	 * Each write confirmation triggers a read-back of what was written, and the read handler
	 * treats that read as the second pass.
	 */
	public void onCharacteristicsWritten(BluetoothGattCharacteristic characteristic, ProbeData probe)
	{
		Log.d(TAG, "onCharacteristicsWritten: Is on main thread:" + (Looper.myLooper() == Looper.getMainLooper()));

		if(characteristic.getUuid().toString().equals("d560b5e3-8562-4658-bdd1-4e0c13a1f683"))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + " CharacteristicsWritten BLE_UNIT_MEASUREMENT WRITTEN");
			// The read-back is called directly rather than as a step, so the last operation index
			// stays 6 and a retry from here would write the units again.
			probeController.readUnitOfMeasurement(probe);
		}
		else if(characteristic.getUuid().toString().equals("6ff97984-c6d7-43a4-87eb-43a99589f4be"))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + " CharacteristicsWritten BLE_ADVANCED_PROBE_CONFIGURE WRITTEN");
			sendCommandWithRetry(probe, 17);
		}
		else if(characteristic.getUuid().toString().equals("9b290a98-1dfe-11e4-9f07-b2227cce2b54"))
		{
			addToConnectionLog(probe, probe.getDeviceAlias() + " CharacteristicsWritten BLE_PROBE_CONFIGURE WRITTEN");
			sendCommandWithRetry(probe, 16);
		}
	}

	/**
	 * Runs the connection step with the given index and schedules a retry of the last step
	 * until the connection has finished or timed out.
	 */
	@SuppressLint("DefaultLocale")
	private void sendCommandWithRetry(final ProbeData probe, int statusType)
	{
		// Stored before the command runs, so the retry timer and the timeout check below act on
		// this step.
		probe.setLastOperationIndex(statusType);
		addToConnectionLog(probe, String.format("Command is being sent to probe %s: %d", probe.getDeviceAlias(), statusType));

		// Each number maps to one action, and callers choose the number from the reply they
		// received; for example, ack -122 leads to 5, a units read.
		switch(statusType)
		{
			case 1:
				enableAcknowledgementNotifications(probe, true);
				break;
			case 2:
				readPassKey(probe);
				break;
			case 3:
				sendPasskey(probe.getGatt(), probe.getPasskey());
				break;
			case 4:
				probeController.sendProbeCommunication(probe, (byte) 6);
				break;
			case 5:
				probeController.readUnitOfMeasurement(probe);
				break;
			case 6:
				probeController.writeUnitsOfMeasurement(probe);
				break;
			case 7:
				probeController.sendProbeCommunication(probe, (byte) 28);
				break;
			case 8:
				probeController.sendProbeCommunication(probe, (byte) 30);
				break;
			case 9:
				probeController.sendProbeCommunication(probe, (byte) 29);
				break;
			case 10:
				probeController.sendProbeCommunication(probe, (byte) 31);
				break;
			case 11:
				probeController.writeTimestamp(probe);
				break;
			case 12:
				enableMeasurementNotification1(probe, true);
				break;
			case 13:
				enableMeasurementNotification2(probe, true);
				break;
			case 14:
				probeController.sendProbeCommunication(probe, (byte) 9);
				break;
			case 15:
				probeController.writeProbeConfiguration(probe);
				break;
			case 16:
				probeController.readProbeConfiguration(probe);
				break;
			case 17:
				probeController.readAdvancedProbeConfiguration(probe);
				break;
			case 18:
				probeController.writeDefaultAdvancedProbeConfiguration(probe);
				break;
			case 19:
				probeController.writeAdvancedProbeConfiguration(probe);
				break;
			case 20:
				enableBatteryNotification(probe, true);
				break;
			case 21:
				probeController.sendProbeCommunication(probe, (byte) 21);
				break;
			case 22:
				probeController.sendProbeCommunication(probe, (byte) 1);
				break;
			case 23:
				// The language package is loaded from the context on every send, retries included.
				byte[] firmwarePackage = MeasurementUtils.getProbeLanguagePackageBytes(context);
				probeController.sendProbeCommunication(probe, firmwarePackage);
				break;
			// Final step: adds the probe to the auto-connect list, resets the attempt count,
			// notifies the controller, records usage, then sends command 21. Step 50 is exempt
			// from both the retry and the timeout below.
			case 50:
				addToConnectionLog(probe, "Last command completed, probe is ready!");
				addToAutoConnectList(probe);
				probe.setConnectionStatus(1);
				probe.setConnectionAttempts(0);
				probeController.updateAllProbeConnected(probe);
				saveProbeUsageToDB(probe);
				probeController.sendProbeCommunication(probe, (byte) 21);
				break;
		}

		// The pending retry from the previous step is cancelled first, so only the newest step
		// keeps a retry.
		probe.getConnectionTimer().cancel();
		probe.setConnectionTimer(null);

		// Example: a step sent 17000 ms after connect is inside 20000, so a retry is scheduled for
		// 22500 ms. That retry re-sends the step first, then finds 22500 ≥ 20000 and disconnects.
		if(System.currentTimeMillis() - probe.getConnectionStartMillis() < CONNECTION_TIMEOUT_MILLIS)
		{
			if(probe.getLastOperationIndex() != 50 && probe.getLastOperationIndex() != -1)
			{
				// The Timer uses a daemon thread, and the retry runs on that timer thread rather
				// than on the BLE pool.
				probe.setConnectionTimer(new Timer(true));
				probe.getConnectionTimer().schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						addToConnectionLog(probe, "RETRYING COMMAND " + probe.getLastOperationIndex());
						sendCommandWithRetry(probe, probe.getLastOperationIndex());
					}
				}, CHECK_PROBE_RESPONSE_DELAY);
			}
		}
		else
		{
			// Step 50 is spared, so its command still goes out after the window without a
			// disconnect.
			if(probe.getLastOperationIndex() != 50)
			{
				addToConnectionLog(probe, probe.getDeviceAlias() + " has timed out while connecting");
				probeController.disconnect(probe, false, true);
			}
		}
	}

	/**
	 * Starts the chain. The GATT client must already be set on the probe, since step 1 calls
	 * probe.getGatt().
	 */
	public void auth(ProbeData probe)
	{
		addToConnectionLog(probe, "Authenticating...");
		sendCommandWithRetry(probe, 1);
	}

	/**
	 * Returns true once the write has been handed to GattUtils, not once the probe accepts it. A
	 * null BlowFish result writes nothing and returns false. Step 3 ignores this result, so any
	 * retry comes from the timer.
	 */
	public boolean sendPasskey(BluetoothGatt gatt, byte[] passkeyData)
	{
		boolean result = false;
		final byte[] message = BlowFish.blowfish(passkeyData);

		if(message != null)
		{
			GattUtils.writeCharacteristic(gatt, UUID.fromString("9b28fd1e-1dfe-11e4-9f07-b2227cce2b54"), UUID.fromString("9b28ff08-1dfe-11e4-9f07-b2227cce2b54"), message);
			result = true;
		}
		return result;
	}

	/**
	 * Keeps the stored probe list within the license limit. A probe that already has an entry is
	 * left as it is. Otherwise at most one entry is evicted: the
	 * first in sort order that is neither currently held nor the probe being added. If every entry
	 * is excluded, nothing is deleted and the list grows past the limit. Example: limit 3 with 3
	 * stored gives one eviction and one insert, so 3 remain.
	 */
	private void addToAutoConnectList(final ProbeData probe)
	{
		new AutoAsyncTask(true)
		{
			@Override
			protected Void doInBackground(Void... objects)
			{
				LicenseDatabaseAdapter licenseDatabaseAdapter = new LicenseDatabaseAdapter(context);
				// The limit comes from the logged-in user's license type and caps the list below.
				License license = licenseDatabaseAdapter.getLicenseTypeByType(UserPrefs.getLoggedInUser(context).getLicenseTypeId());
				int maxConnectedProbes = license.getMaxConnectedProbes();

				AssociatedProbeDatabaseAdapter associatedProbeDatabaseAdapter = new AssociatedProbeDatabaseAdapter(context);
				// A probe already in the list keeps its entry, so reconnecting adds no duplicate.
				if(!associatedProbeDatabaseAdapter.findBySerial(probe.getSerialNumber()).isEmpty())
				{
					return null;
				}
				List<AssociatedProbe> probeList = associatedProbeDatabaseAdapter.findAll(null);

				// Which entry gets evicted depends on AssociatedProbe's natural ordering.
				Collections.sort(probeList);

				// Example with limit 0 and an empty list: 0 >= 0 holds, but the loop finds nothing
				// to delete, so after the insert the list holds one entry.
				if(probeList.size() >= maxConnectedProbes)
				{
					//if the probe cap has been reached, remove the first probe in sort order,
					//except for probes that are currently connected and the probe being added
					for(int i = 0; i < probeList.size(); i++)
					{
						if(!ProbeHolder.hasProbe(probeList.get(i).getSerial()) && !probe.getSerialNumber().equals(probeList.get(i).getSerial()))
						{
							associatedProbeDatabaseAdapter.delete(probeList.get(i).getId());
							break;
						}
					}
				}

				AssociatedProbe associatedProbe = new AssociatedProbe();
				associatedProbe.setSerial(probe.getSerialNumber());
				associatedProbe.setAlias(probe.getDeviceAlias());
				associatedProbe.setTimeAddedMillis(System.currentTimeMillis());

				// Inserted for a probe not yet in the list, whether or not an eviction happened.
				associatedProbeDatabaseAdapter.insert(associatedProbe);
				return null;
			}
		};
	}

	/**
	 * The license checks and standard/actual settings are applied in doInBackground. Step 19,
	 * which writes the advanced configuration, is sent only from onPostExecute, so that write
	 * follows them.
	 */
	private void loadFromDb(final ProbeData probe)
	{
		new AutoAsyncTask(true)
		{
			@Override
			protected Void doInBackground(Void... objects)
			{
				//1st: reset settings the active license doesn't allow
				enforceLicenseRestrictions(probe);
				// Reads the user's standard/actual setting into the probe after the license checks
				// have settled the primary position.
				applyStandardActualFromDB(probe);

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				super.onPostExecute(aVoid);
				sendCommandWithRetry(probe, 19);
			}
		};
	}

	/**
	 * Loads or creates the stored per-probe configuration and the logged-in user's target
	 * settings, then fills in the probe's primary position and targets. Step 4 follows from
	 * onPostExecute.
	 */
	private void loadProbeDataFromDB(final ProbeData probe)
	{
		new AutoAsyncTask(true)
		{
			@Override
			protected Void doInBackground(Void... objects)
			{
				addToConnectionLog(probe, "Loading probe preferences from database");
				ConnectedProbeConfiguration connectedProbeConfiguration;
				ConnectedProbeConfigDatabaseAdapter connectedProbeConfigDatabaseAdapter = new ConnectedProbeConfigDatabaseAdapter(context);
				connectedProbeConfiguration = connectedProbeConfigDatabaseAdapter.findBySerial(probe.getSerialNumber());
				if(connectedProbeConfiguration == null)
				{
					// A missing configuration is built from defaults and inserted, so the next
					// connection finds it. Target settings below get the same treatment.
					connectedProbeConfiguration = MeasurementUtils.buildDefaultConnectedProbeConfiguration(probe);
					connectedProbeConfigDatabaseAdapter.insert(connectedProbeConfiguration);
				}

				//get the logged in user id
				int userID = UserPrefs.getLoggedInUser(context).getId();

				//get the target settings from the db
				TargetSettingsDatabaseAdapter targetSettingsDatabaseAdapter = new TargetSettingsDatabaseAdapter(context);
				// The lookup key is serial, user and primary measurement type, so each type keeps
				// its own targets.
				TargetSettings targetSettings = targetSettingsDatabaseAdapter.findBySerialAndMeasurementType(connectedProbeConfiguration.getSerial(), userID, connectedProbeConfiguration.getPrimaryMeasurementType());

				if(targetSettings == null)
				{
					targetSettings = MeasurementUtils.buildDefaultTargetSettingsConfiguration(userID, connectedProbeConfiguration);
					targetSettingsDatabaseAdapter.insert(targetSettings);
				}

				//set the probes primary measurement position
				probe.setPrimaryMeasurementPosition(ProbeMeasurementUnit.getMeasurementTypePositionByModel((byte) connectedProbeConfiguration.getPrimaryMeasurementType(), probe.getModel()));
				// The primary position set just before may be replaced later by
				// enforceLicenseRestrictions, if the license forces a different type.
				probe.setTargetConfiguration(MeasurementUtils.getTargetConfiguration(targetSettings));
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				super.onPostExecute(aVoid);
				addToConnectionLog(probe, probe.getDeviceAlias() + " 3 Enabling UoM");
				sendCommandWithRetry(probe, 4);
			}
		};
	}

	/**
	 * A null user changes nothing. A missing setting is replaced by a default built for the user,
	 * which is used without being inserted.
	 */
	private void applyStandardActualFromDB(ProbeData probe)
	{
		User user = UserPrefs.getLoggedInUser(context);
		StandardActualDatabaseAdapter standardActualDatabaseAdapter;
		StandardActualSetting standardActualSetting;

		if(user != null)
		{
			int userId = user.getId();

			standardActualDatabaseAdapter = new StandardActualDatabaseAdapter(context);
			standardActualSetting = standardActualDatabaseAdapter.findByUserId(userId);
			if(standardActualSetting == null)
			{
				standardActualSetting = StandardActualUtils.buildDefaultStandardActualSetting(userId);
			}

			probe.setIsActual(standardActualSetting.isActual());
			probe.setUserTemperature((float) standardActualSetting.getTemperature());
		}
	}

	/**
	 * Rewrites the stored primary type and display settings so that types the active license
	 * disallows are not used. Types 8 and 9 depend on getDisplayFlowCalc, and 6 and 7 on
	 * getDisplayDewPointWBT. A missing configuration is first created with the model's default
	 * type.
	 */
	private void enforceLicenseRestrictions(ProbeData probeData)
	{
		ConnectedProbeConfigDatabaseAdapter connectedProbeConfigDatabaseAdapter = new ConnectedProbeConfigDatabaseAdapter(context);
		ConnectedProbeConfiguration connectedProbeConfiguration = connectedProbeConfigDatabaseAdapter.findBySerial(probeData.getSerialNumber());
		if(connectedProbeConfiguration == null)
		{
			connectedProbeConfiguration = new ConnectedProbeConfiguration();
			connectedProbeConfiguration.setSerial(probeData.getSerialNumber());

			int defaultType = MeasurementUtils.getDefaultPrimaryMeasurementType(probeData.getModel());
			connectedProbeConfiguration.setPrimaryMeasurementType(defaultType);
			connectedProbeConfigDatabaseAdapter.insert(connectedProbeConfiguration);
		}

		// Read once before both checks. The two type pairs don't overlap, so at most one reset
		// applies. Example: type 8 without flow calc is reset to the model default and saved.
		int selectedPrimaryType = connectedProbeConfiguration.getPrimaryMeasurementType();

		if(!UserPrefs.getActiveLicense(context).getDisplayFlowCalc() && (selectedPrimaryType == 8 || selectedPrimaryType == 9))
		{
			connectedProbeConfiguration.setPrimaryMeasurementType(MeasurementUtils.getDefaultPrimaryMeasurementType(probeData.getModel()));
			connectedProbeConfigDatabaseAdapter.update(connectedProbeConfiguration);
		}

		if(!UserPrefs.getActiveLicense(context).getDisplayDewPointWBT() && (selectedPrimaryType == 6 || selectedPrimaryType == 7))
		{
			connectedProbeConfiguration.setPrimaryMeasurementType(MeasurementUtils.getDefaultPrimaryMeasurementType(probeData.getModel()));
			connectedProbeConfigDatabaseAdapter.update(connectedProbeConfiguration);
		}

		DisplayAndLogSettingDatabaseAdapter displayAndLogSettingDatabaseAdapter = new DisplayAndLogSettingDatabaseAdapter(context);
		// Stored display settings for the gated types are set to 1 whether or not that type was
		// the primary one. Settings that are not found are skipped.
		if(!UserPrefs.getActiveLicense(context).getDisplayFlowCalc())
		{
			DisplayAndLogSetting displayLoggingSettingFlow = displayAndLogSettingDatabaseAdapter.findMeasurementSetting(connectedProbeConfiguration.getSerial(), 8);
			DisplayAndLogSetting displayLoggingSettingPitotFlow = displayAndLogSettingDatabaseAdapter.findMeasurementSetting(connectedProbeConfiguration.getSerial(), 9);

			if(displayLoggingSettingFlow != null)
			{
				displayLoggingSettingFlow.setDisplayLogging(1);
				displayAndLogSettingDatabaseAdapter.update(displayLoggingSettingFlow);
			}

			if(displayLoggingSettingPitotFlow != null)
			{
				displayLoggingSettingPitotFlow.setDisplayLogging(1);
				displayAndLogSettingDatabaseAdapter.update(displayLoggingSettingPitotFlow);
			}
		}
		if(!UserPrefs.getActiveLicense(context).getDisplayDewPointWBT())
		{
			DisplayAndLogSetting displayLoggingSettingDewPoint = displayAndLogSettingDatabaseAdapter.findMeasurementSetting(connectedProbeConfiguration.getSerial(), 6);
			DisplayAndLogSetting displayLoggingSettingWetBulb = displayAndLogSettingDatabaseAdapter.findMeasurementSetting(connectedProbeConfiguration.getSerial(), 7);

			if(displayLoggingSettingDewPoint != null)
			{
				displayLoggingSettingDewPoint.setDisplayLogging(1);
				displayAndLogSettingDatabaseAdapter.update(displayLoggingSettingDewPoint);
			}

			if(displayLoggingSettingWetBulb != null)
			{
				displayLoggingSettingWetBulb.setDisplayLogging(1);
				displayAndLogSettingDatabaseAdapter.update(displayLoggingSettingWetBulb);
			}
		}

		// The position is taken from the type after any reset, so a reset takes effect on the
		// probe at once.
		probeData.setPrimaryMeasurementPosition(ProbeMeasurementUnit.getMeasurementTypePositionByModel((byte) connectedProbeConfiguration.getPrimaryMeasurementType(), probeData.getModel()));
	}

	/**
	 * Step 1. Completion is signalled through onNotificationStatusChanged, which sends step 2.
	 */
	private void enableAcknowledgementNotifications(ProbeData probe, final boolean enable)
	{
		addToConnectionLog(probe, probe.getDeviceAlias() + " Enabling ACK notifications, waiting for descriptor callback");
		GattUtils.setCharacteristicNotification(probe.getGatt(), UUID.fromString("9b28f1a2-1dfe-11e4-9f07-b2227cce2b54"), UUID.fromString("9b28e61c-1dfe-11e4-9f07-b2227cce2b54"), enable);
	}

	/**
	 * Step 12. Its confirmation leads to step 13.
	 */
	public void enableMeasurementNotification1(ProbeData probe, final boolean enable)
	{
		GattUtils.setCharacteristicNotification(probe.getGatt(), UUID.fromString("4febfbbd-f40d-45cd-a7b2-4b3787107911"), UUID.fromString("bddd4e86-3214-4a73-ba6b-38eb2e9e4d94"), enable);
	}

	/**
	 * Step 13. Its confirmation leads to step 14.
	 */
	public void enableMeasurementNotification2(ProbeData probe, boolean enable)
	{
		GattUtils.setCharacteristicNotification(probe.getGatt(), UUID.fromString("4febfbbd-f40d-45cd-a7b2-4b3787107911"), UUID.fromString("e6de4b4b-8ce7-4bb2-8a48-2f2b2dd3b57f"), enable);
	}

	/**
	 * Step 20. Its confirmation leads to step 23.
	 */
	private void enableBatteryNotification(ProbeData probe, final boolean enable)
	{
		GattUtils.setCharacteristicNotification(probe.getGatt(), UUID.fromString("a49afed3-33d8-4091-8b28-068780586696"), UUID.fromString("02862347-c958-4c38-aabb-d2db7e3be344"), enable);
	}

	/**
	 * Step 2. The result arrives in onCharacteristicRead, which stores it and sends it back as
	 * step 3.
	 */
	private void readPassKey(ProbeData probe)
	{
		GattUtils.readCharacteristic(probe.getGatt(), UUID.fromString("9b28fd1e-1dfe-11e4-9f07-b2227cce2b54"), UUID.fromString("9b28ff08-1dfe-11e4-9f07-b2227cce2b54"));
	}

	/**
	 * Discovers services of the connected device.
	 */
	public void discoverServices(final ProbeData probe)
	{
		GattUtils.bleTaskThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(10);
				}
				catch(InterruptedException e)
				{
					Log.e(TAG, "Thread sleeping failed", e);
				}

				addToConnectionLog(probe, "Probe is connected, discovering services.");
				// Without a GATT client there is nothing to discover, so the probe is disconnected
				// instead.
				if(probe.getGatt() != null)
				{
					probe.getGatt().discoverServices();
				}
				else
				{
					probeController.disconnect(probe, true, false);
				}
			}
		});
	}

	/**
	 * Only adds a log entry. No timer or flag is touched here, so a pending retry stays scheduled.
	 */
	public void onProbeDisconnected(ProbeData probe)
	{
		addToConnectionLog(probe, "Probe was disconnected.");
	}

	/**
	 * Static, so it reaches the database through TSIApplication.getInstance() rather than the
	 * connector's context. One usage row, pairing the handle and probe serials, is inserted each
	 * time step 50 runs.
	 */
	@SuppressLint("StaticFieldLeak")
	private static void saveProbeUsageToDB(final ProbeData probe)
	{
		new AutoAsyncTask(true)
		{
			@Override
			protected Void doInBackground(Void... objects)
			{
				ProbeUsage probeUsage = new ProbeUsage();

				probeUsage.setHandleSerial(probe.getHandleSerialNumber());
				probeUsage.setProbeSerial(probe.getSerialNumber());
				probeUsage.setTimeAddedMillis(System.currentTimeMillis());

				new ProbeUsageDatabaseAdapter(TSIApplication.getInstance()).insert(probeUsage);

				return null;
			}
		};
	}
}
