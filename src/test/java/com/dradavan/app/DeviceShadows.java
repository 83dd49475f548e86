/*
 * Lets a media session and its controllers talk to each other inside one Robolectric test process,
 * and keeps a media player's playback parameters. The first getSessionToken call for a session
 * swaps its token's binder for a proxy that turns controller calls into calls on the session's
 * callback stub. That call also clears the static state shared with controllers. setMetadata and
 * setPlaybackState store the latest values in that state and push them to each registered
 * RoutedController, and a controller built later registers itself and is handed the stored values
 * at once.
 */
package com.dradavan.app;

import android.content.Context;
import android.content.Intent;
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
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's parts that Robolectric leaves out, for the tests and the start (robolectric.properties
 * names these shadows).
 */
public final class DeviceShadows {
    private DeviceShadows() {
    }

    /**
     * The device's media session service, which Robolectric leaves out: a controller's commands
     * reach the session's callback, and the session's metadata and state reach its controllers.
     */
    @Implements(MediaSession.class)
    public static class RoutedSession extends ShadowMediaSession {
        /**
         * The session whose token was handed out last; a different session replaces it and wipes
         * the three fields below, so only one session's state is kept at a time.
         */
        static MediaSession live;
        /**
         * Last metadata set on the live session, replayed to controllers created later; null until
         * set.
         */
        static MediaMetadata metadata;
        static PlaybackState state;
        /**
         * Every RoutedController constructed since the live session was set; each one is told of
         * metadata and state changes.
         */
        static final List<RoutedController> controllers = new ArrayList<>();
        @RealObject MediaSession session;

        /**
         * The routing is installed only when the session differs from live, so repeated calls
         * return the same token without building another proxy or clearing state.
         */
        @Implementation
        protected MediaSession.Token getSessionToken() {
            MediaSession.Token token = ReflectionHelpers.getField(session, "mSessionToken");
            if (live != session) {
                live = session;
                metadata = null;
                state = null;
                controllers.clear();
                // Routed calls end in the session's own callback stub, where its
                // MediaSession.Callback gets them.
                ISessionCallback cb = ReflectionHelpers.getField(session, "mCbStub");
                // A plain Binder answers asBinder and the Object methods (equals, hashCode,
                // toString) on the proxy, so the proxy has one stable identity.
                Binder binder = new Binder();
                // With mBinder replaced, a MediaController built from this token calls the proxy
                // directly.
                ReflectionHelpers.setField(token, "mBinder", Proxy.newProxyInstance(
                        ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                        (proxy, m, args) -> route(cb, binder, m, args)));
            }
            return token;
        }

        /**
         * Maps a controller method to the callback method named after it: "play" becomes "onPlay"
         * and "sendCommand" becomes "onCommand". The callback takes the caller's pid and uid after
         * the first argument, so a call (pkg, a) turns into (pkg, pid, uid, a), with 4 = 2 + 2
         * parameters. Methods with no match return false, 0, 0L or null by their return type.
         */
        private static Object route(ISessionCallback cb, Binder binder, Method m, Object[] args) throws Exception {
            String name = m.getName();
            if (m.getDeclaringClass() == Object.class) return m.invoke(binder, args);
            if (name.equals("asBinder")) return binder;
            if (name.equals("getPackageName") || name.equals("getTag")) return RuntimeEnvironment.getApplication().getPackageName();
            // sendMediaButton is wrapped as an ACTION_MEDIA_BUTTON intent carrying the KeyEvent,
            // sent with this process's own pid and uid as the caller.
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
                    // The arguments after the first go in after the inserted pid and uid.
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
            // Iterates over a copy, so a controller created inside a callback doesn't disturb the
            // loop.
            for (RoutedController c : new ArrayList<>(controllers)) c.executeOnMetadataChanged(value);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState value) {
            // Also set on the real session, so its own reads of mPlaybackState see the new state.
            ReflectionHelpers.setField(session, "mPlaybackState", value);
            state = value;
            for (RoutedController c : new ArrayList<>(controllers)) c.executeOnPlaybackStateChanged(value);
        }
    }

    /** MediaPlayer's playback parameters, which ShadowMediaPlayer leaves to native code. */
    @Implements(MediaPlayer.class)
    public static class SpeedPlayer extends ShadowMediaPlayer {
        /**
         * The player whose parameters were set most recently, for tests to inspect.
         */
        static SpeedPlayer last;
        /**
         * Speed 1 until setPlaybackParams is called.
         */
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
            // Registering makes later metadata and state changes reach this controller; replaying
            // the stored values gives a controller created after the session published them the
            // current state.
            RoutedSession.controllers.add(this);
            if (RoutedSession.metadata != null) setMetadata(RoutedSession.metadata);
            if (RoutedSession.state != null) setPlaybackState(RoutedSession.state);
        }
    }
}
