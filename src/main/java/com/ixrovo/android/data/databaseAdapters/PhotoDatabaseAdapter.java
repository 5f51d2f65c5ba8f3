/*
 * Keeps photo file names linked to a test in the photos table. findByTestId returns a test's
 * photos, and findPhotoCountByTestId counts them with a raw COUNT query. The two mapping methods
 * convert between rows and Photo objects.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixrovo.android.models.Photo;

import java.util.List;

public class PhotoDatabaseAdapter extends BaseDatabaseAdapter<Photo> implements DatabaseAdapter<Photo>, ModelBuilder<Photo>
{
    public static final String ID = "_id";
    public static final String FILE_NAME = "file_name";
    public static final String TEST_ID = "test_id";

    public static final String DATABASE_TABLE = "photos";
    /**
     * Deleting a tests row removes its photos only when SQLite foreign key enforcement is on.
     * Nothing here touches the files named in file_name.
     */
    public static final String CREATE_TABLE_QUERY = "CREATE TABLE " + DATABASE_TABLE +  " ("
            + ID + " INTEGER PRIMARY KEY, " + FILE_NAME + " TEXT,"
            + TEST_ID + " INTEGER, FOREIGN KEY(" + TEST_ID + ") REFERENCES tests(_id) ON DELETE CASCADE"
            +");";
    public static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

    public PhotoDatabaseAdapter(Context context)
    {
        super(context);
    }

    /**
     * The cursor is handed to buildModelsFromCursorAndClose and is not closed here.
     */
    public List<Photo> findByTestId(int test_id)
    {
        String[] selectionArgs = {String.valueOf(test_id)};
        Cursor cursor = super.query(null, TEST_ID + "=?", selectionArgs, null, null);

        List<Photo> samples = buildModelsFromCursorAndClose(cursor);

        return samples;
    }

    /**
     * COUNT(*) always returns one row, so a test with no photos gets 0 from the query itself
     * rather than from the default.
     */
    public int findPhotoCountByTestId(int testId)
    {
        String[] argument = {String.valueOf(testId)};
        String query = "SELECT COUNT(*) FROM " + PhotoDatabaseAdapter.DATABASE_TABLE + " WHERE " + TEST_ID + "=?";

        int count = 0;

        Cursor cursor = rawQuery(query, argument);

        if (cursor != null && cursor.moveToFirst())
            count = cursor.getInt(0);

        cursor.close();

        return count;
    }

    @Override
    protected String getTableName()
    {
        return DATABASE_TABLE;
    }

    /**
     * All three columns must be present in the cursor, since each one is fetched with
     * getColumnIndexOrThrow. A null cursor gives null.
     */
    @Override
    public Photo buildModelFromCursor(Cursor cursor)
    {
        Photo photo = null;

        if(cursor != null)
        {
            photo = new Photo();
            photo.setId(cursor.getInt(cursor.getColumnIndexOrThrow((ID))));
            photo.setFileName(cursor.getString(cursor.getColumnIndexOrThrow((FILE_NAME))));
            photo.setTestId(cursor.getInt(cursor.getColumnIndexOrThrow((TEST_ID))));
        }

        return photo;
    }

    @Override
    public ContentValues buildModelContentValues(Photo model)
    {
        ContentValues initialValues = new ContentValues();

        // _id is put only for ids above 0, so SQLite assigns the id for new photos.
        if(model.getId() > 0)
            initialValues.put(ID, model.getId());

        initialValues.put(FILE_NAME, model.getFileName());
        initialValues.put(TEST_ID, model.getTestId());

        return initialValues;
    }
}
