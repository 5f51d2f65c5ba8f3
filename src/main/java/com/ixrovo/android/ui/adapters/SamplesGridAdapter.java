/*
 * Shows one row per SampleData in a RecyclerView: a date and time header, a one-based sample
 * number and a horizontally scrolling strip of measurement cells. All rows share the scrollerPos
 * field: a scroll in any row stores its x offset there and reports it to the GridChangedListener,
 * and rows created or bound later are scrolled to that offset so the columns line up. Cell widths
 * come from the UnitWidthPair list given to addColumnWidth, and setMaxMeasurementsCount caps how
 * many cells each row fills.
 */
package com.ixrovo.android.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.ProbeMeasurementUnit;
import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.ui.views.ObservableHorizontalScrollView;
import com.ixrovo.android.utils.LocaleFormatUtils;
import com.ixrovo.android.utils.MeasurementUtils;
import com.ixrovo.android.utils.UnitWidthPair;
import com.ixrovo.android.utils.xml.SampleData;

import java.util.ArrayList;
import java.util.List;

public class SamplesGridAdapter extends RecyclerView.Adapter<SamplesGridAdapter.SampleViewHolder> {
    private static final String TAG = "SamplesGridAdapter";
    private final GridChangedListener listener;
    private final Context context;
    private List<SampleData> samples;
    private final int maxNumberSamples;
    /**
     * -1 means no cap; any other value limits how many cells setRowData fills in each row.
     */
    private int maxMeasurementsCount;
    private ArrayList<UnitWidthPair> columnWidths;

    public void setMaxMeasurementsCount(int maxMeasurementsCount) {
        this.maxMeasurementsCount = maxMeasurementsCount;
        notifyDataSetChanged();
    }

    public SamplesGridAdapter(Context context, GridChangedListener listener, int maxNumberSamples) {
        this.listener = listener;
        this.context = context;
        this.samples = new ArrayList<>();
        this.maxNumberSamples = maxNumberSamples;
        this.maxMeasurementsCount = -1;
    }

