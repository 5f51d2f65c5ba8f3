/*
 * Drives LoggingSettingsActivity under Robolectric against settings written straight to the
 * database, and checks what the screen accepts, refuses and saves. setUp signs in and creates a
 * test for the user. Each case then stores a setting with storeSetting and calls open(), which
 * builds the screen with that test in its intent, so the screen loads what was stored. Results are
 * read back two ways: from the database through stored(), and from the intent the screen sets when
 * it finishes.
 */
package com.ixrovo.android.logging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.LoggingSettingDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.LoggingSetting;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.LoggingSettingsActivity;
import com.ixrovo.android.ui.views.DurationPicker;
import com.ixrovo.android.ui.views.DurationPickerDialog;
import com.ixrovo.android.utils.LocaleFormatUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The limits LoggingSettingsActivity keeps on the interval, the length, the sample count and the test's name. */
public class LoggingSettingsRulesTest extends LoggingTestBase {

    /**
     * Created in setUp for the signed-in user and handed to the screen as the "test" extra.
     */
    private Test test;
    /**
     * The screen that open() built last; each call replaces it.
     */
    private LoggingSettingsActivity screen;

    @Before
    public void setUp() {
        runTasksInline();
        signInFull();
        test = new TestDatabaseAdapter(context).createByUserId(user.getId(), false);
    }

    private void open() {
        Intent intent = new Intent(context, LoggingSettingsActivity.class).putExtra("test", test);
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // the screen posted before any view is read.
        screen = Robolectric.buildActivity(LoggingSettingsActivity.class, intent).setup().get();
        idle();
    }

    /**
     * Reads the user's setting from the database again on each call, so it reflects what the
     * screen saved, not the copy storeSetting returned.
     */
    private LoggingSetting stored() {
        return new LoggingSettingDatabaseAdapter(context).findByUserId(user.getId());
    }

    /** Opens the interval picker, turns its wheels to the given time (null keeps what it shows) and presses OK. */
    private DurationPickerDialog pickInterval(Integer minutes, Integer seconds) {
        screen.findViewById(R.id.grp_sampling_interval).performClick();
        // The click must open a DurationPickerDialog, or this cast fails.
        DurationPickerDialog dialog = (DurationPickerDialog) ShadowDialog.getLatestDialog();
        DurationPicker picker = (DurationPicker) dialog.findViewById(R.id.duration_picker);
        if (minutes != null) {
            picker.setCurrentMinutes(minutes);
            picker.setCurrentSeconds(seconds);
        }
        // OK runs the screen's checks; idle() lets any save or message it starts finish before the
        // caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @org.junit.Test
    public void backBeforeTheSettingHasLoadedLeavesTheScreen() {
        // A no-op executor drops every AsyncTask, so the setting never loads and back is pressed
        // on a screen still waiting for it.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        open();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @org.junit.Test
    public void manualIntervalReopensWithItsMinutesAndIsKeptByOk() {
        storeSetting(1, 75, 60, false);
        open();

        // In mode 1 the stored 75 seconds must reopen as 1 minute 15 seconds, and OK with nothing
        // changed must keep 75.
        DurationPickerDialog dialog = pickInterval(null, null);

        assertEquals(1, dialog.getCurrentMinutes());
        assertEquals(15, dialog.getCurrentSeconds());
        assertEquals(75, stored().getSamplingIntervalManualSeconds());
    }

    @org.junit.Test
    public void continuousIntervalMustBeNonZeroAndWithinTheTestLength() {
        storeSetting(2, 10, 60, false);
        open();

        // With a 60-second length, 0:00 is refused as zero and 1:30 (90 s) as longer than the
        // test; neither changes the stored 10.
        pickInterval(0, 0);
        assertEquals(screen.getString(R.string.error_sampling_interval_zero), lastAlert());
        pickInterval(1, 30);
        assertEquals(screen.getString(R.string.error_sampling_interval), lastAlert());
        assertEquals(10, stored().getSamplingIntervalContinuousSeconds());

        // 0:20 is 20 s, within 60, so it is saved and the label shows it in the locale's duration
        // format.
        pickInterval(0, 20);
        assertEquals(20, stored().getSamplingIntervalContinuousSeconds());
        assertEquals(LocaleFormatUtils.formatTimeAsDuration(0, 0, 20),
                ((TextView) screen.findViewById(R.id.txt_sampling_interval)).getText().toString());
    }

    @org.junit.Test
    public void leavingKeepsTheSampleCountAndRoundsTheLengthToTheInterval() {
        // An interval of 1 s over 86400 s makes 86400 samples, so back shows a warning naming that
        // count instead of leaving.
        storeSetting(2, 1, 86400, false);
        open();

        screen.onBackPressed();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.samples_number_exceeded_warning, 86400),
                Shadows.shadowOf(warning).getMessage().toString());
        assertFalse(screen.isFinishing());

        // A new setting and a second screen; the first screen stays unfinished and is not touched
        // again.
        storeSetting(2, 300, 1000, false);
        open();
        screen.onBackPressed();
        idle();
        // 1000 s is not a multiple of 300, so it goes up to the next one: 1000 / 300 is 3.33, four
        // intervals give 1200, already stored before the dialog is confirmed.
        assertEquals(1200, stored().getTestLengthSeconds());
        // Confirming the alert finishes the screen with RESULT_OK and the rounded setting in the
        // loggingSettings extra.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        LoggingSetting returned = (LoggingSetting) Shadows.shadowOf(screen).getResultIntent()
                .getSerializableExtra("loggingSettings");
        assertEquals(1200, returned.getTestLengthSeconds());
    }

    @org.junit.Test
    public void renameRefusesANameTakenOnceTrimmed() {
        Test other = new TestDatabaseAdapter(context).createByUserId(user.getId(), false);
        String takenName = other.getName();
        String ownName = test.getName();
        open();

        screen.findViewById(R.id.grp_test_id).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_input)).setText(takenName + " ");
        dialog.findViewById(R.id.btn_save).performClick();
        idle();

        assertEquals(screen.getString(R.string.error_test_name_duplicated),
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.grp_edit_holder)).getError()));
        // On the error the dialog stays open and the database keeps the old name.
        assertTrue(dialog.isShowing());
        assertEquals(ownName, new TestDatabaseAdapter(context).findById(test.getId()).getName());
        // Back after a refused rename still reports the unchanged name as newTestName.
        screen.onBackPressed();
        assertEquals(ownName, Shadows.shadowOf(screen).getResultIntent().getStringExtra("newTestName"));
    }
}
