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
public class ItemWithTagsLoader extends c.k.b.a<MediaItem> {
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
    public void f(MediaItem result) {
        if (j())
            return;

        this.result = result;

        if (k())
            super.f(result);

    }

    @Override
    public MediaItem D() {
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor;
        MediaItem item = null;

        // Unlike SingleItemLoader, the table name is not checked before the query.
        cursor = db.query(table, null, "_id=?", new String[]{id},
                null, null, null);

        if(cursor.moveToFirst()) {
            item = MediaItem.create(table);
            item.loadFromCursor(cursor);
        }
        cursor.close();

        // Tags are attached only to daf items; other tables return the item alone.
        if (item != null && "daf".equals(table)) {
            DafItem dafTags = (DafItem)item;
            // Tags come back sorted by name.
            cursor = db.query("daftags", new String[]{"tag"},
                    "_id=?", new String[]{id},
                    null, null, "tag");

            int tagsIndex = cursor.getColumnIndex("tag");
            ArrayList<String> tagsList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                tagsList.add(cursor.getString(tagsIndex));
            }

            // An item with no tags gets an empty array, not null.
            dafTags.sections = tagsList.toArray(new String[tagsList.size()]);
        }

        return item;
    }

    @Override
    public void E(MediaItem data) {
        super.E(data);
    }

    @Override
    protected void p() {
        super.p();
        r();
        result = null;
    }

    @Override
    protected void q() {
        if (result != null)
            f(result);

        if (x() || result == null)
            h();
    }

    @Override
    protected void r() {
        b();
    }
}
