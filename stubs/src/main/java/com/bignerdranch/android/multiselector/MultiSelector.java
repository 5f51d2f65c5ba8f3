/*
 * Stand-in for MultiSelector of the recyclerview-multiselect library
 * (com.bignerdranch.android.multiselector), which no registry here serves. Written from the app's
 * adapters (TestIdAdapter, PhotoGridAdapter) and DataFilesFragment: selections are kept by adapter
 * position (the id argument is always 0 there and is not used), selection mode is switched with
 * setSelectable, a tap toggles a row only while selectable, and getSelectedPositions returns a
 * copy the caller may keep after clearSelections. Every SwappingHolder made with this selector is
 * told when the mode or its row's selection changes.
 */
package com.bignerdranch.android.multiselector;

import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class MultiSelector {

    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    private final List<WeakReference<SwappingHolder>> holders = new ArrayList<>();
    private boolean selectable;

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        refreshAllHolders();
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isSelected(int position, long id) {
        return selectedPositions.contains(position);
    }

    public void setSelected(int position, long id, boolean isSelected) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (isSelected) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
        refreshAllHolders();
    }

    public void setSelected(SwappingHolder holder, boolean isSelected) {
        setSelected(holder.getAdapterPosition(), holder.getItemId(), isSelected);
    }

    /**
     * Toggles the holder's row and returns true in selection mode; does nothing and returns false
     * otherwise.
     */
    public boolean tapSelection(SwappingHolder holder) {
        if (!selectable) {
            return false;
        }
        int position = holder.getAdapterPosition();
        setSelected(position, holder.getItemId(), !isSelected(position, holder.getItemId()));
        return true;
    }

    public void clearSelections() {
        selectedPositions.clear();
        refreshAllHolders();
    }

    /**
     * Ascending positions, in a new list.
     */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    void addHolder(SwappingHolder holder) {
        holders.add(new WeakReference<>(holder));
    }

    /**
     * Sets the mode and the activated state of one holder from its current adapter position.
     */
    void refreshHolder(SwappingHolder holder) {
        int position = holder.getAdapterPosition();
        holder.setSelectable(selectable);
        holder.itemView.setActivated(position != RecyclerView.NO_POSITION
                && isSelected(position, holder.getItemId()));
    }

    private void refreshAllHolders() {
        Iterator<WeakReference<SwappingHolder>> iterator = holders.iterator();
        while (iterator.hasNext()) {
            SwappingHolder holder = iterator.next().get();
            if (holder == null) {
                iterator.remove();
            } else {
                refreshHolder(holder);
            }
        }
    }
}
