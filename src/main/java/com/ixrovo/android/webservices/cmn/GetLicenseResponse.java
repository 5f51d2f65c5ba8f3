/*
 * Adds the Data object, parsed as license data, to the base success and errors fields.
 */
package com.ixrovo.android.webservices.cmn;

import com.google.gson.annotations.SerializedName;

public class GetLicenseResponse extends BaseResponse {
    @SerializedName("Data")
    private GetLicenseResponseData data;

    public GetLicenseResponseData getData() {
        return data;
    }
}
