/*
 * Supplies the shared setup for list screens. onCreate fetches the database, the preferences and
 * the UpdateNotifier singleton, then hands the fragment to the notifier, which reports versions
 * back through applyVersion. Only between onResume and onPause does it listen on the local
 * broadcast manager for the updates action, forwarding each one to tracker.syncIfStale. A
 * non-initial version reaches refresh, which concrete lists supply. onCreateView strips list
 * dividers unless the constructor asked to keep them, and playerView points at the host activity
 * only between attach and detach.
 */
package com.dradavan.app.detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.callback.PlayerView;
import com.dradavan.app.callback.UpdateNotifier;

/**
 * Base class for a list layout.
 *
 */
public class BaseListFragment extends ListFragment implements UpdateNotifier.Listener {

    protected LkwdDatabase database;
    protected PreferencesStore settings;
    protected PlayerView playerView = PlayerView.EMPTY;
    private boolean keepDividers = false;

    /**
     * Drops intents without an action and reacts only to the updates action, handing the fragment
     * to the tracker; it is registered only while the fragment is resumed.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("com.dradavan.app.updates")) {
                tracker.syncIfStale(BaseListFragment.this);
            }
        }
    };
    protected UpdateNotifier tracker;

    /**
     * Last value passed to applyVersion and returned by getVersion; it stays 0 until the notifier
     * first calls in.
     */
    private int version;

    public BaseListFragment() {
    }

    /**
     * Pass true to keep the ListView's dividers; the no-argument constructor strips them.
     */
    public BaseListFragment(boolean keepDividers) {
        this.keepDividers = keepDividers;
    }

    /**
     * A daf type with a non-null prefix opens the chapter list; a daf type without one opens the
     * daf list; every other type opens the generic list.
     */
    public static BaseListFragment forType(String type, String id, String prefix) {
        // type must not be null, since equals is called on it. Example: ("daf", "12", null) gives
        // DafListFragment.newInstance("12"), while ("audio", "12", "x") gives OthersListFragment
        // and ignores the prefix.
        if (type.equals("daf")) {
            if (prefix != null) {
                return ChapterListFragment.newInstance(id, prefix);
            }
            return DafListFragment.newInstance(id);
        }
        return OthersListFragment.newInstance(type, id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so no broadcast reaches a paused fragment.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Broadcasts sent while paused were missed because the receiver was unregistered, so the
        // sync is asked for directly on resume. tracker is set in onCreate, which runs before
        // this.
        tracker.syncIfStale(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dradavan.app.updates");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver,
                filter);
    }

    // overridden by the concrete lists
    public void refresh() {
        throw null;
    }

    @Override
    public void applyVersion(int version, boolean initial) {
        // The version is stored before the early return, so the initial call records it too but
        // never calls refresh.
        this.version = version;
        if (initial) {
            return;
        }
        refresh();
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
        androidx.fragment.app.FragmentActivity activity = getActivity();
        database = LkwdDatabase.getInstance(activity);
        tracker = UpdateNotifier.getInstance(activity);
        // Registers with the notifier only after tracker is assigned; the notifier then answers
        // through applyVersion.
        tracker.sendVersionTo(this);
        settings = PreferencesStore.getInstance(getActivity());
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // ListFragment's default view holds the list under android.R.id.list; the null check
        // covers a layout without it.
        ListView listView = (ListView)view.findViewById(android.R.id.list);
        if (listView != null) {
            if (!keepDividers) {
                listView.setDivider(null);
                listView.setDividerHeight(0);
            }
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Puts back the EMPTY placeholder so no call goes to a detached activity.
        playerView = PlayerView.EMPTY;
    }

}
