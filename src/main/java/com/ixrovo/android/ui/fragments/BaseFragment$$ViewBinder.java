/*
 * Copies the optional grp_container view from a bound view tree into a BaseFragment's grpContainer
 * field, and clears that field again on unbind.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class BaseFragment$$ViewBinder<T extends com.ixrovo.android.ui.fragments.BaseFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This is an optional lookup, so a layout without grp_container leaves the field null instead
    // of failing the bind.
    view = finder.findOptionalView(source, R.id.grp_container, null);
    target.grpContainer = finder.castView(view, R.id.grp_container, "field 'grpContainer'");
  }

  @Override
  public void unbind(T target) {
    target.grpContainer = null;
  }
}
