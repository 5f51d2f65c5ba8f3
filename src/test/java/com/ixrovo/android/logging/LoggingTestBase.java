package com.ixrovo.android.logging;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.support.design.widget.Snackbar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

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

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app behind the license check, with a stand-in probe connected the way a user connects
 * it, and opens the logging screen from the main menu.
 */
public abstract class LoggingTestBase extends AppTestBase {

    protected User user;
    protected StandInProbe probe;
    protected MainActivity main;
    /** The intent of the screen open() created last. */
    protected static Intent lastStarted;
    /** The lifecycle of the screen open() created last. */
    protected static ActivityController<? extends Activity> lastController;

    @Before
    public void clearAlert() {
        ReflectionHelpers.setStaticField(AlertUtils.class, "snackbar", null);
        // ButterKnife keeps one flag for every click until the main looper runs; an earlier test may have left it off.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    @After
    public void switchProbesOff() {
        StandInProbe.switchAllOff();
    }

    /** For the rules: the app's background tasks run at once on the thread that starts them. */
    protected static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    protected User signInFull() {
        user = signIn(fullLicense(3));
        return user;
    }

    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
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
        Shadows.shadowOf(main).clickMenuItem(R.id.action_connect);
        final Activity scan = open(main);
        final View[] row = new View[1];
        assertTrue("probe not listed", StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) scan.findViewById(R.id.list_view);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View view = list.getAdapter().getView(i, null, list);
                    if (probe.serial.equals(((TextView) view.findViewById(R.id.txt_probe_serial)).getText().toString())) {
                        row[0] = view;
                        return true;
                    }
                }
                return false;
            }
        }, 5000));
        row[0].findViewById(R.id.grp_connect_disconnect).performClick();
        assertTrue("handshake did not finish", probe.awaitConnected(8000));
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
        final DataLoggingActivity screen = open(main);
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

    protected static void waitFor(String failure, StandInProbe.Condition condition, long millis) {
        assertTrue(failure, StandInProbe.idleUntil(condition, millis));
    }

    /** Lets the app run for a while (its threads, the main looper and the clock). */
    protected static void runFor(long millis) {
        StandInProbe.idleFor(millis);
    }

    /** The screen the given one started last, created and resumed. */
    protected static <T extends Activity> T open(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        lastStarted = next;
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            lastController = Robolectric.buildActivity(type, next).setup();
            return (T) lastController.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result the screen opened last has set back to the screen that opened it. */
    protected static void returnResult(Activity from, Activity opened) {
        Shadows.shadowOf(from).receiveResult(lastStarted, Shadows.shadowOf(opened).getResultCode(),
                Shadows.shadowOf(opened).getResultIntent());
    }

    /** Main menu "add test" in the data files tab, saved under the given name. */
    protected Test addTestInDataFiles(String name) {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_add_test);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_input)).setText(name);
        dialog.findViewById(R.id.btn_save).performClick();
        idle();
        Test test = new TestDatabaseAdapter(context).findTestByName(user.getId(), name);
        assertNotNull(test);
        return test;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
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
