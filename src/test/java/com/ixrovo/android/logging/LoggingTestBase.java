package com.ixrovo.android.logging;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.support.design.widget.Snackbar;
import android.widget.TextView;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.data.databaseAdapters.LoggingSettingDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.License;
import com.ixrovo.android.models.LoggingSetting;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.models.User;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.DataLoggingActivity;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.ui.fragments.ProbesFragment;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.DefaultValueUtils;

import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app behind the license check, with a stand-in probe connected the way a user connects
 * it, and opens the logging screen from the main menu.
 */
public abstract class LoggingTestBase extends AppTestBase {

    protected User user;
    protected StandInProbe probe;
    protected MainActivity main;
    /** The lifecycle of the logging screen openLogging() opened last. */
    protected ActivityController<DataLoggingActivity> logging;

    protected User signInFull() {
        user = signIn(fullLicense(3));
        return user;
    }

    protected static void advance(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Signs in, connects a stand-in VTH probe through the main menu's connection screen and returns to the main screen. */
    protected MainActivity startWithProbe(License license) throws Exception {
        user = signIn(license);
        StandInProbe.preparePhone(context);
        probe = StandInProbe.present(context, "VTH-A", "P5001", "Duct-1");
        main = (MainActivity) AppStart.launch();
        Activity scan = openConnectionScreen(main);
        connect(scan, probe);
        scan.finish();
        waitFor("no probe card", new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return probesTab().hasVisibleProbeCards();
            }
        }, 5000);
        return main;
    }

    protected ProbesFragment probesTab() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProbesFragment) {
                return (ProbesFragment) fragment;
            }
        }
        throw new AssertionError("no probes tab");
    }

    /** Main menu "logging": the logging screen, once it has loaded its settings and test. */
    protected DataLoggingActivity openLogging() {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_logging);
        logging = openController(main);
        final DataLoggingActivity screen = logging.get();
        waitFor("logging screen not loaded", new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return ProbeController.getInstance(context).hasListener(loggingListener(screen));
            }
        }, 5000);
        return screen;
    }

    private static ProbeController.ProbeUpdateListener loggingListener(DataLoggingActivity screen) {
        return ReflectionHelpers.getField(screen, "probeUpdateListener");
    }

    /** Hands the result the opened screen has set back to the screen that opened it. */
    protected static void returnResult(Activity from, Activity opened) {
        Shadows.shadowOf(from).receiveResult(opened.getIntent(), Shadows.shadowOf(opened).getResultCode(),
                Shadows.shadowOf(opened).getResultIntent());
    }

    /** Main menu "add test" in the data files tab, saved under the given name. */
    protected Test addTestInDataFiles(String name) {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_add_test);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_input)).setText(name);
        dialog.findViewById(R.id.btn_save).performClick();
        idle();
        Test test = new TestDatabaseAdapter(context).findTestByName(user.getId(), name);
        assertNotNull(test);
        return test;
    }

    /** The text of the last message bar the app showed, or null. */
    protected static String lastAlert() {
        WeakReference<Snackbar> bar = ReflectionHelpers.getStaticField(AlertUtils.class, "snackbar");
        if (bar == null || bar.get() == null) {
            return null;
        }
        return ((TextView) bar.get().getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** The user's stored logging setting, with the given mode, interval and length. */
    protected LoggingSetting storeSetting(int mode, int intervalSeconds, int lengthSeconds, boolean viewBeforeSave) {
        LoggingSettingDatabaseAdapter adapter = new LoggingSettingDatabaseAdapter(context);
        LoggingSetting setting = adapter.findByUserId(user.getId());
        boolean isNew = setting == null;
        if (isNew) {
            setting = DefaultValueUtils.buildDefaultSetting(user.getId());
        }
        setting.setLoggingMode(mode);
        setting.setSamplingIntervalManualSeconds(intervalSeconds);
        setting.setSamplingIntervalContinuousSeconds(intervalSeconds);
        setting.setTestLengthSeconds(lengthSeconds);
        setting.setViewBeforeSave(viewBeforeSave);
        setting.setSaveDataTo(1);
        if (isNew) {
            adapter.insert(setting);
        } else {
            adapter.update(setting);
        }
        return setting;
    }

    /** A VTH probe reporting air velocity (position 0) and temperature (position 1). */
    protected static ProbeData vthProbe(String serial, float velocity, float temperature) {
        ProbeData probe = new ProbeData();
        probe.setModel("VTH-A");
        probe.setSerialNumber(serial);
        probe.setDeviceAlias("Probe " + serial);
        probe.setUnitOfMeasurement(0, (byte) 0x30, (byte) 1);
        probe.setUnitOfMeasurement(1, (byte) 0x31, (byte) 2);
        probe.setMeasurement(0, velocity);
        probe.setMeasurement(1, temperature);
        return probe;
    }
}
