/*
 * Binds the K-factor fragment's three view fields by resource id and clears them again on unbind.
 * The K-factor field's view also gets a click listener that forwards taps to onKFactorClicked. In
 * both bind and unbind, the base binder runs first.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

public class KFactorFragment$$ViewBinder<T extends com.ixrovo.android.ui.fragments.KFactorFragment> extends com.ixrovo.android.ui.fragments.BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.edit_k_factor, "field 'editKFactor' and method 'onKFactorClicked'");
    target.editKFactor = finder.castView(view, R.id.edit_k_factor, "field 'editKFactor'");
    // The debouncing listener ignores clicks that arrive right after one it has just handled, so a
    // quick double tap calls onKFactorClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onKFactorClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = (android.view.View) view;
    view = finder.findRequiredView(source, R.id.grp_container, "field 'grpContainer'");
    target.grpContainer = (android.view.View) view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // These lines clear exactly the three fields assigned in bind.
    target.editKFactor = null;
    target.progressBar = null;
    target.grpContainer = null;
  }
}
