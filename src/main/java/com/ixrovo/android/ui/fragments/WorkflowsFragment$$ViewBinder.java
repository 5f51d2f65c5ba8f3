/*
 * Attaches WorkflowsFragment's two duct-traverse buttons after the base binder runs. Each button
 * also gets a DebouncingOnClickListener that calls the matching fragment method, which suppresses
 * rapid repeat taps. unbind nulls both fields.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

public class WorkflowsFragment$$ViewBinder<T extends com.ixrovo.android.ui.fragments.WorkflowsFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.btn_duct_rectangular, "field 'btnDuctRectangular' and method 'onRectangleDuctTraverseClicked'");
    target.btnDuctRectangular = finder.castView(view, R.id.btn_duct_rectangular, "field 'btnDuctRectangular'");
    // The listener captures the final target, so a tap calls the method on the same fragment
    // instance that was bound.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onRectangleDuctTraverseClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_duct_circular, "field 'btnDuctCircular' and method 'onCircleDuctTraverseClicked'");
    target.btnDuctCircular = finder.castView(view, R.id.btn_duct_circular, "field 'btnDuctCircular'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onCircleDuctTraverseClicked();
        }
      });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Only the fields are cleared here; the click listeners stay attached to the views themselves.
    target.btnDuctRectangular = null;
    target.btnDuctCircular = null;
  }
}
