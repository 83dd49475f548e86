/*
 * Shows the detail screen for one item. It reads the table type and id from its arguments, loads
 * the item with ItemWithTagsLoader, hands it to the player view and fills in the title, content
 * and image. Views are found in onCreateView and data arrives in onLoadFinished, so both call
 * bindContent. That method does nothing until the view exists and fills fields only once an item
 * is present. The LoadingWidget switches between loading, content and error, and its retry
 * restarts the loader.
 */
package com.dradavan.app.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dradavan.app.model.MediaItem;
import com.dradavan.app.model.OtherItem;
import com.dradavan.app.loaders.ImageViewLoadTask;
import com.dradavan.app.loaders.ItemWithTagsLoader;
import com.dradavan.app.R;
import com.dradavan.app.widgets.LoadingWidget;

public class OtherDetailFragment extends ItemDetailFragment
        implements LoaderManager.LoaderCallbacks<MediaItem>, LoadingWidget.OnRetryListener
{
    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;
    private LoadingWidget loadingWidget;
    private View rootView;

    private void bindContent() {
        // Returns early when a load finishes before onCreateView has run; the later call from
        // onCreateView then fills the views.
        if (rootView == null) return;

        if (item != null) {
            // The cast assumes the loaded MediaItem is an OtherItem.
            OtherItem other = (OtherItem)item;

            // Items under this parent use a bundled image instead of remote artwork
            if (other.parent != null && other.parent.equals("5697982787747840")) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(R.drawable.reidbites);
            }
            else if (other.artworkUrl != null && !other.artworkUrl.isEmpty()) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                new ImageViewLoadTask(imageView, null)
                        .execute(other.artworkUrl);
            }
            titleView.setText(other.title);
            // Null content leaves the view's existing text in place.
            if (other.content != null) {
                contentView.setText(other.content);
            }
        }

        // Runs even when no item loaded, so the options menu is rebuilt against the current item
        // state.
        getActivity().invalidateOptionsMenu();
    }

    public static OtherDetailFragment newInstance(String type, String id) {
        OtherDetailFragment ret = new OtherDetailFragment();

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("id", id);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onRetry() {
        // Restarts loader 5, the id initLoader uses, so the retry replaces the failed load;
        // onCreateLoader then shows the loading state again.
        getLoaderManager().restartLoader(5, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(5, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Read in onCreate because onCreateLoader needs both values when onActivityCreated starts
        // the loader.
        type = args.getString("type");
        itemId = args.getString("id");
    }

    @Override
    public Loader<MediaItem> onCreateLoader(int id, Bundle args) {
        // Skipped when the view has not been built yet.
        if (loadingWidget != null)
            loadingWidget.showLoading();

        return new ItemWithTagsLoader(getActivity(), database, type, itemId);
    }

    @Override
    public void onLoadFinished(Loader<MediaItem> loader, MediaItem data) {
        item = data;
        // The player view gets the result even when it is null.
        playerView.setCurrentItem(data);

        if (loadingWidget != null) {
            if (item != null)
                loadingWidget.showContent();
            else
                loadingWidget.showError();
        }

        bindContent();
    }

    @Override
    public void onLoaderReset(Loader<MediaItem> loader) {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        rootView = inflater.inflate(R.layout.fragment_detail_others,
                container, false);

        loadingWidget = (LoadingWidget)rootView.findViewById(R.id.loadingWidget);
        loadingWidget.setOnRetryListener(this);

        imageView = (ImageView)rootView.findViewById(R.id.otherImg);
        titleView = (TextView)rootView.findViewById(R.id.title2);
        contentView = (TextView)rootView.findViewById(R.id.content);

        bindContent();
        return rootView;
    }
}
