/*
 * Keeps a foreground media notification in step with the service's media session and turns taps on
 * its buttons into transport-control calls. A MediaControllerCompat, built from the service's
 * session token, feeds metadata and playback-state changes into buildNotification, which needs
 * both before it returns anything. startNotification registers the controller callback and this
 * receiver and puts the service in the foreground; stopNotification reverses that. The started
 * flag guards both against repeat calls. The pause, back-15 and stop buttons send broadcasts to
 * this receiver, while the play button starts the service with a command intent.
 */
package com.dradavan.app.streamer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.dradavan.app.R;
import com.dradavan.app.activity.DetailActivity;

public class MediaNotificationManager extends BroadcastReceiver {

    /**
     * notify, startForeground and cancel all use the same ID, so each update replaces the one
     * notification.
     */
    private static final int NOTIFICATION_ID = 412;
    /**
     * All pending intents share this request code; they stay distinct because their intents differ
     * by action or by target component.
     */
    private static final int REQUEST_CODE = 100;
    private static final String ACTION_PAUSE = "com.dradavan.app.pause";
    private static final String ACTION_PLAY = "com.dradavan.app.play";
    private static final String ACTION_BACK15 = "com.dradavan.app.back15";
    private static final String ACTION_STOP = "com.dradavan.app.stop";
    private static final String CHANNEL_ID = "com.dradavan.app.DAF_CHANNEL_ID";
    private final StreamerService service;
    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat controller;
    private MediaControllerCompat.TransportControls transportControls;
    private final NotificationManagerCompat compatNotificationManager;

    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;

    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;
    private final PendingIntent stopIntent;
    private final PendingIntent back15Intent;
    /**
     * True between a successful startNotification and the next stopNotification. It gates callback
     * registration in updateSessionToken, reposting on state changes and the ongoing flag.
     */
    private boolean started;

    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    // A destroyed session may come with a new token, and re-reading it rebinds the
                    // controller. A RemoteException is swallowed, which leaves the previous
                    // controller in place.
                    try {
                        updateSessionToken();
                    } catch (RemoteException e) {
                    }
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    // The field is stored first because buildNotification reads the field, not
                    // this argument.
                    MediaNotificationManager.this.metadata = metadata;
                    Notification notification = buildNotification();
                    if (null != notification) {
                        compatNotificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    // The state is stored even when not started, so a later build sees it;
                    // reposting happens only while started.
                    playbackState = state;
                    state.getState();
                    if (started) {
                        Notification notification = buildNotification();
                        if (null != notification) {
                            compatNotificationManager.notify(NOTIFICATION_ID, notification);
                        }
                    }
                }
            };

    public MediaNotificationManager(StreamerService service)
            throws RemoteException {
        this.service = service;

        // The token is read first because the controller and transport controls it creates are
        // used by every later call. If the service has no token yet, no controller is created.
        updateSessionToken();
        compatNotificationManager = NotificationManagerCompat.from(service);

        final String pkg = service.getPackageName();

        pauseIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Play goes through the service's command path as a CMD_PLAY start rather than a
        // broadcast, and StreamerService.onStartCommand handles it.
        playIntent = PendingIntent.getService(service, REQUEST_CODE,
                new Intent(service, StreamerService.class)
                        .setAction("com.dradavan.app.ACTION_CMD")
                        .putExtra("CMD_NAME", "CMD_PLAY"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        back15Intent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_BACK15).setPackage(pkg),
                PendingIntent.FLAG_UPDATE_CURRENT);
        stopIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Removes every notification this app is showing before this manager posts any.
        compatNotificationManager.cancelAll();

    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = service.getSessionToken();
        // Rebinds only when the token appears or changes: from null to non-null, or from non-null
        // to a different value, including null. The old callback is unregistered first, so a
        // replaced controller no longer reports here. The new controller gets the callback only if
        // the notification has already started.
        if (null == sessionToken && null != freshToken
                || null != sessionToken && !sessionToken.equals(freshToken)) {
            if (null != controller) {
                controller.unregisterCallback(controllerCallback);
            }
            sessionToken = freshToken;
            if (null != sessionToken) {
                controller = new MediaControllerCompat(service,sessionToken);
                transportControls = controller.getTransportControls();
                if (started) {
                    controller.registerCallback(controllerCallback);
                }
            }
        }
    }

    public void startNotification() {
        if (!started) {
            // Reads the current metadata and state directly because the callback is not registered
            // yet. If either is missing, no notification is built and nothing is registered, so a
            // later call such as refreshForeground can try again.
            metadata = controller.getMetadata();
            playbackState = controller.getPlaybackState();

            Notification notification = buildNotification();
            if (null != notification) {
                controller.registerCallback(controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_BACK15);
                filter.addAction(ACTION_STOP);
                // The receiver is registered only once a notification exists, which pairs it with
                // the unregister in stopNotification.
                service.registerReceiver(this, filter);

                service.startForeground(NOTIFICATION_ID, notification);
                started = true;
            }
        }
    }

    public void stopNotification() {
        if (started) {
            // started is cleared first, so state callbacks that arrive during teardown do not
            // repost the notification.
            started = false;
            controller.unregisterCallback(controllerCallback);
            try {
                compatNotificationManager.cancel(NOTIFICATION_ID);
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; catching it lets stopForeground still run.
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            service.stopForeground(true);
        }
    }

    /**
     * When already started, it reposts in the foreground with the latest data; otherwise it
     * attempts a full start.
     */
    public void refreshForeground() {
        if (started) {
            Notification notification = buildNotification();
            // The notification is null if the metadata or the state has been cleared.
            if (null != notification) {
                service.startForeground(NOTIFICATION_ID, notification);
            }
        }
        else {
            startNotification();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Each button maps to one transport control. ACTION_PLAY is in the filter, but the Play
        // button starts the service instead of broadcasting it. Back-15 goes to the session as the
        // custom action "custom_back15" with no extras.
        switch (action) {
            case ACTION_PAUSE: transportControls.pause(); break;
            case ACTION_PLAY: transportControls.play(); break;
            case ACTION_STOP:
                transportControls.stop();
                break;
            case ACTION_BACK15:
                // RW15 is sent as a custom action:
                transportControls.sendCustomAction(
                    "custom_back15",
                    null
                );
                break;
        }
    }

    private Notification buildNotification() {

        // Both fields are needed; when either is missing, callers skip posting.
        if (null == metadata || null == playbackState) return null;

        MediaDescriptionCompat desc = metadata.getDescription();

        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
            // Channels exist only on API 26 and later, and createChannel makes this one only if it
            // is absent.
            createChannel();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service,
                CHANNEL_ID);
        // Adds the buttons and sets a MediaStyle whose compact-view indexes refer to the order of
        // those buttons.
        addActions(notificationBuilder);

        notificationBuilder
                .setDeleteIntent(stopIntent)
                .setShowWhen(false)
                .setUsesChronometer(false)
                .setSmallIcon(R.drawable.ic_stat_ldy_logo_blue_white_back_1)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(createContentIntent(desc))
                .setContentTitle(desc.getTitle())
                .setContentText(desc.getSubtitle());

        if (null != controller && null != controller.getExtras()) {
            controller.getExtras().getString("com.dradavan.app.CAST_NAME");
        }

        // While started, ongoing follows the playing state, so a paused notification can be
        // dismissed. When not started, this calls stopForeground instead.
        updateOngoing(notificationBuilder);

        return notificationBuilder.build();
    }

    private void updateOngoing(NotificationCompat.Builder mBuilder) {
        if (null != playbackState  && started) {
            mBuilder.setOngoing(isPlayingState(playbackState.getState()));
        } else {
            service.stopForeground(true);
        }
    }

    /**
     * Returns 0 in every case. While playing it adds two actions, back-15 at index 0 and pause at
     * index 1, and the compact view shows both; otherwise it adds only play, at index 0.
     * playPauseButtonPosition is 1 exactly when back-15 was added.
     */
    private int addActions(final NotificationCompat.Builder notificationBuilder) {
        int playPauseButtonPosition = 0;
        PendingIntent playPauseIntent;
        int playPauseIcon;
        String playPauseText = "";

        if (isPlayingState(playbackState.getState())) {
            // add back 15 seconds:
            notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_rwd_white_24dp,
                    "<< 15", back15Intent));
            playPauseText = "Pause";
            playPauseIcon = R.drawable.ic_pause_white_24dp;
            playPauseIntent = pauseIntent;
            playPauseButtonPosition ++;
        } else {
            playPauseText = "Play";
            playPauseIcon = R.drawable.ic_play_arrow_white_24dp;
            playPauseIntent = playIntent;
        }

        notificationBuilder.addAction(
                new NotificationCompat.Action(playPauseIcon, playPauseText, playPauseIntent));

        MediaStyle mediaStyle = new MediaStyle();
        mediaStyle.setMediaSession(sessionToken);
        mediaStyle.setShowCancelButton(true);
        mediaStyle.setCancelButtonIntent(stopIntent);

        if (playPauseButtonPosition == 1) {
            mediaStyle.setShowActionsInCompactView(0, 1);
        }
        else {
            mediaStyle.setShowActionsInCompactView(0);
        }

        notificationBuilder.setStyle(mediaStyle);
        return 0;
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(service, DetailActivity.class);
        openUI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openUI.putExtra("isParent", false);
        // setFlags after addFlags leaves only FLAG_ACTIVITY_NEW_TASK set.
        openUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (null != description) {
            String mediaId = description.getMediaId();
            if (null != mediaId) {
                String [] parts = MediaIdHelper.splitMediaId(mediaId);
                // Example: the media ID "video/42" passes type "video" and id "42". An ID that
                // does not split into two parts adds neither extra.
                if (null != parts) {
                    openUI.putExtra("type", parts[0]);
                    openUI.putExtra("id", parts[1]);
                }
            }
        }
        // FLAG_CANCEL_CURRENT makes each build replace the previous content intent, so the extras
        // of the current item take effect.
        return PendingIntent.getActivity(service, REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Buffering and connecting count as playing, so while a stream loads the notification shows
     * Pause and stays ongoing.
     */
    public static boolean isPlayingState(int state) {
        return PlaybackStateCompat.STATE_PLAYING == state
                || PlaybackStateCompat.STATE_BUFFERING == state
                || PlaybackStateCompat.STATE_CONNECTING == state;
    }

    private void createChannel() {
        // The channel is created only when the lookup returns null, and later builds reuse it. Low
        // importance makes it post without sound.
        if (null == compatNotificationManager.getNotificationChannel(CHANNEL_ID)) {
            // API 26+ BUILD ONLY:
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID,
                            "Lakewood_Player",
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("The audio player for the Lakewood Daf Yomi app");
            compatNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

}
