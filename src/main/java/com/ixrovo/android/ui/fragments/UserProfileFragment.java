/*
 * Shows the logged-in user's profile as a read-only form. On each resume it hides the fields,
 * shows the progress bar and requests the profile from the web service. On success it fills the
 * text fields, then loads roles from the local database, falling back to the web service when that
 * table is empty. It then selects the user's role in the spinner and only then reveals the fields.
 * Errors appear inline in txtError, and the edit menu item and change-password button hand off to
 * the host activity through Listener.
 */
package com.ixrovo.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;

import com.ixrovo.android.R;
import com.ixrovo.android.data.databaseAdapters.RoleDatabaseAdapter;
import com.ixrovo.android.models.Role;
import com.ixrovo.android.models.User;
import com.ixrovo.android.ui.adapters.RolesAdapter;
import com.ixrovo.android.ui.views.LabelledSpinner;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.LocaleFormatUtils;
import com.ixrovo.android.utils.UserPrefs;
import com.ixrovo.android.webservices.Wrapper;
import com.ixrovo.android.webservices.cmn.GetUserProfileData;
import com.ixrovo.android.webservices.cmn.GetUserProfileResponse;

import java.util.ArrayList;
import java.util.List;

public class UserProfileFragment extends BaseFragment {

    /**
     * Log tag for this fragment's messages.
     */
    public static final String TAG = "UserProfileFragment";

    @Bind(R.id.grp_license) TextInputLayout grpLicense;
    @Bind(R.id.txt_exp_date) TextView txtExpDate;

    @Bind(R.id.grp_first_name) TextInputLayout grpFirstName;
    @Bind(R.id.grp_last_name) TextInputLayout grpLastName;
    @Bind(R.id.grp_email) TextInputLayout grpEmail;
    @Bind(R.id.spn_role) LabelledSpinner spnRole;
    @Bind(R.id.grp_business_name) TextInputLayout grpBusinessName;
    @Bind(R.id.grp_phone_number) TextInputLayout grpPhoneNumber;
    @Bind(R.id.btn_change_password) View btnChangePassword;
    @Bind(R.id.txt_error) TextView txtError;
    @Bind(R.id.progress_bar) View progressBar;

