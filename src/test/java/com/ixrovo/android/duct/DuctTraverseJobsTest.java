/*
 * Runs the logging settings and traverse screens against the probe connected by startWithProbe,
 * then checks both the screens and the database rows the app writes. Each traverse is reached as a
 * user reaches it: startTraverse fills in the setup and settings screens and keeps the settings
 * activity in a field, so that a test can later hand it the traverse's result. Samples are taken
 * with takeSample and checked with count, which runs COUNT queries on the app's tables, and with
 * countdowns, which filters the commands the probe received. Background work runs between steps,
 * so most checks poll through waitFor or waitForText instead of asserting at once.
 */
package com.ixrovo.android.duct;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrovo.android.R;
import com.ixrovo.android.data.DatabaseInstance;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.DuctTraverseScreenData;
import com.ixrovo.android.ui.DuctTraverseActivity;
import com.ixrovo.android.ui.fragments.CorrectionAndOffsetFragment;
import com.ixrovo.android.ui.fragments.PrimaryMeasurementFragment;
import com.ixrovo.android.ui.views.ConnectedProbesActivity;
import com.ixrovo.android.ui.views.DurationPickerDialog;
import com.ixrovo.android.ui.views.CircleDuctView;
import com.ixrovo.android.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 3 to 6: the traverse with a stand-in probe, from the app's start. */
public class DuctTraverseJobsTest extends DuctTestBase {

    @Test
    public void loggingSettingsCarryNameIntervalOptionsAndProbeToTheTraverse() throws Exception {
        Activity main = startWithProbe(IMPERIAL, "VTH-A", "P1001", "Duct-1");
        // A test named "Supply 1" is stored for the signed-in user beforehand, so the name dialog
        // has a taken name to refuse.
        new TestDatabaseAdapter(context).createByUserId(UserPrefs.getLoggedInUser(context).getId(), "Supply 1", false);
        Activity setup = openSetup(main, R.id.btn_duct_rectangular);
        describeDuct(setup, new String[]{"20", "10", "1"}, false);
        // The controller is kept so that the settings screen can be paused, stopped and brought
        // back around the probe list.
        ActivityController<? extends Activity> controller = openController(setup);
        AppCompatActivity settings = (AppCompatActivity) controller.get();

        // The connected probe is picked by default and its primary measurement is set to velocity.
        waitForText(settings, R.id.txt_duct_logging_primary_measurement_value, "Velocity");
        // "Duct Traverse 1" is the name the settings screen starts with when nothing has been
        // typed.
        waitForText(settings, R.id.txt_duct_logging_test_id_value, "Duct Traverse 1");
        assertEquals("Duct-1", text(settings, R.id.txt_duct_logging_probe_alias));
        assertEquals("P1001", text(settings, R.id.txt_duct_logging_probe_serial));

        // Name: a taken one is refused in the dialog, a free one is kept.
        Dialog nameDialog = enterName(settings, "Supply 1");
        assertTrue(nameDialog.isShowing());
        // The refusal shows as the error on the dialog's input holder, and the dialog stays open.
        assertEquals("A test with this name already exists", ((TextInputLayout) nameDialog.findViewById(R.id.grp_edit_holder)).getError().toString());
        nameDialog.dismiss();
        enterName(settings, "Main duct");
        assertEquals("Main duct", text(settings, R.id.txt_duct_logging_test_id_value));

        // Interval 2 s; the picker opens again at 2 s.
        pickDuration(settings, R.id.grp_duct_logging_sampling_interval, 0, 2);
        click(settings, R.id.grp_duct_logging_sampling_interval);
        // Reopening the picker and reading getCurrentSeconds shows that the chosen 2 s was kept,
        // not just displayed.
        assertEquals(2, ((DurationPickerDialog) ShadowDialog.getLatestDialog()).getCurrentSeconds());
        ShadowDialog.getLatestDialog().dismiss();

        click(settings, R.id.switch_duct_logging_view_before_saving);
        click(settings, R.id.grp_duct_logging_horizontal_orientation);

        // The probe list: the same probe is picked again; the typed name survives the return.
        click(settings, R.id.grp_duct_logging_select_new_probe_action);
        // The settings screen is paused and stopped, as it would be once the probe list covers it.
        controller.pause().stop();
        Activity list = open(settings);
        assertTrue(list instanceof ConnectedProbesActivity);
        ListView probes = (ListView) list.findViewById(R.id.list_connected_probes);
        // Picking row 0 chooses the only connected probe, the same one as before.
        probes.performItemClick(probes.getAdapter().getView(0, null, probes), 0, 0);
        list.onBackPressed();
        // Robolectric does not pass results between activities on its own, so the list's result
        // code and intent are handed back to the settings screen here.
        Shadows.shadowOf(settings).receiveResult(new Intent(settings, ConnectedProbesActivity.class),
                Shadows.shadowOf(list).getResultCode(), Shadows.shadowOf(list).getResultIntent());
        // Restarting and resuming brings the settings screen back; the name and serial checks show
        // it kept its own state.
        controller.restart().resume();
        idle();
        assertEquals("Main duct", text(settings, R.id.txt_duct_logging_test_id_value));
        assertEquals("P1001", text(settings, R.id.txt_duct_logging_probe_serial));

        // Primary measurement and corrections open over the settings and come back.
        click(settings, R.id.grp_duct_logging_primary_measurement);
        idle();
        PrimaryMeasurementFragment primary = (PrimaryMeasurementFragment) settings.getSupportFragmentManager().findFragmentByTag("PrimaryMeasurementFrag");
        assertNotNull(primary);
        // The measurement rows fill in later, so the test waits for at least one before looking
        // for "Flow".
        waitFor("measurement rows", () -> ((ViewGroup) primary.getView().findViewById(R.id.grp_radio_holder)).getChildCount() > 0);
        clickRow((ViewGroup) primary.getView().findViewById(R.id.grp_radio_holder), "Flow");
        waitForText(settings, R.id.txt_duct_logging_primary_measurement_value, "Flow");
        settings.onBackPressed();
        idle();
        click(settings, R.id.grp_duct_logging_corrections_and_offset);
        idle();
        // The fragments are found by tag, so renaming a tag in the app would break these lookups.
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("CorrectionAndOffsetFrag") instanceof CorrectionAndOffsetFragment);
        settings.onBackPressed();
        idle();

