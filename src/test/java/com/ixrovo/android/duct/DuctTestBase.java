package com.ixrovo.android.duct;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.MeasurementTypes;
import com.ixrovo.android.MeasurementUnits;
import com.ixrovo.android.R;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.utils.UserPrefs;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Steps a user takes on the duct traverse screens, from the app's start. */
abstract class DuctTestBase extends AppTestBase {

    /** The app's own default units for a US and for a UK phone (ft/min and ft3/min; m/s and m3/s). */
    static final int[] IMPERIAL = units(Locale.US);
    static final int[] METRIC = units(Locale.UK);

    private static int[] units(Locale locale) {
        List<Integer> types = MeasurementTypes.getBasicMeasurementTypes();
        int[] units = new int[types.size()];
        for (int i = 0; i < units.length; i++) {
            units[i] = MeasurementUnits.getDefaultUnitForType(types.get(i), locale);
        }
        return units;
    }

    StandInProbe probe;
    /** The main screen that startWithProbe opened. */
    Activity main;
    ActivityController<? extends Activity> mainController;

    @After
    public void switchProbesOff() {
        StandInProbe.switchAllOff();
    }

    /** Signs in, starts the app and taps a duct button on the workflows tab; returns the setup screen. */
    Activity openSetup(int buttonId, int[] units) throws Exception {
        signIn(fullLicense(3));
        UserPrefs.setPreferredUoM(context, units);
        return openSetup(AppStart.launch(), buttonId);
    }

    /** Signs in, starts the app and connects a stand-in probe from the main menu's connect screen. */
    Activity startWithProbe(int[] units, String model, String serial, String alias) throws Exception {
        signIn(fullLicense(3));
        UserPrefs.setPreferredUoM(context, units);
        StandInProbe.preparePhone(context);
        probe = StandInProbe.present(context, model, serial, alias);
        // As AppStart.launch(), keeping the main screen's controller so it can be paused and resumed.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        idle();
        mainController = nextController(login);
        Activity main = mainController.get();
        clickMenu(main, R.id.action_connect);
        Activity scan = next(main);
        View[] row = new View[1];
        waitFor("probe in the scan list", () -> {
            ListView list = (ListView) scan.findViewById(R.id.list_view);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                row[0] = list.getAdapter().getView(i, null, list);
                if (probe.serial.equals(((TextView) row[0].findViewById(R.id.txt_probe_serial)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        row[0].findViewById(R.id.grp_connect_disconnect).performClick();
        assertTrue("handshake did not finish", probe.awaitConnected(15000));
        this.main = main;
        return main;
    }

    /** Taps a duct button on the main screen's workflows tab; returns the setup screen. */
    static Activity openSetup(Activity main, int buttonId) throws Exception {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        main.findViewById(buttonId).performClick();
        return next(main);
    }

    /** Starts the activity that {@code from} asked for, as Android would. */
    static Activity next(Activity from) throws Exception {
        return nextController(from).get();
    }

    static ActivityController<? extends Activity> nextController(Activity from) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Enters the sizes and the wall (in the screen's unit), picks the method and presses Next. */
    static void describeDuct(Activity setup, String[] sizes, boolean logT) {
        int[] rows = setup.findViewById(R.id.grp_duct_width).isShown()
                ? new int[]{R.id.grp_duct_width, R.id.grp_duct_height, R.id.grp_duct_thickness}
                : new int[]{R.id.grp_duct_diameter, R.id.grp_duct_thickness};
        for (int i = 0; i < rows.length; i++) {
            enterSize(setup, rows[i], sizes[i]);
        }
        setup.findViewById(logT ? R.id.radio_duct_method_log_t : R.id.radio_duct_method_equal_area).performClick();
        clickMenu(setup, R.id.action_next);
    }

    /** Taps a size row of the setup screen, types the value and presses OK; returns the dialog. */
    static Dialog enterSize(Activity setup, int rowId, String value) {
        setup.findViewById(rowId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_value)).setText(value);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        return dialog;
    }

    /** Taps a view and lets the main looper run (ButterKnife ignores a second tap until then). */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void clickMenu(Activity activity, int itemId) {
        Shadows.shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Lets the app's background work and the probe run until the condition holds. */
    static void waitFor(String what, StandInProbe.Condition condition) {
        assertTrue("timed out waiting for " + what, StandInProbe.idleUntil(condition, 15000));
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static String shown(Activity activity) {
        return AppStart.describe(activity);
    }
}
