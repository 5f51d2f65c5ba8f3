/*
 * Screen for changing the user's password. It reads the current, new and confirmation passwords
 * from three input layouts, checks them, and sends the change through Wrapper's changePassword
 * with a callback. While the request runs, the save button is disabled and a progress bar is
 * shown. On success it shows a confirmation and asks the host activity, through the Listener
 * interface, to end editing; on any failure it shows an error dialog and restores the button and
 * progress bar.
 */
package com.ixrovo.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import butterknife.Bind;

import com.ixrovo.android.R;
import com.ixrovo.android.utils.AllowedCharactersFilter;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.UserProfileValidator;
import com.ixrovo.android.utils.ValidationException;
import com.ixrovo.android.webservices.Wrapper;

public class ChangePasswordFragment extends BaseFragment {
    public static final String TAG = "ChangePasswordFragment";
    @Bind(R.id.grp_current_password)
    TextInputLayout grpCurrentPassword;
    @Bind(R.id.grp_new_password)
    TextInputLayout grpNewPassword;
    @Bind(R.id.grp_confirm_new_password)
    TextInputLayout grpConfirmNewPassword;
    @Bind(R.id.btn_save)
    View btnSave;
    @Bind(R.id.progress_bar)
    View progressBar;
    /**
     * Set only when the host activity implements Listener, otherwise it stays null.
     */
    private Listener fragmentListener;

    public interface Listener {
        void cancelEdit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Listener) {
            fragmentListener = (Listener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is where the edit action is hidden.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.change_password);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_edit).setVisible(false);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_change_password;
    }

    @Override
    protected void initFields() {
        super.initFields();
    }

    @Override
    protected void initViews() {
        // Both new-password fields share one filter array so they accept the same characters; the
        // current-password field gets no filter.
        InputFilter[] newPasswordFilter = new InputFilter[]{
                new AllowedCharactersFilter(false)
        };
        grpNewPassword.getEditText().setFilters(newPasswordFilter);
        grpConfirmNewPassword.getEditText().setFilters(newPasswordFilter);
    }

    @Override
    protected void initListeners() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlert();
                String oldPassword = grpCurrentPassword.getEditText().getText().toString();
                String newPassword = grpNewPassword.getEditText().getText().toString();
                String confirmNewPassword = grpConfirmNewPassword.getEditText().getText().toString();
                // An empty current password is rejected before the new passwords are validated, so
                // only one error shows at a time.
                if (oldPassword.length() < 1) {
                    showErrorInLine(getString(R.string.current_password_required));
                } else {
                    // When this returns false, isValidPassword has already shown the error, so
                    // nothing more happens.
                    if (isValidPassword(newPassword, confirmNewPassword)) {
                        // Disabling the button blocks a second request while one is pending;
                        // showSuccess and showErrorInLine enable it again.
                        btnSave.setEnabled(false);
                        progressBar.setVisibility(View.VISIBLE);
                        Wrapper.getInstance(getContext()).changePassword(oldPassword, newPassword, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void data) {
                                // A user who has already left the screen needs neither the
                                // message nor the way back.
                                if (!isAdded()) {
                                    return;
                                }
                                showSuccess();
                                progressBar.setVisibility(View.GONE);
                                fragmentListener.cancelEdit();
                            }

                            @Override
                            public void onError(String error) {
                                progressBar.setVisibility(View.GONE);
                                // Besides showing the dialog, showErrorInLine hides the progress
                                // bar again and re-enables the save button.
                                showErrorInLine(error);
                            }
                        });
                    }
                }
            }
        });
    }

    private boolean isValidPassword(String newPassword, String confirmNewPassword) {
        boolean isValidPassword = false;
        try {
            // Returns true when the passwords are valid. A ValidationException carries a string
            // resource id whose text is shown, and the result then stays false.
            isValidPassword = UserProfileValidator.isValidPassword(newPassword, confirmNewPassword);
        } catch (ValidationException e) {
            showErrorInLine(getString(e.getErrorMessageResource()));
        }
        return isValidPassword;
    }

    private void showSuccess() {
        showSuccess(getString(R.string.password_updated));
        btnSave.setEnabled(true);
    }

    /**
     * Shows the error in a dialog and resets the button and progress bar, so every failure path
     * leaves the form ready for another try.
     */
    private void showErrorInLine(String error) {
        showErrorDialog(error);
        btnSave.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }
}
