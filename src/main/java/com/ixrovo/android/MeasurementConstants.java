/*
 * Integer codes grouped by purpose: display and log states, flow and air density types, default
 * primary measurement positions per probe kind, and account levels.
 */
package com.ixrovo.android;

public class MeasurementConstants
{
	/**
	 * Codes are compared by equality: DISPLAY_AND_LOG is 2 while DISPLAY is 3 and LOG is 4, so
	 * numeric order does not follow listing order.
	 */
	public static final int OFF = 1;
	public static final int DISPLAY = 3;
	public static final int LOG = 4;
	public static final int DISPLAY_AND_LOG = 2;

	public static final int FLOW_TYPE_RECT_DUCT = 20;
	public static final int FLOW_TYPE_ROUND_DUCT = 21;
	public static final int FLOW_TYPE_AREA = 22;

	public static final int AIR_DENSITY_TYPE_STANDARD = 10;
	public static final int AIR_DENSITY_TYPE_ACTUAL = 11;

	public static final int VT_DEFAULT_PRIM_MEASUREMENT_POS = 1;
	public static final int TH_DEFAULT_PRIM_MEASUREMENT_POS = 2;
	public static final int VTH_DEFAULT_PRIM_MEASUREMENT_POS = 1;

	public static final int ACCOUNT_LEVEL_BASIC = 1;
	public static final int ACCOUNT_LEVEL_ADVANCED = 2;
	public static final int ACCOUNT_LEVEL_PROFESSIONAL = 3;

	// Differential Pressure measurement position
	public static final int DP_DEFAULT_PRIM_MEASUREMENT_POS = 4;
}
