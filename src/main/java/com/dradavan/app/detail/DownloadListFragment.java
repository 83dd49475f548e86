/*
 * Shows a list made of two sections, downloaded items and then favorite items, each gathered from
 * the daf and others tables. onActivityCreated starts a loader whose DownloadCursorLoader runs
 * both queries on the loader thread and joins them into one MergeCursor. onLoadFinished hands that
 * cursor to the SectionCursorAdapter created in onCreate, and refresh restarts the same loader to
 * query again. A tap reads the tapped row's type, parent and prefix columns and passes them with
 * the row id to playerView.openItem.
 */
package com.dradavan.app.detail;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.adapter.DafCursorAdapter;
import com.dradavan.app.adapter.SectionCursorAdapter;
import com.dradavan.app.loaders.CursorLoaderBase;
import com.dradavan.app.model.ItemSummary;

/**
 * Fragment listing the downloaded and the favorite items
 */
public class DownloadListFragment extends BaseListFragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    private SectionCursorAdapter adapter;

    public static DownloadListFragment newInstance() {
        return new DownloadListFragment();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item at the tapped position is read as a Cursor row; isParent counts as true only
        // when the column holds 1.
        Cursor c = (Cursor) adapter.getItem(position);
        if (c != null) {
            String type;
            boolean isParent = c.getInt(c.getColumnIndex("isParent")) == 1;
            type = DafCursorAdapter.typeNameOf(c);
            String parentId = LkwdDatabase.getStringByName(c, "parent");
            String prefix = LkwdDatabase.getStringByName(c, "prefix");
            playerView.openItem(type, Long.toString(id), isParent, parentId, prefix);
        } else {
            Bundle params = new Bundle();
            // With no row at that position nothing opens, and an internal_err analytics event with
            // a fixed item name is logged instead.
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "0x0000000003");
            FirebaseAnalytics.getInstance(getActivity()).logEvent("internal_err", params);
        }
    }

    @Override
    public void refresh() {
        // Uses the same loader id as onActivityCreated, so restarting drops the current load and
        // builds a fresh DownloadCursorLoader whose result replaces the list through
        // onLoadFinished.
        getLoaderManager().restartLoader(10182912, null, this);
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new DownloadCursorLoader(getActivity().getApplicationContext(), database);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Empties the list so it no longer refers to the reset loader's cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses a loader already registered under this id, for example after a
        // configuration change, and calls onCreateLoader only when none exists.
        getLoaderManager().initLoader(10182912, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = LkwdDatabase.getInstance(getActivity());
        adapter = new SectionCursorAdapter(getActivity(), null, 0);
        setListAdapter(adapter);
    }

    /**
     * Loads the downloaded Daf/other items followed by the favorite ones
     */
    public static final class DownloadCursorLoader extends CursorLoaderBase {
        private LkwdDatabase dbHelper;

        public DownloadCursorLoader(Context context, LkwdDatabase storage) {
            super(context);
            dbHelper = storage;
        }

        @Override
        public Cursor loadInBackground() {

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Downloaded rows are daf and others rows with download>0; the daf part adds its
            // trimmed daftags tags, comma-separated, as tagers. The extra row with t=0 and k '0a'
            // sorts ahead of every item row (t=1), because ORDER BY in a compound SELECT applies
            // to the whole union; items follow with the highest download value first. Each branch
            // must yield the same number of columns, 13 as written, so ItemSummary.FULL_PROJECTION
            // has to supply eleven.
            Cursor result = db.rawQuery("SELECT 1 as t, 'd' as k, _id, isParent, parent, runtime, title, author, prefix, seq, favorite, download, (SELECT group_concat(trim(tag), ', ') from daftags WHERE daftags._id = daf._id) as tagers FROM daf WHERE download>0 UNION ALL " +
                    "SELECT 1 as t, 'o' as k, " + ItemSummary.FULL_PROJECTION + " FROM others WHERE download>0 UNION ALL " +
                    "SELECT 0, '0a', '0', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL  ORDER BY t ASC, download DESC;", null);


            // Favorites use the same shape: rows whose favorite column is not NULL, led by a '0b'
            // marker row, then items with the largest favorite value first.
            Cursor favorites = db.rawQuery("SELECT 1 as t, 'd' as k, _id, isParent, parent, runtime, title, author, prefix, seq, favorite, download, (SELECT group_concat(trim(tag), ', ') from daftags WHERE daftags._id = daf._id) as tagers FROM daf WHERE favorite NOT NULL UNION ALL " +
                    "SELECT 1 as t, 'o' as k, " + ItemSummary.FULL_PROJECTION + " FROM others WHERE favorite NOT NULL UNION ALL " +
                    "SELECT 0, '0b', '0', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL  ORDER BY t ASC, favorite DESC;", null);

            // MergeCursor walks every row of the downloads cursor before the favorites cursor, so
            // each section appears in turn, opened by its marker row.
            MergeCursor cursor = new MergeCursor(new Cursor[]{result, favorites});
            // run the queries here, on the loader thread
            cursor.getCount();
            return cursor;
        }
    }
}
