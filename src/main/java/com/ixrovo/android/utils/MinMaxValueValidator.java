/*
 * Holds per-unit limits for ten measurement type codes and checks a double against them. Four
 * families of constants give the lowest and highest accepted target value and the smallest and
 * largest accepted target range. Four dispatchers map a measurement type code to a per-type
 * lookup, which maps a unit byte to one constant. checkTargetValue and checkTargetRange call the
 * min and max dispatchers of their family and pack both bounds and an inclusive in-range flag into
 * a MinMaxResult. Everything is static and nothing changes after class initialization, so calls
 * can come in any order.
 */
package com.ixrovo.android.utils;

import com.ixrovo.android.cmn.MinMaxResult;

/**
 * Only static constants and static methods are declared, and no field is written after class
 * initialization.
 */
public class MinMaxValueValidator {
	// Min Target Value
	public static final double MIN_TARGET_VALUE_AIR_VELOCITY_M_S = 0.0;
	/**
	 * Temperature, dew point and wet bulb share the same bounds: 0 to 140 in Fahrenheit and -17.8
	 * to 60 in Celsius. The Celsius pair is the Fahrenheit pair converted and rounded to one
	 * decimal: (0 − 32) × 5/9 ≈ −17.8 and (140 − 32) × 5/9 = 60.
	 */
	public static final double MIN_TARGET_VALUE_TEMP_F = 0.0;
	public static final double MIN_TARGET_VALUE_TEMP_C = -17.8;
	public static final double MIN_TARGET_VALUE_RH = 0.0;
	/**
	 * Differential pressure bounds are symmetric around zero in every unit: each
	 * MIN_TARGET_VALUE_D_PRESSURE constant is the negation of its MAX counterpart. The pascal
	 * maximum is declared here next to its minimum rather than in the max group below.
	 */
	public static final double MIN_TARGET_VALUE_D_PRESSURE_PA = -3736.2;
	public static final double MAX_TARGET_VALUE_D_PRESSURE_PA = 3736.2;
	public static final double MIN_TARGET_VALUE_DEW_POINT_F = 0.0;
	public static final double MIN_TARGET_VALUE_DEW_POINT_C = -17.8;
	public static final double MIN_TARGET_VALUE_WET_BULB_F = 0.0;
	public static final double MIN_TARGET_VALUE_WET_BULB_C = -17.8;

	public static final double MIN_TARGET_VALUE_AIR_VELOCITY_FT_MIN = 0.0;
	/**
	 * Barometric minimums exist for seven units only, with no pascal or millimetre-of-water entry,
	 * so the barometric lookups return their fallback for those unit codes.
	 */
	public static final double MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_CMH2O = 690.6;
	public static final double MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_HPA = 677.3;
	public static final double MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_KPA = 67.73;
	public static final double MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_MMHG = 508.0;
	public static final double MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_CMHG = 50.8;
	public static final double MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_INHG = 20.0;
	public static final double MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_INH2O = 271.9;
	public static final double MIN_TARGET_VALUE_D_PRESSURE_CMH2O = -38.1;
	public static final double MIN_TARGET_VALUE_D_PRESSURE_HPA = -37.362;
	public static final double MIN_TARGET_VALUE_D_PRESSURE_KPA = -3.7362;
	public static final double MIN_TARGET_VALUE_D_PRESSURE_MMHG = -28.024;
	public static final double MIN_TARGET_VALUE_D_PRESSURE_CMHG = -2.8024;
	public static final double MIN_TARGET_VALUE_D_PRESSURE_INHG = -1.1033;
	public static final double MIN_TARGET_VALUE_D_PRESSURE_INH2O = -15.0;
	public static final double MIN_TARGET_VALUE_D_PRESSURE_MMH2O = -381.0;
	/**
	 * Flow minimums are all zero, so a negative flow target fails checkTargetValue for every known
	 * flow unit.
	 */
	public static final double MIN_TARGET_VALUE_FLOW_M3_SEC = 0.0;
	public static final double MIN_TARGET_VALUE_FLOW_FT3_MIN = 0.0;
	public static final double MIN_TARGET_VALUE_FLOW_M3_HOUR = 0.0;
	public static final double MIN_TARGET_VALUE_FLOW_L_SEC = 0.0;

