/*
 * Registration reply carrying only the base success and errors fields.
 */
package com.ixrovo.android.webservices.cmn;

public class RegistrationResponse extends BaseResponse {
}
