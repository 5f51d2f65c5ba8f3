package com.ixrovo.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.data.DatabaseInstance;
import com.ixrovo.android.data.databaseAdapters.LicenseDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.UserDatabaseAdapter;
import com.ixrovo.android.models.License;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.User;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.fragments.DataFilesFragment;
import com.ixrovo.android.ui.views.DurationPickerDialog;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.TimeStampSynchronizer;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.webservices.Wrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;
import java.util.HashSet;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Base of the tests that run the app: Robolectric gives every test a new application and data folder, while the
 * app keeps singletons and caches in static fields for the whole process, so those start empty for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application context;

    @Before
    public void resetApp() {
        context = RuntimeEnvironment.getApplication();
        resetStatics();
        AppStart.prepareDevice(context);
        // No test reaches the license manager's real address: with no stand-in server, calls are refused here.
        pointAppAt("http://127.0.0.1:9/");
    }

    /** Points the app at a license manager through its own setting Constants.ENV. */
    protected static void pointAppAt(final String url) {
        Constants.ENV = new Environment() {
            @Override
            public String getApiUrl() {
                return url;
            }
        };
    }

    @After
    public void stopApp() {
        StandInProbe.switchAllOff();
        DatabaseInstance.getInstance(context).getDatabase().close();
        resetStatics();
    }

    private static void resetStatics() {
        ReflectionHelpers.setStaticField(DatabaseInstance.class, "instance", null);
        // ButterKnife ignores clicks until a posted runnable runs; a test that ends right after a click leaves it off.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ReflectionHelpers.setStaticField(Wrapper.class, "self", null);
        ReflectionHelpers.setStaticField(ProbeController.class, "instance", null);
        ReflectionHelpers.setStaticField(TimeStampSynchronizer.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationUpdater.class, "instance", null);
        ReflectionHelpers.setStaticField(AlertUtils.class, "snackbar", null);
        ReflectionHelpers.setStaticField(ProbeHolder.class, "probeList", null);
        ReflectionHelpers.setStaticField(ProbeHolder.class, "probesBySerial", null);
        ReflectionHelpers.setStaticField(ProbeHolder.class, "probesCollapsedStateBySerial", null);
        ReflectionHelpers.setStaticField(ProbeHolder.class, "disconnectedProbes", new HashSet<String>());
        for (String cache : new String[]{"cachedUser", "cachedLicense", "cachedUnits", "cachedProbeSerials",
                "cachedNotificationType"}) {
            ReflectionHelpers.setStaticField(UserPrefs.class, cache, null);
        }
    }

    /**
     * Signs a user in the way a finished login leaves the app (user row, "loggedInUser", the stored licenses and the
     * current one), without a server: tests and runs begin behind the license check.
     */
    protected User signIn(License license) {
        User user = new User("user@example.com", "access-token", "refresh-token",
                System.currentTimeMillis() + 3600 * 1000L, license.getLicenseType());
        new UserDatabaseAdapter(context).insert(user);
        new LicenseDatabaseAdapter(context).insert(license);
        UserPrefs.saveUserAsLoggedIn(context, user);
        UserPrefs.saveCurrentLicense(context, license);
        return user;
    }

    /** A license with every feature and room for {@code maxProbes} probes. */
    protected static License fullLicense(int maxProbes) {
        License license = new License();
        license.setLicenseType(3);
        license.setName("Full");
        license.setMaxConnectedProbes(maxProbes);
        license.setDisplayReadings(true);
        license.setDisplayMinMax(true);
        license.setDisplayAvarage(true);
        license.setDisplayFlowCalc(true);
        license.setLogData(true);
        license.setHasTestExport(true);
        license.setCanSaveTestOnSdCard(true);
        license.setHasGraphing(true);
        license.setHasDuctTraverse(true);
        license.setCalibrationDataOnDemand(true);
        license.setProbeConfigurations(true);
        license.setVelocityDpCalculations(true);
        license.setMultipleUnitsOfMeasure(true);
        license.setDisplayDewPointWBT(true);
        license.setDisplayCorrectionOffset(true);
        return license;
    }

    /** A measurement of the probe row {@code probeId}. */
    protected static Measurement measurement(int probeId, int type, int unit, double value) {
        Measurement measurement = new Measurement();
        measurement.setProbeId(probeId);
        measurement.setMeasurementType(type);
        measurement.setUnitType(unit);
        measurement.setValue(value);
        return measurement;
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

    /** The screen {@code from} started last, created and resumed as Android would. */
    protected static <T extends Activity> ActivityController<T> openController(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static <T extends Activity> T open(Activity from) {
        return AppTestBase.<T>openController(from).get();
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads, the main looper and its clock run for about this long. */
    protected static void runFor(long millis) {
        StandInProbe.idleFor(millis);
    }

    protected static void waitFor(String what, StandInProbe.Condition condition, long millis) {
        assertTrue("timed out waiting for " + what, StandInProbe.idleUntil(condition, millis));
    }

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Taps the positive button of the dialog in front. */
    protected static void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a view and lets the main looper run (ButterKnife ignores a second tap until then). */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Taps a row that asks for a number, types the value and presses OK; returns the dialog. */
    protected static Dialog enterValue(Activity screen, int rowId, String value) {
        screen.findViewById(rowId).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_value)).setText(value);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        return dialog;
    }

    /** Taps a row that asks for a duration, turns the picker to minutes and seconds and presses OK. */
    protected static void pickDuration(Activity screen, int rowId, int minutes, int seconds) {
        click(screen, rowId);
        DurationPickerDialog picker = (DurationPickerDialog) latestDialog();
        picker.updateTime(minutes, seconds);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Starts the app and selects the data files tab; returns the main screen. */
    protected static Activity openDataFiles() throws Exception {
        Activity main = AppStart.launch();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        return main;
    }

    protected static DataFilesFragment dataFiles(Activity main) {
        for (Fragment fragment : ((AppCompatActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DataFilesFragment) {
                return (DataFilesFragment) fragment;
            }
        }
        throw new AssertionError("no data files tab");
    }

    /** The data files list, laid out on a phone-sized screen. */
    protected static RecyclerView dataFilesList(Activity main) {
        RecyclerView list = (RecyclerView) dataFiles(main).getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Main menu "connect": the probe connection screen. */
    protected static Activity openConnectionScreen(Activity main) {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_connect);
        return open(main);
    }

    /** The row of the scan list that shows this serial, once the scan has listed it. */
    protected static View scanRow(final Activity scan, final String serial) {
        final View[] found = new View[1];
        waitFor("probe " + serial + " in the scan list", new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                ListView list = (ListView) scan.findViewById(R.id.list_view);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    found[0] = list.getAdapter().getView(i, null, list);
                    if (serial.equals(text(found[0], R.id.txt_probe_serial))) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
        return found[0];
    }

    /** Taps Connect on the probe's row of the scan list and waits for the whole handshake. */
    protected static void connect(Activity scan, StandInProbe probe) {
        scanRow(scan, probe.serial).findViewById(R.id.grp_connect_disconnect).performClick();
        assertTrue("handshake did not finish", probe.awaitConnected(15000));
    }
}
