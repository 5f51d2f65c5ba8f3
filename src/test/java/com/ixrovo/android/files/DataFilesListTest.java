/*
 * Robolectric tests of the data files list. A setup writes three tests over two days through the
 * adapters of FilesTestBase. Each test opens the tab, acts on row views found by their name text,
 * and checks the rows, the database and the started intents. Rows are looked up again after every
 * action, because the list rebinds them. idle() follows actions that post work, so their results
 * are in place before the asserts.
 */
package com.ixrovo.android.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.design.widget.TextInputLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.TestDetailsActivity;
import com.ixrovo.android.utils.LocaleFormatUtils;

import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The data files tab: the list under day headers, search, new test ids and select mode with delete. */
public class DataFilesListTest extends FilesTestBase {

    /**
     * Kept so later asserts can compare ids and start times with what the list shows and what
     * deletion removes.
     */
    private Test kitchen;
    private Test office;
    private Test roof;

    @Before
    public void writeTests() throws Exception {
        // Kitchen and Office share 10 March and Roof is two days later, so the list orders Roof,
        // Office, Kitchen and needs two day headers.
        kitchen = newTest("Kitchen", at(2026, 3, 10, 9, 0, 0));
        Probe left = newProbe(kitchen, "Left", "P100");
        newSample(kitchen, at(2026, 3, 10, 9, 0, 1), left, VELOCITY, FT_PER_MIN, 120.5);
        newSample(kitchen, at(2026, 3, 10, 9, 0, 2), left, VELOCITY, FT_PER_MIN, 130.5);
        // This sample has no timestamp and no measurements, and the row still reads "2 samples",
        // so it is left out of the count.
        new SampleDatabaseAdapter(context).createSampleByTestId(kitchen.getId()); // blank, not counted
        office = newTest("Office", at(2026, 3, 10, 14, 0, 0));
        // The comment alone gives Office its paper clip, and it holds the words "left" and
        // "window" that the search test looks for.
        office.setComment("left window");
        new TestDatabaseAdapter(context).update(office);
        roof = newTest("Roof", at(2026, 3, 12, 8, 0, 0));
        // Roof's probe has alias Right and serial X200: "left" must not match it, while "x2" must.
        newProbe(roof, "Right", "X200");
        File photo = new File(context.getFilesDir(), "roof.jpg");
        // The empty file only has to exist for the photo record; the assert fails early if a file
        // of that name is already there.
        assertTrue(photo.createNewFile());
        newPhoto(roof, photo);
    }

    @org.junit.Test
    public void listShowsTestsNewestFirstUnderDayHeaders() throws Exception {
        Activity main = openDataFiles();

        assertEquals(Arrays.asList("Roof", "Office", "Kitchen"), names(main));
        View roofRow = row(main, "Roof");
        View officeRow = row(main, "Office");
        View kitchenRow = row(main, "Kitchen");
        assertEquals("0 samples", text(roofRow, R.id.txt_test_samples_num));
        assertEquals("2 samples", text(kitchenRow, R.id.txt_test_samples_num));
        assertEquals(LocaleFormatUtils.getDateByMillis(roof.getStartTimeMillis()), text(roofRow, R.id.txt_sample_date));
        // a photo or a comment shows the paper clip
        assertEquals(View.VISIBLE, roofRow.findViewById(R.id.img_paperclip).getVisibility());
        assertEquals(View.VISIBLE, officeRow.findViewById(R.id.img_paperclip).getVisibility());
        assertEquals(View.INVISIBLE, kitchenRow.findViewById(R.id.img_paperclip).getVisibility());
        // a day header sits above the first row of each day: 12 March over Roof, 10 March over Office and Kitchen
        int header = roofRow.getTop();
        assertTrue(header > 0);
        assertEquals(roofRow.getBottom() + header, officeRow.getTop());
        assertEquals(officeRow.getBottom(), kitchenRow.getTop());
        // Headers are not views, so their text is read from what the list draws. The row texts
        // come first, then one header per day, top first, each formatted like a row date. The
        // output therefore ends with Kitchen's count and then the two headers.
        TextCanvas canvas = new TextCanvas();
        dataFilesList(main).draw(canvas);
        assertTrue(canvas.text.toString(), canvas.text.toString().endsWith("2 samples|"
                + LocaleFormatUtils.getDateByMillis(roof.getStartTimeMillis()) + "|"
                + LocaleFormatUtils.getDateByMillis(office.getStartTimeMillis()) + "|"));

        // Outside select mode a tap opens the details screen with the test's id as the "testId"
        // extra.
        kitchenRow.performClick();
        Intent details = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TestDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(kitchen.getId(), details.getIntExtra("testId", 0));
    }

