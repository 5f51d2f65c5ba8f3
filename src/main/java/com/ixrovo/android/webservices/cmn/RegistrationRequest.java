package com.ixrovo.android.webservices.cmn;

import java.io.Serializable;

/**
 * Body of api/register. The keys follow the naming policy (first_name, role_id, mobile_id, ...);
 * mobileId is the installation id.
 */
public class RegistrationRequest implements Serializable {
    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String businessName;
    private String phoneNumber;
    private int roleId;
    private String manufacturer;
    private String model;
    private String mobileId;

    public RegistrationRequest(String email, String password, String firstName, String lastName,
                               String businessName, String phoneNumber, int roleId,
                               String manufacturer, String model, String mobileId) {
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.businessName = businessName;
        this.phoneNumber = phoneNumber;
        this.roleId = roleId;
        this.manufacturer = manufacturer;
        this.model = model;
        this.mobileId = mobileId;
    }
}
