/*
 * Maps ProbeUsage records, which pair a probe serial and a handle serial with the time they were
 * added, to the probe_usages table and back. It also holds the SQL to create and drop that table.
 * Storage calls go through BaseDatabaseAdapter using getTableName and the two builder methods.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.ProbeUsage;

public class ProbeUsageDatabaseAdapter extends BaseDatabaseAdapter<ProbeUsage> implements DatabaseAdapter<ProbeUsage>, ModelBuilder<ProbeUsage> {

    // Table Column Names
    public static final String ID = "_id";
    public static final String PROBE_SERIAL = "probe_serial";
    public static final String HANDLE_SERIAL = "handle_serial";
    public static final String TIME_ADDED = "time_added";

    // Probe Usage Table Information
    public static final String DATABASE_TABLE = "probe_usages";
    /**
     * The declared type LONG contains none of SQLite's affinity keywords, so the column gets
     * NUMERIC affinity and millisecond values still come back as integers for getLong.
     */
    public static final String CREATE_TABLE_QUERY = "CREATE TABLE " + DATABASE_TABLE + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + PROBE_SERIAL + " TEXT, "
            + HANDLE_SERIAL + " TEXT, "
            + TIME_ADDED + " LONG"
            + ");";
    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public ProbeUsageDatabaseAdapter(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }

    @Override
    public ProbeUsage buildModelFromCursor(Cursor cursor) {
        ProbeUsage probeUsage = null;
        // A null cursor yields null; otherwise the current row is read without moving the cursor.
        if (cursor != null) {
            probeUsage = new ProbeUsage();
            probeUsage.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
            probeUsage.setProbeSerial(cursor.getString(cursor.getColumnIndexOrThrow(PROBE_SERIAL)));
            probeUsage.setHandleSerial(cursor.getString(cursor.getColumnIndexOrThrow(HANDLE_SERIAL)));
            probeUsage.setTimeAddedMillis(cursor.getLong(cursor.getColumnIndexOrThrow(TIME_ADDED)));
        }
        return probeUsage;
    }

    @Override
    public ContentValues buildModelContentValues(ProbeUsage probeUsage) {
        ContentValues contentValues = new ContentValues();
        // Only a positive id is written; otherwise SQLite assigns _id on insert.
        if(probeUsage.getId() > 0) {
            contentValues.put(ID, probeUsage.getId());
        }
        contentValues.put(PROBE_SERIAL, probeUsage.getProbeSerial());
        contentValues.put(HANDLE_SERIAL, probeUsage.getHandleSerial());
        contentValues.put(TIME_ADDED, probeUsage.getTimeAddedMillis());
        return contentValues;
    }

    /**
     * Passes no condition and no arguments, so the delete is unfiltered and clears every usage
     * row.
     */
    public void deleteAll(){
        super.delete(null,null);
    }
}
