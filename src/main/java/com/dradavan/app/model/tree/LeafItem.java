/*
 * One item in an ItemTree slot, read from a cursor row: isParent only for 1, downloaded for a
 * download value above 0, favorite for any non-null value.
 */
package com.dradavan.app.model.tree;

import android.database.Cursor;
import com.dradavan.app.LkwdDatabase;

public class LeafItem extends Node {
    public String id;
    public String title;

    public String parentId;
    public boolean isParent;

    public String tags;
    public int runtime;
    public boolean downloaded;
    public boolean favorite;

    public LeafItem(final int seq, final Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndex("_id"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));

        this.isParent = cursor.getInt(cursor.getColumnIndex("isParent")) == 1;
        this.parentId = LkwdDatabase.getStringByName(cursor, "parent");

        this.tags = LkwdDatabase.getStringByName(cursor, "tagers");

        this.runtime = LkwdDatabase.getIntByName(cursor, "runtime", 0);

        this.downloaded = LkwdDatabase.getLongByName(cursor, "download", 0L) > 0L;
        this.favorite = !cursor.isNull(cursor.getColumnIndex("favorite"));
    }

    /**
     * A leaf counts as one item and getItem returns it for any index, so a TreeBranch built from a
     * leaf copies it as its first entry.
     */
    @Override
    public int size() {
        return 1;
    }

    @Override
    public LeafItem getItem(final int seq) {
        return this;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
