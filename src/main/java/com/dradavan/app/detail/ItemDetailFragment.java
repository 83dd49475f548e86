/*
 * Serves as the base for detail screens. onCreate gathers the database, the tracker, the
 * preferences, the bitmap cache and the system DownloadManager, and turns on the options menu.
 * Subclasses set type, itemId and item. onPrepareOptionsMenu then shows the download or delete
 * item and the favorite toggle from the item's download id and favorite flag. The favorite,
 * download and delete actions each write to the database through a background task, update the
 * in-memory item right away, invalidate the menu and bump the tracker version so listening screens
 * refresh.
 */
package com.dradavan.app.detail;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;
import com.dradavan.app.callback.PlayerView;
import com.dradavan.app.callback.UpdateNotifier;
import com.dradavan.app.helper.BitmapCache;
import com.dradavan.app.helper.DownloadHelper;
import com.dradavan.app.loaders.DownloadUpdateTask;
import com.dradavan.app.loaders.FavoriteUpdateTask;
import com.dradavan.app.loaders.FileDeleteTask;
import com.dradavan.app.loaders.ImagePrefetchTask;
import com.dradavan.app.model.DafItem;
import com.dradavan.app.model.MediaItem;

/**
 * Base fragment for showing a media item, with menu actions for
 * downloading, favoriting and sharing it.
 */
public class ItemDetailFragment extends Fragment {

    protected DownloadManager downloadManager;
    protected LkwdDatabase database;
    protected UpdateNotifier tracker;
    protected PreferencesStore preferences;
    protected BitmapCache bitmapCache;
    /**
     * type and itemId are the key passed to the database update tasks; subclasses set them in
     * onCreate.
     */
    protected String type;
    protected String itemId;
    /**
     * Stays null until a subclass loads it; the actions check for null first.
     */
    protected MediaItem item;
    protected PlayerView playerView = PlayerView.EMPTY;

    private void shareItem() {
        if (item == null) {
            return;
        }
        // The shared text is "Listen to <title>", then " by <author>" only when an author exists,
        // then a fixed app sentence and the web URL. The subject line is built from the title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        StringBuilder sb = new StringBuilder();
        sb.append("Listen to ");
        sb.append(item.title);
        if (item.author != null) {
            sb.append(" by ");
            sb.append(item.author);
        }
        sb.append(" on the Riverside Learning app. ");
        sb.append(item.getWebUrl());
        intent.putExtra(Intent.EXTRA_SUBJECT, "Riverside Learning - " + item.title);
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        startActivity(Intent.createChooser(intent, "Share via"));
    }

    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; a read-only mount returns false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static ItemDetailFragment forType(String type, String id) {
        // Throws NullPointerException for a null type. Every type other than "daf" goes to
        // OtherDetailFragment.
        if (type.equals("daf")) {
            return DafDetailFragment.newInstance(id);
        }
        return OtherDetailFragment.newInstance(type, id);
    }

    private void setFavorite(boolean f) {
        // The database write runs in the background, passed as three strings; the in-memory flag
        // is set at once so the menu can update without waiting for it.
        new FavoriteUpdateTask(database).execute(new String[]{type, itemId, Boolean.toString(f)});
        item.favorite = f;

        getActivity().invalidateOptionsMenu();
        tracker.bumpVersion();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (item != null) {

            if (item.isDownloadable()) {
                // A download id of 0 or below means no download; deleteDownload stores 0 to clear
                // it. Example: 0 shows Download, while an id of 42 shows Delete.
                if (item.download <= 0L) {
                    menu.findItem(R.id.menuDelete).setVisible(false);
                    menu.findItem(R.id.menuDownload).setVisible(true);
                } else {
                    menu.findItem(R.id.menuDelete).setVisible(true);
                    menu.findItem(R.id.menuDownload).setVisible(false);
                }
            } else {
                menu.findItem(R.id.menuDelete).setVisible(false);
                menu.findItem(R.id.menuDownload).setVisible(false);
            }

            // The Off item is visible while the item is not a favorite, and selecting it sets
            // favorite to true.
            if (item.favorite) {
                menu.findItem(R.id.menuFavoriteOff).setVisible(false);
                menu.findItem(R.id.menuFavoriteOn).setVisible(true);
            } else {
                menu.findItem(R.id.menuFavoriteOff).setVisible(true);
                menu.findItem(R.id.menuFavoriteOn).setVisible(false);
            }
        }
        // Visibility is set before calling super.
        super.onPrepareOptionsMenu(menu);
    }

