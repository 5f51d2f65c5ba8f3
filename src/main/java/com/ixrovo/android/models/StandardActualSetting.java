/*
 * Stores a user's standard-versus-actual choice as an int code, together with a temperature.
 * isActual turns the code into a boolean, and any other code reads as not actual, including the 0
 * of a new object.
 */
package com.ixrovo.android.models;

public class StandardActualSetting extends Model {
    private int userId;
    private int standardActual;
    /**
     * Stored with no unit in its name and not consulted by isActual.
     */
    private double temperature;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getStandardActual() {
        return standardActual;
    }

    public void setStandardActual(int standardActual) {
        this.standardActual = standardActual;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public boolean isActual() {
        // 11 marks the actual (not standard) density setting
        return (standardActual == 11);
    }
}
