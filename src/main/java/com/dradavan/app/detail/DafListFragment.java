/*
 * Lists daf entries from the database. With an "id" argument it shows that entry's children.
 * Without one it shows the root entries under a DafYomiWidget header, and the most recently
 * published non-parent entry becomes the header's data. DafCursorLoader runs the queries off the
 * main thread and returns a DafLoadResult holding the list cursor and the optional featured entry,
 * which onLoadFinished swaps into the adapter. A second loader fills the widget's
 * IndexedValueStore, and taps open entries through playerView.
 */
package com.dradavan.app.detail;

import android.app.Activity;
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
import com.dradavan.app.adapter.HeaderSimpleCursorAdapter;
import com.dradavan.app.adapter.SingleHeaderAdapter;
import com.dradavan.app.model.BrowseEntry;
import com.dradavan.app.model.IndexedValueStore;
import com.dradavan.app.adapter.RowViewBinder;
import com.dradavan.app.loaders.CursorHolder;
import com.dradavan.app.loaders.ManagedCursorLoader;
import com.dradavan.app.widgets.DafYomiWidget;

public class DafListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<DafListFragment.DafLoadResult> {

    /**
     * Either a plain SimpleCursorAdapter or a HeaderSimpleCursorAdapter, chosen in onCreate by
     * whether dafId is null.
     */
    protected SimpleCursorAdapter adapter;
    /**
     * Null means the root is being browsed, which changes both the adapter type and the queries
     * DafCursorLoader runs.
     */
    private String dafId;
    /**
     * Created only in root mode. Whether it is non-null decides if the store loader may be
     * started.
     */
    private DafYomiWidget dafWidget;

    private LoaderManager.LoaderCallbacks<IndexedValueStore> storeCallbacks = new LoaderManager.LoaderCallbacks<IndexedValueStore>() {

        @Override
        public Loader<IndexedValueStore> onCreateLoader(int i, Bundle bundle) {
            // Builds the store loader through the widget, so this callback must only be registered
            // while dafWidget is non-null.
            return dafWidget.createStoreLoader(getActivity().getApplicationContext(), database);
        }

        @Override
        public void onLoadFinished(Loader<IndexedValueStore> loader, IndexedValueStore store) {
            // Hands the loaded store to the widget header so it can display it.
            if(dafWidget != null){
                dafWidget.bindStore(store);
            }
        }

        @Override
        public void onLoaderReset(Loader<IndexedValueStore> loader) {}

    };

    @Override
    public void refresh(){
        // Restarts both loaders so the list and the widget's store reload; loader 914218 is started here
        // only when a widget exists, since onCreateLoader builds it through the widget.
        getLoaderManager().restartLoader(61421, null, this);
        if(dafWidget != null) getLoaderManager().restartLoader(914218, null, storeCallbacks);
    }


    /**
     * Unlike refresh, this does not check dafWidget. Callers must only use it in root mode,
     * because the store callbacks build their loader through the widget.
     */
    public void restartStoreLoader(){
        getLoaderManager().restartLoader(914218, null, storeCallbacks);
    }

    public DafListFragment (){
        super(false);
    }


    public static DafListFragment newInstance(String dafId){
        DafListFragment fragment = new DafListFragment();

        Bundle b = new Bundle();
        b.putString("id", dafId);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The list loader is always started; the store loader only when onCreate created a widget, i.e.
        // when browsing the root.
        getLoaderManager().initLoader(61421, null, this);

        if(dafWidget != null) {
            getLoaderManager().initLoader(914218, null, storeCallbacks);
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A type 0 row yields a Cursor positioned at that row, and a type 1 row yields a
        // BrowseEntry. Any other view type is ignored.
        int viewType = adapter.getItemViewType(position);
        Bundle b;

        switch(viewType){
            case 0:
                Cursor dafCursor = (Cursor) adapter.getItem(position);
                if(dafCursor != null) {
                    // The flag is stored as an integer, and only the value 1 counts as a parent.
                    boolean isParent = dafCursor.getInt(dafCursor.getColumnIndex("isParent")) == 1;
                    String parentId = LkwdDatabase.getStringByName(dafCursor, "parent");
                    String prefix = LkwdDatabase.getStringByName(dafCursor, "prefix");
                    // id is the adapter's row id, which a CursorAdapter takes from the _id column.
                    playerView.openItem("daf", Long.toString(id), isParent, parentId, prefix);
                } else {
                    // A null item opens nothing and is reported as an analytics "internal_err"
                    // event instead. The two item names tell the cursor branch apart from the
                    // entry branch.
                    b = new Bundle();
                    b.putString(FirebaseAnalytics.Param.ITEM_NAME, "0x0000000001");
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("internal_err", b);
                }
                break;
            case 1:
                BrowseEntry entry = (BrowseEntry) adapter.getItem(position);
                if(entry != null) {
                    boolean isParent = entry.isParent;
                    String parentId = entry.parentId;
                    String prefix = entry.prefix;
                    playerView.openItem("daf", Long.toString(id), isParent, parentId, prefix);
                } else {
                    b = new Bundle();
                    b.putString(FirebaseAnalytics.Param.ITEM_NAME, "0x0000000002");
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("internal_err", b);
                }
                break;
            default:
                return;
        }
    }

    /**
     * Always opens the daf as a non-parent entry. onCreate registers this fragment as the widget's
     * click callback, so widget taps arrive here.
     */
    public void openDaf(String parentId, String prefix, String dafId) {
        playerView.openItem("daf", dafId, false, parentId, prefix);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Activity a = getActivity();

        Bundle bundle = getArguments();

        // A missing "id" leaves dafId null, which selects root mode.
        if(bundle.containsKey("id")){
            dafId = bundle.getString("id");
        } else {
            dafId = null;
        }

        //If no id specified, show daf browser widget
        if(dafId == null){
            dafWidget = new DafYomiWidget(a);
            dafWidget.setDafClickCallback(this);
            // Starts with a null cursor, and rows appear once onLoadFinished swaps one in.
            // columnNames and viewIds map cursor columns to the row's views.
            adapter = new HeaderSimpleCursorAdapter(getActivity(), dafWidget, R.layout.list_daf, null, RowViewBinder.columnNames, RowViewBinder.viewIds, 0);

        } else {

            adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_daf, null, RowViewBinder.columnNames, RowViewBinder.viewIds, 0);

        }

        // Both modes bind rows through the same RowViewBinder, built from settings.
        adapter.setViewBinder(new RowViewBinder(settings));
        setListAdapter(adapter);

    }

