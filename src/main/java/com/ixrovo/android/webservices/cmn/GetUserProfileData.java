/*
 * Holds a user's profile as read-only values and lets it pass between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel handle the same six fields, and CREATOR
 * hands the Parcel to that constructor.
 */
package com.ixrovo.android.webservices.cmn;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The profile under "Data" of api/GetProfile. The keys follow the naming policy (first_name,
 * role_id, ...). roleId is the server's role id, compared with Role.getServerId(). The Parcel
 * field order must stay identical in both directions.
 */
public class GetUserProfileData implements Parcelable {
    private String firstName;
    private String lastName;
    private String email;
    private String businessName;
    private String phoneNumber;
    private int roleId;

    /**
     * Protected, so outside its package and subclasses an instance comes from CREATOR. A Parcel
     * carries no field names, so a misordered read silently takes another field's value.
     */
    protected GetUserProfileData(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        businessName = in.readString();
        phoneNumber = in.readString();
        roleId = in.readInt();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getRoleId() {
        return roleId;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString gives null back, so missing profile fields
        // survive the round trip.
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(businessName);
        dest.writeString(phoneNumber);
        dest.writeInt(roleId);
    }

    public static final Creator<GetUserProfileData> CREATOR = new Creator<GetUserProfileData>() {
        @Override
        public GetUserProfileData createFromParcel(Parcel in) {
            return new GetUserProfileData(in);
        }

        @Override
        public GetUserProfileData[] newArray(int size) {
            return new GetUserProfileData[size];
        }
    };
}
