/*
 * Walks the login and forgot-password screens against the server. Login first checks for empty
 * fields on the device, then asks for a token and afterwards for the license check, whose refusal
 * it shows. Forgot password checks the address on the device before it sends it.
 */
package com.ixrovo.android.accounts;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.UserDatabaseAdapter;
import com.ixrovo.android.models.User;
import com.ixrovo.android.standin.LicenseServerStandIn;
import com.ixrovo.android.ui.ForgotPasswordActivity;
import com.ixrovo.android.ui.LoginActivity;
import com.ixrovo.android.utils.Installation;
import com.ixrovo.android.utils.UserPrefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AccountsTestBase {

    @Test
    public void logInGetsTokenThenShowsTheRefusedLicenseCheckAndLeavesNobodySignedIn() throws Exception {
        addAccount();
        final LoginActivity login = (LoginActivity) AppStart.launch();

        // Empty fields are refused on the device, email first and then password.
        click(login, R.id.btn_login);
        assertEquals(string(R.string.error_email_required), snackbar(login));
        type(login, R.id.grp_email, EMAIL);
        click(login, R.id.btn_login);
        assertEquals(string(R.string.error_password_required), snackbar(login));

        type(login, R.id.grp_password, "Wrong1");
        click(login, R.id.btn_login);
        waitFor("wrong password refused", () -> snackbar(login).equals(string(R.string.incorrect_username_or_password)));
        // The license check is asked for only after a token is granted, so the refused password
        // sends none.
        assertTrue(server.received("api/checklicense").isEmpty());

        type(login, R.id.grp_password, PASSWORD);
        click(login, R.id.btn_login);
        waitFor("license refusal", () -> snackbar(login).contains(LicenseServerStandIn.LICENSE_REFUSED));

        // Index 1 is the second token request, the one with the right password; index 0 was the
        // refused one.
        assertEquals("password", server.received("Token").get(1).fields.get("granttype"));
        assertEquals(Installation.id(context), server.getAccount(EMAIL).device);
        assertEquals(EMAIL, server.received("api/checklicense").get(0).email);
        // The access token is stored for the user even though the license was refused.
        User stored = new UserDatabaseAdapter(context).findByEmail(EMAIL);
        assertNotNull(stored.getAccessToken());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        // The refused login leaves nobody signed in: the next start shows the login screen again.
        UserPrefs.clearUserCache();
        assertNull(UserPrefs.getLoggedInUser(context));
        assertTrue(AppStart.launch() instanceof LoginActivity);
    }

    @Test
    public void forgotPasswordRefusesABadEmailAndSendsAKnownOne() throws Exception {
        addAccount();
        LoginActivity login = (LoginActivity) AppStart.launch();
        click(login, R.id.btn_forgot_password);
        final ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);

        type(forgot, R.id.grp_email, "user@");
        click(forgot, R.id.btn_send_email);
        assertEquals(string(R.string.email_invalid), snackbar(forgot));
        // "user@" fails the check on the device, so no request is sent.
        assertTrue(server.received("api/forgottenpassword").isEmpty());

        type(forgot, R.id.grp_email, EMAIL);
        click(forgot, R.id.btn_send_email);
        waitFor("success text", () -> visible(forgot, R.id.txt_reset_password_success));

        assertEquals(EMAIL, server.received("api/forgottenpassword").get(0).fields.get("email"));
        // After a successful send, the send button is hidden while the success text shows.
        assertTrue(!visible(forgot, R.id.btn_send_email));
    }
}
