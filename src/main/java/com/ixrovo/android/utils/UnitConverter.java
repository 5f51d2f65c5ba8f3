/*
 * Converts numeric values between unit codes by going through one canonical unit per measurement
 * type. convertToCanonical picks a to-canonical helper by measurement type, convertFromCanonical
 * picks the matching from-canonical helper, and convert chains the two. Each helper returns the
 * value unchanged when the unit code is the type's default or a code it does not handle. Paired
 * helpers multiply and divide by the same factors, so a round trip gives back the input up to
 * floating-point rounding. Temperature offsets have their own methods, which scale without the
 * additive constant.
 */
package com.ixrovo.android.utils;

public class UnitConverter {

    /**
     * Example: converting 10 from a non-default temperature unit to temperature unit 4 (type 2)
     * gives 10 × 1.7999999523162842 + 32, about 50. The second step then leaves it as is, because
     * 4 is that type's default.
     */
    public static double convert(double value, byte fromUnitType, byte toUnitType, byte measurementType) {

        // convert through the canonical unit of the measurement type
        double resultValue = convertToCanonical(value, fromUnitType, measurementType);

        return convertFromCanonical(resultValue, toUnitType, measurementType);
    }

    /**
     * Types 1 and 10 share the velocity helper, types 2, 6 and 7 the temperature helper, and types
     * 8 and 9 the flow helper. An unhandled measurement type returns the value unchanged.
     */
    public static double convertFromCanonical(double value, byte toUnitType, byte measurementType) {

        double resultValue = value;
        switch (measurementType) {
            case 1:
            case 10:
                resultValue = velocityFromCanonical(value, toUnitType);
                break;
            case 2:
                resultValue = temperatureFromCanonical(value, toUnitType);
                break;
            case 4:
                resultValue = dPFromCanonical(value, toUnitType);
                break;
            case 5:
                resultValue = barPressureFromCanonical(value, toUnitType);
                break;
            case 6:
                resultValue = temperatureFromCanonical(value, toUnitType);
                break;
            case 7:
                resultValue = temperatureFromCanonical(value, toUnitType);
                break;
            case 8:
            case 9:
                resultValue = flowFromCanonical(value, toUnitType);
                break;
            case 101:
                resultValue = dimensionFromCanonical(value, toUnitType);
                break;
            case 102:
                resultValue = areaFromCanonical(value, toUnitType);
                break;
            default:
                break;
        }

        return resultValue;
    }

    /**
     * Unit 2 is the canonical area unit here; codes 3, 1 and 0 are converted through
     * DimensionUnitsUtils, and any other code leaves the value unchanged.
     */
    private static double areaFromCanonical(double valueInCanonical, byte resultUnit) {
        double resultValue = valueInCanonical;
        if (resultUnit == 2) {
            // do nothing
        } else if (resultUnit == 3) {
            resultValue = DimensionUnitsUtils.squareInchesToFeet(valueInCanonical);
        } else if (resultUnit == 1) {
            resultValue = DimensionUnitsUtils.squareInchesToMeters(valueInCanonical);
        } else if (resultUnit == 0) {
            resultValue = DimensionUnitsUtils.squareInchesToMms(valueInCanonical);
        }

        return resultValue;
    }

    /**
     * Mirror of areaFromCanonical for the same codes, so the two undo each other.
     */
    private static double areaToCanonical(double value, byte fromUnit) {
        double resultValue = value;
        if (fromUnit == 2) {
            // do nothing
        } else if (fromUnit == 3) {
            resultValue = DimensionUnitsUtils.squareFeetToInches(value);
        } else if (fromUnit == 1) {
            resultValue = DimensionUnitsUtils.squareMetersToInches(value);
        } else if (fromUnit == 0) {
            resultValue = DimensionUnitsUtils.squareMmsToInches(value);
        }

        return resultValue;
    }

    /**
     * Same code scheme as the area methods but for lengths: 2 is canonical, 3, 1 and 0 convert,
     * and other codes are left unchanged.
     */
    private static double dimensionFromCanonical(double valueInCanonical, byte resultUnit) {
        double resultValue = valueInCanonical;
        if (resultUnit == 2) {
            // do nothing
        } else if (resultUnit == 3) {
            resultValue = DimensionUnitsUtils.inchesToFeet(valueInCanonical);
        } else if (resultUnit == 1) {
            resultValue = DimensionUnitsUtils.inchesToMetres(valueInCanonical);
        } else if (resultUnit == 0) {
            resultValue = DimensionUnitsUtils.inchesToMms(valueInCanonical);
        }

        return resultValue;
    }

