package com.dradavan.app;

import android.app.Application;
import android.content.Context;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.Button;
import android.widget.SeekBar;
import androidx.appcompat.app.AlertDialog;
import com.dradavan.app.streamer.StreamerService;
import org.robolectric.Shadows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.media.session.PlaybackStateCompat;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dradavan.app.activity.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {PlaybackTest.RoutedSession.class, PlaybackTest.RoutedController.class, PlaybackTest.SpeedPlayer.class})
public class PlaybackTest {
    static final String DAF = "5634161670881280";

    /**
     * The device's media session service, which Robolectric leaves out: a controller's commands
     * reach the session's callback, and the session's metadata and state reach its controllers.
     */
    @Implements(MediaSession.class)
    public static class RoutedSession extends ShadowMediaSession {
        static MediaSession live;
        static MediaMetadata metadata;
        static PlaybackState state;
        static final List<RoutedController> controllers = new ArrayList<>();
        @RealObject MediaSession session;

        @Implementation
        protected MediaSession.Token getSessionToken() {
            MediaSession.Token token = ReflectionHelpers.getField(session, "mSessionToken");
            if (live != session) {
                live = session;
                metadata = null;
                state = null;
                controllers.clear();
                ISessionCallback cb = ReflectionHelpers.getField(session, "mCbStub");
                Binder binder = new Binder();
                ReflectionHelpers.setField(token, "mBinder", Proxy.newProxyInstance(
                        ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                        (proxy, m, args) -> route(cb, binder, m, args)));
            }
            return token;
        }

        private static Object route(ISessionCallback cb, Binder binder, Method m, Object[] args) throws Exception {
            String name = m.getName();
            if (m.getDeclaringClass() == Object.class) return m.invoke(binder, args);
            if (name.equals("asBinder")) return binder;
            if (name.equals("getPackageName") || name.equals("getTag")) return RuntimeEnvironment.getApplication().getPackageName();
            if (name.equals("sendMediaButton")) {
                cb.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(),
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                return true;
            }
            String target = "on" + Character.toUpperCase(name.replaceFirst("^send", "").charAt(0))
                    + name.replaceFirst("^send", "").substring(1);
            for (Method c : ISessionCallback.class.getMethods()) {
                if (c.getName().equals(target) && args != null && c.getParameterCount() == args.length + 2) {
                    Object[] full = new Object[args.length + 2];
                    full[0] = args[0];
                    full[1] = Process.myPid();
                    full[2] = Process.myUid();
                    System.arraycopy(args, 1, full, 3, args.length - 1);
                    return c.invoke(cb, full);
                }
            }
            Class<?> type = m.getReturnType();
            if (type == boolean.class) return false;
            return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        }

        @Implementation
        protected void setMetadata(MediaMetadata value) {
            metadata = value;
            for (RoutedController c : new ArrayList<>(controllers)) c.executeOnMetadataChanged(value);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState value) {
            ReflectionHelpers.setField(session, "mPlaybackState", value);
            state = value;
            for (RoutedController c : new ArrayList<>(controllers)) c.executeOnPlaybackStateChanged(value);
        }
    }

    /** MediaPlayer's playback parameters, which ShadowMediaPlayer leaves to native code. */
    @Implements(MediaPlayer.class)
    public static class SpeedPlayer extends ShadowMediaPlayer {
        static SpeedPlayer last;
        PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected void setPlaybackParams(PlaybackParams value) {
            params = value;
            last = this;
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

    }

    @Implements(MediaController.class)
    public static class RoutedController extends ShadowMediaController {
        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            RoutedSession.controllers.add(this);
            if (RoutedSession.metadata != null) setMetadata(RoutedSession.metadata);
            if (RoutedSession.state != null) setPlaybackState(RoutedSession.state);
        }
    }

    private Application app;
    private StubServer server;
    private DetailActivity activity;

