/*
 * Carries a user's license period, the chosen license id and the list of available licenses, and
 * can be passed between Android components as a Parcelable. getLicenseForUser picks the entry
 * whose id equals UserLicenseID. The Parcel constructor and writeToParcel share one field order,
 * which must stay identical on both sides.
 */
package com.ixrovo.android.webservices.cmn;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GetLicenseResponseData extends BaseResponse implements Parcelable {
    @SerializedName("ActivationDate")
    private String activationDate;
    @SerializedName("ExpirationDate")
    private String expirationDate;
    @SerializedName("UserLicenseID")
    private int userLicenseId;
    @SerializedName("Licenses")
    private License[] licenses;

    public String getActivationDate() {
        return activationDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public int getUserLicenseId() {
        return userLicenseId;
    }

    /** Get license for user */
    public License getLicenseForUser() {
        // Linear scan that returns the first license whose id equals userLicenseId; with
        // userLicenseId 7 and license ids 3 and 7 it returns the second, and it returns null when
        // none match.
        for (License license : licenses) {
            if (userLicenseId == license.getId()) return license;
        }
        return null;
    }

    protected GetLicenseResponseData(Parcel in) {

        activationDate = in.readString();
        expirationDate = in.readString();
        userLicenseId = in.readInt();
        // Reads the array with License.CREATOR, matching writeTypedArray below.
        licenses = in.createTypedArray(License.CREATOR);
    }

    public static final Creator<GetLicenseResponseData> CREATOR = new Creator<GetLicenseResponseData>() {
        @Override
        public GetLicenseResponseData createFromParcel(Parcel in) {
            return new GetLicenseResponseData(in);
        }

        @Override
        public GetLicenseResponseData[] newArray(int size) {
            return new GetLicenseResponseData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(activationDate);
        dest.writeString(expirationDate);
        dest.writeInt(userLicenseId);
        // Each License writes itself through its own writeToParcel.
        dest.writeTypedArray(licenses, flags);
    }

    public License[] getLicenses() {
        return licenses;
    }
}
