/*
 * Wraps two calls that need API 11: finding the local URI of a finished DownloadManager download
 * by its ID, and running an UpdateTask on the shared AsyncTask thread pool.
 */
package com.dradavan.app.util;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.dradavan.app.UpdateTask;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DownloadHelper {

    public static Uri getDownloadedUri(DownloadManager manager, long id) {
        return manager.getUriForDownloadedFile(id);
    }

    public static void executeOnPool(UpdateTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
