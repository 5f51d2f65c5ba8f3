package com.ixrovo.android.utils;

/**
 * Carries either a plain message or a string resource id; whichever constructor is not used leaves
 * the other value null or 0.
 */
public class ValidationException extends Exception {

    private int errorMessageResource;

    public ValidationException(String detailMessage) {
        super(detailMessage);
    }

    public ValidationException(int errorMessageResource) {
        this.errorMessageResource = errorMessageResource;
    }

    public int getErrorMessageResource() {
        return errorMessageResource;
    }
}
