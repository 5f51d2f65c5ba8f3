package com.ixrovo.android.cmn;

import android.graphics.Bitmap;

import com.ixrovo.android.models.Photo;

/**
 * A decoded thumbnail with its photos row. A null Photo marks the "add photo" tile.
 */
public class PhotoDataHolder {
    private Bitmap bitmap;
    private Photo data;

    public PhotoDataHolder(Bitmap bitmap, Photo data) {
        this.bitmap = bitmap;
        this.data = data;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Photo getData() {
        return data;
    }
}
