/*
 * Integer codes for logging mode, where 0 means none chosen, and for storage target.
 */
package com.ixrovo.android;

public class LoggingConstants
{
	public static final int MANUAL_MODE = 1;
	public static final int CONTINUOUS_MODE = 2;
	public static final int NO_MODE = 0; //not selected

	public static final int SAVE_TO_MOBILE = 1;
	public static final int SAVE_TO_SD = 2;
}
