package com.ixrovo.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * This InputFilter limits entered values to the specified number of digits before and
 * after the decimal point.
 * For example, if you specified 2 and 2 as the max, the filter would accept 12.34 but
 * reject 123.45 and 1.234.
 */
public class DecimalPrecisionFilter implements InputFilter {
    private int maxDigitsBeforeDecimal;
    private int maxDigitsAfterDecimal;

    public DecimalPrecisionFilter(int maxDigitsBeforeDecimal, int maxDigitsAfterDecimal) {
        this.maxDigitsBeforeDecimal = maxDigitsBeforeDecimal;
        this.maxDigitsAfterDecimal = maxDigitsAfterDecimal;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The check runs on the whole text as it would read after this edit, not on the keystroke
        // alone.
        String keyStroke = source.toString().substring(start, end);

        StringBuilder newString = new StringBuilder(dest.toString());
        if (dstart == newString.length()) {
            newString.append(keyStroke);
        } else {
            newString.replace(dstart, dend, keyStroke);
        }
        keyStroke = newString.toString();

        // Add one to the maxDigitsBeforeDecimal to account for the negative sign if it exists.
        int maxDigitsBeforeDecimalWithNegativeSign = maxDigitsBeforeDecimal;
        if (keyStroke.startsWith("-")) {
            maxDigitsBeforeDecimalWithNegativeSign++;
        }

        // A comma counts as the decimal point, so comma locales get the same limits.
        keyStroke = keyStroke.replace(",", ".");
        if (keyStroke.contains(".")) { // Number has a decimal point in it
            int indexOfDecimal = keyStroke.indexOf('.');
            // The integer part is rejected only when the edit lands before the point. With a
            // maximum of 2, "12.3" cannot become "123.3".
            if (dstart < indexOfDecimal && indexOfDecimal > maxDigitsBeforeDecimalWithNegativeSign) {
                // Returning "" drops the edit. Returning source accepts it unchanged.
                return "";
            } else {
                // For example, with 2 digits after the point, "-1.2" has the point at index 2, so
                // the limit is 5 and "-1.234" (length 6) is rejected.
                int maxDecimalIndex = indexOfDecimal + 1 + maxDigitsAfterDecimal;
                if (keyStroke.length() > maxDecimalIndex) {
                    return "";
                }
            }
        } else { // No decimal point in number
            if (keyStroke.length() > maxDigitsBeforeDecimalWithNegativeSign) {
                return "";
            }
        }

        return source;
    }
}
