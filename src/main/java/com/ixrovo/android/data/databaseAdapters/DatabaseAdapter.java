package com.ixrovo.android.data.databaseAdapters;

import java.util.List;

/**
 * Used for standard database operations on a table
 */
public interface DatabaseAdapter<T>{

    /**
     * Find a row of data and build a model from the data.
     * @param id The id of the row to find (primary key)
     * @return The model built from the mapping of the data; otherwise null if no data was found
     */
    T findById(int id);

    /**
     * Query all the data and return a list of models whose data was mapped from
     * its database row and built into model
     * @return A non-null list of models built from the mapping of the data
     */
    List<T> findAll(String orderBy);

    /**
     * Inserts the data into the proper table and updates the model's id.
     * @param model the model to map the data to be inserted and has its id updated upon calling this method
     */
    void insert(T model);

    /**
     * Updates the row of data mapped from the model.
     * @param model the model whose data is written to its row
     */
    void update(T model);

    /**
     * DELETES THE ROW OF DATA WITH THE PROVIDED ID
     * @param id id (primary key) of the row to delete
     */
    void delete(int id);
}
