/*
 * Converts between numbers and text: it trims whole doubles, formats with a fixed number of
 * decimals under the phone locale or US conventions, and parses floats that may use a decimal
 * comma. The parse helpers log a failure and return zero.
 */
package com.ixrovo.android.utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class FloatUtils {

	private static final String TAG = "FloatUtils";
	
	/**
     * Format double value to string. If double value is integer value, returns
     * it format without ".0" part. Otherwise, returns initial value as
     * string.
     * @param value to format
     * @return format value as string
     */
	public static String doubleToString(double value) {
		// Whole values drop the fraction, so 3.0 gives "3" while 3.5 stays "3.5". Values beyond
		// long range fail the comparison once the cast saturates, so they keep String.valueOf's
		// form.
		long longValue = (long) value;
        if (value == longValue) {
            return String.valueOf(longValue);
        }
        return String.valueOf(value);
    }

    public static String formatNumberWithLocale(double number,
            int numberOfDigitsAfterTheDot) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat
                .getInstance(LocaleFormatUtils.getPhoneLocale());
        
        // Equal minimum and maximum fix the number of decimals, and grouping is off. With 2
        // digits, 1234.5 gives 1234.50, or 1234,50 under a locale that uses a decimal comma.
        formatter.setMaximumFractionDigits(numberOfDigitsAfterTheDot);
        formatter.setMinimumFractionDigits(numberOfDigitsAfterTheDot);
        formatter.setGroupingUsed(false);
        return formatter.format(number);
    }
    
    public static String formatNumberWithoutLocale(double number,
            int numberOfDigitsAfterTheDot) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat
                .getInstance(Locale.US); 
        formatter.setMaximumFractionDigits(numberOfDigitsAfterTheDot);
        formatter.setMinimumFractionDigits(numberOfDigitsAfterTheDot);
        formatter.setGroupingUsed(false);
        return formatter.format(number);
    }
    
	public static double getDoubleValue(float value){
		double result = 0.0;
		try{
			// Going through the float's shortest decimal text keeps 0.1f as 0.1 instead of its
			// widened binary value.
			result = Double.valueOf(String.valueOf(value));
		}catch(Exception e){
			Log.e(TAG, "Couldn't parse "+value+" into a double value", e);
		}
		return result;
	}
	
	public static float parseToFloat(String str){
		float result = 0.0f;
		try{
			// A decimal comma is accepted, so "3,5" gives 3.5, but "1,234.5" becomes "1.234.5" and
			// fails; null or unparseable input returns 0 after logging.
			result = Float.valueOf(str.replace(",", "."));
		}catch(Exception e){
			Log.e(TAG, "Couldn't parse '"+str+"' into a float value", e);
		}
		return result;
	}
	
	
}
