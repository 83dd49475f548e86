/*
 * Shows RecentLoader results split into two sections, daf episodes and other items, and opens a
 * tapped entry in the player view. The loader is started in onActivityCreated and restarted by
 * refresh under the same id. Each result reaches the MainListAdapter as two arrays, and a null
 * result or a reset clears both sections.
 */
package com.dradavan.app.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dradavan.app.adapter.MainListAdapter;
import com.dradavan.app.loaders.RecentLoader;
import com.dradavan.app.model.BrowseEntry;
import com.dradavan.app.model.ItemSummary;

public class SeparatedListFragment
        extends BaseListFragment
        implements LoaderManager.LoaderCallbacks<SeparatedListFragment.SplitResults>
{
    private MainListAdapter adapter;

    public static SeparatedListFragment newInstance() {
        return new SeparatedListFragment();
    }

    @Override
    public void onListItemClick(ListView lv, View view, int position, long id) {
        Object obj = adapter.getItem(position);
        String type, itemId;
        boolean isParent; String parentId, prefix;

        if (obj == null) return;

        // The object's class decides how it opens. BrowseEntry opens from daf with its prefix,
        // ItemSummary opens from others without one, and any other object is ignored.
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
        // Same id as initLoader, so this replaces the running load with a fresh RecentLoader.
        getLoaderManager().restartLoader(10222, null, this);
    }

    @Override
    public void onLoadFinished(Loader<SplitResults> loader, SplitResults data) {
        if (data != null)
            adapter.setSections(data.episodes, data.others);
        else
            adapter.setSections(null, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(10222, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is attached at once and filled by onLoadFinished, so it exists before
        // onActivityCreated starts the loader.
        setListAdapter(adapter = new MainListAdapter(getActivity(), settings));
    }

    @Override
    public Loader<SplitResults> onCreateLoader(int id, Bundle args) {
        return new RecentLoader(
                getActivity().getApplicationContext(), database);
    }

    @Override
    public void onLoaderReset(Loader<SplitResults> loader) {
        adapter.setSections(null, null);
    }

    @SuppressWarnings("WeakerAccess")
    public static final class SplitResults {
        /**
         * Passed unchanged as the first and second sections of the adapter.
         */
        public BrowseEntry[] episodes;
        public ItemSummary[] others;
    }
}
