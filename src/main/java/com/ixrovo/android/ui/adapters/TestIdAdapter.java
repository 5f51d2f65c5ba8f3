/*
 * Shows test records in a RecyclerView under sticky date headers; each row shows the name, date,
 * sample count and an attachment icon. Rows that fall on the same calendar day share one header
 * because the header id is that day's midnight. One MultiSelector, handed to every row holder,
 * tracks selection by position with item id 0. Taps either report a plain click or toggle
 * selection. A long press enters select mode. The SelectionActionListener receives mode changes,
 * selected counts and requests to show actions. setData must supply the list before rows are
 * bound.
 */
package com.ixrovo.android.ui.adapters;

import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.ixrovo.android.R;
import com.ixrovo.android.ui.screenModels.ScreenTestId;
import com.ixrovo.android.utils.LocaleFormatUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TestIdAdapter extends RecyclerView.Adapter<TestIdAdapter.TestViewHolder>
                        implements StickyRecyclerHeadersAdapter {

    /**
     * Rows use the activated state as their selected state in the selection background below.
     */
    public static final int RES_ID_STATE_SELECTED = android.R.attr.state_activated;
    private static final String TAG = "TestIdAdapter";
    private final Context context;

    /**
     * Null until setData is called; getItemCount treats null as empty, but the header and bind
     * methods index it directly.
     */
    private List<ScreenTestId> data;
    /**
     * Shared by every TestViewHolder, so selection state belongs to the adapter and not to
     * individual rows.
     */
    private MultiSelector multiSelector = new MultiSelector();
    /**
     * Changing this does not notify the list, so it takes effect only when rows are next bound.
     */
    private boolean showCheckboxes;

    private SelectionActionListener listener;

    public TestIdAdapter(SelectionActionListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        showCheckboxes = false;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows on the same local day share a header: a test at 09:15 and one at 17:40 on the same
        // date both map to that day's midnight.
        return trimTimeFromDate(data.get(position).getTestDateMillis()).getTime();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_test_header, parent, false);
        return new HeaderViewHolder(v);
    }

    /**
     * Casts the header holder's itemView itself to TextView, so the header layout's root view must
     * be a TextView.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        ((TextView) viewholder.itemView).setText(LocaleFormatUtils.getDateByMillis(data.get(position).getTestDateMillis()));
    }

    @Override
    public TestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_test_data, parent, false);

        return new TestViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final TestViewHolder holder, int position) {
        ScreenTestId test = data.get(position);

        holder.txtTestName.setText(test.getTestIdName());
        holder.txtTestDate.setText(LocaleFormatUtils.getDateByMillis(test.getTestDateMillis()));
        holder.txtTestSamplesCount.setText(getSampleCountText(test.getSamplesCount()));
        holder.viewPaperclip.setVisibility(test.hasAttachment() ? View.VISIBLE : View.INVISIBLE);
        // Runs on every bind so a recycled row takes on the checkbox state of its new position.
        handleSelectionUI(holder, position);
    }

    @NonNull
    public String getSampleCountText(int samplesCount) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(samplesCount);
        stringBuilder.append(" ");
        // 0 and anything above 1 use the plural string, giving "0 samples" and "2 samples"; 1, and
        // also any negative count, use the singular.
        if (samplesCount > 1 || samplesCount == 0) {
            stringBuilder.append(context.getString(R.string.samples));
        } else {
            stringBuilder.append(context.getString(R.string.sample));
        }
        return stringBuilder.toString();
    }

    private void handleSelectionUI(TestViewHolder holder, int position) {
        if (showCheckboxes) {
            holder.checkbox.setVisibility(View.VISIBLE);
            // Item id 0 matches the id selectAll uses, so selection is tracked by position alone.
            holder.checkbox.setChecked(multiSelector.isSelected(position, 0));
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public void setData(List<ScreenTestId> tests) {
        // Keeps the caller's list itself without copying it and does not notify, so the caller
        // must trigger a redraw.
        data = tests;
    }

    /**
     * Removes from the same list passed to setData, so the caller's list shrinks too; only the
     * removed row is announced.
     */
    public void remove(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    private Date trimTimeFromDate(long date) {
        // Uses the default time zone, so day boundaries follow the device's local time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTime();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ScreenTestId> getData() {
        return data;
    }

    public MultiSelector getSelector() {
        return multiSelector;
    }

    /**
     * An empty list returns at once, before any listener call; otherwise every position is marked,
     * then the listener gets the actions request and the total count, and all rows rebind so their
     * checkboxes refresh.
     */
    public void selectAll() {
        if (data.size() <= 0) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            multiSelector.setSelected(i, 0, true);
        }
        listener.showActions();
        listener.itemSelected(multiSelector.getSelectedPositions().size());
        notifyDataSetChanged();
    }

    public void setShowCheckboxes(boolean showCheckboxes) {
        this.showCheckboxes = showCheckboxes;
    }

    /**
     * The header binder below reads itemView directly instead of using txtHeader.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.txt_header) TextView txtHeader;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Inner class so each holder can reach the adapter's selector, data and listener;
     * SwappingHolder swaps the row's background and animator while the selector is in selection
     * mode.
     */
    class TestViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {

        @Bind(R.id.txt_test_name) TextView txtTestName;
        @Bind(R.id.txt_sample_date) TextView txtTestDate;
        @Bind(R.id.txt_test_samples_num) TextView txtTestSamplesCount;
        @Bind(R.id.img_paperclip) View viewPaperclip;
        @Bind(R.id.checkbox) AppCompatCheckBox checkbox;

        public TestViewHolder(View itemView) {
            // The outer selector is already set by its field initializer, so every holder
            // registers with the same instance.
            super(itemView, multiSelector);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Ignores the supplied drawable and builds one that shows grey_e0 when activated and
         * nothing otherwise; the wildcard state is added last because a StateListDrawable picks
         * the first matching entry, and a wildcard first would match every state.
         */
        @Override
        public void setSelectionModeBackgroundDrawable(Drawable selectionModeBackgroundDrawable) {
            ColorDrawable selectionColor = new ColorDrawable(context.getResources().getColor(R.color.grey_e0));

            StateListDrawable selectionStateListDrawable = new StateListDrawable();
            selectionStateListDrawable.addState(new int[] { RES_ID_STATE_SELECTED }, selectionColor);
            selectionStateListDrawable.addState(StateSet.WILD_CARD, null);

            super.setSelectionModeBackgroundDrawable(selectionStateListDrawable);
        }

        @Override
        public void setSelectionModeStateListAnimator(StateListAnimator selectionModeStateListAnimator) {
            // Passing null turns off any state animation for the row in selection mode.
            super.setSelectionModeStateListAnimator(null);
        }


        @Override
        public void onClick(View view) {
            // The row's current position, which stays right when a row above it is removed.
            int position = getAdapterPosition();
            // tapSelection reports whether the tap was taken as a selection toggle; if it was not,
            // the row's record goes to the listener as a plain click.
            if (!multiSelector.tapSelection(this)) {
                listener.itemClicked(data.get(position));
            } else {
                listener.showActions();
                // Reapplies checkbox visibility and checked state for this row, then the count is
                // reported and the checkbox is set again from the selector.
                handleSelectionUI(this, position);
                listener.itemSelected(multiSelector.getSelectedPositions().size());
                checkbox.setChecked(multiSelector.isSelected(position, 0));
            }

            // Runs after both branches, so the listener also gets endSelectMode on a plain click
            // while nothing is selected and must tolerate that call.
            if (multiSelector.getSelectedPositions().size() == 0) {
                listener.endSelectMode();
            }
        }

        /**
         * In select mode a long press acts like a tap; otherwise it selects this row, starts
         * select mode and reports the count. Returning true consumes the event, so onClick does
         * not fire as well.
         */
        @Override
        public boolean onLongClick(View view) {
            if (multiSelector.isSelectable()) {
                onClick(view);
            } else {
                multiSelector.setSelected(this, true);
                listener.startSelectMode();
                listener.itemSelected(multiSelector.getSelectedPositions().size());
            }
            return true;
        }

    }
}
