/*
 * Changes a MediaPlayer's speed on API 23 and later by reading its current PlaybackParams, setting
 * only the speed and writing them back.
 */
package com.dradavan.app.util;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
public class PlaybackSpeedHelper {

    public static void setPlaybackSpeed(MediaPlayer player, float speed) {
        PlaybackParams params = player.getPlaybackParams();
        params.setSpeed(speed);
        player.setPlaybackParams(params);
    }
}
