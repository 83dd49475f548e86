/*
 * Plays one lesson through DetailActivity and StreamerService, checking the player views, the
 * media session's state and position, the lesson row's saved position and the playback
 * notification. Every test starts with open, which resets the process, starts the servers and
 * syncs the catalogue. When asked, open also records a finished download backed by a
 * ShadowMediaPlayer file 300000 ms long. reopen rebuilds the page so it reads rows that a test
 * changed directly in the database. Clicks, notification actions and seek-bar moves go through
 * helpers that run started services and settle the main looper, because commands reach the service
 * as started intents.
 */
package com.dradavan.app;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dradavan.app.activity.DetailActivity;
import com.dradavan.app.streamer.StreamerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlaybackTest {
    /**
     * Row id of the lesson every test plays; it is also the last segment of the download URL and
     * the name of the audio file the server is asked for.
     */
    static final String DAF = "5634161670881280";

    private Application app;
    private StubServer server;
    /**
     * The page now open; reopen finishes it and replaces it.
     */
    private DetailActivity activity;

    /** Syncs the catalogue as the app does, then opens the lesson's page with its player. */
    private DetailActivity open(boolean downloaded) throws Exception {
        Host.newProcess();
        server = Host.startServers();
        app = RuntimeEnvironment.getApplication();
        Host.bindStreamer(app);
        // The sync is started explicitly and awaited, so the lesson row exists before the page is
        // opened.
        LkwdApp.startUpdateService(app);
        Host.awaitSync(app);
        if (downloaded) {
            DownloadManager dm = app.getSystemService(DownloadManager.class);
            DownloadManager.Request request = new DownloadManager.Request(android.net.Uri.parse("https://media.example/" + DAF));
            // The shadow download manager numbers requests in order, so this first request takes
            // the first id and the lesson's download the next one.
            dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("https://media.example/0"))); // ids start at 0
            long id = dm.enqueue(request);
            ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // Registers that URI with ShadowMediaPlayer: 300000 ms long and 100 ms to prepare. The
            // focus test depends on that delay to act while the player is still preparing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, dm.getUriForDownloadedFile(id)),
                    new ShadowMediaPlayer.MediaInfo(300000, 100));
            ContentValues values = new ContentValues();
            // Points the lesson row at the download, so playback uses the local file instead of
            // streaming.
            values.put("download", id);
            db().update("daf", values, "_id=?", new String[]{DAF});
        }
        reopen();
        return activity;
    }

    /** Opens the lesson's page again, as it now stands in the database. */
    private void reopen() throws Exception {
        // Finishing the old page first leaves one page open for findViewById and the controller
        // lookup in the other helpers.
        if (activity != null) activity.finish();
        Intent intent = new Intent(app, DetailActivity.class);
        DetailActivity.putDetailExtras(intent, "daf", DAF, false, null, null);
        // putDetailExtras sets the type and id, so the page loads the lesson row as it now is.
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        Host.settle(1);
    }

    private SQLiteDatabase db() {
        return LkwdDatabase.getInstance(app).getWritableDatabase();
    }

    private long saved() {
        // The lesson's saved position in ms; the 30-second save check expects about 30000.
        try (Cursor c = db().rawQuery("SELECT position FROM daf WHERE _id=?", new String[]{DAF})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Started services run both right after the click and after settling, so commands sent by the
     * click or during the settle are delivered before the test checks.
     */
    private void click(int id, double seconds) throws Exception {
        activity.findViewById(id).performClick();
        Host.runStartedServices(app);
        Host.settle(seconds);
        Host.runStartedServices(app);
    }

    /** Runs the main looper until the player shows the status, for at most 10 s. */
    private void await(String status) throws Exception {
        Host.settleUntil(10, () -> text(R.id.playerStatus).equals(status));
        // Asserting again after the bounded wait turns a timeout into a readable mismatch of
        // status texts.
        assertEquals(status, text(R.id.playerStatus));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The position the service reports, in ms. */
    private long position() {
        // The position the session last reported; it advances only while the main looper settles.
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(activity).getPlaybackState();
        return state.getPosition();
    }

    private Notification notification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Returns null once the notification under that id is cancelled, which the last test
        // checks.
        return Shadows.shadowOf(nm).getNotification(412);
    }

    private String actions() {
        StringBuilder b = new StringBuilder();
        // Titles in order, each followed by ';', for example "<< 15;Pause;".
        for (Notification.Action a : notification().actions) b.append(a.title).append(';');
        return b.toString();
    }

    private void fire(String title) throws Exception {
        // Sends the pending intent of each action whose title matches; an unknown title sends
        // nothing.
        for (Notification.Action a : notification().actions)
            if (a.title.toString().equals(title)) a.actionIntent.send();
        Host.runStartedServices(app);
        Host.settle(1);
    }

    private void seekBar(int progress) throws Exception {
        SeekBar bar = activity.findViewById(R.id.seeker);
        // Calls the listener directly in the order a drag produces, with fromUser true. The test's
        // numbers show a 0 to 1000 scale: 500 lands at 150000 of 300000 ms.
        SeekBar.OnSeekBarChangeListener l = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
        Host.settle(1.25);
    }

    @Test
    public void playStreamsPausesAndResumes() throws Exception {
        open(false);
        // Cleared after open, so the request check sees only the stream fetched for this play.
        server.clearRequests();
        click(R.id.playButton, 1);
        await("Playing");
        assertTrue(server.requests().contains("/audio/" + DAF + ".wav"));
        assertEquals("Berachos 2", text(R.id.playerTitle));
        assertEquals("05:00", text(R.id.durationTime));
        long start = position();
        Host.settle(4);
        // Four seconds of settling must add at least two seconds of play, leaving room for
        // preparation time.
        assertTrue(position() >= start + 2000);
        click(R.id.playButton, 1);
        assertEquals("Stopped", text(R.id.playerStatus));
        // Pausing writes the position to the row, so the saved value exceeds the two seconds
        // already played.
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
        // Points the row's audio at a path the server does not have; reopen makes the page use it.
        missing.put("audio", "https://sync-server.example/audio/missing.wav");
        db().update("daf", missing, "_id=?", new String[]{DAF});
        reopen();
        click(R.id.playButton, 1);
        await("Playback Error");
        assertTrue(MediaControllerCompat.getMediaController(activity).getPlaybackState()
                .getErrorMessage().toString().contains("404"));
        // After the error, the notification offers Play only.
        assertEquals("Play;", actions());
    }

    @Test
    public void seekBarAndSkipButtonsMoveThePosition() throws Exception {
        open(true);
        click(R.id.playButton, 2);
        seekBar(500);
        // Each skip moves the position 15 s while play continues during the settle, hence the 1500
        // ms tolerance: 150000 back 15000 plus about 1500 of play gives 136500, then forward 15000
        // plus about 1000 gives 152500.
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
        // The fourth list item is the 1.5 ratio; the choice must reach the preferences, the button
        // label and the player's playback params.
        Shadows.shadowOf(dialog.getListView()).performItemClick(3);
        Host.settle(0.5);
        assertEquals(1.5f, PreferencesStore.getInstance(app).getPlaybackSpeedRatio(), 0.001);
        assertEquals("1.50x", ((Button) activity.findViewById(R.id.speedButton)).getText().toString());
        assertEquals(1.5f, DeviceShadows.SpeedPlayer.last.params.getSpeed(), 0.001);
    }

    @Test
    public void aShortFocusLossWhilePreparingResumesAtTheSavedPointAndSpeed() throws Exception {
        open(true);
        ContentValues saved = new ContentValues();
        saved.put("position", 150000);
        db().update("daf", saved, "_id=?", new String[]{DAF});
        reopen();
        // The speed is stored before Play, so the player must read it from preferences when it
        // starts.
        PreferencesStore.getInstance(app).setPlaybackSpeedRatio(1.5f);
        activity.findViewById(R.id.playButton).performClick();
        // the command reaches the player, whose file takes 100 ms to prepare; no time passes yet
        ShadowAudioManager audio = Shadows.shadowOf(app.getSystemService(AudioManager.class));
        // Waits up to 100 rounds of 20 ms for the service to request audio focus, running services
        // and idling the looper each round without letting the 100 ms preparation finish.
        for (int i = 0; i < 100 && audio.getLastAudioFocusRequest() == null; i++) {
            Host.runStartedServices(app);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // Reaches the player through the focus listener's callback and player fields, so renaming
        // either field breaks this test.
        ShadowMediaPlayer player = Shadow.extract(ReflectionHelpers.getField(
                ReflectionHelpers.getField(focus, "callback"), "player"));
        assertEquals(ShadowMediaPlayer.State.PREPARING, player.getState());
        // A transient loss while preparing lets preparation finish but does not start play.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.settle(1);
        assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.settle(1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Regaining focus starts at the saved point less two seconds plus about one second of
        // play: 150000 minus 2000 plus 1000 gives 149000.
        assertEquals(149000, player.getCurrentPositionRaw(), 1500);
        assertEquals(1.5f, DeviceShadows.SpeedPlayer.last.params.getSpeed(), 0.001);
        // The same player instance must carry the stored speed after the restart.
        assertTrue(DeviceShadows.SpeedPlayer.last == player);
    }

    @Test
    public void positionIsSavedEvery30sAndTheEndRestarts() throws Exception {
        open(true);
        ContentValues near = new ContentValues();
        near.put("position", 299900);
        db().update("daf", near, "_id=?", new String[]{DAF});
        reopen();
        click(R.id.playButton, 2);
        // a resume point in the last seconds starts from the beginning
        assertTrue(position() < 3000);
        Host.settle(30);
        assertEquals("Playing", text(R.id.playerStatus));
        // After 30 s of play the row holds about 30000 without a pause, so saving happens during
        // play.
        assertEquals(30000, saved(), 1500);
        // played to its end, the next play starts from the beginning
        seekBar(995);
        // 995 on the scale is 298500 ms, so three seconds reach the end and the status becomes
        // Stopped.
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
        // While playing, the notification carries the lesson title and the actions "<< 15" and
        // Pause.
        assertEquals("<< 15;Pause;", actions());
        fire("Pause");
        assertEquals("Stopped", text(R.id.playerStatus));
        assertEquals("Play;", actions());
        // A media-button intent with a play key sent straight to StreamerService must restart
        // playback the same way the notification does.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, StreamerService.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        app.startService(button);
        Host.runStartedServices(app);
        Host.settle(1);
        assertEquals("Playing", text(R.id.playerStatus));
        Notification shown = notification();
        // The delete intent, sent when the notification is dismissed, stops playback and removes
        // the notification.
        shown.deleteIntent.send();
        Host.settle(1);
        assertEquals("Stopped", text(R.id.playerStatus));
        assertEquals(null, notification());
    }
}
