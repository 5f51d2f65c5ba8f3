/*
 * Shows a vertical column of evenly spaced value labels for a graph. The labels run from the data
 * source's maximum value at the top down to its minimum at the bottom, each formatted with the
 * source's measurement and unit type. Nothing appears until initialize is called with a non-null
 * source. That call stores the text colour, reads the statistics once, rebuilds the rows and fills
 * in their text.
 */
package com.ixrovo.android.ui.views.graphing;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovo.android.R;
import com.ixrovo.android.data.graph.GraphDataSource;
import com.ixrovo.android.models.GraphStatistics;
import com.ixrovo.android.utils.MeasurementUtils;

public class GraphScaleView extends LinearLayout {

    private static final String TAG = GraphScaleView.class.getSimpleName();

    /**
     * Number of label rows, and so the number of values between max and min inclusive: five equal
     * steps separate the six rows.
     */
    public static final int NUMBER_OF_SCALE_POINTS = 6;

    private GraphDataSource dataSource;

    private GraphStatistics statistics;

    private int textColor;

    public GraphScaleView(Context context) {
        super(context);
    }

    public GraphScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GraphScaleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The source is stored even when null, but layout, colour and labels are only set up for a
     * non-null source.
     */
    public void initialize(GraphDataSource dataSource, int textColor) {
        this.dataSource = dataSource;

        if (dataSource != null) {
            setGravity(Gravity.CENTER_HORIZONTAL);
            setOrientation(LinearLayout.VERTICAL);

            this.textColor = textColor;
            // Statistics are read once here, so the labels reflect the values at initialize time
            // until initialize runs again.
            this.statistics = dataSource.getStatistics();

            initLabels();
        }
    }

    private void initLabels() {
        // Clearing first lets initialize be called repeatedly without stacking extra rows.
        removeAllViews();
        for (int i = 0; i < NUMBER_OF_SCALE_POINTS; i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_graph_scale_item, this, false);
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            // A zero height with equal weight splits the column's height evenly among all rows.
            params.weight = 1f;
            params.height = 0;
            TextView txtGraphItem = (TextView) view.findViewById(R.id.txt_graph_item);
            txtGraphItem.setTextColor(textColor);
            addView(view, params);
        }

        refreshLabels();
    }

    private void refreshLabels() {
        double valueTop = statistics.getMaxValue();
        // The step is negative when max exceeds min, so values descend down the column: max 10 and
        // min 0 give a step of -2 and labels 10, 8, 6, 4, 2, 0.
        double valueStep = (statistics.getMinValue() - statistics.getMaxValue()) / (NUMBER_OF_SCALE_POINTS - 1);

        for (int i = 0; i < NUMBER_OF_SCALE_POINTS; i++) {
            double value = valueTop + (i * valueStep);
            String formatted = MeasurementUtils.getFormattedMeasurementString(value, dataSource.getMeasurementType(), dataSource.getUnitType());
            View view = getChildAt(i);

            // Guards against a row being absent at this index.
            if (view != null) {
                TextView txtGraphItem = (TextView) view.findViewById(R.id.txt_graph_item);
                txtGraphItem.setText(formatted);
            }
        }
    }
}
