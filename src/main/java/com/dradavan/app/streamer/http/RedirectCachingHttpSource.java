/*
 * An HTTP data source that remembers, for each URI it was asked to open, where the last successful
 * open ended up. Later opens of that URI go straight to the remembered address, and fall back to
 * the original URI if that fails. The map belongs to one instance, so only opens through the same
 * source benefit.
 */
package com.dradavan.app.streamer.http;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.HashMap;

public class RedirectCachingHttpSource extends DefaultHttpDataSource {
    /**
     * Maps each requested URI to the URI reported by getUri after a successful open; the two may
     * be equal when no redirect happened.
     */
    private final HashMap<Uri, Uri> redirectCache;

    public RedirectCachingHttpSource(String userAgent, int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects, HttpDataSource.RequestProperties defaultRequestProperties) {
        super(userAgent, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects, defaultRequestProperties);
        Log.d("SpecialHTTP", Log.getStackTraceString(new Exception()));
        redirectCache = new HashMap<>();
    }

    // Opens the last known redirect target directly; if that fails, retries the original URI
    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        Uri origUrl = dataSpec.uri;
        if (origUrl != null) {
            Uri redirect = redirectCache.get(origUrl);
            if (redirect != null) {
                dataSpec = dataSpec.withUri(redirect);
            }
        }

        long ret;
        try {
            ret = super.open(dataSpec);
        }
        catch(HttpDataSource.HttpDataSourceException originalError) {
            // Retries only when a cached target was tried. An error on the original URI is
            // rethrown as is, and a failed retry propagates with the old entry kept.
            if (origUrl != null && !origUrl.equals(dataSpec.uri)) {
                ret = super.open(dataSpec.withUri(origUrl));
            }
            else {
                throw originalError;
            }
        }


        // Stores or overwrites the entry after each successful open.
        Uri newUrl = getUri();
        if (origUrl != null && newUrl != null) {
            redirectCache.put(origUrl, newUrl);
        }

        return ret;
    }


}
