/*
 * Binds author-list rows column by column for a SimpleCursorAdapter, which calls setViewValue once
 * for each mapped view of each row. The two static arrays pair by position, so title goes to
 * daf_title, runtime to durationTime, isParent to threePile, favorite to mark_faved, download to
 * mark_downloaded and author to author. Returning true tells the adapter the view is done.
 * Returning false lets its default binding run, and that is how the title gets filled.
 */
package com.dradavan.app.adapter;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.R;
import com.dradavan.app.helper.DurationFormatter;

public class AuthorViewBinder implements androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder {
    /**
     * The order must match viewIds element for element; reordering one array without the other
     * binds columns to the wrong views.
     */
    public static String[] columnNames = new String[] {
            "title", "runtime", "isParent",
            "favorite", "download", "author"
    };
    public static int[] viewIds = new int[] {
            R.id.daf_title, R.id.durationTime, R.id.threePile, R.id.mark_faved,
            R.id.mark_downloaded, R.id.author
    };

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (view == null)
            return false;
        if (cursor == null)
            return false;
        switch (view.getId()) {
            case R.id.author:
                TextView tv_author = (TextView) view;
                String author = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
                if (author == null || author.length() <= 0) {
                    tv_author.setVisibility(View.GONE);
                    author = "";
                } else
                    tv_author.setVisibility(View.VISIBLE);
                tv_author.setText(author);
                // break leads to return false, so after the visibility is set, the adapter's
                // default binding also writes this column's text into the view.
                break;
            case R.id.durationTime:
                // Display seconds as minutes:seconds
                int durationSeconds = cursor.getInt(columnIndex);
                TextView tv_duration = ((TextView) view);
                if (durationSeconds > 0) {
                    tv_duration.setVisibility(View.VISIBLE);
                    tv_duration.setText(DurationFormatter.formatDuration(durationSeconds));
                } else {
                    tv_duration.setVisibility(View.GONE);
                }
                return true;
            // Both mark cases look up isParent by name, so the query must include that column even
            // though it is also mapped to threePile; otherwise getColumnIndex yields -1.
            case R.id.mark_downloaded:
                // Parent rows leave the download mark untouched
                if (cursor.getInt(cursor.getColumnIndex("isParent")) == 1)
                    return true;
                // This line is reached only for non-parent rows; a value above 0 gives the blue
                // icon, and 0 or less gives the gray one.
                long downloaded = LkwdDatabase.getLongOrDefault(cursor, columnIndex, 0);
                ImageView iv_downloaded = (ImageView) view;

                iv_downloaded.setVisibility(View.VISIBLE);
                iv_downloaded.setImageResource(downloaded > 0 ? R.drawable.ic_downloaded_blue
                        : R.drawable.ic_downloaded_gray);
                return true;
            case R.id.mark_faved:
                // Parent rows leave the favorite mark untouched
                if (cursor.getInt(cursor.getColumnIndex("isParent")) == 1)
                    return true;
                // Blue star for a favorite, grey otherwise
                boolean favorite = !(cursor.isNull(columnIndex));
                ImageView iv_fave = (ImageView) view;
                iv_fave.setVisibility(View.VISIBLE);
                iv_fave.setImageResource(favorite ? R.drawable.ic_starfav_blue
                        : R.drawable.ic_starfav_grey);
                return true;
            case R.id.threePile:
                // Hidden when the row is a parent (value 1)
                boolean isParent = (cursor.getInt(columnIndex) == 1);
                // Any isParent value other than 1, including 0, keeps the pile icon visible.
                view.setVisibility(isParent ? View.GONE: View.VISIBLE);
                return true;
            // Title and any unmapped id return false, so the adapter binds them itself.
            default:
                break;
        }
        return false;
    }
}
