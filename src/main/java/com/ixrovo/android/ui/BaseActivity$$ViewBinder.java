/*
 * Butter Knife view binder for BaseActivity: bind finds the required grp_container view in the
 * source and casts it into target.grpContainer, and unbind sets that field back to null.
 */
package com.ixrovo.android.ui;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

// Generated code from Butter Knife. Do not modify!
public class BaseActivity$$ViewBinder<T extends BaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.grp_container, "field 'grpContainer'");
    target.grpContainer = finder.castView(view, R.id.grp_container, "field 'grpContainer'");
  }

  @Override public void unbind(T target) {
    target.grpContainer = null;
  }
}
