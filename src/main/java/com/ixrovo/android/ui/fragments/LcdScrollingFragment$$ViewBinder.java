/*
 * Binds the scrolling fragment's two views on top of its base fragment's bindings. bind looks up
 * the measurement container and the progress bar by id and stores them in the target's fields, and
 * unbind nulls those same fields.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class LcdScrollingFragment$$ViewBinder<T extends LcdScrollingFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.grp_meas_container, "field 'grpMeasurementContainer'");
    target.grpMeasurementContainer = finder.castView(view, R.id.grp_meas_container, "field 'grpMeasurementContainer'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.grpMeasurementContainer = null;
    target.progressBar = null;
  }
}
