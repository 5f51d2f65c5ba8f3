/*
 * Shows the two duct-traverse workflow buttons and gates them on the active license. onResume
 * styles them by the license's duct-traverse flag, using faded icons with grey text when it is off
 * and normal icons with black text when it is on. Each click checks the license again, so a greyed
 * button still responds. The tap then starts the rectangular or circular setup activity, or shows
 * a license error bar instead.
 */
package com.ixrovo.android.ui.fragments;

import android.content.Intent;
import android.widget.Button;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.ui.CircularDuctTraverseSetupActivity;
import com.ixrovo.android.ui.RectangularDuctTraverseSetupActivity;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.DrawableUtils;
import com.ixrovo.android.utils.UserPrefs;

public class WorkflowsFragment extends BaseFragment {
    @Bind(R.id.btn_duct_rectangular) Button btnDuctRectangular;
    @Bind(R.id.btn_duct_circular) Button btnDuctCircular;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_workflows;
    }

    @Override
    protected void initFields() {
        super.initFields();

    }

    @Override
    protected void initViews() {


    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so a license change made while the user was away shows up when
        // they return.
        if (!UserPrefs.getActiveLicense(getActivity()).getHasDuctTraverse()) {


            // The drawable goes in the top slot, so the icon sits above the button text;
            // DrawableUtils supplies a low-alpha copy to mark the workflow as unavailable.
            btnDuctRectangular.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getLowAlphaImage(R.drawable.ducttrav_rect, getActivity()), null, null);
            btnDuctCircular.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getLowAlphaImage(R.drawable.ducttrav_circ, getActivity()), null, null);
            btnDuctRectangular.setTextColor(getResources().getColor(R.color.grey_b3));
            btnDuctCircular.setTextColor(getResources().getColor(R.color.grey_b3));


        }
        else {

            // Both branches set both buttons, so moving from an unlicensed to a licensed state
            // restores the full icons and black text.
            btnDuctRectangular.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ducttrav_rect), null, null);
            btnDuctCircular.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ducttrav_circ), null, null);
            btnDuctRectangular.setTextColor(getResources().getColor(R.color.black));
            btnDuctCircular.setTextColor(getResources().getColor(R.color.black));

        }

    }

    @OnClick(R.id.btn_duct_rectangular)
    public void onRectangleDuctTraverseClicked() {
        // The license is read at click time rather than inferred from the button's styling.
        if (UserPrefs.getActiveLicense(getActivity()).getHasDuctTraverse()) {
            startActivity(new Intent(getContext(), RectangularDuctTraverseSetupActivity.class));
        } else {
            showLicenseError();
        }
    }

    @OnClick(R.id.btn_duct_circular)
    public void onCircleDuctTraverseClicked() {
        // Same gate as the rectangular button, with the circular setup activity as its
        // destination.
        if (UserPrefs.getActiveLicense(getActivity()).getHasDuctTraverse()) {
            startActivity(new Intent(getContext(), CircularDuctTraverseSetupActivity.class));
        } else {
            showLicenseError();
        }
    }

    // Show error message bar View
    public void showLicenseError() {
        // grpContainer comes from BaseFragment and is where AlertUtils shows the error message.
        AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
    }


}
