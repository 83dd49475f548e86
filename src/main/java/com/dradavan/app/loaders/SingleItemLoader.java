package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.model.MediaItem;

/**
 * Loads media item from the database by id
 */
public class SingleItemLoader extends c.k.b.a<MediaItem> {
    /**
     * The table name picks both the queried table and the MediaItem subtype; only "daf" and
     * "others" are accepted.
     */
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
    public void f(MediaItem result) {
        if (j())
            return;

        this.result = result;

        if (k())
            super.f(result);
    }

    @Override
    public MediaItem D() {
        MediaItem item = null;
        // The database is opened before the table check, so a rejected table still opens it.
        SQLiteDatabase db = database.getWritableDatabase();

        // A null or unknown table yields null rather than a query, so no other name reaches
        // db.query.
        if (table == null)
            return null;
        else if(!table.equals("daf") && !table.equals("others"))
            return null;

        Cursor cursor = db.query(table, null, "_id=?", new String[] {id},
                null, null, null);

        // Only the first matching row is read; with no match the result is null.
        if(cursor.moveToFirst()) {
            item = MediaItem.create(table);
            item.loadFromCursor(cursor);
        }
        cursor.close();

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
