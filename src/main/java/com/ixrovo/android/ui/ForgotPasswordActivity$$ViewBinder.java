/*
 * Binds the forgot-password screen's views to ForgotPasswordActivity's fields and wires the back
 * image to onBackClicked. bind looks up each required view by id and casts it to its field's type,
 * and unbind clears those fields again.
 */
package com.ixrovo.android.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;

public class ForgotPasswordActivity$$ViewBinder<T extends ForgotPasswordActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The parent binding runs first, then this class's own views.
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails at bind time if the layout lacks this id, and castView fails if the
    // view's type does not match the field.
    view = finder.findRequiredView(source, R.id.grp_email, "field 'grpEmail'");
    target.grpEmail = finder.castView(view, R.id.grp_email, "field 'grpEmail'");
    view = finder.findRequiredView(source, R.id.txt_reset_password_success, "field 'tvResetPasswordSuccess'");
    target.tvResetPasswordSuccess = finder.castView(view, R.id.txt_reset_password_success, "field 'tvResetPasswordSuccess'");
    view = finder.findRequiredView(source, R.id.btn_send_email, "field 'btnSend'");
    target.btnSend = finder.castView(view, R.id.btn_send_email, "field 'btnSend'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    // There is no castView here because the field is declared as a plain View, so the found view
    // is assigned as it is.
    target.progressBar = view;
    view = finder.findRequiredView(source, R.id.img_back, "method 'onBackClicked'");
    // ButterKnife's debouncing listener drops rapid repeated clicks, and doClick forwards to the
    // activity's back handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Only the four fields are cleared; the back image keeps its click listener.
    target.grpEmail = null;
    target.tvResetPasswordSuccess = null;
    target.btnSend = null;
    target.progressBar = null;
  }
}