    @org.junit.Test
    public void searchKeepsTestsMatchingEveryWordAndClosingShowsAll() throws Exception {
        Activity main = openDataFiles();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // Matching ignores case: Office matches through its comment and Kitchen through its probe
        // alias, while Roof's alias Right does not.
        assertEquals(Arrays.asList("Office", "Kitchen"), search(main, search, "LEFT"));
        // every word must match: a name, a comment, an alias, or the start of a serial
        assertEquals(Arrays.asList("Kitchen"), search(main, search, "left p1"));
        // Roof matches "x2" through the start of serial X200 and "roof" through its name.
        assertEquals(Arrays.asList("Roof"), search(main, search, "x2 roof"));
        assertEquals(Arrays.asList("Office"), search(main, search, "window"));
        // inside a serial is not the start of it; the empty list shows the empty text
        search(main, search, "100");
        assertEquals(View.VISIBLE, dataFiles(main).getView().findViewById(R.id.txt_empty).getVisibility());
        // While the list is empty, the search item is also hidden from the toolbar menu.
        assertFalse(toolbar.getMenu().findItem(R.id.action_search).isVisible());

        // The query is cleared before the close button is pressed, and the list then shows all
        // three tests in their first order.
        search.setQuery("", false);
        search.findViewById(R.id.search_close_btn).performClick();
        idle();
        assertEquals(Arrays.asList("Roof", "Office", "Kitchen"), names(main));
    }

    /**
     * Submits the words as a query, lets the filtering finish and returns the names that remain,
     * top to bottom.
     */
    private static java.util.List<String> search(Activity main, SearchView search, String words) {
        search.setQuery(words, true);
        idle();
        return names(main);
    }