    @Override
    public SampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_scrollable_sample_row, parent, false);
        SampleViewHolder holder = new SampleViewHolder(rowView);
        // A new row starts at the shared offset and reports it at once and again 300 ms later
        // through a Handler on the calling thread's looper.
        holder.getScroller().setScrollX(scrollerPos);
        listener.onRowScroll(scrollerPos);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onRowScroll(scrollerPos);
            }
        }, 300);
        return holder;
    }


    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(final SampleViewHolder holder, final int position) {
        long timestampMillis = samples.get(position).getTimestampMillis();
        String date = LocaleFormatUtils.getDateByMillis(timestampMillis);
        String time = LocaleFormatUtils.getTimeByMillis(timestampMillis);
        holder.txtRowHeader.setText(date + "\n" + time);
        // The stored sample number is shown plus one, so sample 0 appears as 1.
        holder.txtSampleNumber.setText(String.valueOf(samples.get(position).getSampleNumber() + 1));
        // Hides every cell first so a recycled row that showed more measurements does not keep the
        // extra cells visible; setRowData then reveals only the cells it fills.
        holder.hideRowCells();
        holder.setRowData(samples.get(position), maxMeasurementsCount);
        holder.getScroller().setScrollX(scrollerPos);
    }


    /**
     * Horizontal offset shared by all rows, written by each row's scroll listener and applied on
     * create and on bind.
     */
    int scrollerPos = 0;


    @Override
    public int getItemCount() {
        return samples.size();
    }


    public class SampleViewHolder extends RecyclerView.ViewHolder {

        List<ViewGroup> measurementViews;


        @Bind(R.id.txt_sample_number)
        TextView txtSampleNumber;

        @Bind(R.id.txt_row_header)
        TextView txtRowHeader;

        @Bind(R.id.scroller)
        ObservableHorizontalScrollView scroller;

        @Bind(R.id.grp_row_container)
        ViewGroup grpRowContainer;

        public SampleViewHolder(View rowView) {
            super(rowView);
            ButterKnife.bind(this, rowView);
            measurementViews = new ArrayList<>();

            getScroller().setOnScrollListener(new ObservableHorizontalScrollView.OnScrollListener() {
                @Override
                public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                    scrollerPos = x;
                    listener.onRowScroll(scrollerPos);
                }

                @Override
                public void onEndScroll(ObservableHorizontalScrollView scrollView) { }
            });

            // Collects the cell groups once per holder; setRowData indexes them by measurement
            // position, so a row needs at least as many children as the measurements it shows.
            int measurementSize = grpRowContainer.getChildCount();
            for (int i = 0; i < measurementSize; i++) {
                measurementViews.add((ViewGroup) grpRowContainer.getChildAt(i));
            }

        }

        public void setRowData(SampleData rowData, int rowMaxMeasurements) {

            for (int i = 0; i < rowData.getMeasurements().size(); i++) {
                // Stops at the cap: with rowMaxMeasurements 3, i runs from 0 to 2 and the loop
                // breaks at 3.
                if(rowMaxMeasurements!=-1&&i > rowMaxMeasurements-1){
                    break;
                }
                Measurement measurement = rowData.getMeasurements().get(i);
                ProbeMeasurementUnit probeMeasurementUnit = new ProbeMeasurementUnit((byte)(measurement).getMeasurementType(), (byte) (measurement).getUnitType());
                TextView txtRowItem = (TextView) measurementViews.get(i).findViewById(R.id.txt_cell);
                ViewGroup cell = (ViewGroup) measurementViews.get(i).findViewById(R.id.grp_cell);

                setCellWidth(probeMeasurementUnit, cell);
                measurementViews.get(i).setVisibility(View.VISIBLE);
                String formattedMeasurementString = MeasurementUtils.getFormattedMeasurementString(measurement.getValue(), probeMeasurementUnit);
                txtRowItem.setText(formattedMeasurementString);
            }
        }

        private void setCellWidth(ProbeMeasurementUnit probeMeasurementUnit, ViewGroup cell) {
            ViewGroup.LayoutParams layoutParams = cell.getLayoutParams();

            // Width is the column's digit count times the multiplier dimension, but never below
            // sample_cell_width. Example: 6 digits and a 10 px multiplier give 60 px, used when
            // the minimum is below 60; a column with no pair gives 0 and so the minimum.
            int width = getColumnWidth(probeMeasurementUnit.getMeasurementCode())
                            * context.getResources().getDimensionPixelSize(R.dimen.samples_table_width_multiplier);


            if(width> context.getResources().getDimensionPixelSize(R.dimen.sample_cell_width)){
                layoutParams.width=width;
            }else{
                layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.sample_cell_width);
            }

            // Applies the new width, in pixels
            cell.setLayoutParams(layoutParams);
        }

        /**
         * Returns 0 when no pair matches or no columnWidths were set through addColumnWidth, which
         * leaves the cell at the minimum width.
         */
        private int getColumnWidth(byte measurement) {
            if (columnWidths == null) {
                return 0;
            }
            for (UnitWidthPair pair : columnWidths) {
                // The first pair whose measurement type matches decides the width.
                if(pair.getMeasurementType()==measurement){
                    return pair.getMaxDigitCount();
                }
            }

            return 0;
        }

        public ObservableHorizontalScrollView getScroller() {
            return scroller;
        }

        public void hideRowCells() {
            for (ViewGroup measurementCell : measurementViews) {
                measurementCell.setVisibility(View.GONE);
            }
        }
    }

    public void addColumnWidth(ArrayList<UnitWidthPair> unitWidthByProbeId) {
        // Keeps the given list by reference without a refresh; the widths apply when rows are next
        // bound.
        columnWidths = unitWidthByProbeId;
    }

    public void addData(List<SampleData> data) {
        // Replaces the list reference and redraws every row from it.
        samples = data;
        notifyDataSetChanged();
    }


    public interface GridChangedListener {
        void onRowScroll(int scrollPosition);
    }

}
