/*
 * Shows one daf item together with its tags. Loader id 4 loads the item through
 * ItemWithTagsLoader. onLoadFinished stores the result, passes it to the player view, switches the
 * loading widget to content or error, and rebuilds the tag list. The list has a disabled header
 * row plus one row per tag, and tapping a tag opens SearchActivity with that tag as the query. The
 * view button opens DafActivity. The mark-completed button toggles a StudyMarks entry keyed by
 * prefix and seq, refreshes the button icon and bumps the shared version so listening lists
 * refresh.
 */
package com.dradavan.app.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dradavan.app.R;
import com.dradavan.app.RowViewHolder;
import com.dradavan.app.activity.DafActivity;
import com.dradavan.app.activity.SearchActivity;
import com.dradavan.app.helper.StudyMarks;
import com.dradavan.app.loaders.ItemWithTagsLoader;
import com.dradavan.app.model.DafItem;
import com.dradavan.app.model.MediaItem;
import com.dradavan.app.widgets.LoadingWidget;

public class DafDetailFragment extends ItemDetailFragment implements LoaderManager.LoaderCallbacks<MediaItem>, LoadingWidget.OnRetryListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private Button completeButton;
    private View rootView;
    private LoadingWidget loadingView;
    private ListView list;

    /**
     * Called both from onLoadFinished and from onCreateView, in whichever order they happen; the
     * rootView check skips the work when no view exists yet.
     */
    private void updateList() {
        if (rootView == null) {
            return;
        }
        // Makes the menu be prepared again, so the inherited download and favorite items match the
        // newly loaded item.
        getActivity().invalidateOptionsMenu();

        // A null or non-daf item leaves the placeholder adapter, which shows only the header.
        if (item != null && item instanceof DafItem) {
            DafItem daf = (DafItem)item;
            // Rebuilds the adapter with the item's tags as the tag rows below the header.
            list.setAdapter(new TagListAdapter(rootView.getContext(), new StudyMarks.PageRecord(preferences, daf), daf.tags));
            updateCompletedIcon();
        }
    }

    private void updateCompletedIcon() {
        // A null item returns below; a non-DafItem would throw ClassCastException at this cast.
        DafItem daf = (DafItem)item;
        if (daf == null) {
            return;
        }
        // Without a prefix or a positive seq there is no key to look up, so the icon keeps its
        // layout default.
        if (daf.prefix == null || daf.seq <= 0) {
            return;
        }

        // Example: if StudyMarks reports prefix "ber" with seq 5 as marked, the checked drawable
        // goes above the button text; otherwise the checkable one does.
        int icon = StudyMarks.isMarked(preferences, daf.prefix, daf.seq) ? R.drawable.ic_action_checked : R.drawable.ic_action_checkable;
        completeButton.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    }

    /**
     * The id goes in the arguments bundle, and onCreate reads it back as itemId.
     */
    public static DafDetailFragment newInstance(String id) {
        DafDetailFragment fragment = new DafDetailFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Uses the same prefix and seq guard as updateCompletedIcon, then toggles the mark, redraws
     * the icon and bumps the tracker version so other screens see the change.
     */
    private void markCompleted() {
        if (item == null) {
            return;
        }
        DafItem daf = (DafItem)item;
        if (daf.prefix == null || daf.seq <= 0) {
            return;
        }
        StudyMarks.toggleDaf(preferences, daf.prefix, daf.seq);
        updateCompletedIcon();
        tracker.bumpVersion();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onLoadFinished(Loader<MediaItem> loader, MediaItem item) {
        // item is null when loading failed, which shows the error state and leaves the list
        // untouched.
        this.item = item;
        playerView.setCurrentItem(this.item);
        if (loadingView != null) {
            if (this.item != null) {
                loadingView.showContent();
            } else {
                loadingView.showError();
            }
        }
        updateList();
    }

    @Override
    public void onRetry() {
        // restartLoader discards the existing loader with id 4 and calls onCreateLoader again,
        // which puts the widget back into its loading state.
        getLoaderManager().restartLoader(4, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 4 if there is one, so a recreated fragment
        // can get the loaded result without starting a new load.
        getLoaderManager().initLoader(4, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // type and itemId are the key that the inherited favorite and download actions pass to the
        // database tasks.
        type = "daf";
        // Assumes the arguments from newInstance; a fragment built without arguments throws
        // NullPointerException here.
        itemId = args.getString("id");
    }

    @Override
    public Loader<MediaItem> onCreateLoader(int i, Bundle bundle) {
        if (loadingView != null) {
            // Guarded because the loader may be created while no view exists.
            loadingView.showLoading();
        }
        return new ItemWithTagsLoader(getActivity(), database, "daf", itemId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_view_daf:
                if (this.item != null) {
                    Intent intent = new Intent(getActivity(), DafActivity.class);
                    DafActivity.putDafExtra(intent, (DafItem)this.item);
                    startActivity(intent);
                }
                break;
            case R.id.button_mark_completed:
                markCompleted();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Row 0 is the disabled header, so taps reach this only for tag rows, whose item is the
        // tag string used as the search query.
        Adapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }
        Object v = adapter.getItem(pos);
        if (v == null) {
            return;
        }
        String tag = (String)v;
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        SearchActivity.putQueryExtra(intent, tag);

        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_detail_daf, container, false);
        loadingView = (LoadingWidget)rootView.findViewById(R.id.loadingWidget);
        loadingView.setOnRetryListener(this);
        completeButton = (Button)rootView.findViewById(R.id.button_mark_completed);
        completeButton.setOnClickListener(this);

        rootView.findViewById(R.id.button_view_daf).setOnClickListener(this);

        list = (ListView)rootView.findViewById(R.id.dafList);
        list.setOnItemClickListener(this);
        // A placeholder with no tags shows only the header row until the load finishes.
        list.setAdapter(new TagListAdapter(rootView.getContext(), null, null));

        // Covers a load that finished before the view existed, when the earlier updateList call
        // returned early.
        updateList();

        return rootView;
    }

    @Override
    public void onLoaderReset(Loader<MediaItem> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Position 0 is a fixed header and positions 1 to n map to tags[0] to tags[n-1]. With null
     * tags the adapter holds only the header.
     */
    public static class TagListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String[] tags;

        public TagListAdapter(Context context, StudyMarks.PageRecord daf, String[] tags) {
            inflater = LayoutInflater.from(context);
            this.tags = tags;
        }

        @Override
        public int getCount() {
            // Example: 3 tags give a count of 4; null tags give 1.
            int length = 0;
            if (tags != null) {
                length = tags.length;
            }
            // one extra row for the header
            length++;
            return length;
        }

        @Override
        public Object getItem(int i) {
            if (i == 0) {
                return "Tags / Topics";
            }
            if (tags != null) {
                // Example: i = 1 returns tags[0]; the header takes position 0, hence the shift.
                return tags[i-1];
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int i) {
            // 1 marks the header and 0 a tag row, matching getViewTypeCount of 2, so a recycled
            // view always comes from the same layout.
            if (i == 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int viewType = getItemViewType(i);

            RowViewHolder vh;
            if (view == null) {
                int layout = R.layout.list_action;
                if (viewType == 1) {
                    layout = R.layout.list_action_header2;
                }
                // Picks the header layout only for type 1; the holder is stored in the view's tag
                // so recycled rows skip findViewById.
                view = inflater.inflate(layout, viewGroup, false);
                vh = new RowViewHolder();
                vh.title = (TextView)view.findViewById(R.id.daf_title);
                // The layout may have no checkbox, which leaves this null; tag rows hide it when
                // it exists.
                vh.checkBox = (CheckBox)view.findViewById(R.id.daf_checked);
                view.setTag(vh);
            } else {
                vh = (RowViewHolder) view.getTag();
            }

            Object v = getItem(i);
            if (v == null) {
                return view;
            }
            if (v instanceof String) {
                String tag = (String)v;
                vh.title.setText(tag);
                if (vh.checkBox != null) {
                    vh.checkBox.setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int i) {
            // The header is not clickable, so onItemClick never receives position 0.
            return getItemViewType(i) != 1;
        }
    }
}
