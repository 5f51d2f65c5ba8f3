/*
 * Builds the usage upload body: a device id plus one ProbeUsageData for each ProbeUsage, converted
 * once in the constructor. Each entry's millisecond time becomes a text timestamp, and empty
 * handle serials become null.
 */
package com.ixrovo.android.webservices.cmn;

import com.google.gson.annotations.SerializedName;
import com.ixrovo.android.models.ProbeUsage;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SendUsageRequest implements Serializable {
    @SerializedName("DeviceGuid")
    private String deviceGuid;
    @SerializedName("ProbeList")
    private List<ProbeUsageData> probeUsageList;

    public SendUsageRequest(String deviceGuid, List<ProbeUsage> probeUsageList) {
        this.deviceGuid = deviceGuid;
        this.probeUsageList = getRequestData(probeUsageList);
    }

    private List<ProbeUsageData> getRequestData(List<ProbeUsage> probeUsageList) {
        List<ProbeUsageData> usageData = new ArrayList<>();

        for (ProbeUsage usage : probeUsageList) {
            Date date = new Date(usage.getTimeAddedMillis());
            // Formatted in the device's default time zone with no offset in the text; for example,
            // 0 ms formatted in UTC becomes 1970-01-01T00:00:00.000.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(date);

            // Empty handle serials are stored as null, so such an entry looks the same as one with
            // no handle.
            String handle = (usage.getHandleSerial() != null && !usage.getHandleSerial().equals("")) ? usage.getHandleSerial() : null;
            ProbeUsageData probeUsageData = new ProbeUsageData(usage.getProbeSerial(), handle, timestamp);
            usageData.add(probeUsageData);
        }
        return usageData;
    }
}
