/*
 * Deletes the file at the path of a single uri on a background thread, and does nothing when the
 * uri has no path.
 */
package com.dradavan.app.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Asynchronously deletes the file at the given uri
 */
public class FileDeleteTask extends AsyncTask<Uri, Void, Void> {
    public FileDeleteTask(Context context) {

    }

    @Override
    protected Void doInBackground(Uri... params) {
        // Only the first uri is used; the result of delete() is ignored.
        Uri uri = params[0];
        String path = uri.getPath();
        File file;

        if (path == null)
            return null;

        file = new File(path);
        file.delete();

        return null;
    }
}
