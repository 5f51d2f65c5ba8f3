package com.ixrovo.android.data.databaseAdapters.joins;

import android.database.Cursor;

import com.ixrovo.android.data.databaseAdapters.BaseDatabaseAdapter;
import com.ixrovo.android.data.databaseAdapters.ModelBuilder;

import java.util.List;

/**
 * Base of the join adapters that build the data D of one screen from rows mapped to M.
 */
public abstract class BaseScreenData<D, M> implements ModelBuilder<M> {

    public abstract D getScreenData(String filter);

    @Override
    public List<M> buildModelsFromCursorAndClose(Cursor cursor) {
        return BaseDatabaseAdapter.buildModelsFromCursorAndClose(this, cursor);
    }
}