    public void deleteDownload() {
        if (item == null) {
            return;
        }

        if (item.download <= 0L) {
            return;
        }

        // The URI is looked up first because remove deletes the DownloadManager entry for this id.
        Uri uri = DownloadHelper.getDownloadedUri(downloadManager, item.download);
        downloadManager.remove(item.download);

        // Only URIs with a non-content scheme go to FileDeleteTask; a null URI or a content URI
        // skips it.
        if (uri != null && uri.getScheme() != null && !uri.getScheme().equals("content")) {
            new FileDeleteTask(getActivity()).execute(uri);
        }

        // Stores 0 in the database and in memory, matching the "no download" test in
        // onPrepareOptionsMenu.
        new DownloadUpdateTask(database).execute(new String[] {type, itemId, Long.toString(0L)});
        item.download = 0L;

        getActivity().invalidateOptionsMenu();
        tracker.bumpVersion();
    }

    public void startDownload() {
        if (item == null || !item.isDownloadable()) {
            return;
        }

        String url = item.getDownloadUrl();

        DownloadManager.Request request;
        try {
            // Request accepts only http and https URIs and throws IllegalArgumentException for
            // others.
            request = new DownloadManager.Request(Uri.parse(url));
        } catch (IllegalArgumentException e) {
            // not a downloadable http(s) URL
            return;
        }


        // With external storage not mounted, no destination is set and DownloadManager uses its
        // default location.
        if (isExternalStorageMounted()) {
            // The file name is the URL's last path segment; for ".../shiur/b2.mp3" that is
            // "b2.mp3".
            String lastPathSegment = Uri.parse(url).getLastPathSegment();
            request.setDestinationInExternalFilesDir(getActivity(), null, lastPathSegment);
        }

        request.setDescription(item.title);

        request.setTitle(getResources().getString(R.string.app_name));


        // enqueue the file
        long reference = downloadManager.enqueue(request);

        // The id returned by enqueue is stored, which flips the menu to Delete and lets
        // deleteDownload find the download later.
        new DownloadUpdateTask(database).execute(new String[] {type, itemId, Long.toString(reference)});
        item.download = reference;

        getActivity().invalidateOptionsMenu();
        tracker.bumpVersion();

        if (item instanceof DafItem) {
            // Example: prefix "ber" with seq 2 passes {"ber", "2a"}; the prefetch runs on the
            // shared thread pool, not the serial executor.
            DafItem daf = (DafItem)item;

            // Preload the page images now
            new ImagePrefetchTask(bitmapCache).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {daf.prefix, daf.seq + "a"});
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PlayerView or this cast throws ClassCastException.
        playerView = (PlayerView) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
        Activity activity = getActivity();
        database = LkwdDatabase.getInstance(activity);
        tracker = UpdateNotifier.getInstance(activity);
        preferences = PreferencesStore.getInstance(activity);
        bitmapCache = BitmapCache.getInstance(activity);

        downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Fills the menu from menu_detail; onPrepareOptionsMenu then picks which of its items are
        // visible.
        inflater.inflate(R.menu.menu_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Goes back to the EMPTY placeholder on detach, so later calls never reach a stale
        // activity.
        playerView = PlayerView.EMPTY;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Here the parameter item is the MenuItem and hides the field, so the media item is
        // reached as this.item.
        if (item == null) {
            return false;
        }
        switch(item.getItemId()) {
            case R.id.menuFavoriteOff:
                setFavorite(true);
                return true;
            case R.id.menuFavoriteOn:
                setFavorite(false);
                return true;
            case R.id.menuDownload:
                // The analytics event is logged only for a loaded item; startDownload still runs
                // afterwards and returns on its own when there is no item.
                if (this.item != null) {
                    Bundle params = new Bundle();
                    params.putString("item_id", this.item.getRelativePath());
                    FirebaseAnalytics.getInstance(getContext()).logEvent("download_start", params);
                }

                startDownload();
                return true;
            case R.id.menuDelete:
                deleteDownload();
                return true;
            case R.id.menuShare:
                shareItem();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
