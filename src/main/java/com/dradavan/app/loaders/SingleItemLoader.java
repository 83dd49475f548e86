/*
 * Loads one row by id from either the daf or the others table and turns it into a MediaItem of the
 * matching kind. The item is built on the loader's background thread and cached, then delivered
 * again on later starts until reset.
 */
package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.model.MediaItem;

/**
 * Loads media item from the database by id
 */
public class SingleItemLoader extends androidx.loader.content.AsyncTaskLoader<MediaItem> {
    private LkwdDatabase database;
    private MediaItem result;
    private String table, id;

    public SingleItemLoader(Context context, LkwdDatabase database, String table, String id) {
        super(context);

        this.database = database;
        this.table = table;
        this.id = id;
    }

    @Override
    public void deliverResult(MediaItem result) {
        if (isReset())
            return;

        this.result = result;

        if (isStarted())
            super.deliverResult(result);
    }

    @Override
    public MediaItem loadInBackground() {
        MediaItem item = null;
        SQLiteDatabase db = database.getWritableDatabase();

        // The table name goes into the SQL text instead of a bound argument, so only "daf" and
        // "others" are accepted; a null or any other name delivers null without querying.
        if (table == null)
            return null;
        else if(!table.equals("daf") && !table.equals("others"))
            return null;

        Cursor cursor = db.query(table, null, "_id=?", new String[] {id},
                null, null, null);

        // An id with no row leaves the item null.
        if(cursor.moveToFirst()) {
            item = MediaItem.create(table);
            item.loadFromCursor(cursor);
        }
        cursor.close();

        return item;
    }

    @Override
    public void onCanceled(MediaItem data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }

    @Override
    protected void onStartLoading() {
        if (result != null)
            deliverResult(result);

        // Reloads when content changed or nothing is cached.
        if (takeContentChanged() || result == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
