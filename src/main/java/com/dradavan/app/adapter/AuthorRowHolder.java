/*
 * Fills one list row with a title, an author line, a duration and downloaded/favorite icons,
 * taking its data either from the current cursor row or from an ItemSummary. Both bind paths
 * reduce their source to the same five values and hand them to updateViews, so the visibility and
 * icon rules live in one place. Views are looked up once in the constructor and reused for every
 * bind, and any view the layout lacks is simply skipped.
 */
package com.dradavan.app.adapter;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;
import com.dradavan.app.model.ItemSummary;
import com.dradavan.app.helper.DurationFormatter;

public class AuthorRowHolder extends RowHolder {

    private TextView durationView;
    private TextView titleView;
    private TextView authorView;
    private ImageView favedView;
    private ImageView downloadedView;

    /**
     * The preferences argument is accepted but not kept, since nothing here needs them.
     */
    public AuthorRowHolder(PreferencesStore preferences, View view) {
        // findViewById returns null for ids absent from this layout; updateViews null-checks every
        // view, so a layout may omit any of them.
        titleView = (TextView) view.findViewById(R.id.daf_title);
        durationView = (TextView) view.findViewById(R.id.durationTime);
        authorView = (TextView) view.findViewById(R.id.author);
        favedView = (ImageView) view.findViewById(R.id.mark_faved);
        downloadedView = (ImageView) view.findViewById(R.id.mark_downloaded);
    }

    private void updateViews(String title, String author, int runtime, boolean downloaded, boolean favorite) {
        if (titleView != null) titleView.setText(title);
        if (authorView != null) {
            // A null or empty author collapses the view with GONE so it takes no space; setText
            // still runs afterwards, so a recycled row does not keep an old author.
            if (author == null || author.length() <= 0) {
                authorView.setVisibility(View.GONE);
            } else authorView.setVisibility(View.VISIBLE);
            authorView.setText(author);
        }
        if (durationView != null) {
            // Display seconds as minutes:seconds
            durationView.setVisibility(View.VISIBLE);
            // A runtime of 0 or less, such as the 0 default passed in bindCursor, hides the
            // duration instead of showing a zero length.
            if (runtime > 0) {
                durationView.setVisibility(View.VISIBLE);
                durationView.setText(DurationFormatter.formatDuration(runtime));
            } else {
                durationView.setVisibility(View.GONE);
            }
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
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String author = LkwdDatabase.getStringByName(cursor, "author");
        int runtime = LkwdDatabase.getIntByName(cursor, "runtime", 0);
        // Any positive download value counts as downloaded; 0 or less shows the gray icon.
        boolean downloaded = LkwdDatabase.getLongByName(cursor, "download", 0) > 0;
        // Only nullness matters here: any stored favorite value, whatever it is, lights the blue
        // star.
        boolean favorite = !(cursor.isNull(cursor.getColumnIndex("favorite")));
        updateViews(title, author, runtime, downloaded, favorite);
    }

    @Override
    public void bindObject(Object o) {
        // Anything but an ItemSummary throws IllegalArgumentException, and so does null, since
        // instanceof is false for null.
        if (!(o instanceof ItemSummary)) throw new IllegalArgumentException();
        bindEntry((ItemSummary) o);
    }

    public void bindEntry(ItemSummary item) {
        updateViews(item.title, item.author, item.runtime, item.downloaded, item.favorite);
    }
}
