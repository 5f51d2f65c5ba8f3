package com.ixrovo.android.webservices.cmn;

import java.io.Serializable;
import java.util.Date;

/**
 * Reply of the Token call, for both password and refresh-token grants. The keys follow the
 * naming policy: access_token, refresh_token, expires (read by CustomDateAdapter), account_level.
 */
public class TokenResponse implements Serializable {
    private String accessToken;
    private String refreshToken;
    private Date expires;
    /**
     * License type the user starts with, until the license call sets the real one.
     */
    private int accountLevel;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getExpires() {
        return expires;
    }

    public int getAccountLevel() {
        return accountLevel;
    }
}
