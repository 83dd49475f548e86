/*
 * Builds one browser entry from the current cursor row, copying the id, title, parent link,
 * runtime, prefix, seq, tags and the download and favorite flags into public fields; the cursor
 * must already sit on a row that has every column read here.
 */
package com.dradavan.app.model;

import android.database.Cursor;
import com.dradavan.app.LkwdDatabase;

/**
 * Simple wrapper class for an entry in a browser, read from a cursor row
 */
public class BrowseEntry extends ListItem {
    public String id;
    public boolean isParent;
    public String parentId;
    public String title;
    public int runtime;
    public String tags;
    public String prefix;
    public int seq;
    public boolean downloaded;
    public boolean favorite;

    /**
     * isParent is true only for the stored value 1, downloaded only when download is above 0, and
     * favorite whenever the favorite column is non-null, whatever it holds.
     */
    public BrowseEntry(final Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndex("_id"));
        this.isParent = cursor.getInt(cursor.getColumnIndex("isParent")) == 1;
        this.parentId = LkwdDatabase.getStringByName(cursor, "parent");
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        LkwdDatabase.getStringByName(cursor, "author");
        this.runtime = LkwdDatabase.getIntByName(cursor, "runtime", 0);
        this.prefix = cursor.getString(cursor.getColumnIndex("prefix"));
        this.seq = LkwdDatabase.getIntByName(cursor, "seq", 0);
        this.tags = LkwdDatabase.getStringByName(cursor, "tagers");
        this.downloaded = LkwdDatabase.getLongByName(cursor, "download", 0L) > 0L;
        this.favorite = !cursor.isNull(cursor.getColumnIndex("favorite"));
    }

    @Override
    public String toString() {
        // An entry with id 7 and title Intro prints as "7 - Intro".
        return id + " - " + title;
    }
}
