package com.ixrovo.android.webservices.cmn;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a failed call. API errors come as the "errors" list from BaseResponse, and token errors
 * as a single "error" text (e.g. "invalid_grant").
 */
public class ErrorResponse extends BaseResponse {
    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }
}
