/*
 * Common base letting a list fill a row from a cursor or an object.
 */
package com.dradavan.app.adapter;

import android.database.Cursor;

public abstract class RowHolder {

    public abstract void bindCursor(Cursor cursor);
    public abstract void bindObject(Object o);

}
