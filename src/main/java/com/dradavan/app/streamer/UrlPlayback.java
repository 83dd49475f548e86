/*
 * Streams a remote URL through ExoPlayer and reuses one player across play calls until stop
 * releases it. play builds an HTTP progressive media source with a fixed extractor list and
 * prepares it with a seek two seconds early. It then starts playback, applies the speed preference
 * and takes a wake lock. PlayerEventListener turns ExoPlayer state changes into PlaybackCallback
 * calls: paused, state changed, duration known once per play, completed, and error. play sets the
 * playRequested, reportedReady and pendingSeek fields, and the listener reads them to decide which
 * callback fires.
 */
package com.dradavan.app.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.media.session.PlaybackStateCompat;

import com.dradavan.app.PreferencesStore;
import com.dradavan.app.streamer.http.HttpSourceFactory;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Playback backend using ExoPlayer, used to stream URLs
 */

public class UrlPlayback extends PlayerBackend implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Context context;
    private SimpleExoPlayer exoPlayer;
    private final PreferencesStore settings;
    private final PowerManager.WakeLock wakeLock;
    private final PlayerEventListener eventListener = new PlayerEventListener();
    /**
     * Set by play and cleared on every release; it lets the listener tell a pause of requested
     * playback apart from other non-playing states.
     */
    private boolean playRequested;
    /**
     * Lets getState tell a player released by stop (STOPPED) from one never created (NONE).
     */
    private boolean stopped = false;
    private boolean listening;
    private Playback.PlaybackCallback callback;
    /**
     * Makes onDurationKnown and the start-position check run only on the first READY after each
     * play.
     */
    private boolean reportedReady;
    /**
     * Offset in ms that play seeks to; it stays nonzero until the first READY checks it or a
     * manual seek clears it.
     */
    private long pendingSeek;

    /**
     * Creates the wake lock up front but no player; play creates the player lazily.
     */
    public UrlPlayback(Context context, Playback.PlaybackCallback callback) {
        this.context = context;
        this.callback = callback;
        this.settings = PreferencesStore.getInstance(context);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleAudio:Streamer");
    }

    /**
     * Releases resources used for playback. This includes the preference
     * listener, the wake lock and possibly the player.
     *
     * @param releasePlayer Indicates whether the player should also be released or not
     */
    private void releaseResources(boolean releasePlayer) {
        // Clearing this first keeps the listener from treating later state changes as a pause of
        // requested playback.
        playRequested = false;
        if (listening) {
            settings.unregisterListener(this);
            listening = false;
        }

        // Releasing the player also marks stopped, so getState reports STOPPED instead of NONE.
        if (releasePlayer && exoPlayer != null) {
            exoPlayer.release();
            exoPlayer.removeListener(eventListener);
            exoPlayer = null;
            stopped = true;
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Does nothing without a player; otherwise it replaces the player's parameters with the
     * preference ratio.
     */
    private void updateSpeed() {
        if (exoPlayer == null) return;
        final float speed = settings.getPlaybackSpeedRatio();
        PlaybackParameters speedParam = new PlaybackParameters(speed);
        exoPlayer.setPlaybackParameters(speedParam);
    }

    /**
     * Returns -1 when there is no player, the same value UriPlayback returns when stopped.
     */
    @Override
    public long getPosition() {
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : -1;
    }

    /**
     * IDLE and ENDED both map to PAUSED, and BUFFERING maps to BUFFERING. READY maps to PLAYING or
     * PAUSED depending on playWhenReady.
     */
    @Override
    public int getState() {
        if (exoPlayer == null) {
            return stopped ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_NONE;
        } else {
            switch (exoPlayer.getPlaybackState()) {
                case Player.STATE_IDLE:
                    return PlaybackStateCompat.STATE_PAUSED;
                case Player.STATE_BUFFERING:
                    return PlaybackStateCompat.STATE_BUFFERING;
                case Player.STATE_READY:
                    return exoPlayer.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                case Player.STATE_ENDED:
                    return PlaybackStateCompat.STATE_PAUSED;
                default:
                    return PlaybackStateCompat.STATE_NONE;
            }
        }
    }

    /**
     * Needs both playWhenReady and a state of buffering or ready, so buffering counts as playing.
     */
    @Override
    public boolean isPlaying() {
        if (exoPlayer == null || !exoPlayer.getPlayWhenReady()) {
            return false;
        }
        int playbackState = exoPlayer.getPlaybackState();
        return playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED;
    }

    /**
     * Accepts only a URL: a non-null Uri throws IllegalArgumentException, and a null URL returns
     * false.
     */
    @Override
    public boolean play(Uri source, String url, long seekTo) {
        if (source != null) {
            throw new IllegalArgumentException("M92454491.1,3");
        }

        // Keeping the player avoids rebuilding it between items; the new source replaces the old
        // one when prepare is called.
        releaseResources(false); // release everything except the player

        // Get the media source.
        reportedReady = false;

        // Built once per player lifetime and configured for speech, with audio focus handling
        // enabled by the true argument.
        if (exoPlayer == null) {
            exoPlayer = new SimpleExoPlayer.Builder(context).build();
            // Set up the ExoPlayer event listener.
            exoPlayer.addListener(eventListener);
            com.google.android.exoplayer2.audio.AudioAttributes.Builder attributesBuilder = new com.google.android.exoplayer2.audio.AudioAttributes.Builder();
            attributesBuilder.setContentType(C.CONTENT_TYPE_SPEECH);
            attributesBuilder.setUsage(C.USAGE_MEDIA);
            com.google.android.exoplayer2.audio.AudioAttributes audioAttributes = attributesBuilder.build();
            exoPlayer.setAudioAttributes(audioAttributes, true);
        }

        HttpSourceFactory dataSourceFactory = new HttpSourceFactory(
                Util.getUserAgent(context, "ExampleAudioAndroid"),
                null,
                8 * 1000,
                8 * 1000,
                true);
        // Only MP4, MP3, Ogg and fragmented MP4 containers are recognised, from this extractor
        // list.
        com.google.android.exoplayer2.extractor.ExtractorsFactory extractorsFactory = () -> new com.google.android.exoplayer2.extractor.Extractor[]{
                new com.google.android.exoplayer2.extractor.mp4.Mp4Extractor(0), new com.google.android.exoplayer2.extractor.mp3.Mp3Extractor(0),
                new com.google.android.exoplayer2.extractor.ogg.OggExtractor(),
                new com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor(0)
        };
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
        if (url == null) return false;
        ProgressiveMediaSource mediaSource = factory.createMediaSource(Uri.parse(url));

        // Example: seekTo 10000 gives pendingSeek 8000 and an initial seek to that point; seekTo
        // 1500 gives 0 and no seek.
        pendingSeek = Math.max(seekTo - 2000, 0);
        // Start two seconds before the requested position
        if (pendingSeek > 0) {
            exoPlayer.prepare(mediaSource);
            exoPlayer.seekTo(pendingSeek);
        } else {
            exoPlayer.prepare(mediaSource);
        }

        // With playWhenReady set, ExoPlayer starts by itself once it reaches READY.
        exoPlayer.setPlayWhenReady(true);
        playRequested = true;

        // The speed setting and its preference listener apply only on API 23 and above, as in
        // UriPlayback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            updateSpeed();
            settings.registerListener(this);
            listening = true;
        }

        // The wake lock is held until releaseResources runs; play itself calls that first.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        return true;
    }

    @Override
    public void seek(long position) {
        // A manual seek cancels the pending start-position check.
        pendingSeek = 0;
        if (exoPlayer != null) {
            exoPlayer.seekTo(position);
        }
    }

    /**
     * Releases everything including the player, so the next play builds a new one.
     */
    @Override
    public void stop() {
        releaseResources(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pbspeed".equals(key)) {
            updateSpeed();
        }
    }

    // Implementation of the ExoPlayer event listener
    private final class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        /**
         * Reports the cause's message for source, renderer and unexpected errors, and the
         * exception text otherwise; ExoPlayer keeps control of the playback state.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            String what;
            switch (error.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    what = error.getSourceException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    what = error.getRendererException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    what = error.getUnexpectedException().getMessage();
                    break;
                default:
                    what = "Unknown: " + error;
            }
            if (callback != null) {
                callback.onError("ExoPlayer error " + what);
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean isEnabled) {
        }

        /**
         * If playWhenReady is false after play requested playback, only onPaused is sent.
         * Otherwise the state is forwarded, and on the first READY the duration is reported and
         * the start offset is checked.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                case Player.STATE_IDLE:
                case Player.STATE_READY:
                    if (!playWhenReady && playRequested && callback != null) {
                        callback.onPaused();
                    } else {
                        if (callback != null) {
                            callback.onStateChanged(getState());
                        }
                        if (!reportedReady && exoPlayer != null && playbackState == Player.STATE_READY) {
                            long duration = exoPlayer.getDuration();
                            if (callback != null) {
                                callback.onDurationKnown(duration);
                            }
                            if (pendingSeek > 0) {
                                // A start too close to the end restarts from 0: a duration of
                                // 60000 with pendingSeek 58000 leaves 2000 <= 2300.
                                if (duration > 0 && duration - pendingSeek <= 2300) {
                                    exoPlayer.seekTo(0);
                                }
                                pendingSeek = 0;
                            }
                            reportedReady = true;
                        }
                    }
                    break;
                // ENDED only reports completion; the player is kept for the next play.
                case Player.STATE_ENDED:
                    if (callback != null) {
                        callback.onCompleted();
                    }
                    break;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        /**
         * Each processed seek reports the state again through getState.
         */
        @Override
        public void onSeekProcessed() {
            if (callback != null) {
                callback.onStateChanged(getState());
            }
        }
    }
}
