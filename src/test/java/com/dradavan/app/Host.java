package com.dradavan.app;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradavan.app.callback.UpdateNotifier;
import com.dradavan.app.helper.BitmapCache;
import com.dradavan.app.streamer.StreamerService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part that Robolectric leaves to the caller: brings up the stand-in servers,
 * creates StreamerService and hands its binder to whoever binds it (with an MP3 decoder for its
 * player), runs the services the app starts, and lets the main looper and background tasks run.
 */
public final class Host {
    /**
     * Kept, so start commands reach the same instance the app bound to instead of a second
     * service.
     */
    private static StreamerService streamer;

    private Host() {
    }

    public static StubServer startServers() {
        return StubServer.start(new File("stubs"));
    }

    /**
     * Forgets the app's static state, as a new process does: Robolectric keeps static fields from
     * one test to the next.
     */
    public static void newProcess() throws ReflectiveOperationException {
        // Closes the old database before dropping it, so its connection does not outlive the test.
        LkwdDatabase database = forget(LkwdDatabase.class, "instance");
        if (database != null) {
            database.close();
        }
        forget(PreferencesStore.class, "instance");
        forget(UpdateNotifier.class, "instance");
        forget(BitmapCache.class, "instance");
        forget(MediaSessionHolder.class, "session");
        // Drops the broadcast manager, so receivers registered in earlier tests stop getting this
        // test's broadcasts.
        forget(LocalBroadcastManager.class, "mInstance");
    }

    @SuppressWarnings("unchecked")
    private static <T> T forget(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        // Sets the static to null and hands back what it held.
        field.set(null, null);
        return (T) value;
    }

    /** Creates the media service, so that the app's MediaBrowser connections reach it. */
    public static StreamerService bindStreamer(Application app) {
        installMp3Decoder();
        Intent bind = new Intent("android.media.browse.MediaBrowserService");
        bind.setClass(app, StreamerService.class);
        // Only create() runs. The binder from onBind is registered, so the app's bindService gets
        // this same instance.
        streamer = Robolectric.buildService(StreamerService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StreamerService.class), streamer.onBind(bind));
        return streamer;
    }

    /** A device's MP3 decoder, which Robolectric lacks: each frame in gives 1152 silent samples out. */
    private static void installMp3Decoder() {
        // 48000 Hz mono MPEG audio.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 48000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build());
        // Input buffers are 4096 bytes. Output is 2304 bytes per frame, which is 1152 samples of
        // two bytes each.
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 2304, (in, out) -> {
            // An empty input buffer gives no output.
            if (in.hasRemaining()) out.put(new byte[2304]);
        }));
    }

    /** Runs every service the app asked to start since the last call, such as UpdateService. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Application app) throws ClassNotFoundException {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Drains the queue, so services started by a service run here also run in this call.
        while ((intent = shadow.getNextStartedService()) != null) {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Start commands reach the bound instance. A new build would give a second, unbound
            // service.
            if (type == StreamerService.class) {
                streamer.onStartCommand(intent, 0, 1);
                continue;
            }
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the services the app started and waits until its catalogue sync has ended well. */
    public static void awaitSync(Application app) throws Exception {
        UpdateNotifier status = UpdateNotifier.getInstance(app);
        // The deadline is 60 seconds of real time, not app time.
        long deadline = System.currentTimeMillis() + 60_000;
        while (status.getStatus() != 1 && System.currentTimeMillis() < deadline) {
            runStartedServices(app);
            settle(0.5);
        }
        // Throws with the last status, so a run that ended with -1 shows its value.
        if (status.getStatus() != 1) {
            throw new AssertionError("the sync did not end well: " + status.getStatus());
        }
    }

    /** The texts a view shows: each visible, non-empty TextView at or below it, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        addTexts(view, out);
        return out;
    }

    private static void addTexts(View view, List<String> out) {
        // A hidden or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                addTexts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Runs the main looper for about the given seconds of app time, letting background work finish. */
    public static void settle(double seconds) throws InterruptedException {
        // Steps of 250 ms app time: 0.25 gives one step and 1 gives four. A fraction rounds up, so
        // 0.3 gives two. The 25 ms real sleep in each step lets background threads progress.
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /** Runs the main looper until the condition holds, for at most about the given seconds of app time. */
    public static void settleUntil(double seconds, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each quarter second, so 20 gives at most 80 steps. It
        // returns quietly on timeout, so callers assert afterwards.
        for (int i = 0; i < seconds * 4 && !done.getAsBoolean(); i++) settle(0.25);
    }
}
