/*
 * Walks from the rectangular duct button through traverse settings to the connected-probes picker.
 * It checks that tapping the listed probe sends it back to the settings screen, and that
 * destroying the picker leaves no listener on ProbeController. Each started screen is built by
 * hand from the intent the screen before it started. Its result is then delivered back by hand.
 */
package com.ixrovo.android.probes;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.ui.views.ConnectedProbesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: pick a connected probe for a duct traverse. */
public class ConnectedProbesTest extends ProbeTestBase {

    @Test
    public void tappedProbeIsReturnedToTheTraverseSettingsAndScreenLeavesNoListener() throws Exception {
        // probeOnCard fills this one-element array with the main screen it starts.
        MainActivity[] main = new MainActivity[1];
        probeOnCard(main, "AP800", "P8001", 2);
        ((TabLayout) main[0].findViewById(R.id.tab_layout)).getTabAt(1).select();
        runFor(100);
        main[0].findViewById(R.id.btn_duct_rectangular).performClick();
        Activity setup = open(main[0]);
        // Fills the three duct sizes before Next is pressed.
        enterValue(setup, R.id.grp_duct_width, "20");
        enterValue(setup, R.id.grp_duct_height, "8");
        enterValue(setup, R.id.grp_duct_thickness, "1");
        shadowOf(setup).clickMenuItem(R.id.action_next);
        Activity settings = open(setup);
        runFor(300);
        settings.findViewById(R.id.grp_duct_logging_select_new_probe_action).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        ActivityController<ConnectedProbesActivity> controller =
                Robolectric.buildActivity(ConnectedProbesActivity.class, pick).setup();
        ConnectedProbesActivity screen = controller.get();
        runFor(100);

        ListView list = (ListView) screen.findViewById(R.id.list_connected_probes);
        assertEquals(2, list.getCount()); // the probe and the "connect more" footer
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is delivered with the same intent that started the picker, so the settings
        // screen can match it to its request.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        runFor(100);
        assertEquals("Alias-8001", text(settings, R.id.txt_duct_logging_probe_alias));

        controller.pause().stop().destroy();
        // By the time the lifecycle reaches destroy, the picker must have removed itself as a
        // listener.
        assertFalse(ProbeController.getInstance(context).hasListener(screen));
    }
}
