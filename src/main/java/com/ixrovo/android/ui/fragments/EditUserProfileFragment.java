/*
 * Shows a form for editing the user's profile and sends the edited values to the server. The
 * arguments carry the current profile and the list of roles. initViews fills the text fields,
 * attaches character filters and selects the spinner row whose server id matches the profile's
 * role. Tapping Save trims the inputs and validates first name, last name and phone number;
 * modifyUserProfile is called only when all three pass and a network is active. Its callback
 * either reports success and asks the host activity to end the edit, or shows the error.
 */
package com.ixrovo.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import butterknife.Bind;

import com.ixrovo.android.R;
import com.ixrovo.android.models.Role;
import com.ixrovo.android.ui.adapters.RolesAdapter;
import com.ixrovo.android.ui.views.LabelledSpinner;
import com.ixrovo.android.utils.AllowedCharactersFilter;
import com.ixrovo.android.utils.Callback;
import com.ixrovo.android.utils.PhoneNumberFilter;
import com.ixrovo.android.utils.UserProfileValidator;
import com.ixrovo.android.utils.ValidationException;
import com.ixrovo.android.webservices.Wrapper;
import com.ixrovo.android.webservices.cmn.GetUserProfileData;

import java.util.List;

public class EditUserProfileFragment extends BaseFragment {

  public static final String TAG = "EditUserProfileFragment";

  public static final String ARGS_USER_DATA = "USER_DATA";
  public static final String ARGS_ROLES = "ROLES";

  /**
   * Set in onAttach only when the host activity implements Listener; otherwise it stays null.
   */
  private Listener fragmentListener;

  @Bind(R.id.grp_first_name) TextInputLayout grpFirstName;
  @Bind(R.id.grp_last_name) TextInputLayout grpLastName;
  @Bind(R.id.spn_role) LabelledSpinner spnRole;
  @Bind(R.id.grp_business_name) TextInputLayout grpBusinessName;
  @Bind(R.id.grp_phone_number) TextInputLayout grpPhoneNumber;
  @Bind(R.id.btn_save) Button btnSave;
  @Bind(R.id.progress_bar) View progressBar;

