package com.ixrovo.android.ui.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager for lists whose adapter is refreshed with notifyDataSetChanged on
 * every probe update. Predictive item animations are turned off, because they need stable item
 * positions between layout passes, which such a list does not keep.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
