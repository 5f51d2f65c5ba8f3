/*
 * Carries the six values of a profile update as fixed fields; they are set once in the
 * constructor, and the class offers no way to read or change them.
 */
package com.ixrovo.android.webservices.cmn;

import java.io.Serializable;

/**
 * Body of api/updateProfile. The keys follow the naming policy: password, first_name, last_name,
 * business_name, phone_number, role_id.
 */
public class ModifyProfileRequest implements Serializable {
    private String password;
    private String firstName;
    private String lastName;
    private String businessName;
    private String phoneNumber;
    private int roleId;

    public ModifyProfileRequest(String password, String firstName, String lastName,
                                String businessName, String phoneNumber, int roleId) {
        // Values are stored as given, without checks.
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.businessName = businessName;
        this.phoneNumber = phoneNumber;
        this.roleId = roleId;
    }
}
