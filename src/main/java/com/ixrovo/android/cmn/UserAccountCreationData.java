/*
 * Holds a new account's form fields and carries them between screens through Android's Parcel
 * mechanism: writeToParcel flattens the seven fields, and CREATOR rebuilds an object through the
 * Parcel constructor, which reads them back in the same sequence.
 */
package com.ixrovo.android.cmn;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The new account's details, carried from the account form to the terms screen, which registers
 * them. roleId is the chosen Role's server id. The Parcel field order must stay identical in both
 * directions.
 */
public class UserAccountCreationData implements Parcelable {
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    /**
     * Unlike the string fields it cannot be null: a freshly built object holds 0 until setRoleId
     * is called.
     */
    private int roleId;
    private String businessName;
    private String phoneNumber;

    public UserAccountCreationData() {
    }

    /**
     * Each value is read with the same type at the position where writeToParcel wrote it; shifting
     * one read misassigns every later field, e.g. businessName would receive phoneNumber's text.
     */
    protected UserAccountCreationData(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        password = in.readString();
        roleId = in.readInt();
        businessName = in.readString();
        phoneNumber = in.readString();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns null again, so unset fields survive the
        // round trip.
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeInt(roleId);
        dest.writeString(businessName);
        dest.writeString(phoneNumber);
    }

    /**
     * Android looks up this public static field by its exact name to rebuild the object, for
     * instance from an Intent extra.
     */
    public static final Creator<UserAccountCreationData> CREATOR = new Creator<UserAccountCreationData>() {
        @Override
        public UserAccountCreationData createFromParcel(Parcel in) {
            return new UserAccountCreationData(in);
        }

        @Override
        public UserAccountCreationData[] newArray(int size) {
            // The array's slots start as null for Parcel to fill when it reads arrays of this
            // type.
            return new UserAccountCreationData[size];
        }
    };
}
