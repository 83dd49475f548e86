/*
 * Creates HTTP data sources that remember redirect targets. Each source gets the user agent,
 * timeouts and cross-protocol redirect flag given to the factory, and the transfer listener when
 * one was supplied.
 */
package com.dradavan.app.streamer.http;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public class HttpSourceFactory extends HttpDataSource.BaseFactory {
    private final String userAgent;
    private final TransferListener listener;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;

    public HttpSourceFactory(String userAgent, TransferListener listener,
                                 int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected DefaultHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        // No content-type predicate, so responses are not rejected by content type.
        RedirectCachingHttpSource ds =
                new RedirectCachingHttpSource(userAgent, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects,
                        defaultRequestProperties);
        // A null listener is allowed; the source is then returned without one.
        TransferListener listener = this.listener;
        if (listener != null)
            ds.addTransferListener(listener);

        // Each call builds a new source with its own redirect cache, so cached redirects are not
        // shared between sources.
        return ds;
    }
}
