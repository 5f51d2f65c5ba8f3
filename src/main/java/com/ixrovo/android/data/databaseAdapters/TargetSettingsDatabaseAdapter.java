/*
 * Stores per-user target settings in the target_settings table. Each row is keyed in practice by
 * user, device serial and measurement type. buildModelFromCursor and buildModelContentValues
 * convert between rows and TargetSettings. findBySerialAndMeasurementType looks up one row by
 * those three values. deleteTargetValuesAndRanges does not delete any row: it overwrites the
 * value, range and enabled columns of matching rows with marker values.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.TargetSettings;

import java.util.List;

public class TargetSettingsDatabaseAdapter extends BaseDatabaseAdapter<TargetSettings> implements DatabaseAdapter<TargetSettings>, ModelBuilder<TargetSettings> {

    public static final String DATABASE_TABLE = "target_settings";

    /**
     * is_target_enabled holds the boolean as INTEGER 0 or 1. Target value and range are REAL, so
     * the EMPTY_VALUE marker below fits in them.
     */
    public static final String CREATE_TABLE_QUERY = "CREATE TABLE " + DATABASE_TABLE + " (" +
            TargetSettingsDatabaseAdapter.ID + " INTEGER PRIMARY KEY, " +
            TargetSettingsDatabaseAdapter.USER_ID + " INTEGER," +
            TargetSettingsDatabaseAdapter.SERIAL + " TEXT," +
            TargetSettingsDatabaseAdapter.MEASUREMENT_TYPE + " INTEGER," +
            TargetSettingsDatabaseAdapter.TARGET_MODE + " INTEGER," +
            TargetSettingsDatabaseAdapter.TARGET_VALUE + " REAL," +
            TargetSettingsDatabaseAdapter.TARGET_RANGE + " REAL," +
            TargetSettingsDatabaseAdapter.IS_TARGET_ENABLED + " INTEGER);";

    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public static final String USER_ID = "userid";
    public static final String SERIAL = "serial";
    public static final String MEASUREMENT_TYPE = "measurement_type";
    public static final String TARGET_MODE = "target_mode";
    public static final String TARGET_VALUE = "target_value";
    public static final String TARGET_RANGE = "target_range";
    public static final String IS_TARGET_ENABLED = "is_target_enabled";
    public static final String ID = "_id";

    /**
     * Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not the most negative one.
     * A stored target value or range equal to it is the cleared marker written by
     * deleteTargetValuesAndRanges.
     */
    public static final double EMPTY_VALUE = Double.MIN_VALUE;

    public TargetSettingsDatabaseAdapter(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }

    @Override
    public TargetSettings buildModelFromCursor(Cursor cursor) {
        TargetSettings targetSettings = null;
        if (cursor != null) {
            targetSettings = new TargetSettings();
            targetSettings.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
            targetSettings.setUserID(cursor.getInt(cursor.getColumnIndexOrThrow(USER_ID)));
            targetSettings.setSerial(cursor.getString(cursor.getColumnIndexOrThrow(SERIAL)));
            targetSettings.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow(MEASUREMENT_TYPE)));
            targetSettings.setTargetMode(cursor.getInt(cursor.getColumnIndexOrThrow(TARGET_MODE)));
            targetSettings.setTargetValue(cursor.getDouble(cursor.getColumnIndexOrThrow(TARGET_VALUE)));
            targetSettings.setTargetRange(cursor.getDouble(cursor.getColumnIndexOrThrow(TARGET_RANGE)));
            // Only a stored 1 reads back as enabled; 0 or any other integer gives false.
            targetSettings.setIsTargetEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(IS_TARGET_ENABLED)) == 1);
        }
        return targetSettings;
    }

    @Override
    protected ContentValues buildModelContentValues(TargetSettings targetSettings) {
        ContentValues values = new ContentValues();
        if (targetSettings.getId() > 0) {
            values.put(ID, targetSettings.getId());
        }
        values.put(USER_ID, targetSettings.getUserID());
        values.put(SERIAL, targetSettings.getSerial());
        values.put(MEASUREMENT_TYPE, targetSettings.getMeasurementType());
        values.put(TARGET_MODE, targetSettings.getTargetMode());
        values.put(TARGET_VALUE, targetSettings.getTargetValue());
        values.put(TARGET_RANGE, targetSettings.getTargetRange());
        // ContentValues stores the Boolean as 1 or 0 in SQLite, which is the value the == 1 check
        // in buildModelFromCursor expects.
        values.put(IS_TARGET_ENABLED, targetSettings.isTargetEnabled());
        return values;
    }

    /**
     * All three conditions must match. String.valueOf turns a null serial or null sensorType into
     * the text "null", so a null argument only matches rows that literally store that text.
     */
    public TargetSettings findBySerialAndMeasurementType(String serial, int userID, Integer sensorType){
        Cursor cursor = super.query(null, SERIAL + "=? AND " + USER_ID +  "=? AND " + MEASUREMENT_TYPE + "=?",
                new String[]{String.valueOf(serial), String.valueOf(userID), String.valueOf(sensorType)}, null, null);

        List<TargetSettings> foundDevices = super.buildModelsFromCursorAndClose(cursor);
        // Returns null when nothing matches, otherwise the first of the matching rows.
        return (foundDevices.size() < 1) ? null : foundDevices.get(0);
    }

    /**
     * The mask byte is compared as decimal text against measurement_type. Because byte is signed,
     * (byte) 0x81 becomes "-127". Every row of the user whose measurement_type equals that text is
     * cleared.
     */
    public void deleteTargetValuesAndRanges(int userId, byte channelsMask){

        String[] selectionArgs = {String.valueOf(userId), String.valueOf(channelsMask)};

        ContentValues values = new ContentValues();
        values.put(TARGET_VALUE, EMPTY_VALUE);
        values.put(TARGET_RANGE, EMPTY_VALUE);
        values.put(IS_TARGET_ENABLED, false);

        // Only the three columns in values change; serial, measurement type and target mode stay
        // as they were.
        update(values, USER_ID + "=? AND " + MEASUREMENT_TYPE + "=?", selectionArgs);
    }
}
