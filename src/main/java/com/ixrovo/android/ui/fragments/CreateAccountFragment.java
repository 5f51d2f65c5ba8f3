/*
 * Shows the sign-up form, fills its role spinner, checks what the user typed and passes the result
 * on to TermsActivity. initViews hides every input behind a progress bar, sets input filters and
 * starts a task that loads roles. Roles come from the local database, or from the web service when
 * the database has none and the device has a network. When roles arrive, the spinner gets an
 * adapter and the form is shown. A tap on the create button reads every field and validates them
 * in a fixed order. If all checks pass, it packs the values into UserAccountCreationData and
 * starts TermsActivity with it.
 */
package com.ixrovo.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.cmn.UserAccountCreationData;
import com.ixrovo.android.data.databaseAdapters.RoleDatabaseAdapter;
import com.ixrovo.android.models.Role;
import com.ixrovo.android.ui.TermsActivity;
import com.ixrovo.android.ui.adapters.RolesAdapter;
import com.ixrovo.android.ui.views.LabelledSpinner;
import com.ixrovo.android.utils.AllowedCharactersFilter;
import com.ixrovo.android.utils.AutoAsyncTask;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.PhoneNumberFilter;
import com.ixrovo.android.utils.UserProfileValidator;
import com.ixrovo.android.utils.ValidationException;
import com.ixrovo.android.webservices.Wrapper;

import java.util.List;

public class CreateAccountFragment extends BaseFragment {

    private static final String TAG = CreateAccountFragment.class.getSimpleName();

    @Bind(R.id.grp_first_name)
    TextInputLayout grpFirstName;
    @Bind(R.id.grp_last_name)
    TextInputLayout grpLastName;
    @Bind(R.id.grp_email)
    TextInputLayout grpEmail;
    @Bind(R.id.grp_confirm_email)
    TextInputLayout grpConfirmEmail;
    @Bind(R.id.grp_password)
    TextInputLayout grpPassword;
    @Bind(R.id.grp_confirm_password)
    TextInputLayout grpConfirmPassword;
    @Bind(R.id.spn_role)
    LabelledSpinner spnRole;
    @Bind(R.id.grp_business_name)
    TextInputLayout grpBusinessName;
    @Bind(R.id.grp_phone_number)
    TextInputLayout grpPhoneNumber;
    @Bind(R.id.btn_create_account)
    Button btnCreateAccount;
    @Bind(R.id.progress_bar)
    View progressBar;