	// Max Target Value
	public static final double MAX_TARGET_VALUE_AIR_VELOCITY_M_S = 78.74;
	/**
	 * Upper bounds cover exactly the same type and unit codes as the lower bounds above. For any
	 * type and unit, the min and max lookups therefore return either two constants or their two
	 * fallbacks together.
	 */
	public static final double MAX_TARGET_VALUE_TEMP_F = 140.0;
	public static final double MAX_TARGET_VALUE_TEMP_C = 60.0;
	public static final double MAX_TARGET_VALUE_RH = 100.0;
	public static final double MAX_TARGET_VALUE_DEW_POINT_F = 140.0;
	public static final double MAX_TARGET_VALUE_DEW_POINT_C = 60.0;
	public static final double MAX_TARGET_VALUE_WET_BULB_F = 140.0;
	public static final double MAX_TARGET_VALUE_WET_BULB_C = 60.0;

	public static final double MAX_TARGET_VALUE_AIR_VELOCITY_FT_MIN = 15500.0;
	public static final double MAX_TARGET_VALUE_D_PRESSURE_CMH2O = 38.1;
	public static final double MAX_TARGET_VALUE_D_PRESSURE_HPA = 37.362;
	public static final double MAX_TARGET_VALUE_D_PRESSURE_KPA = 3.7362;
	public static final double MAX_TARGET_VALUE_D_PRESSURE_MMHG = 28.024;
	public static final double MAX_TARGET_VALUE_D_PRESSURE_CMHG = 2.8024;
	public static final double MAX_TARGET_VALUE_D_PRESSURE_INHG = 1.1033;
	public static final double MAX_TARGET_VALUE_D_PRESSURE_INH2O = 15.0;
	public static final double MAX_TARGET_VALUE_D_PRESSURE_MMH2O = 381.0;
	public static final double MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_CMH2O = 1277.7;
	public static final double MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_HPA = 1253.0;
	public static final double MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_KPA = 125.3;
	public static final double MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_MMHG = 939.8;
	public static final double MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_CMHG = 93.98;
	public static final double MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_INHG = 37.0;
	public static final double MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_INH2O = 503.0;
	/**
	 * The m3/s, m3/h and L/s maxima are 3657.58925 multiplied by 1, 3600 and 1000 respectively,
	 * e.g. 3657.58925 × 3600 = 13167321.3.
	 */
	public static final double MAX_TARGET_VALUE_FLOW_M3_SEC = 3657.58925;
	public static final double MAX_TARGET_VALUE_FLOW_FT3_MIN = 7750000.0;
	public static final double MAX_TARGET_VALUE_FLOW_M3_HOUR = 13167321.3;
	public static final double MAX_TARGET_VALUE_FLOW_L_SEC = 3657589.25;

	// Min Range Value
	public static final double MIN_TARGET_RANGE_AIR_VELOCITY_M_S = 0.01;
	/**
	 * Smallest accepted target range per unit; checkTargetRange rejects anything below these. With
	 * the Celsius entry, for example, a range of 0.05 fails and 0.1 passes.
	 */
	public static final double MIN_TARGET_RANGE_TEMP_F = 0.1;
	public static final double MIN_TARGET_RANGE_TEMP_C = 0.1;
	public static final double MIN_TARGET_RANGE_RH = 0.1;
	public static final double MIN_TARGET_RANGE_D_PRESSURE_PA = 0.1;
	public static final double MIN_TARGET_RANGE_DEW_POINT_F = 0.1;
	public static final double MIN_TARGET_RANGE_DEW_POINT_C = 0.1;
	public static final double MIN_TARGET_RANGE_WET_BULB_F = 0.1;
	public static final double MIN_TARGET_RANGE_WET_BULB_C = 0.1;

	public static final double MIN_TARGET_RANGE_AIR_VELOCITY_FT_MIN = 1.0;
	public static final double MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_CMH2O = 0.1;
	public static final double MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_HPA = 0.1;
	public static final double MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_KPA = 0.01;
	public static final double MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_MMHG = 0.1;
	public static final double MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_CMHG = 0.01;
	public static final double MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_INHG = 0.01;
	public static final double MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_INH2O = 0.1;
	/**
	 * Differential pressure allows finer range steps than barometric pressure in the same unit,
	 * for example 0.001 against 0.1 for hPa.
	 */
	public static final double MIN_TARGET_RANGE_D_PRESSURE_CMH2O = 0.001;
	public static final double MIN_TARGET_RANGE_D_PRESSURE_HPA = 0.001;
	public static final double MIN_TARGET_RANGE_D_PRESSURE_KPA = 0.0001;
	public static final double MIN_TARGET_RANGE_D_PRESSURE_MMHG = 0.001;
	public static final double MIN_TARGET_RANGE_D_PRESSURE_CMHG = 0.0001;
	public static final double MIN_TARGET_RANGE_D_PRESSURE_INHG = 0.0001;
	public static final double MIN_TARGET_RANGE_D_PRESSURE_INH2O = 0.001;
	public static final double MIN_TARGET_RANGE_D_PRESSURE_MMH2O = 0.01;
	public static final double MIN_TARGET_RANGE_FLOW_M3_SEC = 0.00001;
	public static final double MIN_TARGET_RANGE_FLOW_FT3_MIN = 0.01;
	public static final double MIN_TARGET_RANGE_FLOW_M3_HOUR = 0.01;
	public static final double MIN_TARGET_RANGE_FLOW_L_SEC = 0.01;

