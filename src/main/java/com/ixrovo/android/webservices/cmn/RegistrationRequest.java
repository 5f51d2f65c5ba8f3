package com.ixrovo.android.webservices.cmn;

/**
 * Body of api/register: the profile fields of ModifyProfileRequest, the email and the device. The
 * keys follow the naming policy (first_name, role_id, mobile_id, ...); mobileId is the
 * installation id.
 */
public class RegistrationRequest extends ModifyProfileRequest {
    private String email;
    private String manufacturer;
    private String model;
    private String mobileId;

    public RegistrationRequest(String email, String password, String firstName, String lastName,
                               String businessName, String phoneNumber, int roleId,
                               String manufacturer, String model, String mobileId) {
        super(password, firstName, lastName, businessName, phoneNumber, roleId);
        this.email = email;
        this.manufacturer = manufacturer;
        this.model = model;
        this.mobileId = mobileId;
    }
}
