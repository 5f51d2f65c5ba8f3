/*
 * A collapsible LinearLayout card that shows a probe's alias and serial over a list of statistics
 * with a header row. init inflates and binds the layout, then adds the header before attaching the
 * StatisticAdapter, which shares this view's list. setData appends statistics, applies the
 * requested expanded state, and lets the active license override it. It then sizes the ListView to
 * its full content. Clicking the card toggles the list only when the license allows min/max
 * display, and otherwise shows an error.
 */
package com.ixrovo.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.models.Probe;
import com.ixrovo.android.models.Statistic;
import com.ixrovo.android.ui.adapters.StatisticAdapter;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class ProbeStatView extends LinearLayout {

    private static final String TAG = ProbeStatView.class.getSimpleName();

    @Bind(R.id.txt_probe_name)
    TextView txtProbeName;
    @Bind(R.id.txt_probe_serial)
    TextView txtProbeSerial;
    @Bind(R.id.list_view_statistics)
    ListView listViewStatistics;
    @Bind(R.id.img_collapsible_arrow)
    ImageView imgCollapsibleArrow;
    @Bind(R.id.view_bottom_line_expanded)
    View viewBottomLineExpanded;

    private List<Statistic> statisticList;
    private StatisticAdapter statisticAdapter;

    public ProbeStatView(Context context) {
        super(context);

        init();
    }

    public ProbeStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProbeStatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_probe_stat, this);

        ButterKnife.bind(this);

        statisticList = new ArrayList<>();
        statisticAdapter = new StatisticAdapter(getContext(), statisticList);

        View inflatedView =
                LayoutInflater.from(getContext()).inflate(R.layout.list_item_statistic_header, null);

        listViewStatistics.addHeaderView(inflatedView);

        listViewStatistics.setAdapter(statisticAdapter);
    }

    public void setData(Probe probe, List<Statistic> statisticList, boolean expanded) {
        // Appends to the list the adapter already holds, so repeated calls accumulate entries.
        this.statisticList.addAll(statisticList);

        if (expanded) {
            expandStatistics();
        }
        else {
            collapseStatistics();
        }

        txtProbeName.setText(probe.getAlias());
        txtProbeSerial.setText(probe.getProbeSerial());

        // Runs after the expanded choice above, so a license without min/max display always ends
        // collapsed with greyed text, whatever was requested.
        if(!UserPrefs.getActiveLicense(getContext()).getDisplayMinMax()) {
            collapseStatistics();
            txtProbeName.setTextColor(getResources().getColor(R.color.grey_b3));
            txtProbeSerial.setTextColor(getResources().getColor(R.color.grey_b3));
        }

        statisticAdapter.notifyDataSetChanged();
        // Sized after the notify so the measured rows include the newly added statistics.
        setListViewHeightBasedOnChildren(listViewStatistics);
    }

    @OnClick(R.id.grp_probe_stat) void onProbeStatClicked() {

        if(UserPrefs.getActiveLicense(getContext()).getDisplayMinMax()) {
            // A GONE list is the collapsed state. expandStatistics and collapseStatistics keep the
            // list, arrow icon and bottom line in step.
            if (listViewStatistics.getVisibility() == GONE) {
                expandStatistics();
            } else {
                collapseStatistics();
            }
        }

        else {
            // The error is anchored to this view and the card stays collapsed.
            AlertUtils.showError(this, getContext().getString(R.string.error_license_placeholder));
        }

    }

    private void expandStatistics() {
        listViewStatistics.setVisibility(View.VISIBLE);
        imgCollapsibleArrow.setImageResource(R.drawable.collapse);
        viewBottomLineExpanded.setVisibility(View.VISIBLE);
    }

    private void collapseStatistics() {
        listViewStatistics.setVisibility(View.GONE);
        imgCollapsibleArrow.setImageResource(R.drawable.expand);
        viewBottomLineExpanded.setVisibility(View.GONE);
    }

    /**
     * Sums the natural heights of all rows plus dividers. Because a header was added, getAdapter
     * returns a wrapper whose count includes the header row. Example: a 30px header and two 40px
     * rows with 2px dividers give 110 + 2*2 = 114px.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter, the current height is kept.
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);

            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its own preferred height
            // regardless of the list's width.
            listItem.measure(0, 0);
            totalHeight+=listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
