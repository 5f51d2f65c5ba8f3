/*
 * Links a CreateAccountFragment to its layout with ButterKnife. bind looks up each required view
 * by id and stores it in the fragment field of the same name. It also connects a click listener on
 * the back image to the fragment's onBackClicked. unbind clears those fields again. Both methods
 * call the BaseFragment binder first, so the fields the base class declares are handled in the
 * same pass.
 */
package com.ixrovo.android.ui.fragments;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ixrovo.android.R;
import com.ixrovo.android.ui.views.LabelledSpinner;

/**
 * The type bound T lets this binder serve CreateAccountFragment and any subclass of it.
 */
public class CreateAccountFragment$$ViewBinder<T extends CreateAccountFragment> extends BaseFragment$$ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // The base binder runs first, so the fields inherited from BaseFragment are bound before
        // the form fields.
        super.bind(finder, target, source);

        View view;
        // findRequiredView fails with an error naming the quoted field when the id is missing from
        // the layout, so a renamed or removed view is caught at bind time. castView then casts the
        // view to the field's declared type.
        view = finder.findRequiredView(source, R.id.grp_first_name, "field 'grpFirstName'");
        target.grpFirstName = finder.castView(view, R.id.grp_first_name, "field 'grpFirstName'");
        view = finder.findRequiredView(source, R.id.grp_last_name, "field 'grpLastName'");
        target.grpLastName = finder.castView(view, R.id.grp_last_name, "field 'grpLastName'");
        view = finder.findRequiredView(source, R.id.grp_email, "field 'grpEmail'");
        target.grpEmail = finder.castView(view, R.id.grp_email, "field 'grpEmail'");
        view = finder.findRequiredView(source, R.id.grp_confirm_email, "field 'grpConfirmEmail'");
        target.grpConfirmEmail = finder.castView(view, R.id.grp_confirm_email, "field 'grpConfirmEmail'");
        view = finder.findRequiredView(source, R.id.grp_password, "field 'grpPassword'");
        target.grpPassword = finder.castView(view, R.id.grp_password, "field 'grpPassword'");
        view = finder.findRequiredView(source, R.id.grp_confirm_password, "field 'grpConfirmPassword'");
        target.grpConfirmPassword = finder.castView(view, R.id.grp_confirm_password, "field 'grpConfirmPassword'");
        view = finder.findRequiredView(source, R.id.spn_role, "field 'spnRole'");
        target.spnRole = finder.castView(view, R.id.spn_role, "field 'spnRole'");
        view = finder.findRequiredView(source, R.id.grp_business_name, "field 'grpBusinessName'");
        target.grpBusinessName = finder.castView(view, R.id.grp_business_name, "field 'grpBusinessName'");
        view = finder.findRequiredView(source, R.id.grp_phone_number, "field 'grpPhoneNumber'");
        target.grpPhoneNumber = finder.castView(view, R.id.grp_phone_number, "field 'grpPhoneNumber'");
        view = finder.findRequiredView(source, R.id.btn_create_account, "field 'btnCreateAccount'");
        target.btnCreateAccount = finder.castView(view, R.id.btn_create_account, "field 'btnCreateAccount'");
        view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
        // progressBar is declared as a plain View, so it is stored without a cast.
        target.progressBar = view;
        view = finder.findRequiredView(source, R.id.img_back, "method 'onBackClicked'");
        // The debouncing listener ignores repeated taps that arrive before it re-enables itself,
        // so one burst of taps triggers a single back action.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(
                    View p0
            ) {
                target.onBackClicked();
            }
        });
    }

    @Override public void unbind(T target) {
        // Only the fields are cleared, so the fragment no longer holds views from a destroyed
        // layout; the back image keeps its click listener.
        super.unbind(target);

        target.grpFirstName = null;
        target.grpLastName = null;
        target.grpEmail = null;
        target.grpConfirmEmail = null;
        target.grpPassword = null;
        target.grpConfirmPassword = null;
        target.spnRole = null;
        target.grpBusinessName = null;
        target.grpPhoneNumber = null;
        target.btnCreateAccount = null;
        target.progressBar = null;
    }
}
