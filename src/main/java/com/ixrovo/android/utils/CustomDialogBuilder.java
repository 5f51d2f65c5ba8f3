/*
 * Extends the support AlertDialog builder so that each dialog it shows gets 16dip title and
 * message text and 14dip buttons in the app's primary color. The static helper applies the same
 * styling to a dialog that was built and shown elsewhere. Both paths run the same three private
 * helpers, and those helpers skip any view the dialog does not have. Styling has to happen after
 * the dialog is shown, because the title, message and button views are looked up on the created
 * dialog.
 */
package com.ixrovo.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import com.ixrovo.android.R;

public class CustomDialogBuilder extends AlertDialog.Builder {

    /**
     * Uses R.style.BlueButtonsDialogStyle as the theme when the caller does not pass one.
     */
    public CustomDialogBuilder(Context context) {
        super(context, R.style.BlueButtonsDialogStyle);
    }

    public CustomDialogBuilder(Context context, int dialogStyleId) {
        super(context, dialogStyleId);
    }


    @Override
    public AlertDialog show() {
        // Styling comes after super.show() because getButton and findViewById can return null
        // until the dialog has been created.
        final AlertDialog alertDialog = super.show();
        Button b1 = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        Button b2 = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
        Button b3 = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
        setTitleStyle(alertDialog);
        setMessageStyle(alertDialog);
        setButtonStyle(b1, getContext());
        setButtonStyle(b2, getContext());
        setButtonStyle(b3, getContext());
        return alertDialog;
    }

    /**
     * Call this only after the dialog is shown, for the same reason as in show(). The button color
     * is resolved with the dialog's own context.
     */
    public static void changeDialogStyle(AlertDialog alertDialog) {
        Button b1 = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        Button b2 = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
        Button b3 = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
        setTitleStyle(alertDialog);
        setMessageStyle(alertDialog);
        setButtonStyle(b1, alertDialog.getContext());
        setButtonStyle(b2, alertDialog.getContext());
        setButtonStyle(b3, alertDialog.getContext());
    }

    private static void setTitleStyle(AlertDialog dialog) {
        // Looks up the platform's "alertTitle" id by name at runtime. getIdentifier returns 0 when
        // the id is not found, and the check below then turns the call into a no-op.
        int titleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        Log.e("tag","TitleId:" + titleId);
        if (titleId > 0) {
            TextView dialogTitle = (TextView) dialog.findViewById(titleId);
            if (dialogTitle != null) {
                Log.e("tag","TitleId:" + titleId);
                dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        }
    }

    private static void setMessageStyle(AlertDialog dialog) {
        // If the dialog has no message view this returns null, and the text size is left
        // unchanged.
        TextView dialogTitle = (TextView) dialog.findViewById(android.R.id.message);
        if (dialogTitle != null) {
            dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
    }

    private static void setButtonStyle(Button button, Context context) {
        // A button is null when the dialog has no button of that kind.
        if (button != null) {
            button.setTextColor(ContextCompat.getColor(context, R.color.primary));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
    }



}
