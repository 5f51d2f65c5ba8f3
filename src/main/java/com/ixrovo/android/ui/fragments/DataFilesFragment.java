/*
 * Shows stored tests in a sticky-header list. A background database query loads them, and they are
 * filtered in memory by space-separated search words. The user can open, multi-select, delete or
 * export them. Selection runs through an action mode built around the list adapter's selector. Its
 * menu either deletes the chosen rows after confirmation or, when the license allows export,
 * writes each test's XML and photos into a folder, zips it and hands the zip to the share screen.
 * The adapter, decoration and action mode callback are created in initFields, which must run
 * before any of these paths. A dialog also creates new tests after checking the chosen name for
 * duplicates.
 */
package com.ixrovo.android.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.DuctTraverseSampleLogDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.DuctTraverseTestLogDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.PhotoDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.joins.TestIdListScreenDataJoinAdapter;
import com.ixrovo.android.models.DuctTraverseSampleLog;
import com.ixrovo.android.models.DuctTraverseTestLog;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Photo;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.MainActivity;
import com.ixrovo.android.ui.ShareFileActivity;
import com.ixrovo.android.ui.TestDetailsActivity;
import com.ixrovo.android.ui.adapters.SelectionActionListener;
import com.ixrovo.android.ui.adapters.TestIdAdapter;
import com.ixrovo.android.ui.screenModels.ScreenTestId;
import com.ixrovo.android.ui.views.LimitedWordEntryDialog;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.CustomDialogBuilder;
import com.ixrovo.android.utils.DrawableUtils;
import com.ixrovo.android.utils.FileUtils;
import com.ixrovo.android.utils.LimitedWordDialogError;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.utils.xml.DuctData;
import com.ixrovo.android.utils.xml.DuctXmlBuilder;
import com.ixrovo.android.utils.xml.SampleData;
import com.ixrovo.android.utils.xml.TestIdXmlBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Also acts as the adapter's selection listener and as the search box's query listener, so both
 * call back into methods of this fragment.
 */
