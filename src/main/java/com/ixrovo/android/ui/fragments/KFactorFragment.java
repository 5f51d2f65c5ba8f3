package com.ixrovo.android.ui.fragments;

import android.app.AlertDialog;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.OnClick;

import com.ixrovo.android.R;
import com.ixrovo.android.ble.ProbeController;
import com.ixrovo.android.ble.ProbeHolder;
import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.utils.AlertUtils;
import com.ixrovo.android.utils.FloatUtils;
import com.ixrovo.android.utils.UserPrefs;

/**
 * Screen that shows the probe's K-Factor and allows the User to modify it.
 */

public class KFactorFragment extends BaseFragment {

  public static final String TAG = "KFactorFragment";
  /**
   * Total digits shown for the K-Factor. Fraction digits are this minus the integer digits, e.g.
   * 12.5 has 2 integer digits and gets 2 fraction digits.
   */
  public static final int K_FACTOR_MAX_DIGITS = 4;
  private static final float DEFAULT_K_FACTOR_VALUE = 1.0f;

  @Bind(R.id.edit_k_factor)
  EditText editKFactor;
  @Bind(R.id.progress_bar)
  View progressBar;
  @Bind(R.id.grp_container)
  View grpContainer;

  private EditText editValue;
  private View currentDialogView;
  private Button btnReset;
  private Button btnCancel;
  private Button btnOk;
  private boolean hasFlowCalculationFeature;
  private ProbeData probe;
  private ProbeController probeController;

  @Override public int getLayoutResId() {
    return R.layout.fragment_k_factor;
  }

  @Override protected void initFields() {
    super.initFields();
    probeController = ProbeController.getInstance(getActivity());
    hasFlowCalculationFeature = UserPrefs.getActiveLicense(getContext()).getDisplayFlowCalc();
    // A "probeData" argument is expected. When it is null, probe stays null and is not looked up.
    ProbeData probeData = getArguments().getParcelable("probeData");
    if (probeData != null) {
      // Uses the probe held in ProbeHolder for that device address rather than the parcelled copy,
      // so later corrections go onto the held instance.
      probe = ProbeHolder.getProbe(probeData.getDeviceAddress());
    } else {
      Log.d(TAG, "No probe was found in ProbeHolder singleton");
    }
  }

  @Override protected void initViews() {
    // correction type 8 holds the K-Factor
    float kFactor = probe.getCorrection((byte) 8);
    // Integer digits come from the Float string form, e.g. 1.25 gives "1", so 1 digit and 3
    // fraction digits.
    int integerCount = String.valueOf(kFactor).split("\\.")[0].length();
    editKFactor.setText(FloatUtils.formatNumberWithLocale(kFactor,
        K_FACTOR_MAX_DIGITS - integerCount));

    //if there is not an active Flow Calculation License, the K-Factor should be shown as grey
    if (!hasFlowCalculationFeature) {
      editKFactor.setTextColor(getResources().getColor(R.color.grey_b3));
    }
  }

  @Override protected void initListeners() {
    //No listeners for the moment
  }

  /**
   * Listens to a click on the currently set k-factor and launches a modal dialog
   * to allow the user to change it.
   */
  @OnClick(R.id.edit_k_factor)
  public void onKFactorClicked() {
    AlertUtils.hideSnackbar();
    String kFactor;
    // Without the flow calculation license, tapping shows an error instead of opening the dialog.
    if (!hasFlowCalculationFeature) {
      AlertUtils.showError(grpContainer, getString(R.string.error_license_placeholder));
    } else {
      kFactor = editKFactor.getText().toString();
      currentDialogView = getActivity().getLayoutInflater()
          .inflate(R.layout.dialog_edit_k_factor, null);

      final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setView(currentDialogView).setTitle(getActivity().getString(R.string.set_k_factor))
          .create();
      final AlertDialog dialog = builder.create();

      // Must run before setDialogListeners, which uses editValue and the buttons found here.
      setDialogViews(kFactor);
      setDialogListeners(dialog);

      editValue.setSelection(editValue.length());
      dialog.show();
    }
  }

  /**
   * Sets the modal view elements.
   *
   * @param kFactor the probe's current K-Factor.
   */
  private void setDialogViews(String kFactor) {
    TextInputLayout grpValue = (TextInputLayout) currentDialogView.findViewById(R.id.grp_value);
    grpValue.setHint(getActivity().getString(R.string.enter_the_k_factor));
    editValue = (EditText) currentDialogView.findViewById(R.id.edit_value);
    editValue.setText(kFactor);
    // The filter is applied to the dialog's input only, not to editKFactor.
    editValue.setFilters(new InputFilter[]{kFactorFilter});
    btnReset = (Button) currentDialogView.findViewById(R.id.btn_reset);
    btnCancel = (Button) currentDialogView.findViewById(R.id.btn_cancel);
    btnOk = (Button) currentDialogView.findViewById(R.id.btn_ok);
  }

