/*
 * Shows a dialog that asks for a number, checks it against an inclusive range when OK is pressed,
 * and reports through a listener with reset, cancel and save callbacks. The constructor inflates
 * and binds the layout, fills in the title, message, previous entry and hint, and then attaches
 * listeners, which requires the views to be bound first. Typing enables OK only while the field is
 * non-empty and clears the error when the field is emptied. An out-of-range or unparsable entry
 * shows limitErrorMessage instead of calling onSave, and no button dismisses the dialog itself.
 */
package com.ixrovo.android.ui.views;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.utils.DecimalPrecisionFilter;

import org.apache.commons.lang3.StringUtils;

public class LimitedNumberEntryDialog extends AlertDialog {

    public interface OnLimitedDialogListener {
        void onReset();

        void onCancel();

        void onSave(double value);
    }

    @Bind(R.id.grp_value)
    TextInputLayout grpValue;
    @Bind(R.id.btn_ok)
    Button btnOK;
    @Bind(R.id.edit_value)
    EditText editValue;
    @Bind(R.id.btn_reset)
    Button btnReset;
    @Bind(R.id.btn_cancel)
    Button btnCancel;
    @Bind(R.id.dialog_user_limit_title)
    TextView txtTitle;
    @Bind(R.id.dialog_user_limit_message)
    TextView txtMessage;

    private String title;
    private String message;
    private String hint;
    private String previousEntry;
    private OnLimitedDialogListener onLimitedDialogListener;
    private final double minValue;
    private final double maxValue;
    private final int precision;
    private final String limitErrorMessage;
    private boolean withReset;


    /**
     * previousEntry is dereferenced in initViews, and the listener is called on each button click,
     * so both must be non-null.
     */
    public LimitedNumberEntryDialog(Context context, String title, String hint, String message, String previousEntry, double minValue, double maxValue, int precision, String limitErrorMessage, boolean withReset,
                                    OnLimitedDialogListener listener) {
        super(context);
        this.title = title;
        this.hint = hint;
        this.message = message;
        this.onLimitedDialogListener = listener;
        this.previousEntry = previousEntry;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.precision = precision;
        this.limitErrorMessage = limitErrorMessage;
        this.withReset = withReset;
        initViews();
        setListeners();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_edit_factor, null, false);
        ButterKnife.bind(this, view);

        txtTitle.setText(title);
        if (message == null || message.isEmpty()) {
            txtMessage.setVisibility(View.GONE);
        } else {
            txtMessage.setText(message);
        }
        // Commas become dots, so "2,5" appears as 2.5, matching the replacement done in
        // extractDouble.
        editValue.setText(previousEntry.replace(",", "."));

        this.editValue.setFilters(getCorrectInputFilter());

        this.grpValue.setHint(hint);

        // This checks the original previousEntry, so an empty previous value starts with OK
        // disabled until the watcher sees text.
        if (previousEntry.isEmpty()) {
            this.btnOK.setEnabled(false);
        }
        if (!withReset) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE, and disabling it
            // blocks clicks as well.
            this.btnReset.setVisibility(View.INVISIBLE);
            this.btnReset.setEnabled(false);
        }
        setView(view);
    }

    private void setListeners() {
        this.editValue.addTextChangedListener(this.dialogEditTextTextWatcher);
        this.btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLimitedDialogListener.onReset();
            }
        });
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLimitedDialogListener.onCancel();
            }
        });
        this.btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: with a range of 0 to 10, "10" reaches onSave and "10.01" shows the
                // error.
                double correction = extractDouble(editValue);
                if (isInputInRange(correction)) {
                    onLimitedDialogListener.onSave(correction);
                } else {
                    grpValue.setError(limitErrorMessage);
                }
            }
        });
    }

    public void setInputType(int inputType) {
        this.editValue.setInputType(inputType);
    }

    /**
     * Both bounds are inclusive.
     */
    private boolean isInputInRange(double input) {
        return this.minValue <= input && this.maxValue >= input;
    }

    private void updateOkButtonState(CharSequence s) {
        boolean isEnableButton = !StringUtils.isEmpty(s);
        this.btnOK.setEnabled(isEnableButton);
    }

    private void removeErrorState() {
        // The error is cleared only while the dialog is on screen.
        if (isDialogShowing()) {
            this.grpValue.setErrorEnabled(false);
            this.grpValue.refreshDrawableState();
        }
    }

    private InputFilter[] getCorrectInputFilter() {
        // Integer.MAX_VALUE has 10 digits, so 10 is passed to the filter together with precision.
        int integerDigitsAmount = String.valueOf(Integer.MAX_VALUE).length();
        return new InputFilter[]{new DecimalPrecisionFilter(integerDigitsAmount, precision)};
    }

    private double extractDouble(EditText editText) {
        double result;
        try {
            String output = editText.getText().toString();
            output = output.replace(",", ".");
            result = Double.valueOf(output);
        } catch (NumberFormatException e) {
            Log.e(getClass().getSimpleName(), "Error while parsing floating-point number.", e);
            // NaN fails every range comparison, so unparsable text is never in range.
            result = Double.NaN;
        }
        return result;
    }

    TextWatcher dialogEditTextTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This runs on every edit, so OK stays enabled exactly while the field holds text.
            updateOkButtonState(s);
            if (StringUtils.isEmpty(s)) {
                removeErrorState();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private boolean isDialogShowing() {
        return this != null && this.isShowing();
    }
}