public class DataFilesFragment extends BaseFragment implements SelectionActionListener, SearchView.OnQueryTextListener {
    public static final int MAX_PROGRESS = 100;
    private static final String TAG = "DataFilesFragment";
    /**
     * Format for exported photo names; copyAndSavePhotos fills in a counter starting at 1, giving
     * photo1.jpg, photo2.jpg and so on.
     */
    private static final String PHOTO_NAME = "photo%s.jpg";
    /**
     * Request code for the share screen; the screen is started through the host activity, so the
     * result is delivered to the activity, not to this fragment.
     */
    private static final int REQUEST_CODE_SHARE_ACTIVITY = 448;
    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;
    /**
     * Created in initFields; it also owns the selector that the action mode callback and the
     * delete and export paths read positions from.
     */
    TestIdAdapter adapter;
    /**
     * Wraps the same adapter; its cached headers are dropped whenever the adapter reports a full
     * data change (see initListeners).
     */
    StickyRecyclerHeadersDecoration headersDecor;
    @Bind(R.id.txt_empty)
    View emptyView;
    /**
     * Set by startSelectMode and null until then, which itemSelected and endSelectMode check
     * before using it.
     */
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;
    /**
     * Read by onPrepareOptionsMenu to show or hide select and search; written only through
     * setMenuItemsVisible, which also rebuilds the menu.
     */
    private boolean menuItemsVisible;
    private LinearLayoutManager layoutManager;
    private File lastCreatedFile;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_data_files;
    }

    @Override
    protected void initFields() {
        super.initFields();
        // The fragment itself is handed to the adapter; it implements SelectionActionListener.
        adapter = new TestIdAdapter(this, getActivity());
        // The decoration takes its header data from the adapter, so it has to be built after it.
        headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(headersDecor);
        registerForContextMenu(recyclerView);
        // Built last because the callback is constructed with adapter.getSelector(), so the
        // adapter must already exist.
        actionModeCallback = getActionModeCallback();
    }

    /**
     * Builds the action mode callback around the adapter's selector. It inflates the context menu,
     * shows delete and share only while something is selected, and sends menu clicks to delete,
     * export or select all.
     */
    @NonNull
    private ModalMultiSelectorCallback getActionModeCallback() {
        return new ModalMultiSelectorCallback(adapter.getSelector()) {

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Same menu resource that onCreateContextMenu uses for the long-press menu.
                actionMode.getMenuInflater().inflate(R.menu.context_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Delete and share appear only once at least one row is selected; with none
                // selected both are hidden.
                if (adapter.getSelector().getSelectedPositions().size() > 0) {
                    menu.findItem(R.id.action_delete).setVisible(true);
                    menu.findItem(R.id.action_share).setVisible(true);
                    // Without the export feature in the active license, share stays visible but
                    // with a faded icon; tapping it then shows a license error instead of
                    // exporting.
                    if (!UserPrefs.getActiveLicense(getActivity()).getHasTestExport()) {
                        menu.findItem(R.id.action_share).setIcon(DrawableUtils.getLowAlphaImage(R.drawable.ic_share_white_24dp, getActivity()));
                    }
                } else {
                    menu.findItem(R.id.action_delete).setVisible(false);
                    menu.findItem(R.id.action_share).setVisible(false);
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // This only shows the confirmation dialog; rows are removed later, and only if
                    // the user confirms.
                    case R.id.action_delete:
                        onDeleteSelected();
                        // Finishing the mode and leaving select mode clear the selection, so
                        // onDeleteSelected reads the positions it needs before these two calls.
                        actionMode.finish();
                        endSelectMode();
                        break;
                    case R.id.action_share:
                        if (!UserPrefs.getActiveLicense(getActivity()).getHasTestExport()) {
                            AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
                        } else {
                            // Selected positions are read synchronously at the start of this call,
                            // before the mode ends below and the selection is cleared.
                            archiveSelectedFilesAndTakeAction();
                            actionMode.finish();
                            endSelectMode();
                        }
                        break;

                    case R.id.action_select_all:
                        // The action mode stays open, so the user can delete or share the full
                        // selection next.
                        adapter.selectAll();
                        break;
                    default:
                        // Items this callback does not know return false, so the action mode does
                        // not count them as handled.
                        return false;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Leaving the mode through back or the close button also restores tabs, checkboxes
                // and the status bar colour via endSelectMode.
                actionMode.finish();
                endSelectMode();
            }
        };
    }

    /**
     * Helper method to generate fake data for test IDs, for testing purposes
     */
    private List<ScreenTestId> generateTestData() {
        // Builds between 0 and 299 fake entries with random dates up to 500654080 ms in the past,
        // random sample counts and attachment flags.
        List<ScreenTestId> tests = new ArrayList<>();
        Random rnd = new Random();
        int numOfTests = rnd.nextInt(300);
        for (int i = 0; i < numOfTests; i++) {
            ScreenTestId t1 = new ScreenTestId();
            t1.setTestIdName("TestName " + i);
            t1.setTestDateMillis(new Date().getTime() - rnd.nextInt(500654080));
            t1.setSamplesCount(rnd.nextInt(50));
            // nextInt(4) gives 0 to 3, and only 0 and 2 are even, so about half of the entries get
            // an attachment.
            t1.setHasAttachment(rnd.nextInt(4) % 2 == 0);
            tests.add(t1);
        }
        // Sorted by ScreenTestId's natural order before returning.
        Collections.sort(tests);
        return tests;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The list is refreshed whenever the page becomes visible. When the page is hidden, select
        // mode is left and any snackbar hidden, so neither stays up while another page shows.
        if (isVisible() && getUserVisibleHint()) {
            updateAdapterQuery("");
        } else {
            endSelectMode();
            AlertUtils.hideSnackbar();
        }
    }

    @Override
    protected void initViews() {
        setHasOptionsMenu(true);
        // An empty query loads every test, since filterTests returns the list unfiltered for an
        // empty first keyword.
        updateAdapterQuery("");
    }

    @Override
    protected void initListeners() {
        // notifyDataSetChanged reaches onChanged, which drops the cached sticky headers so they
        // are recomputed for the new rows.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
    }

    /**
     * Tints an EditText's cursor using reflection. It reads the TextView's private cursor drawable
     * resource id, loads two copies of that drawable, colours each and writes the pair into the
     * editor's private cursor drawable array. Any failure, such as a field missing on a given
     * platform, is logged and leaves the cursor as it was.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            // From Lollipop on, the theme-aware getDrawable overload is used; older releases only
            // have the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes, editText.getContext().getTheme());
                drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes, editText.getContext().getTheme());
            } else {
                drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
                drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            }
            // SRC_IN keeps each drawable's shape and alpha but replaces its colour with the given
            // one.
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable th) {
            Log.e(TAG, "Exception setting cursor color", th);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isDetached()) {
            getActivity().finish();
        }
        final MenuItem actionSelect = menu.findItem(R.id.action_select);
        final MenuItem actionSearch = menu.findItem(R.id.action_search);
        final MenuItem actionAdd = menu.findItem(R.id.action_add_test);
        final MenuItem actionBT = menu.findItem(R.id.action_connect);
        // Listeners are attached every time the menu is prepared, so a rebuilt menu's search view
        // is wired up again.
        final SearchView searchView = (SearchView) actionSearch.getActionView();
        searchView.setOnQueryTextListener(this);
        // Closing the search box reloads the full list; returning false lets the SearchView carry
        // out its own close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                updateAdapterQuery("");
                return false;
            }
        });
        // The text field inside the search view is looked up by the support library id so its
        // cursor can be tinted white.
        final SearchView.SearchAutoComplete textArea = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        setCursorDrawableColor(textArea, getResources().getColor(R.color.white));
        // Select and search only show when the last query returned tests; add is always shown and
        // connect always hidden.
        actionSelect.setVisible(menuItemsVisible);
        actionSearch.setVisible(menuItemsVisible);
        actionAdd.setVisible(true);
        actionBT.setVisible(false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Reuses the action mode's menu resource for the long-press context menu on the list.
        getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);
    }

    /**
     * Invoke async task that will query database for test IDs that match given search query
     * and add them to visible list
     *
     * @param query Search query
     */
    private void updateAdapterQuery(final String query) {
        // Runs the database query on a background thread, then filters and shows the result on the
        // main thread. The isAdded check skips all view updates when the fragment has been
        // detached while the query ran.
        new AsyncTask<Void, Void, List<ScreenTestId>>() {
            @Override
            protected List<ScreenTestId> doInBackground(Void... params) {
                // A local join adapter, separate from the list adapter field of the same name,
                // reads the screen rows.
                TestIdListScreenDataJoinAdapter adapter = new TestIdListScreenDataJoinAdapter(getActivity());
                // The query is passed to the database layer and also to filterTests below.
                TestIdListScreenDataJoinAdapter.Data data = adapter.getScreenData(query);
                return data.getScreenTestIds();
            }

            @Override
            protected void onPostExecute(List<ScreenTestId> screenTestIds) {
                super.onPostExecute(screenTestIds);
                if (DataFilesFragment.this.isAdded()) {
                    List<ScreenTestId> tests = filterTests(screenTestIds, query);
                    // A null or empty result swaps the list for the empty view and hides select
                    // and search.
                    if (tests != null && tests.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.setData(tests);
                        // This also reaches the header invalidation registered in initListeners.
                        adapter.notifyDataSetChanged();
                        setMenuItemsVisible(true);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        setMenuItemsVisible(false);
                        Log.e(TAG, "Extracted tests are null");
                    }
                }
            }
        }.execute();
    }

    /**
     * Filter test list according to given filter parameter (space-separated words)
     *
     * @param tests List of tests to filter
     * @param query The filter query
     * @return Filtered tests
     */
    private List<ScreenTestId> filterTests(List<ScreenTestId> tests, String query) {
        // Splits on single spaces, so "a  b" yields an empty middle keyword. Any name contains the
        // empty string, so such a keyword always counts as a match.
        String[] keywords = query.split(" ");
        List<ScreenTestId> filtered;
        // When the first keyword is the empty string, the input list is returned as it is, without
        // filtering.
        if (keywords.length == 0 || keywords[0] == "") {
            filtered = tests;
        } else {
            filtered = new ArrayList<>();
            // A test is kept only when every keyword matches at least one field. Name, probe alias
            // and comment match by case-insensitive substring; a probe serial matches only by its
            // start.
            for (ScreenTestId test : tests) {
                int flagCounter = 0;
                for (String keyword : keywords) {
                    if (test.getTestIdName().toLowerCase().contains(keyword.toLowerCase())
                            || doAliasesContainKeyword(keyword, test.getProbes())
                            || test.getComment().toLowerCase().contains(keyword.toLowerCase())
                            || doSerialsStartWithKeyword(keyword, test.getProbes())
                            ) {
                        flagCounter++;
                    }
                }
                // Matches are counted per keyword, not per field, so a keyword that hits both name
                // and serial adds one. For example, "abc 12" against name "ABC-1" and serial
                // "1234" gives 2 of 2 and keeps the test, while "abc 99" gives 1 of 2 and drops
                // it.
                if (flagCounter == keywords.length) {
                    filtered.add(test);
                }
            }
        }
        return filtered;
    }

    /**
     * Check if any probe alias contains a given keyword
     *
     * @param keyword keyword
     * @param probes  list of probes
     * @return true if aliases contains the keyword
     */
    private boolean doAliasesContainKeyword(String keyword, List<Probe> probes) {
        // A null probe list or a null alias never matches; the first matching alias ends the loop.
        if (probes != null) {
            for (Probe out : probes) {
                if (out.getAlias() != null && out.getAlias().toLowerCase().contains(keyword.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if serials start with a given keyword
     *
     * @param keyword keyword
     * @param probes  list of probes
     * @return true if serials starts with the keyword
     */
    private boolean doSerialsStartWithKeyword(String keyword, List<Probe> probes) {
        if (probes != null) {
            for (Probe out : probes) {
                // Unlike the other fields, serials match only by prefix: keyword "12" matches
                // serial "1234" but not "3412".
                if (out.getProbeSerial() != null && out.getProbeSerial().toLowerCase().startsWith(keyword.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Begin multiselect mode
     */
    @Override
    public void startSelectMode() {
        // Tabs are hidden only when the host is MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideTabs();
        }
        adapter.setShowCheckboxes(true);
        adapter.getSelector().setSelectable(true);
        // The returned mode is kept so itemSelected can set its title and endSelectMode can finish
        // it.
        actionMode = ((MainActivity) getActivity()).startSupportActionMode(actionModeCallback);
        adapter.notifyDataSetChanged();
        // set statusbar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // Greys the status bar while selecting; endSelectMode sets it back to dark blue.
            window.setStatusBarColor(getResources().getColor(R.color.grey_66));
        }
    }

    /**
     * Exit multiselect mode
     */
    @Override
    public void endSelectMode() {
        // Guarded because setUserVisibleHint can call this before initFields has created the
        // adapter.
        if (adapter != null && adapter.getSelector() != null) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showTabs();
            }
            adapter.setShowCheckboxes(false);
            // Selections are cleared as well as checkboxes hidden, so a later select mode starts
            // with nothing chosen.
            adapter.getSelector().clearSelections();
            adapter.getSelector().setSelectable(false);
            adapter.notifyDataSetChanged();
            // reset statusbar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.dark_blue));
            }
        }
        // Runs outside the adapter guard, so an open action mode is finished even if the adapter
        // check fails.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Action to perform when item in adapter is selected
     *
     * @param totalSelected Total selected up to this point
     */
    @Override
    public void itemSelected(int totalSelected) {
        if (actionMode != null) {
            // The action mode title shows how many rows are selected.
            actionMode.setTitle(String.valueOf(totalSelected));
        }
    }

    @Override
    public void itemClicked(ScreenTestId testId) {
        // Opens the details screen, passing the test's database id under the "testId" extra.
        Intent i = new Intent(getActivity(), TestDetailsActivity.class);
        i.putExtra("testId", testId.getTestIdId());
        startActivity(i);
    }

    /**
     * Actual on delete action handler
     */
    private void onDeleteSelected() {
        // Positions are read now, while the dialog is built; the click handler then finishes the
        // mode and clears the selection before the user answers.
        final List<Integer> selectedPos = adapter.getSelector().getSelectedPositions();
        new CustomDialogBuilder(getActivity())
                .setTitle(R.string.confirm)
                .setMessage(getString(R.string.confirm_delete_tests))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is deleted unless the user confirms; cancel only closes the
                        // dialog.
                        deleteTests(selectedPos);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Start the async task taking care of deleting the selected tests from the database
     *
     * @param selectedPos List of positions corresponding to tests selected for deleting
     */
    private void deleteTests(final List<Integer> selectedPos) {
        // Rows leave the list on the main thread in onPreExecute, and the database deletes run in
        // the background, so the list updates at once.
        new AutoAsyncTask(true) {
            List<Integer> deleteIds;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Positions are handled from highest to lowest so each removal leaves the pending
                // ones in place. For [1, 3], removing 1 first would shift old row 3 to 2; removing
                // 3 then 1 removes the intended rows.
                Collections.sort(selectedPos);
                Collections.reverse(selectedPos);
                deleteIds = new ArrayList<>();
                for (Integer position : selectedPos) {
                    // Each id is read before its row is removed, since after removal that position
                    // points at another row or past the end.
                    deleteIds.add(adapter.getData().get(position).getTestIdId());
                    adapter.remove(position);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                TestDatabaseAdapter dbAdapter = new TestDatabaseAdapter(getActivity());
                for (Integer id : deleteIds) {
                    // Ids are deleted one at a time through the test table adapter.
                    dbAdapter.delete(id);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Only the empty view and menu are updated here; the rows were already removed in
                // onPreExecute.
                if (adapter.getData().size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    setMenuItemsVisible(false);
                }
            }
        };
    }

    /**
     * Callback for search query submit
     *
     * @param query Submitted search query
     * @return true if the query has been handled by the listener, false to let the SearchView handle the submission by launching any assigned intent
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Search runs only on submit; text changes are ignored by onQueryTextChange.
        updateAdapterQuery(query);
        hideKeyboard();
        return true;
    }

    /**
     * Callback for search query text change
     *
     * @param newText Current search text
     * @return false if the SearchView should perform the default action of showing any suggestions if available, true if the action was handled by the listener
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves suggestions to the SearchView; the list is not filtered while the
        // user types.
        return false;
    }

    /**
     * Build archive of selected tests and perform related actions (XML file creation, archiving, sharing)
     */
    public void archiveSelectedFilesAndTakeAction() {
        // Exports the selected tests. Each test gets a folder named after it, holding an XML file
        // and its photos; the XML uses the duct layout for duct tests and the plain one otherwise.
        // The root folder is then zipped and deleted, and the zip goes to the share screen.
        final List<Integer> selectedPos = adapter.getSelector().getSelectedPositions();
        new AsyncTask<Void, String, File>() {
            ProgressDialog progressDialog;
            Context context;
            int progress = 0;
            public PowerManager.WakeLock wakeLock;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = getProgressDialog(getString(R.string.zipping_test_ids));
                context = getContext();
                // A partial wake lock keeps the CPU running while the export works with the screen
                // off; it is released in onPostExecute.
                PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XMLExportWakeLock");
                wakeLock.acquire();
                Log.d(TAG, "Acquired partial wakelock while archiving Test ID");
            }

            @Override
            protected File doInBackground(Void... params) {
                String rootFolderName = FileUtils.getZipFilename(new Date());
                // Files go to <filesDir>/logs/<zip name>/<test name>/, and the archive is written
                // next to that root folder as <zip name>.zip.
                File archiveFolder = new File(getActivity().getFilesDir() + "/logs", rootFolderName);
                if (!archiveFolder.exists()) {
                    archiveFolder.mkdirs();
                }
                for (int i = 0; i < selectedPos.size(); i++) {
                    TestDatabaseAdapter testAdapter = new TestDatabaseAdapter(getActivity());
                    // Positions index into adapter.getData(), so the list must not change while
                    // the export runs.
                    Test test = testAdapter.findTestById(adapter.getData().get(selectedPos.get(i)).getTestIdId());
                    // Two selected tests with the same name map to the same folder.
                    File logFolder = new File(archiveFolder, test.getName());

                    if (!logFolder.exists()) {
                        logFolder.mkdirs();
                    }
                    // Duct tests also need each sample's traverse position and the test's duct
                    // settings. Both branches sort probes by their natural order before writing.
                    if (test.isDuctTest()) {
                        ProbeDatabaseAdapter probeAdapter = new ProbeDatabaseAdapter(getActivity());
                        List<Probe> probes = probeAdapter.findByTestId(test.getId());
                        Collections.sort(probes);
                        SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(getActivity());
                        List<Sample> samples = sampleDatabaseAdapter.findByTestId(test.getId());
                        DuctTraverseSampleLogDatabaseAdapter ductSamplesAdapter = new DuctTraverseSampleLogDatabaseAdapter(getActivity());
                        MeasurementDatabaseAdapter measurementDatabaseAdapter = new MeasurementDatabaseAdapter(getActivity());
                        // Measurements and traverse logs are looked up once per sample.
                        List<DuctData> combinedSamples = extractDuctData(samples, measurementDatabaseAdapter, ductSamplesAdapter);
                        DuctTraverseTestLogDatabaseAdapter ductSettingsAdapter = new DuctTraverseTestLogDatabaseAdapter(getActivity());
                        Log.e(TAG, "DTTL find test id:" + test.getId());
                        DuctTraverseTestLog ductData = ductSettingsAdapter.findByTestId(test.getId());
                        createAndSaveDuctXml(test, logFolder, probes, combinedSamples, ductData);
                    } else {
                        ProbeDatabaseAdapter probeAdapter = new ProbeDatabaseAdapter(getActivity());
                        List<Probe> probes = probeAdapter.findByTestId(test.getId());
                        Collections.sort(probes);
                        SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(getActivity());
                        List<Sample> samples = sampleDatabaseAdapter.findByTestId(test.getId());
                        MeasurementDatabaseAdapter measurementDatabaseAdapter = new MeasurementDatabaseAdapter(getActivity());
                        List<SampleData> combinedSamples = extractSampleData(samples, measurementDatabaseAdapter);
                        createAndSaveTestIdXml(test, logFolder, probes, combinedSamples);
                    }
                    // Photos are copied for both kinds of test.
                    copyAndSavePhotos(test, logFolder);
                }
                File fileZip = new File(getActivity().getFilesDir() + "/logs", rootFolderName + ".zip");
                FileUtils.archiveToLocation(archiveFolder, fileZip);
                // The working folder is deleted once zipped, leaving only the .zip in the logs
                // folder.
                FileUtils.deleteFolderRecursively(archiveFolder);
                return fileZip;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                progressDialog.setMessage(values[0]);
                if (values.length == 2) {
                    progress++;
                    progressDialog.setProgress(progress);
                    progressDialog.setSecondaryProgress(progress);
                }
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                // The wake lock is released before the file checks, so every run that reaches this
                // point releases it.
                wakeLock.release();
                Log.d(TAG, "Released partial wakelock");
                progressDialog.dismiss();
                progressDialog = null;
                context = null;
                // The share screen opens only for a zip that exists; otherwise the failure is only
                // logged.
                if (file == null) {
                    Log.e(TAG, "File is null");
                } else if (!file.exists()) {
                    Log.e(TAG, "File at " + file.getAbsolutePath() + " does not exist");
                } else {
                    lastCreatedFile = file;
                    startShareActivity(file, false);
                }
            }
        }.execute();

    }

    /**
     * Start the Share File activity
     *
     * @param file            The file to operate on
     * @param immediateExport If true, the activity is asked to export immediately
     */
    private void startShareActivity(File file, boolean immediateExport) {
        // The absolute path goes under "filePath"; "exportImmediately" is added only when
        // requested, and the sole caller here passes false.
        Intent intent = new Intent(getActivity(), ShareFileActivity.class);
        intent.putExtra("filePath", file.getAbsolutePath());
        if (immediateExport) {
            intent.putExtra("exportImmediately", true);
        }
        getActivity().startActivityForResult(intent, REQUEST_CODE_SHARE_ACTIVITY);
    }

    /**
     * Take care of finding image file paths from DB and copy them to export folder
     *
     * @param test      Current test to operate on
     * @param logFolder Export folder
     */
    private void copyAndSavePhotos(Test test, File logFolder) {
        PhotoDatabaseAdapter photoAdapter = new PhotoDatabaseAdapter(getActivity());
        List<Photo> photos = photoAdapter.findByTestId(test.getId());
        // Photos are renamed by position in the order the database returns them (photo1.jpg,
        // photo2.jpg, …); source file names are not kept.
        int photoCounter = 1;
        for (Photo photo : photos) {
            FileUtils.copyFile(new File(photo.getFileName()), new File(logFolder.getAbsolutePath(), String.format(PHOTO_NAME, photoCounter)));
            photoCounter++;
        }
    }

    /**
     * Extract samples and measurements from the DB and group them in a single data structure
     *
     * @param samples                 List of samples to be integrated with their own measurements
     * @param measurementDatabaseAdapter Measurement adapter to perform operations on
     * @return List of SampleData data structures containing sample data with attached measurements
     */
    private List<SampleData> extractSampleData(List<Sample> samples, MeasurementDatabaseAdapter measurementDatabaseAdapter) {
        // One SampleData per sample, holding its timestamp and the measurements stored under its
        // id; an empty sample list gives an empty result.
        List<SampleData> combinedSamplesMeasurements = new ArrayList<>();
        for (Sample sample : samples) {
            SampleData sampleData = new SampleData();
            sampleData.setTimestampMillis(sample.getTimestampMillis());
            List<Measurement> measurements = measurementDatabaseAdapter.findBySampleId(sample.getId());
            sampleData.setMeasurements(measurements);
            combinedSamplesMeasurements.add(sampleData);
        }
        return combinedSamplesMeasurements;
    }

    /**
     * Extract samples and measurements from the DB and group them in a single data structure
     *
     * @param samples               List of samples to be integrated with their own measurements
     * @param measurementDatabaseAdapter Measurement adapter to perform operations on
     * @param ductSamplesAdapter    DuctTraverseSampleLogDatabaseAdapter to perform operations on
     * @return List of DuctData data structures containing sample data with attached measurements, and relative ductTraverseSampleLog informations
     */
    private List<DuctData> extractDuctData(List<Sample> samples, MeasurementDatabaseAdapter measurementDatabaseAdapter, DuctTraverseSampleLogDatabaseAdapter ductSamplesAdapter) {
        List<DuctData> combinedSamplesMeasurements = new ArrayList<>();
        for (Sample sample : samples) {
            DuctData ductData = new DuctData();
            ductData.setTimestampMillis(sample.getTimestampMillis());
            List<Measurement> measurements = measurementDatabaseAdapter.findBySampleId(sample.getId());
            // Only the first traverse log of a sample is used; a sample without one gets no point
            // location.
            List<DuctTraverseSampleLog> ductSamples = ductSamplesAdapter.findBySampleId(sample.getId());
            ductData.setMeasurements(measurements);
            if (ductSamples.size() > 0) {
                double x = ductSamples.get(0).getHorizontalInsertionDepth();
                double y = ductSamples.get(0).getVerticalInsertionDepth();
                // A zero horizontal depth falls back to the diameter index, and a zero vertical
                // depth to the diameter insertion depth. For example, horizontal 0, vertical 4.5
                // and diameter index 3 give X = 3, Y = 4.5.
                if (x == 0) {
                    x = ductSamples.get(0).getDiameterIndex();
                }
                ductData.setPointLocationX(x);
                if (y == 0) {
                    y = ductSamples.get(0).getDiameterInsertionDepth();
                }
                ductData.setPointLocationY(y);
            }
            combinedSamplesMeasurements.add(ductData);
        }
        return combinedSamplesMeasurements;
    }

    /**
     * Take care of saving regular test data as XML file
     *
     * @param test      Test to operate on
     * @param logFolder Current export folder
     * @param probes    Probes of the current test
     * @param samples   Samples of the current test
     */
    private void createAndSaveTestIdXml(Test test, File logFolder, List<Probe> probes, List<SampleData> samples) {
        // The file is named after the test inside the test's own folder, giving <test name>/<test
        // name>.xml.
        TestIdXmlBuilder xmlBuilder = new TestIdXmlBuilder(getActivity(), new File(logFolder, test.getName() + ".xml"));
        xmlBuilder
                .testName(test.getName())
                .testComment(test.getComment())
                .loggingMode(test.getLoggingMode())
                .startTime(test.getStartTimeMillis())
                .durationInSeconds(test.getTestLengthSeconds())
                .sampleIntervalInSeconds(test.getSampleIntervalSeconds())
                .addProbes(probes)
                .addSamples(samples);
        xmlBuilder.build();
    }

    /**
     * Take care of saving duct test data as XML file
     *
     * @param test         Test to operate on
     * @param logFolder    Current export folder
     * @param probes       Probes of the current test
     * @param samples      Samples of the current test
     * @param ductSettings Duct settings for the current test
     */
    private void createAndSaveDuctXml(Test test, File logFolder, List<Probe> probes, List<DuctData> samples, DuctTraverseTestLog ductSettings) {
        // Carries the same test fields as the plain export plus the duct settings; isIncomplete is
        // the inverse of the stored completed flag.
        DuctXmlBuilder xmlBuilder = new DuctXmlBuilder(getActivity(), new File(logFolder, test.getName() + ".xml"));
        xmlBuilder
                .thickness(ductSettings.getThickness())
                .ductType(ductSettings.getDuctType())
                .ductOrientation(ductSettings.getDuctOrientation())
                .ductArea(ductSettings.getArea())
                .isIncomplete(!ductSettings.isCompleted())
                .averageFlow(ductSettings.getAverageFlow())
                .averageVelocity(ductSettings.getAverageVelocity())
                .testName(test.getName())
                .testComment(test.getComment())
                .loggingMode(test.getLoggingMode())
                .startTime(test.getStartTimeMillis())
                .durationInSeconds(test.getTestLengthSeconds())
                .sampleIntervalInSeconds(test.getSampleIntervalSeconds())
                .addProbes(probes)
                .addSamples(samples);
        xmlBuilder.build();
    }

    /**
     * Refresh the action mode menu
     */
    @Override
    public void showActions() {
        // Re-runs onPrepareActionMode so delete and share follow the current selection count.
        actionMode.invalidate();
    }

    /**
     * Generate the progressDialog
     *
     * @param text Text to show
     * @return progress dialog created from the data received
     */
    private ProgressDialog getProgressDialog(final String text) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(text);
        // The bar is indeterminate and horizontal, with its count and percent labels removed.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        // The dialog cannot be dismissed by back or outside taps, and it is already showing when
        // returned.
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the full list on every resume, so it reflects the database when the user comes
        // back to this screen.
        updateAdapterQuery("");
    }

    /**
     * Set visibility of the action menu items (search, select etc)
     *
     * @param isVisible true if menu items are shown, false otherwise
     */
    private void setMenuItemsVisible(boolean isVisible) {
        // Stores the flag for onPrepareOptionsMenu and asks the activity to rebuild its menu,
        // which calls that method again.
        menuItemsVisible = isVisible;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        // Tabs are shown again on pause in case select mode had hidden them.
        super.onPause();
        ((MainActivity) getActivity()).showTabs();
    }

    /**
     * Show a dialog to add new Test Id to the list
     */
    public void showAddTestDialog() {
        // Suggests the next default test name for the logged-in user.
        final String nextDefaultName = new TestDatabaseAdapter(getActivity()).findNextTestName(UserPrefs.getLoggedInUser(getActivity()).getId(), false);
        // The test is created inside checkForError, where a valid name is saved at once; onSave
        // and onCancel do nothing.
        LimitedWordEntryDialog dialog = new LimitedWordEntryDialog(
                this.getContext(),
                getString(R.string.save),
                true,
                getString(R.string.set_test_name),
                getString(R.string.test_name),
                nextDefaultName,
                getString(R.string.warning_test_id_name_dialog),
                20,
                new char[]{'#', '$', '%', '&', '*', '+', '<', '=', '>', '@', '^', '_', '|', '~'},
                new LimitedWordEntryDialog.UseErrorCheckDelegate(0),
                new LimitedWordEntryDialog.UseEnglishLettersRestriction(0),
                new LimitedWordEntryDialog.OnLimitedDialogListener() {
                    @Override
                    public void onSave(String input) {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public LimitedWordDialogError checkForError(String input) {
                        // Starts as a fresh error object, which is what the dialog receives if the
                        // task result cannot be read.
                        LimitedWordDialogError handler = new LimitedWordDialogError();
                        AsyncTask<String, LimitedWordDialogError, LimitedWordDialogError> updateDbTask = createTestIDTask();
                        // Runs the check-and-create task on the thread pool and waits on get() for
                        // its result. If the wait is interrupted or the task throws, the object
                        // built above is returned instead.
                        updateDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input, nextDefaultName);
                        try {
                            handler = updateDbTask.get();
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Error getting change test id result", e);
                        } catch (ExecutionException e) {
                            Log.e(TAG, "Error getting change test id result", e);
                        }
                        return handler;
                    }
                }
        );
        dialog.show();
    }

    /**
     * Helper method, create async task for updating test ID name in db (if valid) and updating list
     *
     * @return the task configured
     */
    private AsyncTask<String, LimitedWordDialogError, LimitedWordDialogError> createTestIDTask() {
        return new AsyncTask<String, LimitedWordDialogError, LimitedWordDialogError>() {
            @Override
            protected LimitedWordDialogError doInBackground(String... params) {
                // Rejects a name this user already uses. Otherwise it creates the test, reloads
                // the list and reports no error.
                LimitedWordDialogError handler = new LimitedWordDialogError();
                String chosenID = params[0];
                String nextDefaultName = params[1];
                TestDatabaseAdapter adapter = new TestDatabaseAdapter(getActivity());
                int userId = UserPrefs.getLoggedInUser(getContext()).getId();
                Test otherTest = adapter.findTestByName(userId, chosenID);
                if (otherTest != null) {
                    handler.setError(true);
                    handler.setErrorMessage(getString(R.string.error_test_name_duplicated));
                } else {
                    // Keeping the suggested name uses the overload without a name; any other input
                    // is stored as typed.
                    if (chosenID.equals(nextDefaultName)) {
                        adapter.createByUserId(userId, false);
                    } else {
                        adapter.createByUserId(userId, chosenID, false);
                    }
                    // Starts a fresh query so the new test shows up in the list.
                    updateAdapterQuery("");
                    handler.setError(false);
                }
                return handler;
            }
        };
    }
}
