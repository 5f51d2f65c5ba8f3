/*
 * Holds a summary record for a traverse test in duct_traverse_test_log rows linked to tests by
 * test_id, and maps them to DuctTraverseTestLog models. The record covers area, thickness, average
 * flow and velocity, duct type and orientation, and a completion flag. Conversion is column for
 * column in buildModelFromCursor and buildModelContentValues, with the boolean flag kept as an
 * integer. findByTestId reads rows through a raw SELECT instead of the filtered query helper and
 * keeps the first model.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.DuctTraverseTestLog;

import java.util.List;

public class DuctTraverseTestLogDatabaseAdapter
        extends BaseDatabaseAdapter<DuctTraverseTestLog> {

    public static final String DATABASE_TABLE = "duct_traverse_test_log";

    public static final String ID = "_id";
    public static final String TEST_ID = "test_id";
    public static final String AREA = "area";
    public static final String THICKNESS = "thickness";
    /**
     * These two column names are private, so code outside this class cannot refer to the average
     * columns by constant the way it can for the others.
     */
    private static final String AVERAGE_FLOW = "average_flow";
    private static final String AVERAGE_VELOCITY = "average_velocity";
    public static final String DUCT_TYPE = "duct_type";
    public static final String DUCT_ORIENTATION = "duct_orientation";
    public static final String IS_COMPLETED = "is_completed";

    /**
     * The foreign key ties each row to tests(_id). SQLite carries out ON DELETE CASCADE only while
     * foreign-key enforcement is on for the connection.
     */
    public static final String CREATE_TABLE_QUERY =
            "CREATE TABLE " + DATABASE_TABLE + " (" +
                    ID + " INTEGER PRIMARY KEY, " +
                    TEST_ID + " INTEGER," +
                    AREA + " REAL," +
                    THICKNESS + " REAL," +
                    AVERAGE_FLOW + " REAL," +
                    AVERAGE_VELOCITY + " REAL," +
                    DUCT_TYPE + " INTEGER," +
                    DUCT_ORIENTATION + " INTEGER," +
                    IS_COMPLETED + " INTEGER," +
                    "FOREIGN KEY(" + TEST_ID + ") REFERENCES tests(_id) ON DELETE CASCADE" +
                    ");";

    public static final String DROP_TABLE_QUERY =
            "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public DuctTraverseTestLogDatabaseAdapter(Context context) {
        super(context);
    }

    @Override
    public DuctTraverseTestLog buildModelFromCursor(Cursor cursor) {
        // A null cursor gives null. Otherwise each column of the current row is copied straight
        // into its setter.
        DuctTraverseTestLog localRecord = null;
        if(cursor != null){
            localRecord = new DuctTraverseTestLog();
            localRecord.setId(cursor.getInt(
                    cursor.getColumnIndexOrThrow(ID)));
            localRecord.setTestId(cursor.getInt(
                    cursor.getColumnIndexOrThrow(TEST_ID)));
            localRecord.setArea(cursor.getDouble(
                    cursor.getColumnIndexOrThrow(AREA)));
            localRecord.setThickness(cursor.getDouble(
                    cursor.getColumnIndexOrThrow(THICKNESS)));
            localRecord.setDuctType(cursor.getInt(
                    cursor.getColumnIndexOrThrow(DUCT_TYPE)));
            localRecord.setDuctOrientation(cursor.getInt(
                    cursor.getColumnIndexOrThrow(DUCT_ORIENTATION)));
            // Only a stored 1 reads as completed. Any other integer, including 0, reads as false.
            localRecord.setCompleted(cursor.getInt(
                    cursor.getColumnIndexOrThrow(IS_COMPLETED)) ==1);
            localRecord.setAverageFlow(cursor.getDouble(
                    cursor.getColumnIndexOrThrow(AVERAGE_FLOW)));
            localRecord.setAverageVelocity(cursor.getDouble(
                    cursor.getColumnIndexOrThrow(AVERAGE_VELOCITY)));
        }
        return localRecord;
    }

    @Override
    protected ContentValues buildModelContentValues(DuctTraverseTestLog model) {
        ContentValues values = new ContentValues();
        // Ids above zero are written as _id. Zero or less omits it so SQLite assigns the key on
        // insert.
        if(model.getId() > 0) {
            values.put(DuctTraverseTestLogDatabaseAdapter.ID, model.getId());
        }
        values.put(DuctTraverseTestLogDatabaseAdapter.TEST_ID, model.getTestId());
        values.put(DuctTraverseTestLogDatabaseAdapter.AREA, model.getArea());
        values.put(DuctTraverseTestLogDatabaseAdapter.THICKNESS, model.getThickness());
        values.put(DuctTraverseTestLogDatabaseAdapter.DUCT_TYPE, model.getDuctType());
        values.put(DuctTraverseTestLogDatabaseAdapter.DUCT_ORIENTATION, model.getDuctOrientation());
        // The flag is written as 1 or 0, matching the ==1 test used when reading it back.
        values.put(DuctTraverseTestLogDatabaseAdapter.IS_COMPLETED, model.isCompleted() ? 1:0);
        values.put(DuctTraverseTestLogDatabaseAdapter.AVERAGE_FLOW, model.getAverageFlow());
        values.put(DuctTraverseTestLogDatabaseAdapter.AVERAGE_VELOCITY, model.getAverageVelocity());
        return values;
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }

    /**
     * Builds a full SELECT for rawQuery with test_id bound as a string, which SQLite converts
     * through the column's INTEGER affinity before comparing. The null check on the list runs
     * before size(). With several matching rows only the first that SQLite returns is kept, and no
     * match gives null.
     */
    public DuctTraverseTestLog findByTestId(int testId){
        final String[] whereArgs = new String[] {String.valueOf(testId)};
        final String where = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + TEST_ID + " = ?";
        Cursor result = super.rawQuery(where, whereArgs);
        List<DuctTraverseTestLog> list = buildModelsFromCursorAndClose(result);
        return list == null || list.size() <= 0 ? null:list.get(0);
    }
}
