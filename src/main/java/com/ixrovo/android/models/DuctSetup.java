/*
 * Holds one duct's setup as plain fields with getters and setters: an integer type, height, width,
 * diameter, a cross-section value, a serial number and a K-factor.
 */
package com.ixrovo.android.models;

public class DuctSetup extends Model {

    private int type;
    private float heightCm;
    private float widthCm;
    private float diameterCm;
    /**
     * Stored on its own; nothing here computes it from height, width or diameter, so a caller that
     * changes those must also set this value.
     */
    private float crossSectionCm;
    private String serialNumber;

    // K-Factor
    private float kfactor;

    /*
        GETTERS/SETTERS
     */
    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public float getHeightCm() {
        return heightCm;
    }

    public void setHeightCm(float height) {
        this.heightCm = height;
    }

    public float getWidthCm() {
        return widthCm;
    }

    public void setWidthCm(float width) {
        this.widthCm = width;
    }

    public float getDiameterCm() {
        return diameterCm;
    }

    public void setDiameterCm(float diameterCm) {
        this.diameterCm = diameterCm;
    }

    public float getCrossSectionCm() {
        return crossSectionCm;
    }

    public void setCrossSectionCm(float crossSectionCm) {
        this.crossSectionCm = crossSectionCm;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serial) {
        this.serialNumber = serial;
    }

    public void setKfactor(float kfactor) {
        this.kfactor = kfactor;
    }

    /**
     * The getter is named getKFactor while the setter is setKfactor, so look for both spellings
     * when tracing uses.
     */
    public float getKFactor() {
        return this.kfactor;
    }
}
