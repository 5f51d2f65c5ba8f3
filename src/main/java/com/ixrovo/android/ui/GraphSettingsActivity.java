/*
 * Lets the user pick measurements from the probes of one test and opens a graph of the chosen
 * ones. The test id comes from the launching intent; a background task loads that test's probes
 * and each probe's measurement types into measurementMap, then builds one ProbeMeasurementsView
 * per probe that has any. Those views report checks back through the listener methods, which keep
 * checkedMeasurements in check order. The view menu action sends the first one or two checked
 * measurements, plus the incoming probe, statistics and test id extras, to GraphActivity.
 */
package com.ixrovo.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.MeasurementDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ProbeDatabaseAdapter;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.ui.adapters.GraphMeasurementsAdapter;
import com.ixrovo.android.ui.views.ProbeMeasurementsView;
import com.ixrovo.android.utils.AutoAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity representing the settings for the graph view, will allow the user to select the axis/measurements to be displayed.
 * It receives via intent extras the relevant information to retrieve the list of measurements: e.g. test id.
 */
public class GraphSettingsActivity extends BaseActivity implements GraphMeasurementsAdapter.Listener {

	private static final String TAG = "GraphSettingsActivity";
	/**
	 * Extra keys: all three are copied unchanged from this activity's intent into the
	 * GraphActivity intent, while only EXTRA_TEST_ID is read here, as an int.
	 */
	public static final String EXTRA_TEST_ID = "extraTestId";
	public static final String EXTRA_PROBES = "extraProbes";
	public static final String EXTRA_STATISTICS = "extraStatistics";
	@Bind(R.id.grp_measurements_container) ViewGroup grpMeasurementsContainer;
	@Bind(R.id.progress_bar) View progressBar;

	private List<Probe> probes;
	/**
	 * Keyed by probe id; written in doInBackground and read only in onPostExecute.
	 */
	private Map<Integer, List<Measurement>> measurementMap;
	/**
	 * Holds every section added to the container, so a check change can refresh all of them.
	 */
	private List<ProbeMeasurementsView> probeMeasurementViews;
	private int testId;
	/**
	 * Kept in the order the user checked them; only indexes 0 and 1 are ever sent to the graph, so
	 * any later entries are ignored.
	 */
	private ArrayList<Measurement> checkedMeasurements;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init(R.layout.activity_graph_settings);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_graph_settings, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			result = true;
		} else if (item.getItemId() == R.id.action_view) {
			// With nothing checked, an error is shown and no graph is opened.
			if (checkedMeasurements.isEmpty()) {
				showError(getString(R.string.error_select_up_to_two_measurements));
			} else {
				Intent intent = new Intent(this, GraphActivity.class);
				// putExtra with a Measurement needs it to be Serializable or Parcelable; the
				// second extra is added only when at least two are checked.
				intent.putExtra("checkedMeasurement1", checkedMeasurements.get(0));
				if (checkedMeasurements.size() > 1) {
					intent.putExtra("checkedMeasurement2", checkedMeasurements.get(1));
				}
				// Forwarded as Serializable values, so an extra absent from this intent is
				// forwarded as null.
				intent.putExtra(EXTRA_PROBES, getIntent().getSerializableExtra(EXTRA_PROBES));
				intent.putExtra(EXTRA_STATISTICS, getIntent().getSerializableExtra(EXTRA_STATISTICS));
				intent.putExtra(EXTRA_TEST_ID, getIntent().getSerializableExtra(EXTRA_TEST_ID));
				startActivity(intent);
			}
			// Even after starting the graph, the item still goes to the base handler, whose result
			// is returned.
			result = super.onOptionsItemSelected(item);
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void initFields() {
		super.initFields();

		// -1 marks a missing test id. finish() does not stop this method, so the collections below
		// are still created.
		testId = getIntent().getIntExtra(EXTRA_TEST_ID, -1);
		if (testId == -1) {
			Log.d(TAG, "Aborted due the lack of testId");
			finish();
		}
		measurementMap = new HashMap<>();
		checkedMeasurements = new ArrayList<>();
		probeMeasurementViews = new ArrayList<>();
	}

	@Override
	protected void initViews() {
		super.initViews();

		setupToolbar();
		setupMeasurementsList();
	}

	private void setupToolbar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		setTitle(R.string.select);
	}

	private void setupMeasurementsList() {
		new AutoAsyncTask<Void, Void, Void>(true) {

			@Override
			protected Void doInBackground(Void... params) {
				MeasurementDatabaseAdapter measurementDatabaseAdapter = new MeasurementDatabaseAdapter(GraphSettingsActivity.this);
				// Replaces probes with the probes stored for testId.
				probes = new ProbeDatabaseAdapter(GraphSettingsActivity.this).findByTestId(testId);
				for (Probe probe : probes) {
					List<Measurement> measurementsList = measurementDatabaseAdapter.findMeasurementTypesByProbeId(probe.getId());
					// Each probe id maps to its measurement types list, which may be empty.
					measurementMap.put(probe.getId(), measurementsList);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				progressBar.setVisibility(View.GONE);
				// Clears the container first so only the freshly built sections remain.
				grpMeasurementsContainer.removeAllViews();
				for (Probe probe : probes) {
					// A probe without an entry or with an empty list gets no section.
					if (measurementMap.containsKey(probe.getId())) {
						if (!measurementMap.get(probe.getId()).isEmpty()) {
							ProbeMeasurementsView probeMeasurementsView = new ProbeMeasurementsView(GraphSettingsActivity.this);
							// This activity is passed in as the listener that receives the
							// section's check callbacks.
							probeMeasurementsView.setData(GraphSettingsActivity.this, probe, measurementMap.get(probe.getId()));
							grpMeasurementsContainer.addView(probeMeasurementsView);
							probeMeasurementViews.add(probeMeasurementsView);
						}
					}
				}
			}
		};

	}

	@Override
	public void onMeasurementUnchecked(Measurement measurement) {
		dismissAlert();
		// Removes the first element equal to the measurement. Example: check A, check B, uncheck A
		// leaves [B], so B becomes checkedMeasurement1.
		checkedMeasurements.remove(measurement);
	}

	@Override
	public void onMeasurementChecked(Measurement measurement) {
		dismissAlert();
		checkedMeasurements.add(measurement);
	}

	@Override
	public void onCheckedChanged() {
		// Notifies every section, not only the one whose item changed.
		for (ProbeMeasurementsView probeMeasurementView : probeMeasurementViews) {
			probeMeasurementView.onNotifyDataSetChanged();
		}
	}

	@Override
	public int getNumberOfCheckedMeasurements() {
		// The count of measurements currently in checkedMeasurements, read by the sections through
		// the listener.
		return checkedMeasurements.size();
	}

}
