package com.ixrovo.android.duct;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.AppTestBase;
import com.ixrovo.android.MeasurementTypes;
import com.ixrovo.android.MeasurementUnits;
import com.ixrovo.android.R;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.utils.UserPrefs;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Locale;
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
        mainController = openController(login);
        main = mainController.get();
        connect(openConnectionScreen(main), probe);
        return main;
    }

    /** Taps a duct button on the main screen's workflows tab; returns the setup screen. */
    static Activity openSetup(Activity main, int buttonId) throws Exception {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        main.findViewById(buttonId).performClick();
        return open(main);
    }

    /** Enters the sizes and the wall (in the screen's unit), picks the method and presses Next. */
    static void describeDuct(Activity setup, String[] sizes, boolean logT) {
        int[] rows = setup.findViewById(R.id.grp_duct_width).isShown()
                ? new int[]{R.id.grp_duct_width, R.id.grp_duct_height, R.id.grp_duct_thickness}
                : new int[]{R.id.grp_duct_diameter, R.id.grp_duct_thickness};
        for (int i = 0; i < rows.length; i++) {
            enterValue(setup, rows[i], sizes[i]);
        }
        setup.findViewById(logT ? R.id.radio_duct_method_log_t : R.id.radio_duct_method_equal_area).performClick();
        clickMenu(setup, R.id.action_next);
    }

    static void clickMenu(Activity activity, int itemId) {
        Shadows.shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Lets the app's background work and the probe run until the condition holds. */
    static void waitFor(String what, StandInProbe.Condition condition) {
        waitFor(what, condition, 15000);
    }

    static String shown(Activity activity) {
        return AppStart.describe(activity);
    }
}
