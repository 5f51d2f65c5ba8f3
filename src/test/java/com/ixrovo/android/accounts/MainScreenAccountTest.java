/*
 * Tests account behaviour on the main screen for a user who is signed in locally and whose tokens
 * the server also knows. A refused license check on launch is only logged. Log out clears the
 * preferences and the user, disconnects the probes the probes tab connected by itself, and opens
 * login. An access token that has already expired is exchanged once through the refresh token, and
 * the new token then serves the later authenticated calls.
 */
package com.ixrovo.android.accounts;

import android.preference.PreferenceManager;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.UserDatabaseAdapter;
import com.ixrovo.android.models.AssociatedProbe;
import com.ixrovo.android.models.User;
import com.ixrovo.android.standin.LicenseServerStandIn;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.LoginActivity;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.ui.UserProfileActivity;
import com.ixrovo.android.utils.Installation;
import com.ixrovo.android.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenAccountTest extends AccountsTestBase {

    @Test
    public void refusedLicenseCheckOnResumeIsOnlyLoggedAndTheUserStays() throws Exception {
        signInWithServer();
        MainActivity main = (MainActivity) AppStart.launch();
        // This log line is the only sign that the refusal was handled, because the screen itself
        // does not change.
        waitFor("refusal handled", () -> ShadowLog.getLogs().stream()
                .anyMatch(log -> "Sending device guid failed".equals(log.msg)));

        LicenseServerStandIn.Received check = server.received("api/checklicense").get(0);
        // The license check carries this installation's id as its guid query.
        assertEquals("guid=" + Installation.id(context), check.query);
        assertEquals(EMAIL, check.email);
        assertFalse(main.isFinishing());
        // No screen was started and main is not finishing, so the refusal did not send the user
        // back to login.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(EMAIL, UserPrefs.getLoggedInUser(context).getEmail());
        assertEquals("Full", UserPrefs.getActiveLicense(context).getName());
    }

    @Test
    public void logOutClearsPreferencesDisconnectsHeldProbesAndShowsLogin() throws Exception {
        signInWithServer();
        // Two probes remembered from an earlier run: the probes tab connects them by itself.
        StandInProbe[] probes = {StandInProbe.present(context, "VT-A", "P1001", "Left"),
                StandInProbe.present(context, "VT-A", "P1002", "Right")};
        // Each probe is stored as an associated probe with its serial and alias, which are the
        // rows the probes tab connects on launch.
        for (StandInProbe probe : probes) {
            AssociatedProbe remembered = new AssociatedProbe();
            remembered.setSerial(probe.serial);
            remembered.setAlias(probe.getAlias());
            new AssociatedProbeDatabaseAdapter(context).insert(remembered);
        }
        StandInProbe.preparePhone(context);
        MainActivity main = (MainActivity) AppStart.launch();
        for (StandInProbe probe : probes) {
            assertTrue("not connected by itself", probe.awaitConnected(10000));
        }
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on app threads during log out are collected here, unwrapped to their
        // cause, instead of ending the run; the finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e.getCause() == null ? e : e.getCause()));
        try {
            shadowOf(main).clickMenuItem(R.id.action_logout);
            idle();
            confirm();
            // Longer than the probes tab waits before it connects a probe it found again.
            runFor(4000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        assertTrue(uncaught.toString(), uncaught.isEmpty());
        assertTrue(ProbeHolder.getProbes().isEmpty());
        for (StandInProbe probe : probes) {
            assertFalse(probe.isConnected());
            // A count of one means that neither probe was reconnected during the four seconds
            // after log out.
            assertEquals(1, probe.getConnectionCount());
        }
        // Log out leaves no key at all in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().isEmpty());
        assertNull(UserPrefs.getLoggedInUser(context));
        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class);
        assertTrue(visible(login, R.id.btn_login));
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheAuthenticatedCallsAndTheNewOneIsUsed() throws Exception {
        User user = signInWithServer();
        // The old access token is no longer valid anywhere; only the refresh token is.
        server.addSession(EMAIL, user.getAccessToken(), user.getRefreshToken(), 1);
        // An expiry of 1 ms after the epoch is long past, so the app sees the stored token as
        // expired, while the server accepts only the refresh token.
        user.setAccessTokenExpires(1);
        new UserDatabaseAdapter(context).update(user);

        MainActivity main = (MainActivity) AppStart.launch();
        // The wait ends only when the refreshed token has replaced the old one in the database and
        // the license check has reached the server.
        waitFor("refreshed token stored", () -> !new UserDatabaseAdapter(context).findByEmail(EMAIL)
                .getAccessToken().equals("access-token") && !server.received("api/checklicense").isEmpty());

        LicenseServerStandIn.Received refresh = server.received("Token").get(0);
        // The refresh goes to Token as a form with granttype refresh_token and the old refresh
        // token.
        assertEquals("refresh_token", refresh.fields.get("granttype"));
        assertEquals("refresh-token", refresh.fields.get("refreshtoken"));
        User stored = new UserDatabaseAdapter(context).findByEmail(EMAIL);
        assertTrue(stored.getAccessTokenExpires() > System.currentTimeMillis());
        // The refresh stores a new expiry in the future and a new refresh token.
        assertNotEquals("refresh-token", stored.getRefreshToken());
        assertEquals(EMAIL, server.received("api/checklicense").get(0).email);

        shadowOf(main).clickMenuItem(R.id.action_user_account);
        final UserProfileActivity profile = next(main, UserProfileActivity.class);
        waitFor("profile", () -> visible(profile, R.id.btn_change_password));
        assertEquals(EMAIL, server.received("api/GetProfile").get(0).email);
        // Opening the profile makes an authenticated GetProfile call, and Token still shows one
        // request, so the stored new token was used without a second refresh.
        assertEquals(1, server.received("Token").size());
    }
}
