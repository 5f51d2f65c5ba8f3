/*
 * Holds the summary of one duct traverse test as plain fields: the parent test id, duct area,
 * thickness, duct type and orientation, a completion flag, and average flow and velocity. It only
 * stores these values; nothing here computes the averages or the area from sample data.
 */
package com.ixrovo.android.models;

public class DuctTraverseTestLog  extends Model {

    // reference to the parent test
    private int testId;

    // shared properties
    private double area;
    private double thickness;
    private int ductType; // 1 for rectangular
    /**
     * Stored as a plain int code with no range check.
     */
    private int ductOrientation;
    /**
     * Stays false until setCompleted(true) is called.
     */
    private boolean isCompleted;
    private double averageFlow;
    private double averageVelocity;

    /*
        GETTERS/SETTERS
     */
    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    public double getArea() {
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public double getThickness() {
        return thickness;
    }

    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    public int getDuctType() {
        return ductType;
    }

    public void setDuctType(int ductType) {
        this.ductType = ductType;
    }

    public int getDuctOrientation() {
        return ductOrientation;
    }

    public void setDuctOrientation(int ductOrientation) {
        this.ductOrientation = ductOrientation;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public double getAverageFlow() {
        return averageFlow;
    }

    public void setAverageFlow(double averageFlow) {
        this.averageFlow = averageFlow;
    }

    public double getAverageVelocity() {
        return averageVelocity;
    }

    public void setAverageVelocity(double averageVelocity) {
        this.averageVelocity = averageVelocity;
    }
}
