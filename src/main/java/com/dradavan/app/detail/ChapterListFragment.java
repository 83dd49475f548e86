/*
 * Loads the children of one daf id through a ChildrenLoader and hands the resulting ItemTree to a
 * DafPageAdapter, and refresh reruns that same loader. A tap either opens the tapped page in the
 * player or, when the adapter returns no page for that row, toggles the study mark for that row's
 * index and bumps the tracker's version. onCreate must run before the loader starts, because
 * onCreateLoader reads dafId and onLoadFinished needs the adapter it builds.
 */
package com.dradavan.app.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dradavan.app.adapter.DafPageAdapter;
import com.dradavan.app.model.tree.ItemTree;
import com.dradavan.app.model.tree.LeafItem;
import com.dradavan.app.helper.StudyMarks;
import com.dradavan.app.loaders.ChildrenLoader;

/**
 * Lists the pages under one daf entry; "id" is required and "pid", the tractate prefix, is
 * passed through to the adapter and to StudyMarks.
 */
public class ChapterListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<ItemTree> {

    protected DafPageAdapter adapter;
    private String dafId;
    private String prefix;

    public ChapterListFragment (){
        super(false);
    }

    public static ChapterListFragment newInstance(String dafId, String prefix){
        ChapterListFragment fragment = new ChapterListFragment();
        Bundle b = new Bundle();
        b.putString("id", dafId);
        b.putString("pid", prefix);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void refresh(){
        // Uses the same loader id as onActivityCreated, so the running loader is replaced and
        // onLoadFinished fires again with fresh children.
        getLoaderManager().restartLoader(614299, null, this);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public Loader<ItemTree> onCreateLoader(int loaderId, Bundle bundle) {
        // The application context is given to the loader so it does not hold on to the activity.
        return new ChildrenLoader(getActivity().getApplicationContext(), database, dafId);
    }

    @Override
    public void onLoadFinished(Loader<ItemTree> loader, ItemTree items) {
        if(adapter != null) {
            adapter.setPages(items);
        }
    }

    @Override
    public void onLoaderReset(Loader<ItemTree> loader) {
        if(adapter != null) {
            // Clears the adapter when the loader's data is released, so no stale tree stays bound
            // to the list.
            adapter.setPages(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(614299, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Fails fast because the loader query needs the id. A missing "pid" is allowed and leaves
        // prefix null.
        if(!b.containsKey("id")){
            throw new IllegalArgumentException("853u9j");
        }
        dafId = b.getString("id");
        prefix = b.getString("pid");

        adapter = new DafPageAdapter(getActivity(), settings, prefix);

        setListAdapter(adapter);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if(adapter == null){
            return;
        }

        // Passes the shared DafPageAdapter.sharedPageRef, whose index the else branch reads when
        // no page comes back.
        LeafItem page = adapter.getPage(position, DafPageAdapter.sharedPageRef);

        if(page != null){
            String eid = page.id;
            boolean isParent = page.isParent;
            String parentId = page.parentId;
            playerView.openItem("daf", eid, isParent, parentId, null);
        } else {
            // A row with no page is treated as a study-mark toggle for the index left in
            // sharedPageRef. bumpVersion then signals that the marks changed.
            StudyMarks.toggleDaf(settings, prefix, DafPageAdapter.sharedPageRef.index);
            tracker.bumpVersion();
        }

    }


}
