/*
 * Fetches sync entries with HTTP GET by appending the since value to a fixed per-stream URL. The
 * target store parses the body while the connection is still open, and the connection is then
 * disconnected whenever one was opened. Any failure yields null. The server always counts as
 * possibly ahead and never as cached.
 */
package com.dradavan.app.sync;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkSyncSource
implements SyncSource
{
  private final String baseUrl;

  public NetworkSyncSource(String stream)
  {
    this.baseUrl = "https://sync-server.example/api/sync2/" + stream +
      "?out=proto2&since=";
  }

  private static SyncResult fetch(String url, SyncStore target)
  {
    HttpURLConnection connection = null;
    InputStream inputStream;

    try {
      URL requestUrl = new URL(url);
      connection = (HttpURLConnection)requestUrl.openConnection();
      connection.setRequestMethod("GET");
      connection.setUseCaches(false);
      connection.setAllowUserInteraction(false);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(10000);
      connection.connect();

      int responseCode = connection.getResponseCode();

      // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 304 gives 3 and
      // returns null.
      if ((responseCode / 100) != 2) {
        return null;
      }

      inputStream = connection.getInputStream();
      return target.parse(inputStream);
    } catch (MalformedURLException ex) {
      return null;
    } catch (IOException ex) {
      return null;
    } finally {
      if (connection != null) {
        try {
          connection.disconnect();
        } catch (Exception ex) {
          // ignore
        }
      }
    }
  }

  @Override
  public SyncResult read(String since, SyncStore target)
  {
    return fetch(baseUrl + since, target);
  }

  @Override
  public boolean isBehind(String since)
  {
    // always query the server
    return true;
  }

  @Override
  public boolean isCached()
  {
    return false;
  }

  public void close()
  {
  }
}
