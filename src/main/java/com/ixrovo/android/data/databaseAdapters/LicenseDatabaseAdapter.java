/*
 * Maps rows of the licenses table to License objects and back. CREATE_TABLE_QUERY gives each
 * License attribute its own column, and most feature switches are INTEGER flags.
 * buildModelFromCursor reads the current cursor row into a License, and buildModelContentValues
 * turns a License into ContentValues for writing. The inherited query and delete calls act on the
 * table that getTableName names. getLicenseTypes collects every row into a list,
 * getLicenseTypeByType fetches the first row for one type id, and clearTable empties the table.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.License;

import java.util.ArrayList;
import java.util.List;

public class LicenseDatabaseAdapter extends BaseDatabaseAdapter<License> implements DatabaseAdapter<License>, ModelBuilder<License>
{
    public static final String ID = "_id";
    public static final String TYPE_ID = "type_id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String DISPLAY_READINGS = "display_readings";
    public static final String DISPLAY_MIN_MAX = "display_min_max";
    public static final String DISPLAY_AVARAGE = "display_avarage";
    public static final String DISPLAY_FLOW_CALC = "display_flow_calc";
    public static final String CAN_LOG_DATA = "can_log_data";
    /**
     * The constant name and the stored column name differ. buildModelFromCursor copies this column
     * into setHasTestExport.
     */
    public static final String CAN_EMAIL_CLOUD = "can_email_test_information";
    public static final String MAX_CONNECTED_PROBES = "max_connected_probes";
    public static final String CAN_DOWNLOAD_FROM_SD_CARD = "can_download_from_sd";
    /**
     * This value is stored under the column has_integrated_workflows, not under a name about duct
     * traverse, so raw SQL must use the column string rather than the constant's name.
     */
    public static final String HAS_DUCT_TRAVERSE = "has_integrated_workflows";
    public static final String HAS_GRAPHING = "has_graphing";
    public static final String HAS_CALIBRATION_DATA_ON_DEMAND = "has_calibration_data_on_demand";
    private static final String HAS_PROBE_CONFIG = "has_probe_config";
    private static final String HAS_VELOCITY_DP_CALC = "has_velocity_dp_calc";
    private static final String HAS_MULTIPLE_UOM = "has_multiple_uom";
    private static final String HAS_DEWPOINT_WBT = "has_dewpoint";
    private static final String HAS_CORRECTION_OFFSET = "has_correction";

    public static final String DATABASE_TABLE = "licenses";
    /**
     * In SQLite, _id as INTEGER PRIMARY KEY is the rowid alias, so an insert without _id gets a
     * new id assigned. type_id is TEXT, while every flag and the probe count are INTEGER.
     */
    public static final String CREATE_TABLE_QUERY =
            "CREATE TABLE " + DATABASE_TABLE + " (" + ID + " INTEGER PRIMARY KEY, "
                    + TYPE_ID + " TEXT," + NAME + " TEXT," + DESCRIPTION + " TEXT,"
                    + DISPLAY_READINGS + " INTEGER," + DISPLAY_MIN_MAX + " INTEGER,"
                    + DISPLAY_AVARAGE + " INTEGER," + DISPLAY_FLOW_CALC + " INTEGER,"
                    + CAN_LOG_DATA + " INTEGER," + CAN_EMAIL_CLOUD + " INTEGER,"
                    + MAX_CONNECTED_PROBES + " INTEGER," + CAN_DOWNLOAD_FROM_SD_CARD + " INTEGER,"
                    + HAS_DUCT_TRAVERSE + " INTEGER," + HAS_GRAPHING + " INTEGER,"
                    + HAS_PROBE_CONFIG + " INTEGER," + HAS_VELOCITY_DP_CALC + " INTEGER,"
                    + HAS_MULTIPLE_UOM + " INTEGER," + HAS_DEWPOINT_WBT + " INTEGER,"
                    + HAS_CORRECTION_OFFSET + " INTEGER," + HAS_CALIBRATION_DATA_ON_DEMAND + " INTEGER"
                    + ");";

    /**
     * IF EXISTS lets the drop run even on a database where the table was never created.
     */
    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public LicenseDatabaseAdapter(Context context)
    {
        super(context);
    }

    /**
     * Builds one License per row, in whatever order the inherited query returns the rows. An empty
     * table gives an empty list, never null. The cursor is closed here after the loop.
     */
    public List<License> getLicenseTypes()
    {
        List<License> licenses = new ArrayList<License>();
        Cursor cursor = query(null, null, null, null, null);

        // moveToFirst is only called when rows exist. The loop then advances one row at a time
        // until the cursor passes the last one.
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            while(!cursor.isAfterLast())
            {
                License license = buildModelFromCursor(cursor);
                licenses.add(license);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return licenses;
    }

    /**
     * Reads the cursor's current row without moving it. Every column is looked up with
     * getColumnIndexOrThrow, so the cursor must carry all twenty columns or an
     * IllegalArgumentException is thrown. A null cursor yields null instead.
     */
    @Override
    public License buildModelFromCursor(Cursor cursor)
    {
        License license = null;

        if(cursor != null)
        {
            license = new License();

            license.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
            license.setLicenseType(cursor.getInt(cursor.getColumnIndexOrThrow(TYPE_ID)));
            license.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME)));
            license.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(DESCRIPTION)));
            // A flag counts as true only when the stored integer is exactly 1. A 0, or any other
            // number such as 2, reads back as false.
            license.setDisplayReadings(cursor.getInt(cursor.getColumnIndexOrThrow(DISPLAY_READINGS)) == 1);
            license.setDisplayMinMax(cursor.getInt(cursor.getColumnIndexOrThrow(DISPLAY_MIN_MAX)) == 1);
            license.setDisplayAvarage(cursor.getInt(cursor.getColumnIndexOrThrow(DISPLAY_AVARAGE)) == 1);
            license.setDisplayFlowCalc(cursor.getInt(cursor.getColumnIndexOrThrow(DISPLAY_FLOW_CALC)) == 1);
            license.setLogData(cursor.getInt(cursor.getColumnIndexOrThrow(CAN_LOG_DATA)) == 1);
            license.setHasTestExport(cursor.getInt(cursor.getColumnIndexOrThrow(CAN_EMAIL_CLOUD)) == 1);
            // Unlike the flags around it, this column is a plain count and is copied through
            // without a comparison.
            license.setMaxConnectedProbes(cursor.getInt(cursor.getColumnIndexOrThrow((MAX_CONNECTED_PROBES))));
            license.setCanSaveTestOnSdCard(cursor.getInt(cursor.getColumnIndexOrThrow(CAN_DOWNLOAD_FROM_SD_CARD)) == 1);
            license.setHasDuctTraverse(cursor.getInt(cursor.getColumnIndexOrThrow(HAS_DUCT_TRAVERSE)) == 1);
            license.setHasGraphing(cursor.getInt(cursor.getColumnIndexOrThrow(HAS_GRAPHING)) == 1);
            license.setCalibrationDataOnDemand(cursor.getInt(cursor.getColumnIndexOrThrow(HAS_CALIBRATION_DATA_ON_DEMAND)) == 1);
            license.setProbeConfigurations(cursor.getInt(cursor.getColumnIndexOrThrow(HAS_PROBE_CONFIG)) == 1);
            license.setVelocityDpCalculations(cursor.getInt(cursor.getColumnIndexOrThrow(HAS_VELOCITY_DP_CALC)) == 1);
            license.setMultipleUnitsOfMeasure(cursor.getInt(cursor.getColumnIndexOrThrow(HAS_MULTIPLE_UOM)) == 1);
            license.setDisplayDewPointWBT(cursor.getInt(cursor.getColumnIndexOrThrow(HAS_DEWPOINT_WBT)) == 1);
            license.setDisplayCorrectionOffset(cursor.getInt(cursor.getColumnIndexOrThrow(HAS_CORRECTION_OFFSET)) == 1);
        }

        return license;
    }

    /**
     * Builds the column values for writing a License. _id is put only when the model's id is above
     * 0. A new License with id 0 therefore leaves _id out, and SQLite picks the id. Every other
     * column is always written.
     */
    @Override
    public ContentValues buildModelContentValues(License model)
    {
        ContentValues initialValues = new ContentValues();

        if(model.getId() > 0)
            initialValues.put(ID, model.getId());

        initialValues.put(TYPE_ID, model.getLicenseType());
        initialValues.put(NAME, model.getName());
        initialValues.put(DESCRIPTION, model.getDescription());
        initialValues.put(DISPLAY_READINGS, model.getDisplayReadings());
        initialValues.put(DISPLAY_MIN_MAX, model.getDisplayMinMax());
        initialValues.put(DISPLAY_AVARAGE, model.getDisplayAvarage());
        initialValues.put(DISPLAY_FLOW_CALC, model.getDisplayFlowCalc());
        initialValues.put(CAN_LOG_DATA, model.getLogData());
        initialValues.put(CAN_EMAIL_CLOUD, model.getHasTestExport());
        initialValues.put(MAX_CONNECTED_PROBES, model.getMaxConnectedProbes());
        initialValues.put(CAN_DOWNLOAD_FROM_SD_CARD, model.getCanSaveTestOnSdCard());
        initialValues.put(HAS_DUCT_TRAVERSE, model.getHasDuctTraverse());
        initialValues.put(HAS_GRAPHING, model.getHasGraphing());
        initialValues.put(HAS_CALIBRATION_DATA_ON_DEMAND, model.getCalibrationDataOnDemand());
        initialValues.put(HAS_PROBE_CONFIG, model.getProbeConfigurations());
        initialValues.put(HAS_VELOCITY_DP_CALC, model.getVelocityDpCalculations());
        initialValues.put(HAS_MULTIPLE_UOM, model.getMultipleUnitsOfMeasure());
        initialValues.put(HAS_DEWPOINT_WBT, model.getDisplayDewPointWBT());
        initialValues.put(HAS_CORRECTION_OFFSET, model.getDisplayCorrectionOffset());

        return initialValues;
    }

    @Override
    protected String getTableName()
    {
        return DATABASE_TABLE;
    }

    /**
     * Returns the first row whose type_id equals the argument, which is bound as a string to match
     * the TEXT column. When nothing matches, the result is a freshly constructed License rather
     * than null, so a null check cannot detect a miss.
     */
    public License getLicenseTypeByType(int licenseType)
    {
        License license = new License();
        String[] selectionArgs = {String.valueOf(licenseType)};

        Cursor cursor = query(null, TYPE_ID + " = ?", selectionArgs, null, null);

        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            license = buildModelFromCursor(cursor);
        }

        cursor.close();
        return license;
    }

    /**
     * Deletes every row; the table itself is kept.
     */
    public void clearTable()
    {
        // A null where clause with no arguments is what makes the delete match every row.
        delete(null, null);
    }
}
