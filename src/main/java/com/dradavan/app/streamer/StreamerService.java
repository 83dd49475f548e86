/*
 * Hosts the media session that the app and the system controls talk to. It wires the session to a
 * PlaybackManager that drives a LocalPlayback, and to a MediaNotificationManager for the
 * foreground notification. onCreate builds these in order: playback manager, session, published
 * token, session callback, then the notification manager, which reads that token. PlaybackManager
 * reports back through the callback methods here, which pass metadata and state to the session and
 * start or stop the service. Command intents carrying CMD_NAME reach onStartCommand from the
 * notification's play button and from onPlaybackStart.
 */
package com.dradavan.app.streamer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import androidx.core.content.ContextCompat;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.MediaSessionHolder;
import com.dradavan.app.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class StreamerService extends MediaBrowserServiceCompat
    implements PlaybackManager.PlaybackManagerCallback {

    private PlaybackManager playbackManager;
    private MediaNotificationManager notificationManager;
    private MediaSessionCompat mediaSession;

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        mediaSession.setMetadata(metadata);
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        mediaSession.setPlaybackState(state);
    }

    /**
     * When playback starts, the session becomes active and the service starts itself with CMD_FG,
     * so onStartCommand can move it into the foreground.
     */
    @Override
    public void onPlaybackStart() {
        mediaSession.setActive(true);

        Intent intent = new Intent(getApplicationContext(), StreamerService.class);
        intent.setAction("com.dradavan.app.ACTION_CMD");
        intent.putExtra("CMD_NAME", "CMD_FG");
        try {
            startService(intent);
        }
        // a plain start may be refused; fall back to the compat start:
        catch (IllegalStateException e) {
            // The compat call starts the service as a foreground service; CMD_FG then leads to
            // refreshForeground, which calls startForeground once a notification can be built.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public void onNotificationRequired() {
        notificationManager.startNotification();
    }

    /**
     * shutdown decides only whether the notification is also removed; in either case the
     * foreground status is dropped and the service asks to stop.
     */
    @Override
    public void onPlaybackStop(boolean shutdown) {
        mediaSession.setActive(false);
        if (shutdown) {
            notificationManager.stopNotification();
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public BrowserRoot onGetRoot(String packageName, int uid, Bundle hints) {
        // Every caller gets the same root, and onLoadChildren answers any parent ID with an empty
        // list, so browsing shows no items.
        return new BrowserRoot("empty_root_id", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if (TextUtils.equals("empty_root_id", parentId)) {
            // nothing to see/do here
        }
        result.sendResult(mediaItems);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        // setup our pluggable streamer:
        LkwdDatabase db = LkwdDatabase.getInstance(this);
        LocalPlayback playback = new LocalPlayback(context);
        playbackManager = new PlaybackManager(context, db, this, getResources(), playback);
        mediaSession = new MediaSessionCompat(context, "LkwdDafYomi");
        MediaSessionHolder.setSession(mediaSession);
        // Publishing the token here lets MediaNotificationManager, created below, build its
        // controller from it.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(playbackManager.getSessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        playbackManager.updatePlaybackState(null);

        // Allow a user to return to the main activity by tapping the notification:
        Intent intent = new Intent(context, MainActivity.class);
        // Controllers that use the session activity open MainActivity through this intent.
        PendingIntent pi = PendingIntent.getActivity(context, 99 /* request code */,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(pi);

        try {
            // Built last because its constructor reads the session token; a RemoteException there
            // makes service creation fail with IllegalStateException.
            notificationManager = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }
    }

    @Override
    public void onDestroy() {
        // Playback is paused while the session is still valid; then the shared holder drops the
        // session and it is released.
        playbackManager.pause(null, false, false);
        MediaSessionHolder.clearSession(mediaSession);
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            String command = intent.getStringExtra("CMD_NAME");
            // Only the ACTION_CMD action carries commands, and unknown CMD_NAME values are
            // ignored. CMD_FG is skipped if the notification manager does not exist yet. Any other
            // intent is passed on as a media button event.
            if ("com.dradavan.app.ACTION_CMD".equals(action)) {
                if ("CMD_PAUSE".equals(command)) {
                    playbackManager.pause(null, false, false);
                }
                else if ("CMD_PLAY".equals(command)) {
                    playbackManager.play();
                }
                else if ("CMD_FG".equals(command) && notificationManager != null) {
                    notificationManager.refreshForeground();
                }
            }
            else {
                // Try to handle the intent as a media button event
                MediaButtonReceiver.handleIntent(mediaSession, intent);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the redelivered
        // intent can be null, which the check above allows.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service.
        stopSelf();
    }

}
