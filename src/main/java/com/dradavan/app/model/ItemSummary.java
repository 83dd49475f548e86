/*
 * Reads the common columns of an item row into public fields for list display, next to column
 * lists that name what such a row contains.
 */
package com.dradavan.app.model;

import android.database.Cursor;
import com.dradavan.app.LkwdDatabase;

/**
 * Value class containing most fields for common Item types.
 */
public class ItemSummary extends ListItem {
    public static String BASE_PROJECTION = "_id, isParent, parent, runtime, title, author, favorite, download";

    /**
     * Has the BASE_PROJECTION columns plus prefix, seq and tagers fixed to null, so its rows carry
     * every column the BrowseEntry constructor reads.
     */
    public static String FULL_PROJECTION = "_id, isParent, parent, runtime, title, author, null as prefix, null as seq, favorite, download, null as tagers";

    /**
     * The same columns in the same order as BASE_PROJECTION, as an array.
     */
    public static String[] PROJECTION_COLUMNS = {
            "_id",
            "isParent",
            "parent",
            "runtime",
            "title",
            "author",
            "favorite",
            "download",
    };

    public String id;
    public boolean isParent;
    public String parentId;
    public String title;
    public String author;
    public int runtime;
    public boolean downloaded;
    public boolean favorite;

    /**
     * isParent is true only for 1, downloaded only for a download value above 0, and favorite for
     * any non-null favorite value.
     */
    public ItemSummary(final Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndex("_id"));
        this.isParent = cursor.getInt(cursor.getColumnIndex("isParent")) == 1;
        this.parentId = LkwdDatabase.getStringByName(cursor, "parent");
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.author = LkwdDatabase.getStringByName(cursor, "author");
        this.runtime = LkwdDatabase.getIntByName(cursor, "runtime", 0);
        this.downloaded = LkwdDatabase.getLongByName(cursor, "download", 0L) > 0L;
        this.favorite = !cursor.isNull(cursor.getColumnIndex("favorite"));
    }

}
