/*
 * Connects a Playback player to a media session. Session commands come in through SessionCallback
 * and end in play or pause. Player events come back through the PlaybackCallback methods, and the
 * resulting state and metadata go out to the PlaybackManagerCallback. currentItem is the shared
 * state: LoadItemTask can restore it at construction, and a play request made while that load runs
 * waits in pendingPlay until onItemLoaded. While playing or buffering, ProgressHandler ticks about
 * once a second and periodically stores the position through PositionUpdateTask.
 */
package com.dradavan.app.streamer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.loaders.PositionUpdateTask;

import java.lang.ref.WeakReference;

public class PlaybackManager implements Playback.PlaybackCallback {
    private final Context context;
    private final LkwdDatabase database;
    /**
     * Settings store; it supplies the last played link path at startup and the playback speed, and
     * play() writes the link path back to it.
     */
    private PreferencesStore storage;
    /**
     * Non-null only while the startup restore is running; onItemLoaded uses it to tell whether a
     * result is still expected.
     */
    private LoadItemTask loadTask;
    /**
     * Set when play() is called before the restored item has loaded; it makes updatePlaybackState
     * report STATE_CONNECTING.
     */
    private boolean pendingPlay;
    private StreamItem currentItem;

    private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
    private final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

    private PlaybackManagerCallback callback;
    private SessionCallback sessionCallback;
    private Playback player;

    /**
     * Guards against posting a second tick loop; only startProgressUpdates sets it and only
     * stopProgressUpdates clears it.
     */
    private boolean progressScheduled;
    /**
     * Position at the last periodic save, reset to 0 whenever updates start or stop.
     */
    private long lastSavedPosition;

    private final ProgressHandler handler = new ProgressHandler(this);

    public PlaybackManager(Context ctx, LkwdDatabase database, PlaybackManagerCallback callback, Resources res, Playback player) {
        // Keeps the application context, so the manager holds no reference to a shorter-lived
        // context.
        context = ctx.getApplicationContext();
        this.database = database;

        storage = PreferencesStore.getInstance(ctx);
        // Restores the item played last; splitMediaId must yield exactly type and id, or
        // LoadItemTask returns null.
        String mediaId = storage.getLinkPath();
        if (mediaId != null) {
            loadTask = new LoadItemTask(this, database);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MediaIdHelper.splitMediaId(mediaId));
        }

        this.callback = callback;
        this.player = player;
        player.setListener(this);

