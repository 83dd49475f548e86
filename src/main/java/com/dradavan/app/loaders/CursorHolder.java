package com.dradavan.app.loaders;

import android.database.Cursor;

/**
 * Wrapper around a Cursor object for use by a CursorLoader.
 */
public class CursorHolder {
    public Cursor cursor;

    public CursorHolder() {
    }

    /**
     * Safe to call repeatedly or with no cursor set.
     */
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    public boolean isClosed() {
        // A holder without a cursor counts as closed.
        return (cursor == null || cursor.isClosed());
    }

}
