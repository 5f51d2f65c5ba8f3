/*
 * Formats picker values as at least two zero-padded digits plus the given suffix, for example 7
 * with "s" gives "07s".
 */
package com.ixrovo.android.utils;

import android.widget.NumberPicker;

public class TimeFormatter implements NumberPicker.Formatter {
    private String suffix;

    public TimeFormatter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String format(int value) {
        return String.format("%02d%s",value, suffix);
    }
}
