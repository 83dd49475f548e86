package com.dradavan.app.streamer;

/**
 * Interface representing an audio playback backend.
 */
public interface Playback {
    boolean isPrepared();

    /** Returns the internal state of the backend */
    int getState();

    /** Returns the current playback position */
    long getPosition();

    /** Begins the playback of a new source */
    void play(StreamItem item);

    /** Change backend listener */
    void setListener(PlaybackCallback listener);

    interface PlaybackCallback {
        /**
         * The state of the playback was changed.
         */
        void onStateChanged(int state);

        /**
         * The current item was played to its end.
         */
        void onCompleted();
        /**
         * Receives a readable message. UriPlayback may follow it with onCompleted.
         */
        void onError(String error);
        /**
         * UriPlayback passes MediaPlayer.getDuration, in milliseconds.
         */
        void onDurationKnown(long duration);
        void onBecomingNoisy();
        /**
         * Backends send this when the player pauses on its own, without a state change.
         */
        void onPaused();
    }

    boolean isPlaying();
    void stop(boolean notifyListeners);
    void seekTo(long position);
    void rewind();
    void fastForward();
}
