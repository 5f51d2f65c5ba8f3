package com.ixrovo.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrovo.android.standin.LicenseServerStandIn;
import com.ixrovo.android.standin.StandInProbe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The app's start on this machine: Robolectric is its host. Opens the launcher activity that the manifest names,
 * as Android would, and prints what the first screen shows. The stand-in license-manager server and a stand-in probe
 * start with it, and the app is pointed at the server through its own setting Constants.ENV.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        prepareDevice(app);
        LicenseServerStandIn server = new LicenseServerStandIn();
        server.start();
        AppTestBase.pointAppAt(server.getUrl());
        StandInProbe.preparePhone(app);
        StandInProbe.present(app, "VTH-A", "P1001", "Probe-1");
        try {
            System.out.println("License-manager stand-in at " + server.getUrl() + ", stand-in probe VTH-A P1001 advertising");
            System.out.println(describe(launch()));
        } finally {
            StandInProbe.switchAllOff();
            server.stop();
        }
    }

    /** The phone this runs on has Bluetooth LE, as the manifest requires (Robolectric does not read uses-feature). */
    public static void prepareDevice(android.content.Context context) {
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity and returns the screen in front once it has settled. */
    public static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** The screen's name and the texts a person sees on it, in layout order. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("Screen: " + activity.getClass().getSimpleName());
        if (activity.getTitle() != null) {
            text.append(" \"").append(activity.getTitle()).append('"');
        }
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** The texts a dialog shows, in layout order. */
    public static String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            text.append("\n  [").append(((TextInputLayout) view).getHint()).append(']');
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0 && !(view.getParent() instanceof TextInputLayout
                    || view.getParent() != null && view.getParent().getParent() instanceof TextInputLayout)) {
                text.append("\n  ").append(shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
