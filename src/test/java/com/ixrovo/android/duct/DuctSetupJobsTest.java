/*
 * Drives the rectangular and circular setup screens from the workflows tab the way a user would.
 * Each test checks that an out-of-range size is refused inside the value dialog. It then checks
 * that accepted sizes reach the logging settings screen in inches, together with their insertion
 * depths.
 */
package com.ixrovo.android.duct;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TextInputLayout;

import com.ixrovo.android.R;
import com.ixrovo.android.models.DuctTraverseScreenData;
import com.ixrovo.android.ui.CircularDuctTraverseSetupActivity;
import com.ixrovo.android.ui.DuctTraverseActivity;
import com.ixrovo.android.ui.DuctTraverseLoggingSettingsActivity;
import com.ixrovo.android.ui.RectangularDuctTraverseSetupActivity;
import com.ixrovo.android.ui.views.DuctView;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: describing the duct on the setup screens reached from the workflows tab. */
public class DuctSetupJobsTest extends DuctTestBase {

    @Test
    public void rectangularSetupRefusesOutOfRangeSizesAndHandsOnTheDepths() throws Exception {
        // IMPERIAL sets the preferred units before launch, so this screen takes and shows sizes in
        // inches.
        Activity setup = openSetup(R.id.btn_duct_rectangular, IMPERIAL);
        assertTrue(setup instanceof RectangularDuctTraverseSetupActivity);

        // Below the validator's 0.98 in: the dialog keeps the value and shows the range.
        Dialog refused = enterValue(setup, R.id.grp_duct_width, "0.5");
        assertEquals("Enter a value from 0.98 to 500.00",
                ((TextInputLayout) refused.findViewById(R.id.grp_value)).getError().toString());
        // The width row stays empty, which shows that the refused 0.5 never reached the screen.
        assertEquals("", text(setup, R.id.txt_duct_width_value));
        refused.dismiss();

        enterValue(setup, R.id.grp_duct_width, "20");
        enterValue(setup, R.id.grp_duct_height, "10");
        enterValue(setup, R.id.grp_duct_thickness, "4.5");
        // A smaller height leaves the 4.5 in wall at more than half of it: Next refuses.
        enterValue(setup, R.id.grp_duct_height, "8");
        clickMenu(setup, R.id.action_next);
        assertTrue(shown(setup), shown(setup).contains("The thickness must be less than 4.00"));
        // With the check failed, no next activity was started.
        assertNull(Shadows.shadowOf(setup).getNextStartedActivity());

        enterValue(setup, R.id.grp_duct_thickness, "1");
        // Log-T is picked here so that the depths below come from that method rather than equal
        // area.
        setup.findViewById(R.id.radio_duct_method_log_t).performClick();
        clickMenu(setup, R.id.action_next);

        Activity settings = open(setup);
        assertTrue(settings instanceof DuctTraverseLoggingSettingsActivity);
        // The setup hands everything on in one parcelable extra, read back here to check the sizes
        // in inches.
        DuctTraverseScreenData data = settings.getIntent().getParcelableExtra(DuctTraverseActivity.EXTRA_DUCT_TRAVERSE_SCREEN_DATA);
        assertEquals(DuctView.RECTANGULAR, data.getDuctType());
        assertEquals(20, data.getWidthInches(), 1e-9);
        assertEquals(8, data.getHeightInches(), 1e-9);
        assertEquals(1, data.getThicknessInches(), 1e-9);
        assertTrue(data.isLogT());
        // Log-T, inner 18 in and 6 in: five points each, c * inner + wall.
        assertArrayEquals(new double[]{2.332, 6.184, 10, 13.816, 17.668}, data.getHorizontalInsertions(), 1e-5);
        assertArrayEquals(new double[]{1.444, 2.728, 4, 5.272, 6.556}, data.getVerticalInsertions(), 1e-5);
    }

    @Test
    public void circularSetupInMillimetresHandsOnEqualAreaDepthsInInches() throws Exception {
        Activity setup = openSetup(R.id.btn_duct_circular, METRIC);
        assertTrue(setup instanceof CircularDuctTraverseSetupActivity);
        // A circular duct hides the width row, which is also what describeDuct uses to tell the
        // two setup screens apart.
        assertFalse(setup.findViewById(R.id.grp_duct_width).isShown());

        // METRIC makes the range millimetres: 12700 is 500 in * 25.4, so 13000 is refused.
        Dialog refused = enterValue(setup, R.id.grp_duct_diameter, "13000");
        assertEquals("Enter a value from 25 to 12700",
                ((TextInputLayout) refused.findViewById(R.id.grp_value)).getError().toString());
        refused.dismiss();

        enterValue(setup, R.id.grp_duct_diameter, "305");
        enterValue(setup, R.id.grp_duct_thickness, "13");
        // The row shows the value as typed in millimetres, while the extra below carries inches.
        assertEquals("305", text(setup, R.id.txt_duct_diameter_value));
        clickMenu(setup, R.id.action_next);

        DuctTraverseScreenData data = open(setup).getIntent().getParcelableExtra(DuctTraverseActivity.EXTRA_DUCT_TRAVERSE_SCREEN_DATA);
        assertEquals(DuctView.CIRCULAR, data.getDuctType());
        // Sizes are turned into inches by dividing by 25.4, so 305 mm is about 12.008 in.
        assertEquals(305 / 25.4, data.getDiameterInches(), 1e-4);
        assertEquals(13 / 25.4, data.getThicknessInches(), 1e-4);
        assertFalse(data.isLogT());
        // Inner 279 mm (10.98 in): eight equal-area points, from the wall's outer face.
        double[] c = {0.032, 0.105, 0.194, 0.323, 0.677, 0.806, 0.895, 0.968};
        double[] depths = new double[c.length];
        for (int i = 0; i < c.length; i++) {
            // Inner diameter is 305 - 2 * 13 = 279 mm; the first depth is (279 * 0.032 + 13) /
            // 25.4 = 21.928 / 25.4, about 0.863 in.
            depths[i] = (279 * c[i] + 13) / 25.4;
        }
        assertArrayEquals(depths, data.getDiameterInsertions(), 1e-5);
    }
}
