/*
 * Binds the settings screen's measurements container and progress bar to views looked up by id in
 * the source after the base binder has bound its own fields, and clears both fields again on
 * unbind.
 */
package com.ixrovo.android.ui;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

// Generated code from Butter Knife. Do not modify!
public class GraphSettingsActivity$$ViewBinder<T extends GraphSettingsActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView throws when no view with this id exists, naming the quoted field in the
    // message; castView converts the match to the field's ViewGroup type.
    view = finder.findRequiredView(source, R.id.grp_measurements_container, "field 'grpMeasurementsContainer'");
    target.grpMeasurementsContainer = finder.castView(view, R.id.grp_measurements_container, "field 'grpMeasurementsContainer'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.grpMeasurementsContainer = null;
    target.progressBar = null;
  }
}