        this.sessionCallback = new SessionCallback();
    }

    // Offers pause while playing and play otherwise, plus skip, play/pause and play-from-id
    private long getAvailableActions() {
        return (player.isPlaying() ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY)
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
    }

    /**
     * Static and holding the manager only weakly, so queued messages do not keep a discarded
     * manager alive.
     */
    private static class ProgressHandler extends Handler {
        private final WeakReference<PlaybackManager> owner;

        private ProgressHandler(PlaybackManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message code 3 is the progress tick, posted by startProgressUpdates and removed by
            // stopProgressUpdates.
            if (msg.what == 3) {
                PlaybackManager thiz = owner.get();
                if (thiz == null)
                    return;

                int delay = 1000;
                // At speeds above 1.0 the tick interval shrinks: speed 2.0 gives 500 ms. At 1.0 or
                // below it stays 1000 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    float speed = thiz.storage.getPlaybackSpeedRatio();
                    if (speed > 1.0f)
                        delay = (int) (1000 / speed);
                }

                long position = thiz.getCurrentPosition();
                // A negative position means nothing is playing, so no next tick is posted.
                if (position >= 0) {
                    // Aligns the next tick to the next whole interval of playback position: at
                    // position 2350 with delay 1000 the wait is 650 ms.
                    sendEmptyMessageDelayed(3, delay - position % delay);

                    // Stores progress after each 30 s of advance since the last save. Because the
                    // baseline starts at 0, resuming at 120000 saves on the first tick.
                    if (position - thiz.lastSavedPosition >= 30000L) {
                        thiz.saveProgress(false);
                        thiz.lastSavedPosition = position;
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread after the restore query. A null result keeps whatever currentItem
     * already is. A queued play request is carried out; otherwise only the metadata is published.
     */
    private void onItemLoaded(StreamItem item) {
        if (loadTask != null) {
            if (item != null)
                currentItem = item;

            loadTask = null;

            if (pendingPlay) {
                pendingPlay = false;
                play();
            }
            else {
                updateMetadata();
            }
        }
    }

    /**
     * With complete true the stored position is 0. Nothing is stored while the duration is unknown
     * or zero.
     */
    private void saveProgress(boolean complete) {
        StreamItem toSave = currentItem;
        Playback thePlayer = player;
        if (thePlayer != null && toSave != null) {
            long position = thePlayer.getPosition();
            if (complete)
                position = 0;

            long duration = toSave.getDuration();

            if (duration > 0)
                new PositionUpdateTask(database).execute(toSave.getType(), toSave.getId(), position, duration);
        }
    }

    private void startProgressUpdates() {
        if (!progressScheduled) {
            lastSavedPosition = 0;
            handler.sendEmptyMessageDelayed(3, 1000);
            progressScheduled = true;
        }
    }

    private void stopProgressUpdates() {
        lastSavedPosition = 0;
        handler.removeMessages(3);
        progressScheduled = false;
    }

    /**
     * Returns -1 unless the player is playing. As a side effect it republishes the playback state
     * on every tick.
     */
    private long getCurrentPosition() {
        Playback thePlayer = player;
        long position = -1;
        if (thePlayer != null && thePlayer.isPlaying()) {
            position = thePlayer.getPosition();
            updatePlaybackState(null);
        }

        return position;
    }

    private void updateMetadata() {
        StreamItem item = currentItem;
        MediaMetadataCompat metaData;
        if (item != null) {
            long duration = item.getDuration();
            // A negative (unknown) duration is published as 0.
            if (duration < 0)
                duration = 0;

            // Reuses the shared builder; the null values in the else branch clear keys left over
            // from an earlier item.
            MediaMetadataCompat.Builder metadataBuilder = this.metadataBuilder;
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MediaIdHelper.getMediaIdFor(item));
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Example Study Audio");

            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            metaData = metadataBuilder.build();
        }
        else {
            MediaMetadataCompat.Builder metadataBuilder = this.metadataBuilder;
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, null);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, null);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, null);

            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0);
            metaData = metadataBuilder.build();
        }
        callback.onMetadataChanged(metaData);
    }

    public interface PlaybackManagerCallback {
        void onPlaybackStateUpdated(PlaybackStateCompat state);
        void onMetadataChanged(MediaMetadataCompat metadata);
        void onPlaybackStop(boolean keepNotification);
        void onPlaybackStart();
        void onNotificationRequired();
    }

    @Override
    public void onStateChanged(int state) {
        updatePlaybackState(null);
    }

    @Override
    public void onPaused() {
        pause(null, false, false);
    }

    @Override
    public void onBecomingNoisy() {
        pause(null, false, false);
    }

    @Override
    public void onDurationKnown(long duration) {
        StreamItem item = currentItem;
        if (item == null)
            return;

        // The new duration is kept even when not positive, but metadata is republished only for a
        // positive one.
        currentItem = item.withDuration(duration);
        if (duration > 0)
            updateMetadata();
    }

    @Override
    public void onCompleted() {
        StreamItem item = currentItem;
        if (item != null)
            currentItem = item.resetStartPosition();

        pause(null, false, false);
    }

    @Override
    public void onError(String error) {
        pause(error, false, false);
    }

    public MediaSessionCompat.Callback getSessionCallback() {
        return sessionCallback;
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onRewind() {
            player.rewind();
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            if (command == null)
                return;

            // onCommand and onCustomAction handle the same command strings identically; unknown strings are
            // ignored.
            switch(command) {
                case "custom_back15":
                    player.rewind();
                    break;
                case "custom_forward15":
                    player.fastForward();
                    break;
            }
        }

        @Override
        public void onCustomAction(String command, Bundle extras) {
            if (command == null)
                return;

            switch(command) {
                case "custom_back15":
                    player.rewind();
                    break;
                case "custom_forward15":
                    player.fastForward();
                    break;
            }
        }

        @Override
        public void onPlay() {
            // Ignored while nothing is loaded, so a session play does not queue a pending play or
            // show the toast.
            if (currentItem != null)
                play();
        }

        @Override
        public void onPause() {
            pause(null, false, false);
        }

        @Override
        public void onStop() {
            // Differs from onPause only by passing unload = true to onPlaybackStop.
            pause(null, true, false);
        }

        @Override
        public void onFastForward() {
            player.fastForward();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Only the "TMP" id is handled; any other id is ignored.
            if (mediaId == null)
                return;

            if ("TMP".equals(mediaId)) {
                // Sets the class loader so the StreamItem parcelable under "toPlay" can be read
                // from the bundle.
                extras.setClassLoader(Thread.currentThread().getContextClassLoader());
                final StreamItem item = extras.getParcelable("toPlay");
                if (item == null)
                    return;

                // Replaying the current item keeps its start position, so playback resumes where
                // it stopped.
                if (currentItem != null && currentItem.isSameItem(item))
                    currentItem = item.withStartPosition(currentItem.getStartPosition());
                else
                    currentItem = item;

                play();
            }
        }

        @Override
        public void onSeekTo(long pos) {
            player.seekTo(pos);
        }
    }

    public void updatePlaybackState(String error) {
        long position = -1;
        Playback thePlayer = player;
        // Position comes from the player once it is prepared; otherwise it falls back to the
        // item's start position, and stays -1 if there is no item.
        if (thePlayer != null && thePlayer.isPrepared())
            position = thePlayer.getPosition();

        if (position == -1) {
            StreamItem item = currentItem;
            if (item != null)
                position = item.getStartPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = this.stateBuilder;
        stateBuilder.setActions(getAvailableActions());
        int state = player.getState();

        // A queued play overrides the player's own state until the restored item arrives.
        if (pendingPlay)
            state = PlaybackStateCompat.STATE_CONNECTING;

        // The tick loop follows the player state, and is checked before an error can replace that
        // state.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING)
            startProgressUpdates();
        else
            stopProgressUpdates();

        if (error != null) {
            stateBuilder.setErrorMessage(error);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());

        PlaybackStateCompat stateCompat = stateBuilder.build();
        callback.onPlaybackStateUpdated(stateCompat);

        // Stopped, none and error states do not ask for a notification.
        if (state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING ||
                state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_CONNECTING) {
            callback.onNotificationRequired();
        }
    }

    /**
     * There are three outcomes: play the current item, queue the request while the restore runs,
     * or show a toast when there is nothing to play.
     */
    public void play() {
        if (currentItem != null) {
            updateMetadata();

            Bundle params = new Bundle();
            params.putString("item_id", currentItem.getKey());
            FirebaseAnalytics.getInstance(context).logEvent("play_start", params);

            callback.onPlaybackStart();
            player.play(currentItem);

            // Stores the link path that the constructor restores on the next start.
            storage.setLinkPath(currentItem.getType(), currentItem.getId());
        }
        else if (loadTask != null) {
            pendingPlay = true;
        }
        else {
            Toast.makeText(context, "Nothing to Play", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing pendingPlay cancels any play queued behind the restore. The position is read before
     * player.stop. With empty true the item's start position is left unchanged and 0 is stored.
     * unload is passed straight to onPlaybackStop.
     */
    public void pause(String error, boolean unload, boolean empty) {
        pendingPlay = false;
        StreamItem item = currentItem;
        if (item != null) {
            long pos = player.getPosition();
            if (pos >= 0) {
                if (!empty)
                    currentItem = item.withStartPosition(pos);

                saveProgress(empty);
            }
        }
        player.stop(true);
        callback.onPlaybackStop(unload);
        updatePlaybackState(error);
    }

    /**
     * Reads one row by _id from the table named by the type argument, on a worker thread. The
     * result is delivered to the manager only if it still exists.
     */
    private static class LoadItemTask extends AsyncTask<String, Void, StreamItem> {
        private final WeakReference<PlaybackManager> owner;
        private final LkwdDatabase database;

        public LoadItemTask(PlaybackManager owner, LkwdDatabase database) {
            this.owner = new WeakReference<>(owner);
            this.database = database;
        }

        @Override
        protected StreamItem doInBackground(String... args) {
            if (args == null || args.length != 2)
                return null;

            String type = args[0];
            String id = args[1];

            SQLiteDatabase db = database.getWritableDatabase();
            Cursor cursor = db.query(type, null, "_id=?", new String[] { id }, null, null, null);
            StreamItem item = null;
            // A missing row yields null, which onItemLoaded treats as nothing to restore.
            if (cursor.moveToFirst()) {
                String url = cursor.getString(cursor.getColumnIndex("audio"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                long position = cursor.getLong(cursor.getColumnIndex("position"));
                long downloadId = cursor.getLong(cursor.getColumnIndex("download"));
                item = new StreamItem(type, id, url, title, position, downloadId);
            }
            cursor.close();

            return item;
        }

        @Override
        protected void onPostExecute(StreamItem item) {
            PlaybackManager thiz = owner.get();
            if (thiz != null)
                thiz.onItemLoaded(item);
        }
    }
}
