package com.ixrovo.android.models;

import java.io.Serializable;

/**
 * Base of every stored model: id is the row's _id (0 until the row is inserted). Serializable so
 * models can travel as Intent extras.
 */
public class Model implements Serializable {

    protected int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
