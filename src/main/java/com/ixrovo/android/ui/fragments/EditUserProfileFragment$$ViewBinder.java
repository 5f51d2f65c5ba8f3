/*
 * Wires the edit-profile fragment's fields to views found in a source, and clears them again. In
 * bind, the base binder runs first. Then each field's view is looked up by resource id as a
 * required view and cast to the field's type. In unbind, the base step runs and then every field
 * assigned here is set back to null.
 */
package com.ixrovo.android.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.ixrovo.android.R;

public class EditUserProfileFragment$$ViewBinder<T extends com.ixrovo.android.ui.fragments.EditUserProfileFragment> extends com.ixrovo.android.ui.fragments.BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // The third argument names the field being bound, so the finder can report which binding a
    // failed lookup belongs to.
    view = finder.findRequiredView(source, R.id.grp_first_name, "field 'grpFirstName'");
    target.grpFirstName = finder.castView(view, R.id.grp_first_name, "field 'grpFirstName'");
    view = finder.findRequiredView(source, R.id.grp_last_name, "field 'grpLastName'");
    target.grpLastName = finder.castView(view, R.id.grp_last_name, "field 'grpLastName'");
    view = finder.findRequiredView(source, R.id.spn_role, "field 'spnRole'");
    target.spnRole = finder.castView(view, R.id.spn_role, "field 'spnRole'");
    view = finder.findRequiredView(source, R.id.grp_business_name, "field 'grpBusinessName'");
    target.grpBusinessName = finder.castView(view, R.id.grp_business_name, "field 'grpBusinessName'");
    view = finder.findRequiredView(source, R.id.grp_phone_number, "field 'grpPhoneNumber'");
    target.grpPhoneNumber = finder.castView(view, R.id.grp_phone_number, "field 'grpPhoneNumber'");
    view = finder.findRequiredView(source, R.id.btn_save, "field 'btnSave'");
    target.btnSave = finder.castView(view, R.id.btn_save, "field 'btnSave'");
    // progressBar is declared as a plain View, so a direct cast is enough here instead of
    // castView.
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = (android.view.View) view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // These assignments mirror bind one for one; a field bound above but left out here would keep
    // its view after unbind.
    target.grpFirstName = null;
    target.grpLastName = null;
    target.spnRole = null;
    target.grpBusinessName = null;
    target.grpPhoneNumber = null;
    target.btnSave = null;
    target.progressBar = null;
  }
}
