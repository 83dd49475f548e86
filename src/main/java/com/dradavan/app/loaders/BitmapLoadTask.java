/*
 * Fetches one page image for a tractate prefix and sequence on a background thread and hands it to
 * the widget that started the task. The cache is checked first, and the network is used only on a
 * miss. The widget is held weakly, so a widget that has been collected is simply not called back.
 * The widget can use matches() to tell whether a finished task is for the page it currently shows.
 */
package com.dradavan.app.loaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dradavan.app.helper.BitmapCache;
import com.dradavan.app.helper.DafYomiCalendar;
import com.dradavan.app.widgets.DafWidget;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a daf image bitmap from the server in the background, storing the result into a
 * bitmap cache, and returning it to the associated daf widget.
 */
public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Null when the task was built without a widget; onPostExecute then returns without calling
     * anything.
     */
    private final WeakReference<DafWidget> widgetRef;
    private BitmapCache cache;

    private String prefix, seq;

    public BitmapLoadTask(DafWidget widget, BitmapCache cache) {
        if (widget != null)
            widgetRef = new WeakReference<>(widget);
        else
            widgetRef = null;

        this.cache = cache;
    }

    /**
     * Returns null on any IOException, and also when BitmapFactory cannot decode the stream; the
     * connection is closed in every case once decoding has finished.
     */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection conn = null;

        try {
            URL targeturl = new URL(url);
            conn = (HttpURLConnection) targeturl.openConnection();
            conn.connect();

            return BitmapFactory.decodeStream(conn.getInputStream());
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if(params.length < 2)
            return null;

        // Both values are stored in the fields so that matches() can answer after the task has
        // run.
        String prefix = params[0], seq = params[1];

        this.prefix = prefix;
        this.seq = seq;

        if (isCancelled())
            return null;

        String key = DafYomiCalendar.buildLinkPath(prefix, seq);
        // The cache key is the link path for prefix and seq, the same key that ImagePrefetchTask
        // fills, so prefetched pages are hits here.
        Bitmap bitmap = cache.get(key);

        if (bitmap != null) {
            return bitmap;
        }

        String link = DafYomiCalendar.buildImageUrl("https://api-server.example/api/view", prefix, seq);

        bitmap = downloadBitmap(link);

        if(bitmap != null) {
            cache.put(key, bitmap);
        }

        return bitmap;
    }

    public boolean matches(String prefix, String seq) {
        return this.prefix != null && this.seq != null &&
                this.prefix.equals(prefix) && this.seq.equals(seq);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A cancelled task still calls the widget, but always with a null bitmap.
        if (isCancelled())
            result = null;

        if (widgetRef == null)
            return;

        DafWidget widget = widgetRef.get();

        if (widget != null) {
            widget.onBitmapLoaded(this, result);
        }
    }
}
