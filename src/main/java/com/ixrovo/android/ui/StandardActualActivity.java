/*
 * Loads the logged-in user's standard_actual row in the background, then shows the two choices in
 * a checked list and, for actual density, a temperature row. Tapping the other choice or saving a
 * new temperature changes the in-memory setting and the views at once. saveAndApplySetting then
 * stores the row in the background and writes each returned probe's advanced configuration on the
 * main thread. Both background tasks disable the list and the temperature row and show the
 * progress bar while they run. The setting field stays null until loadSetting's background step
 * finishes, and the adapter until its onPostExecute.
 */
package com.ixrovo.android.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.LabelValuePair;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.data.databaseAdapters.StandardActualDatabaseAdapter;
import com.ixrovo.android.models.StandardActualSetting;
import com.ixrovo.android.ui.adapters.UnitsAdapter;
import com.ixrovo.android.ui.views.LimitedNumberEntryDialog;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.FloatUtils;
import com.ixrovo.android.utils.MinMaxValueValidator;
import com.ixrovo.android.utils.StandardActualUtils;
import com.ixrovo.android.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's air density choice: standard or actual, and for actual the air temperature in °F.
 * The choice is kept in the user's standard_actual row and written to every connected probe.
 */
public class StandardActualActivity extends BaseActivity implements UnitsAdapter.OnItemClickNotifier {

    /**
     * Row positions, and the standard_actual values they stand for.
     */
    private static final int POSITION_STANDARD = 0;
    /**
     * The POSITION_ values index the choices list built in loadSetting, and labelClicked maps them
     * to the stored values; for example, a tap on position 1 stores 11.
     */
    private static final int POSITION_ACTUAL = 1;
    private static final int STANDARD = 10;
    private static final int ACTUAL = 11;

    /**
     * Number of decimal places used wherever the temperature is formatted or entered: the label,
     * the dialog's starting text, its range message and its input precision.
     */
    private static final int TEMPERATURE_PRECISION = 1;

    private RecyclerView recyclerView;
    private View grpTemperature;
    private TextView txtTemperatureValue;
    private View progressBar;

