/*
 * Keeps display and logging choices per probe serial and per measurement in the
 * display_and_log_settings table, and converts them to and from DisplayAndLogSetting models. Each
 * finder builds a where clause with ? placeholders and passes it to the inherited query. It then
 * turns the cursor into a list with buildModelsFromCursorAndClose, and the single-setting finder
 * keeps only the first entry. The measurement and display_logging columns hold plain integers,
 * written from the model's getters and read back with getInt.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.ixrovo.android.models.DisplayAndLogSetting;

import java.util.List;

public class DisplayAndLogSettingDatabaseAdapter extends BaseDatabaseAdapter<DisplayAndLogSetting>
        implements DatabaseAdapter<DisplayAndLogSetting>, ModelBuilder<DisplayAndLogSetting> {

    public static final String DATABASE_TABLE = "display_and_log_settings";

    public static final String ID = "_id";
    public static final String SERIAL = "serial";
    public static final String MEASUREMENT= "measurement";
    public static final String DISPLAY_LOGGING = "display_logging";

    public static final String CREATE_TABLE_QUERY =
            "CREATE TABLE " + DATABASE_TABLE + " (" +
                    ID + " INTEGER PRIMARY KEY, " +
                    SERIAL + " TEXT," +
                    MEASUREMENT + " INTEGER," +
                    DISPLAY_LOGGING + " INTEGER" +
                    ");";

    public static final String DROP_TABLE_QUERY =
            "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public DisplayAndLogSettingDatabaseAdapter(Context context) {
        super(context);
    }

    /**
     * Matches serial and measurement together, so it picks the setting for one measurement of one
     * probe. The ordinal is bound as its decimal string. If several rows match, only the first
     * returned is kept, and no match gives null.
     */
    public DisplayAndLogSetting findMeasurementSetting(String serial, int measurementOrdinal){
        final String[] whereArgs = new String[] {String.valueOf(serial), String.valueOf(measurementOrdinal)};
        final String where = SERIAL + "=? AND " + MEASUREMENT + "=?";
        Cursor result = super.query(null, where, whereArgs,null, null);
        List<DisplayAndLogSetting> list = buildModelsFromCursorAndClose(result);
        return list.size() >= 1 ? list.get(0):null;
    }

    @NonNull
    public List<DisplayAndLogSetting> findSettingsBySerial(String serial){
        final String[] whereArgs = new String[] {String.valueOf(serial)};
        final String where = SERIAL + "=?";
        Cursor result = super.query(null, where, whereArgs,null, null);
        List<DisplayAndLogSetting> list = buildModelsFromCursorAndClose(result);
        return list;
    }

    /**
     * Finds the settings that are either set for Log Only or Display and Log
     */
    public List<DisplayAndLogSetting> findLogSettings(String serial){
        // Binds display_logging to 4 or 2. The value 2 is also bound by findDisplaySettings, so a
        // row stored with 2 appears in both results.
        final String[] whereArgs = new String[] {String.valueOf(serial),
                String.valueOf(4),
                String.valueOf(2)};

        // The parentheses keep the OR inside the serial test. Without them, any row with
        // display_logging 2 would match whatever its serial.
        final String where = SERIAL + "=? AND (" + DISPLAY_LOGGING + "=? OR " + DISPLAY_LOGGING + "=?)";
        Cursor result = super.query(null, where, whereArgs,null, null);
        List<DisplayAndLogSetting> list = buildModelsFromCursorAndClose(result);
        return list;
    }

    /**
     * Finds the settings that are set for either Display Only or Display and Log
     */
    public List<DisplayAndLogSetting> findDisplaySettings(String serial){
        // Same query shape as findLogSettings with 3 in place of 4, so a row stored with 3 is
        // returned here but not there.
        final String[] whereArgs = new String[] {String.valueOf(serial),
                String.valueOf(3),
                String.valueOf(2)};

        final String where = SERIAL + "=? AND (" + DISPLAY_LOGGING + "=? OR " + DISPLAY_LOGGING + "=?)";
        Cursor result = super.query(null, where, whereArgs,null, null);
        List<DisplayAndLogSetting> list = buildModelsFromCursorAndClose(result);
        return list;
    }

    /**
     * Inserts one row per setting through separate insert calls, in list order. An empty list
     * writes nothing, and a null list throws NullPointerException at the loop.
     */
    public void insertSettings(final List<DisplayAndLogSetting> settings) {
        for (DisplayAndLogSetting setting : settings) {
            super.insert(setting);
        }
    }

    @Override
    public DisplayAndLogSetting buildModelFromCursor(Cursor cursor) {
        // A null cursor gives null. Otherwise the four columns of the current row are read first
        // and then copied into the model.
        DisplayAndLogSetting localProbe = null;
        if(cursor != null) {
            localProbe = new DisplayAndLogSetting();
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(ID));
            String serial = cursor.getString(cursor.getColumnIndexOrThrow(SERIAL));
            int measurementOrdinal = cursor.getInt(cursor.getColumnIndexOrThrow(MEASUREMENT));
            int displayAndLogOrdinal = cursor.getInt(cursor.getColumnIndexOrThrow(DISPLAY_LOGGING));
            localProbe.setId(id);
            localProbe.setSerial(serial);
            localProbe.setMeasurement(measurementOrdinal);
            localProbe.setDisplayLogging(displayAndLogOrdinal);
        }
        return localProbe;
    }

    @Override
    protected ContentValues buildModelContentValues(DisplayAndLogSetting model) {
        ContentValues values = new ContentValues();
        // Only ids above zero are written. Zero or less lets SQLite assign the INTEGER PRIMARY KEY
        // on insert.
        if(model.getId() > 0) {
            values.put(DisplayAndLogSettingDatabaseAdapter.ID, model.getId());
        }
        values.put(DisplayAndLogSettingDatabaseAdapter.SERIAL, model.getSerial());
        values.put(DisplayAndLogSettingDatabaseAdapter.MEASUREMENT, model.getMeasurement());
        values.put(DisplayAndLogSettingDatabaseAdapter.DISPLAY_LOGGING, model.getDisplayLogging());
        return values;
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }


}
