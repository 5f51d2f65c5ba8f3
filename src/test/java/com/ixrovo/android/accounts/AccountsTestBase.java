package com.ixrovo.android.accounts;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.R;
import com.ixrovo.android.models.User;
import com.ixrovo.android.standin.LicenseServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Runs the app against the stand-in license-manager server, which Constants.ENV points at. */
public abstract class AccountsTestBase extends AppTestBase {

    /** AppTestBase.signIn's user. */
    protected static final String EMAIL = "user@example.com";
    protected static final String PASSWORD = "Secret1";

    protected LicenseServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new LicenseServerStandIn();
        server.start();
        pointAppAt(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void addAccount() {
        server.addAccount(EMAIL, PASSWORD, "Ada", "Lovelace", "Engines Ltd", "+44 20 7946 0000", 22);
    }

    /** The user signed in behind the license check (AppTestBase.signIn) and known to the server with its tokens. */
    protected User signInWithServer() {
        addAccount();
        User user = signIn(fullLicense(3));
        server.addSession(EMAIL, user.getAccessToken(), user.getRefreshToken(), user.getAccessTokenExpires());
        return user;
    }

    /** Lets the main looper run the posted network and background results until {@code condition} holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out waiting for " + what);
    }

    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Activity activity = open(from);
        assertEquals(expected, activity.getClass());
        return expected.cast(activity);
    }

    protected static void type(Activity activity, int textInputLayoutId, String text) {
        ((TextInputLayout) activity.findViewById(textInputLayoutId)).getEditText().setText(text);
    }

    /** What the field of this TextInputLayout holds. */
    protected static String typed(Activity activity, int textInputLayoutId) {
        return ((TextInputLayout) activity.findViewById(textInputLayoutId)).getEditText().getText().toString();
    }

    protected static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The text of the newest snackbar on the screen, or "" when none shows. */
    protected static String snackbar(Activity activity) {
        TextView[] newest = new TextView[1];
        find(activity.getWindow().getDecorView(), newest);
        return newest[0] == null ? "" : newest[0].getText().toString();
    }

    private static void find(View view, TextView[] newest) {
        if (view.getId() == R.id.snackbar_text) {
            newest[0] = (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), newest);
            }
        }
    }

    /** The message of the error dialog in front, or "" when none shows. */
    protected static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    protected String string(int resId) {
        return context.getString(resId);
    }
}
