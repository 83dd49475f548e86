/*
 * Drives the home screen: a card showing the latest daf from LatestDafLoader, a banner whose text
 * comes from settings, a circular seek bar that picks a length in minutes, and buttons that open
 * other activities. Tapping the surprise button restarts a RandomOtherLoader with that length. Its
 * OtherItem is then turned into a StreamItem, sent to the activity's media controller, and the
 * loader is destroyed. UpdateNotifier supplies data versions, and any version after the initial
 * one reloads the latest daf. The broadcast and preference listeners are registered only between
 * onResume and onPause.
 */
package com.dradavan.app.detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradavan.app.LkwdApp;
import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;
import com.dradavan.app.activity.DetailActivity;
import com.dradavan.app.activity.RecentActivity;
import com.dradavan.app.activity.ReidBitesActivity;
import com.dradavan.app.model.BrowseEntry;
import com.dradavan.app.model.OtherItem;
import com.dradavan.app.helper.LinkLauncher;
import com.dradavan.app.callback.PlayerView;
import com.dradavan.app.callback.UpdateNotifier;
import com.dradavan.app.adapter.FullRowHolder;
import com.dradavan.app.loaders.LatestDafLoader;
import com.dradavan.app.loaders.RandomOtherLoader;
import com.dradavan.app.streamer.StreamItem;
import com.dradavan.app.widgets.CircularSeekBar;

