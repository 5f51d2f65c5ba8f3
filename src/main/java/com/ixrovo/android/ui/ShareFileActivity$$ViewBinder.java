/*
 * Binds the activity's two view-group fields to the views with matching layout ids found in the
 * source, and nulls both fields on unbind.
 */
package com.ixrovo.android.ui;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class ShareFileActivity$$ViewBinder<T extends ShareFileActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent; the quoted field name goes into that error
    // message.
    view = finder.findRequiredView(source, R.id.grp_app_wrapper, "field 'grpAppWrapper'");
    target.grpAppWrapper = finder.castView(view, R.id.grp_app_wrapper, "field 'grpAppWrapper'");
    view = finder.findRequiredView(source, R.id.grp_container, "field 'grpContainer'");
    target.grpContainer = finder.castView(view, R.id.grp_container, "field 'grpContainer'");
  }

  @Override public void unbind(T target) {
    target.grpAppWrapper = null;
    target.grpContainer = null;
  }
}
