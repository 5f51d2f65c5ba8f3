package com.ixrovo.android.logging;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.DataLoggingService;
import com.ixrovo.android.MeasurementTypes;
import com.ixrovo.android.MeasurementUnits;
import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.LoggingSettingDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.PhotoDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.StandardActualDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TargetSettingsDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.License;
import com.ixrovo.android.models.LoggingSetting;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.TargetSettings;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.standin.StandInProbe;
import com.ixrovo.android.ui.ChooseAvailableTestActivity;
import com.ixrovo.android.ui.CircularDuctTraverseSetupActivity;
import com.ixrovo.android.ui.DataLoggingActivity;
import com.ixrovo.android.ui.LoggingSettingsActivity;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.ui.PreferenceSettingsActivity;
import com.ixrovo.android.ui.ProbeConnectionActivity;
import com.ixrovo.android.ui.RectangularDuctTraverseSetupActivity;
import com.ixrovo.android.ui.SampleNotificationsActivity;
import com.ixrovo.android.ui.StandardActualActivity;
import com.ixrovo.android.ui.TargetValueActivity;
import com.ixrovo.android.ui.UnitsOfMeasureActivity;
import com.ixrovo.android.ui.UserProfileActivity;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.LocaleFormatUtils;
import com.ixrovo.android.utils.UserPrefs;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The jobs of the main screen, the logging screen, targets and preferences, each run from the app's start. */
public class LoggingJobsTest extends LoggingTestBase {

    /**
     * Takes the next started activity off the shadow's queue, so each call sees one new start;
     * returns its class name, or null when nothing was started.
     */
    private static String started(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @org.junit.Test
    public void job1MainScreenTabsMenuAndWorkflows() throws Exception {
        user = signIn(fullLicense(2));
        MainActivity screen = (MainActivity) AppStart.launch();
        ShadowActivity shadow = Shadows.shadowOf(screen);

        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tab_layout);
        // Three tabs, and selecting the second moves the pager to page 1.
        assertEquals(3, tabs.getTabCount());
        assertEquals(screen.getString(R.string.workflows), tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
        screen.findViewById(R.id.btn_duct_rectangular).performClick();
        // ButterKnife takes the next click only after the main looper ran.
        idle();
        // Each workflow button starts its duct traverse setup screen.
        assertEquals(RectangularDuctTraverseSetupActivity.class.getName(), started(screen));
        screen.findViewById(R.id.btn_duct_circular).performClick();
        assertEquals(CircularDuctTraverseSetupActivity.class.getName(), started(screen));

        shadow.clickMenuItem(R.id.action_preferences);
        assertEquals(PreferenceSettingsActivity.class.getName(), started(screen));
        shadow.clickMenuItem(R.id.action_user_account);
        assertEquals(UserProfileActivity.class.getName(), started(screen));
        shadow.clickMenuItem(R.id.action_connect);
        assertEquals(ProbeConnectionActivity.class.getName(), started(screen));
        // Logging needs a probe card.
        shadow.clickMenuItem(R.id.action_logging);
        // No probe is connected, so logging starts nothing and shows an alert instead.
        assertNull(started(screen));
        assertEquals(screen.getString(R.string.error_no_probes_for_logging), lastAlert());

        // Without the duct traverse and logging flags: the license message, nothing started.
        License limited = fullLicense(2);
        limited.setHasDuctTraverse(false);
        limited.setLogData(false);
        // The reduced license is saved, and the app is launched again so the new main screen reads
        // it.
        UserPrefs.saveCurrentLicense(context, limited);
        screen = (MainActivity) AppStart.launch();
        ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(1).select();
        screen.findViewById(R.id.btn_duct_circular).performClick();
        assertNull(started(screen));
        assertEquals(screen.getString(R.string.error_license_placeholder), lastAlert());
        // Logging is also refused under this license.
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_logging);
        assertNull(started(screen));
    }

