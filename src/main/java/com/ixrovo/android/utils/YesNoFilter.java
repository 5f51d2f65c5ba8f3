/*
 * Accepts or rejects each edit to a text field. It builds the text the field would hold after the
 * edit and asks the subclass, through isValidInput, whether that whole text is allowed. Returning
 * "" discards the typed characters, while returning source keeps the edit unchanged.
 */
package com.ixrovo.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

public abstract class YesNoFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String text = source.toString().substring(start, end);

        StringBuilder builder = new StringBuilder(dest.toString());
        // When the insertion point is at the end, the new text is appended; otherwise the replaced
        // range dstart..dend is swapped out. For example, dest "ye" with "s" typed at 2 gives
        // "yes".
        if (dstart == builder.length()) {
            builder.append(text);
        } else {
            builder.replace(dstart, dend, text);
        }

        text = builder.toString();

        return (!isValidInput(text)) ? "" : source;
    }

    protected abstract boolean isValidInput(String text);
}
