/*
 * Input filter that lets an edit through only when every character typed or pasted is a digit, '+'
 * or '-'; otherwise it drops the whole insertion by returning an empty string.
 */
package com.ixrovo.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class PhoneNumberFilter implements InputFilter {
    private  static final int ASCII_NUMBERS_START = 48;
    private  static final int ASCII_NUMBERS_END = 57;
    private  static final int ASCII_PLUS = 43;
    private  static final int ASCII_MINUS = 45;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The check covers the whole source, not just start to end, so pasting "+1 555" is
        // rejected entirely because of the space. An empty source, as on a deletion, passes
        // unchanged.
        if (source.length() > 0 && !areAllowedCharacters(source)) {
            source = "";
        }

        return source;
    }

    private boolean areAllowedCharacters(CharSequence source) {
        boolean result = true;
        for (int i = 0; i < source.length(); i++) {
            boolean isAllowedCharacter = isAllowedCharacter(source.charAt(i));
            if (!isAllowedCharacter) {
                result = false;
                break;
            }
        }

        return result;
    }

    private boolean isAllowedCharacter(int characterASCII) {
        return (characterASCII >= ASCII_NUMBERS_START && characterASCII <= ASCII_NUMBERS_END) ||
                (characterASCII == ASCII_PLUS) || (characterASCII == ASCII_MINUS);
    }


}
