/*
 * Fills the holder's grpTest and txtTestName fields with the views found by id in the item view,
 * throwing if either is missing. unbind sets both fields to null so the holder stops referencing
 * the views.
 */
package com.ixrovo.android.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class AvailableTestsAdapter$AvailableTestViewHolder$$ViewBinder<T extends AvailableTestsAdapter.AvailableTestViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grp_test, "field 'grpTest'");
    // castView converts the found view to the field's declared type.
    target.grpTest = finder.castView(view, R.id.grp_test, "field 'grpTest'");
    view = finder.findRequiredView(source, R.id.txt_test_name, "field 'txtTestName'");
    target.txtTestName = finder.castView(view, R.id.txt_test_name, "field 'txtTestName'");
  }

  @Override
  public void unbind(T target) {
    target.grpTest = null;
    target.txtTestName = null;
  }
}