    //fields
    private Listener fragmentListener;
    /**
     * Read from UserPrefs in initFields; it supplies the license name and expiration date, which
     * are not taken from the profile response.
     */
    private User user;
    private ArrayList<Role> roles;
    private RolesAdapter rolesAdapter;
    /**
     * Stays null until the first successful profile request, and the edit action does nothing
     * while it is null.
     */
    private GetUserProfileData data;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Left null when the host activity does not implement Listener.
        if (activity instanceof Listener) {
            fragmentListener = (Listener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so this fragment receives onOptionsItemSelected for action_edit.
        setHasOptionsMenu(true);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_profile;
    }

    @Override
    protected void initFields() {
        super.initFields();

        user = UserPrefs.getLoggedInUser(getActivity());

    }

    @Override
    protected void initViews() {

    }

    /**
     * Runs from onResume, so each return to this fragment hides the form and requests the profile
     * again.
     */
    private void setupViews() {
        hideFieldsBeforeLoading();

        grpLicense.setHint(getString(R.string.license_type));
        grpFirstName.setHint(getString(R.string.first_name));
        grpLastName.setHint(getString(R.string.last_name));
        grpEmail.setHint(getString(R.string.email));
        grpBusinessName.setHint(getString(R.string.business_name_optional));
        grpPhoneNumber.setHint(getString(R.string.phone_number));

        // With hint animation off, the hints stay in place when text is set programmatically.
        grpLicense.setHintAnimationEnabled(false);
        grpFirstName.setHintAnimationEnabled(false);
        grpLastName.setHintAnimationEnabled(false);
        grpEmail.setHintAnimationEnabled(false);
        grpBusinessName.setHintAnimationEnabled(false);
        grpPhoneNumber.setHintAnimationEnabled(false);

        // Editing is disabled so the screen is display-only; changes go through Listener.goToEdit
        // instead.
        grpLicense.getEditText().setEnabled(false);
        grpFirstName.getEditText().setEnabled(false);
        grpLastName.getEditText().setEnabled(false);
        grpEmail.getEditText().setEnabled(false);
        grpBusinessName.getEditText().setEnabled(false);
        grpPhoneNumber.getEditText().setEnabled(false);

        spnRole.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        Wrapper.getInstance(getContext()).getUserProfile(new Callback<GetUserProfileResponse>() {
            @Override
            public void onSuccess(GetUserProfileResponse response) {
                // Only the progress bar is hidden here; the fields stay GONE until the roles are
                // loaded and showFieldsAfterLoading runs.
                progressBar.setVisibility(View.GONE);

                data = response.getData();
                setupFields();

            }

            @Override
            public void onError(String error) {
                progressBar.setVisibility(View.GONE);
                showErrorInline(error);
            }
        });

    }


    /**
     * Text is filled first because setupSpinnerRoles, which runs later, reads data.getRoleId() and
     * is the step that reveals the fields.
     */
    private void setupFields() {

        initUserProfileView();
        initSpinnerRolesView();

    }

    @Override
    public void onResume() {
        super.onResume();
        setupViews();
    }

    private void hideFieldsBeforeLoading() {

        grpLicense.setVisibility(View.GONE);
        grpFirstName.setVisibility(View.GONE);
        grpLastName.setVisibility(View.GONE);
        grpEmail.setVisibility(View.GONE);
        grpBusinessName.setVisibility(View.GONE);
        grpPhoneNumber.setVisibility(View.GONE);
        spnRole.setVisibility(View.GONE);
        btnChangePassword.setVisibility(View.GONE);
        txtExpDate.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

    }

    private void initUserProfileView() {
        if (data != null) {

            grpFirstName.getEditText().setText(data.getFirstName());
            grpLastName.getEditText().setText(data.getLastName());
            grpEmail.getEditText().setText(data.getEmail());
            grpBusinessName.getEditText().setText(data.getBusinessName());
            grpPhoneNumber.getEditText().setText(data.getPhoneNumber());

            // The license name comes from the stored user, not from the response data.
            grpLicense.getEditText().setText(user.getLicenseName(getContext()));

            Log.e(TAG, "Exp:" + user.getLicenseExpirationDateMillis());
            // An expiration of 0 is treated as "no date" and shows an empty string; any other
            // value is formatted by LocaleFormatUtils.
            txtExpDate.setText(user.getLicenseExpirationDateMillis() != 0 ? LocaleFormatUtils.getDateByMillis(user.getLicenseExpirationDateMillis()) : "");
        }
    }

    /**
     * doInBackground reads every role through RoleDatabaseAdapter into the shared roles field,
     * then onPostExecute chooses between the local list and the web service.
     */
    private void initSpinnerRolesView() {
        new AutoAsyncTask(true) {
            @Override
            protected Void doInBackground(Void... params) {
                RoleDatabaseAdapter roleDatabaseAdapter = new RoleDatabaseAdapter(getContext());
                roles = (ArrayList<Role>) roleDatabaseAdapter.findAll(null);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // If the fragment is no longer visible when the query finishes, no views are
                // touched.
                if (!isVisible()) return;
                // Local roles are preferred; the web service is asked only when the table is
                // empty. findAll must return an ArrayList for the cast above to succeed.
                if (roles.size() > 0) {
                    Log.d(TAG, "roles from local db: " + roles.size());
                    setupSpinnerRoles();
                } else {
                    if (isOnline()) {
                        Wrapper.getInstance(getContext()).getRoles(new Callback<List<Role>>() {
                            @Override
                            public void onSuccess(List<Role> data) {
                                roles = (ArrayList<Role>) data;
                                Log.d(TAG, "roles from webservice: " + data.size());
                                // Checked again because this callback can arrive after the user
                                // has left the screen.
                                if (isVisible())
                                    setupSpinnerRoles();
                            }

                            @Override
                            public void onError(String error) {
                                showErrorInline(error);
                            }
                        });
                    } else {
                        // Offline with an empty role table, only the message is shown and the form
                        // fields stay hidden.
                        showErrorInline(getString(R.string.connect_to_the_internet));
                    }
                }
            }

            // Called after loading
            private void setupSpinnerRoles() {
                rolesAdapter = new RolesAdapter(getContext(), roles);
                spnRole.setAdapter(rolesAdapter);

                // Position 0 is the fallback when no role matches. For example, with server ids
                // [3, 7, 9] and roleId 7 the loop selects 1, while roleId 5 leaves 0.
                int selectedRolePosition = 0;
                // The spinner stays disabled, like the text fields, to keep the screen read-only.
                spnRole.setEnabled(false);
                spnRole.setLabelText(R.string.my_role);

                int roleId = data.getRoleId();
                for (int i = 0; i < roles.size(); i++) {
                    if (roles.get(i).getServerId() == roleId) {
                        selectedRolePosition = i;
                        break;
                    }
                }
                spnRole.setSelection(selectedRolePosition);

                showFieldsAfterLoading();
            }
        };
    }

    /**
     * Reverses hideFieldsBeforeLoading over the same set of views.
     */
    private void showFieldsAfterLoading() {
        grpLicense.setVisibility(View.VISIBLE);
        grpFirstName.setVisibility(View.VISIBLE);
        grpLastName.setVisibility(View.VISIBLE);
        grpEmail.setVisibility(View.VISIBLE);
        grpBusinessName.setVisibility(View.VISIBLE);
        grpPhoneNumber.setVisibility(View.VISIBLE);
        spnRole.setVisibility(View.VISIBLE);
        btnChangePassword.setVisibility(View.VISIBLE);
        txtExpDate.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);

    }

    @Override
    protected void initListeners() {
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap to the host activity, which handles the navigation.
                fragmentListener.goToChangePassword();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled;
        switch (id) {
            case R.id.action_edit:
                if (data != null) {
                    // Passes the loaded profile and the current role list, so the edit screen can
                    // start without fetching them again.
                    fragmentListener.goToEdit(data, roles);
                }
                // The item counts as handled even when data is still null and nothing happens.
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Returns true only when an active network exists and is connected or connecting; a null
     * active network means offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void clearError() {
        txtError.setVisibility(View.GONE);
        txtError.setText("");
    }



    private void showErrorInline(String error) {
        txtError.setVisibility(View.VISIBLE);
        // The error fades in from fully transparent to opaque.
        txtError.setAlpha(0);
        txtError.animate().alpha(1).start();

        txtError.setText(error);
        // Hiding the progress bar here stops the spinner from running on after a failed request.
        progressBar.setVisibility(View.GONE);
        scrollToTop();
    }

    private void scrollToTop() {
        // Scrolls the container back to its origin so the error text at the top is in view.
        getContainerView().scrollTo(0, 0);
    }

    /**
     * Implemented by the host activity to handle navigation away from the profile screen.
     */
    public interface Listener {
        void goToChangePassword();
        void goToEdit(GetUserProfileData data, ArrayList<Role> roles);
    }
}
