/*
 * Wraps another RecyclerView adapter and inserts title header rows between its items. Positions
 * seen by the RecyclerView are sectioned positions: setSections records each header at its base
 * position plus the number of headers before it, and sectionedPositionToPosition maps an item back
 * by subtracting the headers at or before it. View type 0 marks a header, and base view types are
 * shifted up by one going out and down by one in onCreateViewHolder. An observer on the base
 * adapter forwards its changes and updates isValid, which empties the whole list while the base
 * has no items.
 */
package com.ixrovo.android.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = 0;
    private final Context context;

    /**
     * False while the base adapter has no items, so headers are not shown without content.
     */
    private boolean isValid = true;
    private int sectionResourceId;
    private int titleResourceId;
    private RecyclerView.Adapter baseAdapter;
    /**
     * Keyed by sectioned position; setSections appends the keys in ascending order.
     */
    private SparseArray<Section> sections = new SparseArray<>();


    public SectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView.Adapter baseAdapter) {
        this.sectionResourceId = sectionResourceId;
        this.titleResourceId = textResourceId;
        this.baseAdapter = baseAdapter;
        this.context = context;
        this.baseAdapter.registerAdapterDataObserver(getAdapterDataObserver(baseAdapter));
    }

    @NonNull
    private RecyclerView.AdapterDataObserver getAdapterDataObserver(final RecyclerView.Adapter baseAdapter) {
        return new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                isValid = baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                isValid = baseAdapter.getItemCount() > 0;
                // With headers, base positions differ from shown positions, so a full refresh is
                // sent instead of the range; without headers the range is forwarded unchanged, as
                // in the two callbacks below.
                if (sections.size() > 0) {
                    notifyDataSetChanged();
                    return;
                }
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                isValid = baseAdapter.getItemCount() > 0;
                if (sections.size() > 0) {
                    notifyDataSetChanged();
                    return;
                }
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                isValid = baseAdapter.getItemCount() > 0;
                if (sections.size() > 0) {
                    notifyDataSetChanged();
                    return;
                }
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        RecyclerView.ViewHolder holder;
        if (typeView == SECTION_TYPE) {
            View view = LayoutInflater.from(context)
                    .inflate(sectionResourceId, parent, false);
            holder = new SectionViewHolder(view, titleResourceId);
        } else {
            // Undoes the +1 shift from getItemViewType so the base adapter sees its own view type.
            holder = baseAdapter.onCreateViewHolder(parent, typeView - 1);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
        // The cast holds because getItemViewType returns SECTION_TYPE for exactly the header
        // positions, which onCreateViewHolder builds as SectionViewHolder.
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) sectionViewHolder).title.setText(sections.get(position).title);
        } else {
            baseAdapter.onBindViewHolder(sectionViewHolder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }


    /**
     * Sorts the caller's array in place by firstPosition. Example: firstPositions 0 and 3 become
     * sectioned positions 0 and 4; two sections both at 3 get 3 and 4, so duplicates still give
     * distinct header rows.
     */
    public void setSections(Section[] sections) {
        this.sections.clear();

        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            this.sections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * Returns NO_POSITION for a header. Example with headers at 0 and 4: position 5 passes both
     * headers, offset -2, giving 3; position 2 passes only the first, giving 1.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    private boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by the header's index; item ids come from
        // the base adapter.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : baseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // Counts base items plus headers, or 0 while isValid is false.
        return (isValid ? baseAdapter.getItemCount() + sections.size() : 0);
    }
}
