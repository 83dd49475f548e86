/*
 * Shows one list built from PopularLoader results, in which entries of two kinds sit side by side,
 * and opens the tapped entry in the player view. The loader is started once the activity exists
 * and restarted by refresh. Both calls use the same id, so a restart replaces the earlier load.
 * Each MixedResults carries a flat array that the MainListAdapter receives. A click maps the entry
 * back to a table name and the ids the player needs.
 */
package com.dradavan.app.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dradavan.app.adapter.MainListAdapter;
import com.dradavan.app.loaders.PopularLoader;
import com.dradavan.app.model.BrowseEntry;
import com.dradavan.app.model.ItemSummary;
import com.dradavan.app.model.ListItem;

import java.util.Arrays;

public class MixedListFragment
        extends BaseListFragment
        implements LoaderManager.LoaderCallbacks<MixedListFragment.MixedResults>
{
    /**
     * Built in onCreate and kept across loads, but attached to the list only once a result
     * arrives.
     */
    private MainListAdapter adapter;

    public static MixedListFragment newInstance() {
        return new MixedListFragment();
    }

    @Override
    public void onListItemClick(ListView lv, View view, int position, long id) {
        Object obj = adapter.getItem(position);
        String type, itemId;
        boolean isParent; String parentId, prefix;

        if (obj == null) return;

        // The object's class decides how it opens. BrowseEntry opens from daf and passes its
        // prefix, ItemSummary opens from others with no prefix, and any other object is ignored.
        if (obj instanceof BrowseEntry) {
            BrowseEntry item = (BrowseEntry)obj;

            type = "daf";
            itemId = item.id;
            isParent = item.isParent;
            parentId = item.parentId;
            prefix = item.prefix;
        }
        else if (obj instanceof ItemSummary) {
            ItemSummary item = (ItemSummary)obj;

            type = "others";
            itemId = item.id;
            isParent = item.isParent;
            parentId = item.parentId;
            prefix = null;
        }
        else {
            /* Unknown */
            return;
        }

        playerView.openItem(type, itemId, isParent, parentId, prefix);
    }

    @Override
    public void refresh() {
        // Uses the same id as initLoader in onActivityCreated, so this discards the running load
        // and starts a fresh PopularLoader.
        getLoaderManager().restartLoader(19242, null, this);
    }

    @Override
    public void onLoadFinished(Loader<MixedResults> loader, MixedResults data) {
        // A null result clears the adapter's daf entries instead of setting an empty item array.
        if (data != null) adapter.setItems(data.items);
        else              adapter.setDafs(null);

        // The adapter is attached here rather than in onCreate, so the list has none until the
        // first load ends.
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(19242, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new MainListAdapter(getActivity(), settings);
        setListAdapter(null);
    }

    @Override
    public Loader<MixedResults> onCreateLoader(int id, Bundle args) {
        return new PopularLoader(
                getActivity().getApplicationContext(), database);
    }

    @Override
    public void onLoaderReset(Loader<MixedResults> loader) {
        // On reset the adapter drops both sections, so it no longer holds rows from the discarded
        // result.
        adapter.setSections(null, null);
    }

    @SuppressWarnings("WeakerAccess")
    public static final class MixedResults {
        public ListItem[] items;

        @Override
        public String toString() {
            return Arrays.toString(items);
        }
    }
}