    private static double dimensionToCanonical(double value, byte fromUnit) {
        double resultValue = value;
        if (fromUnit == 2) {
            // do nothing
        } else if (fromUnit == 3) {
            resultValue = DimensionUnitsUtils.feetToInches(value);
        } else if (fromUnit == 1) {
            resultValue = DimensionUnitsUtils.metersToInches(value);
        } else if (fromUnit == 0) {
            resultValue = DimensionUnitsUtils.mmsToInches(value);
        }

        return resultValue;
    }

    /**
     * Uses the same type grouping as convertFromCanonical so the two directions stay paired.
     */
    public static double convertToCanonical(double value, byte fromUnitType, byte measurementType) {

        double resultValue = value;
        switch (measurementType) {
            case 1:
            case 10:
                resultValue = velocityToCanonical(value, fromUnitType);
                break;
            case 2:
                resultValue = temperatureToCanonical(value, fromUnitType);
                break;
            case 4:
                resultValue = dPtoCanonical(value, fromUnitType);
                break;
            case 5:
                resultValue = barPressureToCanonical(value, fromUnitType);
                break;
            case 6:
                resultValue = temperatureToCanonical(value, fromUnitType);
                break;
            case 7:
                resultValue = temperatureToCanonical(value, fromUnitType);
                break;
            case 8:
            case 9:
                resultValue = flowToCanonical(value, fromUnitType);
                break;
            case 101:
                resultValue = dimensionToCanonical(value, fromUnitType);
                break;
            case 102:
                resultValue = areaToCanonical(value, fromUnitType);
                break;
            default:
                break;
        }

        return resultValue;
    }

    /**
     * Both flow types, 8 and 9, test against the default of type 8, which is 15. Example: 100 to
     * code 18 gives 47.1947; codes other than 16, 17 and 18 leave the value unchanged.
     */
    private static double flowFromCanonical(double valueInCanonical, byte resultUnit) {
        double resultValue = valueInCanonical;

        if (resultUnit != getDefaultUnitType(8)) {
            switch (resultUnit) {
                case 16:
                    resultValue = valueInCanonical * 0.000471947;
                    break;
                case 17:
                    resultValue = valueInCanonical * 1.6990092;
                    break;
                case 18:
                    resultValue = valueInCanonical * 0.471947;
                    break;
            }
        }

        return resultValue;
    }

    /**
     * Divides by the factors that flowFromCanonical multiplies by, e.g. 47.1947 from code 18 gives
     * back 100.
     */
    private static double flowToCanonical(double value, byte fromUnit) {
        double resultValue = value;
        if (fromUnit != getDefaultUnitType(8)) {
            switch (fromUnit) {
                case 16:
                    resultValue = value / 0.000471947;
                    break;
                case 17:
                    resultValue = value / 1.6990092;
                    break;
                case 18:
                    resultValue = value / 0.471947;
                    break;
            }
        }

        return resultValue;
    }


    /**
     * Every code other than the default 4 gets the same formula, e.g. 50 gives (50 − 32) /
     * 1.7999999523162842, about 10.
     */
    private static double temperatureFromCanonical(double valueInCanonical, byte resultUnit) {
        double resultValue = valueInCanonical;
        if (resultUnit != getDefaultUnitType(2)) {
            resultValue = (valueInCanonical - 32) / 1.7999999523162842;
        }

        return resultValue;
    }

    /**
     * An offset is a difference, so only the scale applies and not the 32, e.g. 18 gives about 10.
     */
    public static double convertTemperatureOffsetFromCanonical(double temperatureOffset, byte resultUnit) {
        double resultValue = temperatureOffset;
        if (resultUnit != getDefaultUnitType(2)) {
            resultValue = temperatureOffset / 1.7999999523162842;
        }

        return resultValue;
    }

    /**
     * Inverse of temperatureFromCanonical: 10 gives 10 × 1.7999999523162842 + 32, about 50.
     */
    private static double temperatureToCanonical(double value, byte fromUnit) {
        double resultValue = value;
        if (fromUnit != getDefaultUnitType(2)) {
            resultValue = value * 1.7999999523162842 + 32;
        }

        return resultValue;
    }

    /**
     * Scales an offset without the 32, so 10 gives about 18 and converting back returns 10.
     */
    public static double convertTemperatureOffsetToCanonical(double temperatureOffset, byte fromUnit) {
        double resultValue = temperatureOffset;
        if (fromUnit != getDefaultUnitType(2)) {
            resultValue = temperatureOffset * 1.7999999523162842;
        }

        return resultValue;
    }

    /**
     * Every code other than 1 gets the same single factor, and type 10 also uses type 1's default.
     */
    private static double velocityFromCanonical(double valueInCanonical, byte resultUnit) {
        double resultValue = valueInCanonical;
        if (resultUnit != getDefaultUnitType(1)) {
            resultValue = valueInCanonical * 0.005080000031739473;
        }

        return resultValue;
    }

