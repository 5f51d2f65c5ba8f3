/*
 * Shows one row per Statistic: an icon for the measurement type, a unit label, and the average,
 * minimum and maximum values. Each value is formatted by MeasurementUtils with a
 * ProbeMeasurementUnit built from the statistic's type and unit codes. Rows alternate between grey
 * and white backgrounds by position. A recycled row view is reused, but its child views are looked
 * up again on every call.
 */
package com.ixrovo.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.models.Statistic;
import com.ixrovo.android.utils.MeasurementUtils;

import java.util.List;

public class StatisticAdapter extends BaseAdapter {

    private Context context;
    private List<Statistic> statistics;

    public StatisticAdapter(Context context, List<Statistic> statistics) {
        this.context = context;
        this.statistics = statistics;
    }

    @Override
    public int getCount() {
        return statistics.size();
    }

    @Override
    public Object getItem(int position) {
        return statistics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only inflation is skipped on reuse; the findViewById lookups below run every time.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_statistic, parent, false);
        }

        // The background is set on every call because a recycled view keeps its last one; position
        // 0 turns grey and position 3 turns white.
        if ((position % 2) == 0) {
            view.setBackground(context.getResources().getDrawable(R.color.grey_f2));
        } else {
            view.setBackground(context.getResources().getDrawable(R.color.white));
        }

        ImageView imgMeasurement = (ImageView) view.findViewById(R.id.img_measurement);
        TextView txtUnit = (TextView) view.findViewById(R.id.txt_measurement_unit);
        TextView txtAverageValue = (TextView) view.findViewById(R.id.txt_average);
        TextView txtMinValue = (TextView) view.findViewById(R.id.txt_min);
        TextView txtMaxValue = (TextView) view.findViewById(R.id.txt_max);

        Statistic statistic = statistics.get(position);
        // The casts keep only the low 8 bits of each code, so codes must fit in a byte; a value of
        // 300 would arrive as 44.
        ProbeMeasurementUnit unit = new ProbeMeasurementUnit((byte)statistic.getMeasurementType(), (byte)statistic.getUnitType());

        imgMeasurement.setImageResource(MeasurementUtils.getMeasurementTypeImage(statistic.getMeasurementType(), MeasurementUtils.IMAGE_GREY));
        txtUnit.setText(String.valueOf(MeasurementUtils.getMeasurementUnitFromCode(statistic.getUnitType(), context)));
        // The same unit object formats all three values, so average, minimum and maximum share one
        // unit.
        txtAverageValue.setText(MeasurementUtils.getFormattedMeasurementString(statistic.getAverageValue(), unit));
        txtMinValue.setText(MeasurementUtils.getFormattedMeasurementString(statistic.getMinValue(), unit));
        txtMaxValue.setText(MeasurementUtils.getFormattedMeasurementString(statistic.getMaxValue(), unit));

        return view;
    }
}
