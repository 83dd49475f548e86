/*
 * Binds browse rows column by column for a SimpleCursorAdapter, adding a study-progress counter
 * and a completion check, both drawn from preferences, to the duration, parent and mark handling.
 * columnNames and viewIds pair by position, so prefix feeds the daf_bright counter and seq feeds
 * the completion check. Cases that return true finish the view themselves. Returning false, as for
 * title and tags, hands the view to the adapter's default text binding.
 */
package com.dradavan.app.adapter;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;
import com.dradavan.app.helper.DafYomiCalendar;
import com.dradavan.app.helper.DurationFormatter;
import com.dradavan.app.helper.StudyMarks;

public class RowViewBinder implements androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder {
    /**
     * Passed to StudyMarks for both the progress count and the per-row check; this class only
     * reads it.
     */
    private PreferencesStore preferences;

    /**
     * Keep this aligned with viewIds: the third entry, prefix, is shown through daf_bright as a
     * count rather than as text.
     */
    public static String[] columnNames = new String[]{
            "title", "tagers", "prefix",
            "runtime", "isParent", "favorite",
            "download", "seq"
    };
    public static int[] viewIds = new int[]{
            R.id.daf_title, R.id.daf_tags, R.id.daf_bright, R.id.durationTime,
            R.id.threePile, R.id.mark_faved, R.id.mark_downloaded, R.id.mark_completed
    };

    public RowViewBinder(PreferencesStore preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (view == null)
            return false;
        if (cursor == null)
            return false;
        int viewId = view.getId();
        switch (viewId) {
            // The column here is prefix, used as the tractate name for both lookups below; a null
            // prefix hides the counter.
            case R.id.daf_bright:
                // Show studied pages out of the tractate's page count
                String maseches = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
                if (maseches == null) {
                    view.setVisibility(View.GONE);
                    return true;
                }
                view.setVisibility(View.VISIBLE);
                // For example, 5 studied pages with getPageCount giving 64 displays "5 / 63",
                // because the total is shown as one less than the page count.
                int studied = StudyMarks.countStudied(preferences, maseches);
                int pageCount = DafYomiCalendar.getPageCount(maseches);
                ((TextView) view).setText(studied +" / "+ (pageCount - 1));
                return true;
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
            case R.id.mark_completed:
                // Parent rows leave the completion mark untouched
                if (cursor.getInt(cursor.getColumnIndex("isParent")) == 1)
                    return true;
                // seq falls back to 0, which hides the check just as 1 does; only seq 2 and up
                // show it.
                int seq = LkwdDatabase.getIntOrDefault(cursor, columnIndex, 0);
                ImageView iv_completed = (ImageView) view;
                if (seq > 1) {
                    iv_completed.setVisibility(View.VISIBLE);
                    // prefix is read by name, so it must be in the cursor; together with seq it
                    // forms the same key that FullRowHolder passes to StudyMarks.isMarked.
                    String name = cursor.getString(cursor.getColumnIndex("prefix"));
                    boolean isMarked = StudyMarks.isMarked(preferences, name, seq);
                    iv_completed.setImageResource(isMarked ? R.drawable.ic_check_blue
                            : R.drawable.ic_check_grey);
                } else {
                    iv_completed.setVisibility(View.GONE);
                }
                return true;
            case R.id.mark_downloaded:
                // Parent rows leave the download mark untouched
                if (cursor.getInt(cursor.getColumnIndex("isParent")) == 1)
                    return true;
                // This runs for non-parent rows only: positive values show the blue icon, and
                // anything else shows the gray one.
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
                // A value of 1 hides the pile icon and any other value shows it; the same 1 makes
                // the three mark cases above return early.
                view.setVisibility(isParent ? View.GONE: View.VISIBLE);
                return true;
            // Title, tags and unlisted ids end at return false, so the adapter applies its default
            // binding.
            default:
                break;
        }
        return false;
    }
}
