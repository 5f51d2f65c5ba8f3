/*
 * Keeps one process-wide SQLite connection to the app's local database, opened through a private
 * SQLiteOpenHelper subclass. The first getInstance call builds the helper and calls open. Its
 * getWritableDatabase makes the helper create the schema on a new file, or drop and rebuild every
 * table when the stored version differs from 19 in either direction. Callers then share the one
 * SQLiteDatabase from getDatabase. Foreign keys are switched on for the connection, so deleting a
 * test row cascades to its photos, probes and samples, and through samples to recorded
 * measurements and traverse sample logs.
 */
package com.ixrovo.android.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseInstance {

    /**
     * volatile, so a thread that sees a non-null instance also sees the database field that open
     * set before the assignment.
     */
    private static volatile DatabaseInstance instance;

    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;

    /**
     * Only the context of the first call that opens successfully is used; later calls return the
     * same instance and ignore theirs.
     */
    public static DatabaseInstance getInstance(Context context) {
        // Checks once without the lock to avoid locking on every call. It checks again under the
        // lock so that two threads racing here build only one instance.
        if (instance == null) {
            synchronized (DatabaseInstance.class) {
                if (instance == null) {
                    DatabaseInstance created = new DatabaseInstance(context);
                    // Opens before publishing: if open throws, instance stays null and the next
                    // call tries again with its own context.
                    created.open();
                    instance = created;
                }
            }
        }

        return instance;
    }

    /**
     * Building the helper does not touch the file; the database is opened only in open().
     */
    private DatabaseInstance(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * On the first call, getWritableDatabase creates, upgrades or downgrades the file, so schema
     * work and any table rebuild run here, while getInstance holds its lock.
     */
    private void open() throws SQLException {
        database = databaseHelper.getWritableDatabase();
    }

    /**
     * Every caller gets the same connection; closing it would leave the singleton handing out a
     * closed object.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Defines the schema and what happens when the file's stored version differs from
     * DATABASE_VERSION.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        // Database Information
        private static final String DATABASE_NAME = "tsi_pro.db";

        // database version
        private static final int DATABASE_VERSION = 19;

        // Constructor
        public DatabaseHelper(Context context) {
            // Changing DATABASE_VERSION makes the next open call onUpgrade or onDowngrade, and
            // both of them wipe and recreate every table.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);

            // SQLite leaves foreign key enforcement off for each new connection. Without this line
            // the ON DELETE CASCADE clauses below do nothing, and child rows outlive their test or
            // sample.
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet.
            createTables(db);
        }

        /**
         * Creates all necessary tables
         * */
        private void createTables(SQLiteDatabase db) {
            // photos refers to tests before tests is created; SQLite accepts this because foreign
            // keys are resolved when rows change, not when tables are created.
            db.execSQL("CREATE TABLE photos (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "file_name TEXT," +
                    "test_id INTEGER, " +
                    "FOREIGN KEY(test_id) REFERENCES tests(_id) ON DELETE CASCADE" +
                    ");");

            // One row per probe used in a test, with its setup and correction values; deleting the
            // test removes it.
            db.execSQL("CREATE TABLE probes (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "serial TEXT, " +
                    "model TEXT, " +
                    "handleModel TEXT, " +
                    "handleSerial TEXT, " +
                    "alias TEXT, " +
                    "test_id INTEGER, " +
                    "time_constant INTEGER," +
                    "duration INTEGER," +
                    "log_interval INTEGER," +
                    "number_of_points INTEGER," +
                    "probe_handle_calibration_date INTEGER," +
                    "probe_tip_calibration_date INTEGER," +
                    "air_density_type_id INTEGER," +
                    "standard_temperature REAL," +
                    "standard_pressure REAL," +
                    "temperature_entered REAL," +
                    "duct_type INTEGER," +
                    "duct_width REAL," +
                    "duct_height REAL," +
                    "duct_radius REAL," +
                    "duct_area REAL, " +
                    "flow_correction REAL," +
                    "pitot_flow_correction REAL," +
                    "pitot_velocity_correction REAL," +
                    "temperature_offset REAL," +
                    "relative_humidity_offset REAL," +
                    "bar_pressure_offset REAL," +
                    "average_velocity REAL, " +
                    "average_flow REAL, " +
                    "FOREIGN KEY(test_id) REFERENCES tests(_id) ON DELETE CASCADE" +
                    ");");

            // samples cascades from tests and is itself the parent of recorded_measurement and
            // duct_traverse_sample_log, so deleting a test clears both levels.
            db.execSQL("CREATE TABLE samples (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "number TEXT, " +
                    "timestamp INTEGER, " +
                    "test_id INTEGER, " +
                    "FOREIGN KEY(test_id) REFERENCES tests(_id) ON DELETE CASCADE" +
                    ");");

            // tests has no foreign key; user_id is a plain column, so deleting a user leaves that
            // user's tests in place.
            db.execSQL("CREATE TABLE tests (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "name TEXT," +
                    "comment TEXT," +
                    "start_time INTEGER," +
                    "logging_mode INTEGER," +
                    "sample_interval INTEGER," +
                    "test_length INTEGER," +
                    "user_id INTEGER," +
                    "is_duct INTEGER" +
                    ");");


            // LONG is not an SQLite type name; columns declared with it get NUMERIC affinity,
            // which still stores whole numbers as integers.
            db.execSQL("CREATE TABLE users (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "email TEXT," +
                    "access_token TEXT," +
                    "refresh_token TEXT," +
                    "access_token_expires INTEGER," +
                    "account_level INTEGER," +
                    "license_activation_date LONG," +
                    "license_expiration_date LONG," +
                    "recent_test_number INTEGER," +
                    "recent_duct_traverse_test_number INTEGER" +
                    ");");

            db.execSQL("CREATE TABLE roles (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "name TEXT," +
                    "server_id INTEGER" +
                    ");");

            db.execSQL("CREATE TABLE connected_probes (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "serial TEXT," +
                    "primary_measurement INTEGER" +
                    ");");

            db.execSQL("CREATE TABLE display_and_log_settings (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "serial TEXT," +
                    "measurement INTEGER," +
                    "display_logging INTEGER" +
                    ");");

            db.execSQL("CREATE TABLE logging_settings (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "user_id INTEGER," +
                    "logging_mode INTEGER," +
                    "sampling_manual_interval INTEGER," +
                    "sampling_continuous_interval INTEGER," +
                    "test_length INTEGER," +
                    "view_before_saving INTEGER," +
                    "save_data_to INTEGER" +
                    ");");

            // probe_id has no constraint, so these rows remain when a probe row is deleted; only
            // deleting the sample cascades here.
            db.execSQL("CREATE TABLE recorded_measurement (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "sample_id INTEGER, " +
                    "measurement_type INTEGER," +
                    "value REAL," +
                    "unit_id INTEGER," +
                    "probe_id INTEGER, " +
                    "FOREIGN KEY(sample_id) REFERENCES samples(_id) ON DELETE CASCADE" +
                    ");");

            db.execSQL("CREATE TABLE duct_setup (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "type INTEGER," +
                    "height_cm REAL," +
                    "width_cm REAL," +
                    "diameter_cm REAL," +
                    "cross_section_cm REAL," +
                    "k_factor REAL," +
                    "serial TEXT" +
                    ");");

            db.execSQL("CREATE TABLE licenses (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "type_id TEXT," +
                    "name TEXT," +
                    "description TEXT," +
                    "display_readings INTEGER," +
                    "display_min_max INTEGER," +
                    "display_avarage INTEGER," +
                    "display_flow_calc INTEGER," +
                    "can_log_data INTEGER," +
                    "can_email_test_information INTEGER," +
                    "max_connected_probes INTEGER," +
                    "can_download_from_sd INTEGER," +
                    "has_integrated_workflows INTEGER," +
                    "has_graphing INTEGER," +
                    "has_probe_config INTEGER," +
                    "has_velocity_dp_calc INTEGER," +
                    "has_multiple_uom INTEGER," +
                    "has_dewpoint INTEGER," +
                    "has_correction INTEGER," +
                    "has_calibration_data_on_demand INTEGER" +
                    ");");

            // associated_probes, connected_probes and the settings tables carry no foreign keys
            // and are not tied to tests or users by constraint.
            db.execSQL("CREATE TABLE associated_probes (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "serial TEXT, " +
                    "alias TEXT, " +
                    "date_added LONG" +
                    ");");

            db.execSQL("CREATE TABLE standard_actual (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "user_id INTEGER," +
                    "standard_actual INTEGER," +
                    "temperature REAL" +
                    ");");

            db.execSQL("CREATE TABLE target_settings (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "userid INTEGER," +
                    "serial TEXT," +
                    "measurement_type INTEGER," +
                    "target_mode INTEGER," +
                    "target_value REAL," +
                    "target_range REAL," +
                    "is_target_enabled INTEGER" +
                    ");");

            db.execSQL("CREATE TABLE duct_traverse_sample_log (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "sample_id INTEGER," +
                    "horizontal_insertion_depth REAL," +
                    "vertical_insertion_depth REAL," +
                    "diameter_insertion_depth REAL," +
                    "diameter_index INTEGER," +
                    "FOREIGN KEY(sample_id) REFERENCES samples(_id) ON DELETE CASCADE" +
                    ");");

            db.execSQL("CREATE TABLE duct_traverse_test_log (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "test_id INTEGER," +
                    "area REAL," +
                    "thickness REAL," +
                    "average_flow REAL," +
                    "average_velocity REAL," +
                    "duct_type INTEGER," +
                    "duct_orientation INTEGER," +
                    "is_completed INTEGER," +
                    "FOREIGN KEY(test_id) REFERENCES tests(_id) ON DELETE CASCADE" +
                    ");");

            // These indexes cover the child-key columns, so loading a test's samples or probes,
            // and the cascading deletes, can find rows without scanning whole tables.
            db.execSQL("CREATE INDEX sample_test_id_index" +
                    " ON samples(test_id);");

            db.execSQL("CREATE INDEX probe_test_id_index" +
                    " ON probes(test_id);");

            db.execSQL("CREATE INDEX measurement_sample_id_index" +
                    " ON recorded_measurement(sample_id);");

            db.execSQL("CREATE INDEX measurement_probe_id_index" +
                    " ON recorded_measurement(probe_id);");

            // Created after the indexes and holds no foreign key; resetTables drops it last as
            // well.
            db.execSQL("CREATE TABLE probe_usages (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "probe_serial TEXT, " +
                    "handle_serial TEXT, " +
                    "time_added LONG" +
                    ");");

        }

        // Upgrading database
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop older tables if existed
            resetTables(db);
        }

        /**
         * The default SQLiteOpenHelper onDowngrade throws. Overriding it lets an older build open
         * a newer file by rebuilding it, at the cost of all stored data.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Same full wipe as an upgrade; no data is carried across.
            resetTables(db);
        }

        /**
         * Any table or index added to createTables needs a matching drop here, or the rebuild
         * fails because the object already exists. Dropping a table also drops its indexes, and IF
         * EXISTS keeps the DROP INDEX lines from failing once that has happened.
         */
        protected void resetTables(SQLiteDatabase db) {
            // Drop older tables if existed
            db.execSQL("DROP TABLE IF EXISTS photos");
            db.execSQL("DROP TABLE IF EXISTS probes");
            db.execSQL("DROP TABLE IF EXISTS samples");
            db.execSQL("DROP TABLE IF EXISTS tests");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS roles");
            db.execSQL("DROP TABLE IF EXISTS connected_probes");
            db.execSQL("DROP TABLE IF EXISTS display_and_log_settings");
            db.execSQL("DROP TABLE IF EXISTS logging_settings");
            db.execSQL("DROP TABLE IF EXISTS recorded_measurement");
            db.execSQL("DROP TABLE IF EXISTS duct_setup");
            db.execSQL("DROP TABLE IF EXISTS licenses");
            db.execSQL("DROP TABLE IF EXISTS associated_probes");
            db.execSQL("DROP TABLE IF EXISTS standard_actual");
            db.execSQL("DROP TABLE IF EXISTS target_settings");
            db.execSQL("DROP TABLE IF EXISTS duct_traverse_sample_log");
            db.execSQL("DROP TABLE IF EXISTS duct_traverse_test_log");

            db.execSQL("DROP INDEX IF EXISTS sample_test_id_index");
            db.execSQL("DROP INDEX IF EXISTS probe_test_id_index");
            db.execSQL("DROP INDEX IF EXISTS measurement_sample_id_index");
            db.execSQL("DROP INDEX IF EXISTS measurement_probe_id_index");
            db.execSQL("DROP TABLE IF EXISTS probe_usages");


            // Create tables again
            createTables(db);
        }
    }

}