    @org.junit.Test
    public void newTestIdTakesTheSuggestedNameAndRefusesADuplicate() throws Exception {
        Activity main = openDataFiles();

        Dialog dialog = addTest(main);
        EditText name = (EditText) dialog.findViewById(R.id.edit_text_input);
        // With three tests stored the dialog proposes "Test ID 4". Saved unchanged, it becomes the
        // newest test and so the top row.
        assertEquals("Test ID 4", name.getText().toString());
        click(dialog.findViewById(R.id.btn_save));
        assertFalse(dialog.isShowing());
        assertEquals("Test ID 4", names(main).get(0));

        dialog = addTest(main);
        name = (EditText) dialog.findViewById(R.id.edit_text_input);
        // A name already used by one of this user's tests is refused: the dialog stays open and
        // the error shows under the field. The count stays at the three setup tests plus "Test ID
        // 4".
        name.setText("Office");
        click(dialog.findViewById(R.id.btn_save));
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.error_test_name_duplicated),
                ((TextInputLayout) dialog.findViewById(R.id.grp_edit_holder)).getError().toString());
        assertEquals(4, new TestDatabaseAdapter(context).findByUserId(user.getId()).size());
    }

    @org.junit.Test
    public void selectModeDeletesSelectedTestsWithTheirDataAndRowsBelowStillOpenTheirTest() throws Exception {
        Activity main = openDataFiles();
        // Read before deleting, so the probe can be looked up by id once Kitchen is gone.
        int kitchenProbe = new ProbeDatabaseAdapter(context).findByTestId(kitchen.getId()).get(0).getId();

        // A long press starts select mode with Roof selected. The tap on Kitchen then adds it
        // instead of opening it, and the action mode title counts the selection.
        row(main, "Roof").performLongClick();
        row(main, "Kitchen").performClick();
        // The action mode is read from the fragment's field, as the test has no other handle on
        // it.
        ActionMode mode = ReflectionHelpers.getField(dataFiles(main), "actionMode");
        assertEquals("2", mode.getTitle().toString());
        // The tab layout stays hidden for as long as select mode lasts and comes back after the
        // delete.
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());
        assertTrue(((CheckBox) row(main, "Kitchen").findViewById(R.id.checkbox)).isChecked());
        assertTrue(row(main, "Kitchen").isActivated());
        assertFalse(row(main, "Office").isActivated());
        // in select mode a long press toggles its row once, as a tap does
        row(main, "Office").performLongClick();
        assertEquals("3", mode.getTitle().toString());
        assertTrue(row(main, "Office").isActivated());
        // A second tap clears Office again, leaving Roof and Kitchen selected for the delete.
        row(main, "Office").performClick();
        assertFalse(row(main, "Office").isActivated());
        assertTrue(mode.getMenu().findItem(R.id.action_delete).isVisible());

        // The delete goes through a confirmation, which confirm() answers once the looper is idle.
        // The tests, their samples and Kitchen's probe are then all gone.
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();
        confirm();

        assertEquals(Arrays.asList("Office"), names(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());
        assertNull(new TestDatabaseAdapter(context).findTestById(kitchen.getId()));
        assertNull(new TestDatabaseAdapter(context).findTestById(roof.getId()));
        assertEquals(0, new SampleDatabaseAdapter(context).findSampleCountByTestId(kitchen.getId()));
        assertNull(new ProbeDatabaseAdapter(context).findById(kitchenProbe));
        // the row that moved up opens its own test
        row(main, "Office").performClick();
        // Office moved from the second row to the first, and the click must carry Office's id, not
        // that of the test that used to sit there.
        assertEquals(office.getId(), Shadows.shadowOf(main).getNextStartedActivity().getIntExtra("testId", 0));
    }

    @org.junit.Test
    public void testNameDropsForbiddenAndNonEnglishCharactersAndStopsAtTwentyAndMustNotBeEmpty() throws Exception {
        Activity main = openDataFiles();
        Dialog dialog = addTest(main);
        EditText name = (EditText) dialog.findViewById(R.id.edit_text_input);

        name.setText("");
        assertFalse(dialog.findViewById(R.id.btn_save).isEnabled());
        // The appended text passes through the field's filters, which drop #, _, <, é, > and ~.
        // That leaves "Lab1run and a long tail", 23 characters, and the twenty-character limit
        // cuts it to "Lab1run and a long t".
        name.getText().append("Lab#1_run<\u00e9>~ and a long tail");
        assertEquals("Lab1run and a long t", name.getText().toString());
        assertTrue(dialog.findViewById(R.id.btn_save).isEnabled());
        click(dialog.findViewById(R.id.btn_save));

        assertEquals("Lab1run and a long t", names(main).get(0));
    }

    /** Main menu "add test": the name dialog. */
    private static Dialog addTest(Activity main) {
        Shadows.shadowOf(main).clickMenuItem(R.id.action_add_test);
        return latestDialog();
    }

    /** Keeps the texts drawn on it, in order. */
    static class TextCanvas extends Canvas {
        /**
         * Every drawn string, each followed by '|', so the order of row and header texts can be
         * matched.
         */
        final StringBuilder text = new StringBuilder();

        TextCanvas() {
            // Backs the canvas with a bitmap of phone-screen size so the whole list can be drawn
            // on it.
            super(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(CharSequence s, int start, int end, float x, float y, Paint paint) {
            text.append(s, start, end).append('|');
        }
    }
}
