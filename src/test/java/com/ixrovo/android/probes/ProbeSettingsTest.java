package com.ixrovo.android.probes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixrovo.android.data.databaseAdapters.ConnectedProbeConfigDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.DisplayAndLogSettingDatabaseAdapter;
import android.widget.Switch;

import com.ixrovo.android.R;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.MainActivity;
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
        MainActivity[] main = new MainActivity[1];
        final StandInProbe probe = probeOnCard(main, "VTH-A", "P5001", 2);
        ProbeSettingsActivity settings = openSettings(main[0]);

        settings.findViewById(R.id.grp_probe_name).performClick();
        Dialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.edit_text_input)).setText("Lab#Probe_12345");
        rename.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "LabProbe12".equals(probe.getAlias()));
        assertEquals("LabProbe12", text(settings.findViewById(R.id.grp_probe_name), R.id.txt_probe_name_value));

        settings.findViewById(R.id.grp_time_constant).performClick();
        DurationPickerDialog picker = (DurationPickerDialog) latestDialog();
        picker.updateTime(0, 12);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> probe.getConfiguration()[16] == 12);
    }

    @Test
    public void lcdSleepMismatchOffersRetryAndRevertKeepsNextToggle() throws Exception {
        MainActivity[] main = new MainActivity[1];
        final StandInProbe probe = probeOnCard(main, "VT-A", "P5002", 2);
        ProbeSettingsActivity settings = openSettings(main[0]);
        settings.findViewById(R.id.grp_lcd_sleep_time).performClick();
        idle(100);
        Switch lcdSleep = (Switch) settings.findViewById(R.id.switch_lcd_sleep);
        assertTrue(lcdSleep.isChecked());

        // The probe does not answer the new time: the app offers to retry, "No" reverts.
        probe.setUnresponsive(true);
        settings.findViewById(R.id.grp_time).performClick();
        DurationPickerDialog picker = (DurationPickerDialog) latestDialog();
        picker.updateTime(2, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Dialog[] retry = new Dialog[1];
        assertTrue(StandInProbe.idleUntil(new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                retry[0] = latestDialog();
                return retry[0] != null && retry[0] != null && !(retry[0] instanceof DurationPickerDialog)
                        && retry[0].isShowing();
            }
        }, 8000));
        ((android.support.v7.app.AlertDialog) retry[0]).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(lcdSleep.isChecked());
        probe.setUnresponsive(false);

        lcdSleep.performClick();
        waitFor(() -> probe.getConfiguration()[1] == 2);
        assertFalse(lcdSleep.isChecked());
    }

    @Test
    public void autoShutOffAndLcdScrollingAreAppliedAndReadBack() throws Exception {
        MainActivity[] main = new MainActivity[1];
        final StandInProbe probe = probeOnCard(main, "VT-A", "P5003", 2);
        ProbeSettingsActivity settings = openSettings(main[0]);

        settings.findViewById(R.id.grp_auto_shut_off_time).performClick();
        idle(100);
        final Switch autoOff = (Switch) settings.findViewById(R.id.switch_auto_shut_off);
        autoOff.performClick();
        waitFor(() -> probe.getConfiguration()[2] == 2 && autoOff.isEnabled());
        assertFalse(autoOff.isChecked());
        settings.onBackPressed();
        idle(100);

        settings.findViewById(R.id.grp_lcd_scrolling).performClick();
        idle(100);
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.grp_meas_container);
        assertEquals(4, rows.getChildCount());
        rows.getChildAt(2).performClick();
        waitFor(() -> (probe.getUnits()[4] & 0x30) == 0x20);
        idle(300);
        assertEquals(0x30, probe.getUnits()[2] & 0x30);
        assertFalse(((CheckBox) rows.getChildAt(2).findViewById(R.id.check_measurement)).isChecked());
    }

    @Test
    public void temperatureOffsetIsRangeCheckedAndWrittenToProbe() throws Exception {
        MainActivity[] main = new MainActivity[1];
        final StandInProbe probe = probeOnCard(main, "VTH-A", "P5004", 2);
        ProbeSettingsActivity settings = openSettings(main[0]);
        settings.findViewById(R.id.txt_correction_and_offset).performClick();
        idle(100);

        settings.findViewById(R.id.grp_temperature).performClick();
        Dialog offset = latestDialog();
        ((EditText) offset.findViewById(R.id.edit_value)).setText("7");
        offset.findViewById(R.id.btn_ok).performClick();
        assertTrue(offset.isShowing());
        ((EditText) offset.findViewById(R.id.edit_value)).setText("1.5");
        offset.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> record(probe.getAdvancedConfiguration(), 1) == 1.5f);
        idleClock(2500); // the screen compares what it read back after 2 s
        String shown = com.ixrovo.android.AppStart.describe(settings);
        assertFalse(shown, shown.contains(context.getString(R.string.error_update_correction)));
    }

    @Test
    public void kFactorIsWrittenOnBack() throws Exception {
        MainActivity[] main = new MainActivity[1];
        final StandInProbe probe = probeOnCard(main, "AP800", "P5005", 2);
        ProbeSettingsActivity settings = openSettings(main[0]);
        settings.findViewById(R.id.txt_k_factor).performClick();
        idle(100);

        settings.findViewById(R.id.edit_k_factor).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_value)).setText("2.5");
        dialog.findViewById(R.id.btn_ok).performClick();
        settings.onBackPressed();
        waitFor(() -> record(probe.getAdvancedConfiguration(), 4) == 2.5f);
    }

    @Test
    public void primaryMeasurementAndDisplayLoggingAreKeptPerProbe() throws Exception {
        MainActivity[] main = new MainActivity[1];
        probeOnCard(main, "VTH-A", "P5006", 2);
        final ProbeSettingsActivity settings = openSettings(main[0]);

        settings.findViewById(R.id.grp_primary_measurement).performClick();
        waitFor(() -> settings.findViewById(R.id.grp_radio_holder) != null
                && settings.findViewById(R.id.grp_radio_holder).findViewWithTag(2) != null);
        ViewGroup radios = (ViewGroup) settings.findViewById(R.id.grp_radio_holder);
        radios.findViewWithTag(2).performClick();
        waitFor(() -> new ConnectedProbeConfigDatabaseAdapter(context).findBySerial("P5006")
                .getPrimaryMeasurementType() == 2);
        assertTrue(radios.getChildCount() > 1);
        settings.onBackPressed();
        idle(300);

        settings.findViewById(R.id.txt_display_and_logging_setup).performClick();
        idle(500);
        settings.findViewById(R.id.grp_relative_humidity).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog choice = (AlertDialog) latestDialog();
        ((Spinner) choice.findViewById(R.id.spinner_choices)).setSelection(3); // 4 = log only
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> new DisplayAndLogSettingDatabaseAdapter(context).findMeasurementSetting("P5006", 3)
                .getDisplayLogging() == 4);
    }

    /** The value of the advanced configuration's record for this probe index (5-byte records after 24 bytes). */
    private static float record(byte[] advanced, int index) {
        for (int i = 24; i + 5 <= advanced.length; i += 5) {
            if (advanced[i] == index) {
                return ByteBuffer.wrap(advanced, i + 1, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            }
        }
        return Float.NaN;
    }
}
