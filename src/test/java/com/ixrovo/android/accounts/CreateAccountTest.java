/*
 * Creates an account against the server that AccountsTestBase starts. The login screen leads to
 * the form, whose roles come from the server and are cached, and then to the terms screen, where
 * accept registers the user. The server refuses the license check that follows, so no user stays
 * signed in, and a second accept meets the already-registered email.
 */
package com.ixrovo.android.accounts;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.RoleDatabaseAdapter;
import com.ixrovo.android.models.Role;
import com.ixrovo.android.standin.LicenseServerStandIn;
import com.ixrovo.android.ui.CreateAccountActivity;
import com.ixrovo.android.ui.LoginActivity;
import com.ixrovo.android.ui.TermsActivity;
import com.ixrovo.android.ui.views.LabelledSpinner;
import com.ixrovo.android.utils.UserPrefs;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CreateAccountTest extends AccountsTestBase {

    @Test
    public void createAccountRegistersOnTheServerThenMeetsTheRefusedLicenseCheck() throws Exception {
        LoginActivity login = (LoginActivity) AppStart.launch();
        // Leaving the form while its roles still load.
        click(login, R.id.btn_send_email);
        // The form opened by the first tap is paused, stopped and destroyed before its roles
        // arrive, and the app runs for half a second without it before a second tap opens a new
        // form.
        openController(login).pause().stop().destroy();
        runFor(500);
        click(login, R.id.btn_send_email);
        final CreateAccountActivity form = next(login, CreateAccountActivity.class);
        // The create button becomes visible once the roles have loaded, so the wait uses it as the
        // signal.
        waitFor("roles from the server", () -> visible(form, R.id.btn_create_account));
        List<Role> cached = new RoleDatabaseAdapter(context).findAll(null);
        assertEquals(3, cached.size());
        // Role 22 sits at index 1, which matches spinner position 1 chosen below and the role id
        // checked on the server.
        assertEquals(22, cached.get(1).getServerId());

        type(form, R.id.grp_first_name, "Grace");
        type(form, R.id.grp_email, "grace@example");
        click(form, R.id.btn_create_account);
        // With last name empty and an email that lacks a domain, the dialog reports the missing
        // last name.
        assertEquals(string(R.string.last_name_is_required), dialog());

        type(form, R.id.grp_last_name, "Hopper");
        type(form, R.id.grp_email, "grace@example.com");
        type(form, R.id.grp_confirm_email, "grace@example.com");
        type(form, R.id.grp_password, "Navy1906");
        type(form, R.id.grp_confirm_password, "Navy1906");
        type(form, R.id.grp_business_name, "Harvard Mark I");
        type(form, R.id.grp_phone_number, "+1-555-0100");
        ((LabelledSpinner) form.findViewById(R.id.spn_role)).setSelection(1);
        click(form, R.id.btn_create_account);
        final TermsActivity terms = next(form, TermsActivity.class);
        click(terms, R.id.btn_accept);
        waitFor("license refusal", () -> snackbar(terms).contains(LicenseServerStandIn.LICENSE_REFUSED));

        LicenseServerStandIn.Account account = server.getAccount("grace@example.com");
        assertEquals("Hopper", account.lastName);
        assertEquals("+1-555-0100", account.phoneNumber);
        assertEquals(22, account.roleId);
        assertTrue(server.hasPassword("grace@example.com", "Navy1906"));
        assertEquals("grace@example.com", server.received("api/checklicense").get(0).email);
        // Dropping the UserPrefs caches makes the next read go to stored data, which holds no user
        // after the refusal.
        UserPrefs.clearUserCache();
        assertNull(UserPrefs.getLoggedInUser(context));

        // The same registration is sent again, and the server now answers that the email is
        // registered.
        click(terms, R.id.btn_accept);
        waitFor("already registered", () -> snackbar(terms).equals(string(R.string.email_already_registered)));
    }
}
