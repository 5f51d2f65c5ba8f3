/*
 * Describes one license: its id, name and description plus a set of int option values keyed by the
 * server's JSON names through SerializedName. It also implements Parcelable, writing every field
 * in a fixed order that the Parcel constructor reads back in the same order. Two JSON keys can
 * carry the probe limit, and getMaxConnectedProbes merges them into one value, which is also the
 * value that gets parceled.
 */
package com.ixrovo.android.webservices.cmn;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class License implements Parcelable {

    /** Value of a license option that is enabled; any other value means the license doesn't have this option. */
    public static int ENABLED = 1;

    /**
     * Matched against GetLicenseResponseData's UserLicenseID to pick the user's license.
     */
    @SerializedName("LicenseID")
    private int id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Description")
    private String description;

    @SerializedName("DisplayReadings")
    private int displayReadings;

    /**
     * Keys such as this one contain hyphens, slashes or apostrophes, which Java field names cannot
     * hold, so they are mapped only through SerializedName.
     */
    @SerializedName("Min-Max")
    private int displayMinMax;

    @SerializedName("Average")
    private int displayAvarage;

    /**
     * Used only when the alternative key below is 0 or absent.
     */
    @SerializedName("SimultaneousProbes")
    private int maxConnectedProbes;

    /** Alternative key for the maximum number of connected probes; takes precedence when set. */
    @SerializedName("Useprobessimultaneously")
    private int maxConnectedProbes2;

    @SerializedName("FlowCalculations")
    private int displayFlowCalc;

    @SerializedName("DataLogging")
    private int logData;

    @SerializedName("Email/Cloud")
    private int emailCloud;

    @SerializedName("StoreDataonProbe'sSDcardforimporting")
    private int downloadDatafromSDcard;

    @SerializedName("Applications:-DuctTraverse")
    private int ductTraverse;

    @SerializedName("Graphing")
    private int graphing;

    @SerializedName("CalibrationCertificate")
    private int calibrationDataOnDemand;

    @SerializedName("ProbeConfigurations")
    private int probeConfigurations;

    @SerializedName("VelocityCalcfordP")
    private int velocityDpCalculations;

    @SerializedName("MultipleUnitsofMeasure")
    private int multipleUnitsOfMeasure;

    @SerializedName("DewPoint/WetBulb")
    private int displayDewPointWBT;

    @SerializedName("Correction/OffsetFactors")
    private int displayCorrectionOffset;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getDisplayReadings() {
        return displayReadings;
    }

    public int getDisplayMinMax() {
        return displayMinMax;
    }

    public int getDisplayAvarage() {
        return displayAvarage;
    }

    public int getMaxConnectedProbes() {
        // The alternative key wins whenever it is non-zero: with SimultaneousProbes 4 and
        // Useprobessimultaneously 0 the result is 4, with 4 and 3 it is 3, and 0 from both gives
        // 0.
        return maxConnectedProbes2 != 0 ? maxConnectedProbes2 : maxConnectedProbes;
    }

    public int getDisplayFlowCalc() {
        return displayFlowCalc;
    }

    public int getLogData() {
        return logData;
    }

    public int getEmailCloud() {
        return emailCloud;
    }

    public int getDownloadDatafromSDcard() {
        return downloadDatafromSDcard;
    }

    public int getDuctTraverse() {
        return ductTraverse;
    }

    public int getCalibrationDataOnDemand() {
        return calibrationDataOnDemand;
    }

    public int getGraphing() {
        return graphing;
    }


    /**
     * Leaves every int at 0 and both strings null until the fields are filled in.
     */
    public License() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or reordering a field on
     * one side without the other shifts every later value. maxConnectedProbes2 is not read, so it
     * stays 0 and the merged probe limit lands in maxConnectedProbes.
     */
    protected License(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        displayReadings = in.readInt();
        displayMinMax = in.readInt();
        displayAvarage = in.readInt();
        maxConnectedProbes = in.readInt();
        displayFlowCalc = in.readInt();
        logData = in.readInt();
        emailCloud = in.readInt();
        downloadDatafromSDcard = in.readInt();
        ductTraverse = in.readInt();
        graphing = in.readInt();
        calibrationDataOnDemand = in.readInt();
        probeConfigurations = in.readInt();
        velocityDpCalculations = in.readInt();
        multipleUnitsOfMeasure = in.readInt();
        displayDewPointWBT = in.readInt();
        displayCorrectionOffset = in.readInt();
    }

    /**
     * Rebuilds licenses for Parcel.createTypedArray and for Parcelable arrays.
     */
    public static final Creator<License> CREATOR = new Creator<License>() {
        @Override
        public License createFromParcel(Parcel in) {
            return new License(in);
        }

        @Override
        public License[] newArray(int size) {
            return new License[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(displayReadings);
        dest.writeInt(displayMinMax);
        dest.writeInt(displayAvarage);
        // Writes the merged limit rather than the raw field, so getMaxConnectedProbes returns the
        // same value after a parcel round trip even though the alternative field is not parceled.
        dest.writeInt(getMaxConnectedProbes());
        dest.writeInt(displayFlowCalc);
        dest.writeInt(logData);
        dest.writeInt(emailCloud);
        dest.writeInt(downloadDatafromSDcard);
        dest.writeInt(ductTraverse);
        dest.writeInt(graphing);
        dest.writeInt(calibrationDataOnDemand);
        dest.writeInt(probeConfigurations);
        dest.writeInt(velocityDpCalculations);
        dest.writeInt(multipleUnitsOfMeasure);
        dest.writeInt(displayDewPointWBT);
        dest.writeInt(displayCorrectionOffset);
    }



    public int getProbeConfigurations() {
        return probeConfigurations;
    }

    public int getVelocityDpCalculations() {
        return velocityDpCalculations;
    }

    public int getMultipleUnitsOfMeasure() {
        return multipleUnitsOfMeasure;
    }

    public int getDisplayDewPointWBT() {
        return displayDewPointWBT;
    }

    public int getDisplayCorrectionOffset() {
        return displayCorrectionOffset;
    }


}
