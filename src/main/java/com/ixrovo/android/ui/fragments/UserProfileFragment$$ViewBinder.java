/*
 * Attaches each view field of UserProfileFragment to its view in the layout, and detaches them
 * again. The base binder handles the inherited fields first, and then each id is looked up in the
 * source with findRequiredView. castView converts a view to the field's declared type. unbind
 * nulls every field, so the fragment keeps no view references once its view is gone.
 */
package com.ixrovo.android.ui.fragments;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.ui.views.LabelledSpinner;

public class UserProfileFragment$$ViewBinder<T extends com.ixrovo.android.ui.fragments.UserProfileFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Fields declared in BaseFragment are bound first, so this method only handles the fields
    // UserProfileFragment adds.
    super.bind(finder, target, source);

    View view;
    // The description string goes into the failure message that ButterKnife throws when the layout
    // has no view with this id, so a missing id fails at bind time rather than later.
    view = finder.findRequiredView(source, R.id.grp_license, "field 'grpLicense'");
    target.grpLicense = finder.castView(view, R.id.grp_license, "field 'grpLicense'");
    view = finder.findRequiredView(source, R.id.txt_exp_date, "field 'txtExpDate'");
    target.txtExpDate = finder.castView(view, R.id.txt_exp_date, "field 'txtExpDate'");
    view = finder.findRequiredView(source, R.id.grp_first_name, "field 'grpFirstName'");
    target.grpFirstName = finder.castView(view, R.id.grp_first_name, "field 'grpFirstName'");
    view = finder.findRequiredView(source, R.id.grp_last_name, "field 'grpLastName'");
    target.grpLastName = finder.castView(view, R.id.grp_last_name, "field 'grpLastName'");
    view = finder.findRequiredView(source, R.id.grp_email, "field 'grpEmail'");
    target.grpEmail = finder.castView(view, R.id.grp_email, "field 'grpEmail'");
    view = finder.findRequiredView(source, R.id.spn_role, "field 'spnRole'");
    target.spnRole = finder.castView(view, R.id.spn_role, "field 'spnRole'");
    view = finder.findRequiredView(source, R.id.grp_business_name, "field 'grpBusinessName'");
    target.grpBusinessName = finder.castView(view, R.id.grp_business_name, "field 'grpBusinessName'");
    view = finder.findRequiredView(source, R.id.grp_phone_number, "field 'grpPhoneNumber'");
    target.grpPhoneNumber = finder.castView(view, R.id.grp_phone_number, "field 'grpPhoneNumber'");
    view = finder.findRequiredView(source, R.id.btn_change_password, "field 'btnChangePassword'");
    // No cast is needed because btnChangePassword is declared as a plain View; progressBar below
    // works the same way.
    target.btnChangePassword = view;
    view = finder.findRequiredView(source, R.id.txt_error, "field 'txtError'");
    target.txtError = finder.castView(view, R.id.txt_error, "field 'txtError'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = view;
  }

  @Override public void unbind(T target) {
    // The superclass clears the inherited fields, and the lines below clear the ones this class
    // bound.
    super.unbind(target);

    target.grpLicense = null;
    target.txtExpDate = null;
    target.grpFirstName = null;
    target.grpLastName = null;
    target.grpEmail = null;
    target.spnRole = null;
    target.grpBusinessName = null;
    target.grpPhoneNumber = null;
    target.btnChangePassword = null;
    target.txtError = null;
    target.progressBar = null;
  }
}
