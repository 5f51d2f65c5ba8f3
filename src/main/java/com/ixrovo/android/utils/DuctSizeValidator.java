/*
 * Checks a duct's dimensions against fixed limits, in millimetres or inches depending on the
 * isMetric flag given at construction. The constructor used decides the shape: width and height
 * make a rectangular duct, and a diameter makes a circular one. isValidDuct then runs the check
 * for that shape. Constructors store values without checking them, so isValidDuct is the full
 * check. The setters check one value each and throw a ValidationException carrying a string code,
 * leaving the field unchanged when the value is rejected.
 */
package com.ixrovo.android.utils;

public class DuctSizeValidator {
    public static final double MIN_MM = 25.000;
    public static final double MAX_MM = 12700.000;//500.0 inches
    public static final double MIN_INCH = 0.980;
    public static final double MAX_INCH = 500.0f;

    public static final String EXCEPTION_SIZE_NOT_VALID = "SizeNotValid";
    public static final String EXCEPTION_THICKNESS_NOT_VALID = "ThicknessNotValid";

    private boolean isMetric;
    private double width;
    private double height;
    private double diameter;
    private double thickness;
    private boolean isRectangular;

    public DuctSizeValidator(double widthMm, double heightMm, double thickness, boolean isMetric) {
        this.width = widthMm;
        this.height = heightMm;
        this.thickness = thickness;
        this.isMetric = isMetric;
        this.isRectangular = true;
    }

    public DuctSizeValidator(double diameter, double thickness, boolean isMetric) {
        this.diameter = diameter;
        this.thickness = thickness;
        this.isMetric = isMetric;
        this.isRectangular = false;
    }

    public void setWidth(double width) throws ValidationException {
        // Example: in metric mode a width of 20 is below MIN_MM, so this throws SizeNotValid and
        // the old width stays.
        if (!isValidSize(width)) throw new ValidationException(EXCEPTION_SIZE_NOT_VALID);
        this.width = width;
    }

    public void setHeight(double height) throws ValidationException {
        if (!isValidSize(height)) throw new ValidationException(EXCEPTION_SIZE_NOT_VALID);
        this.height = height;
    }

    public void setDiameter(double diameter) throws ValidationException {
        if (!isValidSize(diameter)) throw new ValidationException(EXCEPTION_SIZE_NOT_VALID);
        this.diameter = diameter;
    }

    /**
     * This only rejects negative values. The upper limit, which depends on the duct's size, is
     * checked only in isValidDuct.
     */
    public void setThickness(double thickness) throws ValidationException {
        if (!isValidThickness(thickness)) throw new ValidationException(EXCEPTION_THICKNESS_NOT_VALID);
        this.thickness = thickness;
    }

    private boolean isValidSize(double size) {
        // Both ends of the range are inclusive: 25 to 12700 in metric, 0.98 to 500 in inches.
        return (isMetric && size >= MIN_MM && size <= MAX_MM) || (!isMetric && size >= MIN_INCH && size <= MAX_INCH);
    }

    private boolean isValidThickness(double thickness) {
        return thickness >= 0.0;
    }

    public boolean isValidDuct() {
        return isRectangular ? isValidRectangularDuct() : isValidCircularDuct();
    }

    private boolean isValidRectangularDuct() {
        // Thickness must be strictly below the maximum. For a 300×200 mm duct the maximum is 100,
        // so a thickness of 100 fails and 99 passes.
        return isValidSize(this.width) && isValidSize(this.height) && !(this.thickness < 0.0) && !(this.thickness >= getMaxThickness());
    }

    private boolean isValidCircularDuct() {
        return isValidSize(this.diameter) && !(this.thickness < 0.0) && !(this.thickness >= getMaxThickness());
    }

    private double getMaxThickness() {
        double max;
        if(isRectangular) {
            max = Math.min(this.width, this.height) / 2.0;
        } else {
            max = this.diameter / 2.0;
        }
        return max;
    }
}
