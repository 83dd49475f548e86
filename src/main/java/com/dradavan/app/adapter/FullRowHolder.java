/*
 * Fills a full browse row with title, tags, duration, a completion check and downloaded/favorite
 * icons, from either a cursor row or a BrowseEntry. Both bind paths gather the same seven values
 * and pass them to updateViews, which holds all visibility and icon rules. The preferences given
 * at construction are kept because StudyMarks answers the completion check from each row's prefix
 * and seq.
 */
package com.dradavan.app.adapter;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;
import com.dradavan.app.model.BrowseEntry;
import com.dradavan.app.helper.DurationFormatter;
import com.dradavan.app.helper.StudyMarks;

public class FullRowHolder extends RowHolder {
    /**
     * Read on every bind by the completion check; the holder never writes to it.
     */
    private PreferencesStore preferences;

    private TextView durationView;
    private TextView titleView;
    private TextView tagsView;
    private ImageView favedView;
    private ImageView downloadedView;
    private ImageView completedView;

    public FullRowHolder(PreferencesStore preferences, View view) {
        this.preferences = preferences;

        // Ids missing from the layout give null views, which updateViews skips one by one.
        titleView = (TextView) view.findViewById(R.id.daf_title);
        tagsView = (TextView) view.findViewById(R.id.daf_tags);
        durationView = (TextView) view.findViewById(R.id.durationTime);
        favedView = (ImageView) view.findViewById(R.id.mark_faved);
        downloadedView = (ImageView) view.findViewById(R.id.mark_downloaded);
        completedView = (ImageView) view.findViewById(R.id.mark_completed);
    }

    private void updateViews(String title, String tags, int runtime, int seq, String prefix, boolean downloaded, boolean favorite) {
        if (titleView != null) titleView.setText(title);
        if (tagsView != null) tagsView.setText(tags);
        if (durationView != null) {
            if (runtime > 0) {
                durationView.setVisibility(View.VISIBLE);
                durationView.setText(DurationFormatter.formatDuration(runtime));
            } else {
                durationView.setVisibility(View.GONE);
            }
        }
        if (completedView != null) {
            // Only a seq above 1 gets a check. A row with seq 2 shows it, blue when StudyMarks
            // reports prefix and 2 as marked, while seq 0 or 1 hides it.
            if (seq > 1) {
                completedView.setVisibility(View.VISIBLE);
                boolean isMarked = StudyMarks.isMarked(preferences, prefix, seq);
                completedView.setImageResource(isMarked ? R.drawable.ic_check_blue
                        : R.drawable.ic_check_grey);
            } else completedView.setVisibility(View.GONE);
        }
        if (downloadedView != null) {
            downloadedView.setVisibility(View.VISIBLE);
            downloadedView.setImageResource(downloaded ? R.drawable.ic_downloaded_blue
                    : R.drawable.ic_downloaded_gray);
        }
        if (favedView != null) {
            favedView.setVisibility(View.VISIBLE);
            favedView.setImageResource(favorite ? R.drawable.ic_starfav_blue
                    : R.drawable.ic_starfav_grey);
        }
    }

    @Override
    public void bindCursor(Cursor cursor) {
        cursor.getString(cursor.getColumnIndex("_id"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        int runtime = LkwdDatabase.getIntByName(cursor, "runtime", 0);

        String prefix = cursor.getString(cursor.getColumnIndex("prefix"));
        // seq defaults to 0, which hides the completion check for rows without one.
        int seq = LkwdDatabase.getIntByName(cursor, "seq", 0);
        // Tags come from the tagers column, the same name RowViewBinder maps to daf_tags.
        String tags = LkwdDatabase.getStringByName(cursor, "tagers");
        boolean downloaded = LkwdDatabase.getLongByName(cursor, "download", 0) > 0;
        // Any non-null favorite value marks the row, regardless of what it holds.
        boolean favorite = !(cursor.isNull(cursor.getColumnIndex("favorite")));
        updateViews(title, tags, runtime, seq, prefix, downloaded, favorite);
    }

    @Override
    public void bindObject(Object o) {
        // Only a BrowseEntry is accepted; any other object, or null, throws
        // IllegalArgumentException.
        if (!(o instanceof BrowseEntry)) throw new IllegalArgumentException();
        bindEntry((BrowseEntry) o);
    }

    public void bindEntry(BrowseEntry item) {
        updateViews(item.title, item.tags, item.runtime,
                item.seq, item.prefix, item.downloaded, item.favorite);
    }
}
