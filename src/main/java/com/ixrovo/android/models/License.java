/*
 * Holds the feature flags of a license and builds them from a web-service license record. The
 * copying constructor turns each integer switch of the web record into a boolean by comparing it
 * with that record's ENABLED constant. The probe limit, name and description are copied as they
 * are, and the web id becomes licenseType. After construction, the flags can be read through
 * getters, changed one at a time through setters, forced on together by turnEverythingOn, or
 * written to the log by logLicense. The id read by getId and logLicense is declared in the Model
 * superclass, not here.
 */
package com.ixrovo.android.models;

import android.util.Log;

public class License extends Model {

    private static final String TAG = "License";

    /**
     * The type constants are plain ints, and nothing in this class checks licenseType against
     * them, so any int taken from the web record is kept.
     */
    public static final int LICENSE_BASIC = 1;
    public static final int LICENSE_PROFESSIONAL = 2;
    public static final int LICENSE_ADVANCED = 3;
    public static final int LICENSE_PROFESSIONAL_LONG = 4;

    public static final long NO_DATE_AVAILABLE = 0;

    /**
     * Filled from the web license's id in the copying constructor, not from a separate type field.
     */
    private int licenseType;
    private String name;
    private String description;
    private boolean displayReadings;
    private boolean displayMinMax;
    private boolean displayAvarage;
    /**
     * The only numeric capability: copied unchanged from the web record, and set to 7 by
     * turnEverythingOn.
     */
    private int maxConnectedProbes;
    private boolean displayFlowCalc;
    private boolean logData;
    /**
     * Fed from the web record's email-cloud switch rather than from a getter with a matching name,
     * so trace it through getEmailCloud.
     */
    private boolean hasTestExport;
    /**
     * Takes the web record's download-from-SD-card switch.
     */
    private boolean canSaveTestOnSdCard;
    private boolean hasDuctTraverse;
    private boolean hasGraphing;
    private boolean calibrationDataOnDemand;
    private boolean probeConfigurations;
    private boolean velocityDpCalculations;
    private boolean multipleUnitsOfMeasure;
    private boolean displayDewPointWBT;
    private boolean displayCorrectionOffset;

    /**
     * Leaves every flag false, the probe limit 0 and the strings null, so nothing is enabled until
     * setters or turnEverythingOn run.
     */
    public License() {}

