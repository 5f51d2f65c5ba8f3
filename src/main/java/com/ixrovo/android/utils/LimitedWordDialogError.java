/*
 * Mutable pair of an error flag and its message; the setters are independent, so clearing the flag
 * keeps the old message.
 */
package com.ixrovo.android.utils;

public class LimitedWordDialogError {
	
	private boolean isError;
	private String errorMessage;
	
	public boolean isError() {
		return isError;
	}
	public void setError(boolean isError) {
		this.isError = isError;
	}
	public String errorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}
}
