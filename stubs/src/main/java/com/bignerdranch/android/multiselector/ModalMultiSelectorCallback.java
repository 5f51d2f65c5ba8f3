/*
 * Stand-in for ModalMultiSelectorCallback of the recyclerview-multiselect library
 * (com.bignerdranch.android.multiselector), which no registry here serves. Written from
 * DataFilesFragment: an abstract support ActionMode.Callback made with a MultiSelector and passed
 * to startSupportActionMode. Opening the action mode turns on selection mode; closing it clears
 * the selections and turns selection mode off. The app overrides all four callbacks itself.
 */
package com.bignerdranch.android.multiselector;

import android.support.v7.view.ActionMode;
import android.view.Menu;

public abstract class ModalMultiSelectorCallback implements ActionMode.Callback {

    private final MultiSelector multiSelector;

    public ModalMultiSelectorCallback(MultiSelector multiSelector) {
        this.multiSelector = multiSelector;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        multiSelector.setSelectable(true);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        multiSelector.clearSelections();
        multiSelector.setSelectable(false);
    }
}
