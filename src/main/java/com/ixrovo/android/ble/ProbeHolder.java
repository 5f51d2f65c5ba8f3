/*
 * Keeps the app-wide set of known probes in static state. ProbeData is held both in an ordered
 * list and in a map by serial number, alongside a set of serial numbers of disconnected probes and
 * a collapsed flag per serial. initFields creates the list and map lazily and runs through
 * getProbes and getProbeDataBySerial. Lookups by device address or by BluetoothGatt scan a copy of
 * the list and return the first match or null. removeAll resets the probes and the disconnected
 * set but leaves the collapsed flags.
 */
package com.ixrovo.android.ble;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.ixrovo.android.cmn.ProbeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProbeHolder {

	private static final String TAG = "ProbeHolder";
	private static final int CHECK_PROBE_RESPONSE_DELAY = 1500;
	/**
	 * probeList and probesBySerial are kept in step by addProbe, remove and removeAll.
	 */
	private static List<ProbeData> probeList;
	private static HashMap<String,ProbeData> probesBySerial;
	private static HashMap<String,Boolean> probesCollapsedStateBySerial;
	private static Set<String> disconnectedProbes = new HashSet<String>();

	public static ProbeData getProbe(String deviceAddress){
		List<ProbeData> probes = getProbes();
		for(ProbeData probe: probes){
			if(probe.getDeviceAddress().equals(deviceAddress)){
				return probe;
			}
		}
		return null;
	}


	public static void addProbe(ProbeData probe)
	{
		// getProbes also initialises the fields, so probeList and probesBySerial exist by the time
		// the probe is added below.
		List<ProbeData> probes=getProbes();
		for(ProbeData probeData: probes){
			// Duplicates are judged by ProbeData.equals; the map entry is then keyed by
			// getSerialNumber.
			if(probeData.equals(probe)){
				return;
			}
		}
		probeList.add(probe);
		probesBySerial.put(probe.getSerialNumber(),probe);
	}

	public static List<ProbeData> getProbes()
	{
		initFields();
		// Returns a copy, so callers can iterate over it or change it without touching the stored
		// list.
		List<ProbeData> probeDataList=new ArrayList<ProbeData>(probeList);
		return probeDataList;
	}


	private static void initFields() {
		if(probeList==null){
			probeList=new ArrayList<ProbeData>();
		}
		if(probesBySerial==null){
			probesBySerial=new HashMap<String, ProbeData>();
		}

	}


	public static ProbeData getProbeDataBySerial(String serialNumber) {
		initFields();
		return probesBySerial.get(serialNumber);
	}

	public static void removeAll() {
		probeList=new ArrayList<ProbeData>();
		probesBySerial=new HashMap<String, ProbeData>();
		disconnectedProbes.clear();
	}


	public static void remove(ProbeData probeData) {
		probeList.remove(probeData);
		Log.d(TAG,"Probe list after removing probe:"+getProbes().size());
		probesBySerial.remove(probeData.getSerialNumber());		
	}


	public static boolean hasProbe(ProbeData probeData) {
		return probeData!=null && probesBySerial.get(probeData.getSerialNumber())!=null;
	}

	public static boolean hasProbe(String serialnumber)
	{
		return serialnumber!=null && probesBySerial.get(serialnumber)!=null;
	}


	public static void clearDisconnectedProbes() {
		disconnectedProbes.clear();
	}


	public static int getDisconnectedProbesCount() {
		return disconnectedProbes.size();
	}


	public static void addDisconnectedProbe(String sn) {
		disconnectedProbes.add(sn);
	}


	public static boolean removeDisconnectedProbe(String sn) {
		// Reports whether the serial was present before removal; for example, the first call for a
		// serial returns true and a second call returns false.
		boolean hasProbe=disconnectedProbes.contains(sn);
		if(hasProbe){
			disconnectedProbes.remove(sn);
		}
		return hasProbe;
	}


	public static boolean isProbeCollapsedBySerial(String serialNumber)
	{
		if(probesCollapsedStateBySerial==null){
			probesCollapsedStateBySerial=new HashMap<String,Boolean>();
		}
		// An unknown serial is recorded as not collapsed and false is returned; later calls return
		// the stored flag.
		if(probesCollapsedStateBySerial.containsKey(serialNumber)){
			return probesCollapsedStateBySerial.get(serialNumber);
		}
		else{
			probesCollapsedStateBySerial.put(serialNumber, false);
		}
		return false;
	}


	public static void setIsProbeCollapsedBySerial(String serialNumber,
			boolean isCollapsed) {
		if(probesCollapsedStateBySerial==null){
			probesCollapsedStateBySerial=new HashMap<String,Boolean>();
		}
		probesCollapsedStateBySerial.put(serialNumber, isCollapsed);		
	}


	public static ProbeData getProbe(BluetoothGatt gatt){
		List<ProbeData> probes=getProbes();
		for(ProbeData pd:probes){
			// Probes without a gatt are skipped, and the match uses equals on the stored
			// BluetoothGatt.
			if(pd.getGatt()!= null && pd.getGatt().equals(gatt)){
				return pd;
			}
		}
		return null;
	}
}