    @Override
    public Loader<DafLoadResult> onCreateLoader(int loaderId, Bundle bundle) {
        // Reads dafId set in onCreate. A null id makes the loader run the root queries.
        return new DafCursorLoader(getActivity().getApplicationContext(), database, dafId);
    }

    @Override
    public void onLoadFinished(Loader<DafLoadResult> loader, DafLoadResult result) {

        // A null result clears both the list and, in root mode, the header.
        if(result == null) {
            adapter.swapCursor(null);
            if(adapter instanceof SingleHeaderAdapter){
                ((SingleHeaderAdapter)adapter).setHeader(null);
            }
            return;
        }

        adapter.swapCursor(result.cursor);

        // Only the header adapter used in root mode takes a header. result.daf is null there when
        // no non-parent entry exists.
        if(adapter instanceof SingleHeaderAdapter){
            ((SingleHeaderAdapter)adapter).setHeader(result.daf);
        }

    }

    @Override
    public void onLoaderReset(Loader<DafLoadResult> loader) {
        // Drops only the cursor. The header keeps its last entry.
        adapter.swapCursor(null);
    }


    /**
     * Pairs the list cursor inherited from CursorHolder with a featured entry that is filled only
     * when browsing the root.
     */
    public static final class DafLoadResult extends CursorHolder {
        public BrowseEntry daf;
    }

    /**
     * Runs both queries on the loader's background thread and keeps the target parent id fixed for
     * this loader's lifetime.
     */
    public static final class DafCursorLoader extends ManagedCursorLoader<DafLoadResult> {

        private LkwdDatabase ld;
        private String parentId;

        public DafCursorLoader(Context context, LkwdDatabase ld, String parentId){
            super(context);
            this.ld = ld;
            this.parentId = parentId;
        }

        @Override
        public DafLoadResult loadInBackground() {
            SQLiteDatabase db = ld.getWritableDatabase();


            DafLoadResult combo = new DafLoadResult();
            String[] args = null;

            //If null, we're browsing the root
            if(parentId == null){

                //Store first item as feature
                String mainQuery =
                        "SELECT _id, isParent, parent, runtime, title, author, prefix, seq, favorite, download, (SELECT group_concat(trim(tag), ', ') from daftags WHERE daftags._id = daf._id) as tagers"+
                                " FROM daf WHERE isParent=0 ORDER BY published DESC LIMIT 1;";

                // On an empty result moveToFirst fails and combo.daf stays null. This cursor is
                // closed once its first row has been read into a BrowseEntry.
                Cursor daf = db.rawQuery(mainQuery, null);
                if (daf.moveToFirst()) {
                    combo.daf = new BrowseEntry(daf);
                }
                daf.close();


            }

            Cursor c;
            String listQuery;

            //Get first chapters / elements
            if (parentId != null) {

                // Children come back oldest first by published date. Each row gets a tagers column
                // that joins its trimmed tags from daftags with ", ". The parent id is bound as an
                // argument rather than concatenated into the SQL.
                listQuery = "SELECT _id, isParent, parent, runtime, title, author, prefix, seq, favorite, download, (SELECT group_concat(trim(tag), ', ') from daftags WHERE daftags._id = daf._id) as tagers" +
                        " FROM daf WHERE parent = ? ORDER BY published;";

                args = new String[]{parentId};

            } else {

                // Root entries are those with a NULL parent. args stays null because this query
                // has no placeholders.
                listQuery = "SELECT _id, isParent, parent, runtime, title, author, prefix, seq, favorite, download, (SELECT group_concat(trim(tag), ', ') from daftags WHERE daftags._id = daf._id) as tagers" +
                        " FROM daf WHERE parent IS NULL ORDER BY published;";

            }




            c = db.rawQuery(listQuery, args);

            if(c != null){
                // getCount forces the query to run here on the background thread, so the cursor is
                // filled before it reaches the UI thread.
                c.getCount();
            }


            // This cursor stays open because the adapter reads it after it is swapped in.
            combo.cursor = c;

            return combo;

        }
    }
}
