package com.ixrovo.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.LabelValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter displays a list of {@link LabelValuePair} options passed into the adapter as a parameter.
 * Clicks on an item are reported through the {@link OnItemClickNotifier} interface. When a checked
 * position is given, every {@link SettingViewHolder} shows a radio button and the item at that position is checked.
 */

public class UnitsAdapter extends RecyclerView.Adapter<UnitsAdapter.SettingViewHolder> {
    /**
     * -1 means no row is checked; while it is set, new holders are created without making the
     * radio button visible.
     */
    private static final int NO_CHECKED_POSITION = -1;
    private final Context context;
    private List<LabelValuePair> data;
    private OnItemClickNotifier callback;
    private int checkedPosition;

    public UnitsAdapter(Context context, OnItemClickNotifier callback) {
        this(context, new ArrayList<LabelValuePair>(), callback);
    }

    public UnitsAdapter(Context context, List<LabelValuePair> data, OnItemClickNotifier callback) {
        this(context, data, callback, NO_CHECKED_POSITION);
    }

    public UnitsAdapter(Context context, List<LabelValuePair> data, OnItemClickNotifier callback, int checkedPosition) {
        super();
        this.context = context;
        this.callback = callback;
        this.data = data;
        this.checkedPosition = checkedPosition;
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.settings_item, parent, false);
        // Radio visibility is fixed when a holder is created, so holders made before a later
        // setCheckedPosition keep the visibility they started with.
        return new SettingViewHolder(view, checkedPosition != NO_CHECKED_POSITION);
    }

    /**
     * Binds the {@link LabelValuePair} at the given position: its {@link LabelValuePair#getLabel()} is shown, and
     * {@link LabelValuePair#getValue()} is shown if it's not null. The {@link LabelValuePair#getSubtitle()}
     * is shown in {@link UnitsAdapter.SettingViewHolder#subtitle} with visibility {@link View#VISIBLE} only if it is
     * neither null nor the string "null"; otherwise the subtitle is hidden.
     *
     * @param holder   {@link SettingViewHolder} holding the item views
     * @param position position of the item
     */

    @Override
    public void onBindViewHolder(final SettingViewHolder holder, final int position) {
        final LabelValuePair dataSet = data.get(position);
        holder.label.setText(dataSet.getLabel());
        if (dataSet.getValue() != null) {
            holder.value.setText(dataSet.getValue());
        } else {
            holder.value.setText("");
        }
        // Visibility is set in both branches because a reused holder may still show the subtitle
        // of the item it last displayed.
        if (dataSet.getSubtitle() != null && !dataSet.getSubtitle().equals("null")) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(dataSet.getSubtitle());
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }
        holder.grpContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position this row was bound with, which indexes the list passed to
                // the adapter.
                callback.labelClicked(position);
            }
        });
        // Both states are set so that a reused holder does not keep the check mark of its previous
        // item.
        if (position == checkedPosition) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The list is stored by reference, not copied, and every row is redrawn.
     */
    public void setData(List<LabelValuePair> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    /**
     * No range check is made; any value outside 0..size-1, such as -1, leaves every row unchecked.
     * A full redraw is needed so the previously checked row is cleared.
     */
    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
        notifyDataSetChanged();
    }

    /**
     * The interface used to notify related user interface element about click event.
     */
    public interface OnItemClickNotifier {
        void labelClicked(int position);
    }


    /**
     * This view holder contains the label, subtitle and value texts and a radio button of a settings item.
     * The constructor parameter determines whether the radio button is made visible.
     */
    public static class SettingViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.txt_settings_item)
        TextView label;
        @Bind(R.id.txt_settings_subtitle)
        TextView subtitle;
        @Bind(R.id.txt_value)
        TextView value;
        @Bind(R.id.radio_btn)
        RadioButton radioButton;
        @Bind(R.id.grp_setting)
        ViewGroup grpContainer;

        /**
         * A false flag leaves the radio button with the visibility it has in the layout; it is
         * never hidden here.
         */
        public SettingViewHolder(View view, boolean hasRadioButton) {
            super(view);
            // Fields must be bound before radioButton is used below.
            ButterKnife.bind(this, view);
            if (hasRadioButton) {
                radioButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
