/*
 * Drives the probe settings screen the way a user would and checks that each change reaches the
 * probe or the app's database. Each test calls settingsOfProbeOnCard, which remembers a probe,
 * lets the app connect it and show its card, opens settings from the gear icon and stores the
 * probe in the inherited field. A test then opens a section, acts through clicks and dialogs, and
 * uses waitFor to poll the probe's configuration bytes, unit bytes, advanced records or a database
 * adapter. If the expected value does not appear within 6 s, the test fails.
 */
package com.ixrovo.android.probes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.ConnectedProbeConfigDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.DisplayAndLogSettingDatabaseAdapter;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.ProbeSettingsActivity;
import com.ixrovo.android.ui.views.DurationPickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: probe settings from a card's gear icon. */
public class ProbeSettingsTest extends ProbeTestBase {

    @Test
    public void renameAndTimeConstantAreWrittenToProbe() throws Exception {
        ProbeSettingsActivity settings = settingsOfProbeOnCard("VTH-A", "P5001");

        settings.findViewById(R.id.grp_probe_name).performClick();
        Dialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.edit_text_input)).setText("Lab#Probe_12345");
        rename.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "LabProbe12".equals(probe.getAlias()));
        assertEquals("LabProbe12", text(settings.findViewById(R.id.grp_probe_name), R.id.txt_probe_name_value));

        pickDuration(settings, R.id.grp_time_constant, 0, 12);
        // Byte 16 is the same byte that parseConfig reads as the time constant in
        // ProbeProtocolTest.
        waitFor(() -> probe.getConfiguration()[16] == 12);
    }

    @Test
    public void lcdSleepMismatchOffersRetryAndRevertKeepsNextToggle() throws Exception {
        ProbeSettingsActivity settings = settingsOfProbeOnCard("VT-A", "P5002");
        openSection(settings, R.id.grp_lcd_sleep_time);
        Switch lcdSleep = (Switch) settings.findViewById(R.id.switch_lcd_sleep);
        assertTrue(lcdSleep.isChecked());

        // The probe does not answer the new time: the app offers to retry, "No" reverts.
        probe.setUnresponsive(true);
        pickDuration(settings, R.id.grp_time, 2, 0);
        // A one-element array lets the anonymous Condition hand the found dialog back to the test
        // method.
        final Dialog[] retry = new Dialog[1];
        assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                retry[0] = latestDialog();
                // The duration picker may still be the latest dialog, so the wait ends only when a
                // different dialog, the retry prompt, is showing.
                return !(retry[0] instanceof DurationPickerDialog) && retry[0].isShowing();
            }
        }, 8000));
        ((android.support.v7.app.AlertDialog) retry[0]).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runFor(100);
        // Choosing "No" restores the earlier state, so the switch is still on.
        assertTrue(lcdSleep.isChecked());
        probe.setUnresponsive(false);

        lcdSleep.performClick();
        waitFor(() -> probe.getConfiguration()[1] == 2);
        assertFalse(lcdSleep.isChecked());
        // the toggle sends the confirmed 300 s, not the refused 2 min
        assertEquals(300, (probe.getConfiguration()[4] & 0xFF) | (probe.getConfiguration()[5] & 0xFF) << 8);
    }

    @Test
    public void autoShutOffAndLcdScrollingAreAppliedAndReadBack() throws Exception {
        ProbeSettingsActivity settings = settingsOfProbeOnCard("VT-A", "P5003");

        openSection(settings, R.id.grp_auto_shut_off_time);
        final Switch autoOff = (Switch) settings.findViewById(R.id.switch_auto_shut_off);
        autoOff.performClick();
        // Also waits for the switch to be enabled again, so its checked state is read only after
        // the write has finished.
        waitFor(() -> probe.getConfiguration()[2] == 2 && autoOff.isEnabled());
        assertFalse(autoOff.isChecked());
        settings.onBackPressed();
        runFor(100);

        openSection(settings, R.id.grp_lcd_scrolling);
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.grp_meas_container);
        // The VT-A shows four rows here.
        assertEquals(4, rows.getChildCount());
        rows.getChildAt(2).performClick();
        // Unit bytes come in pairs per measurement, as in parseUnits, where 6 bytes give 3
        // measurements. Row 2 therefore starts at index 4, and its 0x30 bits must become 0x20.
        waitFor(() -> (probe.getUnits()[4] & 0x30) == 0x20);
        // Gives any later writes time to land before checking that row 1, at index 2, kept 0x30
        // and that the unchecked box stayed unchecked.
        runFor(300);
        assertEquals(0x30, probe.getUnits()[2] & 0x30);
        assertFalse(((CheckBox) rows.getChildAt(2).findViewById(R.id.check_measurement)).isChecked());
    }

    @Test
    public void temperatureOffsetIsRangeCheckedAndWrittenToProbe() throws Exception {
        ProbeSettingsActivity settings = settingsOfProbeOnCard("VTH-A", "P5004");
        openSection(settings, R.id.txt_correction_and_offset);

        // An offset of 7 fails the range check, so the dialog stays open for another value.
        Dialog offset = enterValue(settings, R.id.grp_temperature, "7");
        assertTrue(offset.isShowing());
        ((EditText) offset.findViewById(R.id.edit_value)).setText("1.5");
        offset.findViewById(R.id.btn_ok).performClick();
        // A temperature offset is stored in advanced record 1.
        waitFor(() -> record(probe.getAdvancedConfiguration(), 1) == 1.5f);
        idleClock(2500); // the screen compares what it read back after 2 s
        String shown = AppStart.describe(settings);
        // The error text would appear if the value read back after 2 s differed from the value
        // sent.
        assertFalse(shown, shown.contains(context.getString(R.string.error_update_correction)));
    }

    @Test
    public void kFactorIsWrittenOnBack() throws Exception {
        ProbeSettingsActivity settings = settingsOfProbeOnCard("AP800", "P5005");
        openSection(settings, R.id.txt_k_factor);

        enterValue(settings, R.id.edit_k_factor, "2.5");
        settings.onBackPressed();
        // For the AP800, the k-factor lands in record 4. It is written only when the user leaves
        // the section, not as the value is typed.
        waitFor(() -> record(probe.getAdvancedConfiguration(), 4) == 2.5f);
    }

    @Test
    public void primaryMeasurementAndDisplayLoggingAreKeptPerProbe() throws Exception {
        final ProbeSettingsActivity settings = settingsOfProbeOnCard("VTH-A", "P5006");

        settings.findViewById(R.id.grp_primary_measurement).performClick();
        waitFor(() -> settings.findViewById(R.id.grp_radio_holder) != null
                && settings.findViewById(R.id.grp_radio_holder).findViewWithTag(2) != null);
        ViewGroup radios = (ViewGroup) settings.findViewById(R.id.grp_radio_holder);
        radios.findViewWithTag(2).performClick();
        // The primary measurement is stored per serial in the connected-probe table, and the
        // radio's tag is the type that is saved.
        waitFor(() -> new ConnectedProbeConfigDatabaseAdapter(context).findBySerial("P5006")
                .getPrimaryMeasurementType() == 2);
        assertTrue(radios.getChildCount() > 1);
        settings.onBackPressed();
        runFor(300);

        openSection(settings, R.id.txt_display_and_logging_setup);
        runFor(400);
        settings.findViewById(R.id.grp_relative_humidity).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog choice = (AlertDialog) latestDialog();
        ((Spinner) choice.findViewById(R.id.spinner_choices)).setSelection(3); // 4 = log only
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Spinner position 3 is stored as 4, in measurement setting 3 of this serial.
        waitFor(() -> new DisplayAndLogSettingDatabaseAdapter(context).findMeasurementSetting("P5006", 3)
                .getDisplayLogging() == 4);
    }

    /** The value of the advanced configuration's record for this probe index (5-byte records after 24 bytes). */
    private static float record(byte[] advanced, int index) {
        // Records start after 24 bytes, and the i + 5 bound stops before a partial record.
        for (int i = 24; i + 5 <= advanced.length; i += 5) {
            if (advanced[i] == index) {
                return ByteBuffer.wrap(advanced, i + 1, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            }
        }
        // NaN never equals a float, so a missing record keeps waitFor polling until it fails.
        return Float.NaN;
    }
}
