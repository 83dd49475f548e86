/*
 * Runs a full-text search over two tables, lists the matches and opens a tapped match in the
 * player view. The query string arrives in the arguments. SearchLoader binds it, with a trailing
 * wildcard, to SEARCH_QUERY. That query merges hits from daf and others into one cursor, tagged by
 * a k column and sorted by published date. DafCursorAdapter renders the cursor and, on a click,
 * supplies the table name for the row so the right item opens.
 */
package com.dradavan.app.detail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.adapter.DafCursorAdapter;
import com.dradavan.app.model.ItemSummary;
import com.dradavan.app.loaders.CursorLoaderBase;

public class SearchFragment
        extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    protected DafCursorAdapter adapter;
    private String query;

    public static SearchFragment newInstance(String query) {
        SearchFragment fragment = new SearchFragment();

        Bundle args = new Bundle();
        args.putString("q", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onListItemClick(ListView lv, View view, int position, long id) {
        super.onListItemClick(lv, view, position, id);

        // The adapter positions its cursor on the tapped row before returning it.
        Cursor cur = (Cursor)adapter.getItem(position);
        if (cur != null) {
            // The table name is derived from the row rather than fixed, because rows from both
            // tables share one cursor.
            String type = DafCursorAdapter.typeNameOf(cur);
            boolean isParent = (cur.getInt(cur.getColumnIndex("isParent")) == 1);
            String parent = LkwdDatabase.getStringByName(cur, "parent");
            String prefix = LkwdDatabase.getStringByName(cur, "prefix");

            playerView.openItem(type, Long.toString(id), isParent, parent, prefix);
        }
        else {
            Bundle params = new Bundle();
            // Logged when no cursor is found at the position. The code differs from the one
            // OthersListFragment logs, so the two places can be told apart.
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "0x0000000007");
            FirebaseAnalytics.getInstance(settings.getContext())
                    .logEvent("internal_err", params);
        }
    }

    @Override
    public void refresh() {
        // Uses the same id as initLoader, so the search runs again with the same query.
        getLoaderManager().restartLoader(62423, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(62423, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Only the presence of the key is checked. A null query makes SearchLoader return no
        // cursor at all.
        if (!args.containsKey("q"))
            throw new IllegalArgumentException("928u3m");

        query = args.getString("q");
        adapter = new DafCursorAdapter(getActivity(), null, 0);
        setListAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SearchLoader(
                getActivity().getApplicationContext(),
                database, query);
    }

    /**
     * Each MATCH searches one full-text table and returns docids, which are matched against _id in
     * the content table. UNION ALL needs both SELECTs to give the same number of columns. The
     * first lists its columns and joins its tags into tagers, while the second relies on
     * ItemSummary.FULL_PROJECTION to line up. k is 'd' or 'o' by source table, and ORDER BY
     * applies to the combined rows.
     */
    private static final String SEARCH_QUERY = "SELECT 'd' as k, published, _id, isParent, parent, runtime, title, author, prefix, seq, favorite, download, (SELECT group_concat(trim(tag), ', ') from daftags WHERE daftags._id = daf._id) as tagers FROM daf WHERE _id IN (SELECT docid FROM dafft WHERE dafft MATCH ?) " +
            " UNION ALL " +
            " SELECT 'o' as k, published, " + ItemSummary.FULL_PROJECTION + " FROM others " +
            " WHERE _id IN (SELECT docid FROM othersft WHERE othersft MATCH ?) " +
            " ORDER BY published;";

    @SuppressWarnings("WeakerAccess")
    public static final class SearchLoader
            extends CursorLoaderBase
    {
        private LkwdDatabase database;
        private String query;

        public SearchLoader(Context context,
                            LkwdDatabase database,
                            String query)
        {
            super(context);
            this.database = database;
            this.query = query;
        }

        @Override
        public Cursor loadInBackground() {
            // Stays null when query is null, and the loader then delivers a null cursor.
            Cursor cursor = null;
            SQLiteDatabase db = database.getWritableDatabase();

            if (query != null) {
                // The trailing * makes the last term a prefix match, so " tal " becomes "tal*" and
                // matches words that begin with tal. Both placeholders get the same term.
                String inQuery = query.trim() + '*';

                cursor = db.rawQuery(SEARCH_QUERY,
                        new String[] { inQuery, inQuery });
            }

            // Forces the query to run on the loader thread. A term that the full-text syntax rejects,
            // such as one with an unclosed quote, gives no results.
            try {
                if (cursor != null) cursor.getCount();
            } catch (SQLiteException e) {
                // The failed cursor is closed before it is dropped.
                cursor.close();
                cursor = null;
            }
            return cursor;
        }
    }
}
