package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrovo.android.data.DatabaseInstance;
import com.ixrovo.android.models.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic access to one table (rows keyed by _id) on the shared database connection. Subclasses
 * name the table and map their model to and from rows.
 */
public abstract class BaseDatabaseAdapter<T extends Model> implements DatabaseAdapter<T>, ModelBuilder<T> {

    private static final String ID = "_id";

    private DatabaseInstance databaseInstance;

    public BaseDatabaseAdapter(Context context) {
        databaseInstance = DatabaseInstance.getInstance(context.getApplicationContext());
    }

    protected abstract String getTableName();

    /**
     * Values written by insert and update; _id is left out while the model has no id yet.
     */
    protected abstract ContentValues buildModelContentValues(T model);

    protected DatabaseInstance getDatabaseInstance() {
        return databaseInstance;
    }

    private SQLiteDatabase getDatabase() {
        return databaseInstance.getDatabase();
    }

    @Override
    public T findById(int id) {
        Cursor cursor = query(null, ID + "=?", new String[]{String.valueOf(id)}, null, "1");
        List<T> models = buildModelsFromCursorAndClose(cursor);
        return models.isEmpty() ? null : models.get(0);
    }

    @Override
    public List<T> findAll(String orderBy) {
        return buildModelsFromCursorAndClose(query(null, null, null, orderBy, null));
    }

    /**
     * Writes the new row id back into the model. Throws SQLException (e.g.
     * SQLiteConstraintException) when the row cannot be inserted.
     */
    @Override
    public void insert(T model) {
        long rowId = getDatabase().insertOrThrow(getTableName(), null, buildModelContentValues(model));
        model.setId((int) rowId);
    }

    @Override
    public void update(T model) {
        update(buildModelContentValues(model), ID + "=?", new String[]{String.valueOf(model.getId())});
    }

    protected void update(ContentValues values, String whereClause, String[] whereArgs) {
        getDatabase().update(getTableName(), values, whereClause, whereArgs);
    }

    @Override
    public void delete(int id) {
        delete(ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * A null whereClause deletes every row of the table.
     */
    protected void delete(String whereClause, String[] whereArgs) {
        getDatabase().delete(getTableName(), whereClause, whereArgs);
    }

    protected Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
        return getDatabase().query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    /**
     * Passed straight to SQLiteDatabase.rawQuery: the statement runs only when the cursor is
     * first moved.
     */
    protected Cursor rawQuery(String sql, String[] selectionArgs) {
        return getDatabase().rawQuery(sql, selectionArgs);
    }

    @Override
    public List<T> buildModelsFromCursorAndClose(Cursor cursor) {
        return buildModelsFromCursorAndClose(this, cursor);
    }

    /**
     * Builds a model from each row with the builder, then closes the cursor. Never returns null; a
     * null cursor gives an empty list.
     */
    public static <M> List<M> buildModelsFromCursorAndClose(ModelBuilder<M> builder, Cursor cursor) {
        List<M> models = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    models.add(builder.buildModelFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return models;
    }
}
