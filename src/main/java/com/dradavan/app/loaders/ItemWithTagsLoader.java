/*
 * Reads one row by id from a named table and builds a MediaItem of the matching kind with
 * MediaItem.create. For the "daf" table a second query also fills the item's tags. Both queries
 * run on the loader's background thread, and the finished item is cached and redelivered on later
 * starts until reset.
 */
package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.model.DafItem;
import com.dradavan.app.model.MediaItem;

import java.util.ArrayList;

/**
 * Loads a media item from the database by id, and retrieves a list of tags.
 */
public class ItemWithTagsLoader extends androidx.loader.content.AsyncTaskLoader<MediaItem> {
    private LkwdDatabase database;
    private MediaItem result;
    private String table, id;

    public ItemWithTagsLoader(Context context, LkwdDatabase database, String table, String id) {
        super(context.getApplicationContext());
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
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor;
        MediaItem item = null;

        cursor = db.query(table, null, "_id=?", new String[]{id},
                null, null, null);

        // When no row matches, the item stays null, null is delivered and the tag query is
        // skipped.
        if(cursor.moveToFirst()) {
            item = MediaItem.create(table);
            item.loadFromCursor(cursor);
        }
        cursor.close();

        if (item != null && "daf".equals(table)) {
            // For the "daf" table the created item is a DafItem, which has a tags field to fill.
            DafItem daf = (DafItem)item;
            // Tags are sorted by the tag column; a row without tags gets an empty array, not null.
            cursor = db.query("daftags", new String[]{"tag"},
                    "_id=?", new String[]{id},
                    null, null, "tag");

            int tagsIndex = cursor.getColumnIndex("tag");
            ArrayList<String> tagsList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                tagsList.add(cursor.getString(tagsIndex));
            }
            cursor.close();

            daf.tags = tagsList.toArray(new String[tagsList.size()]);
        }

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

        // Reloads when content changed or no item is cached.
        if (takeContentChanged() || result == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
