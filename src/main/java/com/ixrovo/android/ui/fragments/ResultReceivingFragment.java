/*
 * A fragment with layout id 0 and empty view, listener and activity-result hooks, so any result
 * delivered here is dropped.
 */
package com.ixrovo.android.ui.fragments;

import android.content.Intent;

public class ResultReceivingFragment extends BaseFragment {
    @Override
    public int getLayoutResId() {
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