  /**
   * Filled from the arguments in initViews; data, roles and rolesAdapter stay null when either
   * argument is missing.
   */
  private GetUserProfileData data;
  private RolesAdapter rolesAdapter;
  private List<Role> roles;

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
    // Needed so this fragment receives onCreateOptionsMenu, where the edit action is hidden.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The edit action is hidden while this screen is the editor; the item comes from the menu set
    // up by the superclass call.
    menu.findItem(R.id.action_edit).setVisible(false);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.fragment_edit_user_profile;
  }

  @Override
  protected void initFields() {
    super.initFields();
  }

  @Override
  protected void initViews() {

    // Without both arguments the fields stay empty and no adapter is attached to the role spinner.
    if (getArguments() == null ||
        !getArguments().containsKey(ARGS_USER_DATA) ||
        !getArguments().containsKey(ARGS_ROLES)) {
      return;
    }

    data = getArguments().getParcelable(ARGS_USER_DATA);
    roles = getArguments().getParcelableArrayList(ARGS_ROLES);

    grpFirstName.getEditText().setText(data.getFirstName());
    grpLastName.getEditText().setText(data.getLastName());
    grpBusinessName.getEditText().setText(data.getBusinessName());
    grpPhoneNumber.getEditText().setText(data.getPhoneNumber());

    //trigger to only allow the allowed characters
    InputFilter[] allowedCharactersFilter = {
        new AllowedCharactersFilter(true)
    };

    // The three name fields share one filter array; the phone field below gets its own
    // phone-number filter instead.
    grpFirstName.getEditText().setFilters(allowedCharactersFilter);
    grpLastName.getEditText().setFilters(allowedCharactersFilter);
    grpBusinessName.getEditText().setFilters(allowedCharactersFilter);

    //trigger to only allow chars valid on a phone number
    InputFilter[] phoneFilter = {
        new PhoneNumberFilter()
    };
    grpPhoneNumber.getEditText().setFilters(phoneFilter);

    rolesAdapter = new RolesAdapter(getContext(), roles);
    spnRole.setAdapter(rolesAdapter);
    spnRole.setLabelText(R.string.my_role);

    // Falls back to the first row when no role matches. For example, roles with server ids 3, 7
    // and 9 and a profile role id of 7 select position 1, while a role id of 5 leaves position 0.
    int selectedRolePosition = 0;

    int roleId = data.getRoleId();
    for (int i = 0; i < roles.size(); i++) {
      if (roles.get(i).getServerId() == roleId) {
        selectedRolePosition = i;
        break;
      }
    }

    spnRole.setSelection(selectedRolePosition);
  }

  @Override
  protected void initListeners() {
    btnSave.setOnClickListener(getBtnSaveOnClickListener());
    spnRole.setOnItemChosenListener(getSpnRoleOnItemChosenListener());
  }

  /**
   * Both callbacks are empty, so picking a role has no immediate effect; the selected row is read
   * from the spinner only when Save is tapped.
   */
  @NonNull
  private LabelledSpinner.OnItemChosenListener getSpnRoleOnItemChosenListener() {
    return new LabelledSpinner.OnItemChosenListener() {
      @Override
      public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView,
          int position, long id) {
      }

      @Override
      public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
      }
    };
  }

  @NonNull
  private View.OnClickListener getBtnSaveOnClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAlert();
        String firstName = grpFirstName.getEditText().getText().toString().trim();
        String lastName = grpLastName.getEditText().getText().toString().trim();
        // The server knows roles by their server id, not by the local row id.
        int roleId = ((Role) rolesAdapter.getItem(spnRole.getSelection())).getServerId();
        String businessName = grpBusinessName.getEditText().getText().toString().trim();
        String phoneNumber = grpPhoneNumber.getEditText().getText().toString().trim();

        // The && chain stops at the first failing check, so only that field's error dialog is
        // shown; the business name is not validated.
        if (isValidFirstName(firstName) && isValidLastName(lastName)
            && isValidPhoneNumber(phoneNumber)) {
          // Save stays disabled while the request runs; showSuccess or showErrorInline turns it
          // back on.
          btnSave.setEnabled(false);
          progressBar.setVisibility(View.VISIBLE);

          // When offline, showErrorInline re-enables Save and hides the progress bar that was just
          // shown.
          if (isOnline()) {
            Wrapper wrapper = Wrapper.getInstance(getContext());
            // The form has no title field, so an empty title is passed.
            String userTitle = "";
            wrapper.modifyUserProfile(userTitle, firstName, lastName, businessName, phoneNumber,
                roleId, new Callback<Void>() {
                  @Override
                  public void onSuccess(Void response) {
                    // A user who has already left the screen needs neither the message nor the
                    // way back.
                    if (!isAdded()) {
                      return;
                    }
                    // showSuccess re-enables Save before cancelEdit hands control back to the host
                    // activity.
                    showSuccess();
                    progressBar.setVisibility(View.GONE);
                    fragmentListener.cancelEdit();
                  }

                  @Override
                  public void onError(String error) {
                    progressBar.setVisibility(View.GONE);
                    showErrorInline(error);
                  }
                });
          } else {
            showErrorInline(getString(R.string.connect_to_the_internet));
          }
        }
      }
    };
  }

  /**
   * Check if the user is connected to internet.
   *
   * @return True if connected. False otherwise
   */
  private boolean isOnline() {
    // Returns true while a connection is still being set up, not only once it is up, and false
    // when there is no active network at all.
    ConnectivityManager cm =
        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    return netInfo != null && netInfo.isConnectedOrConnecting();
  }

  /**
   * Returns the validator's own result, or shows the exception's message resource as an error
   * dialog and returns false when validation throws; the two methods below follow the same
   * pattern.
   */
  private boolean isValidFirstName(String firstName) {
    boolean isValidFirstName = true;
    try {
      isValidFirstName = UserProfileValidator.isValidFirstName(firstName);
    } catch (ValidationException e) {
      showErrorInline(getString(e.getErrorMessageResource()));
      isValidFirstName = false;
    }
    return isValidFirstName;
  }

  private boolean isValidLastName(String lastName) {
    boolean isValidLastName = true;
    try {
      isValidLastName = UserProfileValidator.isValidLastName(lastName);
    } catch (ValidationException e) {
      showErrorInline(getString(e.getErrorMessageResource()));
      isValidLastName = false;
    }
    return isValidLastName;
  }

  private boolean isValidPhoneNumber(String phoneNumber) {
    boolean isValid = true;
    try {
      isValid = UserProfileValidator.isValidPhoneNumber(phoneNumber);
    } catch (ValidationException e) {
      showErrorInline(getString(e.getErrorMessageResource()));
      isValid = false;
    }
    return isValid;
  }

  /**
   * Shows the profile-updated message through the base class and restores Save for further edits.
   */
  private void showSuccess() {
    showSuccess(getString(R.string.profile_update_success));
    btnSave.setEnabled(true);
  }

  /**
   * Shared by validation, offline and server errors: it shows the dialog and resets the button and
   * progress bar so the user can try again.
   */
  private void showErrorInline(String error) {
    showErrorDialog(error);
    btnSave.setEnabled(true);
    progressBar.setVisibility(View.GONE);
  }
}
