/*
 * Maps Probe objects to rows of the probes table and back, and holds the SQL that creates and
 * drops that table and its test_id index. The queries and deletes run through BaseDatabaseAdapter,
 * whose buildModelsFromCursorAndClose turns each result row into a Probe through
 * buildModelFromCursor here. buildModelContentValues does the reverse, giving the column values
 * the base class writes. Each probe row belongs to one test through test_id, so the lookups and
 * the delete all filter on that column.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.Probe;

import java.util.List;

/**
 * Database Adapter class for the Probes table.
 */
public class ProbeDatabaseAdapter extends BaseDatabaseAdapter<Probe> implements DatabaseAdapter<Probe>, ModelBuilder<Probe> {

    // Column Names
    public static final String ID = "_id";
    /**
     * These column names are shared by CREATE_TABLE_QUERY, the cursor reader and the ContentValues
     * builder. Renaming one here changes all three, but a table already on a device keeps the old
     * name until it is dropped and created again.
     */
    public static final String SERIAL = "serial";
    public static final String MODEL = "model";
    public static final String HANDLE_MODEL = "handleModel";
    public static final String HANDLE_SERIAL = "handleSerial";
    public static final String ALIAS = "alias";
    public static final String TEST_ID = "test_id";
    /**
     * The time constant is kept as a whole number of seconds in an INTEGER column and read back
     * with getInt.
     */
    public static final String TIME_CONSTANT_SECONDS = "time_constant";
    /**
     * Duration, log interval, point count, the two standard values and the two averages have
     * columns in the table. They are not part of the Probe mapping in this class:
     * buildModelFromCursor does not read them and buildModelContentValues does not write them.
     */
    public static final String DURATION = "duration";
    public static final String LOG_INTERVAL = "log_interval";
    public static final String NUMBER_OF_POINTS = "number_of_points";
    /**
     * Both calibration dates are kept as milliseconds in INTEGER columns and read with getLong, so
     * values beyond the int range come back intact.
     */
    public static final String PROBE_HANDLE_CALIBRATION_DATE = "probe_handle_calibration_date";
    public static final String PROBE_TIP_CALIBRATION_DATE = "probe_tip_calibration_date";
    public static final String AIR_DENSITY_TYPE_ID = "air_density_type_id";
    public static final String STANDARD_TEMPERATURE = "standard_temperature";
    public static final String STANDARD_PRESSURE = "standard_pressure";
    /**
     * This column holds the value the Probe exposes as the actual temperature in Fahrenheit.
     */
    public static final String TEMPERATURE_ENTERED = "temperature_entered";
    public static final String DUCT_TYPE = "duct_type";
    public static final String DUCT_WIDTH = "duct_width";
    public static final String DUCT_HEIGHT = "duct_height";
    public static final String DUCT_RADIUS = "duct_radius";
    public static final String DUCT_AREA = "duct_area";
    public static final String FLOW_CORRECTION = "flow_correction";
    public static final String PITOT_FLOW_CORRECTION = "pitot_flow_correction";
    public static final String PITOT_VELOCITY_CORRECTION = "pitot_velocity_correction";
    public static final String TEMPERATURE_OFFSET = "temperature_offset";
    public static final String RELATIVE_HUMIDITY_OFFSET = "relative_humidity_offset";
    public static final String BAR_PRESSURE_OFFSET = "bar_pressure_offset";
    public static final String AVERAGE_VELOCITY = "average_velocity";
    public static final String AVERAGE_FLOW = "average_flow";

