/*
 * An InputFilter that refuses an inserted chunk of text if it contains any character outside
 * printable ASCII. The allowed range is 33 to 126, or 32 to 126 when the filter is built with
 * withSpace set, so that the space is also let in.
 */
package com.ixrovo.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * This filter will check an input text if it contains only allowed characters
 * <p/>
 * Allowed characters:
 * ASCII with space - 32-126
 * ASCII without space - 33-126
 */
public class AllowedCharactersFilter implements InputFilter {

    private static final int ASCII_ALLOWED_CHARACTERS_WITHOUT_SPACE_START = 33;

    private static final int ASCII_ALLOWED_CHARACTERS_START = 32;

    private static final int ASCII_ALLOWED_CHARACTERS_END = 126;

    private boolean withSpace = false;

    public AllowedCharactersFilter(boolean withSpace) {
        this.withSpace = withSpace;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning an empty string drops the whole insertion, not just the bad characters;
        // returning source accepts it as is. An empty source, as in a deletion, always passes.
        if (source.length() > 0 && !areAllowedCharacters(source)) {
            return "";
        }

        return source;

    }

    private boolean areAllowedCharacters(CharSequence text) {
        boolean areAllowed = true;

        for (int i = 0; i < text.length(); i++) {

            boolean isAllowedCharacter = isAllowedCharacter(text.charAt(i));
            if (!isAllowedCharacter) {
                areAllowed = false;
                break;
            }
        }

        return areAllowed;
    }

    /**
     * Each char is compared by its UTF-16 code value, so 'A' (65) passes and 'é' (233) or a tab
     * (9) is rejected.
     */
    private boolean isAllowedCharacter(int characterASCII) {
        if (withSpace) {
            return characterASCII >= ASCII_ALLOWED_CHARACTERS_START && characterASCII <= ASCII_ALLOWED_CHARACTERS_END;
        } else {
            return characterASCII >= ASCII_ALLOWED_CHARACTERS_WITHOUT_SPACE_START && characterASCII <= ASCII_ALLOWED_CHARACTERS_END;
        }
    }
}
