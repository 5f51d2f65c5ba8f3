/*
 * Persists per-user logging settings in the logging_settings table and rebuilds them from cursor
 * rows. findByUserId queries by user_id and converts the rows through
 * buildModelsFromCursorAndClose, which relies on buildModelFromCursor for each row.
 * buildModelContentValues produces the values for writing a setting back.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.LoggingSetting;

import java.util.List;

public class LoggingSettingDatabaseAdapter extends BaseDatabaseAdapter<LoggingSetting> implements DatabaseAdapter<LoggingSetting>, ModelBuilder<LoggingSetting>
{
    public static final String ID = "_id";
    public static final String USER_ID = "user_id";
    public static final String LOGGING_MODE = "logging_mode";
    public static final String SAMPLING_INTERVAL_MANUAL_SECONDS = "sampling_manual_interval";
    public static final String SAMPLING_INTERVAL_CONTINUOUS_SECONDS = "sampling_continuous_interval";
    public static final String TEST_LENGTH_SECONDS = "test_length";
    public static final String VIEW_BEFORE_SAVING = "view_before_saving";
    public static final String SAVE_DATA_TO = "save_data_to";

    public static final String DATABASE_TABLE = "logging_settings";

    /**
     * user_id has no UNIQUE constraint, so the schema does not stop one user from having several
     * settings rows.
     */
    public static final String CREATE_TABLE_QUERY =
            "CREATE TABLE " + DATABASE_TABLE + " ("
                    + ID + " INTEGER PRIMARY KEY, " + USER_ID + " INTEGER,"
                    + LOGGING_MODE + " INTEGER,"+ SAMPLING_INTERVAL_MANUAL_SECONDS + " INTEGER,"
                    + SAMPLING_INTERVAL_CONTINUOUS_SECONDS + " INTEGER," + TEST_LENGTH_SECONDS + " INTEGER,"
                    + VIEW_BEFORE_SAVING + " INTEGER," + SAVE_DATA_TO + " INTEGER"
                    +");";

    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public LoggingSettingDatabaseAdapter(Context context)
    {
        super(context);
    }

    /**
     * Returns the first matching setting, or null when the user has no row. If several rows share
     * the user id, the rest are ignored. The cursor is handed to buildModelsFromCursorAndClose and
     * is not closed here.
     */
    public LoggingSetting findByUserId(int user_id)
    {
        String[] selectionArgs = {String.valueOf(user_id)};
        Cursor cursor = super.query(null, USER_ID + "=?", selectionArgs, null, null);

        List<LoggingSetting> loggingSettings = buildModelsFromCursorAndClose(cursor);

        LoggingSetting loggingSetting = null;

        if(loggingSettings.size() > 0)
            loggingSetting = loggingSettings.get(0);

        return loggingSetting;
    }

    /**
     * Reads the current row. All eight columns must be present, because each lookup uses
     * getColumnIndexOrThrow. A null cursor gives null.
     */
    @Override
    public LoggingSetting buildModelFromCursor(Cursor cursor)
    {
        LoggingSetting setting = null;

        if(cursor != null)
        {
            setting = new LoggingSetting();

            setting.setId(cursor.getInt(cursor.getColumnIndexOrThrow((ID))));
            setting.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow((USER_ID))));
            setting.setLoggingMode(cursor.getInt(cursor.getColumnIndexOrThrow((LOGGING_MODE))));
            setting.setSamplingIntervalManualSeconds(cursor.getInt(cursor.getColumnIndexOrThrow((SAMPLING_INTERVAL_MANUAL_SECONDS))));
            setting.setSamplingIntervalContinuousSeconds(cursor.getInt(cursor.getColumnIndexOrThrow((SAMPLING_INTERVAL_CONTINUOUS_SECONDS))));
            setting.setTestLengthSeconds(cursor.getInt(cursor.getColumnIndexOrThrow((TEST_LENGTH_SECONDS))));
            // view_before_saving is the only flag in this table. It is true only when the stored
            // integer is exactly 1; the other columns are copied as plain integers.
            setting.setViewBeforeSave(cursor.getInt(cursor.getColumnIndexOrThrow((VIEW_BEFORE_SAVING))) == 1);
            setting.setSaveDataTo(cursor.getInt(cursor.getColumnIndexOrThrow((SAVE_DATA_TO))));
        }

        return setting;
    }

    /**
     * _id is included only for ids above 0, so a new setting with id 0 gets its id from SQLite's
     * INTEGER PRIMARY KEY on insert.
     */
    @Override
    protected ContentValues buildModelContentValues(LoggingSetting model)
    {
        ContentValues initialValues = new ContentValues();

        if(model.getId() > 0)
            initialValues.put(ID, model.getId());

        initialValues.put(USER_ID, model.getUserId());
        initialValues.put(LOGGING_MODE, model.getLoggingMode());
        initialValues.put(SAMPLING_INTERVAL_MANUAL_SECONDS, model.getSamplingIntervalManualSeconds());
        initialValues.put(SAMPLING_INTERVAL_CONTINUOUS_SECONDS, model.getSamplingIntervalContinuousSeconds());
        initialValues.put(TEST_LENGTH_SECONDS, model.getTestLengthSeconds());
        // The boolean written here is read back by buildModelFromCursor through its comparison
        // with 1.
        initialValues.put(VIEW_BEFORE_SAVING, model.isViewBeforeSave());
        initialValues.put(SAVE_DATA_TO, model.getSaveDataTo());

        return initialValues;
    }

    @Override
    protected String getTableName()
    {
        return DATABASE_TABLE;
    }
}
