/*
 * Plain data holder for one account: email, access and refresh tokens with their expiry, license
 * type and role ids, the latest test numbers and license activation and expiration times. Fields
 * are filled through the constructors and setters, and nothing here checks or converts them.
 * getLicenseName is the only method with logic: it resolves the stored license type id to a
 * display name through LicenseDatabaseAdapter.
 */
package com.ixrovo.android.models;

import android.content.Context;

import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;

/**
 * Adds no behaviour to Model; every field is a plain value read and written through the accessors
 * below.
 */
public class User extends Model {
    private String email;
    private String accessToken;
    private String refreshToken;
    private long accessTokenExpires;
    private int licenseTypeId;
    private int roleId;
    private int recentTestNumber;
    /**
     * Stays 0 until setLicenseActivationDateMillis is called, since neither constructor sets it.
     */
    private long licenseActivationDateMillis;
    /**
     * Stays 0 until its setter is called, for the same reason as the activation time.
     */
    private long licenseExpirationDateMillis;
    private int recentDuctTraverseTestNumber;

    /**
     * Leaves both strings null and every number at 0.
     */
    public User() {
    }

    /**
     * Sets only these five fields, so roleId, both test numbers and the license times keep their
     * default of 0.
     */
    public User(String email, String accessToken, String refreshToken, long accessTokenExpires, int licenseTypeId) {
        this.email = email;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessTokenExpires = accessTokenExpires;
        this.licenseTypeId = licenseTypeId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getAccessTokenExpires() {
        return accessTokenExpires;
    }

    public void setAccessTokenExpires(long accessTokenExpires) {
        this.accessTokenExpires = accessTokenExpires;
    }

    public int getLicenseTypeId() {
        return licenseTypeId;
    }

    public void setLicenseTypeId(int licenseTypeId) {
        this.licenseTypeId = licenseTypeId;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getRecentTestNumber() {
        return recentTestNumber;
    }

    public void setRecentTestNumber(int recentTestNumber) {
        this.recentTestNumber = recentTestNumber;
    }

    public long getLicenseActivationDateMillis() {
        return licenseActivationDateMillis;
    }

    public void setLicenseActivationDateMillis(long licenseActivationDateMillis) {
        this.licenseActivationDateMillis = licenseActivationDateMillis;
    }

    public long getLicenseExpirationDateMillis() {
        return licenseExpirationDateMillis;
    }

    public void setLicenseExpirationDateMillis(long licenseExpirationDateMillis) {
        this.licenseExpirationDateMillis = licenseExpirationDateMillis;
    }

    public int getRecentDuctTraverseTestNumber() {
        return recentDuctTraverseTestNumber;
    }

    public void setRecentDuctTraverseTestNumber(int recentDuctTraverseTestNumber) {
        this.recentDuctTraverseTestNumber = recentDuctTraverseTestNumber;
    }

    /**
     * Builds a new LicenseDatabaseAdapter on each call, looks up the license whose type matches
     * licenseTypeId and returns its name; the lookup result is used without a null check, so a
     * license for the current type id must exist.
     */
    public String getLicenseName(Context context) {
        LicenseDatabaseAdapter licenseDatabaseAdapter = new LicenseDatabaseAdapter(context);

        License license = licenseDatabaseAdapter.getLicenseTypeByType(getLicenseTypeId());
        return license.getName();
    }
}
