/*
 * An AlertDialog that asks for one line of text and returns it through OnLimitedDialogListener.
 * The input is capped in length, stripped of forbidden characters, and optionally limited to
 * printable ASCII. The constructor stores every option, then initViews inflates and binds the
 * layout and fills it, and setListeners wires the buttons. That order is required because
 * setListeners uses the bound views. Each edit passes through the input filters. When enabled, a
 * watcher keeps Save disabled while the field is empty. On Save, the listener's checkForError can
 * keep the dialog open with an error before onSave and dismiss run.
 */
package com.ixrovo.android.ui.views;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixrovo.android.R;
import com.ixrovo.android.utils.LimitedWordDialogError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class LimitedWordEntryDialog extends AlertDialog {

    /**
     * When true, the text watcher is attached and Save is enabled only while the field is
     * nonempty. When false, Save stays enabled even for empty text.
     */
    boolean useDisableButtonListener;
    private String positiveButtonName;

    private String title;
    private String message;
    private String previousEntry;
    private String hint;

    /**
     * Used both as the TextInputLayout counter limit and as the LengthFilter cap, so the counter
     * and the real limit match.
     */
    private int maxInputLength;
    /**
     * Characters removed from any typed or pasted text by the custom filter, whether or not the
     * ASCII restriction is on.
     */
    private char[] forbiddenCharacters;
    /**
     * Both flags wrap an int and are tested with their own equals against the TRUE constant, not
     * with ==.
     */
    private UseErrorCheckDelegate checkForError;
    private UseEnglishLettersRestriction useEnglishLettersRestriction;

    @Bind(R.id.edit_text_input)
    AppCompatEditText editInputField;

    @Bind(R.id.txt_limited_word_input_dialog_title)
    TextView txtTitle;

    @Bind(R.id.txt_limited_word_input_dialog_message)
    TextView txtMessage;

    @Bind(R.id.grp_edit_holder)
    TextInputLayout grpEditFieldHolder;

    @Bind(R.id.btn_save)
    Button btnSave;

    @Bind(R.id.btn_cancel)
    Button btnCancel;

    private OnLimitedDialogListener onLimitedDialogListener;

    /**
     * Only registered when useDisableButtonListener is true; otherwise Save's enabled state is
     * never changed after construction.
     */
    TextWatcher dialogEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence userInput, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence userInput, int start, int before, int count) {
            // The watcher is added after initViews has set previousEntry, so setListeners computes
            // the Save state for prefilled text when it attaches the watcher.
            updateSaveButtonState(userInput);
            // Clearing the field also hides any error left by a failed save check. That only
            // happens while the dialog is showing.
            if (StringUtils.isEmpty(userInput)) {
                removeErrorState();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * checkForError is consulted on Save only when the dialog was built with
     * UseErrorCheckDelegate.TRUE. A null result or one whose isError is false lets the save go
     * ahead. onCancel runs before the dialog is dismissed.
     */
    public interface OnLimitedDialogListener {
        LimitedWordDialogError checkForError(String enteredName);

        void onSave(String listName);

        void onCancel();
    }

    /**
     * previousEntry must be non-null because initViews calls length() on it. checkForError and
     * useEnglishLettersRestriction must also be non-null because equals is called on them.
     */
    public LimitedWordEntryDialog(
            Context context, String positiveButtonName, boolean useDisableButtonListener, String title,
            String hint, String previousEntry, String message, int maxInputLength, char[] forbiddenCharacters,
            UseErrorCheckDelegate checkForError, UseEnglishLettersRestriction useEnglishLettersRestriction,
           OnLimitedDialogListener onLimitedDialogListener) {
        super(context);
        this.positiveButtonName = positiveButtonName;
        this.useDisableButtonListener = useDisableButtonListener;
        this.title = title;
        this.hint = hint;
        this.previousEntry = previousEntry;
        this.message = message;
        this.maxInputLength = maxInputLength;
        this.forbiddenCharacters = forbiddenCharacters;
        this.onLimitedDialogListener = onLimitedDialogListener;
        this.useEnglishLettersRestriction = useEnglishLettersRestriction;
        this.checkForError = checkForError;

        initViews();
        setListeners();
    }

    private void initViews() {

        // Inflated with no parent; setView below is what attaches it to the dialog.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_limited_word_entry, null);
        ButterKnife.bind(this, dialogView);
        btnSave.setText(positiveButtonName);
        txtTitle.setText(title);
        txtMessage.setText(message);
        grpEditFieldHolder.setHint(hint);
        grpEditFieldHolder.setCounterMaxLength(maxInputLength);
        // The filters are installed after this prefill, so previousEntry is shown as given and
        // only later edits pass through them.
        editInputField.setText(previousEntry);
        // Places the cursor at the end of the prefilled text, e.g. at 5 for "Hello".
        editInputField.setSelection(previousEntry.length());
        editInputField.setFilters(getEditTextCustomInputFilter(maxInputLength));

        setView(dialogView);

    }

    private void setListeners() {

        if (useDisableButtonListener) {
            editInputField.addTextChangedListener(dialogEditTextWatcher);
            updateSaveButtonState(editInputField.getText());
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLimitedDialogListener.onCancel();
                dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Passing the int constant boxes it to an Integer, which
               // UseErrorCheckDelegate.equals unboxes and compares with its stored value.
               if(checkForError.equals(UseErrorCheckDelegate.TRUE)) {

                   LimitedWordDialogError errorHandler = onLimitedDialogListener.checkForError(editInputField.getText().toString());
                   // On error the dialog stays open with the message under the field. The user
                   // must edit and press Save again.
                   if (errorHandler != null && errorHandler.isError()) {
                       grpEditFieldHolder.setError(errorHandler.errorMessage());
                   }

                   else {
                       onLimitedDialogListener.onSave(editInputField.getText().toString());
                       dismiss();
                   }
               }

               else {

                   // Without the check delegate, any text, including empty text when the watcher
                   // is off, is saved at once.
                   onLimitedDialogListener.onSave(editInputField.getText().toString());
                   dismiss();

               }
            }
        });

    }


    /**
     * Returns two filters that Android applies in array order: the character filter first, then
     * LengthFilter on what survives. So removed characters do not count toward the length cap.
     */
    private InputFilter[] getEditTextCustomInputFilter(int maxInputLength) {
        return new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // A SpannableStringBuilder source is edited in place and returned. The
                        // loop runs from the end so that a deletion never shifts characters not
                        // yet visited. Example: "a#b" with '#' forbidden gives i=2 'b' kept, i=1
                        // '#' deleted, i=0 'a' kept, and the result is "ab".
                        if (source instanceof SpannableStringBuilder) {
                            SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;

                            if (useEnglishLettersRestriction.equals(UseEnglishLettersRestriction.TRUE)) {

                                // keep only printable ASCII characters
                                for (int i = end - 1; i >= start; i--) {
                                    char currentChar = source.charAt(i);

                                    // Printable ASCII is the range from space (0x20) to tilde
                                    // (0x7E). A tab (below space) or 'é' (above tilde) is removed,
                                    // as is any forbidden character.
                                    if (currentChar < ' ' || currentChar > '~' || isForbiddenCharacter(currentChar)) {
                                        sourceAsSpannableBuilder.delete(i, i + 1);
                                    }
                                }

                            } else {

                                for (int i = end - 1; i >= start; i--) {
                                    char currentChar = source.charAt(i);

                                    if (isForbiddenCharacter(currentChar)) {
                                        sourceAsSpannableBuilder.delete(i, i + 1);
                                    }
                                }
                            }

                        } else {

                            // Any other source is copied forward into a new String holding only
                            // the allowed characters. For example, "x\ty" with the ASCII
                            // restriction becomes "xy".
                            StringBuilder filteredStringBuilder = new StringBuilder();

                            if (useEnglishLettersRestriction.equals(UseEnglishLettersRestriction.TRUE)) {

                                for (int i = start; i < end; i++) {
                                    char letter = source.charAt(i);

                                    if (letter >= ' ' && letter <= '~' && !isForbiddenCharacter(letter)) {
                                        filteredStringBuilder.append(letter);
                                    }
                                }

                            } else {

                                for (int i = start; i < end; i++) {
                                    char letter = source.charAt(i);

                                    if (!isForbiddenCharacter(letter)) {
                                        filteredStringBuilder.append(letter);
                                    }
                                }
                            }

                            // Returning a new value makes it replace the inserted range. Returning
                            // the edited builder in the other branch has the same effect.
                            source = filteredStringBuilder.toString();

                        }

                        return source;
                    }

                    // A linear search of the forbidden array. Commons Lang's ArrayUtils.contains
                    // returns false for a null array, so null means nothing is forbidden.
                    private boolean isForbiddenCharacter(char currentChar) {
                        return ArrayUtils.contains(forbiddenCharacters, currentChar);
                    }

                },
                new InputFilter.LengthFilter(maxInputLength)};
    }

    /**
     * setErrorEnabled(false) hides the error text. refreshDrawableState redraws the field without
     * the error styling.
     */
    private void removeErrorState() {
        if (isDialogShowing()) {
            grpEditFieldHolder.setErrorEnabled(false);
            grpEditFieldHolder.refreshDrawableState();
        }
    }



    /**
     * Null or empty input disables Save; any character, even a space, enables it.
     */
    private void updateSaveButtonState(CharSequence input) {
        boolean enabled = !StringUtils.isEmpty(input);

        btnSave.setEnabled(enabled);
    }

    /**
     * The result equals isShowing().
     */
    private boolean isDialogShowing() {
        return this != null && isShowing();
    }

    /**
     * Wraps one of the ints TRUE (0) or FALSE (1). equals expects an Integer argument: the (int)
     * cast unboxes it, so another type throws ClassCastException and null throws
     * NullPointerException.
     */
    public static class UseErrorCheckDelegate {
        public static final int TRUE = 0;
        public static final int FALSE = 1;

        public UseErrorCheckDelegate(@ErrorCheckDelegate int useErrorCheckDelegate) {
            this.useErrorCheckDelegate = useErrorCheckDelegate;
        }

        private int useErrorCheckDelegate;

        @ErrorCheckDelegate
        public int getUseErrorCheckDelegate() {
            return useErrorCheckDelegate;
        }

        @Override
        public boolean equals(Object object) {
            return getUseErrorCheckDelegate() == (int)object;
        }

        /**
         * Marker annotation kept in class files but not at runtime; it declares no allowed values.
         */
        @Retention(RetentionPolicy.CLASS)
        public @interface ErrorCheckDelegate {
        }
    }

    /**
     * Same int-wrapper pattern, deciding whether the input filter also restricts text to printable
     * ASCII.
     */
    public static class UseEnglishLettersRestriction {
        public static final int TRUE = 0;
        public static final int FALSE = 1;

        public UseEnglishLettersRestriction(@EnglishLettersRestriction int useEnglishLettersRestriction) {
            this.useEnglishLettersRestriction = useEnglishLettersRestriction;
        }

        private int useEnglishLettersRestriction;

        @EnglishLettersRestriction
        public int getUseEnglishLettersRestriction() {
            return useEnglishLettersRestriction;
        }

        @Override
        public boolean equals(Object object) {
            return getUseEnglishLettersRestriction() == (int)object;
        }

        @Retention(RetentionPolicy.CLASS)
        public @interface EnglishLettersRestriction {
        }
    }

}
