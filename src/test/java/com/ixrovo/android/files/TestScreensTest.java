/*
 * Robolectric tests that seed one test named Kitchen and follow it from its row in the data files
 * list into its details screen, then on to the samples table, the graph settings and graph, and
 * the photo grid. Before each case, the setup writes an earlier Office test, then Kitchen with a
 * comment, two probes, three samples one second apart and two real photo files. Each case reaches
 * the details screen through openDetails and checks the screens against what the adapters read
 * back from the database. A child screen's result is handed back to the details screen by hand
 * through receiveResult, and the details screen refreshes its counts from it.
 */
package com.ixrovo.android.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrovo.android.AppStart;
import com.ixrovo.android.R;
import com.ixrovo.android.data.DatabaseInstance;
import com.ixrovo.android.data.graph.DatabaseDataSource;
import com.ixrovo.android.data.databaseAdapters.PhotoDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.GraphDataPoint;
import com.ixrovo.android.models.Photo;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.GraphActivity;
import com.ixrovo.android.ui.PhotoListActivity;
import com.ixrovo.android.ui.views.ProbeMeasurementsView;
import com.ixrovo.android.ui.views.ProbeStatView;
import com.ixrovo.android.ui.views.graphing.PointSelectorView;

import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A test's screens opened from its row: details, the samples table, the graph and the photos. */
public class TestScreensTest extends FilesTestBase {

    /**
     * The test every case opens; its id is used after each UI action to read the stored rows back.
     */
    private Test kitchen;
    /**
     * Left carries both velocity and temperature readings, so its samples table shows a
     * temperature column and its statistics hold two measurement types.
     */
    private Probe left;
    /**
     * Right has only velocity readings, and only in the three seeded samples, so its table stays
     * at three rows when Left's grows.
     */
    private Probe right;
    /**
     * Filled in writeTest; the photo case checks that the deleted photo's file is gone from disk
     * and that the kept one is still named in the database.
     */
    private File[] photoFiles = new File[2];

    @Before
    public void writeTest() throws Exception {
        // Office exists only so that renaming Kitchen to Office hits the duplicate-name check.
        newTest("Office", at(2026, 3, 9, 8, 0, 0));
        kitchen = newTest("Kitchen", at(2026, 3, 10, 9, 0, 0));
        // The comment is longer than the details subtitle shows, so the truncation can be checked:
        // its first 20 characters, "Near the inlet grill", are followed by "..".
        kitchen.setComment("Near the inlet grille of the kitchen");
        new TestDatabaseAdapter(context).update(kitchen);
        left = newProbe(kitchen, "Left", "P100");
        right = newProbe(kitchen, "Right", "P200");
        // Each sample takes a timestamp and then groups of probe, measurement type, unit and
        // value. Left's velocity runs 120, 130, 140, so its statistics are average 130, min 120
        // and max 140; Right's velocity runs 300, 320, 340.
        newSample(kitchen, at(2026, 3, 10, 9, 0, 1), left, VELOCITY, FT_PER_MIN, 120, left, TEMPERATURE, FAHRENHEIT, 70.2,
                right, VELOCITY, FT_PER_MIN, 300);
        newSample(kitchen, at(2026, 3, 10, 9, 0, 2), left, VELOCITY, FT_PER_MIN, 130, left, TEMPERATURE, FAHRENHEIT, 71.4,
                right, VELOCITY, FT_PER_MIN, 320);
        newSample(kitchen, at(2026, 3, 10, 9, 0, 3), left, VELOCITY, FT_PER_MIN, 140, left, TEMPERATURE, FAHRENHEIT, 72.6,
                right, VELOCITY, FT_PER_MIN, 340);
        // Each photo gets a real 40x30 JPEG in external files, so the grid has images to load and
        // deleting one can be checked on disk.
        for (int i = 0; i < photoFiles.length; i++) {
            photoFiles[i] = new File(context.getExternalFilesDir(null), "photo" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(photoFiles[i]);
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 75, out);
            // The stream is closed before the photo row is written, so the file is complete when a
            // screen reads it.
            out.close();
            newPhoto(kitchen, photoFiles[i]);
        }
    }

