/*
 * Checks the SD card feature from probe settings. Download reads the probe's log and imports it as
 * a new test, and the user's "Yes" then clears the card. The test waits for the completion dialog,
 * then confirms through the database adapters that exactly one test with three samples exists. It
 * also checks that the probe saw acknowledged reads and that a wake lock was held at least once.
 * After the positive button is pressed, it polls until the probe's log is empty and checks that
 * exactly one 0x05 message reached the probe.
 */
package com.ixrovo.android.probes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.PowerManager;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.ProbeSettingsActivity;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: download the probe's SD-card log as a new test, then delete the card's data. */
public class SdCardTest extends ProbeTestBase {

    @org.junit.Test
    public void downloadImportsLogAsTestAndYesDeletesCardData() throws Exception {
        ProbeSettingsActivity settings = settingsOfProbeOnCard("VTH-A", "P6001");
        openSection(settings, R.id.grp_sd_card);
        settings.findViewById(R.id.btn_download).performClick();

        // A one-element array carries the matched dialog out of the anonymous Condition.
        final Dialog[] done = new Dialog[1];
        assertTrue("no download-complete dialog", StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                done[0] = latestDialog();
                return done[0].isShowing() && AppStart.describe(done[0]).contains(
                        context.getString(R.string.download_complete));
            }
        }, 8000));
        // The app starts with no tests, so the download must have created the only one.
        List<Test> tests = new TestDatabaseAdapter(context).findAll(null);
        assertEquals(1, tests.size());
        assertEquals(3, new SampleDatabaseAdapter(context).findSampleCountByTestId(tests.get(0).getId()));
        assertTrue("the first read reached the probe", probe.getAckReads() > 0);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock must have been acquired at least once while the download ran.
        assertTrue(((ShadowPowerManager.ShadowWakeLock) Shadow.extract(wakeLock)).getTimesHeld() > 0);

        ((android.support.v7.app.AlertDialog) done[0]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                return probe.getSdLog().length == 0;
            }
        }, 3000));
        assertEquals(1, probe.received((byte) 0x05));
    }
}
