/*
 * A compound LinearLayout that shows a probe's alias and serial above a list of its measurements.
 * Every constructor runs init, which inflates the layout into this view, binds the fields and
 * attaches a GraphMeasurementsAdapter to an internal list. setData appends to that shared list,
 * gives the adapter its listener and probe, and refreshes it. It then sets the ListView to a fixed
 * height that shows every row without scrolling.
 */
package com.ixrovo.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.ui.adapters.GraphMeasurementsAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProbeMeasurementsView extends LinearLayout {

    private static final String TAG = ProbeMeasurementsView.class.getSimpleName();

    @Bind(R.id.txt_probe_name)
    TextView txtProbeName;
    @Bind(R.id.txt_probe_serial)
    TextView txtProbeSerial;
    @Bind(R.id.list_measurements)
    ListView listMeasurements;

    private List<Measurement> measurements;
    private GraphMeasurementsAdapter graphMeasurementsAdapter;

    public ProbeMeasurementsView(Context context) {
        super(context);

        init();
    }

    public ProbeMeasurementsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProbeMeasurementsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_probe_measurements, this);

        ButterKnife.bind(this);

        measurements = new ArrayList<>();
        graphMeasurementsAdapter = new GraphMeasurementsAdapter(getContext(), measurements);

        listMeasurements.setAdapter(graphMeasurementsAdapter);
    }

    public void setData(GraphMeasurementsAdapter.Listener listener, Probe probe, List<Measurement> measurements) {
        // Appends rather than replaces, so a second setData call adds its rows after the first
        // set. The adapter holds this same list, so notifying it is enough to show them.
        this.measurements.addAll(measurements);

        txtProbeName.setText(probe.getAlias());
        txtProbeSerial.setText(probe.getProbeSerial());

        graphMeasurementsAdapter.setListener(listener);
        graphMeasurementsAdapter.setProbe(probe);
        graphMeasurementsAdapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(listMeasurements);
    }

    /**
     * Assumes every row is exactly measurement_line_field_height tall and adds one divider between
     * neighbouring rows. Example: 3 rows of 40px with 1px dividers give 120 + 2 = 122px. Math.max
     * keeps zero rows at a height of 0.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            totalHeight = totalHeight + (getResources().getDimensionPixelSize(R.dimen.measurement_line_field_height));
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Redraws the rows but does not recompute the list height, so it suits changes that keep the
     * row count.
     */
    public void onNotifyDataSetChanged() {
        graphMeasurementsAdapter.notifyDataSetChanged();
    }
}
