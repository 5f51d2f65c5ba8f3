/*
 * Contract for turning database cursor rows into model objects, one at a time or all at once.
 */
package com.ixrovo.android.data.databaseAdapters;

import android.database.Cursor;

import java.util.List;

public interface ModelBuilder<T>
{
    T buildModelFromCursor(Cursor cursor);
    List<T> buildModelsFromCursorAndClose(Cursor cursor);
}