    // Probes Table Information
    public static final String DATABASE_TABLE = "probes";
    /**
     * TEXT holds serials, models and the alias; INTEGER holds ids, counts, types and dates; REAL
     * holds measurements, corrections and offsets. _id is INTEGER PRIMARY KEY, so it aliases the
     * rowid and SQLite assigns it when an insert leaves it out. The cascade removes a test's
     * probes when the tests row is deleted, but SQLite enforces foreign keys only when they are
     * switched on for the connection.
     */
    public static final String CREATE_TABLE_QUERY = "CREATE TABLE " + DATABASE_TABLE + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + SERIAL + " TEXT, "
            + MODEL + " TEXT, "
            + HANDLE_MODEL + " TEXT, "
            + HANDLE_SERIAL + " TEXT, "
            + ALIAS + " TEXT, "
            + TEST_ID + " INTEGER, "
            + TIME_CONSTANT_SECONDS + " INTEGER,"
            + DURATION + " INTEGER,"
            + LOG_INTERVAL + " INTEGER,"
            + NUMBER_OF_POINTS + " INTEGER,"
            + PROBE_HANDLE_CALIBRATION_DATE + " INTEGER,"
            + PROBE_TIP_CALIBRATION_DATE + " INTEGER,"
            + AIR_DENSITY_TYPE_ID + " INTEGER,"
            + STANDARD_TEMPERATURE + " REAL,"
            + STANDARD_PRESSURE + " REAL,"
            + TEMPERATURE_ENTERED + " REAL,"
            + DUCT_TYPE + " INTEGER,"
            + DUCT_WIDTH + " REAL,"
            + DUCT_HEIGHT + " REAL,"
            + DUCT_RADIUS + " REAL,"
            + DUCT_AREA + " REAL, "
            + FLOW_CORRECTION + " REAL,"
            + PITOT_FLOW_CORRECTION + " REAL,"
            + PITOT_VELOCITY_CORRECTION + " REAL,"
            + TEMPERATURE_OFFSET + " REAL,"
            + RELATIVE_HUMIDITY_OFFSET + " REAL,"
            + BAR_PRESSURE_OFFSET + " REAL,"
            + AVERAGE_VELOCITY + " REAL, "
            + AVERAGE_FLOW + " REAL, "
            + "FOREIGN KEY(" + TEST_ID + ") REFERENCES tests(" + ID + ") ON DELETE CASCADE"
            + ");";
    /**
     * With IF EXISTS, running this on a database that never had the table does nothing instead of
     * failing.
     */
    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
    private static final String TEST_ID_INDEX = "probe_test_id_index";
    /**
     * This has no IF NOT EXISTS, so it must run exactly once, after the table has been created.
     */
    public static final String CREATE_TEST_ID_INDEX = "CREATE INDEX " + TEST_ID_INDEX + " ON " + DATABASE_TABLE + "(" + TEST_ID + ");";
    public static final String DROP_TEST_ID_INDEX = "DROP INDEX IF EXISTS " + TEST_ID_INDEX;

    public ProbeDatabaseAdapter(Context context) {
        super(context);
    }

    /**
     * The test id is bound as a string, and SQLite compares it as a number because test_id has
     * INTEGER affinity. Rows come back in whatever order SQLite yields.
     */
    public List<Probe> findByTestId(int testId) {
        String[] selectionArgs = new String[]{String.valueOf(testId)};
        Cursor cursor = super.query(null, TEST_ID + "=?", selectionArgs, null, null);
        return super.buildModelsFromCursorAndClose(cursor);
    }

    /**
     * Only probes with at least one row in recorded_measurement are kept: the inner join drops
     * probes with no measurements, and DISTINCT folds the one row per measurement back to one row
     * per probe. For example, probe A with three measurements and probe B with none gives just A,
     * once.
     */
    public List<Probe> findNonEmptyProbesByTestId(int testId) {
        String[] args = {String.valueOf(testId)};
        String rawQuery = "SELECT DISTINCT probes.* FROM probes" +
                " INNER JOIN recorded_measurement ON " +
                "probes._id=recorded_measurement.probe_id" +
                " WHERE probes.test_id=?";
        Cursor cursor = rawQuery(rawQuery, args);
        return  super.buildModelsFromCursorAndClose(cursor);
    }

    /**
     * Removes every probe row of the test in one statement, whether or not foreign key cascades
     * are enabled.
     */
    public void deleteByTestId(int testId) {
        String[] selectionArgs = new String[]{String.valueOf(testId)};
        super.delete(TEST_ID + "=?", selectionArgs);
    }

    @Override
    protected String getTableName() {
        // Names the table that the inherited query, rawQuery and delete methods act on.
        return DATABASE_TABLE;
    }

