/*
 * Resolves a DownloadManager download id to the Uri of its downloaded file, returning null unless
 * the record exists, finished successfully and has a local uri. Ids of zero or below return null
 * before anything is queried. On API 11 and above the lookup is handed to another class; below
 * that the record is read through a cursor that is closed on every path.
 */
package com.dradavan.app.helper;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

/**
 * Helper class for {@link DownloadManager}.
 */
public class DownloadHelper {

    public static Uri getDownloadedUri(DownloadManager dm, long downloadId) {
        if (downloadId <= 0) {
            return null;
        }

        // From API 11 on the lookup is delegated; below that the download record is queried directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The fully qualified name points to the class of the same simple name in the util
            // package, so this is not a recursive call.
            return com.dradavan.app.util.DownloadHelper.getDownloadedUri(dm, downloadId);
        }

        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
        Cursor downloadCursor = null;
        try {
            // Look up the download record.
            downloadCursor = dm.query(q);
            if (downloadCursor == null) {
                return null;
            }

            if (!downloadCursor.moveToFirst()) {
                return null;
            }

            // Any status other than successful, such as pending, running, paused or failed, yields
            // null.
            int status = downloadCursor.getInt(downloadCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                return null;
            }

            // Return the uri of the file.
            int uriIndex = downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            // A successful record can still lack a local uri, and then the method returns null.
            if (downloadCursor.isNull(uriIndex)) {
                return null;
            }

            return Uri.parse(downloadCursor.getString(uriIndex));
        }
        finally {
            // The finally block closes the cursor after every early return and after any exception
            // thrown while reading columns.
            if (downloadCursor != null) {
                downloadCursor.close();
            }
        }
    }
}
