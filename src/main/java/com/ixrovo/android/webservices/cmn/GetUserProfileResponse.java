/*
 * Adds the Data object, parsed as user profile data, to the base success and errors fields.
 */
package com.ixrovo.android.webservices.cmn;

import com.google.gson.annotations.SerializedName;

public class GetUserProfileResponse extends BaseResponse {
    @SerializedName("Data")
    private GetUserProfileData data;

    public GetUserProfileData getData() {
        return data;
    }
}