	// Max Range Value
	public static final double MAX_TARGET_RANGE_AIR_VELOCITY_M_S = 39.37;
	/**
	 * In this group each largest accepted range is half the span between the matching min and max
	 * target values, rounded. For Celsius temperature (60 − (−17.8)) / 2 = 38.9, and for RH (100 −
	 * 0) / 2 = 50.
	 */
	public static final double MAX_TARGET_RANGE_TEMP_F = 70.0;
	public static final double MAX_TARGET_RANGE_TEMP_C = 38.9;
	public static final double MAX_TARGET_RANGE_RH = 50.0;
	public static final double MAX_TARGET_RANGE_D_PRESSURE_PA = 3736.2;
	public static final double MAX_TARGET_RANGE_DEW_POINT_F = 70.0;
	public static final double MAX_TARGET_RANGE_DEW_POINT_C = 38.9;
	public static final double MAX_TARGET_RANGE_WET_BULB_F = 70.0;
	public static final double MAX_TARGET_RANGE_WET_BULB_C = 38.9;
	
	public static final double MAX_TARGET_RANGE_AIR_VELOCITY_FT_MIN = 7750.0;
	/**
	 * Barometric examples of the same half-span rule: hPa gives (1253.0 − 677.3) / 2 = 287.85,
	 * stored as 287.9, and inHg gives (37.0 − 20.0) / 2 = 8.5.
	 */
	public static final double MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_CMH2O = 293.5;
	public static final double MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_HPA = 287.9;
	public static final double MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_KPA = 28.78;
	public static final double MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_MMHG = 215.9;
	public static final double MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_CMHG = 21.59;
	public static final double MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_INHG = 8.5;
	public static final double MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_INH2O = 115.6;
	/**
	 * Because differential pressure bounds mirror around zero, half the span equals the maximum
	 * value itself: (38.1 − (−38.1)) / 2 = 38.1 cmH2O.
	 */
	public static final double MAX_TARGET_RANGE_D_PRESSURE_CMH2O = 38.1;
	public static final double MAX_TARGET_RANGE_D_PRESSURE_HPA = 37.362;
	public static final double MAX_TARGET_RANGE_D_PRESSURE_KPA = 3.7362;
	public static final double MAX_TARGET_RANGE_D_PRESSURE_MMHG = 28.024;
	public static final double MAX_TARGET_RANGE_D_PRESSURE_CMHG = 2.8024;
	public static final double MAX_TARGET_RANGE_D_PRESSURE_INHG = 1.1033;
	public static final double MAX_TARGET_RANGE_D_PRESSURE_INH2O = 15.0;
	public static final double MAX_TARGET_RANGE_D_PRESSURE_MMH2O = 381.0;
	/**
	 * Flow ranges are half the flow maxima, e.g. 7750000 / 2 = 3875000 ft3/min.
	 */
	public static final double MAX_TARGET_RANGE_FLOW_M3_SEC = 1828.79463;
	public static final double MAX_TARGET_RANGE_FLOW_FT3_MIN = 3875000.0;
	public static final double MAX_TARGET_RANGE_FLOW_M3_HOUR = 6583660.65;
	public static final double MAX_TARGET_RANGE_FLOW_L_SEC = 1828794.63;