    @org.junit.Test
    public void job2OpenLoggingScreenWithConnectedProbe() throws Exception {
        startWithProbe(fullLicense(2));
        // A test made in the data files tab becomes the current test.
        Test made = addTestInDataFiles("Plant room");

        DataLoggingActivity screen = openLogging();

        LoggingSetting setting = new LoggingSettingDatabaseAdapter(context).findByUserId(user.getId());
        // Opening logging the first time stores a default setting: mode 1, a 60 s length and
        // standard rather than actual air density.
        assertEquals(1, setting.getLoggingMode());
        assertEquals(60, setting.getTestLengthSeconds());
        assertFalse(new StandardActualDatabaseAdapter(context).findByUserId(user.getId()).isActual());
        assertEquals(screen.getString(R.string.manual_logging), screen.getTitle().toString());
        assertEquals(made.getName(), text(screen, R.id.txt_test_id_name));
        assertEquals(screen.getString(R.string.standard_air_density), text(screen, R.id.txt_air_density));
        // The connected probe is recorded against the current test with its serial and handle
        // serial.
        List<Probe> probes = new ProbeDatabaseAdapter(context).findByTestId(made.getId());
        assertEquals(1, probes.size());
        assertEquals(probe.serial, probes.get(0).getProbeSerial());
        assertEquals(probe.handleSerial, probes.get(0).getHandleSerial());
        assertTrue(screen.findViewById(R.id.btn_add_comment).isEnabled());
    }
    private LoggingSetting storedSetting() {
        return new LoggingSettingDatabaseAdapter(context).findByUserId(user.getId());
    }

    /**
     * Waits up to 3 s for the progress bar to hide, which marks the setting as written, then reads
     * the stored row.
     */
    private LoggingSetting settle(final LoggingSettingsActivity settings) {
        waitFor("setting not written", () -> settings.findViewById(R.id.progress_bar).getVisibility() == View.GONE,
                3000);
        return storedSetting();
    }

    @org.junit.Test
    public void job3ConfigureLoggingRenameAndChooseAnotherTest() throws Exception {
        startWithProbe(fullLicense(2));
        addTestInDataFiles("Bench");
        Test roof = addTestInDataFiles("Roof");
        final DataLoggingActivity screen = openLogging();
        assertEquals("Roof", text(screen, R.id.txt_test_id_name));

        Shadows.shadowOf(screen).clickMenuItem(R.id.action_logging_settings);
        LoggingSettingsActivity settings = open(screen);
        // The first settle waits for the screen's initial load before anything is changed.
        settle(settings);
        ((Switch) settings.findViewById(R.id.switch_view_before_save)).setChecked(true);
        assertTrue(settle(settings).isViewBeforeSave());
        settings.findViewById(R.id.btn_continuous_save).performClick();
        assertEquals(2, settle(settings).getLoggingMode());
        // Two minutes and zero seconds give a length of 2 × 60 = 120 s; the interval is picked as
        // 0 minutes and 10 seconds.
        pickDuration(settings, R.id.grp_test_length, 2, 0);
        assertEquals(120, settle(settings).getTestLengthSeconds());
        pickDuration(settings, R.id.grp_sampling_interval, 0, 10);
        assertEquals(10, settle(settings).getSamplingIntervalContinuousSeconds());
        settings.findViewById(R.id.grp_save_data_to).performClick();
        // Item 0 of the save-to list is stored as 2.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, settle(settings).getSaveDataTo());

        // Rename: another test's name (in any case) is refused, a new one is stored.
        settings.findViewById(R.id.grp_test_id).performClick();
        android.support.v7.app.AlertDialog rename = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) rename.findViewById(R.id.edit_text_input);
        // A name that differs from an existing one only in case is refused.
        name.setText("bench");
        rename.findViewById(R.id.btn_save).performClick();
        assertEquals(settings.getString(R.string.error_test_name_duplicated),
                String.valueOf(((TextInputLayout) rename.findViewById(R.id.grp_edit_holder)).getError()));
        name.setText("Roof east");
        rename.findViewById(R.id.btn_save).performClick();
        assertEquals("Roof east", new TestDatabaseAdapter(context).findById(roof.getId()).getName());