    private UnitsAdapter adapter;
    /**
     * Null until loadSetting's background step assigns it; labelClicked, updateTemperatureViews
     * and the dialog all read it after that.
     */
    private StandardActualSetting setting;
    /**
     * Kept as a field so the dialog's own listener callbacks, created before the assignment, can
     * dismiss it.
     */
    private LimitedNumberEntryDialog temperatureDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_standard_actual);

        getSupportActionBar().setTitle(getString(R.string.standard_actual_setup));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initFields() {
        super.initFields();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        grpTemperature = findViewById(R.id.grp_temperature);
        txtTemperatureValue = (TextView) findViewById(R.id.txt_temperature_value);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void initViews() {
        super.initViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts the load; the list has no adapter until the task's onPostExecute sets one.
        loadSetting();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        grpTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemperatureDialog();
            }
        });
    }

    /**
     * A user without a row gets the default one stored, as the other screens that read it do.
     */
    private void loadSetting() {
        new AutoAsyncTask(true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The list and temperature row stay disabled, with the progress bar shown, until
                // onPostExecute turns them back on.
                containerEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                int userId = UserPrefs.getLoggedInUser(StandardActualActivity.this).getId();
                StandardActualDatabaseAdapter standardActualDatabaseAdapter = new StandardActualDatabaseAdapter(StandardActualActivity.this);
                setting = standardActualDatabaseAdapter.findByUserId(userId);
                // A missing row is replaced by the default and inserted, so the screen always has
                // a setting to show and the later update has a row to change.
                if (setting == null) {
                    setting = StandardActualUtils.buildDefaultStandardActualSetting(userId);
                    standardActualDatabaseAdapter.insert(setting);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Each label is added at its POSITION_ index, so standard has to be added first;
                // adding at index 1 to an empty ArrayList throws IndexOutOfBoundsException.
                List<LabelValuePair> choices = new ArrayList<>();
                choices.add(POSITION_STANDARD, new LabelValuePair(getString(R.string.standard_air_density), null, null));
                choices.add(POSITION_ACTUAL, new LabelValuePair(getString(R.string.actual_air_density), null, null));
                // The last argument is the checked position, taken from the loaded row: actual
                // checks position 1, and anything else checks position 0.
                adapter = new UnitsAdapter(StandardActualActivity.this, choices, StandardActualActivity.this,
                        setting.isActual() ? POSITION_ACTUAL : POSITION_STANDARD);
                recyclerView.setAdapter(adapter);
                updateTemperatureViews();
                containerEnabled(true);
            }
        };
    }

    @Override
    public void labelClicked(int position) {
        // Any position other than POSITION_ACTUAL counts as standard.
        int standardActual = position == POSITION_ACTUAL ? ACTUAL : STANDARD;
        // Tapping the choice that is already set does nothing, so no save and no probe write
        // happen.
        if (setting.getStandardActual() != standardActual) {
            setting.setStandardActual(standardActual);
            adapter.setCheckedPosition(position);
            updateTemperatureViews();
            saveAndApplySetting();
        }
    }

    /**
     * The temperature is only used for actual air density, so it is shown only then.
     */
    private void updateTemperatureViews() {
        // GONE rather than INVISIBLE, so the row takes no space under standard density; the text
        // is refreshed either way, so it is current when the row appears.
        grpTemperature.setVisibility(setting.isActual() ? View.VISIBLE : View.GONE);
        txtTemperatureValue.setText(FloatUtils.formatNumberWithLocale(setting.getTemperature(), TEMPERATURE_PRECISION)
                + " " + getString(R.string.unit_fahrenheit));
    }

    private void showTemperatureDialog() {
        dismissAlert();
        // The bounds are in Fahrenheit, like the stored temperature, and the same values are
        // formatted into the out-of-range message.
        double min = MinMaxValueValidator.MIN_TARGET_VALUE_TEMP_F;
        double max = MinMaxValueValidator.MAX_TARGET_VALUE_TEMP_F;
        String unit = getString(R.string.unit_fahrenheit);
        temperatureDialog = new LimitedNumberEntryDialog(this,
                getString(R.string.actual_air_density),
                getString(R.string.temperature),
                getString(R.string.actual_temperature_message, unit),
                FloatUtils.formatNumberWithLocale(setting.getTemperature(), TEMPERATURE_PRECISION),
                min, max, TEMPERATURE_PRECISION,
                getString(R.string.error_value_out_of_range,
                        FloatUtils.formatNumberWithLocale(min, TEMPERATURE_PRECISION),
                        FloatUtils.formatNumberWithLocale(max, TEMPERATURE_PRECISION)),
                false,
                new LimitedNumberEntryDialog.OnLimitedDialogListener() {
                    @Override
                    public void onReset() {
                    }

                    @Override
                    public void onCancel() {
                        temperatureDialog.dismiss();
                    }

                    @Override
                    public void onSave(double value) {
                        // The setting and label change first; storing the row and writing to the
                        // probes follow in the background task.
                        temperatureDialog.dismiss();
                        setting.setTemperature(value);
                        updateTemperatureViews();
                        saveAndApplySetting();
                    }
                });
        temperatureDialog.show();
    }

    /**
     * The row is updated first; then every connected probe gets the new choice in its advanced
     * configuration. Probes connecting later read it from the row.
     */
    private void saveAndApplySetting() {
        new AutoAsyncTask(true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                containerEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // An update, not an insert, because loadSetting has already stored a row for this
                // user.
                new StandardActualDatabaseAdapter(StandardActualActivity.this).update(setting);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                ProbeController probeController = ProbeController.getInstance(StandardActualActivity.this);
                // The probes come from applyStandardActualSetting, and each one is written only
                // after the row has been stored.
                for (ProbeData probe : StandardActualUtils.applyStandardActualSetting(setting)) {
                    probeController.writeAdvancedProbeConfiguration(probe);
                }
                containerEnabled(true);
            }
        };
    }

    private void containerEnabled(boolean enabled) {
        // The progress bar shows exactly while input is disabled.
        recyclerView.setEnabled(enabled);
        grpTemperature.setEnabled(enabled);
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
