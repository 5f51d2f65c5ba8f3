/*
 * Full-screen chart comparing one or two measurement series over the samples of a stored test.
 * initFields reads the measurements, test id, probe list and per-probe statistics from the intent.
 * If a required extra is missing it finishes the activity; otherwise it loads the test, the sample
 * count and the first sample in the background. When the load finishes, initGraphs builds a
 * DatabaseDataSource per measurement, gives them to GraphMasterView and fills the header from the
 * first sample. Later point selections refill the header for the selected sample number. test,
 * samplesCount, probes and statistics are shared by all these steps, so the header and statistics
 * lookups rely on the background load having completed.
 */
package com.ixrovo.android.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.SampleDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.TestDatabaseAdapter;
import com.ixrovo.android.data.graph.DatabaseDataSource;
import com.ixrovo.android.models.GraphDataPoint;
import com.ixrovo.android.models.GraphStatistics;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Sample;
import com.ixrovo.android.models.Statistic;
import com.ixrovo.android.models.Test;
import com.ixrovo.android.ui.views.graphing.GraphMasterView;
import com.ixrovo.android.ui.views.graphing.PointSelectorView;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.LocaleFormatUtils;
import com.ixrovo.android.utils.MeasurementUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GraphActivity extends BaseActivity {

    private static final String TAG = "GraphActivity";

    public static final String EXTRA_MEASUREMENT_1 = "checkedMeasurement1";
    public static final String EXTRA_MEASUREMENT_2 = "checkedMeasurement2";
    public static final String EXTRA_TEST_ID = "extraTestId";
    public static final String EXTRA_PROBES = "extraProbes";
    public static final String EXTRA_STATISTICS = "extraStatistics";

    @Bind(R.id.graph_master_view) GraphMasterView graphMasterView;

    @Bind(R.id.img_measurement_a) ImageView imgMeasurementA;
    @Bind(R.id.grp_measurement_a) ViewGroup grpMeasurementA;
    @Bind(R.id.txt_probe_a) TextView txtProbeA;
    @Bind(R.id.txt_measure_a) TextView txtMeasureA;

    @Bind(R.id.img_measurement_b) ImageView imgMeasurementB;
    @Bind(R.id.grp_measurement_b) ViewGroup grpMeasurementB;
    @Bind(R.id.txt_probe_b) TextView txtProbeB;
    @Bind(R.id.txt_measure_b) TextView txtMeasureB;

    @Bind(R.id.txt_test_name) TextView txtTestName;
    @Bind(R.id.txt_sample_date) TextView txtSampleDate;

    private DatabaseDataSource sourceA;
    private DatabaseDataSource sourceB;
    private Measurement measurement1;
    private Measurement measurement2;
    private int testId;
    private Test test;
    private int samplesCount;
    private ArrayList<Probe> probes;
    private HashMap<Integer, ArrayList<Statistic>> statistics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API levels below 16 the window fullscreen flag is used; from 16 on, the status bar is
        // hidden in onResume instead.
        hideStatusBarLegacy();
        init(R.layout.activity_graph);
    }

    private void hideStatusBarLegacy() {
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on each resume because the platform can clear these system UI flags once the
        // user leaves the activity.
        hideStatusBarJellyBean();
    }

    private void hideStatusBarJellyBean() {
        if (Build.VERSION.SDK_INT >= 16) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean will;
        // The up button behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            will = true;
        } else {
            will = super.onOptionsItemSelected(item);
        }
        return will;
    }

    @Override
    protected void initFields() {
        super.initFields();
        measurement1 = (Measurement) getIntent().getSerializableExtra(EXTRA_MEASUREMENT_1);
        measurement2 = (Measurement) getIntent().getSerializableExtra(EXTRA_MEASUREMENT_2);
        // -1 marks a missing test id, which checkIntentParameters treats as absent.
        testId = getIntent().getIntExtra(EXTRA_TEST_ID,-1);
        // These are unchecked casts, so the extras must have been put as an ArrayList of probes
        // and a HashMap keyed by probe id.
        probes = (ArrayList<Probe>) getIntent().getSerializableExtra(EXTRA_PROBES);
        statistics = (HashMap<Integer, ArrayList<Statistic>>) getIntent().getSerializableExtra(EXTRA_STATISTICS);

        // measurement2 is optional and not checked; without it only one series is shown.
        boolean canLoad = checkIntentParameters();
        if (canLoad) {
            // Load test
            new AutoAsyncTask(true) {

                // Set in doInBackground and read in onPostExecute.
                Sample firstSample;

                @Override
                protected Void doInBackground(Void... params) {
                    TestDatabaseAdapter testDatabaseAdapter = new TestDatabaseAdapter(GraphActivity.this);
                    test = testDatabaseAdapter.findTestById(testId);
                    SampleDatabaseAdapter sampleDatabaseAdapter = new SampleDatabaseAdapter(GraphActivity.this);

                    // The latest sample timestamp is used below to work out the test length.
                    long testEndMillis = sampleDatabaseAdapter.findLatestTimestampByTestIdMillis(testId);
                    samplesCount = sampleDatabaseAdapter.findSampleCountByTestId(testId);

                    // Sample numbers start at 0, so this is the first sample; the header adds 1
                    // for display.
                    firstSample = sampleDatabaseAdapter.findByTestIdSampleNumber(testId, 0);

                    MeasurementDatabaseAdapter measurementDatabaseAdapter = new MeasurementDatabaseAdapter(GraphActivity.this);
                    firstSample.setMeasurements( measurementDatabaseAdapter.findBySampleId(firstSample.getId()) );

                    // The length runs from the test start to the latest sample, minus one sample
                    // interval. For example, start 0, latest sample at 125,500 ms and interval 5 s
                    // give 125,500 − 0 − 5,000 = 120,500 ms, which ceil rounds up to 121 s.
                    final long TEST_LENGTH_MILLIS = testEndMillis - test.getStartTimeMillis() - test.getSampleIntervalSeconds() * 1000;
                    test.setTestLengthSeconds((int) Math.ceil(TEST_LENGTH_MILLIS / 1000D));
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The graphs are built only after the background work has set test and
                    // samplesCount, which they depend on.
                    initGraphs(firstSample);
                }
            };
        }
    }

    /**
     * Checks the extras in order and reports only the first missing one. onMissingParameter
     * finishes the activity, and initFields then skips the load because canLoad stays false.
     */
    private boolean checkIntentParameters() {
        boolean canLoad = false;
        if (measurement1 == null) {
            onMissingParameter("EXTRA_MEASUREMENT_1");
        }
        else if (testId == -1) {
            onMissingParameter("EXTRA_TEST_ID");
        }
        else if (probes == null) {
            onMissingParameter("EXTRA_PROBES");
        }
        else if (statistics == null) {
            onMissingParameter("EXTRA_STATISTICS");
        }
        else {
            canLoad = true;
        }
        return canLoad;
    }

    private void onMissingParameter(String parameterName) {
        Log.e(TAG, String.format("Required parameter %s is missing!", parameterName));
        finish();
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Hide title bar
        getSupportActionBar().hide();
        getWindow().setBackgroundDrawableResource(R.color.white);
    }

    @OnClick(R.id.btn_close)
    void onCloseClicked() {
        finish();
    }

    private void initGraphs(final Sample firstSample) {

        // Each source gets the statistics matching its own probe and measurement type.
        sourceA = new DatabaseDataSource(GraphActivity.this, test, measurement1, getStatistics(measurement1));

        // For a single series sourceB stays null, and that null is passed to GraphMasterView and
        // to getDataPointBySampleNumber.
        sourceB = null;
        if (measurement2 != null) {
            sourceB = new DatabaseDataSource(GraphActivity.this, test, measurement2, getStatistics(measurement2));

        }

        graphMasterView.initialize(test, probes, sourceA, sourceB);

        graphMasterView.setOnPointSelectedListener(new PointSelectorView.OnPointSelectedListener() {
            @Override
            public void onPointSelected(GraphDataPoint point) {
                // Both series are looked up by the selected sample number, so one selection
                // updates both panels; a series without that sample yields null.
                GraphDataPoint pointA = getDataPointBySampleNumber(sourceA, point.getSampleNumber());
                GraphDataPoint pointB = getDataPointBySampleNumber(sourceB, point.getSampleNumber());
                setHeader(pointA, pointB);
            }
        });

        setHeader(firstSample);
    }

    /**
     * Linear scan of the source's samples. It returns null when the source is null, has no
     * samples, or has no point with that number.
     */
    private GraphDataPoint getDataPointBySampleNumber(DatabaseDataSource source, int sampleNumber) {
        GraphDataPoint found = null;
        if (source != null && source.getSamples() != null) {
            for (GraphDataPoint point : source.getSamples()) {
                if (point.getSampleNumber() == sampleNumber) {
                    found = point;
                    break;
                }
            }
        }

        return found;
    }

    @SuppressLint("SetTextI18n")
    private void setHeader(GraphDataPoint dataPointA, GraphDataPoint dataPointB) {

        Log.e(TAG, "dataPointA:" + dataPointA);
        // When A has a point, A supplies the title and date; otherwise B supplies them below.
        if (dataPointA != null) {
            grpMeasurementA.setVisibility(View.VISIBLE);
            imgMeasurementA.setVisibility(View.VISIBLE);

            // The sample number is shown 1-based, so sample 0 of 20 reads "Name: 1/20".
            txtTestName.setText(getHeaderTitle(test.getName(), dataPointA.getSampleNumber() + 1, samplesCount));
            txtSampleDate.setText(LocaleFormatUtils.getDateAndTimeByMillis(dataPointA.getTimestampMillis()));
            txtProbeA.setText(getProbe(measurement1).getAlias());

            // R.string.value takes the formatted number and the unit text as its two format
            // arguments.
            txtMeasureA.setText(getString(R.string.value, MeasurementUtils.getFormattedMeasurementString(dataPointA.getMeasurementValue(),
                    sourceA.getMeasurementType(), sourceA.getUnitType()),
                    MeasurementUtils.getMeasurementUnitFromCode(sourceA.getUnitType(), this)));
            // Series A uses the red filled icon and series B the blue one, matching their colours.
            imgMeasurementA.setImageResource(MeasurementUtils.getMeasurementTypeImage(sourceA.getMeasurementType(), MeasurementUtils.IMAGE_FILLED_RED));

            if (dataPointB != null) {
                grpMeasurementB.setVisibility(View.VISIBLE);
                imgMeasurementB.setVisibility(View.VISIBLE);

                txtProbeB.setText(getProbe(measurement2).getAlias());
                txtMeasureB.setText(getString(R.string.value,MeasurementUtils.getFormattedMeasurementString(dataPointB.getMeasurementValue(), sourceB.getMeasurementType(), sourceB.getUnitType()), MeasurementUtils.getMeasurementUnitFromCode(sourceB.getUnitType(), this)));
                imgMeasurementB.setImageResource(MeasurementUtils.getMeasurementTypeImage(sourceB.getMeasurementType(), MeasurementUtils.IMAGE_FILLED_BLUE));

            } else {
                // Only B's value text is cleared here; B's group and icon keep the visibility they
                // already had.
                txtMeasureB.setText("");
            }


        } else {

            // A has no point for this sample, so its value text is cleared.
            txtMeasureA.setText("");

            if (dataPointB != null) {

                grpMeasurementA.setVisibility(View.VISIBLE);
                imgMeasurementA.setVisibility(View.VISIBLE);

                // With A missing, the title and date come from B's point.
                txtTestName.setText(getHeaderTitle(test.getName(), dataPointB.getSampleNumber() + 1, samplesCount));
                txtSampleDate.setText(LocaleFormatUtils.getDateAndTimeByMillis(dataPointB.getTimestampMillis()));


                grpMeasurementB.setVisibility(View.VISIBLE);
                imgMeasurementB.setVisibility(View.VISIBLE);

                txtProbeB.setText(getProbe(measurement2).getAlias());
                txtMeasureB.setText(getString(R.string.value,MeasurementUtils.getFormattedMeasurementString(dataPointB.getMeasurementValue(), sourceB.getMeasurementType(), sourceB.getUnitType()), MeasurementUtils.getMeasurementUnitFromCode(sourceB.getUnitType(), this)));
                imgMeasurementB.setImageResource(MeasurementUtils.getMeasurementTypeImage(sourceB.getMeasurementType(), MeasurementUtils.IMAGE_FILLED_BLUE));

            } else {
                txtMeasureB.setText("");
            }
        }

    }

    /**
     * For example, "Run 3", 5 and 20 give "Run 3: 5/20".
     */
    private String getHeaderTitle(String testName, int sampleNumber, int samplesCount) {
        return testName + ": " + sampleNumber + "/" + samplesCount;
    }

    /**
     * Builds header points from the first sample before any point is selected. Each point takes
     * its value from the sample's measurements for the matching probe and type.
     */
    private void setHeader(Sample firstSample) {
        GraphDataPoint dataPointA = new GraphDataPoint();
        dataPointA.setSampleNumber(firstSample.getNumber());
        dataPointA.setTimestampMillis(firstSample.getTimestampMillis());
        dataPointA.setMeasurementValue(getMeasurementValue(firstSample.getMeasurements(),measurement1));
        GraphDataPoint dataPointB = null;
        if (measurement2 != null) {
            dataPointB = new GraphDataPoint();
            dataPointB.setSampleNumber(firstSample.getNumber());
            dataPointB.setTimestampMillis(firstSample.getTimestampMillis());
            dataPointB.setMeasurementValue(getMeasurementValue(firstSample.getMeasurements(),measurement2));
        }
        setHeader(dataPointA, dataPointB);
    }

    /**
     * Returns the chosen probe's first measurement of the chosen type. When none matches it returns
     * 0, which looks the same as a real zero reading.
     */
    private double getMeasurementValue(List<Measurement> measurements, Measurement chosen) {
        double val = 0;
        for (Measurement measurement : measurements){
            // Both the type and the probe id must match, because one sample holds readings of
            // several types from several probes.
            if (chosen.getMeasurementType()==measurement.getMeasurementType() && chosen.getProbeId()==measurement.getProbeId()){
                val = measurement.getValue();
                break;
            }
        }
        return val;

    }

    private GraphStatistics getStatistics(Measurement measurement) {
        // Statistics are grouped by probe id; the loop then picks the entry for this measurement
        // type.
        ArrayList<Statistic> probeStatistics = statistics.get(measurement.getProbeId());
        // Find the statistic that corresponds to the measurement type specified
        for (Statistic statistic : probeStatistics) {
            if (statistic.getMeasurementType() == measurement.getMeasurementType()) {
                GraphStatistics graphStatistics = new GraphStatistics(statistic, test, getProbe(measurement));
                // Values are rounded first and then widened when necessary, before the chart
                // receives them.
                graphStatistics.roundValues();
                graphStatistics.expandValuesIfNecessary();
                return graphStatistics;
            }
        }
        Log.e(TAG, "Could not find statistic - this shouldn't ever happen.");

        //Return blank statistics.
        return new GraphStatistics(2, 4, 0.0, 1.0, 0L, 1L, 1, 1.0, false);
    }

    /**
     * Returns null when no probe from the intent has the measurement's probe id.
     */
    private Probe getProbe(Measurement measurement) {
        for (Probe probe : probes) {
            if (probe.getId() == measurement.getProbeId()) {
                return probe;
            }
        }
        return null;
    }
}