    /**
     * Opens the data files list, clicks the Kitchen row and returns the activity that click
     * started, so callers begin on the details screen.
     */
    private Activity openDetails() throws Exception {
        Activity main = openDataFiles();
        click(row(main, "Kitchen"));
        return open(main);
    }

    @org.junit.Test
    public void detailsShowTheTestAndItsStatisticsAndEditNameAndCommentAndClearDataEmptiesIt() throws Exception {
        Activity details = openDetails();

        assertEquals("Kitchen", text(details, R.id.txt_test_name));
        assertEquals("3", text(details, R.id.txt_samples_count));
        assertEquals("2", text(details, R.id.txt_photos_count));
        // Truncated subtitle: the comment's first 20 characters plus "..".
        assertEquals("Near the inlet grill..", text(details, R.id.txt_comment_subtitle));
        ViewGroup probes = (ViewGroup) details.findViewById(R.id.grp_probes_container);
        // One ProbeStatView per probe of the test, in the order Left then Right.
        assertEquals(2, probes.getChildCount());
        ProbeStatView leftStats = (ProbeStatView) probes.getChildAt(0);
        assertEquals("Left", text(leftStats, R.id.txt_probe_name));
        // The statistics list is expanded by clicking the probe's row; it is checked as visible
        // only after this click.
        click(leftStats.findViewById(R.id.grp_probe_stat));
        ListView statistics = (ListView) leftStats.findViewById(R.id.list_view_statistics);
        assertEquals(View.VISIBLE, statistics.getVisibility());
        // The adapter builds the row at position 1 directly, with no layout pass; it holds
        // velocity, whose average is (120 + 130 + 140) / 3 = 130.
        View velocity = statistics.getAdapter().getView(1, null, statistics);
        assertEquals("130", text(velocity, R.id.txt_average));
        assertEquals("120", text(velocity, R.id.txt_min));
        assertEquals("140", text(velocity, R.id.txt_max));

        click(details.findViewById(R.id.grp_test_name));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_text_input)).setText("Office");
        // A name used by another test keeps the dialog open and puts the error on its
        // TextInputLayout instead of saving.
        click(rename.findViewById(R.id.btn_save));
        assertTrue(rename.isShowing());
        assertEquals(context.getString(R.string.error_test_name_duplicated),
                ((TextInputLayout) rename.findViewById(R.id.grp_edit_holder)).getError().toString());
        ((EditText) rename.findViewById(R.id.edit_text_input)).setText("Pantry");
        // A free name closes the dialog and is written both to the screen and to the stored test.
        click(rename.findViewById(R.id.btn_save));
        assertFalse(rename.isShowing());
        assertEquals("Pantry", text(details, R.id.txt_test_name));
        assertEquals("Pantry", new TestDatabaseAdapter(context).findTestById(kitchen.getId()).getName());

        click(details.findViewById(R.id.grp_comment));
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.edit_text_input)).setText("Filter changed");
        click(comment.findViewById(R.id.btn_save));
        assertEquals("Filter changed", text(details, R.id.txt_comment_subtitle));
        assertEquals("Filter changed", new TestDatabaseAdapter(context).findTestById(kitchen.getId()).getComment());

        // Clearing asks first; confirm() accepts the dialog, after which samples, photos and
        // probes are removed and the comment is reset to an empty string.
        click(details.findViewById(R.id.btn_clear_data));
        confirm();
        assertEquals("0", text(details, R.id.txt_samples_count));
        assertEquals("0", text(details, R.id.txt_photos_count));
        assertEquals(0, probes.getChildCount());
        assertEquals(View.GONE, details.findViewById(R.id.grp_clear_data).getVisibility());
        // The test row itself survives the clear, since findTestById still returns it.
        Test cleared = new TestDatabaseAdapter(context).findTestById(kitchen.getId());
        assertEquals("", cleared.getComment());
        assertEquals(0, new SampleDatabaseAdapter(context).findSampleCountByTestId(kitchen.getId()));
        assertEquals(0, new ProbeDatabaseAdapter(context).findByTestId(kitchen.getId()).size());
        assertEquals(0, new PhotoDatabaseAdapter(context).findPhotoCountByTestId(kitchen.getId()));
        // Samples now says none are saved instead of opening an empty table
        click(details.findViewById(R.id.grp_samples_count));
        // No activity is queued, so the samples row did not open the empty table.
        assertNull(Shadows.shadowOf(details).getNextStartedActivity());
        assertTrue(AppStart.describe(details).contains(context.getString(R.string.error_no_samples_saved)));
    }

    @org.junit.Test
    public void samplesTableShowsEachProbesRowsInPagesScrolledTogetherAndDeletesTheNewest() throws Exception {
        // 500 more samples for Left alone, in a single transaction so they are committed at once;
        // together with the seeded three that makes 503.
        SQLiteDatabase database = DatabaseInstance.getInstance(context).getDatabase();
        database.beginTransaction();
        for (int i = 0; i < 500; i++) {
            // Samples are one second apart; the velocity cycles through 200 to 209 by i % 10, and
            // the temperature is a fixed 75.
            newSample(kitchen, at(2026, 3, 10, 9, 1, 0) + i * 1000L, left, VELOCITY, FT_PER_MIN, 200 + i % 10,
                    left, TEMPERATURE, FAHRENHEIT, 75);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        Activity details = openDetails();
        click(details.findViewById(R.id.grp_samples_count));
        // peek leaves the intent queued so open(details) can still start it; the same intent is
        // later the request passed to receiveResult.
        Intent request = Shadows.shadowOf(details).peekNextStartedActivity();
        Activity table = open(details);
        RecyclerView rows = (RecyclerView) table.findViewById(R.id.recycler_view);

        assertEquals("Left", text(table, R.id.txt_probe_name));
        // Only the first page is loaded: 500 rows of Left's 503 samples.
        assertEquals(500, rows.getAdapter().getItemCount());
        // Rows are listed newest first, so the top row is sample 503.
        assertEquals("503", text(rows.getChildAt(0), R.id.txt_sample_number));
        ViewGroup header = (ViewGroup) table.findViewById(R.id.grp_row_container);
        // Left has two measurement types, so the header's second cell (°F) is shown and its third
        // is hidden.
        assertEquals(View.VISIBLE, header.getChildAt(1).getVisibility());
        assertEquals(View.GONE, header.getChildAt(2).getVisibility());
        assertEquals("\u00b0F", text(header.getChildAt(1), R.id.txt_cell));
        ViewGroup cells = (ViewGroup) rows.getChildAt(0).findViewById(R.id.grp_row_container);
        // The newest sample has i = 499, giving 200 + 499 % 10 = 209.
        assertEquals("209", text(cells.getChildAt(0), R.id.txt_cell));
        assertEquals("75.0", text(cells.getChildAt(1), R.id.txt_cell));
        // dragging the fast scroller down past half of the first page loads the next one
        View fastScroller = table.findViewById(R.id.fast_scroller);
        long now = SystemClock.uptimeMillis();
        // A tap low on the fast scroller, at 80% of its height, with the up event at the same
        // point 50 ms later.
        fastScroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, fastScroller.getHeight() * 0.8f, 0));
        fastScroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, fastScroller.getHeight() * 0.8f, 0));
        idle();
        // The jump went past the middle of the list, and the next page's three rows were loaded
        // with it, giving 503.
        assertTrue(((LinearLayoutManager) rows.getLayoutManager()).findFirstVisibleItemPosition() > 250);
        assertEquals(503, rows.getAdapter().getItemCount());
        // Scrolling back to the top makes child 0 the newest sample again for the checks below.
        rows.scrollToPosition(0);
        idle();

        // Scrolling the header sideways must move every visible row's own scroller to the same
        // offset.
        table.findViewById(R.id.header_scroller).scrollTo(40, 0);
        idle();
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals(table.findViewById(R.id.header_scroller).getScrollX(),
                    rows.getChildAt(i).findViewById(R.id.scroller).getScrollX());
        }

        // Delete removes the newest sample: 502 remain in the database and the top row now shows
        // 502.
        Shadows.shadowOf(table).clickMenuItem(R.id.action_delete_sample);
        confirm();
        assertEquals(502, new SampleDatabaseAdapter(context).findSampleCountByTestId(kitchen.getId()));
        assertEquals("502", text(rows.getChildAt(0), R.id.txt_sample_number));
        // Sorting flips the order, so the oldest sample, number 1, comes first.
        Shadows.shadowOf(table).clickMenuItem(R.id.action_sort_samples);
        idle();
        assertEquals("1", text(rows.getChildAt(0), R.id.txt_sample_number));
        // Right has readings only in the three seeded samples and has no temperature, so its table
        // has three rows and the temperature header is hidden.
        click(table.findViewById(R.id.btn_next_probe));
        assertEquals("Right", text(table, R.id.txt_probe_name));
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals(View.GONE, header.getChildAt(1).getVisibility());
        // the newest sample has no reading of this probe, so none of its rows goes
        Shadows.shadowOf(table).clickMenuItem(R.id.action_sort_samples);
        idle();
        // This deletes stored sample 502, which the details count of 501 below confirms, while
        // Right's three rows are unchanged.
        Shadows.shadowOf(table).clickMenuItem(R.id.action_delete_sample);
        confirm();
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("3", text(rows.getChildAt(0), R.id.txt_sample_number));

        table.onBackPressed();
        // The table's result is handed to the details screen by hand; it then reloads its count:
        // 503 minus the two deletes gives 501.
        Shadows.shadowOf(details).receiveResult(request, Shadows.shadowOf(table).getResultCode(),
                Shadows.shadowOf(table).getResultIntent());
        idle();
        assertEquals("501", text(details, R.id.txt_samples_count));
    }

    @org.junit.Test
    public void graphDrawsTwoChosenMeasurementsAndTheSelectedPointsValues() throws Exception {
        Activity details = openDetails();
        click(details.findViewById(R.id.grp_graph));
        Activity settings = open(details);
        // The settings screen holds one ProbeMeasurementsView per probe.
        ViewGroup probeViews = (ViewGroup) settings.findViewById(R.id.grp_measurements_container);
        assertEquals(2, probeViews.getChildCount());
        // the velocity of both probes: one measurement type, a series and a header value each
        tick((ProbeMeasurementsView) probeViews.getChildAt(0), 0);
        tick((ProbeMeasurementsView) probeViews.getChildAt(1), 0);
        Shadows.shadowOf(settings).clickMenuItem(R.id.action_view);
        Activity graph = open(settings);

        assertTrue(graph instanceof GraphActivity);
        // The title shows the selected point's position out of the test's three samples.
        assertEquals("Kitchen: 1/3", text(graph, R.id.txt_test_name));
        assertEquals("Left", text(graph, R.id.txt_probe_a));
        assertEquals("Right", text(graph, R.id.txt_probe_b));
        assertEquals("120 ft/min", text(graph, R.id.txt_measure_a));
        assertEquals("300 ft/min", text(graph, R.id.txt_measure_b));
        // with one unit both series share a scale of six values over both ranges, and their points over the viewport are loaded
        assertEquals(Arrays.asList("340", "296", "252", "208", "164", "120"), labels(graph, R.id.graph_scale_a));
        assertEquals(labels(graph, R.id.graph_scale_a), labels(graph, R.id.graph_scale_b));
        List<Double> loaded = new ArrayList<>();
        // The right-hand series' data source is a private field, read through reflection to see
        // which points were loaded.
        for (GraphDataPoint point : ReflectionHelpers.<DatabaseDataSource>getField(graph, "sourceB").getSamples()) {
            loaded.add(point.getMeasurementValue());
        }
        // containsAll rather than equality, since the source may hold more points than these two;
        // the list is printed if the check fails.
        assertTrue(loaded.toString(), loaded.containsAll(Arrays.asList(300.0, 320.0)));

        PointSelectorView selector = (PointSelectorView) graph.findViewById(R.id.point_selector_view);
        long now = SystemClock.uptimeMillis();
        // A tap one pixel inside the selector's right edge, with the down and up events at the
        // same place.
        float x = selector.getWidth() - 1;
        selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        selector.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        idle();
        // the viewport spans the test's length from its start, so the right edge is the second sample
        assertEquals("Kitchen: 2/3", text(graph, R.id.txt_test_name));
        assertEquals("130 ft/min", text(graph, R.id.txt_measure_a));
        assertEquals("320 ft/min", text(graph, R.id.txt_measure_b));

        click(graph.findViewById(R.id.btn_close));
        // Closing finishes the graph activity.
        assertTrue(graph.isFinishing());
    }

    /**
     * Collects the text of each label in a scale view, in child order, so two scales can be
     * compared as lists.
     */
    private static List<String> labels(Activity graph, int scaleId) {
        ViewGroup scale = (ViewGroup) graph.findViewById(scaleId);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < scale.getChildCount(); i++) {
            labels.add(text(scale.getChildAt(i), R.id.txt_graph_item));
        }
        return labels;
    }

    /**
     * Clicks one row of a probe's measurement list; the row must already be laid out, since
     * getChildAt returns only existing child views.
     */
    private static void tick(ProbeMeasurementsView probe, int row) {
        ListView list = (ListView) probe.findViewById(R.id.list_measurements);
        click(list.getChildAt(row).findViewById(R.id.grp_measurement_row));
    }

    @org.junit.Test
    public void photosShowInAGridAndSelectedOnesAreDeleted() throws Exception {
        Activity details = openDetails();
        click(details.findViewById(R.id.grp_photo_attachments));
        Intent request = Shadows.shadowOf(details).peekNextStartedActivity();
        Activity photos = open(details);
        RecyclerView grid = (RecyclerView) photos.findViewById(R.id.recycler_view);

        assertTrue(photos instanceof PhotoListActivity);
        // The adapter counts one item more than the two stored photos; after the delete it counts
        // two for one photo.
        assertEquals(3, grid.getAdapter().getItemCount());
        // A long press starts selection, and the cover view marks the pressed cell as selected.
        grid.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.cover_view).getVisibility());
        // The action mode is a private field; its delete item is invoked through the mode's menu,
        // as a tap on it would be.
        ReflectionHelpers.<android.support.v7.view.ActionMode>getField(photos, "actionMode").getMenu()
                .performIdentifierAction(R.id.action_delete, 0);
        // The looper is run so the confirm dialog is showing before confirm() answers it.
        idle();
        confirm();

        assertEquals(2, grid.getAdapter().getItemCount());
        List<Photo> left = new PhotoDatabaseAdapter(context).findByTestId(kitchen.getId());
        assertEquals(1, left.size());
        // The first grid cell held the second photo, so photoFiles[0] is the one kept and
        // photoFiles[1] is removed from disk.
        assertEquals(photoFiles[0].getAbsolutePath(), left.get(0).getFileName());
        assertFalse(photoFiles[1].exists());
        photos.onBackPressed();
        // The grid's result is handed back to the details screen, which then shows the one
        // remaining photo.
        Shadows.shadowOf(details).receiveResult(request, Shadows.shadowOf(photos).getResultCode(),
                Shadows.shadowOf(photos).getResultIntent());
        assertEquals("1", text(details, R.id.txt_photos_count));
    }
}
