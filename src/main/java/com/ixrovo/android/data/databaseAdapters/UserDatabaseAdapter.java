/*
 * Maps rows of the users table to User objects and back, covering the login email, tokens and
 * their expiry, licence fields, and the two recent-test-number counters. TestDatabaseAdapter reads
 * and updates those counters directly through the column constants declared here. findByEmail is
 * the one lookup, returning the first user whose email matches the trimmed input.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.User;

public class UserDatabaseAdapter extends BaseDatabaseAdapter<User> implements DatabaseAdapter<User>, ModelBuilder<User> {

    public static final String DATABASE_TABLE = "users";

    /**
     * The LONG type name contains none of the words SQLite maps to other affinities, so those two
     * columns get NUMERIC affinity, which keeps whole-number millisecond values as integers.
     */
    public static final String CREATE_TABLE_QUERY = "CREATE TABLE " + DATABASE_TABLE + " (" +
            UserDatabaseAdapter.ID + " INTEGER PRIMARY KEY, " +
            UserDatabaseAdapter.EMAIL + " TEXT," +
            UserDatabaseAdapter.ACCESS_TOKEN + " TEXT," +
            UserDatabaseAdapter.REFRESH_TOKEN + " TEXT," +
            UserDatabaseAdapter.ACCESS_TOKEN_EXPIRES + " INTEGER," +
            UserDatabaseAdapter.LICENSE_TYPE_ID + " INTEGER," +
            UserDatabaseAdapter.LICENSE_ACTIVATION_DATE + " LONG," +
            UserDatabaseAdapter.LICENSE_EXPIRATION_DATE + " LONG," +
            UserDatabaseAdapter.RECENT_TEST_NUMBER +  " INTEGER," +
            UserDatabaseAdapter.RECENT_DUCT_TRAVERSE_TEST_NUMBER +  " INTEGER);";


    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public static final String ID = "_id";
    public static final String EMAIL = "email";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String ACCESS_TOKEN_EXPIRES = "access_token_expires";
    /**
     * The Java name and the stored column name differ; queries and migrations must use
     * "account_level".
     */
    public static final String LICENSE_TYPE_ID = "account_level";
    public static final String LICENSE_ACTIVATION_DATE = "license_activation_date";
    public static final String LICENSE_EXPIRATION_DATE = "license_expiration_date";
    /**
     * Highest generated "Test ID" number; TestDatabaseAdapter increments it on creation and
     * decrements it on deletion.
     */
    public static final String RECENT_TEST_NUMBER = "recent_test_number";
    /**
     * Same counter for "Duct Traverse" tests, kept separately so the two name sequences do not
     * interfere.
     */
    public static final String RECENT_DUCT_TRAVERSE_TEST_NUMBER = "recent_duct_traverse_test_number";

    public UserDatabaseAdapter(Context context) {
        super(context);
    }

    public User findByEmail(String email) {
        User user = null;

        // SQLite's LIKE ignores ASCII case and treats % and _ in the argument as wildcards, so an
        // input containing them can match other addresses.
        String selection = "email like ?";
        // The input is trimmed before matching; a null email throws NullPointerException here.
        String[] selectionArgs = {email.trim()};

        Cursor cursor = query(null, selection, selectionArgs, null, null);

        // With several matches, only the first row in query order becomes the returned user. No
        // match returns null.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            user = buildModelFromCursor(cursor);
        }
        cursor.close();

        return user;
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }

    @Override
    public User buildModelFromCursor(Cursor cursor) {
        User user = null;
        // A null cursor yields null. Otherwise every column is read from the current row, so the
        // caller must have positioned the cursor first, as findByEmail does with moveToFirst.
        if (cursor != null) {
            user = new User();
            user.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
            user.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(EMAIL)));
            user.setAccessToken(cursor.getString(cursor.getColumnIndexOrThrow(ACCESS_TOKEN)));
            user.setRefreshToken(cursor.getString(cursor.getColumnIndexOrThrow(REFRESH_TOKEN)));
            user.setAccessTokenExpires(cursor.getLong(cursor.getColumnIndexOrThrow(ACCESS_TOKEN_EXPIRES)));
            user.setLicenseTypeId(cursor.getInt(cursor.getColumnIndexOrThrow(LICENSE_TYPE_ID)));
            user.setLicenseActivationDateMillis(cursor.getLong(cursor.getColumnIndexOrThrow(LICENSE_ACTIVATION_DATE)));
            user.setLicenseExpirationDateMillis(cursor.getLong(cursor.getColumnIndexOrThrow(LICENSE_EXPIRATION_DATE)));
            user.setRecentTestNumber(cursor.getInt(cursor.getColumnIndexOrThrow(RECENT_TEST_NUMBER)));
            user.setRecentDuctTraverseTestNumber(cursor.getInt(cursor.getColumnIndexOrThrow(RECENT_DUCT_TRAVERSE_TEST_NUMBER)));
        }
        return user;
    }

    @Override
    public ContentValues buildModelContentValues(User user) {
        ContentValues values = new ContentValues();
        // The id is only put when it is positive, so inserting a new user with id 0 lets SQLite
        // assign the INTEGER PRIMARY KEY.
        if (user.getId() > 0) {
            values.put(ID, user.getId());
        }
        values.put(EMAIL, user.getEmail());
        values.put(ACCESS_TOKEN, user.getAccessToken());
        values.put(REFRESH_TOKEN, user.getRefreshToken());
        values.put(ACCESS_TOKEN_EXPIRES, user.getAccessTokenExpires());
        values.put(LICENSE_TYPE_ID, user.getLicenseTypeId());
        values.put(LICENSE_ACTIVATION_DATE, user.getLicenseActivationDateMillis());
        values.put(LICENSE_EXPIRATION_DATE, user.getLicenseExpirationDateMillis());
        values.put(RECENT_TEST_NUMBER, user.getRecentTestNumber());
        values.put(RECENT_DUCT_TRAVERSE_TEST_NUMBER, user.getRecentDuctTraverseTestNumber());
        return values;
    }
}
