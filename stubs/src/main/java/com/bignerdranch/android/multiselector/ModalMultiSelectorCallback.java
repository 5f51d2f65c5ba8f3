/*
 * Stand-in for ModalMultiSelectorCallback of the recyclerview-multiselect library
 * (com.bignerdranch.android.multiselector), which no registry here serves. Written from
 * DataFilesFragment: an abstract support ActionMode.Callback made with a MultiSelector and passed
 * to startSupportActionMode. The app overrides all four callbacks and switches selection mode on
 * and off itself (startSelectMode, endSelectMode), so nothing else is needed here.
 */
package com.bignerdranch.android.multiselector;

import android.support.v7.view.ActionMode;

public abstract class ModalMultiSelectorCallback implements ActionMode.Callback {

    public ModalMultiSelectorCallback(MultiSelector multiSelector) {
    }
}