    /**
     * Copies a web-service license field by field. Each flag becomes true only when the web value
     * equals that class's ENABLED constant exactly; any other value, including an unknown code,
     * becomes false. A null webLicense throws NullPointerException at the first call. Example: if
     * getGraphing() returns ENABLED, hasGraphing becomes true; any other value leaves it false.
     */
    public License(com.ixrovo.android.webservices.cmn.License webLicense) {
        setLicenseType(webLicense.getId());
        setName(webLicense.getName());
        setDescription(webLicense.getDescription());
        setDisplayReadings(webLicense.getDisplayReadings() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setDisplayMinMax(webLicense.getDisplayMinMax() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setDisplayAvarage(webLicense.getDisplayAvarage() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setDisplayFlowCalc(webLicense.getDisplayFlowCalc() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setLogData(webLicense.getLogData() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        // The export capability comes from the email-cloud switch, not from an export switch.
        setHasTestExport(webLicense.getEmailCloud() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        // Stored without a bounds check, so a zero or negative limit from the web record is kept
        // unchanged.
        setMaxConnectedProbes(webLicense.getMaxConnectedProbes());
        setCanSaveTestOnSdCard(webLicense.getDownloadDatafromSDcard() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setHasDuctTraverse(webLicense.getDuctTraverse() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setHasGraphing(webLicense.getGraphing() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setCalibrationDataOnDemand(webLicense.getCalibrationDataOnDemand() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setProbeConfigurations(webLicense.getProbeConfigurations() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setVelocityDpCalculations(webLicense.getVelocityDpCalculations() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setMultipleUnitsOfMeasure(webLicense.getMultipleUnitsOfMeasure() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setDisplayDewPointWBT(webLicense.getDisplayDewPointWBT() == com.ixrovo.android.webservices.cmn.License.ENABLED);
        setDisplayCorrectionOffset(webLicense.getDisplayCorrectionOffset() == com.ixrovo.android.webservices.cmn.License.ENABLED);
    }

    /**
     * Overrides the superclass accessor, but it only reads and writes the inherited id field.
     */
    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getDisplayReadings() {
        return this.displayReadings;
    }

    public void setDisplayReadings(boolean displayReadings) {
        this.displayReadings = displayReadings;
    }

    public boolean getDisplayMinMax() {
        return this.displayMinMax;
    }

    public void setDisplayMinMax(boolean displayMinMax) {
        this.displayMinMax = displayMinMax;
    }

    public boolean getDisplayAvarage() {
        return this.displayAvarage;
    }

    public void setDisplayAvarage(boolean displayAvarage) {
        this.displayAvarage = displayAvarage;
    }

    public int getMaxConnectedProbes() {
        return this.maxConnectedProbes;
    }

    public void setMaxConnectedProbes(int maxConnectedProbes) {
        this.maxConnectedProbes = maxConnectedProbes;
    }

    public boolean getDisplayFlowCalc() {
        return this.displayFlowCalc;
    }

    public void setDisplayFlowCalc(boolean displayFlowCalc) {
        this.displayFlowCalc = displayFlowCalc;
    }

    public boolean getLogData() {
        return this.logData;
    }

    public void setLogData(boolean logData) {
        this.logData = logData;
    }

    public boolean getHasTestExport() {
        return this.hasTestExport;
    }

    public void setHasTestExport(boolean hasTestExport) {
        this.hasTestExport = hasTestExport;
    }

    public boolean getCanSaveTestOnSdCard() {
        return this.canSaveTestOnSdCard;
    }

    public void setCanSaveTestOnSdCard(boolean canSaveTestOnSdCard) {
        this.canSaveTestOnSdCard = canSaveTestOnSdCard;
    }

    public boolean getHasGraphing() {
        return hasGraphing;
    }

    public void setHasGraphing(boolean graphing) {
        hasGraphing = graphing;
    }

    public boolean getHasDuctTraverse() {
        return hasDuctTraverse;
    }

    public void setHasDuctTraverse(boolean hasDuctTraverse) {
        this.hasDuctTraverse = hasDuctTraverse;
    }

    public boolean getCalibrationDataOnDemand() {
        return this.calibrationDataOnDemand;
    }

    public void setCalibrationDataOnDemand(boolean calibrationDataOnDemand) {
        this.calibrationDataOnDemand = calibrationDataOnDemand;
    }

    public boolean getProbeConfigurations() {
        return this.probeConfigurations;
    }

    public void setProbeConfigurations(boolean probeConfigurations) {
        this.probeConfigurations = probeConfigurations;
    }

    public boolean getVelocityDpCalculations() {
        return this.velocityDpCalculations;
    }

    public void setVelocityDpCalculations(boolean velocityDpCalculations) {
        this.velocityDpCalculations = velocityDpCalculations;
    }

    public boolean getMultipleUnitsOfMeasure() {
        return this.multipleUnitsOfMeasure;
    }

    public void setMultipleUnitsOfMeasure(boolean multipleUnitsOfMeasure) {
        this.multipleUnitsOfMeasure = multipleUnitsOfMeasure;
    }

    public boolean getDisplayDewPointWBT() {
        return this.displayDewPointWBT;
    }

    public void setDisplayDewPointWBT(boolean displayDewPointWBT) {
        this.displayDewPointWBT = displayDewPointWBT;
    }

    public boolean getDisplayCorrectionOffset() {
        return this.displayCorrectionOffset;
    }

    public void setDisplayCorrectionOffset(boolean displayCorrectionOffset) {
        this.displayCorrectionOffset = displayCorrectionOffset;
    }

    /**
     * Writes id and then every field in declaration order, one line each, at error level under the
     * License tag. Error level keeps the dump visible even when lower log levels are filtered out.
     */
    public void logLicense() {
        Log.e(TAG, "License info:");
        Log.e(TAG, "id:" + id);
        Log.e(TAG, "licenseType:" + licenseType);
        Log.e(TAG, "name:" + name);
        Log.e(TAG, "description:" + description);
        Log.e(TAG, "displayReadings:" + displayReadings);
        Log.e(TAG, "displayMinMax:" + displayMinMax);
        Log.e(TAG, "displayAvarage:" + displayAvarage);
        Log.e(TAG, "maxConnectedProbes:" + maxConnectedProbes);
        Log.e(TAG, "displayFlowCalc:" + displayFlowCalc);
        Log.e(TAG, "logData:" + logData);
        Log.e(TAG, "hasTestExport:" + hasTestExport);
        Log.e(TAG, "canSaveTestOnSdCard:" + canSaveTestOnSdCard);
        Log.e(TAG, "hasDuctTraverse:" + hasDuctTraverse);
        Log.e(TAG, "hasGraphing:" + hasGraphing);
        Log.e(TAG, "calibrationDataOnDemand:" + calibrationDataOnDemand);
        Log.e(TAG, "probeConfigurations:" + probeConfigurations);
        Log.e(TAG, "velocityDpCalculations:" + velocityDpCalculations);
        Log.e(TAG, "multipleUnitsOfMeasure:" + multipleUnitsOfMeasure);
        Log.e(TAG, "displayDewPointWBT:" + displayDewPointWBT);
        Log.e(TAG, "displayCorrectionOffset:" + displayCorrectionOffset);
    }

    /**
     * Sets every boolean capability to true and the probe limit to 7. It leaves licenseType, name,
     * description and id untouched, so the object still reports its original type while granting
     * every feature.
     */
    public void turnEverythingOn() {
        displayReadings = true;
        displayMinMax = true;
        displayAvarage = true;
        maxConnectedProbes = 7;
        displayFlowCalc = true;
        logData = true;
        hasTestExport = true;
        canSaveTestOnSdCard = true;
        hasDuctTraverse = true;
        hasGraphing = true;
        calibrationDataOnDemand = true;
        probeConfigurations = true;
        velocityDpCalculations = true;
        multipleUnitsOfMeasure = true;
        displayDewPointWBT = true;
        displayCorrectionOffset = true;
    }
}