    /** Syncs the catalogue as the app does, then opens the lesson's page with its player. */
    private DetailActivity open(boolean downloaded) throws Exception {
        server = Host.startServers();
        mp3Decoder();
        app = RuntimeEnvironment.getApplication();
        Host.bindStreamer(app);
        LkwdApp.startUpdateService(app);
        for (int i = 0; i < 40 && PreferencesStore.getInstance(app).getLastUpdateSuccess() == 0; i++) {
            Host.runStartedServices(app);
            Host.settle(0.5);
        }
        if (downloaded) {
            DownloadManager dm = app.getSystemService(DownloadManager.class);
            DownloadManager.Request request = new DownloadManager.Request(android.net.Uri.parse("https://media.example/" + DAF));
            dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("https://media.example/0"))); // ids start at 0
            long id = dm.enqueue(request);
            ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, dm.getUriForDownloadedFile(id)),
                    new ShadowMediaPlayer.MediaInfo(300000, 100));
            ContentValues values = new ContentValues();
            values.put("download", id);
            db().update("daf", values, "_id=?", new String[]{DAF});
        }
        reopen();
        return activity;
    }

    /** Opens the lesson's page again, as it now stands in the database. */
    private void reopen() throws Exception {
        if (activity != null) activity.finish();
        Intent intent = new Intent(app, DetailActivity.class);
        DetailActivity.putDetailExtras(intent, "daf", DAF, false, null, null);
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        Host.settle(1);
    }

    /** A device's MP3 decoder, which Robolectric lacks: each frame in gives 1152 silent samples out. */
    private static void mp3Decoder() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 48000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build());
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 2304, (in, out) -> {
            if (in.hasRemaining()) out.put(new byte[2304]);
        }));
    }

    private SQLiteDatabase db() {
        return LkwdDatabase.getInstance(app).getWritableDatabase();
    }

    private long saved() {
        try (Cursor c = db().rawQuery("SELECT position FROM daf WHERE _id=?", new String[]{DAF})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private void click(int id, double seconds) throws Exception {
        activity.findViewById(id).performClick();
        Host.runStartedServices(app);
        Host.settle(seconds);
        Host.runStartedServices(app);
    }

    /** Runs the main looper until the player shows the status, for at most 10 s. */
    private void await(String status) throws Exception {
        for (int i = 0; i < 40 && !text(R.id.playerStatus).equals(status); i++) Host.settle(0.25);
        assertEquals(status, text(R.id.playerStatus));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The position the service reports, in ms. */
    private long position() {
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(activity).getPlaybackState();
        return state.getPosition();
    }

    private Notification notification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        return Shadows.shadowOf(nm).getNotification(412);
    }

    private String actions() {
        StringBuilder b = new StringBuilder();
        for (Notification.Action a : notification().actions) b.append(a.title).append(';');
        return b.toString();
    }

    private void fire(String title) throws Exception {
        for (Notification.Action a : notification().actions)
            if (a.title.toString().equals(title)) a.actionIntent.send();
        Host.runStartedServices(app);
        Host.settle(1);
    }

    private void seekBar(int progress) throws Exception {
        SeekBar bar = activity.findViewById(R.id.seeker);
        SeekBar.OnSeekBarChangeListener l = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
        Host.settle(1.25);
    }

    @Test
    public void playStreamsPausesAndResumes() throws Exception {
        open(false);
        server.clearRequests();
        click(R.id.playButton, 1);
        await("Playing");
        assertTrue(server.requests().contains("/audio/" + DAF + ".wav"));
        assertEquals("Berachos 2", text(R.id.playerTitle));
        assertEquals("05:00", text(R.id.durationTime));
        long start = position();
        Host.settle(4);
        assertTrue(position() >= start + 2000);
        click(R.id.playButton, 1);
        assertEquals("Stopped", text(R.id.playerStatus));
        long paused = saved();
        assertTrue(paused > 2000);
        click(R.id.playButton, 0.25);
        await("Playing");
        // resumes two seconds before where it stopped
        assertTrue(position() >= paused - 2000 && position() < paused);
    }

    @Test
    public void aStreamTheServerLacksShowsPlaybackError() throws Exception {
        open(false);
        ContentValues missing = new ContentValues();
        missing.put("audio", "https://sync-server.example/audio/missing.wav");
        db().update("daf", missing, "_id=?", new String[]{DAF});
        reopen();
        click(R.id.playButton, 1);
        await("Playback Error");
        assertTrue(MediaControllerCompat.getMediaController(activity).getPlaybackState()
                .getErrorMessage().toString().contains("404"));
        assertEquals("Play;", actions());
    }

    @Test
    public void seekBarAndSkipButtonsMoveThePosition() throws Exception {
        open(true);
        click(R.id.playButton, 2);
        seekBar(500);
        assertEquals(150000, position(), 1500);
        click(R.id.rwdButton, 1.25);
        assertEquals(136500, position(), 1500);
        click(R.id.fwdButton, 1.25);
        assertEquals(152500, position(), 1500);
        fire("<< 15");
        assertEquals(138500, position(), 1500);
    }

    @Test
    public void speedChoiceIsStoredShownAndApplied() throws Exception {
        open(true);
        click(R.id.playButton, 2);
        click(R.id.speedButton, 0.5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Shadows.shadowOf(dialog.getListView()).performItemClick(3);
        Host.settle(0.5);
        assertEquals(1.5f, PreferencesStore.getInstance(app).getPlaybackSpeedRatio(), 0.001);
        assertEquals("1.50x", ((Button) activity.findViewById(R.id.speedButton)).getText().toString());
        assertEquals(1.5f, SpeedPlayer.last.params.getSpeed(), 0.001);
    }

    @Test
    public void positionIsSavedEvery30sAndTheEndRestarts() throws Exception {
        open(true);
        ContentValues near = new ContentValues();
        near.put("position", 299500);
        db().update("daf", near, "_id=?", new String[]{DAF});
        reopen();
        click(R.id.playButton, 2);
        // a resume point in the last seconds starts from the beginning
        assertTrue(position() < 3000);
        Host.settle(30);
        assertEquals("Playing", text(R.id.playerStatus));
        assertEquals(30000, saved(), 1500);
        // played to its end, the next play starts from the beginning
        seekBar(995);
        Host.settle(3);
        assertEquals("Stopped", text(R.id.playerStatus));
        click(R.id.playButton, 1);
        assertEquals("Playing", text(R.id.playerStatus));
        assertTrue(position() < 2000);
    }

    @Test
    public void notificationAndMediaButtonsControlPlayback() throws Exception {
        open(true);
        click(R.id.playButton, 2);
        assertEquals("Berachos 2", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("<< 15;Pause;", actions());
        fire("Pause");
        assertEquals("Stopped", text(R.id.playerStatus));
        assertEquals("Play;", actions());
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, StreamerService.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        app.startService(button);
        Host.runStartedServices(app);
        Host.settle(1);
        assertEquals("Playing", text(R.id.playerStatus));
        Notification shown = notification();
        shown.deleteIntent.send();
        Host.settle(1);
        assertEquals("Stopped", text(R.id.playerStatus));
        assertEquals(null, notification());
    }
}