  /**
   * Sets the modal view listeners.
   */
  private void setDialogListeners(final AlertDialog dialog) {
    btnReset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reset shows 1.0 with 3 as the digit argument, matching 4 minus one integer digit.
        editValue.setText(FloatUtils.formatNumberWithLocale(1.0, 3));
      }
    });
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        // A comma is replaced by a period so locale-formatted input parses with Float.parseFloat.
        String kFactorInput = editValue.getText().toString().replace(",", ".");
        if (isValid(kFactorInput)) {
          float kFactor = Float.parseFloat(kFactorInput);
          int integerCount = String.valueOf(kFactor).split("\\.")[0].length();
          // Only the displayed value changes here. The probe receives it in saveSettings on back
          // press.
          editKFactor.setText(FloatUtils.formatNumberWithLocale(kFactor,
              K_FACTOR_MAX_DIGITS - integerCount));
        } else {
          AlertUtils.showError(grpContainer,
              getActivity().getString(R.string.error_k_factor));
        }
      }
    });
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    editValue.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // OK is enabled only while the text parses to a number above 0.
        if (isValid(s.toString())) {
          btnOk.setEnabled(true);
          btnOk.setTextColor(getResources().getColor(R.color.primary));
        } else {
          btnOk.setEnabled(false);
          btnOk.setTextColor(getResources().getColor(R.color.grey_b3));
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  /**
   * Checks if the K-Factor that the user wants to set is valid.
   * If it is less than or equal to 0 it is considered invalid.
   *
   * @param kFactorInput The K-Factor to check
   * @return True or false depending on the checks.
   */
  private boolean isValid(String kFactorInput) {
    // A comma is accepted as the decimal separator. Empty or non-numeric input is invalid.
    String kFactorFormatted = kFactorInput.replace(",", ".");
    boolean valid = false;
    if (kFactorFormatted != null && !kFactorFormatted.equals("")) {
      try {
        valid = !(Float.parseFloat(kFactorFormatted) <= 0);
      } catch (NumberFormatException e) {
        Log.e(TAG, "K-factor not a number", e);
      }
    }
    return valid;
  }

  /**
   * Sends to the probe the new K-Factor's configuration.
   */
  private void saveSettings() {
    // Parses the displayed, rounded text, so the rounded value is written rather than the exact
    // input.
    float kFactor = Float.parseFloat(editKFactor.getText().toString().replace(",", "."));
    // Correction type 8 is the same one read in initViews.
    probe.addCorrection((byte) 8, kFactor);
    probeController.writeAdvancedProbeConfiguration(probe);
  }

  /**
   * Listens to the device's back button and saves the settings before quitting.
   *
   * @return boolean relative to the event.
   */
  @Override public boolean onBackPressed() {
    // Writes to the probe on every back press, even when the value was not changed.
    saveSettings();
    return super.onBackPressed();
  }

  /**
   * Filter that formats the values that type in the edit text that shows the K-Factor.
   */
  InputFilter kFactorFilter = new InputFilter() {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
        int dend) {
      String replacement = null;
      String newInput = source.toString().replace(",", ".");
      String enteredText = dest.toString().replace(",", ".");
      String firstPart = enteredText.toString().substring(0, dstart);
      String secondPart = enteredText.toString().substring(dend);
      // result is the text as it would read after this edit.
      String result = firstPart + newInput + secondPart;
      //default value when only a . is typed
      if ((enteredText.equals("")) && (newInput.equals("."))) {
        replacement = "0.";
        //values inserted after a zero that is alone and new input is not .
      } else if ((enteredText.equals("0")) && (!newInput.equals("."))) {
        replacement = "";
        //a typed - or + is ignored
      } else if ((newInput.equals("-")) || (newInput.equals("+"))) {
        replacement = "";
      } else {
        //if there is already a . the length of the text is limited
        if (enteredText.contains(".")) {
          // With a period present, input is rejected once the current text exceeds 4 characters,
          // e.g. "1.234" takes no more.
          if (enteredText.length()
              > K_FACTOR_MAX_DIGITS) { //stop accepting input once the text is longer than K_FACTOR_MAX_DIGITS
            return "";
          } else if (result.split("\\.").length == 1 && result.split("\\.")[0].length() > 3) {
            return "";
          }
          //if there is no . only 3 integers are allowed
        } else {
          // Without a period, a fourth integer digit is rejected but "." is still allowed, e.g.
          // "123" accepts "." but not "4".
          if (enteredText.length() > 2 && !newInput.equals(".")) {
            return "";
          }
        }

      }
      return replacement;
    }
  };
}
