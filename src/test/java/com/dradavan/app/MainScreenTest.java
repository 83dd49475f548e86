/*
 * Drives MainActivity and the screens it opens under Robolectric at a fixed 360 by 640 dp size,
 * with the StubServer that setUp starts before each test. A test builds the activity, waits for
 * the catalogue sync when it needs synced content, and lets the main looper run past the splash.
 * It then clicks views or menu items and checks which fragment shows, which intent or service was
 * started, or what the media session reports. The two save helpers write PNG screenshots under
 * target/. Both surprise tests finish in assertPlaysBiteWithin, which reads the stored link path,
 * checks that bite's runtime in the database and waits for the shared media session to report
 * playing.
 */
package com.dradavan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dradavan.app.activity.AboutActivity;
import com.dradavan.app.activity.DetailActivity;
import com.dradavan.app.activity.ExploreActivity;
import com.dradavan.app.activity.MainActivity;
import com.dradavan.app.activity.RecentActivity;
import com.dradavan.app.activity.ReidBitesActivity;
import com.dradavan.app.activity.SearchActivity;
import com.dradavan.app.callback.UpdateNotifier;
import com.dradavan.app.detail.DafListFragment;
import com.dradavan.app.detail.DownloadListFragment;
import com.dradavan.app.detail.ExploreFragment;
import com.dradavan.app.detail.OthersListFragment;
import com.dradavan.app.detail.SplashFragment;
import com.dradavan.app.streamer.StreamerService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen from MainActivity as the app starts it (splash, tabs, menu, home, surprise, explore). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {
    /**
     * The Robolectric application; realApplicationShowsFourTabs checks that it is the app's own
     * LkwdApp class.
     */
    private Application app;
    /**
     * Its request log is cleared in setUp, so assertPlaysBiteWithin sees only the audio fetches
     * made during the test.
     */
    private StubServer server;
    private StreamerService streamer;

    @Before
    public void setUp() throws Exception {
        // Host.newProcess runs before the servers start and the streamer is bound, so each test
        // starts from the state it sets up.
        Host.newProcess();
        server = Host.startServers();
        // Cleared here so that a request check sees only what the test itself caused.
        server.clearRequests();
        app = RuntimeEnvironment.getApplication();
        streamer = Host.bindStreamer(app);
    }

    /**
     * Builds MainActivity through create, start and resume. With sync true it waits for the
     * catalogue sync before settling, so home-screen rows from the server are present. The three
     * seconds settled afterwards cover the splash: the splash test finds it gone after one plus
     * two seconds, so the tabs and action bar show when this returns.
     */
    private MainActivity startMain(boolean sync) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (sync) {
            Host.awaitSync(app);
        }
        Host.settle(3);
        return main;
    }

    /**
     * Pops the next intent the activity started. Each call consumes one, so a test must read
     * intents in the order its clicks produced them. When nothing was started the result is null.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertView(Intent intent, String uri) {
        // The expected URI is the first argument, so a failure reports it as the expected value.
        assertEquals(uri, intent.getDataString());
    }

    /**
     * Sends a down and an up at the same point and time with no move in between, so the view sees
     * one tap at (x, y) in its own coordinates.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String texts(View view) {
        // Joins every text Host collects from the view tree with line breaks, so a contains()
        // check can match one label's whole text.
        return String.join("\n", Host.texts(view));
    }

    private void save(Activity activity, String name) throws Exception {
        // Writes the activity's screen to target/ under the given name through
        // AppLauncher.saveScreen.
        AppLauncher.saveScreen(activity, new File("target/" + name + ".png"));
    }

    private static void save(View root, String name) throws Exception {
        // The view must already be laid out, because createBitmap throws on a width or height of
        // zero. The dialog screenshot passes the dialog window's decor view here, since that view
        // is not part of the activity's window. The class runs in native graphics mode, so the
        // draw produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Uses startMain(false): the tabs come from the bottom navigation menu and need no sync, so
     * only their count, order and titles are checked.
     */
    @Test
    public void realApplicationShowsFourTabs() throws Exception {
        // Robolectric creates the application class named in the manifest, so this confirms that
        // the tests run against the app's own setup.
        assertTrue(app instanceof LkwdApp);
        MainActivity main = startMain(false);
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(4, nav.getMenu().size());
        assertEquals("Daf Yomi", nav.getMenu().getItem(0).getTitle().toString());
        assertEquals("Explore", nav.getMenu().getItem(1).getTitle().toString());
        assertEquals("Others", nav.getMenu().getItem(2).getTitle().toString());
        assertEquals("My Stuff", nav.getMenu().getItem(3).getTitle().toString());
        save(main, "main-tabs");
    }

    @Test
    public void splashShowsSponsorThenMainScreenReturns() throws Exception {
        // Built directly rather than through startMain, so nothing has settled yet and the splash
        // is still attached.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment splash = main.getSupportFragmentManager().findFragmentById(R.id.splashContainer);
        assertTrue(splash instanceof SplashFragment);
        TextView sponsor = splash.getView().findViewById(R.id.sponsorMessage);
        // While the splash shows, both the bottom navigation and the action bar are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation).getVisibility());
        assertFalse(main.getSupportActionBar().isShowing());
        // One second lets the sponsor message load into the splash's text view.
        Host.settle(1);
        assertTrue(sponsor.getText().toString().startsWith("Today's learning is sponsored"));
        save(main, "splash");
        // Two more seconds, three in all, and the splash fragment is removed and both bars return.
        Host.settle(2);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.splashContainer));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        assertTrue(main.getSupportActionBar().isShowing());
    }

    @Test
    public void tabsKeepTheirStateAndUpdateBarShowsDuringSync() throws Exception {
        // Unsynced start: the sync the start requested is still waiting as a started service.
        MainActivity main = startMain(false);
        View bar = main.findViewById(R.id.updateStatusBar);
        // The sync the start asked for: the bar shows as soon as it begins, and goes when it ends.
        Host.runStartedServices(app);
        // Runs a single main-looper task instead of settling, so the bar is checked while the sync
        // is still running rather than after its end has been delivered.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, bar.getVisibility());
        save(main, "update-bar");
        // Half a second of settling after the sync lets the end reach the screen and hide the bar.
        Host.awaitSync(app);
        Host.settle(0.5);
        assertEquals(View.GONE, bar.getVisibility());

        androidx.fragment.app.FragmentManager fm = main.getSupportFragmentManager();
        // Home is the fragment tagged daf_yomi and is an ExploreFragment. Its view is kept so the
        // end of the test can prove it was hidden and shown again, not rebuilt.
        Fragment home = fm.findFragmentByTag("daf_yomi");
        View homeView = home.getView();
        assertTrue(home instanceof ExploreFragment);
        // Each row holds a bottom-navigation item id, the tag of the fragment it shows and that
        // fragment's expected class.
        Object[][] tabs = {{R.id.navigation_explore, "explore", DafListFragment.class},
                {R.id.navigation_others, "other_shiurim", OthersListFragment.class},
                {R.id.navigation_mystuff, "my_stuff", DownloadListFragment.class}};
        // For each tab: clicking it shows its fragment and hides home, and clicking the home item
        // hides that tab again, so at most one tab is visible at a time.
        for (Object[] tab : tabs) {
            main.findViewById((Integer) tab[0]).performClick();
            Host.settle(0.5);
            Fragment shown = fm.findFragmentByTag((String) tab[1]);
            assertTrue(((Class<?>) tab[2]).isInstance(shown));
            assertFalse(shown.isHidden());
            assertEquals(View.VISIBLE, shown.getView().getVisibility());
            assertTrue(home.isHidden());
            save(main, "tab-" + tab[1]);
            main.findViewById(R.id.navigation_daf_yomi).performClick();
            Host.settle(0.5);
            assertTrue(shown.isHidden());
        }
        assertFalse(home.isHidden());
        // The same view and fragment instances after three round trips mean tab switches only hide
        // and show fragments; replacing them would give new instances and lose their state.
        assertSame(homeView, home.getView());
        assertSame(home, fm.findFragmentByTag("daf_yomi"));
    }

    @Test
    public void menuRefreshSearchSubscribeContactAbout() throws Exception {
        MainActivity main = startMain(false);
        // Drains the services started so far, including the start's own sync request, so the next
        // read returns only what refresh asks for.
        while (shadowOf(app).getNextStartedService() != null) { }
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // Refresh starts UpdateService and does not open an activity.
        assertEquals(UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Search, subscribe, contact and about each start one activity intent, read right after
        // its click so the order stays aligned.
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), next(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_subscribe);
        assertView(next(main), "http://links.example/email");
        shadowOf(main).clickMenuItem(R.id.action_contact);
        Intent mail = next(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertView(mail, "mailto:info@mail.example");
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent about = next(main);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // Built from the captured intent, so the page receives whatever the main screen put on it.
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) page.findViewById(R.id.aboutVersion)).getText().toString()
                .startsWith("Daf Yomi Lessons"));
        save(page, "about");
        // Each row holds an about-page view id and the data URI its click must start.
        Object[][] links = {{R.id.aboutFacebook, "http://links.example/facebook"},
                {R.id.aboutTwitter, "http://links.example/twitter"},
                {R.id.aboutLinkedIn, "http://links.example/linkedin"},
                {R.id.aboutDonate, "http://links.example/donate"},
                {R.id.aboutRate, "market://details?id=com.dradavan.app"},
                {R.id.aboutContact, "mailto:info@mail.example"}};
        for (Object[] link : links) {
            page.findViewById((Integer) link[0]).performClick();
            assertView(next(page), (String) link[1]);
        }
    }

    @Test
    public void homeOpensLatestDafBannerAndMoreScreens() throws Exception {
        // A synced start, so the latest entry and the banner hold content from the catalogue.
        MainActivity main = startMain(true);
        save(main, "home");
        View latest = main.findViewById(R.id.latestRecentContainer);
        assertTrue(texts(latest).contains("Shabbos 4"));
        // The click starts DetailActivity with the row's type and id as extras; the id is the one
        // the synced catalogue gives the latest daf.
        latest.performClick();
        Intent detail = next(main);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("daf", detail.getStringExtra("type"));
        assertEquals("5710152478523392", detail.getStringExtra("id"));

        TextView banner = main.findViewById(R.id.banner_text);
        assertEquals("Get each day's daf in your inbox", banner.getText().toString());
        // The banner names an e-mail: the subscribe dialog asks; "Yes" opens the links page.
        main.findViewById(R.id.banner_main).performClick();
        Host.settle(0.25);
        // The subscribe dialog is the appcompat AlertDialog; the cast fails if the latest dialog
        // is of any other class.
        androidx.appcompat.app.AlertDialog asked = latestCompatDialog();
        assertTrue(asked.isShowing());
        save(asked.getWindow().getDecorView(), "subscribe-dialog");
        // The constant comes from android.app.AlertDialog but is DialogInterface.BUTTON_POSITIVE,
        // which the appcompat getButton takes as well.
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(0.25);
        assertView(next(main), "http://links.example/email");
        // "No" writes to the banner's address with its subject.
        main.findViewById(R.id.banner_main).performClick();
        Host.settle(0.25);
        latestCompatDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(0.25);
        Intent mail = next(main);
        assertView(mail, "mailto:lessons@api-server.example");
        assertEquals("Question on the daf", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without an e-mail the banner opens its URL.
        PreferencesStore.getInstance(app).setBulletin(1, "Join", "https://api-server.example/subscribe", "", "");
        // The banner text changes while the screen stays open, so the main screen picks up a
        // stored bulletin without being rebuilt.
        Host.settle(0.25);
        assertEquals("Join", banner.getText().toString());
        main.findViewById(R.id.banner_main).performClick();
        assertView(next(main), "https://api-server.example/subscribe");

        // The two "more" links open RecentActivity and ReidBitesActivity.
        main.findViewById(R.id.moreRecent).performClick();
        assertEquals(RecentActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.moreReidBites).performClick();
        assertEquals(ReidBitesActivity.class.getName(), next(main).getComponent().getClassName());
    }

    /** The session took the bite the app stored as its link path, one that fits the minutes asked, asked for its audio and plays it. */
    private void assertPlaysBiteWithin(int minutes) throws Exception {
        // The surprise action records the chosen bite as "others/<id>"; the message argument shows
        // the stored path if it has another form.
        String path = PreferencesStore.getInstance(app).getLinkPath();
        assertTrue(path, path.startsWith("others/"));
        String id = path.substring("others/".length());
        // Limits the lookup to rows under one fixed parent, so the chosen id must be a bite from
        // that group and not just any row of the others table.
        android.database.Cursor c = LkwdDatabase.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT runtime FROM others WHERE _id=? AND parent=?", new String[] {id, "5697982787747840"});
        assertTrue(id, c.moveToFirst());
        // The check allows 15 seconds over the minutes asked: 8 minutes accepts a runtime of at
        // most 495 s, and 3 minutes at most 195 s.
        assertTrue(id + " " + c.getInt(0), c.getInt(0) <= minutes * 60 + 15);
        c.close();
        // Waits up to 10 s for the session to play before reading the request log, since the audio
        // fetch comes while the player prepares.
        Host.settleUntil(10, () -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertTrue(server.requests().toString(), server.requests().contains("/audio/" + id + ".wav"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    private static int state() {
        // Reads from the session MediaSessionHolder shares across the app, so it does not matter
        // which screen started playback.
        return MediaSessionHolder.getSession().getController().getPlaybackState().getState();
    }

    @Test
    public void surpriseSeekBarPlaysAFittingBite() throws Exception {
        MainActivity main = startMain(true);
        View seek = main.findViewById(R.id.circularSeekBar);
        TextView label = main.findViewById(R.id.seekArcProgress);
        // Before any touch the circular bar starts at 5 minutes.
        assertEquals("5 min", label.getText().toString());
        // A touch straight right of the centre is a quarter round: progress 7 of 29, 8 minutes.
        touch(seek, seek.getWidth() - 2, seek.getHeight() / 2f);
        assertEquals("8 min", label.getText().toString());
        // The surprise button uses the 8 minutes now shown, and assertPlaysBiteWithin checks the
        // bite against that limit.
        main.findViewById(R.id.surpriseButton).performClick();
        Host.settle(1);
        assertPlaysBiteWithin(8);
    }

    @Test
    public void exploreButtonOpensPopularAndSurpriseWithPlayer() throws Exception {
        MainActivity main = startMain(true);
        // The floating button starts ExploreActivity, which is then built from that intent.
        main.findViewById(R.id.floating_button).performClick();
        Intent explore = next(main);
        assertEquals(ExploreActivity.class.getName(), explore.getComponent().getClassName());
        ExploreActivity page = Robolectric.buildActivity(ExploreActivity.class, explore).setup().get();
        // Two seconds let the popular list and the player panel load.
        Host.settle(2);
        save(page, "explore");
        String list = texts(page.findViewById(R.id.detailContainer));
        // The message argument prints the whole list text if either title is missing.
        assertTrue(list, list.contains("Berachos 8") && list.contains("Starting Again"));
        assertTrue(texts(page.findViewById(R.id.playerContainer)).contains("Nothing playing"));
        // SurpriseFragment: the bar starts at 5 minutes; 3 minutes picks a bite of at most 195 s.
        android.widget.SeekBar bar = page.findViewById(R.id.surpriseSeekBar);
        TextView info = page.findViewById(R.id.surpriseSeekInfo);
        assertEquals("5 minutes", info.getText().toString());
        // setProgress triggers the bar's change listener, which rewrites the info label, so no
        // touch is needed.
        bar.setProgress(1);
        assertEquals("3 minutes", info.getText().toString());
        page.findViewById(R.id.surpriseButton).performClick();
        Host.settle(1);
        assertPlaysBiteWithin(3);
    }

    @Test
    public void surpriseWithNothingShortEnoughShowsError() throws Exception {
        // A synced start, so the bites exist and the failure comes only from the one-minute limit.
        MainActivity main = startMain(true);
        View seek = main.findViewById(R.id.circularSeekBar);
        // A touch at the top is progress 0: "1 min", and no bite is that short.
        touch(seek, seek.getWidth() / 2f, 2);
        assertEquals("1 min", ((TextView) main.findViewById(R.id.seekArcProgress)).getText().toString());
        main.findViewById(R.id.surpriseButton).performClick();
        Host.settle(1);
        // When no bite fits, the screen shows an error toast and stores no link path, so nothing
        // can play.
        assertEquals("Error Loading Content...", ShadowToast.getTextOfLatestToast());
        assertNull(PreferencesStore.getInstance(app).getLinkPath());
    }

    @Test
    public void splashOnlyOnFreshStartWithNothingPlaying() throws Exception {
        // Something playing: no splash, the bars show at once.
        MediaSessionHolder.getSession().setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build());
        MainActivity playing = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(playing.getSupportFragmentManager().findFragmentById(R.id.splashContainer));
        assertEquals(View.VISIBLE, playing.findViewById(R.id.bottom_navigation).getVisibility());
        assertTrue(playing.getSupportActionBar().isShowing());
        // Stopped again: a fresh start shows it; a recreated screen adds none and keeps its tab.
        MediaSessionHolder.getSession().setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1f).build());
        // The controller is kept so the same activity can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.splashContainer) instanceof SplashFragment);
        // Settling past the splash, then choosing Others, gives the recreated screen a non-home
        // tab to restore.
        Host.settle(3);
        controller.get().findViewById(R.id.navigation_others).performClick();
        Host.settle(0.5);
        // recreate destroys the activity and builds it again from saved state; the restored
        // fragments keep Others shown and home hidden, and no splash is added.
        controller.recreate();
        MainActivity again = controller.get();
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.splashContainer));
        assertFalse(again.getSupportFragmentManager().findFragmentByTag("other_shiurim").isHidden());
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("daf_yomi").isHidden());
        // Switching tabs after recreation still works on the restored fragments, hiding Others for
        // My Stuff.
        again.findViewById(R.id.navigation_mystuff).performClick();
        Host.settle(0.5);
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("other_shiurim").isHidden());
        assertFalse(again.getSupportFragmentManager().findFragmentByTag("my_stuff").isHidden());
    }

    @Test
    public void updateBarShowsOnlyAtStatusThree() throws Exception {
        MainActivity main = startMain(false);
        View bar = main.findViewById(R.id.updateStatusBar);
        UpdateNotifier notifier = UpdateNotifier.getInstance(app);
        // Each pair holds a status for the notifier and the bar visibility that must follow. Only
        // 3 shows the bar; 1, -1 and 0 all hide it.
        int[][] steps = {{3, View.VISIBLE}, {1, View.GONE}, {3, View.VISIBLE}, {-1, View.GONE}, {0, View.GONE}};
        for (int[] step : steps) {
            notifier.setStatus(step[0]);
            Host.settle(0.25);
            assertEquals("status " + step[0], step[1], bar.getVisibility());
        }
        // A paused screen misses the broadcast and catches up when it resumes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View other = controller.get().findViewById(R.id.updateStatusBar);
        notifier.setStatus(3);
        Host.settle(0.25);
        assertEquals(View.VISIBLE, other.getVisibility());
        // While paused, the change to status 1 does not reach this screen and the bar stays
        // visible.
        controller.pause();
        notifier.setStatus(1);
        Host.settle(0.25);
        assertEquals(View.VISIBLE, other.getVisibility());
        // Resume alone, with no settling, hides the bar, so the screen reads the current status as
        // it resumes.
        controller.resume();
        assertEquals(View.GONE, other.getVisibility());
    }

    private static androidx.appcompat.app.AlertDialog latestCompatDialog() {
        // The latest dialog Robolectric recorded, cast to appcompat; dialog tests call it right
        // after the click and settle that open one.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }
}
