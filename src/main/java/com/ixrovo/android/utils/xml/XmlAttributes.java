package com.ixrovo.android.utils.xml;

/**
 * Contains Strings used as labels for various rows in XML
 */
public class XmlAttributes {
    /**
     * The identification string of the log.
     */
    public static final String ROW_TEST_ID = "L_DL_TEST_ID";
    /**
     * The identification string for the probe's name.
     */
    public static final String ROW_PROBE_NAME = "L_DL_ALIAS";
    /**
     * The identification string for the probe's model number.
     */
    public static final String ROW_PROBE_MODEL_NUMBER = "L_DL_PROBE_MN";
    /**
     * The identification string for the model.
     */
    public static final String ROW_START_MODEL = "L_DL_MODEL";
    /**
     * The identification string for the handle's model number.
     */
    public static final String ROW_START_MODEL_NUMBER_HANDLE = "L_DL_HANDLE_MN";
    /**
     * The identification string for the probe's serial number.
     */
    public static final String ROW_PROBE_SERIAL_NUMBER = "L_DL_PROBE_SN";
    /**
     * The identification string for the handle's serial number.
     */
    public static final String ROW_SERIAL_NUMBER_HANDLE = "L_DL_HANDLE_SN";
    /**
     * The identification string for the handle's calibration date.
     */
    public static final String ROW_PROBE_HANDLE_CALIBRATION_DATE = "L_DL_HANDLE_CAL_DT";
    /**
     * The identification string for the probe's calibration date.
     */
    public static final String ROW_PROBE_TIP_CALIBRATION_DATE = "L_DL_PROBE_CAL_DT";
    /**
     * The identification string for the probe's offset.
     */
    public static final String ROW_OFFSET = "L_DL_OFFSET";
    /**
     * The identification string for the probe's time constant.
     */
    public static final String ROW_TIME_CONSTANT = "L_DL_TIME_CONST";
    /**
     * The identification string for the start date.
     */
    public static final String ROW_START_DATE = "L_DL_START_DT";
    /**
     * The identification string for the start time.
     */
    public static final String ROW_START_TIME = "L_DL_START_TIME";
    /**
     * The identification string for the log interval.
     */
    public static final String ROW_LOG_INTERVAL = "L_DL_INTERVAL";
    /**
     * The identification string for the log duration.
     */
    public static final String ROW_DURATION = "L_DL_DURATION";
    /**
     * The identification string for the number of points in the spreadsheet.
     */
    public static final String ROW_NUMBER_OF_POINTS = "L_DL_NUM_PTS";
    /**
     * The identification string for the flow type.
     */
    public static final String ROW_FLOW_TYPE = "L_DL_FLOW_TYPE";
    /**
     * The identification string for rectangular ducts.
     */
    public static final String FLOW_TYPE_RECTANGULAR = "L_DL_RECT_DUCT";
    /**
     * The identification string for round ducts.
     */
    public static final String FLOW_TYPE_ROUND = "L_DL_ROUND_DUCT";
    /**
     * The identification string for custom areas.
     */
    public static final String FLOW_TYPE_AREA = "L_DL_CUSTOM_DUCT";
    /**
     * The identification string for the column of measurements.
     */
    public static final String ROW_MEASUREMENT_TYPES = "L_DL_MEASUREMENTS";
    /**
     * The identification string for the time label of the measurement types.
     */
    public static final String ROW_MEASUREMENT_TYPES_2 = "L_DL_TIME";
    /**
     * The identification string for the log's comment.
     */
    public static final String ROW_COMMENT = "L_DL_COMMENT";
    /**
     * The identification string for the log's correction factor
     */
    public static final String ROW_CORRECTION_FACTOR = "L_DL_CORRECTION";
    /**
     * The identification string for whether or not the temperature value was entered by the user
     * in the row data
     */
    public static final String LABEL_ENTERED_TEMPERATURE = "L_DL_USER_TEMP";
    /**
     * The identification string for the standard label
     */
    public static final String LABEL_STANDARD = "L_DL_STANDARD";
    /**
     * The identification string for the x-size of the duct
     */
    public static final String LABEL_X_SIZE = "L_DL_X_SIZE";
    /**
     * The identification string for the y-size of the duct
     */
    public static final String LABEL_Y_SIZE = "L_DL_Y_SIZE";
    /**
     * The identification string for the diameter of the duct
     */
    public static final String LABEL_DIAMETER = "L_DL_DIAM";
    /**
     * The identification string for the actual label
     */
    public static final String LABEL_ACTUAL = "L_DL_ACTUAL";
    /**
     * The identification string for the standard pressure label
     */
    public static final String LABEL_STANDARD_PRESSURE = "L_DL_STD_PRESS";
    /**
     * The identification string for the standard temperature label
     */
    public static final String LABEL_STANDARD_TEMPERATURE = "L_DL_STD_TEMP";
    /**
     * The identification string for the na label
     */
    public static final String LABEL_NA = "L_DL_NA";
    /**
     * The identification string used to define the row of readings types
     */
    public static final String ROW_READING_TYPE = "L_DL_READING_TYPE";

    /**
     * Column identifiers for measurement kinds, sharing the L_DM_ prefix instead of the L_DL_
     * prefix of the row labels above. The strings themselves are what gets written, so renaming a
     * constant leaves output unchanged, but editing a value alters it.
     */
    public static final String COLUMN_TEMPERATURE = "L_DM_TEMP";
    public static final String COLUMN_VELOCITY = "L_DM_VEL";
    /**
     * The pitot variants of velocity and flow have their own identifiers, separate from
     * COLUMN_VELOCITY and COLUMN_FLOW.
     */
    public static final String COLUMN_VELOCITY_PITOT = "L_DM_PVEL";
    public static final String COLUMN_FLOW = "L_DM_FLOW";
    /**
     * K-factor flow is identified apart from both COLUMN_FLOW and COLUMN_FLOW_PITOT.
     */
    public static final String COLUMN_K_FACTOR_FLOW = "L_DM_KFLOW";
    public static final String COLUMN_FLOW_PITOT = "L_DM_PFLOW";
    public static final String COLUMN_HUMIDITY = "L_DM_RH";
    public static final String COLUMN_DEW_POINT = "L_DM_DT";
    public static final String COLUMN_PRESSURE_BAROMETRIC = "L_DM_BP";
    public static final String COLUMN_PRESSURE_DIFFERENTIAL = "L_DM_DP";
    public static final String COLUMN_WET_BULB = "L_DM_WBT";
}
