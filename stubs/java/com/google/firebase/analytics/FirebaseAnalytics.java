package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not served by a package registry here: it keeps
 * the events the app logs in memory and writes them to the log, and sends nothing anywhere.
 */
public final class FirebaseAnalytics {
    public static final class Param {
        public static final String ITEM_NAME = "item_name";

        private Param() {
        }
    }

    private static FirebaseAnalytics instance;

    private final java.util.List<String> events = new java.util.ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(name);
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    /** The names of the events logged so far, oldest first. */
    public synchronized java.util.List<String> getLoggedEvents() {
        return new java.util.ArrayList<>(events);
    }
}