    /**
     * Divides by the same factor that velocityFromCanonical multiplies by.
     */
    private static double velocityToCanonical(double value, byte fromUnit) {
        double resultValue = value;
        if (fromUnit != getDefaultUnitType(1)) {
            resultValue = value / 0.005080000031739473;
        }

        return resultValue;
    }

    /**
     * The default code for this type is 12; codes 6, 8, 9, 10, 11 and 14 have factors, and any
     * other code leaves the value unchanged. A code's factor depends on the measurement type, e.g.
     * code 8 uses a different factor in dPFromCanonical.
     */
    private static double barPressureFromCanonical(double valueInCanonical, byte resultUnit) {
        double resultValue = valueInCanonical;
        if (resultUnit != getDefaultUnitType(5)) {
            switch (resultUnit) {
                case 6:
                    resultValue = valueInCanonical * 13.595439910888672;
                    break;
                case 8:
                    resultValue = valueInCanonical * 33.863800048828125;
                    break;
                case 9:
                    resultValue = valueInCanonical * 3.3863799571990967;
                    break;
                case 10:
                    resultValue = valueInCanonical * 25.399999618530273;
                    break;
                case 11:
                    resultValue = valueInCanonical * 2.5399999618530273;
                    break;
                case 14:
                    resultValue = valueInCanonical * 34.53241729736328;
                    break;

            }
        }

        return resultValue;
    }

    /**
     * Divides by the factors barPressureFromCanonical multiplies by, for the same codes.
     */
    private static double barPressureToCanonical(double value, byte fromUnit) {
        double resultValue = value;
        if (fromUnit != getDefaultUnitType(5)) {
            switch (fromUnit) {
                case 6:
                    resultValue = value / 13.595439910888672;
                    break;
                case 8:
                    resultValue = value / 33.863800048828125;
                    break;
                case 9:
                    resultValue = value / 3.3863799571990967;
                    break;
                case 10:
                    resultValue = value / 25.399999618530273;
                    break;
                case 11:
                    resultValue = value / 2.5399999618530273;
                    break;
                case 14:
                    resultValue = value / 34.53241729736328;
                    break;

            }
        }

        return resultValue;
    }

    /**
     * The default code for this type is 6; codes 7 to 14 have factors, and other codes leave the
     * value unchanged.
     */
    private static double dPFromCanonical(double valueInCanonical, byte resultUnit) {
        double resultValue = valueInCanonical;
        if (resultUnit != getDefaultUnitType(4)) {
            switch (resultUnit) {
                case 7:
                    resultValue = valueInCanonical * 249.08200073242188;
                    break;
                case 8:
                    resultValue = valueInCanonical * 2.4908199310302734;
                    break;
                case 9:
                    resultValue = valueInCanonical * 0.24908199906349182;
                    break;
                case 10:
                    resultValue = valueInCanonical * 1.8682739734649658;
                    break;
                case 11:
                    resultValue = valueInCanonical * 0.1868274062871933;
                    break;
                case 12:
                    resultValue = valueInCanonical * 0.07355400174856186;
                    break;
                case 13:
                    resultValue = valueInCanonical * 25.399999618530273;
                    break;
                case 14:
                    resultValue = valueInCanonical * 2.5399999618530273;
                    break;
            }
        }

        return resultValue;
    }

    /**
     * Divides by the factors dPFromCanonical multiplies by, for the same codes.
     */
    private static double dPtoCanonical(double value, byte fromUnit) {
        double resultValue = value;
        if (fromUnit != getDefaultUnitType(4)) {
            switch (fromUnit) {
                case 7:
                    resultValue = value / 249.08200073242188;
                    break;
                case 8:
                    resultValue = value / 2.4908199310302734;
                    break;
                case 9:
                    resultValue = value / 0.24908199906349182;
                    break;
                case 10:
                    resultValue = value / 1.8682739734649658;
                    break;
                case 11:
                    resultValue = value / 0.1868274062871933;
                    break;
                case 12:
                    resultValue = value / 0.07355400174856186;
                    break;
                case 13:
                    resultValue = value / 25.399999618530273;
                    break;
                case 14:
                    resultValue = value / 2.5399999618530273;
                    break;
            }
        }

        return resultValue;
    }

    /**
     * Types without a case give -1 as a byte. The callers in this class only pass 1, 2, 4, 5 and
     * 8.
     */
    private static byte getDefaultUnitType(int measurementType) {
        int defaultUnitType = -1;
        switch (measurementType) {
            case 1:
                defaultUnitType = 1;
                break;
            case 2:
                defaultUnitType = 4;
                break;
            case 4:
                defaultUnitType = 6;
                break;
            case 5:
                defaultUnitType = 12;
                break;
            case 6:
                defaultUnitType = 4;
                break;
            case 7:
                defaultUnitType = 4;
                break;
            case 8:
                defaultUnitType = 15;
                break;
        }

        return (byte) defaultUnitType;
    }
}
