/*
 * Lists measurements as checkable rows so that at most two can be chosen for a graph. The adapter
 * tracks the checked items itself, but the count that enforces the limit comes from the listener,
 * which hears about every check and uncheck. setListener must be called before any row is built,
 * because getView and the click handlers use the listener unconditionally. Rows are only dimmed or
 * re-enabled when getView runs again.
 */
package com.ixrovo.android.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovo.android.R;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.utils.MeasurementUtils;

import java.util.ArrayList;
import java.util.List;

public class GraphMeasurementsAdapter extends BaseAdapter {

    private static final String TAG = "GraphMeasurements";
    /**
     * The limit used by the row click, the checkbox click and the dimming at the end of getView.
     */
    private static final int MAX_MEASUREMENTS_FOR_GRAPH = 2;

    private Context context;
    private Listener listener;
    private List<Measurement> measurements;
    private List<Measurement> checkedMeasurements;
    /**
     * Optional; while null, names are looked up with a null probe model.
     */
    private Probe probe;

    public GraphMeasurementsAdapter(Context context, List<Measurement> measurements) {
        this.context = context;
        this.measurements = measurements;
        checkedMeasurements = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return measurements.size();
    }

    @Override
    public Object getItem(int position) {
        return measurements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view state below is set on each call, not only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_graph_measurement, parent, false);
        }


        ImageView imgMeasurement = (ImageView) convertView.findViewById(R.id.img_measurement_icon);
        TextView txtMeasurementType = (TextView) convertView.findViewById(R.id.txt_measurement_type);
        final AppCompatCheckBox checkMeasurement = (AppCompatCheckBox) convertView.findViewById(R.id.check_measurement);
        ViewGroup grpMeasurementRow = (ViewGroup) convertView.findViewById(R.id.grp_measurement_row);

        final Measurement measurement = measurements.get(position);

        imgMeasurement.setImageResource(MeasurementUtils.getMeasurementTypeImage(measurement.getMeasurementType(), MeasurementUtils.IMAGE_BLUE));
        txtMeasurementType.setText(MeasurementUtils.getMeasurementTypeName(
                measurement.getMeasurementType(), context, probe != null ? probe.getProbeModel() : null));

        // Cleared before setChecked; otherwise restoring the state of a recycled view would fire
        // the previous row's listener and add or remove the wrong measurement.
        checkMeasurement.setOnCheckedChangeListener(null);
        checkMeasurement.setChecked(checkedMeasurements.contains(measurement));
        if (checkMeasurement.isChecked()) {
            convertView.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.select_measurements_to_graph_selected_item_background));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(context,
                    R.color.select_measurements_to_graph_default_item_background));
        }

        // A row tap unchecks a checked box, but checks an unchecked one only while fewer than two
        // are checked. For example, with 2 checked, tapping an unchecked row does nothing. Either
        // setChecked then fires the checked-change listener below.
        grpMeasurementRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkMeasurement.isChecked()) {
                    checkMeasurement.setChecked(false);
                } else if (listener.getNumberOfCheckedMeasurements() < MAX_MEASUREMENTS_FOR_GRAPH) {
                    checkMeasurement.setChecked(true);
                }
            }
        });

        // The checked-change listener has already counted this click, so undo it if the limit is exceeded
        checkMeasurement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test is > rather than ==: with 2 already checked, a third tap raises the
                // count to 3, and unchecking brings it back to 2.
                if (checkMeasurement.isChecked() && listener.getNumberOfCheckedMeasurements() > MAX_MEASUREMENTS_FOR_GRAPH) {
                    checkMeasurement.setChecked(false);
                }
            }
        });

        checkMeasurement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The local list and the listener are updated together, because the listener's
                // count is what the limit checks read.
                if (!isChecked) {
                    checkedMeasurements.remove(measurement);
                    listener.onMeasurementUnchecked(measurement);
                } else {
                    checkedMeasurements.add(measurement);
                    listener.onMeasurementChecked(measurement);
                }

                // Runs once per change, after either branch.
                listener.onCheckedChanged();
            }
        });

        // At the limit, rows not checked here are disabled and dimmed (image alpha 128 of 255,
        // text 0.5) so no further item can be picked. Below the limit every row is re-enabled.
        // Checked rows at the limit stay enabled.
        if (listener.getNumberOfCheckedMeasurements() == MAX_MEASUREMENTS_FOR_GRAPH && !checkedMeasurements.contains(measurements.get(position))) {
            grpMeasurementRow.setEnabled(false);
            checkMeasurement.setEnabled(false);
            imgMeasurement.setImageAlpha(128);
            txtMeasurementType.setAlpha(0.5f);
        } else {
            grpMeasurementRow.setEnabled(true);
            checkMeasurement.setEnabled(true);
            imgMeasurement.setImageAlpha(255);
            txtMeasurementType.setAlpha(1.0f);
        }

        return convertView;
    }

    /**
     * Must be set before the list draws any row, since getView and every row handler call the
     * listener without a null check.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect on rows only the next time getView builds them.
     */
    public void setProbe(Probe probe) {
        this.probe = probe;
    }


    /**
     * getNumberOfCheckedMeasurements is compared against the limit right after a check has been
     * reported, so it has to include that check already.
     */
    public interface Listener {
        void onCheckedChanged();

        void onMeasurementChecked(Measurement measurement);

        void onMeasurementUnchecked(Measurement measurement);

        int getNumberOfCheckedMeasurements();
    }
}
