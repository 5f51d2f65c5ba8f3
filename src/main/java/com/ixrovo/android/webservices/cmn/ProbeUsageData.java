/*
 * Plain holder for one probe usage entry: a probe serial, an optional handle serial and a usage
 * time kept as a string. ProbeUsageAdapter and SendUsageRequest create it through the
 * three-argument constructor.
 */
package com.ixrovo.android.webservices.cmn;

import com.google.gson.annotations.SerializedName;

public class ProbeUsageData {
    @SerializedName("ProbeSN")
    private String probeSerial;
    @SerializedName("HandleSN")
    private String handleSerial;
    /**
     * Kept as text; SendUsageRequest fills it as yyyy-MM-dd'T'HH:mm:ss.SSS, and ProbeUsageAdapter
     * sends "NA" when it is null.
     */
    @SerializedName("DateOfUsage")
    private String timestamp;

    public ProbeUsageData(String probeSerial, String handleSerial, String timestamp) {
        this.probeSerial = probeSerial;
        this.handleSerial = handleSerial;
        this.timestamp = timestamp;
    }

    public String getProbeSerial() {
        return probeSerial;
    }

    public void setProbeSerial(String probeSerial) {
        this.probeSerial = probeSerial;
    }

    public String getHandleSerial() {
        return handleSerial;
    }

    public void setHandleSerial(String handleSerial) {
        this.handleSerial = handleSerial;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
