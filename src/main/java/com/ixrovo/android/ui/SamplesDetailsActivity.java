/*
 * Shows the samples of one test as a grid that scrolls horizontally, one probe at a time.
 * initFields reads the test id and sample count from the intent, and loadTestDetails fetches the
 * test and its probes. loadSamples then pages through the test's samples, keeps only the chosen
 * probe's measurements, and hands the growing combinedSamplesForAllProbes list to the adapter.
 * Switching probe, reversing the sort, or a delete that leaves the grid empty replaces that list,
 * resets the paging offset, and loads again. Horizontal scrolling of the header or of any row is
 * copied to every visible row, and the back action returns the updated sample count to the caller.
 */
package com.ixrovo.android.ui;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.adapters.SamplesGridAdapter;
import com.ixrovo.android.ui.views.ObservableHorizontalScrollView;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.UnitWidthPair;
import com.ixrovo.android.utils.xml.SampleData;

import java.util.ArrayList;
import java.util.List;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class SamplesDetailsActivity extends BaseActivity {
    public static final String EXTRA_TEST_NAME = "testName";
    public static final String EXTRA_SAMPLES_COUNT = "samplesCount";
    public static final String EXTRA_TEST_ID = "testId";
    public static final String EXTRA_PROBE_IDS = "probeIds";
    private static final String TAG = "SamplesDetailsActivity";
    /**
     * Page size. Each loadSamples call asks for this many raw samples of the test before filtering
     * by probe, and loadedSamplesCount advances by this amount per page.
     */
    private static final int STEP_SAMPLES_COUNT = 500;
    /**
     * Milliseconds the fast scroller stays fully visible after a scroll event before it starts
     * fading out.
     */
    public static final int HIDE_SCROLLER_DELAY = 3000;

    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;
    @Bind(R.id.txt_probe_name)
    TextView txtProbeName;
    @Bind(R.id.txt_probe_serial)
    TextView txtProbeSerial;
    @Bind(R.id.grp_row_container)
    ViewGroup grpRowContainer;
    @Bind(R.id.header_scroller)
    ObservableHorizontalScrollView headerScroller;
    @Bind(R.id.grp_data_container)
    ViewGroup grpDataContainer;
    @Bind(R.id.progress_bar)
    ProgressBar progressBar;
    @Bind(R.id.btn_next_probe)
    View btnNextProbe;
    @Bind(R.id.btn_prev_probe)
    View btnPrevProbe;
    @Bind(R.id.fast_scroller)
    VerticalRecyclerViewFastScroller fastScroller;

    /**
     * Rows loaded for the chosen probe, in display order. It is replaced by a new list rather than
     * cleared whenever loading restarts, so a pending loadSamples can compare references and
     * detect that its result is stale.
     */
    private List<SampleData> combinedSamplesForAllProbes;
    private int testId;
    /**
     * Number of samples in the test across all probes. It bounds paging, is decremented on each
     * delete, and is returned to the caller.
     */
    private int allSamplesCount;
    private Test test;
    private List<Probe> probes;
    /**
     * Index into probes of the probe whose measurements are shown.
     */
    private int chosenProbePosition;
    private ArrayList<UnitWidthPair> columnWidths;
    /**
     * Offset of the next page, counted in raw samples. It can exceed the row count of
     * combinedSamplesForAllProbes when samples lack the chosen probe, and it can exceed
     * allSamplesCount after the last page.
     */
    private int loadedSamplesCount;
    private SamplesGridAdapter adapter;
    /**
     * Last x offset of the header scroller. It is reapplied to the rows when the list reaches its
     * top or bottom.
     */
    public int lastHorizontalPosition;
    /**
     * True while a page load runs, so the scroll listener does not start another one.
     */
    private boolean dbCallInProgress;
    private MenuItem actionDelete;
    private boolean sortFromNewToOld;
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_samples_details);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_samples_details, menu);
        // Kept so deleteSample can hide the delete action once no samples remain.
        actionDelete = menu.findItem(R.id.action_delete_sample);
        return true;
    }

    @Override
    protected void initFields() {
        super.initFields();
        // Missing extras are only logged. The defaults below then apply: -1 for the test id and 0
        // for the count.
        if (!getIntent().hasExtra(EXTRA_TEST_ID) || !getIntent().hasExtra(EXTRA_SAMPLES_COUNT)) {
            Log.e(TAG, "Needed information is not supplied as extras");
        }

        sortFromNewToOld = true;
        testId = getIntent().getIntExtra(EXTRA_TEST_ID, -1);
        allSamplesCount = getIntent().getIntExtra(EXTRA_SAMPLES_COUNT, 0);
        chosenProbePosition = 0;
        loadedSamplesCount = 0;
        combinedSamplesForAllProbes = new ArrayList<>();
        // Starts loading the test and its probes. Its completion clears the grid and requests the
        // first page of samples.
        loadTestDetails();
    }

    @Override
    protected void initViews() {
        super.initViews();
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // When a row is scrolled horizontally, every visible row and the header move to the same x
        // offset, which keeps the columns aligned with the header.
        adapter = new SamplesGridAdapter(this, new SamplesGridAdapter.GridChangedListener() {
            @Override
            public void onRowScroll(int position) {
                scrollGridItems(position);
                headerScroller.setScrollX(position);
            }
        }, allSamplesCount);
        recyclerView.setAdapter(adapter);
        fastScroller.setRecyclerView(recyclerView);
        // This listener is set with setOnScrollListener, while initListeners adds a second one
        // with addOnScrollListener. RecyclerView calls both on each scroll.
        recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());
        // The fast scroller starts hidden; the scroll listener shows it and fades it out again.
        fastScroller.setAlpha(0f);

        getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_TEST_NAME));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Moves only the rows attached at this moment. Each child's holder is cast to
     * SampleViewHolder, so every row in this list must use that holder type.
     */
    private void scrollGridItems(int position) {
        int children = recyclerView.getLayoutManager().getChildCount();

        for (int i = 0; i < children; i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null) {
                SamplesGridAdapter.SampleViewHolder holder = (SamplesGridAdapter.SampleViewHolder) recyclerView.getChildViewHolder(child);
                holder.getScroller().setScrollX(position);
            }
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        headerScroller.setOnScrollListener(new ObservableHorizontalScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Remembered so rows can be realigned to the header when the list later reaches
                // either end.
                lastHorizontalPosition = x;
                scrollGridItems(x);
            }

            @Override
            public void onEndScroll(ObservableHorizontalScrollView scrollView) {/*not needed*/}
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private ObjectAnimator animator;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // At the last item or the first item, visible rows are realigned to the header's
                // last offset.
                if (layoutManager.findLastVisibleItemPosition() + 1 == allSamplesCount || layoutManager.findFirstVisibleItemPosition() == 0) {
                    scrollGridItems(lastHorizontalPosition);
                }

                // Paging trigger: once the last visible row passes half of the rows held in the
                // list, the next page is fetched. For example, after the first 500 rows,
                // scrolling past row 250 loads rows 500–999. dbCallInProgress stops repeated
                // scroll events from starting overlapping loads, and loadSamples clears it when it
                // finishes.
                if (layoutManager.findLastVisibleItemPosition() > combinedSamplesForAllProbes.size() / 2
                        && loadedSamplesCount < allSamplesCount && !dbCallInProgress) {
                    dbCallInProgress = true;
                    loadSamples();
                }

                // Each scroll event shows the fast scroller and restarts a fade to transparent
                // that begins HIDE_SCROLLER_DELAY ms later. Cancelling the previous animator keeps
                // an older fade from hiding the scroller during an ongoing scroll.
                fastScroller.setAlpha(1f);
                if (animator == null) {
                    animator = ObjectAnimator.ofFloat(fastScroller, "alpha", 1f, 0f);
                } else {
                    animator.cancel();
                    animator = ObjectAnimator.ofFloat(fastScroller, "alpha", 1f, 0f);
                }

                animator.setStartDelay(HIDE_SCROLLER_DELAY);
                animator.start();
            }
        });

    }

    private void loadTestDetails() {
        new AutoAsyncTask(true) {
            @Override
            protected Void doInBackground(Void... voids) {
                // Fetches the test by id, then the probes that findNonEmptyProbesByTestId returns
                // for it. Both are kept in fields for the later steps.
                TestDatabaseAdapter testAdapter = new TestDatabaseAdapter(SamplesDetailsActivity.this);
                test = testAdapter.findTestById(testId);

                ProbeDatabaseAdapter probeAdapter = new ProbeDatabaseAdapter(SamplesDetailsActivity.this);
                probes = probeAdapter.findNonEmptyProbesByTestId(test.getId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // On a reload, for example after a delete, the probe list can be shorter than
                // before, so an out-of-range index falls back to the first probe.
                if (chosenProbePosition >= probes.size()) {
                    chosenProbePosition = 0;
                }

                // Empties the grid and starts a fresh list before fetching a page at
                // loadedSamplesCount. Callers set that offset to 0 before reaching this point.
                adapter.addData(new ArrayList<>());
                combinedSamplesForAllProbes = new ArrayList<>();
                updatePrevNextButtons();
                loadSamples();
            }
        };
    }

    private void loadSamples() {
        dbCallInProgress = true;
        // Captures the state this load works with. The list reference identifies the load, and the
        // offset, probe and sort order stay fixed even if the user switches probe or sort while it
        // runs.
        final List<SampleData> targetSamples = combinedSamplesForAllProbes;
        final int offset = loadedSamplesCount;
        final int probePosition = chosenProbePosition;
        final boolean newToOld = sortFromNewToOld;
        new AutoAsyncTask(true) {
            private List<SampleData> loadedChunk;

            @Override
            protected Void doInBackground(Void... params) {
                SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(SamplesDetailsActivity.this);
                // Fetches up to STEP_SAMPLES_COUNT samples of the test starting at offset, in the
                // chosen time order. For example, offset 500 asks for samples 500 to 999.
                List<Sample> samples = sampleDatabaseAdapter.findRangedByTestId(test.getId(), STEP_SAMPLES_COUNT, offset, newToOld);

                MeasurementDatabaseAdapter measurementDatabaseAdapter = new MeasurementDatabaseAdapter(SamplesDetailsActivity.this);
                loadedChunk = extractSampleData(samples, measurementDatabaseAdapter, probePosition);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A probe switch, sort reversal or reload replaced the list while this task ran,
                // so this chunk belongs to an older view and is dropped.
                if (targetSamples != combinedSamplesForAllProbes) {
                    return;
                }
                // Advances by a full page even when fewer rows came back, because the offset
                // counts raw samples. With allSamplesCount 1200 the offsets go 0, 500 and 1000,
                // and paging stops once loadedSamplesCount reaches 1500.
                loadedSamplesCount = offset + STEP_SAMPLES_COUNT;
                combinedSamplesForAllProbes.addAll(loadedChunk);
                dbCallInProgress = false;
                if (!probes.isEmpty()) {
                    addSamplesToAdapter();
                }
                // Swaps the progress bar for the grid after the first page arrives, even when that
                // page produced no rows.
                showData();
                // A page may hold few or no rows of the chosen probe, and then no scroll reaches
                // the paging trigger, so the next page is fetched at once.
                if (combinedSamplesForAllProbes.size() < STEP_SAMPLES_COUNT / 2
                        && loadedSamplesCount < allSamplesCount) {
                    loadSamples();
                }
            }
        };
    }

    private void showData() {
        grpDataContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds the column header from one row. Each distinct measurement type of the chosen probe
     * takes the next child of grpRowContainer, in the row's order, and gets its width, unit text
     * and grey icon. grpRowContainer needs at least as many children as there are distinct types.
     * The number of cells shown is passed to the adapter.
     */
    private void setListHeader(SampleData sampleData, int chosenProbePosition) {
        // Cells that are not reused below stay hidden.
        hideAllHeaderCells();
        int cellHeaderCounter = 0;
        Probe probe = probes.get(chosenProbePosition);
        List<Integer> alreadyShownMeasurements = new ArrayList<>();

        for (int i = 0; i < sampleData.getMeasurements().size(); i++) {
            Measurement measurement = sampleData.getMeasurements().get(i);
            ViewGroup grpCellContainer = (ViewGroup) grpRowContainer.getChildAt(cellHeaderCounter);
            // A type repeated in the row is shown once, so the header counts distinct types, not
            // measurements.
            if (measurement.getProbeId() == probe.getId() && !alreadyShownMeasurements.contains(measurement.getMeasurementType())) {
                alreadyShownMeasurements.add(measurement.getMeasurementType());
                grpCellContainer.setVisibility(View.VISIBLE);
                ImageView imgCell = (ImageView) grpCellContainer.findViewById(R.id.img_cell);
                TextView txtCell = (TextView) grpCellContainer.findViewById(R.id.txt_cell);
                ViewGroup cell = (ViewGroup) grpCellContainer.findViewById(R.id.grp_cell);
                setCellWidth(new ProbeMeasurementUnit((byte) measurement.getMeasurementType(), (byte) measurement.getUnitType()), cell);
                txtCell.setText(MeasurementUtils.getMeasurementUnitFromCode(measurement.getUnitType(), this));
                imgCell.setImageResource(MeasurementUtils.getMeasurementTypeImage(measurement.getMeasurementType(), MeasurementUtils.IMAGE_GREY));
                cellHeaderCounter++;
            }
        }

        adapter.setMaxMeasurementsCount(cellHeaderCounter);
    }

    /**
     * Width is the column's digit count times the multiplier dimension, with sample_cell_width as
     * the minimum. For example, 6 digits at 10 px gives 60 px. A type with no width entry gets 0
     * and falls back to the minimum.
     */
    private void setCellWidth(ProbeMeasurementUnit unit, ViewGroup cell) {
        ViewGroup.LayoutParams params = cell.getLayoutParams();
        int width = getColumnWidth(unit.getMeasurementCode()) * getResources().getDimensionPixelSize(R.dimen.samples_table_width_multiplier);
        if (width > getResources().getDimensionPixelSize(R.dimen.sample_cell_width)) {
            params.width = width;
        } else {
            params.width = getResources().getDimensionPixelSize(R.dimen.sample_cell_width);
        }
        cell.setLayoutParams(params);
    }

    /**
     * Returns the maximum digit count recorded for the measurement type, or 0 when there is no
     * width list or no entry for that type.
     */
    private int getColumnWidth(byte measurementCode) {
        if (columnWidths == null) {
            return 0;
        }
        for (UnitWidthPair pair : columnWidths) {
            if (pair.getMeasurementType() == measurementCode) {
                return pair.getMaxDigitCount();
            }
        }
        return 0;
    }

    private void hideAllHeaderCells() {
        for (int i = 0; i < grpRowContainer.getChildCount(); i++)
            grpRowContainer.getChildAt(i).setVisibility(View.GONE);
    }

    /*
         Builds sample data for each sample, keeping only
         the measurements of the chosen probe.
     */
    private List<SampleData> extractSampleData(List<Sample> samples, MeasurementDatabaseAdapter measurementDatabaseAdapter, int chosenProbePosition) {
        List<SampleData> combinedSamplesMeasurements = new ArrayList<>();

        if (!probes.isEmpty()) {
            Probe probe = probes.get(chosenProbePosition);
            for (Sample sample : samples) {
                // Runs one measurement query per sample of the page.
                List<Measurement> measurements = measurementDatabaseAdapter.findBySampleId(sample.getId());

                SampleData sampleData = new SampleData();
                sampleData.setTimestampMillis(sample.getTimestampMillis());
                sampleData.setSampleNumber(sample.getNumber());
                sampleData.setSampleId(sample.getId());

                List<Measurement> filteredMeasurements = new ArrayList<>();
                for (Measurement meas : measurements) {
                    if (meas.getProbeId() == probe.getId()) {
                        filteredMeasurements.add(meas);
                    }
                }

                // Samples with no measurement from the chosen probe are left out, so a page can
                // yield fewer rows than samples, or none.
                if (filteredMeasurements.size() > 0) {
                    sampleData.setMeasurements(filteredMeasurements);
                    combinedSamplesMeasurements.add(sampleData);
                }
            }
        }
        return combinedSamplesMeasurements;
    }

    @OnClick(R.id.btn_next_probe)
    public void onNextProbeClicked() {
        // Moves to the next probe only if one exists. The new empty list makes any running load
        // discard its result, and paging restarts at offset 0.
        if (probes != null && probes.size() > chosenProbePosition + 1) {
            chosenProbePosition++;
            combinedSamplesForAllProbes = new ArrayList<>();
            loadedSamplesCount = 0;
            loadSamples();
        }

        // Runs even when the probe did not change, and refreshes the enabled state of both
        // buttons.
        updatePrevNextButtons();
    }

    @OnClick(R.id.btn_prev_probe)
    public void onPreviousProbeClicked() {
        // Mirrors onNextProbeClicked but moves toward index 0, and stops at the first probe.
        if (probes != null && chosenProbePosition - 1 >= 0) {
            chosenProbePosition--;
            combinedSamplesForAllProbes = new ArrayList<>();
            loadedSamplesCount = 0;
            loadSamples();
        }

        updatePrevNextButtons();
    }

    private void addSamplesToAdapter() {
        if (!probes.isEmpty()) {
            // The chosen probe's column widths come from an intent extra keyed by the probe id as
            // a string. When the extra is absent, columnWidths becomes null and every column uses
            // the minimum cell width.
            columnWidths = getIntent().getParcelableArrayListExtra(String.valueOf(probes.get(chosenProbePosition).getId()));
            if (columnWidths != null) {
                adapter.addColumnWidth(columnWidths);
            }

            // Passes the whole accumulated list on each page, not only the newly loaded chunk.
            adapter.addData(combinedSamplesForAllProbes);

            txtProbeName.setText(probes.get(chosenProbePosition).getAlias());
            txtProbeSerial.setText(probes.get(chosenProbePosition).getProbeSerial());

            if (combinedSamplesForAllProbes != null && combinedSamplesForAllProbes.size() > 0) {
                // The header follows the first row, so its columns reflect the measurement types
                // present in that row.
                setListHeader(combinedSamplesForAllProbes.get(0), chosenProbePosition);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_delete_sample) {
            showDeleteDialog();
        } else if (item.getItemId() == R.id.action_sort_samples) {
            reverseSort();
        }
        // Every item, including the ones handled above, is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts paging at offset 0 in the opposite order with a new list. The new list also makes
     * any load in progress discard its result.
     */
    private void reverseSort() {
        combinedSamplesForAllProbes = new ArrayList<>();
        loadedSamplesCount = 0;
        sortFromNewToOld = !sortFromNewToOld;
        loadSamples();
    }

    private void showDeleteDialog() {
        SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(this);
        // Asks for one sample at offset 0 in newest-first order, which gives the latest sample.
        // That sample is the only one this dialog offers to delete.
        final List<Sample> latestSampleList = sampleDatabaseAdapter.findRangedByTestId(testId, 1, 0, true);

        if (latestSampleList.size() > 0) {
            AlertDialog deleteTestsDialog = new AlertDialog.Builder(this, R.style.BlueButtonsDialogStyle_GreyText)
                    .setTitle(R.string.delete_last_sample)
                    .setMessage(getString(R.string.confirm_delete_sample, String.valueOf((latestSampleList.get(0).getNumber() + 1)), test.getName()))
                    .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteSample(latestSampleList.get(0).getId());
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create();

            deleteTestsDialog.show();
        } else {
            Log.e(TAG, "No samples to delete from");
        }
    }

    /**
     * Deletes the sample row and its measurements in the background, then removes the row from the
     * grid only if it is loaded at the end where it would appear.
     */
    private void deleteSample(final int sampleId) {
        new AutoAsyncTask(true) {
            @Override
            protected Void doInBackground(Void... params) {
                SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(SamplesDetailsActivity.this);
                sampleDatabaseAdapter.deleteSampleBySampleId(sampleId);
                MeasurementDatabaseAdapter measurementDatabaseAdapter = new MeasurementDatabaseAdapter(SamplesDetailsActivity.this);
                measurementDatabaseAdapter.deleteBySampleId(sampleId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // With newest-first order, the newest (deleted) sample is at position 0 if it is
                // shown. With oldest-first order, it is at the end only when every page has been
                // loaded. Otherwise it was never in memory and nothing is removed.
                int lastIndex = combinedSamplesForAllProbes.size() - 1;
                if (sortFromNewToOld) {
                    if (lastIndex >= 0 && combinedSamplesForAllProbes.get(0).getSampleId() == sampleId) {
                        combinedSamplesForAllProbes.remove(0);
                        adapter.notifyItemRemoved(0);
                    }
                } else {
                    if (loadedSamplesCount >= allSamplesCount && lastIndex >= 0
                            && combinedSamplesForAllProbes.get(lastIndex).getSampleId() == sampleId) {
                        // Notifies at the adapter's last position first and then removes the same
                        // row from the shared list.
                        adapter.notifyItemRemoved(adapter.getItemCount() - 1);
                        combinedSamplesForAllProbes.remove(combinedSamplesForAllProbes.size() - 1);
                    }
                }

                // The total drops even when the deleted row was never in memory. This is the count
                // onBackPressed returns.
                allSamplesCount--;

                // With no samples left, the screen closes. If samples remain but the grid is
                // empty, for example because the deleted sample was the probe's only loaded row,
                // the test and probes are reloaded from offset 0.
                if (allSamplesCount < 1) {
                    actionDelete.setVisible(false);
                    onBackPressed();
                } else if (adapter.getItemCount() == 0) {
                    loadedSamplesCount = 0;
                    loadTestDetails();
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Returns the possibly reduced sample count to the caller as an OK result.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_SAMPLES_COUNT, allSamplesCount);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    /**
     * With one probe, both buttons are hidden. Otherwise each button is enabled only if a probe
     * exists in its direction; with three probes at index 2, only previous is enabled. With no
     * probes, both stay visible but disabled.
     */
    private void updatePrevNextButtons() {
        if (probes.size() == 1) {
            btnNextProbe.setVisibility(View.INVISIBLE);
            btnPrevProbe.setVisibility(View.INVISIBLE);
        } else {
            if (chosenProbePosition - 1 < 0) {
                btnPrevProbe.setEnabled(false);
            } else {
                btnPrevProbe.setEnabled(true);
            }

            if (chosenProbePosition + 1 >= probes.size()) {
                btnNextProbe.setEnabled(false);
            } else {
                btnNextProbe.setEnabled(true);
            }
        }
    }
}