    /**
     * Filled in the background step from the database, or by the web service callback, and then
     * read in onPostExecute.
     */
    private List<Role> roles;
    /**
     * Stays null until setupSpinnerRoles runs with a non-null list. The create-button handler
     * reads it without a null check and relies on the form being hidden until then.
     */
    private RolesAdapter rolesAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_create_account;
    }

    @Override
    protected void initFields() {
        super.initFields();
    }

    @Override
    protected void initViews() {
        // Hiding comes first, so the progress bar is all the user sees while the role task started
        // on the last line is still running.
        hideFieldsBeforeLoading();
        initCreateAccountViews();
        initSpinnerRolesView();
    }

    private void initCreateAccountViews() {
        // The filter built with true goes on the name and business fields, and the one built with
        // false goes on the email and password fields. Each array instance is shared by several
        // EditTexts.
        InputFilter[] allowedCharactersFilter = {new AllowedCharactersFilter(true)};
        InputFilter[] allowedCharactersFilterWithoutSpace = {new AllowedCharactersFilter(false)};
        grpFirstName.getEditText().setFilters(allowedCharactersFilter);
        grpLastName.getEditText().setFilters(allowedCharactersFilter);
        grpEmail.getEditText().setFilters(allowedCharactersFilterWithoutSpace);
        grpConfirmEmail.getEditText().setFilters(allowedCharactersFilterWithoutSpace);
        grpPassword.getEditText().setFilters(allowedCharactersFilterWithoutSpace);
        grpConfirmPassword.getEditText().setFilters(allowedCharactersFilterWithoutSpace);
        grpBusinessName.getEditText().setFilters(allowedCharactersFilter);
        InputFilter[] phoneFilter = {new PhoneNumberFilter()};
        // setFilters replaces any filters already on the EditText, including a maxLength set in
        // the layout, so the phone field keeps only PhoneNumberFilter.
        grpPhoneNumber.getEditText().setFilters(phoneFilter);
    }

    private void initSpinnerRolesView() {
        new AutoAsyncTask(true) {
            @Override
            protected Void doInBackground(Void... params) {
                // A user who has left the screen has no context to read the roles with.
                if (!isAdded()) {
                    return null;
                }
                // The background step only reads the database. All view changes wait for
                // onPostExecute.
                RoleDatabaseAdapter roleDatabaseAdapter = new RoleDatabaseAdapter(getContext());
                roles = roleDatabaseAdapter.findAll(null);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Nothing is shown or asked for a screen that the user has left.
                if (!isAdded()) {
                    return;
                }
                // The source of the roles is chosen here. For example, with 0 local rows and no
                // active network, the connect_to_the_internet message is shown, the progress bar
                // is hidden and the form stays hidden.
                if (roles.size() > 0) {
                    Log.d(TAG, "roles from local db: " + roles.size());
                    setupSpinnerRoles();
                } else if (isOnline()) {
                    // Roles fetched from the service are only kept in the field. Nothing here
                    // writes them to the local database, so the next load asks the service again.
                    Wrapper.getInstance(getContext()).getRoles(new Callback<List<Role>>() {
                        @Override
                        public void onSuccess(List<Role> data) {
                            if (!isAdded()) {
                                return;
                            }
                            roles = data;
                            Log.d(TAG, "roles from webservice: " + roles.size());
                            setupSpinnerRoles();
                        }

                        @Override
                        public void onError(String error) {
                            // The error dialog appears, but showFieldsBeforeLoading is never
                            // reached, so the form stays hidden.
                            showErrorInline(error);
                        }
                    });
                } else {
                    showErrorInline(getString(R.string.connect_to_the_internet));
                }
            }

            // Even when roles is null and no adapter is set, the form is still revealed.
            private void setupSpinnerRoles() {
                if (roles != null) {
                    rolesAdapter = new RolesAdapter(getContext(), roles);
                    spnRole.setAdapter(rolesAdapter);
                }
                showFieldsBeforeLoading();
            }
        };
    }

    private void hideFieldsBeforeLoading() {
        grpFirstName.setVisibility(View.GONE);
        grpLastName.setVisibility(View.GONE);
        grpEmail.setVisibility(View.GONE);
        grpConfirmEmail.setVisibility(View.GONE);
        grpPassword.setVisibility(View.GONE);
        grpConfirmPassword.setVisibility(View.GONE);
        grpBusinessName.setVisibility(View.GONE);
        grpPhoneNumber.setVisibility(View.GONE);
        spnRole.setVisibility(View.GONE);
        btnCreateAccount.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showFieldsBeforeLoading() {
        // This undoes hideFieldsBeforeLoading view for view. Any view added to one of the two
        // methods must be added to the other.
        progressBar.setVisibility(View.GONE);
        grpFirstName.setVisibility(View.VISIBLE);
        grpLastName.setVisibility(View.VISIBLE);
        grpEmail.setVisibility(View.VISIBLE);
        grpConfirmEmail.setVisibility(View.VISIBLE);
        grpPassword.setVisibility(View.VISIBLE);
        grpConfirmPassword.setVisibility(View.VISIBLE);
        grpBusinessName.setVisibility(View.VISIBLE);
        grpPhoneNumber.setVisibility(View.VISIBLE);
        spnRole.setVisibility(View.VISIBLE);
        btnCreateAccount.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initListeners() {
        // Changes to the role selection are not tracked. The create-button handler reads the
        // spinner's current selection at tap time.
        spnRole.setOnItemChosenListener(getSpnRoleOnItemChosenListener());
        btnCreateAccount.setOnClickListener(getBtnCreateAccountOnClickListener());
    }

    @NonNull
    private LabelledSpinner.OnItemChosenListener getSpnRoleOnItemChosenListener() {
        return new LabelledSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
            }
        };
    }

    @NonNull
    private View.OnClickListener getBtnCreateAccountOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An alert left from an earlier attempt is dismissed before this attempt
                // validates.
                dismissAlert();
                String firstName = grpFirstName.getEditText().getText().toString().trim();
                String lastName = grpLastName.getEditText().getText().toString().trim();
                String email = grpEmail.getEditText().getText().toString().trim();
                String confirmEmail = grpConfirmEmail.getEditText().getText().toString().trim();
                // Passwords are not trimmed, so they reach validation exactly as typed, unlike the
                // other text fields.
                String password = grpPassword.getEditText().getText().toString();
                String confirmPassword = grpConfirmPassword.getEditText().getText().toString();
                // The role is looked up by spinner position in rolesAdapter. This relies on
                // setupSpinnerRoles having created the adapter. The server knows roles by their
                // server id, not by the local row id.
                int roleId = ((Role) rolesAdapter.getItem(spnRole.getSelection())).getServerId();
                String businessName = grpBusinessName.getEditText().getText().toString().trim();
                String phoneNumber = grpPhoneNumber.getEditText().getText().toString().trim();

                // Because && stops at the first false, only the first failing check shows its
                // message. For example, valid names with mismatched emails show the email error,
                // and the password and phone are never checked. The business name and role are not
                // validated at all.
                if (isValidFirstName(firstName) && isValidLastName(lastName) && isValidEmail(email, confirmEmail)
                        && isValidPassword(password, confirmPassword) && isValidPhoneNumber(phoneNumber)) {
                    UserAccountCreationData user = new UserAccountCreationData();
                    user.setFirstName(firstName);
                    user.setLastName(lastName);
                    user.setEmail(email);
                    user.setPassword(password);
                    user.setRoleId(roleId);
                    user.setBusinessName(businessName);
                    user.setPhoneNumber(phoneNumber);

                    Intent showTerms = new Intent(getContext(), TermsActivity.class);
                    // The object goes into the intent under the key "userData", so
                    // UserAccountCreationData must be Serializable or Parcelable for putExtra to
                    // accept it.
                    showTerms.putExtra("userData", user);
                    startActivity(showTerms);
                }
            }
        };
    }

    private boolean isValidLastName(String lastName) {
        // Each isValid helper follows the same pattern. It returns the validator's result, and
        // when the validator throws, it shows the exception's string resource and returns false.
        // If a validator returns false without throwing, no message is shown.
        boolean validLastName = false;
        try {
            validLastName = UserProfileValidator.isValidLastName(lastName);
        } catch (ValidationException e) {
            showErrorInline(getString(e.getErrorMessageResource()));
        }
        return validLastName;
    }

    private boolean isValidFirstName(String firstName) {
        boolean validFirstName = false;
        try {
            validFirstName = UserProfileValidator.isValidFirstName(firstName);
        } catch (ValidationException e) {
            showErrorInline(getString(e.getErrorMessageResource()));
        }
        return validFirstName;
    }

    private boolean isValidEmail(String email, String confirmEmail) {
        boolean validEmail = false;
        try {
            validEmail = UserProfileValidator.isValidEmail(email, confirmEmail);
        } catch (ValidationException e) {
            showErrorInline(getString(e.getErrorMessageResource()));
        }
        return validEmail;
    }

    private boolean isValidPassword(String password, String confirmPassword) {
        boolean validPassword = false;
        try {
            validPassword = UserProfileValidator.isValidPassword(password, confirmPassword);
        } catch (ValidationException e) {
            showErrorInline(getString(e.getErrorMessageResource()));
        }
        return validPassword;
    }

    private boolean isValidPhoneNumber(String phoneNumber) {
        boolean validPhoneNumber = false;
        try {
            validPhoneNumber = UserProfileValidator.isValidPhoneNumber(phoneNumber);
        } catch (ValidationException e) {
            showErrorInline(getString(e.getErrorMessageResource()));
        }
        return validPhoneNumber;
    }

    private boolean isOnline() {
        // Returns true when there is an active network that is connected or still connecting. If
        // no network is active, getActiveNetworkInfo returns null and the result is false.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Serves both role-loading failures and validation failures. Re-enabling the button and hiding
     * the progress bar leave the screen ready for another try.
     */
    private void showErrorInline(String error) {
        showErrorDialog(error);
        btnCreateAccount.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The binder attaches this to the back image's debounced click listener, and it hands the
     * action to the activity's normal back handling.
     */
    @OnClick(R.id.img_back)
    void onBackClicked() {
        getActivity().onBackPressed();
    }

}
