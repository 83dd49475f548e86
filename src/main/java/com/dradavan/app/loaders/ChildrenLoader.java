/*
 * Reads every daf row whose parent column equals a given id, in publication order, and builds an
 * ItemTree from them. Each row becomes a LeafItem keyed by its seq. The row's tags are joined by a
 * subquery into one comma-separated column. The finished tree is cached and redelivered on later
 * starts until reset.
 */
package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.model.tree.ItemTree;
import com.dradavan.app.model.tree.LeafItem;

/**
 * Loads child items of a parent.
 */
public class ChildrenLoader extends androidx.loader.content.AsyncTaskLoader<ItemTree> {
    private LkwdDatabase database;
    private ItemTree result;
    private String parentId;

    public ChildrenLoader(Context context, LkwdDatabase database, String parentId) {
        super(context.getApplicationContext());

        this.database = database;
        this.parentId = parentId;
    }

    @Override
    public void deliverResult(ItemTree data) {
        if (isReset())
            return;

        this.result = data;

        if (isStarted())
            super.deliverResult(data);

    }

    @Override
    public ItemTree loadInBackground() {
        SQLiteDatabase db = database.getWritableDatabase();
        ItemTree list;

        // The subquery joins each row's tags from daftags, trimmed and separated by ", ", into the
        // column tagers; a row with no tags gets null there.
        Cursor cursor = db.rawQuery("SELECT _id, title, isParent, parent, prefix, seq, download, " +
                "favorite, runtime, (SELECT group_concat(trim(tag), ', ') from daftags WHERE " +
                "daftags._id = daf._id) as tagers FROM daf WHERE parent = ? ORDER BY published;",
            new String[]{parentId});

        // The tree is sized by the row count before the rows are read.
        list = new ItemTree(cursor.getCount());

        while (cursor.moveToNext()) {
            int seq = cursor.getInt(cursor.getColumnIndex("seq"));

            list.add(seq, new LeafItem(seq, cursor));
        }

        cursor.close();

        return list;
    }

    @Override
    public void onCanceled(ItemTree data) {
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

        // Reloads when content changed or when no tree is cached yet.
        if (takeContentChanged() || result == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
