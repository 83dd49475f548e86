/*
 * Runs the app's main screen, where a bottom navigation bar switches between four content
 * fragments that share one container and are hidden and shown rather than replaced, with a player
 * fragment and a timed splash overlay on top. onCreate either builds the fragments on a fresh
 * start or finds them again by tag after recreation, and it decides whether a splash is shown. In
 * both cases it posts a delayed message that MainActivityHandler turns into hideSplash.
 * UpdateNotifier reports versions through applyVersion, and a local broadcast receiver, live only
 * between onResume and onPause, asks it to resync. Menu items and the floating button start other
 * screens or LinkLauncher actions.
 */
package com.dradavan.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dradavan.app.LkwdApp;
import com.dradavan.app.MediaSessionHolder;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;
import com.dradavan.app.callback.PlayerView;
import com.dradavan.app.callback.UpdateNotifier;
import com.dradavan.app.detail.DafListFragment;
import com.dradavan.app.detail.DownloadListFragment;
import com.dradavan.app.detail.ExploreFragment;
import com.dradavan.app.detail.OthersListFragment;
import com.dradavan.app.detail.PlayerFragment;
import com.dradavan.app.detail.SplashFragment;
import com.dradavan.app.helper.LinkLauncher;
import com.dradavan.app.model.MediaItem;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity
        implements PlayerView, UpdateNotifier.Listener, View.OnClickListener {

    /**
     * Records the reported version; when initial is true only that is stored and the update bar
     * is left as it was.
     */
    @Override
    public void applyVersion(int version, boolean initial) {
        // Stored even on the initial call, so getVersion can return it before any change has been
        // reported.
        this.version = version;
        if (initial) {
            return;
        }
        // The update bar is shown only while the notifier's status is 3, and hidden for any
        // other value.
        if (updateChecker.getStatus() == 3)
            updateStatusBar.setVisibility(View.VISIBLE);
        else
            updateStatusBar.setVisibility(View.GONE);
    }

    /**
     * Holds the activity only through a WeakReference, so a delayed message still waiting in the
     * queue does not keep a finished activity alive. If the activity is gone when the message
     * arrives, the message is dropped.
     */
    private static class MainActivityHandler extends Handler {

        private final WeakReference<MainActivity> mActivity;

        public MainActivityHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity != null) {
                // Only code 29 is handled, which is the code onCreate posts with a delay; any
                // other code is ignored.
                switch (msg.what) {
                    // hide the splash screen
                    case 29:
                        activity.hideSplash();
                        break;
                }
            }
        }
    }

    /**
     * Created while the activity object is built on the main thread, so its delayed messages run
     * there, where view changes and fragment transactions must happen.
     */
    private final MainActivityHandler splashHandler = new MainActivityHandler(this);

    private PreferencesStore preferences;

    private BottomNavigationView bottomNav;
    private TextView updateStatusBar;
    private UpdateNotifier updateChecker;
    /**
     * Last value passed to applyVersion and returned by getVersion; zero until the first call.
     */
    private int version;

    private Fragment dafYomiFragment;
    private Fragment exploreFragment;
    private Fragment othersFragment;
    private Fragment myStuffFragment;
    /**
     * The tab fragment now visible. The navigation listener hides it and shows the chosen one, so
     * it must be set before any tab is selected.
     */
    private Fragment currentFragment;

    /**
     * Reacts only while registered, from onResume to onPause; each matching broadcast asks the
     * notifier to resync.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("com.dradavan.app.updates")) {
                updateChecker.syncIfStale(MainActivity.this);
            }
        }
    };

    @Override
    public MediaItem getCurrentItem() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void setCurrentItem(MediaItem item) {
    }

    public void hideSplash() {
        // Uses commit with state loss allowed (commitAllowingStateLoss) because this runs from a delayed message that
        // can arrive after state was saved.
        Fragment splash = getSupportFragmentManager().findFragmentById(R.id.splashContainer);
        if (splash != null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.remove(splash);
            trans.commitAllowingStateLoss();
        }
        // Runs whether or not a splash fragment was found, so the 1000 ms message posted on a
        // start without a splash still just makes the bars visible.
        bottomNav.setVisibility(View.VISIBLE);
        getSupportActionBar().show();
    }

    @Override
    public int getVersion() {
        return version;
    }

    /**
     * Opens the chosen item in a new DetailActivity, with all five arguments packed into the
     * intent by DetailActivity.putDetailExtras.
     */
    @Override
    public void openItem(String type, String id, boolean isParent, String parentId, String prefix) {
        Intent i = new Intent(this, DetailActivity.class);
        DetailActivity.putDetailExtras(i, type, id, isParent, parentId, prefix);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        // The floating button is the only view registered with this listener (in onCreate), and it
        // opens ExploreActivity.
        switch (v.getId()) {
            case R.id.floating_button:
                startActivity(new Intent(this, ExploreActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        updateStatusBar = (TextView) findViewById(R.id.updateStatusBar);

        // The notifier and the preferences are fetched here because onStart and onResume use them,
        // and onCreate always runs before both.
        updateChecker = UpdateNotifier.getInstance(this);
        // Hands this activity to the notifier as the listener that receives version reports.
        updateChecker.sendVersionTo(this);
        preferences = PreferencesStore.getInstance(this);
        findViewById(R.id.playerContainer);
        bottomNav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        findViewById(R.id.floating_button).setOnClickListener(this);

        // Keeps every tab's fragment alive by hiding the current one and showing the chosen one in
        // the same container, so a tab keeps its state between switches.
        bottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Each of the four menu ids maps to one of the four fragments built or
                        // restored in onCreate.
                        Fragment next = null;
                        switch (item.getItemId()) {
                            case R.id.navigation_daf_yomi:
                                next = dafYomiFragment;
                                break;
                            case R.id.navigation_explore:
                                next =  exploreFragment;
                                break;
                            case R.id.navigation_mystuff:
                                next = myStuffFragment;
                                break;
                            case R.id.navigation_others:
                                next = othersFragment;
                                break;
                        }
                        // Installed on the first selection. From then on, reselecting the tab
                        // already shown goes to this empty listener instead of the selected
                        // listener, so the current fragment is not hidden and shown again.
                        bottomNav.setOnNavigationItemReselectedListener(
                                new BottomNavigationView.OnNavigationItemReselectedListener() {
                                    @Override
                                    public void onNavigationItemReselected(MenuItem item) {

                                    }
                                }
                        );
                        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                        trans.setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim);
                        trans.hide(currentFragment);
                        trans.show(next);
                        // Allows state loss so that a tap arriving after state was saved does not
                        // throw.
                        trans.commitAllowingStateLoss();
                        // Updated right after the commit so that the next selection hides this
                        // fragment.
                        currentFragment = next;
                        return true;
                    }
        });

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setIcon(R.drawable.daf_podcast_3);

        // show the splash only on a fresh start while nothing is playing
        boolean splash = false;
        // Trace: a fresh start with no session, a null state, STATE_NONE or STATE_STOPPED sets
        // splash to true. A fresh start while the session is, for example, in STATE_PLAYING leaves
        // it false, and any recreation leaves it false.
        if (savedInstanceState == null) {
            MediaSessionCompat session = MediaSessionHolder.getSession();
            if (session != null) {
                PlaybackStateCompat state = session.getController().getPlaybackState();
                if (state == null || state.getState() == PlaybackStateCompat.STATE_NONE ||
                        state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    splash = true;
                }
            } else {
                splash = true;
            }
        }

        if (splash) {
            SplashFragment fragment = SplashFragment.newInstance();

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.splashContainer, fragment);
            trans.commit();
            bottomNav.setVisibility(View.GONE);
            getSupportActionBar().hide();
            // After 2500 ms the handler removes the splash and brings back the bottom bar and the
            // action bar.
            splashHandler.sendEmptyMessageDelayed(29, 2500L);
        } else {
            // After recreation, a splash that was still showing has already been restored by the
            // FragmentManager. The bars are hidden again, and the 1000 ms message below removes
            // the splash.
            boolean showing = getSupportFragmentManager().findFragmentById(R.id.splashContainer) != null;
            if (showing) {
                bottomNav.setVisibility(View.GONE);
                getSupportActionBar().hide();
            }
            splashHandler.sendEmptyMessageDelayed(29, 1000L);
        }

        // Fragments are created only on a fresh start. After recreation the FragmentManager
        // restores them, and adding them again would produce duplicates.
        if (savedInstanceState == null) {
            Fragment pf = PlayerFragment.newInstance();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.playerContainer, pf);
            trans.commit();
            dafYomiFragment = ExploreFragment.newInstance();
            exploreFragment = DafListFragment.newInstance(null);
            othersFragment = OthersListFragment.newInstance("others", null);
            myStuffFragment = DownloadListFragment.newInstance();
            trans = getSupportFragmentManager().beginTransaction();
            // These tags must match the findFragmentByTag lookups in the else branch, which is how
            // the fields are recovered after recreation.
            trans.add(R.id.contentContainer, exploreFragment, "explore");
            trans.hide(exploreFragment);
            trans.commit();
            trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.contentContainer, othersFragment, "other_shiurim");
            trans.hide(othersFragment);
            trans.commit();
            trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.contentContainer, myStuffFragment, "my_stuff");
            trans.hide(myStuffFragment);
            trans.commit();
            // daf_yomi is added last and not hidden, which makes it the opening tab and the first
            // value of currentFragment.
            trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.contentContainer, dafYomiFragment, "daf_yomi");
            trans.commit();
            currentFragment = dafYomiFragment;
        } else {
            exploreFragment = getSupportFragmentManager().findFragmentByTag("explore");
            othersFragment = getSupportFragmentManager().findFragmentByTag("other_shiurim");
            myStuffFragment = getSupportFragmentManager().findFragmentByTag("my_stuff");
            dafYomiFragment = getSupportFragmentManager().findFragmentByTag("daf_yomi");
            // The current tab is taken as the first restored fragment that is not hidden (isHidden); if
            // all are hidden currentFragment stays null.
            if (!dafYomiFragment.isHidden()) {
                currentFragment = dafYomiFragment;
            } else if (!exploreFragment.isHidden()) {
                currentFragment = exploreFragment;
            } else if (!myStuffFragment.isHidden()) {
                currentFragment = myStuffFragment;
            } else if (!othersFragment.isHidden()) {
                currentFragment = othersFragment;
            } else {
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Starts the update service directly, without the due check that onStart applies.
        if (id == R.id.action_refresh) {
            LkwdApp.startUpdateService(this);
            return true;
        }

        if (id == R.id.action_subscribe) {
            LinkLauncher.openEmailPage(this);
            return true;
        }

        if (id == R.id.action_contact) {
            LinkLauncher.sendFeedbackEmail(this);
            return true;
        }

        if (id == R.id.action_about) {
            LinkLauncher.openAboutScreen(this);
            return true;
        }

        if (id == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }

        // Any other id goes to the default handling and returns its result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is not left registered while
        // the activity is paused.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs on every resume because broadcasts sent while paused were not received.
        updateChecker.syncIfStale(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dradavan.app.updates");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on each start with the preferences loaded in onCreate, which always comes first.
        LkwdApp.startUpdateIfDue(this, preferences);
    }
}
