package com.dradavan.app.callback;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcaster of update notifications
 * <p>
 * Listeners "pull" the current version when they need to sync up.
 */
public class UpdateNotifier {
    public interface Listener {
        void applyVersion(int version, boolean initial);

        int getVersion();
    }

    /**
     * The first context passed fixes the shared instance; later contexts are ignored.
     */
    private static UpdateNotifier instance;
    private Context context;

    private int version;

    private int status;

    public UpdateNotifier(Context context) {
        // Keeps the application context so a held Activity is not leaked.
        this.context = context.getApplicationContext();

    }

    public static UpdateNotifier getInstance(Context context) {
        if (instance == null)
            instance = new UpdateNotifier(context.getApplicationContext());
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public void sendVersionTo(Listener listener) {
        listener.applyVersion(version, true);
    }

    /**
     * Listeners already on the current version are skipped; stale ones are updated with initial
     * set to false.
     */
    public void syncIfStale(Listener listener) {
        final int listenerVersion = listener.getVersion();
        if (listenerVersion == version) {
            // Already synced
        } else {
            listener.applyVersion(version, false);
        }
    }

    /**
     * Notify all the others about a change
     */
    public void broadcastUpdate() {
        // Receivers must register for this exact action on the local broadcast manager.
        Intent intent = new Intent("com.dradavan.app.updates");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void setStatus(int status) {
        // Each status change bumps the version so listeners see they are stale on their next
        // sync.
        this.version ++;
        this.status = status;
        broadcastUpdate();
    }

    public void bumpVersion() {
        this.version ++;
        broadcastUpdate();
    }
}