public class ExploreFragment extends Fragment implements
        CircularSeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<OtherItem>,
        UpdateNotifier.Listener,
        SharedPreferences.OnSharedPreferenceChangeListener
{
    private CircularSeekBar seekBar;
    private TextView seekLabel;
    /**
     * The last version received from UpdateNotifier, which getVersion reports back to it.
     */
    private int version;

    private LkwdDatabase database;
    /**
     * Set by the latest-daf loader. It stays null until a result arrives, and until then the card
     * shows nothing and ignores taps.
     */
    private BrowseEntry latestDaf;
    private FrameLayout latestContainer;

    private View bannerView;
    private TextView bannerText;
    private PreferencesStore settings;

    /**
     * Obtained in onCreate. It is asked to sync on every resume and on every update broadcast.
     */
    protected UpdateNotifier updateNotifier;

    private LoaderManager.LoaderCallbacks<BrowseEntry> latestCallbacks = new LoaderManager.LoaderCallbacks<BrowseEntry>() {
        @Override
        public Loader<BrowseEntry> onCreateLoader(int i, Bundle bundle) {
            return new LatestDafLoader(getActivity().getApplicationContext(), database);
        }

        @Override
        public void onLoadFinished(Loader<BrowseEntry> loader, BrowseEntry item) {
            // A null item leaves the card as it was, because updateLatestDaf returns early.
            latestDaf = item;
            updateLatestDaf();
        }

        @Override
        public void onLoaderReset(Loader<BrowseEntry> loader) {}

    };

    public ExploreFragment () {
    }

    public static ExploreFragment newInstance(){
        ExploreFragment fragment = new ExploreFragment();
        Bundle b = new Bundle();
        // The bundle is left empty because the fragment takes no parameters.
        fragment.setArguments(b);
        return fragment;
    }

    private void updateBannerText(){

        if(bannerView == null || bannerText == null){
            return;
        }

        String text = settings.getMessage();

        // A null or empty message hides the banner entirely instead of showing a blank strip.
        if(text != null && text.length() > 0) {

            bannerText.setText(text);
            bannerView.setVisibility(View.VISIBLE);

        } else {
            bannerView.setVisibility(View.GONE);
        }

    }

    private void updateLatestDaf(){
        // Either the view or the data may arrive first; this runs from both onCreateView and the loader
        // callback and does nothing until both exist.
        if(latestContainer == null){
            return;
        }

        if(latestDaf == null){
            return;
        }

        // The tag caches the FullRowHolder, so the row layout is inflated into the container only
        // once and later calls just rebind it.
        FullRowHolder holder = (FullRowHolder) latestContainer.getTag();

        if(holder == null){
            Context context = latestContainer.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is true, so the inflated row is added inside the container itself.
            View view = inflater.inflate(R.layout.list_daf, latestContainer, true);
            holder = new FullRowHolder(PreferencesStore.getInstance(context), view);

            latestContainer.setTag(holder);

            //Remove Tags restriction from our own copy
            TextView tagView = (TextView) view.findViewById(R.id.daf_tags);

            if(tagView != null){
                // Lets tags wrap onto up to three lines in this card only.
                tagView.setSingleLine(false);
                tagView.setMaxLines(3);
            }

        }

        holder.bindEntry(latestDaf);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same id is used by applyVersion's restart, so a version change replaces this loader
        // instead of adding a second one.
        getLoaderManager().initLoader(20033, null, latestCallbacks);

    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        PlayerView player = (PlayerView) a;
    }

    @Override
    public void onPause(){
        super.onPause();

        // Paired with the registrations in onResume, so listeners live only while the fragment is
        // resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        settings.unregisterListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Checks for newer data on every resume, since broadcasts are only heard while resumed.
        updateNotifier.syncIfStale(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dradavan.app.updates");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, intentFilter);

        settings.registerListener(this);
        // Refreshes the banner because preference changes made while paused were not heard.
        updateBannerText();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context c, Intent intent){

            String action = intent.getAction();

            // Intents without an action are ignored.
            if(action == null){
                return;
            }

            if (action.equals("com.dradavan.app.updates")) {
                updateNotifier.syncIfStale(ExploreFragment.this);
            }


        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Activity a = getActivity();
        // database, notifier and settings are obtained here before any loader or view needs them.
        database = LkwdDatabase.getInstance(a);

        updateNotifier = UpdateNotifier.getInstance(a);
        updateNotifier.sendVersionTo(this);

        settings = PreferencesStore.getInstance(a);
        LkwdApp.fetchNoticeIfDue(settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_explore, container, false);

        seekLabel = (TextView) layout.findViewById(R.id.seekArcProgress);
        seekBar = (CircularSeekBar) layout.findViewById(R.id.circularSeekBar);
        // Progress changes update the minutes label through onProgressChanged.
        seekBar.setOnSeekBarChangeListener(this);

        latestContainer = (FrameLayout) layout.findViewById(R.id.latestRecentContainer);
        latestContainer.setOnClickListener(this);

        layout.findViewById(R.id.moreRecent).setOnClickListener(this);

        layout.findViewById(R.id.moreReidBites).setOnClickListener(this);

        layout.findViewById(R.id.surpriseButton).setOnClickListener(this);

        bannerView = layout.findViewById(R.id.banner_main);

        if(bannerView != null){
            bannerView.setOnClickListener(this);
        }

        bannerText = (TextView) layout.findViewById(R.id.banner_text);

        // Binds the card right away if the loader finished before this view existed, for example
        // when the view is recreated.
        updateLatestDaf();

        return layout;
    }

    @Override
    public void onClick(View view) {
        Intent i;

        switch(view.getId()){

            case R.id.latestRecentContainer:

                BrowseEntry latest = this.latestDaf;

                if (latest != null) {

                    i = new Intent(getActivity(), DetailActivity.class);

                    DetailActivity.putDetailExtras(i, "daf", latest.id, latest.isParent, latest.parentId, latest.prefix);

                    startActivity(i);
                }

                return;

            case R.id.banner_main:

                String subUrl = settings.getUrl();
                String email = settings.getEmail();

                // A banner tap does nothing without a URL. With a stored email it shows
                // SubscribeDialog instead of opening the URL.
                if(subUrl != null && subUrl.length() != 0) {

                    if(email != null && email.length() > 0){
                        SubscribeDialog dialog = SubscribeDialog.newInstance();
                        dialog.show(getParentFragmentManager(), "dsubscribe");

                    } else {
                        LinkLauncher.openUrl(getActivity(), subUrl);
                    }
                }

                return;

            case R.id.moreRecent:
                i = new Intent(getActivity(), RecentActivity.class);
                startActivity(i);

                return;

            case R.id.moreReidBites:
                i = new Intent(getActivity(), ReidBitesActivity.class);
                startActivity(i);
                return;

            case R.id.surpriseButton:

                // Progress is zero-based, so adding one matches the label. For example, progress 4
                // shows "5 min" and sends 5 under "d".
                int seekValue = seekBar.getProgress();
                seekValue++;

                Bundle b = new Bundle();
                b.putInt("d", seekValue);

                Log.d("ExploreFragment", "Gonna surpise with "+seekValue);

                // restartLoader with the new bundle starts a fresh load on every tap, even if an
                // earlier one still exists.
                getLoaderManager().restartLoader(948322, b, this);

                return;

            default:
                return;

        }
    }

    @Override
    public Loader<OtherItem> onCreateLoader(int loaderId, Bundle bundle) {
        // The bundle is non-null here because this loader is only started from onClick with its
        // "d" value.
        return new RandomOtherLoader(getActivity(), database, bundle.getInt("d"));
    }

    @Override
    public void onLoadFinished(Loader<OtherItem> loader, OtherItem item) {

        // A null item means nothing could be chosen, so the user gets a toast and nothing is
        // played.
        if(item == null){

            Toast.makeText(getActivity(), "Error Loading Content...", Toast.LENGTH_SHORT).show();
            return;
        }

        String type = item.getType();
        String id = item.id;

        Activity a = getActivity();

        // The result can arrive after the fragment has lost its activity, and then it is dropped.
        if(a == null) {
            return;
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(a);

        // Without a media controller set on the activity there is nothing to send the play request
        // to.
        if(controller == null){
            return;
        }

        StreamItem toStream = new StreamItem(type, id, item.getAudioUrl(), item.title, item.position, item.download);

        final Bundle stream = new Bundle();
        stream.putParcelable("toPlay", toStream);

        // Sends the chosen stream to the player as a play request with the item under "toPlay".
        controller.getTransportControls().playFromMediaId("TMP", stream);

        // Destroying the loader keeps its retained result from being delivered again and replaying
        // the same item.
        getLoaderManager().destroyLoader(948322);
    }

    @Override
    public void onLoaderReset(Loader<OtherItem> loader) {

    }

    @Override
    public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
        if(seekLabel != null){

            // Shows the zero-based progress plus one, so 0 reads "1 min".
            seekLabel.setText(((progress + 1) + " min"));

        }
    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {

    }

    @Override
    public int getVersion() {
        // UpdateNotifier reads this value to compare against the latest version.
        return version;
    }

    @Override
    public void applyVersion(int version, boolean initial) {
        // Stores the latest version; the initial one only records it, and every later one reloads
        // the latest daf.
        this.version = version;

        if(initial){
            return;
        }

        getLoaderManager().restartLoader(20033, null, latestCallbacks);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

        // Only the "bMsg" key refreshes the banner. Other preference changes are ignored.
        if("bMsg".equals(s)){

            updateBannerText();

        }

    }

}
