/*
 * Binds the login screen's email and password input layouts, its login, forgot-password and
 * create-account buttons and its progress bar to views found by id, after the base binder runs. On
 * unbind, all six fields are set back to null.
 */
package com.ixrovo.android.ui;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

// Generated code from Butter Knife. Do not modify!
public class LoginActivity$$ViewBinder<T extends LoginActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.grp_email, "field 'grpEmail'");
    // castView converts the found view to TextInputLayout, the declared type of grpEmail and
    // grpPassword.
    target.grpEmail = finder.castView(view, R.id.grp_email, "field 'grpEmail'");
    view = finder.findRequiredView(source, R.id.grp_password, "field 'grpPassword'");
    target.grpPassword = finder.castView(view, R.id.grp_password, "field 'grpPassword'");
    view = finder.findRequiredView(source, R.id.btn_login, "field 'btnLogin'");
    target.btnLogin = view;
    view = finder.findRequiredView(source, R.id.btn_forgot_password, "field 'btnForgotPassword'");
    target.btnForgotPassword = view;
    // The btn_send_email view is stored in the btnCreateAccount field; the quoted field name is
    // what appears if the view is missing.
    view = finder.findRequiredView(source, R.id.btn_send_email, "field 'btnCreateAccount'");
    target.btnCreateAccount = view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.grpEmail = null;
    target.grpPassword = null;
    target.btnLogin = null;
    target.btnForgotPassword = null;
    target.btnCreateAccount = null;
    target.progressBar = null;
  }
}
