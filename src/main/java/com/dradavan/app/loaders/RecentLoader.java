/*
 * Fills a SplitResults with the newest non-parent entries from two tables: episodes from daf as
 * BrowseEntry objects and other items from others as ItemSummary objects. Each query returns at
 * most itemCount rows, newest published first, and the two lists are filled independently. The
 * result is cached and redelivered on later starts until the loader is reset.
 */
package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.detail.SeparatedListFragment.SplitResults;
import com.dradavan.app.model.BrowseEntry;
import com.dradavan.app.model.ItemSummary;

import java.util.ArrayList;

/**
 * Loads an initial list of recently published episodes and other items.
 */
public class RecentLoader extends androidx.loader.content.AsyncTaskLoader<SplitResults> {
    private LkwdDatabase database;
    private SplitResults result;

    public RecentLoader(Context context, LkwdDatabase database) {
        super(context.getApplicationContext());
        this.database = database;
    }

    @Override
    public void deliverResult(SplitResults data) {
        if (isReset())
            return;

        this.result = data;

        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    public SplitResults loadInBackground() {
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor;
        SplitResults list = new SplitResults();
        ArrayList<BrowseEntry> dafItems;
        ArrayList<ItemSummary> otherItems;

        // Each query has its own limit of itemCount, so the result holds up to 20 entries, 10 per
        // table.
        final int itemCount = 10;

        // The daf query also builds the tagers column, a ", "-joined list of the row's tags taken
        // from daftags.
        cursor = db.rawQuery("SELECT _id, isParent, parent, runtime, title, " +
                "author, prefix, seq, favorite, download, " +
                "(SELECT group_concat(trim(tag), ', ') from daftags WHERE " +
                "daftags._id = daf._id) as tagers " +
                "FROM daf WHERE isParent=0 ORDER BY published DESC LIMIT " +
                itemCount + ";",null);

        dafItems = new ArrayList<>();

        while(cursor.moveToNext()) {
            BrowseEntry entry = new BrowseEntry(cursor);
            dafItems.add(entry);
        }
        cursor.close();

        // When there are fewer rows, the array is shorter, and it is empty when there are none; it
        // is never null.
        list.episodes = dafItems.toArray(new BrowseEntry[dafItems.size()]);


        cursor = db.rawQuery("SELECT " + ItemSummary.BASE_PROJECTION +
                " FROM others " +
                "WHERE isParent=0 ORDER BY published DESC LIMIT " +	itemCount + ";", null);
        otherItems = new ArrayList<>();

        while(cursor.moveToNext()) {
            ItemSummary entry = new ItemSummary(cursor);

            otherItems.add(entry);
        }
        cursor.close();

        list.others = otherItems.toArray(new ItemSummary[otherItems.size()]);

        return list;
    }

    @Override
    public void onCanceled(SplitResults data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }

    @Override
    protected void onStartLoading() {
        if (result != null)
            deliverResult(result);

        // Reloads when content changed or when nothing is cached.
        if (takeContentChanged() || result == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
