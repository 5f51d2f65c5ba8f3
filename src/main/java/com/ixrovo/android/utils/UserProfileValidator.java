/*
 * Checks sign-up style profile fields. Each check returns true or throws a ValidationException
 * that carries the string resource id of the message to show. The checks run in a fixed order:
 * required, then format, then the confirmation match. The first failure is the one reported.
 */
package com.ixrovo.android.utils;

import android.util.Patterns;

import com.ixrovo.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserProfileValidator {

    /**
     * Requires at least one digit, one lowercase letter and one uppercase letter, with six or more
     * characters; "Abc123" passes and "abc123" fails.
     */
    private static final String PASSWORD_PATTERN =
            "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{6,}$";

    public static boolean isValidFirstName(String name) throws ValidationException {
        if (isEmpty(name)) {
            throw new ValidationException(R.string.first_name_is_required);
        }
        return true;
    }

    public static boolean isValidLastName(String name) throws ValidationException {
        if (isEmpty(name)) {
            throw new ValidationException(R.string.last_name_is_required);
        }
        return true;
    }

    /**
     * Inputs must be non-null, because isEmpty calls trim on them. The confirmation must match
     * exactly, so the comparison is case-sensitive.
     */
    public static boolean isValidEmail(String email, String confirmEmail) throws ValidationException {
        if (isEmpty(email)) {
            throw new ValidationException(R.string.error_email_required);
        }
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
        if (!matcher.matches()) {
            throw new ValidationException(R.string.email_invalid);
        }
        if (!email.equals(confirmEmail)) {
            throw new ValidationException(R.string.email_confirm_email_must_match);
        }
        return true;
    }

    public static boolean isValidPassword(String password, String confirmPassword) throws ValidationException {
        if (isEmpty(password)) {
            throw new ValidationException(R.string.error_password_required);
        }
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher = pattern.matcher(password);
        if (!matcher.matches()) {
            throw new ValidationException(R.string.incorrect_password_format);
        }
        if (!password.equals(confirmPassword)) {
            throw new ValidationException(R.string.password_confirm_password_must_match);
        }
        return true;
    }

    public static boolean isValidPhoneNumber(String phoneNumber) throws ValidationException {
        if (isEmpty(phoneNumber)) {
            throw new ValidationException(R.string.phone_number_is_required);
        }
        // The length check runs before the Patterns.PHONE match, so a short number gets the more
        // specific message.
        if (hasFewerThan7Digits(phoneNumber)) {
            throw new ValidationException(R.string.phone_number_at_least_7_digits);
        }
        Matcher matcher = Patterns.PHONE.matcher(phoneNumber);
        if (!matcher.matches()) {
            throw new ValidationException(R.string.phone_invalid);
        }
        return true;
    }

    private static boolean hasFewerThan7Digits(String phoneNumber) {
        // Only '+' and '-' are removed, so spaces and parentheses count toward the total. For
        // example, "+1-555-1234" splits into "", "1", "555" and "1234", which gives 8 and passes,
        // while "555-123" gives 6 and fails.
        String[] digitsArray = phoneNumber.split("[+-]");
        int digitsLength=0;
        for (String digits : digitsArray) {
            digitsLength += digits.length();
        }
        return digitsLength<7;
    }

    private static boolean isEmpty(String text) {
        // Text made only of whitespace counts as empty.
        return text.trim().length() < 1;
    }
}
