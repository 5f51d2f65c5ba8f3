/*
 * Wires the fragment's radio holder and progress bar fields to their views by id after the base
 * class binds its own fields, and clears both on unbind.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class PrimaryMeasurementFragment$$ViewBinder<T extends PrimaryMeasurementFragment> extends BaseFragment$$ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        // The required lookup fails when the id is missing from the layout, and the quoted field
        // name is used in that failure message.
        view = finder.findRequiredView(source, R.id.grp_radio_holder, "field 'grpRadioHolder'");
        target.grpRadioHolder = (ViewGroup) finder.castView(view, R.id.grp_radio_holder, "field 'grpRadioHolder'");
        view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
        target.progressBar = view;
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);

        target.grpRadioHolder = null;
        target.progressBar = null;
    }
}
