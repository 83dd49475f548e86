/*
 * Plays one item at a time through a MediaPlayer, preferring a local Uri and falling back to a
 * URL, and drives it with a small internal state machine (stopped, connecting, playing, paused,
 * waiting for data). play releases any previous player, requests audio focus, prepares
 * asynchronously and enters connecting. onPrepared then seeks to the saved position and starts
 * playback, unless a focus loss has paused it in the meantime. Focus callbacks pause and resume,
 * info callbacks toggle the buffering state, and each transition is reported to the
 * PlaybackCallback as a PlaybackStateCompat value through getState. Every MediaPlayer callback
 * ignores events from any player other than the current one, so late events from a released player
 * have no effect.
 */
package com.dradavan.app.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.util.PlaybackSpeedHelper;

import java.io.IOException;

/**
 * A class that implements local media playback using the Android framework's
 * {@link MediaPlayer}.
 */
public class UriPlayback extends PlayerBackend implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, AudioFocusHelper.AudioFocusCallback,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private final Context context;
    private MediaPlayer player;
    private final Playback.PlaybackCallback listener;
    private final AudioFocusHelper audioFocus;
    private final PreferencesStore settings;

    /**
     * Media playback states.
     */
    private static final int STATE_STOPPED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_WAIT_DATA = 5;

    /** Current internal playback state (one of the STATE_* values above) */
    private int state = STATE_STOPPED;
    /**
     * Position in ms to seek to once the player is prepared; getPosition returns it while
     * connecting. It is stored as int milliseconds, so values are only meaningful up to
     * Integer.MAX_VALUE (about 24.8 days).
     */
    private int savedPosition;
    /**
     * True while this object is registered for preference changes; the flag ensures releasePlayer
     * unregisters only once.
     */
    private boolean listening;
    /**
     * True once the current player has called onPrepared; a player still preparing can't be paused
     * or started.
     */
    private boolean prepared;

    /**
     * Reads the preference store and builds the focus helper but creates no MediaPlayer; play does
     * that.
     */
    public UriPlayback(Context context, Playback.PlaybackCallback listener) {
        this.context = context;
        this.listener = listener;
        this.settings = PreferencesStore.getInstance(context);
        this.audioFocus = new AudioFocusHelper(context, this);
    }


    /**
     * Releases {@link MediaPlayer}.
     */
    private void releasePlayer() {
        // The preference listener is dropped together with the player; onPrepared registers it
        // again for the next player.
        if (listening) {
            settings.unregisterListener(this);
            listening = false;
        }
        if (player != null) {
            // stop() is skipped while the player is still being prepared.
            try {
                // MediaPlayer can throw IllegalStateException from isPlaying or stop in some
                // states. The exception is swallowed so that release always runs.
                if (state != STATE_CONNECTING && player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
            }
            player.release();
            // A null player is what getState checks to report STOPPED, whatever the state field
            // holds.
            player = null;
        }
    }

    /**
     * Acts only on API 23 and above, and only in states reached after onPrepared. A failure is not
     * rethrown; it is logged to Firebase Analytics as an internal_err event carrying the state and
     * ratio.
     */
    private void applyPlaybackSpeed() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return;
        final float ratio = settings.getPlaybackSpeedRatio();
        if (state == STATE_PAUSED || state == STATE_PLAYING || state == STATE_WAIT_DATA) {
            try {
                PlaybackSpeedHelper.setPlaybackSpeed(player, ratio);
            } catch (IllegalStateException e) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "0x0000000009");
                bundle.putString("slot1", Integer.toString(state));
                bundle.putString("slot2", Float.toString(ratio));
                FirebaseAnalytics.getInstance(settings.getContext()).logEvent("internal_err", bundle);
            } catch (IllegalArgumentException e) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "0x0000000011");
                bundle.putString("slot1", Integer.toString(state));
                bundle.putString("slot2", Float.toString(ratio));
                FirebaseAnalytics.getInstance(settings.getContext()).logEvent("internal_err", bundle);
            }
        }
    }

    @Override
    public void onFocusGained() {
        // Only a paused player is resumed; every other state is left unchanged. One paused while
        // still preparing goes back to connecting, and onPrepared starts it.
        if (state == STATE_PAUSED && player != null) {
            // Play MediaPlayer.
            state = prepared ? STATE_PLAYING : STATE_CONNECTING;
            if (listener != null) {
                listener.onStateChanged(getState());
            }
            if (prepared) {
                player.start();
                applyPlaybackSpeed();
            }
        }
    }

    @Override
    public void onFocusLost(boolean transientLoss, boolean canDuck) {
        // A transient loss pauses locally and can be undone by onFocusGained. A permanent loss
        // leaves the player untouched here and asks the listener to pause. canDuck is ignored.
        if (transientLoss) {
            // Pausing while still connecting sets STATE_PAUSED, so onPrepared later seeks without
            // starting playback.
            if (player!=null && (state==STATE_PLAYING || state==STATE_CONNECTING)) {
                // Pause MediaPlayer.
                state = STATE_PAUSED;
                if (listener != null) {
                    listener.onStateChanged(getState());
                }
                if (prepared) player.pause();
            }
        } else {
            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    /**
     * Returns -1 when stopped. While connecting, or when no player exists, it returns the pending
     * saved position; otherwise it returns the player's live position in ms. Example: after
     * play(..., 10000) and before onPrepared, it returns 8000.
     */
    @Override
    public long getPosition() {
        long currPos = 0;
        switch (this.state) {
            case STATE_STOPPED:
                return -1;
            case STATE_CONNECTING:
                currPos = savedPosition;
                break;
            case STATE_PLAYING:
            case STATE_PAUSED:
            case STATE_WAIT_DATA:
                if (player!=null) {
                    Log.e("BBB", this.state + " seek? " + player.getCurrentPosition());
                    currPos = player.getCurrentPosition();
                } else {
                    currPos = savedPosition;
                }
        }
        return currPos;
    }

    /**
     * No player maps to STOPPED. Connecting and waiting for data both map to BUFFERING, and
     * playing and paused both map to PLAYING.
     */
    @Override
    public int getState() {
        int s = PlaybackStateCompat.STATE_NONE;
        if (player == null) {
            return PlaybackStateCompat.STATE_STOPPED;
        } else {
            switch (this.state) {
                case STATE_STOPPED:
                    s = PlaybackStateCompat.STATE_STOPPED;
                    break;
                case STATE_CONNECTING:
                    s = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case STATE_PLAYING:
                case STATE_PAUSED:
                    s = PlaybackStateCompat.STATE_PLAYING;
                    break;
                case STATE_WAIT_DATA:
                    s = PlaybackStateCompat.STATE_BUFFERING;
                    break;
            }
        }
        return s;
    }

    /**
     * True in every state except stopped, so a paused or still-connecting item counts as playing.
     */
    @Override
    public boolean isPlaying() {
        switch (this.state) {
            case STATE_CONNECTING:
            case STATE_PLAYING:
            case STATE_PAUSED:
            case STATE_WAIT_DATA:
                return true;
        }
        return false;
    }


    /**
     * Returns false when neither the Uri nor the URL could be set as the data source. Otherwise it
     * starts asynchronous preparation and returns true before the player is ready.
     */
    @Override
    public boolean play(Uri source, String url, long seekTo) {
        // Releasing the previous player first means its pending callbacks fail the player identity
        // checks.
        this.releasePlayer();

        audioFocus.requestFocus();

        player = new MediaPlayer();
        // Reset for the new player; only onPrepared sets it back to true.
        prepared = false;
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnInfoListener(this);
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        boolean sourceFailed = false;
        // If the Uri fails with IOException, play falls back to the URL when one was given; with
        // no URL it gives up.
        if (source != null) {
            try {
                player.setDataSource(context, source);
            } catch (IOException e) {
                if (url == null) return false;
                sourceFailed = true;
            }
        }
        // On the URL path, a malformed URL or an IO failure reports an error to the listener and
        // aborts. An IllegalStateException resets the player and retries once, ignoring a second
        // failure.
        if (source == null || sourceFailed) {
            try {
                player.setDataSource(url);
            } catch (IllegalArgumentException e) {
                if (listener != null) {
                    String message = "Unknown Error";
                    listener.onError(message);
                }
                return false;
            } catch (IllegalStateException e) {
                player.reset();
                try {
                    player.setDataSource(url);
                } catch (IllegalArgumentException | IllegalStateException | IOException e2) {
                }
            } catch (IOException e) {
                if (listener != null) {
                    String message = "Connection Error";
                    listener.onError(message);
                }
                return false;
            }
        }
        // Use the media volume stream.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Full volume.
        player.setVolume(1.0f, 1.0f);
        player.prepareAsync();
        // Start two seconds before the requested position
        if (seekTo - 2000 > 0) savedPosition = (int) (seekTo - 2000);
        else savedPosition = 0;
        // Examples for the offset above: seekTo 10000 stores 8000, and seekTo 1500 stores 0.
        // onPrepared starts playback only from this connecting state or from paused.
        this.state = STATE_CONNECTING;

        if (listener != null) {
            listener.onStateChanged(getState());
        }
        return true;
    }

    /**
     * Before preparation, or when stopped, the position is only stored for onPrepared; after
     * preparation it goes straight to the player. The long is cast to int before the clamp.
     */
    @Override
    public void seek(long position) {
        // Negative positions are clamped to zero.
        int sPos = (int)position;
        if (sPos < 0) {
            sPos = 0;
        }
        if (state == STATE_CONNECTING || state == STATE_STOPPED) {
            savedPosition = sPos;
        } else if (state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_WAIT_DATA) {
            if (player != null) {
                player.seekTo(sPos);
            }
        }
        if (listener != null) {
            listener.onStateChanged(getState());
        }
    }

    /**
     * Gives up audio focus, then releases the player; after that, getState reports STOPPED because
     * player is null.
     */
    @Override
    public void stop() {
        audioFocus.abandonFocus();
        releasePlayer();
        state = STATE_STOPPED;
        if (listener != null) {
            listener.onStateChanged(getState());
        }
    }

    /**
     * Only forwards the event to the listener; the internal state stays as it was.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The media player finished playing the current song.
        if (player != mediaPlayer) return;
        if (listener!=null) {
            listener.onCompleted();
        }
    }

    /**
     * Every what code is reported as "Media Playback Error (what)". Returning false makes
     * MediaPlayer go on to call onCompletion, so the listener receives both onError and
     * onCompleted.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true for a stale player marks the error as handled, so no onCompletion follows
        // from it.
        if (player != mediaPlayer) return true;
        if (listener != null) {
            String what_to_string;
            //noinspection SwitchStatementWithTooFewBranches
            switch (what) {
                default:
                    what_to_string = "Media Playback Error (" + what + ")";
            }
            listener.onError(what_to_string);
        }
        return false; // true indicated we handled the error
    }

    /**
     * Buffering start moves playing to waiting for data, and buffering end moves it back; other
     * info codes are ignored. Buffering end notifies the listener even when no transition
     * happened.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer != player) return true;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (state == STATE_PLAYING) {
                    state = STATE_WAIT_DATA;
                    if (listener != null) {
                        listener.onStateChanged(getState());
                    }
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (state == STATE_WAIT_DATA) {
                    // Resume playing...
                    state = STATE_PLAYING;
                    if (listener != null) {
                        listener.onStateChanged(getState());
                    }
                }
                if (listener != null) {
                    listener.onStateChanged(getState());
                }
                break;
            default:
                return false;
        }
        return false; // true indicated we handled the event
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Acts only for the current player while still connecting. If it was paused meanwhile, the
        // player is positioned but not started, and onFocusGained starts it and sets its speed.
        if (player != mediaPlayer) return;
        prepared = true;
        // The Media Player is ready: start playing.
        if (state != STATE_CONNECTING && state != STATE_PAUSED) {
            return;
        }
        long duration = mediaPlayer.getDuration();
        // Near the end, the saved position is dropped. With a duration of 60000, a saved 58000
        // leaves 2000 <= 2300, so playback starts from 0.
        if (duration>0 && duration - savedPosition <= 2300) {
            savedPosition = 0;
        }
        // Seek and start playing back
        if (savedPosition > 0) {
            mediaPlayer.seekTo(savedPosition);
        }
        // Cleared once consumed, so a later read of the connecting position starts from zero.
        savedPosition = 0;
        if (state == STATE_CONNECTING) state = STATE_PLAYING;
        // Runs only once state is PLAYING: a speed set on a prepared player that is not started
        // would start it. The listener is registered under the same API 23 guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (state == STATE_PLAYING) applyPlaybackSpeed();
            // Registration happens only here, after preparation, and releasePlayer removes it.
            settings.registerListener(this);
            listening = true;
        }
        if (state == STATE_PLAYING) mediaPlayer.start();
        if (listener != null) {
            listener.onStateChanged(getState());
        }
        if (listener != null) {
            // Reports the player's duration in ms once per preparation, after the state change.
            listener.onDurationKnown(player.getDuration());
        }
    }

    /**
     * Only the pbspeed key triggers a speed update; applyPlaybackSpeed itself skips states before
     * preparation.
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        if ("pbspeed".equals(key)) {
            applyPlaybackSpeed();
        }
    }
}
