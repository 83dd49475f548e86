package com.dradavan.app.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.media.session.PlaybackStateCompat;

import com.dradavan.app.PreferencesStore;
import com.dradavan.app.streamer.http.HttpSourceFactory;

import d.a.a.b.g1.s;
import d.a.a.b.g1.z;
import d.a.a.b.j1.e0;
import d.a.a.b.l0;
import d.a.a.b.n0;
import d.a.a.b.w0;
import d.a.a.b.x;
import d.a.a.b.x0;
import d.a.a.b.y;

/**
 * Playback backend using ExoPlayer, used to stream URLs
 */

public class UrlPlayback extends PlayerBackend implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Context context;
    private w0 exoPlayer;
    private final PreferencesStore settings;
    private final PowerManager.WakeLock wakeLock;
    private final PlayerEventListener eventListener = new PlayerEventListener();
    /**
     * Set once play has handed over a source and cleared by releaseResources. onPaused is reported
     * only while it is set.
     */
    private boolean playRequested;
    /**
     * With no player, this separates released (STATE_STOPPED) from never started (STATE_NONE).
     */
    private boolean stopped = false;
    private boolean listening;
    private Playback.PlaybackCallback callback;
    /**
     * Makes the duration report and the pending-start check run once per play call.
     */
    private boolean reportedReady;
    /**
     * Requested start minus 2000 ms, kept until the first ready state for the end-of-media check.
     * 0 means nothing to check.
     */
    private long pendingSeek;

    public UrlPlayback(Context context, Playback.PlaybackCallback callback) {
        this.context = context;
        this.callback = callback;
        this.settings = PreferencesStore.getInstance(context);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The isHeld checks around acquire and release keep this to a single acquisition.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleAudio:Streamer");
    }

    /**
     * Releases resources used for playback. This includes the preference
     * listener, the wake lock and possibly the player.
     *
     * @param releasePlayer Indicates whether the player should also be released or not
     */
    private void releaseResources(boolean releasePlayer) {
        // With releasePlayer false, the player object is kept and reused by the next play call.
        playRequested = false;
        if (listening) {
            settings.unregisterListener(this);
            listening = false;
        }

        if (releasePlayer && exoPlayer != null) {
            exoPlayer.R();
            exoPlayer.S(eventListener);
            exoPlayer = null;
            stopped = true;
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void updateSpeed() {
        if (exoPlayer == null) return;
        final float speed = settings.getPlaybackSpeedRatio();
        l0 speedParam = new l0(speed);
        exoPlayer.X(speedParam);
    }

    @Override
    public long getPosition() {
        // Returns -1 when no player exists.
        return exoPlayer != null ? exoPlayer.k() : -1;
    }

    @Override
    public int getState() {
        if (exoPlayer == null) {
            return stopped ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_NONE;
        } else {
            switch (exoPlayer.d()) {
                case 1: // idle
                    return PlaybackStateCompat.STATE_PAUSED;
                case 2: // buffering
                    return PlaybackStateCompat.STATE_BUFFERING;
                case 3: // ready
                    return exoPlayer.e() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                case 4: // ended
                    return PlaybackStateCompat.STATE_PAUSED;
                default:
                    return PlaybackStateCompat.STATE_NONE;
            }
        }
    }

    @Override
    public boolean isPlaying() {
        if (exoPlayer == null || !exoPlayer.e()) {
            return false;
        }
        int playbackState = exoPlayer.d();
        // not idle and not ended
        return playbackState != 1 && playbackState != 4;
    }

    @Override
    public boolean play(Uri source, String url, long seekTo) {
        // Only URLs are accepted. A non-null source throws instead of being ignored.
        if (source != null) {
            throw new IllegalArgumentException("M92454491.1,3");
        }

        releaseResources(false); // release everything except the player

        // Get the media source.
        reportedReady = false;

        // The player is created once and reused across play calls until stop.
        if (exoPlayer == null) {
            exoPlayer = y.a(context);
            // Set up the ExoPlayer event listener.
            exoPlayer.K(eventListener);
            d.a.a.b.a1.i.b_2 attributesBuilder = new d.a.a.b.a1.i.b_2();
            attributesBuilder.b(1);
            attributesBuilder.c(1);
            d.a.a.b.a1.i audioAttributes = attributesBuilder.a();
            exoPlayer.V(audioAttributes, true);
        }

        HttpSourceFactory heh = new HttpSourceFactory(
                e0.P(context, "ExampleAudioAndroid"),
                null,
                8 * 1000,
                8 * 1000,
                true);
        d.a.a.b.d1.g extractorsFactory = () -> new d.a.a.b.d1.d_2[]{
                new d.a.a.b.d1.p.j(0), new d.a.a.b.d1.o.e_2(0),
                new d.a.a.b.d1.q.b_2(),
                new d.a.a.b.d1.p.g(0)
        };
        s.a factory = new s.a(heh, extractorsFactory);
        // A null url returns false after the resources above were already released.
        if (url == null) return false;
        s mediaSource = factory.a(Uri.parse(url));

        // Example: seekTo 65000 gives 63000, and 1500 gives 0.
        pendingSeek = Math.max(seekTo - 2000, 0);
        // Start two seconds before the requested position
        if (pendingSeek > 0) {
            exoPlayer.P(mediaSource);
            exoPlayer.n(pendingSeek);
        } else {
            exoPlayer.P(mediaSource);
        }

        exoPlayer.W(true);
        playRequested = true;

        // Same API 23 guard as UriPlayback, but speed is applied right away rather than after
        // readiness.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            updateSpeed();
            settings.registerListener(this);
            listening = true;
        }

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
            exoPlayer.n(position);
        }
    }

    @Override
    public void stop() {
        // Also sets stopped, so getState then reports STATE_STOPPED.
        releaseResources(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pbspeed".equals(key)) {
            updateSpeed();
        }
    }

    // Implementation of the ExoPlayer event listener
    private final class PlayerEventListener implements n0.a {

        @Override
        public void c(l0 playbackParameters) {
        }

        @Override
        public void o(x error) {
            String what;
            switch (error.c) {
                case 0:
                    what = error.f().getMessage();
                    break;
                case 1:
                    what = error.e().getMessage();
                    break;
                case 2:
                    what = error.g().getMessage();
                    break;
                default:
                    what = "Unknown: " + error;
            }
            if (callback != null) {
                callback.onError("ExoPlayer error " + what);
            }
        }

        @Override
        public void n(x0 timeline, Object manifest, int reason) {
        }

        @Override
        public void F(z trackGroups, d.a.a.b.i1.h trackSelections) {
        }

        @Override
        public void f(boolean isEnabled) {
        }

        @Override
        public void e(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case 2: // buffering
                case 1: // idle
                case 3: // ready
                    // When playWhenReady is off after play was requested, only onPaused is sent,
                    // not onStateChanged.
                    if (!playWhenReady && playRequested && callback != null) {
                        callback.onPaused();
                    } else {
                        if (callback != null) {
                            callback.onStateChanged(getState());
                        }
                        // First ready state after play. The duration is reported, and a
                        // pendingSeek within 2300 ms of the end falls back to 0, as in
                        // UriPlayback.onPrepared. Example: duration 60000 and pendingSeek 58000
                        // leave 2000.
                        if (!reportedReady && exoPlayer != null && playbackState == 3) {
                            long duration = exoPlayer.N();
                            if (callback != null) {
                                callback.onDurationKnown(duration);
                            }
                            if (pendingSeek > 0) {
                                if (duration > 0 && duration - pendingSeek <= 2300) {
                                    exoPlayer.n(0);
                                }
                                // Cleared so the check runs only once. A manual seek clears it
                                // earlier.
                                pendingSeek = 0;
                            }
                            reportedReady = true;
                        }
                    }
                    break;
                case 4: // ended
                    if (callback != null) {
                        callback.onCompleted();
                    }
                    break;
            }
        }

        @Override
        public void g(int repeatMode) {
        }

        @Override
        public void r() {
            if (callback != null) {
                callback.onStateChanged(getState());
            }
        }
    }
}
