/*
 * Holds the current and new password, both set once in the constructor; no method reads or changes
 * them afterwards.
 */
package com.ixrovo.android.webservices.cmn;

import java.io.Serializable;

/**
 * Body of api/changePassword: current_password and new_password.
 */
public class ChangePasswordRequest implements Serializable {
    private String currentPassword;
    private String newPassword;

    public ChangePasswordRequest(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
