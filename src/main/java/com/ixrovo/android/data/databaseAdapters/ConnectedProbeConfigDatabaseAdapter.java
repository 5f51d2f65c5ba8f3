/*
 * Stores a primary measurement type against a probe serial in the connected_probes table and maps
 * those rows to ConnectedProbeConfiguration models. findBySerial filters on serial through the
 * inherited query, converts the cursor with buildModelsFromCursorAndClose and keeps only the first
 * model. findPrimaryMeasurementBySerial is a thin wrapper that pulls the measurement type out of
 * that model. buildModelContentValues supplies the column values for writes.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.ConnectedProbeConfiguration;

import java.util.List;

public class ConnectedProbeConfigDatabaseAdapter extends BaseDatabaseAdapter<ConnectedProbeConfiguration>
        implements DatabaseAdapter<ConnectedProbeConfiguration>, ModelBuilder<ConnectedProbeConfiguration> {

    public static final String DATABASE_TABLE = "connected_probes";

    public static final String ID = "_id";
    public static final String SERIAL = "serial";
    public static final String PRIMARY_MEASUREMENT_TYPE = "primary_measurement";

    public static final String CREATE_TABLE_QUERY =
            "CREATE TABLE " + DATABASE_TABLE + " (" +
                    ID + " INTEGER PRIMARY KEY, " +
                    SERIAL + " TEXT," +
                    PRIMARY_MEASUREMENT_TYPE + " INTEGER" +
                    ");";

    public static final String DROP_TABLE_QUERY =
            "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public ConnectedProbeConfigDatabaseAdapter(Context context) {
        super(context);
    }

    /**
     * Returns null when no row has this serial, otherwise the stored type. The null branch of the
     * conditional never unboxes, so a missing row cannot throw here.
     */
    public Integer findPrimaryMeasurementBySerial(String serial){
        ConnectedProbeConfiguration found = findBySerial(serial);
        return found == null ? null : found.getPrimaryMeasurementType();
    }

    /**
     * Nothing in the schema stops two rows sharing a serial. With no ORDER BY, SQLite decides
     * which of them comes first and is returned. An empty result gives null.
     */
    public ConnectedProbeConfiguration findBySerial(String serial){
        final String[] whereArgs = new String[] {String.valueOf(serial)};
        final String where = SERIAL + "=?";
        Cursor result = super.query(null, where, whereArgs,null, null);
        List<ConnectedProbeConfiguration> list = buildModelsFromCursorAndClose(result);
        return list.size() >= 1 ? list.get(0):null;
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }

    /**
     * A null cursor gives null. Otherwise all three columns are read from the current row before
     * any field is set.
     */
    @Override
    public ConnectedProbeConfiguration buildModelFromCursor(Cursor cursor) {
        ConnectedProbeConfiguration localProbe = null;
        if(cursor != null) {
            localProbe = new ConnectedProbeConfiguration();
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(ID));
            String serial = cursor.getString(cursor.getColumnIndexOrThrow(SERIAL));
            int primaryMeasurementType = cursor.getInt(cursor.getColumnIndexOrThrow(PRIMARY_MEASUREMENT_TYPE));
            localProbe.setId(id);
            localProbe.setSerial(serial);
            localProbe.setPrimaryMeasurementType(primaryMeasurementType);
        }
        return localProbe;
    }

    @Override
    protected ContentValues buildModelContentValues(ConnectedProbeConfiguration model) {
        ContentValues values = new ContentValues();
        // Ids above zero are written as _id. For zero or less the column is omitted and SQLite
        // assigns the INTEGER PRIMARY KEY on insert.
        if(model.getId() > 0) {
            values.put(ConnectedProbeConfigDatabaseAdapter.ID, model.getId());
        }
        values.put(ConnectedProbeConfigDatabaseAdapter.SERIAL, model.getSerial());
        values.put(ConnectedProbeConfigDatabaseAdapter.PRIMARY_MEASUREMENT_TYPE, model.getPrimaryMeasurementType());
        return values;
    }
}
