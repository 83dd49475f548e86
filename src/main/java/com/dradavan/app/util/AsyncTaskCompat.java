/*
 * Runs an UpdateTask on the shared AsyncTask thread pool on API 11 and later, and with plain
 * execute on older versions.
 */
package com.dradavan.app.util;

import android.os.Build;

import com.dradavan.app.UpdateTask;

public class AsyncTaskCompat {

    public static void executeAsync(UpdateTask task) {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.HONEYCOMB) {
            DownloadHelper.executeOnPool(task);
        }
        else {
            task.execute();
        }
    }
}
