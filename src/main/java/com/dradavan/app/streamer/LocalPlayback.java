/*
 * Chooses a PlayerBackend for a StreamItem and drives it, preferring a finished download over the
 * network URL. During playback it holds a Wi-Fi lock and listens for the audio-becoming-noisy
 * broadcast. play registers the noisy receiver, works out the resume position, swaps the backend
 * through createPlayback and acquires the lock; stop undoes the receiver and the lock and stops
 * the backend. The callback given to setListener is passed to each backend when it is created, so
 * it should be set before play. Position, state and seeks go to the current backend, with defaults
 * when there is none yet.
 */
package com.dradavan.app.streamer;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.dradavan.app.helper.DownloadHelper;

public class LocalPlayback implements Playback {

    private final Context context;
    private final WifiManager.WifiLock wifiLock;
    private final DownloadManager downloadManager;
    private PlaybackCallback callback;
    private PlayerBackend playback;

    /**
     * Tracks whether audioNoisyReceiver is registered, so register and unregister each run only
     * once per cycle; unregistering a receiver that is not registered throws.
     */
    private boolean registered;
    private final IntentFilter audioNoisyFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final BroadcastReceiver audioNoisyReceiver =
        new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    // Pause the playback
                    if (isPlaying() && null != callback) {
                        callback.onBecomingNoisy();
                    }
                }
            }
        };

    /**
     * Key of the item last passed to play, used to tell a new item from a repeat of the current
     * one.
     */
    private String currentMediaId;

    public LocalPlayback(Context context) {
        this.context = context;
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A full-mode Wi-Fi lock keeps the radio awake while streaming; it is acquired at the end
        // of play and released in stop.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "LkwdDafYomi");
        downloadManager =
                (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void registerAudioNoisyReceiver() {
        if (!registered) {
            context.registerReceiver(audioNoisyReceiver, audioNoisyFilter);
            registered = true;
        }
    }


    /**
     * Keeps the current backend if it is already of the requested kind; otherwise it stops the old
     * one and replaces it. 1 selects UrlPlayback, 2 selects UriPlayback, and any other value
     * throws IllegalArgumentException. Each new backend gets the callback held at that moment.
     */
    private void createPlayback(int playbackClass) {
        PlayerBackend newPlayback = null;
        switch (playbackClass) {
            case 1 : {
                if (playback instanceof UrlPlayback) return;
                else {
                    if (playback != null) playback.stop();
                    newPlayback = new UrlPlayback(context, callback);
                    break;
                }
            }
            case 2 : {
                if (playback instanceof UriPlayback) return;
                else {
                    if (playback != null) playback.stop();
                    newPlayback = new UriPlayback(context, callback);
                    break;
                }
            }
            default: throw new IllegalArgumentException();
        }
        playback = newPlayback;
    }

    @Override
    public boolean isPrepared() {
        return true;
    }

    @Override
    public void play(StreamItem item) {
        if (null == item) return;
        boolean mediaHasChanged = false;
        boolean jellyBeanOrGreater = android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.JELLY_BEAN;

        // start this ol' "NOISY" business:
        registerAudioNoisyReceiver();

        String mediaId = item.getKey();
        // TextUtils.equals treats two nulls as equal, so a key-less item that follows another
        // key-less item counts as unchanged.
        mediaHasChanged = (!TextUtils.equals(mediaId, currentMediaId));
        if (mediaHasChanged) {
            currentMediaId = mediaId;
        }

        // respect the resume point:
        long resumePosition = item.getStartPosition();
        if (resumePosition < 0) resumePosition = 0;
        long duration = item.getDuration();
        // ...but if within the last second of the track, start from the beginning:
        if (duration > 0 && duration - resumePosition <= 1000) {
            resumePosition = 0;
        }

        // Calling play again for the item already playing does nothing. The same item when paused
        // or stopped falls through and is restarted at the resume position.
        if (!mediaHasChanged && null != playback) {
            boolean playing = playback.isPlaying();
            if (playing) return;
        }

        String url = item.getUrl();
        if (null != url) {
            // Spaces in the URL are percent-encoded as %20 before the URL reaches a backend.
            url = url.replaceAll(" ", "%20");
        }

        Uri downloadUri = DownloadHelper.getDownloadedUri(downloadManager, item.getDownloadId());

        // decide the playback:
        if (jellyBeanOrGreater) {
            // On newer versions a downloaded file is tried first through UriPlayback; if its play
            // returns false, the URL backend is created and the stream is used instead. Older
            // versions always use UriPlayback and pass it both the file URI and the URL.
            if (null != downloadUri) {
                createPlayback(2);
                if (!playback.play(downloadUri, null, resumePosition)) {
                    createPlayback(1);
                    playback.play(null, url, resumePosition);
                }
            }
            else {
                createPlayback(1);
                playback.play(null, url, resumePosition);
            }
        }
        else {
            createPlayback(2);
            playback.play(downloadUri, url, resumePosition);
        }
        if (!wifiLock.isHeld()) wifiLock.acquire();
    }

    private void unregisterAudioNoisyReceiver() {
        if (registered) {
            context.unregisterReceiver(audioNoisyReceiver);
            registered = false;
        }
    }

    @Override
    public void rewind() {
        // The position is cast to int milliseconds, and a negative position (-1 when there is no
        // backend) skips the seek. Example: at 10000, rewind seeks to 0 rather than -5000.
        int streamPos = (int)getPosition();
        if (streamPos >= 0) {
            streamPos -= 15000;
            seekTo(streamPos < 0 ? 0 : streamPos);
        }
    }

    @Override
    public void fastForward() {
        int streamPos = (int)getPosition();
        if (streamPos >= 0) {
            // Moves 15000 ms ahead, e.g. 10000 becomes 25000, and passes that position to the
            // backend unchanged.
            streamPos += 15000;
            seekTo(streamPos < 0 ? 0 : streamPos);
        }
    }

    @Override
    public void setListener(PlaybackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void seekTo(long newPosition) {
        if (null != playback) playback.seek(newPosition);
    }

    @Override
    public void stop(boolean notifyListeners) {
        // Undoes play's setup in turn: the noisy receiver, then the Wi-Fi lock, then the backend.
        unregisterAudioNoisyReceiver();
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (null != playback) playback.stop();
    }

    @Override
    public long getPosition() {
        return null != playback ? playback.getPosition() : -1;
    }

    @Override
    public boolean isPlaying() {
        return null != playback ? playback.isPlaying() : false;
    }

    @Override
    public int getState() {
        return null != playback ?playback.getState() : PlaybackStateCompat.STATE_NONE;
    }
}
