/*
 * Requests and gives up audio focus for media playback, and turns the platform's focus-change
 * codes into calls on an AudioFocusCallback. On API 26 and later, requestFocus builds an
 * AudioFocusRequest and keeps it. abandonFocus later hands that same request back, so on those
 * versions it depends on an earlier requestFocus. Older versions use the listener-based calls,
 * with this object as the listener.
 */
package com.dradavan.app.streamer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.media.AudioAttributesCompat;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusCallback callback;
    private AudioFocusRequest audioFocusRequest;

    public interface AudioFocusCallback {

        void onFocusGained();

        /**
         * transientLoss is true when focus is expected to come back; canDuck is true only for a
         * transient loss where playback may go on at a lower volume.
         */
        void onFocusLost(boolean transientLoss, boolean canDuck);

    }

    public AudioFocusHelper(Context context, AudioFocusCallback callback) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    public boolean abandonFocus() {
        int response;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            response = audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
        else {
            response = audioManager.abandonAudioFocus(this);
        }
        // Both paths report success only when the platform returns AUDIOFOCUS_REQUEST_GRANTED.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == response;
    }

    public boolean requestFocus() {
        int response;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributesCompat.Builder builder = new AudioAttributesCompat.Builder();
            builder.setUsage(AudioAttributesCompat.USAGE_MEDIA);
            builder.setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH);
            AudioAttributesCompat attrs = builder.build();
            // setWillPauseWhenDucked(true) makes the system deliver duck losses to this listener
            // instead of lowering the volume itself. Refusing delayed gain means the request is
            // either granted or failed, never delayed.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes((AudioAttributes) attrs.unwrap())
                    .setWillPauseWhenDucked(true)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            response = audioManager.requestAudioFocus(audioFocusRequest);
        }
        else {
            response = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == response;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Without a callback, focus changes are dropped. Codes other than the four handled below,
        // such as the transient gain variants, fall through the switch without any call.
        if (null == callback) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLost(true, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                callback.onFocusLost(true, false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                callback.onFocusLost(false, false);
                break;
        }
    }
}
