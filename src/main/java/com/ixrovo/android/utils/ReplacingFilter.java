/*
 * Base input filter that builds the text the field would hold after an edit and lets a subclass
 * rewrite it; the framework puts the returned string in place of the dest range.
 */
package com.ixrovo.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

//Used to modify EditText input. Subclasses override modifyUserInput(String resultingText, String source)
public abstract class ReplacingFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                               Spanned dest, int destStart, int destEnd) {
        String sourceString = source.toString().substring(sourceStart, sourceEnd);
        StringBuilder destString = new StringBuilder(dest.toString());
        // Inserting at the end appends; any other position replaces dest from destStart to
        // destEnd, so a deletion with an empty source just removes that range.
        if ((destStart == destString.length())) {
            destString.append(sourceString);
        } else {
            destString.replace(destStart, destEnd, sourceString);
        }
        sourceString = destString.toString();

        // newCharacters receives all of source, not only the sourceStart to sourceEnd slice.
        sourceString = modifyUserInput(sourceString, source.toString());

        return sourceString;
    }

    protected abstract String modifyUserInput(String baseString, String newCharacters);
}
