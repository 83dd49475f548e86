/*
 * Media item of type daf whose playback and download both depend on audioUrl being non-null, with
 * the same URL used for streaming and for downloading.
 */
package com.dradavan.app.model;

import android.database.Cursor;

public class DafItem extends MediaItem {
    public String[] tags;
    public String audioUrl;
    public int seq;
    public String prefix;

    @Override
    public String getType() {
        return "daf";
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
        // The shared columns are read first, so the row must carry audio, seq and prefix as well.
        super.loadFromCursor(cursor);
        this.audioUrl = cursor.getString(cursor.getColumnIndex("audio"));
        this.seq = cursor.getInt(cursor.getColumnIndex("seq"));
        this.prefix = cursor.getString(cursor.getColumnIndex("prefix"));
    }
}
