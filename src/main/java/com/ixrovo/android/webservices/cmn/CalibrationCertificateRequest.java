/*
 * Holds the four values of a calibration certificate request. The SerializedName keys match the
 * ones CertificateTypeAdapter writes and reads, and the class implements Serializable.
 */
package com.ixrovo.android.webservices.cmn;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CalibrationCertificateRequest implements Serializable {
    @SerializedName("ProbeSN")
    private String probeSerialNumber;
    /**
     * May be null or empty; CertificateTypeAdapter leaves HandleSN out of the JSON in both cases.
     */
    @SerializedName("HandleSN")
    private String handleSerialNumber;
    @SerializedName("Email")
    private String email;
    /**
     * 0 is treated as unset: CertificateTypeAdapter writes 1033 in its place.
     */
    @SerializedName("LanguagePreference")
    private int languageCode;

    /**
     * Argument order is probe, handle, email, language; CertificateTypeAdapter.read relies on this
     * order.
     */
    public CalibrationCertificateRequest(String probeSerialNumber, String handleSerialNumber, String email, int languageCode) {
        this.probeSerialNumber = probeSerialNumber;
        this.handleSerialNumber = handleSerialNumber;
        this.email = email;
        this.languageCode = languageCode;
    }

    public String getProbeSerialNumber() {
        return probeSerialNumber;
    }

    public void setProbeSerialNumber(String probeSerialNumber) {
        this.probeSerialNumber = probeSerialNumber;
    }

    public String getHandleSerialNumber() {
        return handleSerialNumber;
    }

    public void setHandleSerialNumber(String handleSerialNumber) {
        this.handleSerialNumber = handleSerialNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(int languageCode) {
        this.languageCode = languageCode;
    }
}
