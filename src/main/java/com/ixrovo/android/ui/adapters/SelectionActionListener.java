/*
 * Callbacks a list adapter uses to report selection mode start and end, selected counts, plain
 * item clicks and requests to show actions.
 */
package com.ixrovo.android.ui.adapters;

import com.ixrovo.android.ui.screenModels.ScreenTestId;

public interface SelectionActionListener {
    void startSelectMode();

    void endSelectMode();

    void itemSelected(int count);

    void itemClicked(ScreenTestId testIdClicked);

    void showActions();
}
