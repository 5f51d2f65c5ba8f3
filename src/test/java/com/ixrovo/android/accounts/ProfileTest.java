/*
 * Drives the user profile screen end to end against the server held by the base class. openProfile
 * signs in, launches the app, opens the profile from the main menu and waits for it to load. Each
 * test then edits through the menu and the save button, and checks both the server's stored
 * account and what the screen shows afterwards. Both tests also press back while holding the
 * server's lock, then check that the profile stays open and is not finishing.
 */
package com.ixrovo.android.accounts;

import android.widget.Spinner;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.models.Role;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.ui.UserProfileActivity;
import com.ixrovo.android.ui.views.LabelledSpinner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AccountsTestBase {

    @Test
    public void profileIsShownEditedOnTheServerAndShownAgain() throws Exception {
        final UserProfileActivity profile = openProfile();
        assertEquals("Ada", typed(profile, R.id.grp_first_name));
        assertEquals("Engines Ltd", typed(profile, R.id.grp_business_name));
        assertEquals("Full", typed(profile, R.id.grp_license));
        // Before any edit, the role spinner shows the role whose server id is 22.
        assertEquals(22, selectedRole(profile).getServerId());

        shadowOf(profile).clickMenuItem(R.id.action_edit);
        idle();
        type(profile, R.id.grp_first_name, "Augusta");
        type(profile, R.id.grp_phone_number, "+44-20-7946-0999");
        ((LabelledSpinner) profile.findViewById(R.id.spn_role)).setSelection(2);
        click(profile, R.id.btn_save);
        // The save counts as done only once the read-only profile, with its change-password
        // button, is back and shows the new name.
        waitFor("profile shown again", () -> visible(profile, R.id.btn_change_password)
                && typed(profile, R.id.grp_first_name).equals("Augusta"));

        assertEquals("Augusta", server.getAccount(EMAIL).firstName);
        assertEquals("+44-20-7946-0999", typed(profile, R.id.grp_phone_number));
        assertEquals(23, server.getAccount(EMAIL).roleId);
        assertEquals(23, selectedRole(profile).getServerId());

        // Leaving the edit screen before the server answers keeps the app running on the profile.
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        idle();
        type(profile, R.id.grp_first_name, "Ada");
        // The lock covers both the save click and the back press.
        synchronized (server) {
            // The server answers once the user has left.
            click(profile, R.id.btn_save);
            profile.onBackPressed();
        }
        waitFor("name saved", () -> server.getAccount(EMAIL).firstName.equals("Ada"));
        // Gives the late reply half a second to be handled, so any screen change it causes would
        // show before the final check.
        runFor(500);
        assertTrue(visible(profile, R.id.btn_change_password) && !profile.isFinishing());
    }

    @Test
    public void changePasswordChecksTheRuleAndConfirmationAndTheCurrentPasswordOnTheServer() throws Exception {
        final UserProfileActivity profile = openProfile();
        click(profile, R.id.btn_change_password);

        // The first two cases break the format rule (no capital letter) and the confirmation
        // match; neither reaches the server, as the empty request list below shows.
        changePassword(profile, PASSWORD, "newpass1", "newpass1");
        assertEquals(string(R.string.incorrect_password_format), dialog());
        changePassword(profile, PASSWORD, "Newpass1", "Newpass2");
        assertEquals(string(R.string.password_confirm_password_must_match), dialog());
        assertTrue(server.received("api/changePassword").isEmpty());

        // The server refuses a wrong current password and keeps the stored one.
        changePassword(profile, "Wrong1", "Newpass1", "Newpass1");
        waitFor("incorrect password", () -> dialog().equals(string(R.string.incorrect_password)));
        assertTrue(server.hasPassword(EMAIL, PASSWORD));

        changePassword(profile, PASSWORD, "Newpass1", "Newpass1");
        waitFor("password changed", () -> server.hasPassword(EMAIL, "Newpass1"));

        // Leaving the screen before the server answers keeps the app running on the profile.
        waitFor("profile", () -> visible(profile, R.id.btn_change_password));
        // A successful change returns to the profile, so the button has to be pressed again to
        // reopen the password form.
        click(profile, R.id.btn_change_password);
        synchronized (server) {
            // The server answers once the user has left.
            changePassword(profile, "Newpass1", "Newpass2", "Newpass2");
            profile.onBackPressed();
        }
        waitFor("second change", () -> server.hasPassword(EMAIL, "Newpass2"));
        runFor(500);
        assertTrue(visible(profile, R.id.btn_change_password) && !profile.isFinishing());
    }

    private UserProfileActivity openProfile() throws Exception {
        signInWithServer();
        MainActivity main = (MainActivity) AppStart.launch();
        shadowOf(main).clickMenuItem(R.id.action_user_account);
        final UserProfileActivity profile = next(main, UserProfileActivity.class);
        waitFor("profile", () -> visible(profile, R.id.btn_change_password));
        return profile;
    }

    /**
     * The role control is a LabelledSpinner whose inner Spinner (id spinner) holds Role items, so
     * the selected item is cast to Role.
     */
    private static Role selectedRole(UserProfileActivity profile) {
        return (Role) ((Spinner) profile.findViewById(R.id.spn_role).findViewById(R.id.spinner)).getSelectedItem();
    }

    /**
     * Fills the three fields in order and presses save without waiting, so callers wait on the
     * dialog or the server state themselves.
     */
    private static void changePassword(UserProfileActivity profile, String current, String password, String confirm) {
        type(profile, R.id.grp_current_password, current);
        type(profile, R.id.grp_new_password, password);
        type(profile, R.id.grp_confirm_new_password, confirm);
        click(profile, R.id.btn_save);
    }
}
