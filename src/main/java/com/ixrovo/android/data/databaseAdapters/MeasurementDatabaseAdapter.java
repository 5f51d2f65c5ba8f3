/*
 * Stores individual recorded values in the recorded_measurement table. Each row is tied to a
 * sample row and a probe, along with its unit and measurement type. Besides the schema and its two
 * indexes, the class offers lookups by sample, probe and type, and AVG/MIN/MAX aggregates. It also
 * joins with samples to group a test's measurements into a probe-to-unit map, and has velocity
 * lookups whose measurement type depends on the model name. Every row-to-object conversion goes
 * through buildModelFromCursor, which tolerates cursors that carry only the type, unit and probe
 * columns.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseIntArray;

import com.ixrovo.android.models.Measurement;
import com.ixrovo.android.models.Statistic;

import java.util.HashMap;
import java.util.List;

public class MeasurementDatabaseAdapter extends BaseDatabaseAdapter<Measurement> implements DatabaseAdapter<Measurement>, ModelBuilder<Measurement>
{
    //region Fields
    private static final String TAG = "MeasurementDatabase";

    public static final String ID = "_id";
    public static final String SAMPLE_ID = "sample_id";
    public static final String MEASUREMENT_TYPE = "measurement_type";
    public static final String VALUE = "value";
    public static final String UNIT_ID = "unit_id";
    public static final String PROBE_ID = "probe_id";
    public static final String DATABASE_TABLE = "recorded_measurement";

    /**
     * The foreign key makes deleting a samples row remove its measurements. SQLite applies ON
     * DELETE CASCADE only when foreign key enforcement is switched on for the connection.
     */
    public static final String CREATE_TABLE_QUERY =
            "CREATE TABLE " + DATABASE_TABLE +  " ("
            + ID + " INTEGER PRIMARY KEY, "
                    + SAMPLE_ID + " INTEGER, "
            + MEASUREMENT_TYPE + " INTEGER,"
                    + VALUE + " REAL,"
            + UNIT_ID + " INTEGER,"
                    + PROBE_ID + " INTEGER, "
            + "FOREIGN KEY(" + SAMPLE_ID + ") REFERENCES samples(_id) ON DELETE CASCADE"
            + ");";

    private static final String SAMPLE_ID_INDEX = "measurement_sample_id_index";
    private static final String PROBE_ID_INDEX = "measurement_probe_id_index";

    /**
     * Both index statements name the table, so they have to run after CREATE_TABLE_QUERY.
     */
    public static final String CREATE_SAMPLE_ID_INDEX =
            "CREATE INDEX " + SAMPLE_ID_INDEX + " ON " + DATABASE_TABLE + "(" + SAMPLE_ID + ");";

    public static final String CREATE_PROBE_ID_INDEX =
            "CREATE INDEX " + PROBE_ID_INDEX + " ON " + DATABASE_TABLE + "(" + PROBE_ID + ");";

    public static final String DROP_TABLE_QUERY =
            "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public static final String DROP_SAMPLE_ID_INDEX =
            "DROP INDEX IF EXISTS " + SAMPLE_ID_INDEX;

    public static final String DROP_PROBE_ID_INDEX =
            "DROP INDEX IF EXISTS " + PROBE_ID_INDEX;
    //endregion

    //region Construction
    public MeasurementDatabaseAdapter(Context context)
    {
        super(context);
    }
    //endregion

    //region Methods
    public List<Measurement> findBySampleId(int sampleId)
    {
        String[] selectionArgs = {String.valueOf(sampleId)};
        Cursor cursor = super.query(null, SAMPLE_ID + "=?", selectionArgs, PROBE_ID, null);

        return buildModelsFromCursorAndClose(cursor);
    }

    public List<Measurement> findBySampleIdProbeType(int sampleId, int probeId, int measurementType){
        String[] selectionArgs = {String.valueOf(sampleId), String.valueOf(probeId),String.valueOf(measurementType)};
        Cursor cursor = super.query(null, SAMPLE_ID + "=? AND " + PROBE_ID+"=? AND " + MEASUREMENT_TYPE +"=?", selectionArgs, PROBE_ID, null);

        return buildModelsFromCursorAndClose(cursor);
    }

    /**
     * DISTINCT is placed in front of the first projected column, so once the projection becomes
     * the select list, the query is SELECT DISTINCT over type, unit and probe. These rows carry no
     * _id, sample_id or value. buildModelFromCursor therefore logs an error for each one and sets
     * id, sample id and value to 0.
     */
    public List<Measurement> findMeasurementTypesByProbeId(int probeId)
    {
        String[] selectionArgs = {String.valueOf(probeId)};
        String[] projection = {"DISTINCT " + MEASUREMENT_TYPE, UNIT_ID, PROBE_ID};
        Cursor cursor = query(projection, PROBE_ID + "=?", selectionArgs, null, null);

        return buildModelsFromCursorAndClose(cursor);
    }

    /**
     * An aggregate without GROUP BY always yields a single row, so moveToFirst succeeds even when
     * no measurement matches. The values are read by position: 0 is the average, 1 the minimum and
     * 2 the maximum, for one probe and measurement type across every sample.
     */
    public Statistic findAverageByProbeIdAndMeasurement(int probeId, int measurementType)
    {
        String[] selectionArgs = {String.valueOf(probeId), String.valueOf(measurementType)};
        String query = "SELECT AVG(value), MIN(value), MAX(value) FROM " + MeasurementDatabaseAdapter.DATABASE_TABLE + " WHERE "+ PROBE_ID + " = ? AND " + MEASUREMENT_TYPE +" = ?";
        Cursor cursor = rawQuery(query, selectionArgs);

        Statistic stats = new Statistic();

        if(cursor != null) {
            if (cursor.moveToFirst()) {
                stats.setAverageValue(cursor.getFloat(0));
                stats.setMinValue(cursor.getFloat(1));
                stats.setMaxValue(cursor.getFloat(2));
            }
        }

        cursor.close();

        return stats;
    }


    /**
     * Maps each probe id of a test's measurements to its measurement types and their unit ids
     * @param testId Id of the test
     * @return Map of probe id to measurement type/unit id pairs
     */
    public HashMap<Integer, SparseIntArray> findMeasurementsUnitMapByTestId(int testId){
        // The test id filter sits in the join's ON clause; for an INNER JOIN this narrows the rows
        // just as a WHERE would. GROUP BY type and probe leaves one row per pair, and unit_id
        // comes from one of that group's rows.
        String[] selectionArgs = {String.valueOf(testId)};

        String query = "SELECT * FROM " + MeasurementDatabaseAdapter.DATABASE_TABLE
                + " INNER JOIN samples ON " + MeasurementDatabaseAdapter.DATABASE_TABLE +"." +SAMPLE_ID + "=samples._id AND samples.test_id=?"
                + " GROUP BY "+ DATABASE_TABLE + "."+MEASUREMENT_TYPE+", "+ DATABASE_TABLE + "."+PROBE_ID;
        Cursor cursor = rawQuery(query, selectionArgs);
        List<Measurement> measurements = buildModelsFromCursorAndClose(cursor);
        HashMap<Integer, SparseIntArray> measurementsByProbeID=null;

        // Both branches start from an empty map, so a test without measurements returns an empty
        // map, never null.
        if(measurements.size()<1){
            measurementsByProbeID = new HashMap<Integer, SparseIntArray>();
        }
        else{
            measurementsByProbeID = new HashMap<Integer, SparseIntArray>();

            // Each probe gets one SparseIntArray from measurement type to unit id. For example,
            // rows (probe 2, type 1, unit 5) and (probe 2, type 3, unit 7) give probe 2 the
            // entries 1 to 5 and 3 to 7. A repeated pair would overwrite the earlier unit.
            for (Measurement tempMeasurement:measurements){
                if(measurementsByProbeID.get(tempMeasurement.getProbeId())==null){
                    measurementsByProbeID.put(tempMeasurement.getProbeId(), new SparseIntArray());
                }
                measurementsByProbeID.get(tempMeasurement.getProbeId()).put(tempMeasurement.getMeasurementType(), tempMeasurement.getUnitType());
            }
        }

        return measurementsByProbeID;
    }

    /**
     * Returns the value of the sample's first row with measurement type 10 when modelName equals
     * the literal tested here, and type 1 otherwise. It returns 0.0 when no row matches. modelName
     * must not be null, since equals is called on it. The chosen type is inlined as SQL text
     * rather than bound as an argument.
     */
    public float findVelocityValueBySampleId(int sampleId, String modelName)
    {
        float result = 0.0f;
        String[] projection = {VALUE};
        String selection = SAMPLE_ID + "=? AND " + MEASUREMENT_TYPE + "=" + (modelName.equals("AP800") ? "10" : "1");
        String[] selectionArgs = {String.valueOf(sampleId)};

        Cursor cursor = query(projection, selection, selectionArgs, null, null);

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                result = cursor.getFloat(0);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Averages every value of the chosen measurement type recorded by one probe. It uses the same
     * model-name rule as findVelocityValueBySampleId to pick type 10 or 1.
     */
    public float findAverageVelocityByProbeId(int probeId, String modelName)
    {
        float result = 0.0f;
        String[] selectionArgs = {String.valueOf(probeId)};
        String query = "SELECT AVG(" + VALUE + ") FROM " + DATABASE_TABLE + " WHERE " + PROBE_ID + " = ? AND " + MEASUREMENT_TYPE + " = " + (modelName.equals("AP800") ? "10" : "1");

        Cursor cursor = rawQuery(query, selectionArgs);

        if(cursor != null)
        {
            if(cursor.moveToFirst())
                result = cursor.getFloat(0);

            cursor.close();
        }

        return result;
    }

    /**
     * Deletes directly by sample_id, so it works whether or not the foreign key cascade is active.
     */
    public void deleteBySampleId(int sampleId)
    {
        String[] selectionArgs = {String.valueOf(sampleId)};
        delete(SAMPLE_ID + "=?", selectionArgs);
    }

    @Override
    public Measurement buildModelFromCursor(Cursor cursor)
    {
        Measurement measurement = null;

        if(cursor != null)
        {
            measurement = new Measurement();

            // These three columns are read outside the try block, so every cursor passed in must
            // carry them. A missing one throws IllegalArgumentException to the caller.
            measurement.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow(MEASUREMENT_TYPE)));
            measurement.setUnitType(cursor.getInt(cursor.getColumnIndexOrThrow(UNIT_ID)));
            measurement.setProbeId(cursor.getInt(cursor.getColumnIndexOrThrow(PROBE_ID)));

            // If any one of these three lookups fails, the catch resets all three to zero,
            // including values already set before the failure.
            try
            {
                measurement.setId(cursor.getInt(cursor.getColumnIndexOrThrow((ID))));
                measurement.setSampleId(cursor.getInt(cursor.getColumnIndexOrThrow((SAMPLE_ID))));
                measurement.setValue(cursor.getFloat(cursor.getColumnIndexOrThrow((VALUE))));
            }
            catch (IllegalArgumentException ex)
            {
                //cursors with a partial projection only carry measurement_type, unit_id and probe_id;
                //fall back to zero for the missing columns
                Log.e(TAG, "Error while trying to parse data from db", ex);
                measurement.setId(0);
                measurement.setSampleId(0);
                measurement.setValue(0.0);
            }
        }

        return measurement;
    }

    @Override
    protected ContentValues buildModelContentValues(Measurement model)
    {
        ContentValues initialValues = new ContentValues();

        // _id is put only for ids above 0, which leaves new measurements to get a rowid from
        // SQLite on insert.
        if(model.getId() > 0)
        {
            initialValues.put(ID, model.getId());
        }

        initialValues.put(SAMPLE_ID, model.getSampleId());
        initialValues.put(MEASUREMENT_TYPE, model.getMeasurementType());
        initialValues.put(VALUE, model.getValue());
        initialValues.put(UNIT_ID, model.getUnitType());
        initialValues.put(PROBE_ID, model.getProbeId());

        return initialValues;
    }

    @Override
    protected String getTableName()
    {
        return DATABASE_TABLE;
    }
    //endregion
}
