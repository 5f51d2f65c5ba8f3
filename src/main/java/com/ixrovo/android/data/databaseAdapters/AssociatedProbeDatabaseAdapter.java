/*
 * Maps rows of the associated_probes table to AssociatedProbe models and back, on top of the query
 * and delete support inherited from BaseDatabaseAdapter. The serial lookups build a where clause
 * with a ? placeholder and run it through the inherited query. They then hand the cursor to
 * buildModelsFromCursorAndClose, which goes with buildModelFromCursor for each row.
 * buildModelContentValues supplies the column values in the other direction.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.AssociatedProbe;

import java.util.List;

public class AssociatedProbeDatabaseAdapter extends BaseDatabaseAdapter<AssociatedProbe>
        implements DatabaseAdapter<AssociatedProbe>, ModelBuilder<AssociatedProbe> {

    public static final String DATABASE_TABLE = "associated_probes";

    public static final String ID = "_id";
    public static final String SERIAL = "serial";
    public static final String ALIAS = "alias";
    /**
     * The column is declared LONG, which SQLite gives numeric affinity, so the millisecond times
     * written below stay integers and read back through getLong.
     */
    public static final String DATE_ADDED = "date_added";

    public static final String CREATE_TABLE_QUERY =
            "CREATE TABLE " + DATABASE_TABLE + " (" +
                    ID + " INTEGER PRIMARY KEY, " +
                    SERIAL + " TEXT, " +
                    ALIAS + " TEXT, " +
                    DATE_ADDED + " LONG" +
                    ");";

    public static final String DROP_TABLE_QUERY =
            "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public AssociatedProbeDatabaseAdapter(Context context) {
        super(context);
    }

    /**
     * Returns every matching row, which may be several. String.valueOf turns a null serial into
     * the text "null", so a null argument never matches rows whose serial is SQL NULL.
     */
    public List<AssociatedProbe> findBySerial(String serial){
        final String[] whereArgs = new String[] {String.valueOf(serial)};
        final String where = SERIAL + "=?";
        Cursor result = super.query(null, where, whereArgs,null, null);
        return buildModelsFromCursorAndClose(result);
    }

    /**
     * Removes all rows carrying this serial, not just one, using the same where clause as
     * findBySerial.
     */
    public void deleteBySerial(String serial){
        final String[] whereArgs = new String[] {String.valueOf(serial)};
        final String where = SERIAL + "=?";
        super.delete(where, whereArgs);
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }

    /**
     * Reads the row the cursor currently points at and returns null for a null cursor.
     * getColumnIndexOrThrow throws if the result lacks any of the four columns, so queries feeding
     * this method must return them all.
     */
    @Override
    public AssociatedProbe buildModelFromCursor(Cursor cursor) {
        AssociatedProbe localProbe = null;
        if(cursor != null){
            localProbe = new AssociatedProbe();
            localProbe.setId(cursor.getInt(
                    cursor.getColumnIndexOrThrow(ID)));
            localProbe.setSerial(cursor.getString(
                    cursor.getColumnIndexOrThrow(SERIAL)));
            localProbe.setAlias(cursor.getString(
                    cursor.getColumnIndexOrThrow(ALIAS)));
            localProbe.setTimeAddedMillis(cursor.getLong(
                    cursor.getColumnIndexOrThrow(DATE_ADDED)));
        }
        return localProbe;
    }

    @Override
    public ContentValues buildModelContentValues(AssociatedProbe model) {
        ContentValues values = new ContentValues();
        // An id of zero or less marks a model that is not yet stored. Leaving _id out then lets
        // SQLite assign the INTEGER PRIMARY KEY when the row is inserted.
        if(model.getId() > 0) {
            values.put(AssociatedProbeDatabaseAdapter.ID, model.getId());
        }
        values.put(AssociatedProbeDatabaseAdapter.SERIAL, model.getSerial());
        values.put(AssociatedProbeDatabaseAdapter.ALIAS, model.getAlias());
        values.put(AssociatedProbeDatabaseAdapter.DATE_ADDED, model.getTimeAddedMillis());
        return values;
    }

}
