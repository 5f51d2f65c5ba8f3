/*
 * Persists a duct's type, its dimensions and a k factor, tied to a probe serial, in the duct_setup
 * table, and maps them to DuctSetup models. findBySerialNumber runs a serial filter through the
 * inherited query, turns the cursor into models and keeps the first one. buildModelFromCursor and
 * buildModelContentValues translate each column one to one between row and model. The class names
 * only BaseDatabaseAdapter as its supertype and declares no interfaces of its own.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.DuctSetup;

import java.util.List;

public class DuctSetupDatabaseAdapter extends BaseDatabaseAdapter<DuctSetup> {

    public static final String DATABASE_TABLE = "duct_setup";

    public static final String ID = "_id";
    public static final String TYPE = "type";
    public static final String HEIGHT_CM = "height_cm";
    public static final String WIDTH_CM = "width_cm";
    public static final String DIAMETER_CM = "diameter_cm";
    public static final String CROSS_SECTION_CM = "cross_section_cm";
    public static final String K_FACTOR = "k_factor";
    public static final String SERIAL = "serial";

    /**
     * The four size columns and k_factor are REAL, while the duct type is stored as a plain
     * INTEGER and the serial as TEXT.
     */
    public static final String CREATE_TABLE_QUERY =
            "CREATE TABLE " + DATABASE_TABLE + " (" +
                    ID + " INTEGER PRIMARY KEY, " +
                    TYPE + " INTEGER," +
                    HEIGHT_CM + " REAL," +
                    WIDTH_CM + " REAL," +
                    DIAMETER_CM + " REAL," +
                    CROSS_SECTION_CM + " REAL," +
                    K_FACTOR + " REAL," +
                    SERIAL + " TEXT" +
                    ");";

    public static final String DROP_TABLE_QUERY =
            "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public DuctSetupDatabaseAdapter(Context context) {
        super(context);
    }

    /**
     * Returns the first setup stored for this serial, or null when there is none. String.valueOf
     * makes a null argument the text "null", so it only matches that literal value.
     */
    public DuctSetup findBySerialNumber(String serialNumber){
        final String[] whereArgs = new String[] {String.valueOf(serialNumber)};
        final String where = SERIAL + "=?";
        Cursor result = super.query(null, where, whereArgs,null, null);
        List<DuctSetup> list = buildModelsFromCursorAndClose(result);
        return list.size() >= 1 ? list.get(0):null;
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }

    /**
     * Reads all eight columns from the current cursor row before setting any field. A null cursor
     * yields null, and a missing column makes getColumnIndexOrThrow throw.
     */
    @Override
    public DuctSetup buildModelFromCursor(Cursor cursor) {
        DuctSetup localDuctSetup = null;
        if(cursor != null) {
            localDuctSetup = new DuctSetup();
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(ID));
            int type = cursor.getInt(cursor.getColumnIndexOrThrow(TYPE));
            // getFloat narrows the stored REAL, so a value with more precision than a float holds
            // is rounded when it is read back here.
            float height = cursor.getFloat(cursor.getColumnIndexOrThrow(HEIGHT_CM));
            float width = cursor.getFloat(cursor.getColumnIndexOrThrow(WIDTH_CM));
            float diameter = cursor.getFloat(cursor.getColumnIndexOrThrow(DIAMETER_CM));
            float crossSection = cursor.getFloat(cursor.getColumnIndexOrThrow(CROSS_SECTION_CM));
            float kFactor = cursor.getFloat(cursor.getColumnIndexOrThrow(K_FACTOR));
            String serial = cursor.getString(cursor.getColumnIndexOrThrow(SERIAL));

            localDuctSetup.setId(id);
            localDuctSetup.setType(type);
            localDuctSetup.setHeightCm(height);
            localDuctSetup.setWidthCm(width);
            localDuctSetup.setDiameterCm(diameter);
            localDuctSetup.setCrossSectionCm(crossSection);
            localDuctSetup.setKfactor(kFactor);
            localDuctSetup.setSerialNumber(serial);
        }
        return localDuctSetup;
    }

    @Override
    protected ContentValues buildModelContentValues(DuctSetup model) {
        ContentValues values = new ContentValues();
        // Ids above zero are written as _id. Zero or less omits the column so that SQLite assigns
        // the key on insert.
        if(model.getId() > 0) {
            values.put(DuctSetupDatabaseAdapter.ID, model.getId());
        }
        values.put(DuctSetupDatabaseAdapter.TYPE, model.getType());
        values.put(DuctSetupDatabaseAdapter.HEIGHT_CM, model.getHeightCm());
        values.put(DuctSetupDatabaseAdapter.WIDTH_CM, model.getWidthCm());
        values.put(DuctSetupDatabaseAdapter.DIAMETER_CM, model.getDiameterCm());
        values.put(DuctSetupDatabaseAdapter.CROSS_SECTION_CM, model.getCrossSectionCm());
        values.put(DuctSetupDatabaseAdapter.K_FACTOR, model.getKFactor());
        // This stored serial is the value findBySerialNumber later matches against.
        values.put(DuctSetupDatabaseAdapter.SERIAL, model.getSerialNumber());
        return values;
    }
}
