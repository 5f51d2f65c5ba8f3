/*
 * Maps rows of the standard_actual table to StandardActualSetting objects and back. The create and
 * drop statements are built from the column-name constants. buildModelFromCursor reads one row and
 * buildModelContentValues writes one. findByUserId runs a parameterized lookup and hands its
 * cursor to buildModelsFromCursorAndClose.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.StandardActualSetting;

import java.util.List;

public class StandardActualDatabaseAdapter extends BaseDatabaseAdapter<StandardActualSetting> implements DatabaseAdapter<StandardActualSetting>, ModelBuilder<StandardActualSetting> {

    public static final String DATABASE_TABLE = "standard_actual";

    /**
     * These constants are used here before their declarations below. That works because they are
     * compile-time constant strings, which are inlined. A non-constant initializer would leave
     * them null at this point.
     */
    public static final String CREATE_TABLE_QUERY = "CREATE TABLE " + DATABASE_TABLE + " (" +
            StandardActualDatabaseAdapter.ID + " INTEGER PRIMARY KEY, " +
            StandardActualDatabaseAdapter.USER_ID + " INTEGER," +
            StandardActualDatabaseAdapter.STANDARD_ACTUAL + " INTEGER," +
            StandardActualDatabaseAdapter.TEMPERATURE + " REAL);";


    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public static final String USER_ID = "user_id";
    public static final String STANDARD_ACTUAL = "standard_actual";

    public static final String TEMPERATURE = "temperature";
    public static final String ID = "_id";


    public StandardActualDatabaseAdapter(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }


    @Override
    public StandardActualSetting buildModelFromCursor(Cursor cursor) {
        // A null cursor yields null. Otherwise the cursor's current row is read, and
        // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks one of the
        // four columns.
        StandardActualSetting setting = null;
        if (cursor != null) {
            setting = new StandardActualSetting();
            setting.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
            setting.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow(USER_ID)));
            setting.setStandardActual(cursor.getInt(cursor.getColumnIndexOrThrow(STANDARD_ACTUAL)));
            setting.setTemperature(cursor.getDouble(cursor.getColumnIndexOrThrow(TEMPERATURE)));
        }
        return setting;
    }

    public StandardActualSetting findByUserId(int userID){

        String[] selectionArgs = {String.valueOf(userID)};
        // There is no ORDER BY, so if several rows share a user_id, which one LIMIT 1 keeps
        // follows SQLite's scan order.
        String query = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + USER_ID + "=? LIMIT 1";
        Cursor cursor = super.rawQuery(query, selectionArgs);
        List<StandardActualSetting> resultList = super.buildModelsFromCursorAndClose(cursor);
        // Returns null rather than a default setting when the user has no row.
        return resultList.size() < 1 ? null : resultList.get(0);

    }

    @Override
    protected ContentValues buildModelContentValues(StandardActualSetting setting) {
        ContentValues values = new ContentValues();
        // The id is only put when it is positive, so inserting a new setting with id 0 lets SQLite
        // assign the INTEGER PRIMARY KEY.
        if (setting.getId() > 0) {
            values.put(ID, setting.getId());
        }
        values.put(USER_ID, setting.getUserId());
        values.put(STANDARD_ACTUAL, setting.getStandardActual());
        values.put(TEMPERATURE, setting.getTemperature());
        return values;
    }
}