    @Override
    public Probe buildModelFromCursor(Cursor cursor) {
        // Reads the row the cursor currently points at without moving it, so the caller positions
        // the cursor. A null cursor gives null.
        Probe probe = null;
        if (cursor != null) {
            probe = new Probe();
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from
            // the result. Any query feeding this method must therefore select every mapped column,
            // which findNonEmptyProbesByTestId does with probes.*.
            probe.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
            probe.setSerial(cursor.getString(cursor.getColumnIndexOrThrow(SERIAL)));
            probe.setModel(cursor.getString(cursor.getColumnIndexOrThrow(MODEL)));
            probe.setHandleSerial(cursor.getString(cursor.getColumnIndexOrThrow(HANDLE_SERIAL)));
            probe.setHandleModel(cursor.getString(cursor.getColumnIndexOrThrow(HANDLE_MODEL)));
            probe.setAlias(cursor.getString(cursor.getColumnIndexOrThrow(ALIAS)));
            probe.setTestId(cursor.getInt(cursor.getColumnIndexOrThrow(TEST_ID)));
            probe.setTimeConstantSeconds(cursor.getInt(cursor.getColumnIndexOrThrow(TIME_CONSTANT_SECONDS)));
            probe.setAirDensityType(cursor.getInt(cursor.getColumnIndexOrThrow(AIR_DENSITY_TYPE_ID)));
            probe.setActualTemperatureFahrenheit(cursor.getDouble(cursor.getColumnIndexOrThrow(TEMPERATURE_ENTERED)));
            probe.setFlowCorrection(cursor.getDouble(cursor.getColumnIndexOrThrow(FLOW_CORRECTION)));
            probe.setPitotFlowCorrection(cursor.getDouble(cursor.getColumnIndexOrThrow(PITOT_FLOW_CORRECTION)));
            probe.setPitotVelocityCorrection(cursor.getDouble(cursor.getColumnIndexOrThrow(PITOT_VELOCITY_CORRECTION)));
            probe.setTemperatureOffsetFahrenheit(cursor.getDouble(cursor.getColumnIndexOrThrow(TEMPERATURE_OFFSET)));
            probe.setRelativeHumidityOffsetPercentage(cursor.getDouble(cursor.getColumnIndexOrThrow(RELATIVE_HUMIDITY_OFFSET)));
            probe.setBarPressureOffsetInH2O(cursor.getDouble(cursor.getColumnIndexOrThrow(BAR_PRESSURE_OFFSET)));
            probe.setDuctType(cursor.getInt(cursor.getColumnIndexOrThrow(DUCT_TYPE)));
            probe.setDuctRadiusInches(cursor.getDouble(cursor.getColumnIndexOrThrow(DUCT_RADIUS)));
            probe.setDuctWidthInches(cursor.getDouble(cursor.getColumnIndexOrThrow(DUCT_WIDTH)));
            probe.setDuctHeightInches(cursor.getDouble(cursor.getColumnIndexOrThrow(DUCT_HEIGHT)));
            probe.setDuctAreaSquareInches(cursor.getDouble(cursor.getColumnIndexOrThrow(DUCT_AREA)));
            probe.setProbeHandleCalibrationDateMillis(cursor.getLong(cursor.getColumnIndexOrThrow(PROBE_HANDLE_CALIBRATION_DATE)));
            probe.setProbeTipCalibrationDateMillis(cursor.getLong(cursor.getColumnIndexOrThrow(PROBE_TIP_CALIBRATION_DATE)));
        }
        return probe;
    }

    @Override
    public ContentValues buildModelContentValues(Probe probe) {
        ContentValues contentValues = new ContentValues();
        // An id of zero or less marks a probe not yet stored. Leaving _id out lets SQLite choose
        // the rowid, while a positive id is written so the row keeps its identity.
        if(probe.getId() > 0) {
            contentValues.put(ID, probe.getId());
        }
        // The keys written here must match the columns buildModelFromCursor reads. A value written
        // under one name but read under another is lost on a round trip.
        contentValues.put(SERIAL, probe.getProbeSerial());
        contentValues.put(MODEL, probe.getProbeModel());
        contentValues.put(HANDLE_MODEL, probe.getHandleModel());
        contentValues.put(HANDLE_SERIAL, probe.getHandleSerial());
        contentValues.put(ALIAS, probe.getAlias());
        contentValues.put(TEST_ID, probe.getTestId());
        contentValues.put(TIME_CONSTANT_SECONDS, probe.getTimeConstantSeconds());
        contentValues.put(AIR_DENSITY_TYPE_ID, probe.getAirDensityTypeId());
        contentValues.put(TEMPERATURE_ENTERED, probe.getActualTemperatureFahrenheit());
        contentValues.put(FLOW_CORRECTION, probe.getFlowCorrection());
        contentValues.put(PITOT_VELOCITY_CORRECTION, probe.getPitotVelocityCorrection());
        contentValues.put(PITOT_FLOW_CORRECTION, probe.getPitotFlowCorrection());
        contentValues.put(TEMPERATURE_OFFSET, probe.getTemperatureOffsetFahrenheit());
        contentValues.put(RELATIVE_HUMIDITY_OFFSET, probe.getRelativeHumidityOffsetPercentage());
        contentValues.put(BAR_PRESSURE_OFFSET, probe.getBarPressureOffsetInH2O());
        contentValues.put(DUCT_TYPE, probe.getDuctType());
        contentValues.put(DUCT_RADIUS, probe.getDuctRadiusInches());
        contentValues.put(DUCT_WIDTH, probe.getDuctWidthInches());
        contentValues.put(DUCT_HEIGHT, probe.getDuctHeightInches());
        contentValues.put(DUCT_AREA, probe.getDuctAreaSquareInches());
        contentValues.put(PROBE_HANDLE_CALIBRATION_DATE, probe.getProbeHandleCalibrationDateMillis());
        contentValues.put(PROBE_TIP_CALIBRATION_DATE, probe.getProbeTipCalibrationDateMillis());
        return contentValues;
    }
}
