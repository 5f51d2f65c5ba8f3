package com.ixrovo.android.webservices.cmn;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BaseResponse implements Serializable {
    @SerializedName(value = "success")
    private boolean success;

    @SerializedName(value = "errors")
    private List<String> errors;

    public boolean isSuccess() {
        return success;
    }

    /** The API can return more than one error, so all errors are joined into one string, one per line. */
    public String getErrors() {
        String errorString = "";
        if (errors != null) {
            for (String error : errors) {
                errorString += error + "\n";
            }
        }

        return errorString;
    }
}
