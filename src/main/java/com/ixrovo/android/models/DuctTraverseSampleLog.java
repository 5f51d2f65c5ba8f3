/*
 * Holds per-sample duct traverse data as plain fields with getters and setters: the id of the
 * sample it belongs to, probe insertion depths along the horizontal, vertical and diameter axes,
 * and a diameter index.
 */
package com.ixrovo.android.models;

public class DuctTraverseSampleLog extends Model {

    /**
     * Key linking this row to its sample; it stays 0 until set.
     */
    private int sampleId;
    private double horizontalInsertionDepth;
    private double verticalInsertionDepth;
    private double diameterInsertionDepth;
    /**
     * Plain int with no range check here; it defaults to 0.
     */
    private int diameterIndex;

    /*
        GETTERS/SETTERS
     */
    public int getSampleId() {
        return sampleId;
    }

    public void setSampleId(int sampleId) {
        this.sampleId = sampleId;
    }

    public double getHorizontalInsertionDepth() {
        return horizontalInsertionDepth;
    }

    public void setHorizontalInsertionDepth(double horizontalInsertionDepth) {
        this.horizontalInsertionDepth = horizontalInsertionDepth;
    }

    public double getVerticalInsertionDepth() {
        return verticalInsertionDepth;
    }

    public void setVerticalInsertionDepth(double verticalInsertionDepth) {
        this.verticalInsertionDepth = verticalInsertionDepth;
    }

    public double getDiameterInsertionDepth() {
        return diameterInsertionDepth;
    }

    public void setDiameterInsertionDepth(double diameterInsertionDepth) {
        this.diameterInsertionDepth = diameterInsertionDepth;
    }

    public int getDiameterIndex() {
        return diameterIndex;
    }

    public void setDiameterIndex(int diameterIndex) {
        this.diameterIndex = diameterIndex;
    }
}