        settings.onBackPressed();
        // The settings screen's result is handed to the logging screen by hand.
        returnResult(screen, settings);
        idle();
        assertEquals(screen.getString(R.string.continuous_logging), screen.getTitle().toString());
        assertEquals("Roof east", text(screen, R.id.txt_test_id_name));
        // The duration shown on the logging screen is the 120 s just stored.
        assertEquals(LocaleFormatUtils.durationTimeFormatWithSeconds(120), text(screen, R.id.txt_duration));

        // Another test: the user's blank tests other than the current one are offered.
        screen.findViewById(R.id.btn_new_test_id).performClick();
        ChooseAvailableTestActivity choose = open(screen);
        final RecyclerView list = (RecyclerView) choose.findViewById(R.id.recycler_view);
        // Only Bench is offered, since Roof is the current test.
        waitFor("no tests offered", () -> list.getChildCount() == 1, 3000);
        assertEquals("Bench", text(list.getChildAt(0), R.id.txt_test_name));
        list.getChildAt(0).findViewById(R.id.grp_test).performClick();
        returnResult(screen, choose);
        waitFor("test not chosen", () -> "Bench".equals(text(screen, R.id.txt_test_id_name)), 3000);
        // The chosen test takes the current logging setting: mode 2, a 10 s interval and a 120 s
        // length.
        Test bench = new TestDatabaseAdapter(context).findTestByName(user.getId(), "Bench");
        assertEquals(2, bench.getLoggingMode());
        assertEquals(10, bench.getSampleIntervalSeconds());
        assertEquals(120, bench.getTestLengthSeconds());
    }
    private Test lastTest() {
        return new TestDatabaseAdapter(context).findLastTestByUserId(user.getId());
    }

    private List<Sample> samples() {
        Test test = lastTest();
        // Returns an empty list when the user has no test yet.
        return test == null ? new ArrayList<Sample>() : new SampleDatabaseAdapter(context).findByTestId(test.getId());
    }

    /**
     * Polls for up to 8 s until both the sample count and the probe's last countdown value match.
     */
    private void waitForSamples(final int count, final int lastCountdown) {
        waitFor("expected " + count + " samples and display code " + lastCountdown,
                () -> samples().size() == count && probe.getLastCountdown() == lastCountdown, 8000);
    }

    /** The logging screen's menu, the settings screen, one change there and back. */
    private void changeSettings(DataLoggingActivity screen, Consumer<LoggingSettingsActivity> change) {
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_logging_settings);
        LoggingSettingsActivity settings = open(screen);
        settle(settings);
        change.accept(settings);
        settle(settings);
        settings.onBackPressed();
        returnResult(screen, settings);
        idle();
    }

    @org.junit.Test
    public void job4ManualSampleToThePhoneWithAndWithoutViewBeforeSave() throws Exception {
        startWithProbe(fullLicense(2));
        // A blank test made in the data files tab takes the first sample, with the logging's mode, interval and length.
        Test hall = addTestInDataFiles("Hall");
        DataLoggingActivity screen = openLogging();

        screen.findViewById(R.id.btn_save).performClick();
        // The first sample goes to the Hall test, which takes the logging's mode 1, 1 s interval
        // and 60 s length.
        waitForSamples(1, -2);
        assertEquals(screen.getString(R.string.sample_saved), lastAlert());
        Test test = lastTest();
        assertEquals(hall.getId(), test.getId());
        assertEquals(1, test.getLoggingMode());
        assertEquals(1, test.getSampleIntervalSeconds());
        assertEquals(60, test.getTestLengthSeconds());
        List<Measurement> logged = new MeasurementDatabaseAdapter(context).findBySampleId(samples().get(0).getId());
        Probe testProbe = new ProbeDatabaseAdapter(context).findByTestId(test.getId()).get(0);
        // Four measurements were logged for the sample, all on the probe recorded for this test.
        assertEquals(4, logged.size());
        for (Measurement measurement : logged) {
            assertEquals(testProbe.getId(), measurement.getProbeId());
        }
        // The countdown of the 1 s interval reached the probe's display before the saved code.
        assertTrue(probe.received((byte) 0x1B) >= 2);

        // Turns view-before-save on.
        changeSettings(screen, settings -> settings.findViewById(R.id.switch_view_before_save).performClick());
        screen.findViewById(R.id.btn_save).performClick();
        // With view-before-save the sample is written and the store button appears.
        waitForSamples(2, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_store).getVisibility());
        screen.findViewById(R.id.btn_store).performClick();
        // Storing keeps the count at 2 and hides the button again.
        waitForSamples(2, -2);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_store).getVisibility());
        assertEquals(screen.getString(R.string.sample_name, 2), text(screen, R.id.txt_sample_name));

        idle();
        // A third sample is taken and then discarded after confirmation, which brings the count
        // back to two in the same test.
        screen.findViewById(R.id.btn_save).performClick();
        waitForSamples(3, 0);
        screen.findViewById(R.id.btn_discard).performClick();
        confirm();
        waitForSamples(2, -3);
        assertEquals(test.getId(), lastTest().getId());
    }

    @org.junit.Test
    public void job5ContinuousToThePhoneUntilTheLengthEndsOrStoppedEarly() throws Exception {
        startWithProbe(fullLicense(2));
        // Continuous logging with a 3 s length, as the mode 2 and length 3 read back below show.
        storeSetting(2, 1, 3, false);
        final DataLoggingActivity screen = openLogging();

        screen.findViewById(R.id.btn_save).performClick();
        waitFor("logging did not complete", () -> screen.getString(R.string.logging_completed).equals(lastAlert()),
                8000);
        assertEquals(3, samples().size());
        // Samples are numbered from 0, so the third is number 2.
        assertEquals(2, samples().get(2).getNumber());
        Test full = lastTest();
        assertEquals(2, full.getLoggingMode());
        assertEquals(3, full.getTestLengthSeconds());
        // The test starts one interval, 1000 ms, before its first sample.
        assertEquals(samples().get(0).getTimestampMillis() - 1000, full.getStartTimeMillis());

        // A 60 s test stopped after its first samples: a new test, and what was written stays.
        changeSettings(screen, settings -> pickDuration(settings, R.id.grp_test_length, 1, 0));
        screen.findViewById(R.id.btn_save).performClick();
        // A new test is made for the new run, since the finished one is not reused.
        waitFor("no samples in the new test", () -> lastTest().getId() != full.getId() && samples().size() >= 2, 8000);
        // Pressing save again while logging asks to stop; confirm() accepts.
        screen.findViewById(R.id.btn_save).performClick();
        confirm();
        runFor(1000);
        int kept = samples().size();
        assertTrue(kept >= 2);
        // One more second brings no new samples, so logging really stopped.
        runFor(1000);
        assertEquals(kept, samples().size());
        assertTrue(screen.findViewById(R.id.btn_new_test_id).isEnabled());
        assertEquals(60, lastTest().getTestLengthSeconds());
    }

    @org.junit.Test
    public void job6ContinuousToTheProbesSdCards() throws Exception {
        startWithProbe(fullLicense(2));
        LoggingSetting setting = storeSetting(2, 1, 60, false);
        // The setting is stored as save-to 2 before the logging screen opens, so the run goes to
        // the probe's card.
        setting.setSaveDataTo(2);
        new LoggingSettingDatabaseAdapter(context).update(setting);
        final DataLoggingActivity screen = openLogging();

        screen.findViewById(R.id.btn_save).performClick();
        // The card holds an earlier log: the app asks before deleting it.
        waitFor("no delete question", () -> probe.received((byte) 0x15) >= 2 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 8000);
        confirm();
        // Once logging is on the card, the screen finishes and the probe is disconnected.
        waitFor("logging not started on the card", () -> screen.isFinishing() && !probe.isConnected(), 10000);

        assertEquals(1, probe.received((byte) 0x05));
        assertTrue(probe.isLoggingToSdCard());
        // The earlier log was deleted from the card.
        assertEquals(0, probe.getSdLog().length);
        // The configuration took the test length (60 s, bytes 12-15) and the interval (1 s).
        byte[] configuration = probe.getConfiguration();
        assertEquals(60, configuration[12]);
        assertEquals(1, configuration[8]);
        // Nothing is written to the phone's database.
        assertTrue(samples().isEmpty());
    }
    /**
     * Clicks the item at the given position in the latest dialog's list, then runs the looper so
     * the click's work is done.
     */
    private static void chooseItem(int position) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    private static void writeImage(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @org.junit.Test
    public void job7CommentAndPhotosOnTheTest() throws Exception {
        startWithProbe(fullLicense(2));
        final Test site = addTestInDataFiles("Site A");
        final DataLoggingActivity screen = openLogging();

        screen.findViewById(R.id.btn_add_comment).performClick();
        android.support.v7.app.AlertDialog comment = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.edit_text_input)).setText("Fan coil 3, after filter change");
        comment.findViewById(R.id.btn_save).performClick();
        waitFor("comment not saved", () -> screen.getString(R.string.success_update).equals(lastAlert()), 3000);
        assertEquals("Fan coil 3, after filter change", new TestDatabaseAdapter(context).findById(site.getId()).getComment());

        // A picked image, on a phone with room for photos.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 100000, 50000, 50000);
        idle();
        screen.findViewById(R.id.btn_add_photo).performClick();
        // Waits for a new dialog, different from the comment dialog that may still be the latest.
        waitFor("no photo choice", () -> ShadowDialog.getLatestDialog() != comment
                && ShadowDialog.getLatestDialog().isShowing(), 3000);
        // Item 0 picks an image, which starts an ACTION_PICK request.
        chooseItem(0);
        Intent pick = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(context.getCacheDir(), "picked.png");
        writeImage(picked);
        // The pick result is returned with a file URI to the PNG written above.
        Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        final PhotoDatabaseAdapter photos = new PhotoDatabaseAdapter(context);
        waitFor("picked photo not saved", () -> photos.findPhotoCountByTestId(site.getId()) == 1
                && screen.getString(R.string.success_photo_was_saved_successfully).equals(lastAlert()), 3000);
        // The saved photo file is not empty.
        assertTrue(new File(photos.findAll(null).get(0).getFileName()).length() > 0);

        // The camera needs its permission: without it the app asks for it and opens no camera.
        screen.findViewById(R.id.btn_add_photo).performClick();
        runFor(300);
        // Item 1 is the camera; without the CAMERA permission the app requests it, and the only
        // queued start is the permission request.
        chooseItem(1);
        assertTrue(Arrays.asList(Shadows.shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                Shadows.shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }
    @org.junit.Test
    public void job8TargetFromALoggingCardWhileTheProbeButtonWaits() throws Exception {
        startWithProbe(fullLicense(2));
        final DataLoggingActivity screen = openLogging();
        final RecyclerView cards = (RecyclerView) screen.findViewById(R.id.recycler_view);

        cards.getChildAt(0).findViewById(R.id.img_target).performClick();
        final TargetValueActivity target = open(screen);
        // The probe's save button does nothing while the target screen is in front.
        probe.pressSaveButton(false);
        runFor(1500);
        assertNull(lastTest());
        waitFor("target screen not loaded", () -> text(target, R.id.txt_target_value_type).length() > 0, 3000);

        target.findViewById(R.id.switch_show_target).performClick();
        idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText value = (EditText) dialog.findViewById(R.id.edit_target_value_absolute);
        EditText range = (EditText) dialog.findViewById(R.id.edit_target_value_range);
        // A value of 99999 is refused: the positive button is disabled and an error is shown.
        value.setText("99999");
        range.setText("2");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.grp_target_value)).getError());
        value.setText("20");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("target not stored", new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                String shown = text(target, R.id.txt_target_value_unit);
                // The comma is replaced so the number parses whatever decimal separator the locale
                // uses.
                return !shown.isEmpty() && Double.parseDouble(shown.replace(",", ".")) == 20;
            }
        }, 3000);
        ProbeData held = ProbeHolder.getProbeDataBySerial(probe.serial);
        // The target is stored under the probe's serial, the user and the code of the probe's
        // primary unit.
        TargetSettings stored = new TargetSettingsDatabaseAdapter(context).findBySerialAndMeasurementType(probe.serial,
                user.getId(), (int) held.getPrimaryMeasurementUnit().getMeasurementCode());
        assertTrue(stored.isTargetEnabled());

        target.onBackPressed();
        returnResult(screen, target);
        waitFor("card shows no dial", new StandInProbe.Condition() {
            @Override
            public boolean holds() {
                View card = cards.getChildAt(0);
                return card.findViewById(R.id.txt_target).isShown() && text(card, R.id.txt_target).contains("20");
            }
        }, 3000);
        // The probe data held in memory carries the stored target value.
        assertEquals(stored.getTargetValue(), held.getTargetConfiguration().getTargetValue(), 1e-6);

        // Back on the logging screen the button starts a sample again.
        probe.pressSaveButton(false);
        waitForSamples(1, -2);
    }
    /**
     * Waits until the list has more children than the position, then returns that row.
     */
    private static View row(Activity screen, final int position) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        waitFor("no row " + position, () -> list.getChildCount() > position, 3000);
        return list.getChildAt(position);
    }

    @org.junit.Test
    public void job9PreferencesNotificationAirDensityAndUnits() throws Exception {
        startWithProbe(fullLicense(2));
        Shadows.shadowOf(main).clickMenuItem(R.id.action_preferences);
        PreferenceSettingsActivity preferences = open(main);

        preferences.findViewById(R.id.txt_saved_notifications).performClick();
        SampleNotificationsActivity notifications = open(preferences);
        runFor(200);
        // Vibration alone gives ALERT_VIBRATION; adding sounds gives ALERT_BOTH.
        notifications.findViewById(R.id.switch_vibration).performClick();
        runFor(200);
        assertEquals(AlertUtils.ALERT_VIBRATION, UserPrefs.getUserNotification(context));
        notifications.findViewById(R.id.switch_sounds).performClick();
        runFor(200);
        assertEquals(AlertUtils.ALERT_BOTH, UserPrefs.getUserNotification(context));

        idle();
        preferences.findViewById(R.id.txt_standard_actual).performClick();
        final StandardActualActivity airDensity = open(preferences);
        final byte[] configurationBefore = probe.getAdvancedConfiguration();
        // Row 1 sets actual air density, which changes the probe's advanced configuration.
        row(airDensity, 1).findViewById(R.id.grp_setting).performClick();
        waitFor("actual not written to the probe",
                () -> !Arrays.equals(configurationBefore, probe.getAdvancedConfiguration()), 3000);
        assertTrue(new StandardActualDatabaseAdapter(context).findByUserId(user.getId()).isActual());
        assertTrue(ProbeHolder.getProbeDataBySerial(probe.serial).isActual());
        airDensity.findViewById(R.id.grp_temperature).performClick();
        android.support.v7.app.AlertDialog temperature = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) temperature.findViewById(R.id.edit_value)).setText("75");
        temperature.findViewById(R.id.btn_ok).performClick();
        waitFor("temperature not stored", () -> new StandardActualDatabaseAdapter(context).findByUserId(user.getId())
                .getTemperature() == 75 && ProbeHolder.getProbeDataBySerial(probe.serial).getUserTemperature() == 75f, 3000);

        idle();
        preferences.findViewById(R.id.txt_units_of_measure).performClick();
        UnitsOfMeasureActivity units = open(preferences);
        final int velocityUnit = UserPrefs.getPreferredUoM(context)[0];
        // Row 0 opens the velocity unit choice, and row 1 of that list then picks the unit.
        row(units, 0).findViewById(R.id.grp_setting).performClick();
        idle();
        // The second unit offered for air velocity; it must differ from the current one for the
        // change to be seen on the probe.
        final int chosen = MeasurementUnits.getMeasurementUnitsForType((byte) MeasurementTypes.AIR_VELOCITY).get(1);
        assertTrue(chosen != velocityUnit);
        row(units, 1).findViewById(R.id.grp_setting).performClick();
        // The probe's velocity channel (its first) takes the new unit.
        waitFor("units not sent to the probe", () -> probe.getUnits()[1] == chosen, 3000);
        assertEquals(chosen, UserPrefs.getPreferredUoM(context)[0]);
    }
    @org.junit.Test
    public void job10LoggingGoesOnInTheBackgroundThroughTheService() throws Exception {
        startWithProbe(fullLicense(2));
        storeSetting(2, 1, 60, false);
        DataLoggingActivity screen = openLogging();
        screen.findViewById(R.id.btn_save).performClick();
        waitFor("not logging", () -> samples().size() >= 1, 5000);

        // Coming to the screen only asked the service to stop.
        Intent earlier;
        // Drains the queue of started services; every start so far must be a stop.
        while ((earlier = Shadows.shadowOf(context).getNextStartedService()) != null) {
            assertEquals(DataLoggingService.ACTION_STOP, earlier.getAction());
        }
        // Pausing the logging screen asks the service to start.
        logging.pause();
        Intent start = Shadows.shadowOf(context).getNextStartedService();
        assertEquals(DataLoggingService.ACTION_START, start.getAction());
        // The service is created by hand with that intent and run through its start command.
        ServiceController<DataLoggingService> service = Robolectric.buildService(DataLoggingService.class, start)
                .create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 3 s for the notification with id 321, then checks it is ongoing and that a
        // wake lock is held.
        waitFor("no ongoing notification", () -> Shadows.shadowOf(notifications).getNotification(321) != null, 3000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((Shadows.shadowOf(notifications).getNotification(321).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        final int samplesWhenPaused = samples().size();
        final String firstText = Shadows.shadowOf(Shadows.shadowOf(notifications).getNotification(321)).getContentText().toString();
        // Samples keep coming and the notification follows them.
        waitFor("logging stopped in the background", () -> samples().size() >= samplesWhenPaused + 2 && !firstText.equals(
                Shadows.shadowOf(Shadows.shadowOf(notifications).getNotification(321)).getContentText().toString()), 5000);

        // Resuming sends a stop, and the service must then drop the notification and release the
        // wake lock.
        logging.resume();
        Intent stop = Shadows.shadowOf(context).getNextStartedService();
        assertEquals(DataLoggingService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        waitFor("service still holds the phone awake", () -> Shadows.shadowOf(notifications).getNotification(321) == null
                && !ShadowPowerManager.getLatestWakeLock().isHeld(), 3000);
    }
    @org.junit.Test
    public void probesTabTakesTheResultOfItsTargetScreen() throws Exception {
        startWithProbe(fullLicense(2));
        RecyclerView cards = (RecyclerView) probesTab().getView().findViewById(R.id.recycler_view);
        // An array, so the anonymous observer can change the count.
        final int[] redrawn = new int[1];
        cards.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });
        cards.getChildAt(0).findViewById(R.id.img_target).performClick();
        TargetValueActivity target = open(main);
        runFor(300);

        target.onBackPressed();
        // Measured without running the main looper, where live readings also redraw the cards.
        redrawn[0] = 0;
        returnResult(main, target);

        // Handing back the result redraws the cards exactly once.
        assertEquals(1, redrawn[0]);
    }
}
