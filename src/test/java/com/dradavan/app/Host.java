package com.dradavan.app;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dradavan.app.streamer.StreamerService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part that Robolectric leaves to the caller: brings up the stand-in servers,
 * creates StreamerService and hands its binder to whoever binds it, runs the services the app
 * starts, and lets the main looper and background tasks run.
 */
public final class Host {
    private static StreamerService streamer;

    private Host() {
    }

    public static StubServer startServers() {
        return StubServer.start(new File("stubs"));
    }

    /** Creates the media service, so that the app's MediaBrowser connections reach it. */
    public static StreamerService bindStreamer(Application app) {
        Intent bind = new Intent("android.media.browse.MediaBrowserService");
        bind.setClass(app, StreamerService.class);
        streamer = Robolectric.buildService(StreamerService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StreamerService.class), streamer.onBind(bind));
        return streamer;
    }

    /** Runs every service the app asked to start since the last call, such as UpdateService. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Application app) throws ClassNotFoundException {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == StreamerService.class) {
                streamer.onStartCommand(intent, 0, 1);
                continue;
            }
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the main looper for about the given seconds of app time, letting background work finish. */
    public static void settle(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }
}
