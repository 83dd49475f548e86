/*
 * Abstract contract for a media engine: play a local Uri or remote URL from an offset, seek, stop,
 * and report position and state.
 */
package com.dradavan.app.streamer;

import android.net.Uri;

/**
 * Interface representing an audio playback backend.
 */
public abstract class PlayerBackend {
    public abstract long getPosition();
    public abstract int getState();
    public abstract boolean isPlaying();
    public abstract boolean play(Uri file, String url, long seekTo);
    public abstract void seek(long position);
    public abstract void stop();
}