	/**
	 * Selects the per-type lookup for the lowest accepted target value. Type codes 8 and 9 both
	 * use the flow table, and 1 and 10 both use the air velocity table. The unit byte is passed
	 * through unchanged, and only the chosen lookup interprets it.
	 */
	public static double getMinTargetValue(int measurementType, byte unit) {
		// Kept when measurementType is outside 1 to 10. Double.MIN_VALUE is the smallest positive
		// double, not the most negative one. With this fallback, a value of 0 or below fails the
		// lower-bound test while any positive value passes it.
		double result = Double.MIN_VALUE;
		// Check we know the reading type.
		switch (measurementType) {
		case 1:
			result = getMinTargetValueAirVelocity(unit);
			break;
		case 4:
			result = getMinTargetValueDPressure(unit);
			break;
		case 2:
			result = getMinTargetValueTemperature(unit);
			break;
		case 3:
			result = getMinTargetValueRelativeHumidity(unit);
			break;
		case 5:
			result = getMinTargetValueBPressure(unit);
			break;
		case 6:
			result = getMinTargetValueDewPoint(unit);
			break;
		case 7:
			result = getMinTargetValueWetBulb(unit);
			break;
		case 8:
			result = getMinTargetValueFlow(unit);
			break;
		case 9:
			result = getMinTargetValueFlow(unit);
			break;
		case 10:
			result = getMinTargetValueAirVelocity(unit);
			break;
		}
		return result;
	}

