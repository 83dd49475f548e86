/*
 * Media item of type others carrying audio, artwork and content; it plays and downloads only when
 * audioUrl is non-null, and both use that URL.
 */
package com.dradavan.app.model;

import android.database.Cursor;

public class OtherItem extends MediaItem {
    public String audioUrl;
    public String artworkUrl;
    public String content;

    @Override
    public String getType() {
        return "others";
    }

    @Override
    public boolean hasAudio() {
        return audioUrl != null;
    }

    @Override
    public String getAudioUrl() {
        return audioUrl;
    }

    @Override
    public boolean isDownloadable() {
        return audioUrl != null;
    }

    @Override
    public String getDownloadUrl() {
        return audioUrl;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Fills the shared fields first; the row must then also provide audio, artwork and content
        // columns.
        super.loadFromCursor(cursor);
        this.audioUrl = cursor.getString(cursor.getColumnIndex("audio"));
        this.artworkUrl = cursor.getString(cursor.getColumnIndex("artwork"));
        this.content = cursor.getString(cursor.getColumnIndex("content"));
    }
}
