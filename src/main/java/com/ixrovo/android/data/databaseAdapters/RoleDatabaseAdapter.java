/*
 * Maps Role objects to the roles table, which holds a local _id, a name and a server id, and holds
 * the SQL to create and drop that table. BaseDatabaseAdapter runs the queries through getTableName
 * and the two builder methods.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.Role;

public class RoleDatabaseAdapter extends BaseDatabaseAdapter<Role> implements DatabaseAdapter<Role>,ModelBuilder<Role> {
    // Column Names
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String SERVER_ID = "server_id";

    // Role Table Information
    public static final String DATABASE_TABLE = "roles";
    /**
     * There are no foreign keys or indexes: server_id is a plain INTEGER that nothing ties to
     * another table.
     */
    public static final String CREATE_TABLE_QUERY = "CREATE TABLE " + DATABASE_TABLE + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + NAME + " TEXT,"
            + SERVER_ID + " INTEGER"
            + ");";
    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public RoleDatabaseAdapter(Context context) {
        super(context);
    }

    @Override
    public Role buildModelFromCursor(Cursor cursor) {
        Role role = null;
        // A null cursor gives null. getColumnIndexOrThrow throws if the result lacks any of the
        // three columns.
        if (cursor != null) {
            role = new Role();
            role.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
            role.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME)));
            role.setServerId(cursor.getInt(cursor.getColumnIndexOrThrow(SERVER_ID)));
        }
        return role;
    }

    @Override
    protected ContentValues buildModelContentValues(Role role) {
        ContentValues contentValues = new ContentValues();
        // A role with an id of zero or less is written without _id, so SQLite assigns one on
        // insert.
        if(role.getId() > 0) {
            contentValues.put(ID, role.getId());
        }
        contentValues.put(NAME, role.getName());
        contentValues.put(SERVER_ID, role.getServerId());
        return contentValues;
    }

    @Override
    protected String getTableName() {
        return DATABASE_TABLE;
    }
}
