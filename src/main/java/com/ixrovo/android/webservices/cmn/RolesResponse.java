/*
 * Adds the Data array, parsed as a list of Role objects, to the base success and errors fields.
 */
package com.ixrovo.android.webservices.cmn;

import com.google.gson.annotations.SerializedName;
import com.ixrovo.android.models.Role;

import java.util.List;

public class RolesResponse extends BaseResponse {

    @SerializedName("Data")
    private List<Role> roles;

    public List<Role> getRoles() {
        return roles;
    }
}
