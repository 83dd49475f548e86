/*
 * Lists the children of one parent item from a given table, newest first, or the top-level rows
 * when no parent id is given. A tapped row opens in the player view. The table name and parent id
 * come from the arguments. onCreate builds a SimpleCursorAdapter bound through AuthorViewBinder.
 * The nested ChildrenLoader queries the database off the main thread and hands its cursor to the
 * adapter by swapping. Refresh restarts the same loader id, so the list reloads in place.
 */
package com.dradavan.app.detail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.R;
import com.dradavan.app.model.ItemSummary;
import com.dradavan.app.adapter.AuthorViewBinder;
import com.dradavan.app.loaders.CursorLoaderBase;

public class OthersListFragment
        extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    protected SimpleCursorAdapter adapter;

    private String itemId;
    private String type;

    public static OthersListFragment newInstance(String type, String itemId) {
        OthersListFragment ret = new OthersListFragment();

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("id", itemId);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onListItemClick(ListView lv, View view, int position, long id) {
        super.onListItemClick(lv, view, position, id);

        // The adapter positions its cursor on the tapped row before returning it, so the column
        // reads below come from that row.
        Cursor cursor = (Cursor)adapter.getItem(position);
        if (cursor != null) {
            // isParent is stored as an integer flag, and only 1 counts as true.
            boolean isParent = (cursor.getInt(cursor.getColumnIndex("isParent")) == 1);
            String parent = LkwdDatabase.getStringByName(cursor, "parent");

            // id is the row's _id column, which CursorAdapter reports as the item id. The table
            // name from the arguments becomes the type.
            playerView.openItem(type, Long.toString(id), isParent, parent, null);
        }
        else {
            // With no cursor at that position the click is dropped, and a fixed error code is
            // logged to Firebase Analytics instead.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "0x0000000006");
            FirebaseAnalytics.getInstance(settings.getContext())
                    .logEvent("internal_err", params);
        }
    }

    @Override
    public void refresh() {
        getLoaderManager().restartLoader(912, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor here.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's reference before the loader releases its cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(912, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Only the presence of the id key is checked. A present but null id is allowed and makes
        // ChildrenLoader list top-level rows.
        if (!args.containsKey("id"))
            throw new IllegalArgumentException("No ID :-(");

        itemId = args.getString("id");
        type = args.getString("type");

        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.list_others, null,
                AuthorViewBinder.columnNames,
                AuthorViewBinder.viewIds, 0);
        adapter.setViewBinder(new AuthorViewBinder());
        // The adapter starts with no cursor and shows rows once onLoadFinished swaps one in.
        setListAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The application context keeps the loader from holding on to the activity.
        return new ChildrenLoader(
                getActivity().getApplicationContext(),
                database, type, itemId);
    }

    @SuppressWarnings("WeakerAccess")
    public static final class ChildrenLoader
            extends CursorLoaderBase
    {
        private LkwdDatabase database;
        private String table, parentId;

        public ChildrenLoader(
                Context context,
                LkwdDatabase database,
                String table,
                String parentId)
        {
            super(context);
            this.database = database;
            this.table = table;
            this.parentId = parentId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor;
            SQLiteDatabase db = database.getWritableDatabase();

            // A parent id lists its children newest first. With no parent id, rows whose parent IS
            // NULL are listed oldest first. A separate clause is needed because parent=? can never
            // match NULL.
            if (parentId != null) {
                cursor = db.query(table,
                        ItemSummary.PROJECTION_COLUMNS,
                        "parent=?", new String[]{ parentId },
                        null, null, "published DESC");
            }
            else {
                cursor = db.query(table,
                        ItemSummary.PROJECTION_COLUMNS,
                        "parent IS NULL", null,
                        null, null, "published");
            }

            // getCount makes SQLite run the query and fill the cursor window here on the
            // background thread, rather than later on the UI thread.
            if (cursor != null) cursor.getCount();

            return cursor;
        }
    }
}
