/*
 * Carries one email address, set in the constructor and stored without any check.
 */
package com.ixrovo.android.webservices.cmn;

import java.io.Serializable;

/**
 * Body of api/forgottenpassword: {"email": ...}.
 */
public class ForgotPasswordRequest implements Serializable {
    private String email;

    public ForgotPasswordRequest(String email) {
        this.email = email;
    }
}
