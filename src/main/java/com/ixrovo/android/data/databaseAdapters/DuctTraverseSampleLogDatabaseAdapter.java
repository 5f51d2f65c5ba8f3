/*
 * Records per-sample traverse data in duct_traverse_sample_log rows: horizontal, vertical and
 * diameter insertion depths plus a diameter index. Each row is tied to a samples row through
 * sample_id. buildModelFromCursor and buildModelContentValues convert between these rows and
 * DuctTraverseSampleLog models for the inherited BaseDatabaseAdapter operations. findBySampleId
 * gathers all log rows belonging to one sample.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.DuctTraverseSampleLog;

import java.util.List;

public class DuctTraverseSampleLogDatabaseAdapter extends BaseDatabaseAdapter<DuctTraverseSampleLog> {

    public static final String DATABASE_TABLE = "duct_traverse_sample_log";

    public static final String ID = "_id";
    public static final String SAMPLE_ID = "sample_id";
    public static final String HORIZONTAL_INSERTION_DEPTH = "horizontal_insertion_depth";
    public static final String VERTICAL_INSERTION_DEPTH= "vertical_insertion_depth";
    public static final String DIAMETER_INSERTION_DEPTH= "diameter_insertion_depth";
    public static final String DIAMETER_INDEX = "diameter_index";

    /**
     * The foreign key is meant to drop log rows when their samples row is deleted. SQLite applies
     * ON DELETE CASCADE only while foreign-key enforcement is switched on for the connection.
     */
    public static final String CREATE_TABLE_QUERY =
            "CREATE TABLE " + DATABASE_TABLE + " (" +
                    ID + " INTEGER PRIMARY KEY, " +
                    SAMPLE_ID + " INTEGER," +
                    HORIZONTAL_INSERTION_DEPTH + " REAL," +
                    VERTICAL_INSERTION_DEPTH + " REAL," +
                    DIAMETER_INSERTION_DEPTH + " REAL," +
                    DIAMETER_INDEX + " INTEGER," +
                    "FOREIGN KEY(" + SAMPLE_ID + ") REFERENCES samples(_id) ON DELETE CASCADE" +
                    ");";

    public static final String DROP_TABLE_QUERY =
            "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public DuctTraverseSampleLogDatabaseAdapter(Context context) {
        super(context);
    }

    /**
     * A null cursor gives null. The depths are read with getDouble, keeping the full REAL
     * precision, while sample_id and diameter_index are read with getInt.
     */
    @Override
    public DuctTraverseSampleLog buildModelFromCursor(Cursor cursor) {
        DuctTraverseSampleLog localSample = null;
        if(cursor != null){
            localSample = new DuctTraverseSampleLog();
            localSample.setId(cursor.getInt(
                    cursor.getColumnIndexOrThrow(ID)));
            localSample.setSampleId(cursor.getInt(
                    cursor.getColumnIndexOrThrow(SAMPLE_ID)));
            localSample.setHorizontalInsertionDepth(cursor.getDouble(
                    cursor.getColumnIndexOrThrow(HORIZONTAL_INSERTION_DEPTH)));
            localSample.setVerticalInsertionDepth(cursor.getDouble(
                    cursor.getColumnIndexOrThrow(VERTICAL_INSERTION_DEPTH)));
            localSample.setDiameterInsertionDepth(cursor.getDouble(
                    cursor.getColumnIndexOrThrow(DIAMETER_INSERTION_DEPTH)));
            localSample.setDiameterIndex(cursor.getInt(
                    cursor.getColumnIndexOrThrow(DIAMETER_INDEX)));
        }
        return localSample;
    }

    @Override
    protected ContentValues buildModelContentValues(DuctTraverseSampleLog model) {
        ContentValues values = new ContentValues();
        // Only ids above zero are written. Zero or less lets SQLite assign the INTEGER PRIMARY KEY
        // on insert.
        if(model.getId() > 0) {
            values.put(DuctTraverseSampleLogDatabaseAdapter.ID, model.getId());
        }
        values.put(DuctTraverseSampleLogDatabaseAdapter.SAMPLE_ID, model.getSampleId());
        values.put(DuctTraverseSampleLogDatabaseAdapter.HORIZONTAL_INSERTION_DEPTH,
                model.getHorizontalInsertionDepth());
        values.put(DuctTraverseSampleLogDatabaseAdapter.VERTICAL_INSERTION_DEPTH,
                model.getVerticalInsertionDepth());
        values.put(DuctTraverseSampleLogDatabaseAdapter.DIAMETER_INSERTION_DEPTH,
                model.getDiameterInsertionDepth());
        values.put(DuctTraverseSampleLogDatabaseAdapter.DIAMETER_INDEX, model.getDiameterIndex());
        return values;
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }

    /**
     * Returns every log row for the sample, in whatever order SQLite produces, since no ORDER BY
     * is given. The int is bound as its decimal string, which SQLite converts through the INTEGER
     * affinity of sample_id before comparing, so for example 5 matches rows storing 5.
     */
    public List<DuctTraverseSampleLog> findBySampleId(int sampleId){
        final String[] whereArgs = new String[] {String.valueOf(sampleId)};
        final String where = SAMPLE_ID + "=?";
        Cursor result = super.query(null, where, whereArgs,null, null);
        return buildModelsFromCursorAndClose(result);
    }


}
