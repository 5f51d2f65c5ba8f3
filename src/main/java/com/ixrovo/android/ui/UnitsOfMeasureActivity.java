/*
 * One RecyclerView shows one of two lists at a time, chosen by selectedTypeIndex: the basic
 * measurement types with their preferred units, or the units of a single type.
 * showMeasurementTypes and showUnits each build a new UnitsAdapter and set the title. A unit tap
 * runs saveUnit, which stores the changed preferences in the background, then has ProbeController
 * send the preferred units to all probes and returns to the type list. The preferred units array
 * is read by the same index as the types list.
 */
package com.ixrovo.android.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.ixrovo.android.MeasurementTypes;
import com.ixrovo.android.MeasurementUnits;
import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.cmn.LabelValuePair;
import com.ixrovo.android.ui.adapters.UnitsAdapter;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The preferred unit of each basic measurement type. The first list shows every type with its
 * unit; tapping one lists that type's units with the current one checked, and choosing a unit
 * saves it and sends the units to every connected probe. Changing units needs the multiple units
 * of measure license feature.
 */
public class UnitsOfMeasureActivity extends BaseActivity {

    /**
     * -1 is never a list index, so it marks the types list as showing.
     */
    private static final int NO_TYPE_SELECTED = -1;

    private RecyclerView recyclerView;
    private View progressBar;

    /**
     * Index into getBasicMeasurementTypes (and the preferred units array) of the type whose units
     * are listed, or NO_TYPE_SELECTED while the types are listed.
     */
    private int selectedTypeIndex = NO_TYPE_SELECTED;
    /**
     * Units of the type last opened by showUnits; the unit tap handler looks up the tapped
     * position in this list.
     */
    private List<Byte> selectedTypeUnits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_units_of_measure);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initFields() {
        super.initFields();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void initViews() {
        super.initViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        showMeasurementTypes();
    }

    private void showMeasurementTypes() {
        // Reset first, so Back from the types list leaves the screen instead of reopening a type.
        selectedTypeIndex = NO_TYPE_SELECTED;
        getSupportActionBar().setTitle(getString(R.string.units_of_measure));

        List<Integer> types = MeasurementTypes.getBasicMeasurementTypes();
        int[] preferredUnits = UserPrefs.getPreferredUoM(this);
        List<LabelValuePair> rows = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            // Row i pairs type i's name with preferredUnits[i]; for example, the third type shows
            // the unit code stored in preferredUnits[2].
            rows.add(new LabelValuePair(MeasurementUtils.getMeasurementTypeName(types.get(i), this, null),
                    MeasurementUtils.getMeasurementUnitFromCode(preferredUnits[i], this), null));
        }
        recyclerView.setAdapter(new UnitsAdapter(this, rows, new UnitsAdapter.OnItemClickNotifier() {
            @Override
            public void labelClicked(int position) {
                // The license is checked at each tap, not when the list is built, so without the
                // feature the types and units still show but opening a type gives an error.
                if (UserPrefs.getActiveLicense(UnitsOfMeasureActivity.this).getMultipleUnitsOfMeasure()) {
                    showUnits(position);
                } else {
                    showError(getString(R.string.error_license_placeholder));
                }
            }
        }));
    }

    private void showUnits(int typeIndex) {
        dismissAlert();
        selectedTypeIndex = typeIndex;
        // The type code is narrowed to byte for getMeasurementUnitsForType.
        int type = MeasurementTypes.getBasicMeasurementTypes().get(typeIndex);
        getSupportActionBar().setTitle(MeasurementUtils.getMeasurementTypeName(type, this, null));

        selectedTypeUnits = MeasurementUnits.getMeasurementUnitsForType((byte) type);
        int preferredUnit = UserPrefs.getPreferredUoM(this)[typeIndex];
        List<LabelValuePair> rows = new ArrayList<>();
        // Stays 0 if no listed unit matches the stored preference, so the first unit is then
        // checked.
        int checkedPosition = 0;
        for (int i = 0; i < selectedTypeUnits.size(); i++) {
            rows.add(new LabelValuePair(MeasurementUtils.getMeasurementUnitFromCode(selectedTypeUnits.get(i), this), null, null));
            // The Byte is unboxed and widened to int for this comparison with the stored unit
            // code.
            if (selectedTypeUnits.get(i) == preferredUnit) {
                checkedPosition = i;
            }
        }
        recyclerView.setAdapter(new UnitsAdapter(this, rows, new UnitsAdapter.OnItemClickNotifier() {
            @Override
            public void labelClicked(int position) {
                // The tapped Byte widens to saveUnit's int parameter, and typeIndex selects the
                // slot in the preferred units array.
                saveUnit(selectedTypeIndex, selectedTypeUnits.get(position));
            }
        }, checkedPosition));
    }

    /**
     * A copy of the preferred units is changed and stored, so the cached array is only replaced
     * once the new one is saved.
     */
    private void saveUnit(final int typeIndex, final int unit) {
        new AutoAsyncTask(false) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                containerEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                int[] units = UserPrefs.getPreferredUoM(UnitsOfMeasureActivity.this).clone();
                units[typeIndex] = unit;
                UserPrefs.setPreferredUoM(UnitsOfMeasureActivity.this, units);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs after the new units are stored, so the probes get the saved values;
                // rebuilding the types list then shows the new unit and clears selectedTypeIndex.
                ProbeController.getInstance(UnitsOfMeasureActivity.this).setPreferredUoMForAllProbes();
                containerEnabled(true);
                showMeasurementTypes();
            }
        };
    }

    private void containerEnabled(boolean enabled) {
        recyclerView.setEnabled(enabled);
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    /**
     * From a type's units, Back returns to the list of types.
     */
    @Override
    public void onBackPressed() {
        if (selectedTypeIndex != NO_TYPE_SELECTED) {
            showMeasurementTypes();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Going through onBackPressed makes the up arrow also step back from a type's units
            // first.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
