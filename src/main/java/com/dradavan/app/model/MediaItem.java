/*
 * Holds the fields shared by playable items and loads them from a cursor row; the daf and others
 * subclasses override getType and the audio and download methods and extend loadFromCursor. Web
 * URLs and relative paths are built from getType, so on a plain MediaItem both throw.
 */
package com.dradavan.app.model;

import android.database.Cursor;
import com.dradavan.app.LkwdDatabase;

public class MediaItem {
    public String id;
    public String parent;
    public String title;
    public String author;
    public int position;
    public int duration;
    public long download;
    public boolean favorite;

    /**
     * Gives a DafItem for "daf", an OtherItem for "others" and null for any other type; a null
     * type throws NullPointerException.
     */
    public static MediaItem create(String type) {
        if (type.equals("daf"))
            return new DafItem();
        else if (type.equals("others"))
            return new OtherItem();
        return null;
    }

    public String getType() {
        throw new IllegalArgumentException("Not Implemented");
    }

    public String getWebUrl() {
        return "http://app.lessons.example/" + getType() + "/" + id;
    }

    public boolean hasAudio() {
        return false;
    }

    public String getAudioUrl() {
        throw new IllegalArgumentException("No audio");
    }

    public boolean isDownloadable() {
        return false;
    }

    public String getDownloadUrl() {
        throw new IllegalArgumentException("Cannot download this");
    }

    /**
     * For a DafItem with id 42 this gives "daf/42".
     */
    public String getRelativePath() {
        return getType() + "/" + id;
    }

    public void loadFromCursor(Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndex("_id"));
        this.parent = cursor.getString(cursor.getColumnIndex("parent"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.author = LkwdDatabase.getStringByName(cursor, "author");
        this.position = LkwdDatabase.getIntByName(cursor, "position", 0);
        this.duration = LkwdDatabase.getIntByName(cursor, "duration", 0);
        this.download = LkwdDatabase.getLongByName(cursor, "download", 0L);
        // favorite is true whenever the column is non-null, whatever value it holds.
        this.favorite = !cursor.isNull(cursor.getColumnIndex("favorite"));
    }
}
