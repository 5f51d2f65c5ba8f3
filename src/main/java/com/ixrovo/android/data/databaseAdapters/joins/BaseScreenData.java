package com.ixrovo.android.data.databaseAdapters.joins;

import android.database.Cursor;

import com.ixrovo.android.data.databaseAdapters.ModelBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the join adapters that build the data D of one screen from rows mapped to M.
 */
public abstract class BaseScreenData<D, M> implements ModelBuilder<M> {

    public abstract D getScreenData(String filter);

    /**
     * Never returns null; a null cursor gives an empty list.
     */
    @Override
    public List<M> buildModelsFromCursorAndClose(Cursor cursor) {
        List<M> models = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    models.add(buildModelFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return models;
    }
}
