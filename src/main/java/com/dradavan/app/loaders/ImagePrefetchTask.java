/*
 * Warms the shared bitmap cache around one page in the background: the page itself, the next page,
 * the previous page and the page after next, in that order. Neighbours come from DafYomiCalendar
 * within the same prefix, and a neighbour that does not exist is skipped. Downloads run one after
 * another on the task's thread, using the same keys as BitmapLoadTask.
 */
package com.dradavan.app.loaders;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dradavan.app.helper.BitmapCache;
import com.dradavan.app.helper.DafYomiCalendar;

/**
 * Prefetch the next/previous/surrounding images in the background
 */
public class ImagePrefetchTask extends AsyncTask<String, Void, Void> {
    private BitmapCache cache;

    public ImagePrefetchTask(BitmapCache cache) {
        this.cache = cache;
    }

    private void cacheImage(String prefix, String seq) {
        String key = DafYomiCalendar.buildLinkPath(prefix, seq);

        // Pages already in the cache are not downloaded again.
        if (cache.contains(key))
            return;

        String url = DafYomiCalendar.buildImageUrl("https://api-server.example/api/view",
                prefix, seq);

        Bitmap bitmap = BitmapLoadTask.downloadBitmap(url);

        // A failed download leaves the cache unchanged.
        if(bitmap != null)
            cache.put(key, bitmap);
    }

    @Override
    protected Void doInBackground(String... params) {
        if(params.length < 2)
            return null;

        String prefix = params[0], seq = params[1];

        if (prefix == null ||
                seq == null)
            return null;

        // A null here means there is no neighbour in that direction.
        String prevSeq = DafYomiCalendar.prevDaf(prefix, seq);
        String nextSeq = DafYomiCalendar.nextDaf(prefix, seq);
        String nextNextSeq = null;

        if (nextSeq != null)
            nextNextSeq = DafYomiCalendar.nextDaf(prefix, nextSeq);

        if (seq != null)
            cacheImage(prefix, seq);

        if(nextSeq != null)
            cacheImage(prefix, nextSeq);

        if (prevSeq != null)
            cacheImage(prefix, prevSeq);

        if (nextNextSeq != null)
            cacheImage(prefix, nextNextSeq);

        return null;
    }
}
