/*
 * Shows one test's name, sample and photo counts, comment and per-probe statistics, and lets the
 * user rename it, edit its comment, open the samples, photos or graph screens, or clear its data.
 * initFields reads the test id from the intent. initViews creates three background tasks: one
 * loads the test, its counts and its probes; one builds statisticsMap with one average per probe
 * and measurement type; one checks the license for graphing. Click handlers share that state and
 * check hasLoadedStatistics before using statisticsMap. Results from the sample table and photo
 * list screens update the counts and trigger reloads.
 */
package com.ixrovo.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.PhotoDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Statistic;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.views.LimitedWordEntryDialog;
import com.ixrovo.android.ui.views.ProbeStatView;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.ChangeTestIDAsyncTask;
import com.ixrovo.android.utils.CustomDialogBuilder;
import com.ixrovo.android.utils.LimitedWordDialogError;
import com.ixrovo.android.utils.LocaleFormatUtils;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.UnitWidthPair;
import com.ixrovo.android.utils.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class TestDetailsActivity extends BaseActivity {

    /**
     * Intent extra key for the test id. When the extra is absent, initFields stores -1.
     */
    public static final String EXTRA_TEST_ID = "testId";
    public static final int NAME_LENGTH_MAX = 20;
    public static final int NAME_LENGTH_MIN = 1;
    private static final String TAG = "TestDetailsActivity";
    /**
     * These request codes let onActivityResult tell a sample table result from a photo list
     * result.
     */
    private static final int REQUEST_SAMPLE_TABLE = 1;
    private static final int REQUEST_PHOTO_LIST = 321;
    /**
     * The comment subtitle shows at most this many characters before ellipsize cuts it.
     */
    private static final int COMMENT_LENGTH_DISPLAY = 20;
    private static final int COMMENT_LENGTH_MAX = 200;
    private Test test;
    private ArrayList<Probe> probes;
    private int testId;
    private int samplesCount, photoCount;
    /**
     * False while the statistics task runs. The graph, samples and clear-data handlers refuse to
     * act until it is true.
     */
    private boolean hasLoadedStatistics;
    /**
     * Maps a probe id to its Statistic list, one entry per measurement type. The loading loop only
     * appends, so every reload first replaces the map with a new one to avoid duplicate entries.
     */
    private HashMap<Integer, List<Statistic>> statisticsMap;
    @Bind(R.id.txt_test_name) TextView txtTestName;
    @Bind(R.id.txt_samples_count) TextView txtSampleCount;
    @Bind(R.id.txt_comment_subtitle) TextView txtCommentSubtitle;
    @Bind(R.id.txt_graph_title) TextView txtGraphTitle;
    @Bind(R.id.txt_photos_count) TextView txtPhotosCount;
    @Bind(R.id.grp_clear_data) ViewGroup grpClearData;
    @Bind(R.id.btn_clear_data) Button btnClearData;
    @Bind(R.id.progress_bar) ProgressBar progressBar;
    @Bind(R.id.grp_probes_container) ViewGroup grpProbesContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_test_details);

    }

    @Override
    protected void initFields() {
        super.initFields();
        // -1 is the fallback when the extra is missing.
        testId = getIntent().getIntExtra(EXTRA_TEST_ID, -1);
        statisticsMap = new HashMap<>();
        hasLoadedStatistics = false;
    }

    @Override
    protected void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // populate view
        setupTestDetailViews();
        setupListViewStatistics();

        setupGraphingAvailability();
    }

    private void setupTestDetailViews() {
        // Database reads happen in doInBackground and view updates in onPostExecute. The context
        // field is held only between onPreExecute and the end of onPostExecute.
        new AutoAsyncTask(true) {
            private Context context;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                this.context = TestDetailsActivity.this;
            }

            @Override
            protected Void doInBackground(Void... params) {
                test = (new TestDatabaseAdapter(context)).findTestById(testId);
                samplesCount = (new SampleDatabaseAdapter(context)).findSampleCountByTestId(testId);
                photoCount = (new PhotoDatabaseAdapter(context)).findPhotoCountByTestId(testId);
                // With no test, probes is an empty list, so the statistics loop finds nothing to
                // do.
                probes = test != null
                        ? new ArrayList<>((new ProbeDatabaseAdapter(context).findByTestId(test.getId())))
                        : new ArrayList<Probe>();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (test != null) {
                    populateTestName(test.getName());
                    txtSampleCount.setText(String.valueOf(samplesCount));
                    populateComment(test.getComment());
                    txtPhotosCount.setText(String.valueOf(photoCount));
                    updateClearDataVisibility();
                } else finish();
                this.context = null;
            }
        };
    }

    private void updateClearDataVisibility() {
        // The clear-data group is shown when there is a non-empty comment, at least one sample or
        // at least one photo. For example, an empty comment with 0 samples and 0 photos hides it.
        if ((test.getComment() != null && !test.getComment().isEmpty()) || samplesCount != 0 || photoCount != 0) {
            clearDataEnabled(true);
        } else {
            clearDataEnabled(false);
        }
    }

    private String populateClearDataButtonText() {
        String format = getString(R.string.clear_data_for);
        // The clear_data_for string is a format pattern that receives the test name.
        return String.format(format, test.getName());
    }

    private void populateTestName(String name) {
        // A null name leaves the previous name view, action bar title, subtitle and clear button
        // label unchanged.
        if (name == null) {
            return;
        }
        txtTestName.setText(name);
        getSupportActionBar().setTitle(test.getName());
        getSupportActionBar().setSubtitle(LocaleFormatUtils.getDateAndTimeByMillis(test.getStartTimeMillis()));
        btnClearData.setText(populateClearDataButtonText());
    }

    private void populateComment(String comment) {
        if (comment != null) {
            // ellipsize returns null for an empty comment, but that case also hides the view.
            txtCommentSubtitle.setText(ellipsize(comment));
            if (comment.isEmpty()) {
                txtCommentSubtitle.setVisibility(View.GONE);
            } else {
                txtCommentSubtitle.setVisibility(View.VISIBLE);
            }
        } else {
            // A null comment empties the text but leaves the visibility as it was.
            txtCommentSubtitle.setText("");
        }
        // This reads test's comment, not the argument, so callers must update test first, as
        // onSave does.
        updateClearDataVisibility();
    }

    /**
     * Cuts comments longer than COMMENT_LENGTH_DISPLAY. For a 30-character comment, it keeps the
     * first 20 characters, trims trailing spaces and appends "..". A comment of exactly 20
     * characters is returned unchanged, and an empty one becomes null.
     */
    private String ellipsize(String input) {
        String output = null;
        if (input.length() == 0) {
            output = null;
        } else if (input.length() > COMMENT_LENGTH_DISPLAY) {
            output = input.substring(0, COMMENT_LENGTH_DISPLAY).trim() + "..";
        } else {
            output = input;
        }
        return output;
    }

    private void setupListViewStatistics() {
        new AutoAsyncTask(true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Resets the flag and removes the old cards before reloading, so handlers cannot
                // use a half-built map.
                hasLoadedStatistics = false;
                grpProbesContainer.removeAllViews();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                (new SampleDatabaseAdapter(TestDetailsActivity.this)).deleteBlankSampleByTestId(testId);
                MeasurementDatabaseAdapter adapter = new MeasurementDatabaseAdapter(TestDetailsActivity.this);
                // Per probe id, a SparseIntArray whose keys are measurement types and whose values
                // are unit types, as the keyAt and valueAt reads below show.
                HashMap<Integer, SparseIntArray> units = adapter.findMeasurementsUnitMapByTestId(testId);

                // Iterates the probes list that the details task fills.
                for (Probe probe : probes) {
                    // Gives every probe a list even when it has no measurements.
                    // setupProbeStatViews later skips empty lists.
                    if (!statisticsMap.containsKey(probe.getId())) {
                        statisticsMap.put(probe.getId(), new ArrayList<Statistic>());
                    }

                    if (units.containsKey(probe.getId())) {

                        for (int i = 0; i < units.get(probe.getId()).size(); i++) {
                            int measurement = units.get(probe.getId()).keyAt(i);
                            // Produces one averaged Statistic per probe and measurement type. For
                            // example, a probe with two measurement keys gets two entries in its
                            // list.
                            Statistic statistic = adapter.findAverageByProbeIdAndMeasurement(probe.getId(),
                                    measurement);
                            statistic.setProbeId(probe.getId());
                            statistic.setMeasurementType(measurement);
                            statistic.setUnitType(units.get(probe.getId()).valueAt(i));
                            statisticsMap.get(probe.getId()).add(statistic);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // With no probes, the container stays empty.
                if (probes.size() > 0) {
                    setupProbeStatViews();
                }
                // This is set even when there are no probes or statistics, so the handlers then
                // proceed with an empty map.
                hasLoadedStatistics = true;
                AlertUtils.hideSnackbar();
                progressBar.setVisibility(View.GONE);
            }
        };
    }

    private void setupProbeStatViews() {
        progressBar.setVisibility(View.GONE);
        // Every card is told whether it is the only probe of the test.
        boolean isSingleProbe = probes.size() == 1;
        grpProbesContainer.removeAllViews();
        for (Probe p : probes) {
            // A probe without statistics gets no card.
            if (statisticsMap.containsKey(p.getId()) && !statisticsMap.get(p.getId()).isEmpty()) {
                ProbeStatView probeStatView = new ProbeStatView(this);
                probeStatView.setData(p, statisticsMap.get(p.getId()), isSingleProbe);
                grpProbesContainer.addView(probeStatView);
            }
        }
    }

    private void setupGraphingAvailability() {
        new AutoAsyncTask(true) {

            private boolean hasGraphing;

            @Override
            protected Void doInBackground(Void... params) {
                hasGraphing = UserPrefs.getActiveLicense(TestDetailsActivity.this).getHasGraphing();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Without graphing in the active license, the graph title is greyed.
                if (!hasGraphing) {
                    txtGraphTitle.setTextColor(ContextCompat.getColor(TestDetailsActivity.this, R.color.grey_b3));
                }
            }
        };
    }

    @OnClick(R.id.grp_graph)
    void onGraphClicked() {
        // The license is read again on each click rather than reusing the value from
        // setupGraphingAvailability.
        if (UserPrefs.getActiveLicense(this).getHasGraphing()) {
            if (hasLoadedStatistics) {
                Intent intent = new Intent(this, GraphSettingsActivity.class);
                intent.putExtra("extraTestId", testId);
                // HashMap and ArrayList go through the Serializable overload of putExtra.
                intent.putExtra("extraStatistics", statisticsMap);
                intent.putExtra("extraProbes", probes);
                startActivity(intent);
            } else {
                showError(getString(R.string.error_no_statistic));
            }
        } else {
            showError(getString(R.string.error_license_placeholder));
        }
    }

    @OnClick(R.id.grp_comment)
    void onAddCommentClicked() {
        dismissAlert();
        // A null comment is shown in the dialog as empty text.
        String initComment = test.getComment();
        LimitedWordEntryDialog dialog = new LimitedWordEntryDialog(
                this, getString(R.string.done), false,
                getString(R.string.edit_comment), getString(R.string.comment),
                (initComment != null) ? initComment : "", getString(R.string.comment_dialog_message),
                COMMENT_LENGTH_MAX, new char[]{},
                new LimitedWordEntryDialog.UseErrorCheckDelegate(1),
                new LimitedWordEntryDialog.UseEnglishLettersRestriction(1),
                new LimitedWordEntryDialog.OnLimitedDialogListener() {
                    @Override
                    public void onSave(final String input) {
                        new AutoAsyncTask(true) {

                            @Override
                            protected Void doInBackground(Void... params) {
                                TestDatabaseAdapter testAdapter = new TestDatabaseAdapter(TestDetailsActivity.this);
                                // test is updated before the database write and before
                                // populateComment, so the clear-data visibility reflects the new
                                // comment.
                                test.setComment(input);
                                testAdapter.update(test);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                populateComment(input);
                            }
                        };
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public LimitedWordDialogError checkForError(String inString) {
                        return null;
                    }
                });
        dialog.show();
    }

    @OnClick(R.id.grp_test_name)
    void onNameClicked() {
        dismissAlert();
        String initName = test.getName();
        // Duct tests use their own title, hint and warning strings.
        LimitedWordEntryDialog dialog = new LimitedWordEntryDialog(this,
                getString(R.string.save), true,
                (test.isDuctTest()) ? getString(R.string.edit_duct_traverse_name) :
                        getString(R.string.edit_test_name),
                (test.isDuctTest()) ? getString(R.string.duct_traverse_name) :
                        getString(R.string.test_name),
                (initName != null) ? initName : "",
                (test.isDuctTest()) ? getString(R.string.warning_duct_traverse_name_dialog) :
                        getString(R.string.warning_test_id_name_dialog),
                NAME_LENGTH_MAX,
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
                    public LimitedWordDialogError checkForError(String inputString) {

                        LimitedWordDialogError limitedWordDialogError = new LimitedWordDialogError();

                        // A name that is equal after trimming skips the database. For example, "
                        // Test1 " against "Test1" returns no error.
                        if (test.getName().trim().equals(inputString.trim())) {
                            limitedWordDialogError.setError(false);
                        } else {
                            ChangeTestIDAsyncTask addMyDatabaseTask = new ChangeTestIDAsyncTask(TestDetailsActivity.this, test);
                            // The rename task runs on the thread pool with the new name, and get()
                            // below waits for its result.
                            addMyDatabaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputString);

                            try {
                                limitedWordDialogError = addMyDatabaseTask.get();
                                if (limitedWordDialogError.isError()) {
                                    // On error, test's name is restored from the name view, which
                                    // still shows the last accepted name.
                                    test.setName(txtTestName.getText().toString().trim());
                                } else {
                                    // On success, the name view, title, subtitle and clear button
                                    // label are refreshed from test's new name.
                                    populateTestName(test.getName());
                                }
                            } catch (InterruptedException | ExecutionException e) {
                                // If the wait is interrupted or the task fails, the error is
                                // logged and the fresh LimitedWordDialogError is returned.
                                Log.e(TAG, "Error getting change test id result", e);
                            }
                        }

                        return limitedWordDialogError;
                    }
                });
        dialog.show();
    }

    @OnClick(R.id.grp_samples_count)
    void onShowSamplesClicked() {
        dismissAlert();
        // The sample table opens only when samples exist and the statistics have finished loading.
        if (samplesCount > 0) {
            if (statisticsMap != null && hasLoadedStatistics) {
                Intent intent = new Intent(this, SamplesDetailsActivity.class);
                intent.putExtra("testId", test.getId());
                intent.putExtra("testName", test.getName());
                intent.putExtra("samplesCount", samplesCount);
                // Adds column widths for each probe to the intent.
                intent = addColumnWidthExtras(intent);
                startActivityForResult(intent, REQUEST_SAMPLE_TABLE);
            } else {
                showError(getString(R.string.error_no_statistic));
            }
        } else {
            showError(getString(R.string.error_no_samples_saved));
        }
    }

    /**
     * For each probe id in statisticsMap, this stores a list of UnitWidthPair under the extra key
     * String.valueOf(probeId). Each width is the number of integer digits of the wider of the max
     * and min values, plus the unit's precision. For example, max 123.4 and min 5.0 give decimal
     * indexes 3 and 1, so 3 digits; with precision 2 the width is 5.
     */
    private Intent addColumnWidthExtras(Intent intent) {
        ArrayList<Integer> probeIds = new ArrayList<>();
        for (int probeId : statisticsMap.keySet()) {
            probeIds.add(probeId);
            ArrayList<UnitWidthPair> unitWidths = new ArrayList<>();
            List<Statistic> items = statisticsMap.get(probeId);
            for (Statistic item : items) {
                int indexOfDecimalMax = String.valueOf(item.getMaxValue()).indexOf(".");
                int indexOfDecimalMin = String.valueOf(item.getMinValue()).indexOf(".");
                int maxDigitIntPart = Math.max(indexOfDecimalMax, indexOfDecimalMin);
                // Measurement and unit types are narrowed to byte to build the
                // ProbeMeasurementUnit used for precision lookup.
                int precision = MeasurementUtils.getPrecision(new ProbeMeasurementUnit((byte) item.getMeasurementType(),
                        (byte) item.getUnitType()));
                unitWidths.add(new UnitWidthPair(item.getMeasurementType(), maxDigitIntPart + precision));
            }
            intent.putExtra(String.valueOf(probeId), unitWidths);
        }

        return intent;
    }

    @OnClick(R.id.grp_photo_attachments)
    void onAttachPhotosClicked() {
        dismissAlert();
        Intent intent = new Intent(this, PhotoListActivity.class);
        intent.putExtra("testId", test.getId());
        // The returned photo count is handled in onActivityResult under REQUEST_PHOTO_LIST.
        startActivityForResult(intent, REQUEST_PHOTO_LIST);
    }

    @OnClick(R.id.btn_clear_data)
    void onClearDataButtonClicked() {
        // Clearing is offered only after the statistics task has finished.
        if (hasLoadedStatistics) {
            new CustomDialogBuilder(this)
                    .setTitle(getString(R.string.clear_data))
                    .setMessage(String.format(getString(R.string.delete_related_test_data_confirm),
                            test.getName()))
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearAllTestRelatedDataAsync();
                                }
                            })
                    .setNegativeButton(getString(R.string.no), null)
                    .setCancelable(false)
                    .show();
        } else {
            showError(getString(R.string.error_no_statistic));
        }
    }

    private void clearAllTestRelatedDataAsync() {
        new AutoAsyncTask(true) {
            private Context context;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                this.context = TestDetailsActivity.this;
            }

            @Override
            protected Void doInBackground(Void... params) {
                TestDatabaseAdapter adapter = new TestDatabaseAdapter(context);
                // The test is read again after deletion so that its comment reflects what deletion
                // left.
                adapter.deleteAllRelatedData(testId);
                test = adapter.findById(test.getId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The counters are reset to 0 without re-querying, so Samples then reports that
                // none are saved.
                samplesCount = photoCount = 0;
                txtSampleCount.setText(String.valueOf(0));
                txtPhotosCount.setText(String.valueOf(0));
                populateComment(test.getComment());
                grpProbesContainer.removeAllViews();
                // Hidden directly, since every count is now 0.
                grpClearData.setVisibility(View.GONE);
                // A fresh map is needed because the statistics loop only appends.
                statisticsMap = new HashMap<>();
                setupListViewStatistics();
                this.context = null;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results, or results arriving before the test has loaded, change nothing.
        if (test == null || resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PHOTO_LIST:
                // A missing extra counts as 0 photos.
                photoCount = data.getIntExtra("photoCount", 0);
                txtPhotosCount.setText(String.valueOf(photoCount));
                updateClearDataVisibility();
                break;
            case REQUEST_SAMPLE_TABLE:
                samplesCount = data.getIntExtra("samplesCount", 0);
                txtSampleCount.setText(String.valueOf(samplesCount));
                // Samples may have changed in the table, so the test details are reloaded and the
                // statistics rebuilt from an empty map.
                setupTestDetailViews();
                statisticsMap = new HashMap<>();
                setupListViewStatistics();
                break;
        }
    }

    private void clearDataEnabled(boolean state) {
        if (state) {
            grpClearData.setVisibility(View.VISIBLE);
        } else {
            grpClearData.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back. Every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