	/**
	 * Unit 1 selects the ft/min constant and unit 2 the m/s constant. Any other byte, including a
	 * code used by another measurement type such as 3, leaves the Double.MIN_VALUE fallback.
	 */
	public static double getMinTargetValueAirVelocity(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 1:
			result = MIN_TARGET_VALUE_AIR_VELOCITY_FT_MIN;
			break;
		case 2:
			result = MIN_TARGET_VALUE_AIR_VELOCITY_M_S;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Units 3 and 4 map to the Celsius and Fahrenheit constants. The dew point and wet bulb
	 * lookups use the same two codes and return equal numbers.
	 */
	public static double getMinTargetValueTemperature(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 3:
			result = MIN_TARGET_VALUE_TEMP_C;
			break;
		case 4:
			result = MIN_TARGET_VALUE_TEMP_F;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Relative humidity has one unit code, 5; every other byte returns the fallback.
	 */
	public static double getMinTargetValueRelativeHumidity(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 5:
			result = MIN_TARGET_VALUE_RH;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Differential pressure accepts nine unit codes, 6 to 14, each mapped to the constant named
	 * for its unit, e.g. 7 to pascal and 13 to millimetres of water. Case order has no effect
	 * because each case ends in break.
	 */
	public static double getMinTargetValueDPressure(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 14:
			result = MIN_TARGET_VALUE_D_PRESSURE_CMH2O;
			break;
		case 7:
			result = MIN_TARGET_VALUE_D_PRESSURE_PA;
			break;
		case 8:
			result = MIN_TARGET_VALUE_D_PRESSURE_HPA;
			break;
		case 13:
			result = MIN_TARGET_VALUE_D_PRESSURE_MMH2O;
			break;
		case 9:
			result = MIN_TARGET_VALUE_D_PRESSURE_KPA;
			break;
		case 10:
			result = MIN_TARGET_VALUE_D_PRESSURE_MMHG;
			break;
		case 11:
			result = MIN_TARGET_VALUE_D_PRESSURE_CMHG;
			break;
		case 12:
			result = MIN_TARGET_VALUE_D_PRESSURE_INHG;
			break;
		case 6:
			result = MIN_TARGET_VALUE_D_PRESSURE_INH2O;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Uses the same unit codes as the differential pressure lookup except 7 and 13, which have no
	 * barometric constant and so return Double.MIN_VALUE.
	 */
	public static double getMinTargetValueBPressure(byte measurementUnit) {
		double result = Double.MIN_VALUE;

		switch (measurementUnit) {

		case 14:
			result = MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_CMH2O;
			break;
		case 8:
			result = MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_HPA;
			break;
		case 9:
			result = MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_KPA;
			break;
		case 10:
			result = MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_MMHG;
			break;
		case 11:
			result = MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_CMHG;
			break;
		case 12:
			result = MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_INHG;
			break;
		case 6:
			result = MIN_TARGET_VALUE_BAROMETRIC_PRESSURE_INH2O;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Flow unit codes are 15 (ft3/min), 16 (m3/s), 17 (m3/h) and 18 (L/s). None of them overlaps a
	 * unit code of another type, whose codes stop at 14.
	 */
	public static double getMinTargetValueFlow(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 15:
			result = MIN_TARGET_VALUE_FLOW_FT3_MIN;
			break;
		case 17:
			result = MIN_TARGET_VALUE_FLOW_M3_HOUR;
			break;
		case 16:
			result = MIN_TARGET_VALUE_FLOW_M3_SEC;
			break;
		case 18:
			result = MIN_TARGET_VALUE_FLOW_L_SEC;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Same unit codes and same numbers as the temperature lookup.
	 */
	public static double getMinTargetValueDewPoint(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 3:
			result = MIN_TARGET_VALUE_DEW_POINT_C;
			break;
		case 4:
			result = MIN_TARGET_VALUE_DEW_POINT_F;
			break;
		default:
			break;
		}
		return result;
	}
	
	public static double getMinTargetValueWetBulb(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 3:
			result = MIN_TARGET_VALUE_WET_BULB_C;
			break;
		case 4:
			result = MIN_TARGET_VALUE_WET_BULB_F;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Mirror of getMinTargetValue for the upper bound, with the same type-to-table mapping. The
	 * fallback here is Double.MAX_VALUE. For an unknown type or unit the check therefore accepts
	 * every positive finite value up to about 1.8e308.
	 */
	public static double getMaxTargetValue(int measurementType, byte unit) {
		double result = Double.MAX_VALUE;
		// Check we know the reading type.
		switch (measurementType) {
		case 1:
			result = getMaxTargetValueAirVelocity(unit);
			break;
		case 4:
			result = getMaxTargetValueDPressure(unit);
			break;
		case 2:
			result = getMaxTargetValueTemperature(unit);
			break;
		case 3:
			result = getMaxTargetValueRelativeHumidity(unit);
			break;
		case 5:
			result = getMaxTargetValueBPressure(unit);
			break;
		case 6:
			result = getMaxTargetValueDewPoint(unit);
			break;
		case 7:
			result = getMaxTargetValueWetBulb(unit);
			break;
		case 8:
			result = getMaxTargetValueFlow(unit);
			break;
		case 9:
			result = getMaxTargetValueFlow(unit);
			break;
		case 10:
			result = getMaxTargetValueAirVelocity(unit);
			break;
		}
		return result;
	}

	/**
	 * Each max lookup uses the same unit codes as its min counterpart but falls back to
	 * Double.MAX_VALUE.
	 */
	public static double getMaxTargetValueAirVelocity(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 1:
			result = MAX_TARGET_VALUE_AIR_VELOCITY_FT_MIN;
			break;
		case 2:
			result = MAX_TARGET_VALUE_AIR_VELOCITY_M_S;
			break;
		default:
			break;
		}
		return result;
	}

	public static double getMaxTargetValueTemperature(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 3:
			result = MAX_TARGET_VALUE_TEMP_C;
			break;
		case 4:
			result = MAX_TARGET_VALUE_TEMP_F;
			break;
		default:
			break;
		}
		return result;
	}

	public static double getMaxTargetValueRelativeHumidity(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 5:
			result = MAX_TARGET_VALUE_RH;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Returns the positive half of the symmetric differential pressure band; the matching min
	 * lookup returns its negation for the same unit.
	 */
	public static double getMaxTargetValueDPressure(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 14:
			result = MAX_TARGET_VALUE_D_PRESSURE_CMH2O;
			break;
		case 7:
			result = MAX_TARGET_VALUE_D_PRESSURE_PA;
			break;
		case 8:
			result = MAX_TARGET_VALUE_D_PRESSURE_HPA;
			break;
		case 13:
			result = MAX_TARGET_VALUE_D_PRESSURE_MMH2O;
			break;
		case 9:
			result = MAX_TARGET_VALUE_D_PRESSURE_KPA;
			break;
		case 10:
			result = MAX_TARGET_VALUE_D_PRESSURE_MMHG;
			break;
		case 11:
			result = MAX_TARGET_VALUE_D_PRESSURE_CMHG;
			break;
		case 12:
			result = MAX_TARGET_VALUE_D_PRESSURE_INHG;
			break;
		case 6:
			result = MAX_TARGET_VALUE_D_PRESSURE_INH2O;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * As in the min lookup, units 7 and 13 have no barometric entry and return the fallback, here
	 * Double.MAX_VALUE.
	 */
	public static double getMaxTargetValueBPressure(byte measurementUnit) {
		double result = Double.MAX_VALUE;

		switch (measurementUnit) {

		case 14:
			result = MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_CMH2O;
			break;
		case 8:
			result = MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_HPA;
			break;
		case 9:
			result = MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_KPA;
			break;
		case 10:
			result = MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_MMHG;
			break;
		case 11:
			result = MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_CMHG;
			break;
		case 12:
			result = MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_INHG;
			break;
		case 6:
			result = MAX_TARGET_VALUE_BAROMETRIC_PRESSURE_INH2O;
			break;
		default:
			break;
		}
		return result;
	}

	public static double getMaxTargetValueFlow(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 15:
			result = MAX_TARGET_VALUE_FLOW_FT3_MIN;
			break;
		case 17:
			result = MAX_TARGET_VALUE_FLOW_M3_HOUR;
			break;
		case 16:
			result = MAX_TARGET_VALUE_FLOW_M3_SEC;
			break;
		case 18:
			result = MAX_TARGET_VALUE_FLOW_L_SEC;
			break;
		default:
			break;
		}
		return result;
	}

	public static double getMaxTargetValueDewPoint(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 3:
			result = MAX_TARGET_VALUE_DEW_POINT_C;
			break;
		case 4:
			result = MAX_TARGET_VALUE_DEW_POINT_F;
			break;
		default:
			break;
		}
		return result;
	}
	
	public static double getMaxTargetValueWetBulb(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 3:
			result = MAX_TARGET_VALUE_WET_BULB_C;
			break;
		case 4:
			result = MAX_TARGET_VALUE_WET_BULB_F;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Lowest accepted target range. The case order differs from getMinTargetValue, but type codes
	 * map to the same tables, including 8 and 9 to flow and 10 to air velocity.
	 */
	public static double getMinTargetRange(int measurementType, byte unit) {
		// Outside type codes 1 to 10, the tiny positive Double.MIN_VALUE is returned, so any range
		// above zero passes the lower test.
		double result = Double.MIN_VALUE;
		// Check we know the reading type.
		switch (measurementType) {
		case 1:
			result = getMinTargetRangeAirVelocity(unit);
			break;
		case 6:
			result = getMinTargetRangeDewPoint(unit);
			break;
		case 2:
			result = getMinTargetRangeTemperature(unit);
			break;
		case 3:
			result = getMinTargetRangeRelativeHumidity(unit);
			break;
		case 4:
			result = getMinTargetRangeDPressure(unit);
			break;
		case 5:
			result = getMinTargetRangeBPressure(unit);
			break;
		case 7:
			result = getMinTargetRangeWetBulb(unit);
			break;
		case 8:
			result = getMinTargetRangeFlow(unit);
			break;
		case 9:
			result = getMinTargetRangeFlow(unit);
			break;
		case 10:
			result = getMinTargetRangeAirVelocity(unit);
			break;
		}
		return result;
	}

	/**
	 * Unit 1 returns 1.0 and unit 2 returns 0.01; other bytes return the fallback.
	 */
	public static double getMinTargetRangeAirVelocity(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 1:
			result = MIN_TARGET_RANGE_AIR_VELOCITY_FT_MIN;
			break;
		case 2:
			result = MIN_TARGET_RANGE_AIR_VELOCITY_M_S;
			break;
		default:
			break;
		}
		return result;
	}

	public static double getMinTargetRangeTemperature(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 3:
			result = MIN_TARGET_RANGE_TEMP_C;
			break;
		case 4:
			result = MIN_TARGET_RANGE_TEMP_F;
			break;
		default:
			break;
		}
		return result;
	}

	public static double getMinTargetRangeRelativeHumidity(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 5:
			result = MIN_TARGET_RANGE_RH;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Returns 0.0001 for kPa, cmHg and inHg (codes 9, 11, 12), and 0.001 for cmH2O, hPa, mmHg and
	 * inH2O. It returns 0.01 for mmH2O and 0.1 for pascal.
	 */
	public static double getMinTargetRangeDPressure(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 14:
			result = MIN_TARGET_RANGE_D_PRESSURE_CMH2O;
			break;
		case 7:
			result = MIN_TARGET_RANGE_D_PRESSURE_PA;
			break;
		case 8:
			result = MIN_TARGET_RANGE_D_PRESSURE_HPA;
			break;
		case 13:
			result = MIN_TARGET_RANGE_D_PRESSURE_MMH2O;
			break;
		case 9:
			result = MIN_TARGET_RANGE_D_PRESSURE_KPA;
			break;
		case 10:
			result = MIN_TARGET_RANGE_D_PRESSURE_MMHG;
			break;
		case 11:
			result = MIN_TARGET_RANGE_D_PRESSURE_CMHG;
			break;
		case 12:
			result = MIN_TARGET_RANGE_D_PRESSURE_INHG;
			break;
		case 6:
			result = MIN_TARGET_RANGE_D_PRESSURE_INH2O;
			break;
		default:
			break;
		}
		return result;
	}

	public static double getMinTargetRangeBPressure(byte measurementUnit) {
		double result = Double.MIN_VALUE;

		switch (measurementUnit) {

		case 14:
			result = MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_CMH2O;
			break;
		case 8:
			result = MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_HPA;
			break;
		case 9:
			result = MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_KPA;
			break;
		case 10:
			result = MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_MMHG;
			break;
		case 11:
			result = MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_CMHG;
			break;
		case 12:
			result = MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_INHG;
			break;
		case 6:
			result = MIN_TARGET_RANGE_BAROMETRIC_PRESSURE_INH2O;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * The m3/s entry, 0.00001, is the smallest range step in the class.
	 */
	public static double getMinTargetRangeFlow(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 15:
			result = MIN_TARGET_RANGE_FLOW_FT3_MIN;
			break;
		case 17:
			result = MIN_TARGET_RANGE_FLOW_M3_HOUR;
			break;
		case 16:
			result = MIN_TARGET_RANGE_FLOW_M3_SEC;
			break;
		case 18:
			result = MIN_TARGET_RANGE_FLOW_L_SEC;
			break;
		default:
			break;
		}
		return result;
	}

	public static double getMinTargetRangeDewPoint(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 3:
			result = MIN_TARGET_RANGE_DEW_POINT_C;
			break;
		case 4:
			result = MIN_TARGET_RANGE_DEW_POINT_F;
			break;
		default:
			break;
		}
		return result;
	}
	
	public static double getMinTargetRangeWetBulb(byte unit) {
		double result = Double.MIN_VALUE;

		switch (unit) {
		case 3:
			result = MIN_TARGET_RANGE_WET_BULB_C;
			break;
		case 4:
			result = MIN_TARGET_RANGE_WET_BULB_F;
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Largest accepted target range, with the same type mapping as getMinTargetRange. The
	 * Double.MAX_VALUE fallback means an unknown type places no practical upper limit on the
	 * range.
	 */
	public static double getMaxTargetRange(int measurementType, byte unit) {
		double result = Double.MAX_VALUE;
		// Check we know the reading type.
		switch (measurementType) {
		case 1:
			result = getMaxTargetRangeAirVelocity(unit);
			break;
		case 6:
			result = getMaxTargetRangeDewPoint(unit);
			break;
		case 2:
			result = getMaxTargetRangeTemperature(unit);
			break;
		case 3:
			result = getMaxTargetRangeRelativeHumidity(unit);
			break;
		case 4:
			result = getMaxTargetRangeDPressure(unit);
			break;
		case 5:
			result = getMaxTargetRangeBPressure(unit);
			break;
		case 7:
			result = getMaxTargetRangeWetBulb(unit);
			break;
		case 8:
			result = getMaxTargetRangeFlow(unit);
			break;
		case 9:
			result = getMaxTargetRangeFlow(unit);
			break;
		case 10:
			result = getMaxTargetRangeAirVelocity(unit);
			break;
		}
		return result;
	}

	public static double getMaxTargetRangeAirVelocity(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 1:
			result = MAX_TARGET_RANGE_AIR_VELOCITY_FT_MIN;
			break;
		case 2:
			result = MAX_TARGET_RANGE_AIR_VELOCITY_M_S;
			break;
		default:
			break;
		}

		return result;
	}

	public static double getMaxTargetRangeTemperature(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 3:
			result = MAX_TARGET_RANGE_TEMP_C;
			break;
		case 4:
			result = MAX_TARGET_RANGE_TEMP_F;
			break;
		default:
			break;
		}

		return result;
	}

	public static double getMaxTargetRangeRelativeHumidity(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 5:
			result = MAX_TARGET_RANGE_RH;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * For every unit here, the largest range equals the max target value in that unit. For
	 * example, code 7 gives 3736.2 from both getMaxTargetRangeDPressure and
	 * getMaxTargetValueDPressure.
	 */
	public static double getMaxTargetRangeDPressure(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 14:
			result = MAX_TARGET_RANGE_D_PRESSURE_CMH2O;
			break;
		case 7:
			result = MAX_TARGET_RANGE_D_PRESSURE_PA;
			break;
		case 8:
			result = MAX_TARGET_RANGE_D_PRESSURE_HPA;
			break;
		case 13:
			result = MAX_TARGET_RANGE_D_PRESSURE_MMH2O;
			break;
		case 9:
			result = MAX_TARGET_RANGE_D_PRESSURE_KPA;
			break;
		case 10:
			result = MAX_TARGET_RANGE_D_PRESSURE_MMHG;
			break;
		case 11:
			result = MAX_TARGET_RANGE_D_PRESSURE_CMHG;
			break;
		case 12:
			result = MAX_TARGET_RANGE_D_PRESSURE_INHG;
			break;
		case 6:
			result = MAX_TARGET_RANGE_D_PRESSURE_INH2O;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Returns about half of each barometric value span, e.g. code 10 gives (939.8 − 508.0) / 2 =
	 * 215.9 mmHg.
	 */
	public static double getMaxTargetRangeBPressure(byte measurementUnit) {
		double result = Double.MAX_VALUE;

		switch (measurementUnit) {

		case 14:
			result = MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_CMH2O;
			break;
		case 8:
			result = MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_HPA;
			break;
		case 9:
			result = MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_KPA;
			break;
		case 10:
			result = MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_MMHG;
			break;
		case 11:
			result = MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_CMHG;
			break;
		case 12:
			result = MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_INHG;
			break;
		case 6:
			result = MAX_TARGET_RANGE_BAROMETRIC_PRESSURE_INH2O;
			break;
		default:
			break;
		}

		return result;
	}

	public static double getMaxTargetRangeFlow(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 15:
			result = MAX_TARGET_RANGE_FLOW_FT3_MIN;
			break;
		case 17:
			result = MAX_TARGET_RANGE_FLOW_M3_HOUR;
			break;
		case 16:
			result = MAX_TARGET_RANGE_FLOW_M3_SEC;
			break;
		case 18:
			result = MAX_TARGET_RANGE_FLOW_L_SEC;
			break;
		default:
			break;
		}

		return result;
	}

	public static double getMaxTargetRangeDewPoint(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 3:
			result = MAX_TARGET_RANGE_DEW_POINT_C;
			break;
		case 4:
			result = MAX_TARGET_RANGE_DEW_POINT_F;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Codes 3 and 4 give the same numbers as the temperature and dew point range lookups.
	 */
	public static double getMaxTargetRangeWetBulb(byte unit) {
		double result = Double.MAX_VALUE;

		switch (unit) {
		case 3:
			result = MAX_TARGET_RANGE_WET_BULB_C;
			break;
		case 4:
			result = MAX_TARGET_RANGE_WET_BULB_F;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Looks up both bounds for the type and unit, stores them in a new MinMaxResult and sets the
	 * in-range flag. The byte measurementType widens to int for the dispatchers, so a negative
	 * byte misses every case and gets the fallbacks. Example: type 2, unit 3 and value 60.0 give
	 * min −17.8, max 60.0 and in range; 60.1 is out of range.
	 */
	public static MinMaxResult checkTargetValue(double value, byte measurementType, byte unit) {
		MinMaxResult minMaxResult = new MinMaxResult();
		double min = getMinTargetValue(measurementType, unit);
		double max = getMaxTargetValue(measurementType, unit);

		minMaxResult.setMin(min);
		minMaxResult.setMax(max);
		// Both ends are inclusive. A NaN value makes both comparisons false, so NaN is always
		// reported out of range. The min and max are stored whether or not the check passes, so
		// callers get the allowed band in either case.
		boolean doesValueFitInRanges = value >= min && value <= max;
		minMaxResult.setIsInRange(doesValueFitInRanges);
		return minMaxResult;
	}
	
	/**
	 * Same steps as checkTargetValue, but against the range family. Example: type 4, unit 7 and
	 * value 0.05 give min 0.1, max 3736.2 and out of range; 0.1 passes.
	 */
	public static MinMaxResult checkTargetRange(double value, byte measurementType, byte unit) {
		MinMaxResult minMaxResult = new MinMaxResult();
		double min = getMinTargetRange(measurementType, unit);
		double max = getMaxTargetRange(measurementType, unit);

		minMaxResult.setMin(min);
		minMaxResult.setMax(max);
		// Inclusive on both ends. With an unknown type or unit the band becomes Double.MIN_VALUE
		// to Double.MAX_VALUE, so only zero, negatives, NaN and positive infinity fail.
		boolean doesValueFitInRanges = value >= min && value <= max;
		
		minMaxResult.setIsInRange(doesValueFitInRanges);
		return minMaxResult;
	}
}