        clickMenu(settings, R.id.action_next);
        Activity traverse = open(settings);
        assertTrue(traverse instanceof DuctTraverseActivity);
        DuctTraverseScreenData data = traverse.getIntent().getParcelableExtra(DuctTraverseActivity.EXTRA_DUCT_TRAVERSE_SCREEN_DATA);
        // Every choice made above, including the horizontal orientation switch, shows up in the
        // extra the traverse screen receives.
        assertEquals("Main duct", data.getTestName());
        assertEquals(2, data.getSampleIntervalSeconds());
        assertTrue(data.isViewBeforeSave());
        assertEquals(1, data.getOrientation());
        assertEquals("P1001", data.getProbeSerial());
        // The equal-area method gave the 20 x 10 in duct with a 1 in wall four depths across its
        // width.
        assertEquals(4, data.getHorizontalInsertions().length);
        waitForText(traverse, R.id.txt_device_name, "Duct-1");

        // the same data for a probe that is no longer held: the screen closes without a crash
        data.setProbeSerial("P9999");
        // The same screen data, but pointing at a serial no connected probe has, is used to build
        // a fresh traverse screen.
        ActivityController<DuctTraverseActivity> lost = org.robolectric.Robolectric.buildActivity(DuctTraverseActivity.class,
                new Intent(context, DuctTraverseActivity.class).putExtra(DuctTraverseActivity.EXTRA_DUCT_TRAVERSE_SCREEN_DATA, data));
        // After only create(), the screen is already finishing, which is how it leaves when it
        // finds no probe for the serial.
        assertTrue(lost.create().get().isFinishing());
        lost.destroy();
    }

    @Test
    public void traverseLogsEachPointAndMeasuresAgainOrDiscards() throws Exception {
        startWithProbe(IMPERIAL, "VTH-A", "P1001", "Duct-1");
        // This is a round duct with a 2 s interval, view-before-save on and equal area, started
        // through the settings screen.
        Activity traverse = startTraverse(false, 2, true, false).get();
        CircleDuctView duct = (CircleDuctView) traverse.findViewById(R.id.duct_view);
        double[] depths = ((DuctTraverseScreenData) traverse.getIntent()
                .getParcelableExtra(DuctTraverseActivity.EXTRA_DUCT_TRAVERSE_SCREEN_DATA)).getDiameterInsertions();
        // A selected point is (diameter index, depth index): x picks the diameter and y indexes
        // the insertion depths.
        PointF first = duct.getPointSelected();

        // First point: the probe counts down from 2, the sample waits for Store.
        takeSample(traverse, true);
        click(traverse, R.id.btn_store);
        // The wait ends only once the log row exists, the point is drawn filled, and the probe has
        // received both countdown values 2 and -2.
        waitFor("first point stored", () -> count("duct_traverse_sample_log") == 1 && duct.isPointFilled((int) first.x, (int) first.y)
                && countdowns().containsAll(Arrays.asList(2, -2)));
        assertEquals(1, count("samples"));
        // Its row holds the diameter and the point's insertion depth.
        assertEquals(1, count("duct_traverse_sample_log WHERE diameter_index = " + (int) first.x
                + " AND abs(diameter_insertion_depth - " + depths[(int) first.y] + ") < 1e-9"));
        // Storing moves the selection on to another point.
        assertNotEquals(first, duct.getPointSelected());

        // The same point again, then discarded: the new sample goes, the stored one stays.
        click(traverse, R.id.img_duct_left);
        // The left arrow steps back to the point just stored.
        assertEquals(first, duct.getPointSelected());
        takeSample(traverse, true);
        click(traverse, R.id.btn_discard);
        confirm();
        // Discarding brings the Save button back and sends -3 to the probe; the stored sample and
        // log row from before are left alone.
        waitFor("discard", () -> traverse.findViewById(R.id.btn_save).isShown() && countdowns().contains(-3));
        assertEquals(1, count("samples"));
        assertEquals(1, count("duct_traverse_sample_log"));

        // The next point is logged on its own; the first point keeps its sample.
        click(traverse, R.id.img_duct_right);
        PointF second = duct.getPointSelected();
        takeSample(traverse, true);
        click(traverse, R.id.btn_store);
        waitFor("second point stored", () -> count("duct_traverse_sample_log") == 2 && duct.isPointFilled((int) second.x, (int) second.y));
        assertEquals(2, count("samples"));
        // The join counts only log rows whose sample_id matches a real sample, so both rows point
        // at samples that exist.
        assertEquals(2, count("duct_traverse_sample_log JOIN samples ON samples._id = sample_id"));

        // Comment and photo attach to the test.
        click(traverse, R.id.btn_add_comment);
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.edit_text_input)).setText("North riser");
        comment.findViewById(R.id.btn_save).performClick();
        // The comment is stored on the tests row, which is also marked is_duct = 1.
        waitFor("comment", () -> count("tests WHERE comment = 'North riser' AND is_duct = 1") == 1);
        // A photo picked from the gallery (a phone with free storage).
        ShadowStatFs.registerStats(traverse.getExternalFilesDir(null), 100000, 50000, 50000);
        click(traverse, R.id.btn_add_photo);
        // The wait looks for a new showing dialog different from the comment dialog, since
        // getLatestDialog would otherwise still return that one.
        waitFor("photo options", () -> ShadowDialog.getLatestDialog() != comment && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent gallery = Shadows.shadowOf(traverse).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picture = new File(context.getCacheDir(), "riser.png");
        // A small 4 x 4 PNG is written to the cache so the gallery result points at a real,
        // readable image file.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        Shadows.shadowOf(traverse).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Handing back the picked file's Uri as the gallery result leads to one row in photos.
        waitFor("photo", () -> count("photos") == 1);
    }

    @Test
    public void roundDuctPairsEachDepthWithTheSamePointsDepthFromTheOppositeSide() throws Exception {
        startWithProbe(IMPERIAL, "VTH-A", "P1001", "Duct-1");
        // A round 10 in duct with a 1 s interval, no view-before-save, and log-T, which gives 3
        // diameters of 6 points each.
        Activity traverse = startTraverse(false, 1, false, true).get();
        CircleDuctView duct = (CircleDuctView) traverse.findViewById(R.id.duct_view);
        double[] depths = ((DuctTraverseScreenData) traverse.getIntent()
                .getParcelableExtra(DuctTraverseActivity.EXTRA_DUCT_TRAVERSE_SCREEN_DATA)).getDiameterInsertions();
        // Log-T, 10 in: 0.32, 1.35, 3.21, 6.79, 8.65, 9.68 in. The first point, 6.79 in, is 3.21 in from the other side.
        assertEquals(new PointF(0, 3), duct.getPointSelected());
        View bubble = traverse.findViewById(R.id.grp_info_bubble_top);
        assertEquals("6.79 in", text(bubble, R.id.txt_insertion_bottom));
        assertEquals("3.21 in", text(bubble, R.id.txt_insertion_top));

        // The third diameter is measured from the other side: its first point stores the opposite depth, 9.68 in.
        while (duct.getPointSelected().x != 2) {
            click(traverse, R.id.img_duct_right);
        }
        // Reaching diameter 2 lands on its depth index 0.
        assertEquals(new PointF(2, 0), duct.getPointSelected());
        takeSample(traverse, false);
        waitFor("third diameter's point", () -> count("duct_traverse_sample_log") == 1);
        // Depth index 0 on this diameter is stored as depths[5], the last depth (9.68 in), not
        // depths[0], which shows the mirrored depth is what gets logged.
        assertEquals(1, count("duct_traverse_sample_log WHERE diameter_index = 2 AND abs(diameter_insertion_depth - "
                + depths[5] + ") < 1e-9"));
    }

    @Test
    public void finishedTraverseStoresAveragesAndIsListedAsDuctTest() throws Exception {
        startWithProbe(IMPERIAL, "VTH-A", "P1001", "Duct-1");
        // A rectangular duct, 4 x 4 in with no wall, 1 s interval and equal area, which gives 2 x
        // 2 = 4 points.
        Activity traverse = startTraverse(true, 1, false, false).get();
        View duct = traverse.findViewById(R.id.square_duct_view);
        for (int point = 1; point <= 4; point++) {
            takeSample(traverse, false);
            // A final copy of the loop counter lets the lambda below use it.
            final int stored = point;
            // Waiting until the duct view is enabled again keeps the next Save from being pressed
            // while the last point is still being stored.
            waitFor("point " + point, () -> count("duct_traverse_sample_log") == stored && duct.isEnabled());
        }
        clickMenu(traverse, R.id.action_done);
        waitFor("finish", traverse::isFinishing);
        assertEquals(DuctTraverseActivity.RESULT_LOGGING_DONE, Shadows.shadowOf(traverse).getResultCode());
        // The settings screen passes the end on and closes too.
        Shadows.shadowOf(settings).receiveResult(new Intent(settings, DuctTraverseActivity.class),
                DuctTraverseActivity.RESULT_LOGGING_DONE, null);
        assertTrue(settings.isFinishing());

        // Inner 4 x 4 in = 16 sq in; the average is over the four points' velocities.
        SQLiteDatabase db = DatabaseInstance.getInstance(context).getDatabase();
        // The average is computed on its own from the recorded values, then compared with what the
        // app stored in the test log.
        Cursor velocities = db.rawQuery("SELECT AVG(value) FROM recorded_measurement WHERE measurement_type = 1", null);
        velocities.moveToFirst();
        double average = velocities.getDouble(0);
        velocities.close();
        Cursor log = db.rawQuery("SELECT area, average_velocity, average_flow, is_completed, duct_type FROM duct_traverse_test_log", null);
        assertTrue(log.moveToFirst());
        // With no wall the inner size is the full 4 x 4 in, so the area is 16.
        assertEquals(16, log.getDouble(0), 1e-6);
        assertEquals(average, log.getDouble(1), 1e-3);
        // The flow is average * 16 / 144, which turns 16 square inches into square feet before
        // multiplying by the velocity.
        assertEquals(average * 16 / 144, log.getDouble(2), 1e-3);
        assertEquals(1, log.getInt(3));
        assertEquals(1, log.getInt(4));
        log.close();

        // The data files tab lists it with its four samples; it is stored as a duct test.
        Activity restarted = openDataFiles();
        waitFor("data files list", () -> dataFilesList(restarted).getChildCount() > 0);
        View row = dataFilesList(restarted).getChildAt(0);
        assertEquals("Duct Traverse 1", text(row, R.id.txt_test_name));
        // The row counts the four samples from the loop above.
        assertEquals("4 samples", text(row, R.id.txt_test_samples_num));
        assertEquals(1, count("tests WHERE name = 'Duct Traverse 1' AND is_duct = 1"));
    }

    @Test
    public void ductSetupFromProbeSettingsIsWrittenToTheProbeAndShownOnItsCard() throws Exception {
        // This test uses a different probe model, serial and alias, and takes the duct setup from
        // the probe's settings rather than the workflows tab.
        startWithProbe(IMPERIAL, "VT-A", "P2001", "Riser");
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.recycler_view);
        waitFor("probe card", () -> cards.getChildCount() == 1);
        // The settings icon on the single probe card opens the probe settings screen.
        cards.getChildAt(0).findViewById(R.id.img_settings).performClick();
        // The main screen is paused and stopped, as it would be once covered; it is brought back
        // below.
        mainController.pause().stop();
        AppCompatActivity settings = (AppCompatActivity) open(main);

        // Flow as the primary measurement, so the card shows the duct.
        click(settings, R.id.grp_primary_measurement);
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.grp_radio_holder);
        waitFor("measurement rows", () -> rows.getChildCount() > 0);
        clickRow(rows, "Flow");
        // The wait polls the display-and-log settings table until one row matches, which shows
        // that the Flow choice was saved.
        waitFor("flow displayed", () -> count("display_and_log_settings WHERE measurement = 8 AND display_logging = 2") == 1);
        settings.onBackPressed();
        idle();

        click(settings, R.id.txt_duct_setup);
        click(settings, R.id.grp_rectangular);
        enterValue(settings, R.id.grp_duct_width, "20");
        enterValue(settings, R.id.grp_duct_height, "10");
        // Leaving the duct setup is what sends the configuration to the probe, which the wait
        // below polls for.
        settings.onBackPressed();

        // Advanced configuration: shape byte 3, then width and height as little-endian floats.
        waitFor("advanced configuration", () -> probe.getAdvancedConfiguration()[3] == 1
                && ByteBuffer.wrap(probe.getAdvancedConfiguration(), 4, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat() == 20f);
        // An exact match (delta 0) works here because 10 can be stored exactly as a float.
        assertEquals(10f, ByteBuffer.wrap(probe.getAdvancedConfiguration(), 8, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat(), 0);
        settings.onBackPressed();
        // A second back press closes the probe settings screen itself.
        assertTrue(settings.isFinishing());
        // Resuming the main screen lets its card refresh and show the new duct size.
        mainController.restart().resume();
        waitFor("card duct size", () -> "20.00 x 10.00 in".equals(text(cards.getChildAt(0), R.id.txt_duct)));
    }

    /**
     * From the main screen: a 4 x 4 in rectangular duct (2 x 2 points) or a 10 in round one (2 diameters of 6
     * points), equal area or log-T (3 diameters), with the given interval and view-before-save.
     */
    private ActivityController<? extends Activity> startTraverse(boolean rectangular, int interval, boolean viewBeforeSave,
            boolean logT) throws Exception {
        // Both shapes are reached from the workflows tab of the main screen that startWithProbe
        // opened.
        Activity setup = openSetup(main, rectangular ? R.id.btn_duct_rectangular : R.id.btn_duct_circular);
        // A wall of "0" makes the inner size equal the outer size, which keeps the depth and area
        // numbers in the tests simple.
        describeDuct(setup, rectangular ? new String[]{"4", "4", "0"} : new String[]{"10", "0"}, logT);
        // The settings screen is kept in a field so that a test can hand it the traverse's result
        // later.
        settings = open(setup);
        waitForText(settings, R.id.txt_duct_logging_primary_measurement_value, "Velocity");
        // An interval of 1 leaves the picker alone; any other value is picked with 0 minutes and
        // the given seconds.
        if (interval != 1) {
            pickDuration(settings, R.id.grp_duct_logging_sampling_interval, 0, interval);
        }
        if (viewBeforeSave) {
            click(settings, R.id.switch_duct_logging_view_before_saving);
        }
        clickMenu(settings, R.id.action_next);
        // The traverse screen opened by Next is returned with its controller.
        return openController(settings);
    }

    /**
     * JUnit creates a new instance for each test, so this field holds only the settings screen of
     * the current test's startTraverse.
     */
    private Activity settings;

    /** Presses Save and lets the probe's readings fill the sample; in view-before-save the sample then waits. */
    private void takeSample(Activity traverse, boolean viewBeforeSave) {
        click(traverse, R.id.btn_save);
        if (viewBeforeSave) {
            // With view-before-save on, the sample is ready only once Store becomes visible;
            // otherwise the caller waits on the stored rows itself.
            waitFor("sample to review", () -> traverse.findViewById(R.id.btn_store).getVisibility() == View.VISIBLE);
        }
    }

    /** The values the app sent to the probe's countdown display. */
    private List<Integer> countdowns() {
        List<Integer> values = new ArrayList<>();
        for (byte[] command : probe.getCommands()) {
            // Only two-byte commands starting with 0x1B are kept; casting the byte to int keeps
            // its sign, so -2 and -3 come back as negative numbers.
            if (command.length == 2 && command[0] == 0x1B) {
                values.add((int) command[1]);
            }
        }
        return values;
    }

    private int count(String tableAndWhere) {
        // The argument is appended after FROM, so callers can pass a table with a WHERE clause or
        // a JOIN; COUNT(*) always returns one row, so moveToFirst succeeds even on an empty table.
        Cursor cursor = DatabaseInstance.getInstance(context).getDatabase().rawQuery("SELECT COUNT(*) FROM " + tableAndWhere, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    private static void waitForText(Activity activity, int id, String expected) {
        // The expected text doubles as the label of the wait.
        waitFor(expected, () -> expected.equals(text(activity, id)));
    }

    private static Dialog enterName(Activity settings, String name) {
        click(settings, R.id.grp_duct_logging_test_id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_input)).setText(name);
        // The dialog is returned even when Save refuses the name, so the caller can read its error
        // and see whether it is still showing.
        dialog.findViewById(R.id.btn_save).performClick();
        idle();
        return dialog;
    }

    private static void clickRow(ViewGroup rows, String label) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows without a measurement label are skipped, and the first row whose label matches
            // is clicked.
            TextView name = (TextView) row.findViewById(R.id.txt_measurement);
            if (name != null && label.equals(name.getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        // No matching label fails the test at once rather than leaving a later wait to time out.
        throw new AssertionError("no row " + label);
    }
}
