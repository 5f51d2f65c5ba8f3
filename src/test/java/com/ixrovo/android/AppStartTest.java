/*
 * Opens the app as the launcher would and checks which screen comes first: the login form when no
 * user is stored, and the main screen with its tabs once signIn has stored a user with a full
 * license.
 */
package com.ixrovo.android;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import com.ixrovo.android.ui.LoginActivity;
import com.ixrovo.android.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

    @Test
    public void startWithoutSignedInUserShowsLogin() throws Exception {
        Activity screen = AppStart.launch();

        assertTrue(screen instanceof LoginActivity);
        String shown = AppStart.describe(screen);
        // describe puts TextInputLayout hints in brackets, and the whole description becomes the
        // failure message.
        assertTrue(shown, shown.contains("[Email]") && shown.contains("[Password]") && shown.contains("Log in"));
    }

    @Test
    public void startWithSignedInUserGoesToMainScreenWithThreeTabs() throws Exception {
        // The user row and licenses are stored locally, so launch passes the login screen without
        // any server call.
        signIn(fullLicense(3));

        Activity screen = AppStart.launch();

        assertTrue(screen.getClass().getName(), screen instanceof MainActivity);
        assertFalse(screen.isFinishing());
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
    }
}
