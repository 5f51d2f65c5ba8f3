/*
 * Binds ChangePasswordFragment's views from a view tree after the base binder has set
 * grpContainer, and clears them in unbind after the base clears its own field. Every lookup here
 * is required, so a layout missing any of these five ids makes binding fail instead of leaving a
 * field null.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class ChangePasswordFragment$$ViewBinder<T extends com.ixrovo.android.ui.fragments.ChangePasswordFragment> extends BaseFragment$$ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.grp_current_password, "field 'grpCurrentPassword'");
    target.grpCurrentPassword = finder.castView(view, R.id.grp_current_password, "field 'grpCurrentPassword'");
    view = finder.findRequiredView(source, R.id.grp_new_password, "field 'grpNewPassword'");
    target.grpNewPassword = finder.castView(view, R.id.grp_new_password, "field 'grpNewPassword'");
    view = finder.findRequiredView(source, R.id.grp_confirm_new_password, "field 'grpConfirmNewPassword'");
    target.grpConfirmNewPassword = finder.castView(view, R.id.grp_confirm_new_password, "field 'grpConfirmNewPassword'");
    view = finder.findRequiredView(source, R.id.btn_save, "field 'btnSave'");
    // btnSave and progressBar are declared as plain View, so no cast is needed.
    target.btnSave = view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);

    target.grpCurrentPassword = null;
    target.grpNewPassword = null;
    target.grpConfirmNewPassword = null;
    target.btnSave = null;
    target.progressBar = null;
  }
}
