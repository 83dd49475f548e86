/*
 * Drives the lesson detail screen and the page viewer against stub servers, from a fresh app state
 * set up before each test. Most tests first run the catalogue sync, then open DetailActivity with
 * a type, id and parent, and run the main looper until the loading spinner hides. They then check
 * the shown texts, the study mark, the toolbar menu's download, delete, favourite and share items,
 * and the rows stored in the daf table. The DafActivity tests check page labels, stepping limits
 * at each end of a tractate, and which page images the server was asked for and which came from
 * BitmapCache.
 */
package com.dradavan.app;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavan.app.activity.DafActivity;
import com.dradavan.app.activity.DetailActivity;
import com.dradavan.app.activity.SearchActivity;
import com.dradavan.app.detail.DownloadListFragment;
import com.dradavan.app.helper.BitmapCache;
import com.dradavan.app.helper.StudyMarks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A lesson's detail screen (daf and others), its menu, the page images, loading errors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp")
public class ItemDetailTest {
    /**
     * Lesson ids as served by the stub data; BERACHOS is the parent passed when opening
     * BERACHOS_8.
     */
    private static final String BERACHOS = "5629499534213120", BERACHOS_8 = "5668145733435392",
            SHABBOS_2 = "5699514436354048", BITES = "5697982787747840";
    private Application app;
    private StubServer server;

    /**
     * Each test begins as if in a new process: the app's static fields are cleared, the servers
     * start from the "stubs" directory, and StreamerService is bound so the screens' media
     * connections reach it.
     */
    @Before
    public void start() throws Exception {
        Host.newProcess();
        server = Host.startServers();
        app = RuntimeEnvironment.getApplication();
        Host.bindStreamer(app);
    }

    /**
     * Returns once UpdateNotifier reports status 1, so the synced catalogue is in the database
     * before a screen reads it.
     */
    private void sync() throws Exception {
        LkwdApp.startUpdateService(app);
        Host.awaitSync(app);
    }

    private Activity open(String type, String id, String parent) throws Exception {
        Intent intent = new Intent(app, DetailActivity.class);
        DetailActivity.putDetailExtras(intent, type, id, false, parent, null);
        // setup() runs the activity through create, start and resume before the wait for loading.
        Activity a = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        await(() -> loaded(a));
        return a;
    }

    /** The detail's loading widget no longer spins (its first child is the spinner). */
    private static boolean loaded(Activity a) {
        android.view.ViewGroup w = a.findViewById(R.id.loadingWidget);
        // The null check covers a loading widget that has not been inflated yet.
        return w != null && w.getChildAt(0).getVisibility() != View.VISIBLE;
    }

    private static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    /** Berachos 8's stored download id or favourite time. */
    private String stored(String column) {
        // The column name is joined into the SQL; the tests pass only "download" and "favorite". A
        // NULL value comes back as null.
        return android.database.DatabaseUtils.stringForQuery(LkwdDatabase.getInstance(app).getReadableDatabase(),
                "SELECT " + column + " FROM daf WHERE _id=?", new String[]{BERACHOS_8});
    }

    private static boolean shows(Drawable d, int res) {
        // Compares pixels, so the check holds when the drawable is a separate BitmapDrawable
        // decoded from the same resource.
        Bitmap expected = ((BitmapDrawable) RuntimeEnvironment.getApplication().getDrawable(res)).getBitmap();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(expected);
    }

    /** Runs the main looper until the condition holds; image downloads and decodes take real time. */
    private static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Stops when the condition holds or after 60 seconds of wall time without failing; the
        // assertions after each call report the failure.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            Host.settle(0.25);
    }

    @Test
    public void dafDetailShowsTagsMarksStudiedAndOpensSearchAndPages() throws Exception {
        sync();
        Activity a = open("daf", BERACHOS_8, BERACHOS);
        assertTrue(texts(a).containsAll(List.of("Tags / Topics", "Congregation", "Tefillah")));
        AppLauncher.saveScreen(a, new File("target/detail-daf.png"));

        Button studied = a.findViewById(R.id.button_mark_completed);
        // Index 1 of the compound drawables is the top icon; clicking twice must set and then
        // clear the stored mark and switch the icon each time.
        assertTrue(shows(studied.getCompoundDrawables()[1], R.drawable.ic_action_checkable));
        studied.performClick();
        assertTrue(StudyMarks.isMarked(PreferencesStore.getInstance(app), "berachos", 8));
        assertTrue(shows(studied.getCompoundDrawables()[1], R.drawable.ic_action_checked));
        studied.performClick();
        assertFalse(StudyMarks.isMarked(PreferencesStore.getInstance(app), "berachos", 8));
        assertTrue(shows(studied.getCompoundDrawables()[1], R.drawable.ic_action_checkable));

        ListView list = a.findViewById(R.id.dafList);
        // Position 1 in the list is the tag "Congregation", as the search query checked below
        // shows.
        shadowOf(list).performItemClick(1);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Congregation", search.getStringExtra("q"));

        a.findViewById(R.id.button_view_daf).performClick();
        Intent pages = shadowOf(a).getNextStartedActivity();
        assertEquals(DafActivity.class.getName(), pages.getComponent().getClassName());
        assertEquals("berachos", pages.getStringExtra("prefix"));
        assertEquals(8, pages.getIntExtra("seq", 0));
    }

    private static Bitmap page(Activity dafActivity) {
        android.view.ViewGroup widget = dafActivity.findViewById(R.id.dafWidget);
        // The page ImageView is the first child of the widget's first child; page returns null
        // until it holds a bitmap.
        ImageView image = (ImageView) ((android.view.ViewGroup) widget.getChildAt(0)).getChildAt(0);
        Drawable d = image.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static String label(Activity dafActivity) {
        return ((TextView) dafActivity.findViewById(R.id.dafPageLabel)).getText().toString();
    }

    @Test
    public void pageImagesShowEachSideAndPrefetchNeighbours() throws Exception {
        sync();
        Activity detail = open("daf", BERACHOS_8, BERACHOS);
        detail.findViewById(R.id.button_view_daf).performClick();
        // Clearing the log here leaves only the page viewer's fetches in it.
        server.clearRequests();
        Activity a = Robolectric.buildActivity(DafActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // Waiting for 9a too means the prefetch of the next page has finished, not only the shown
        // side.
        await(() -> page(a) != null && BitmapCache.getInstance(app).contains("2/berachos/9a"));
        assertEquals("Berachos 8a", label(a));
        assertEquals(900, page(a).getHeight());
        AppLauncher.saveScreen(a, new File("target/daf-pages.png"));
        BitmapCache cache = BitmapCache.getInstance(app);
        // 8a is shown, 8b is its other side, 7b the side before and 9a the next page; cache keys
        // take the form "2/prefix/side".
        for (String side : new String[]{"8a", "8b", "7b", "9a"}) {
            assertTrue(side, server.requests().contains("/api/view/01_Berachos/BRCS00" + side + ".jpg"));
            assertTrue(side, cache.contains("2/berachos/" + side));
        }

        // Requests made after this count are the ones caused by stepping.
        int served = server.requests().size();
        a.findViewById(R.id.dafNextButton).performClick();
        await(() -> page(a) != null);
        assertEquals("Berachos 8b", label(a));
        assertNotNull(page(a));
        // Two steps back from 8b go to 8a and then 7b.
        a.findViewById(R.id.dafPrevButton).performClick();
        a.findViewById(R.id.dafPrevButton).performClick();
        await(() -> page(a) != null);
        assertEquals("Berachos 7b", label(a));
        assertNotNull(page(a));
        // 8b and 7b came from the cache; only new neighbours (9b, 7a) were fetched
        assertFalse(server.requests().subList(served, server.requests().size()).contains("/api/view/01_Berachos/BRCS008b.jpg"));
    }

    @Test
    public void othersDetailShowsTitleContentAndArtwork() throws Exception {
        sync();
        Activity a = open("others", "5723995909619712", "5721088417693696");
        ImageView art = a.findViewById(R.id.otherImg);
        await(() -> art.getDrawable() != null);
        assertTrue(texts(a).containsAll(List.of("Berachos So Far",
                "The first pages of Berachos in five minutes: Shema, prayer and the night watches.")));
        // A width of 400 is the artwork fetched from the server; the second item's image is a
        // drawable bundled with the app.
        assertEquals(400, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
        assertTrue(server.requests().contains("/artwork/5723995909619712.jpg"));

        a = open("others", "5712365941915648", BITES);
        AppLauncher.saveScreen(a, new File("target/detail-others.png"));
        assertTrue(texts(a).containsAll(List.of("The Daf on the Train",
                "Ten minutes between stations is a whole amud if you let it be.")));
        assertTrue(shows(((ImageView) a.findViewById(R.id.otherImg)).getDrawable(), R.drawable.reidbites));
    }

    private static boolean menuShows(Activity a, int id) throws Exception {
        // The wait lets an invalidated options menu be rebuilt before its items are read from the
        // toolbar.
        Host.settle(0.5);
        androidx.appcompat.widget.Toolbar bar = a.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id).isVisible();
    }

    /** The ids My stuff lists under the favourites header, as its loader reads them. */
    private List<String> myStuffFavourites() {
        // Rows whose k starts with "0" are section headers; ids are collected only after the "0b"
        // header and up to the next header.
        Cursor c = new DownloadListFragment.DownloadCursorLoader(app, LkwdDatabase.getInstance(app)).loadInBackground();
        List<String> ids = new ArrayList<>();
        boolean favourites = false;
        while (c.moveToNext()) {
            String k = c.getString(c.getColumnIndex("k"));
            if (k.startsWith("0")) favourites = k.equals("0b");
            else if (favourites) ids.add(c.getString(c.getColumnIndex("_id")));
        }
        c.close();
        return ids;
    }

    @Test
    public void menuDownloadsDeletesFavouritesAndShares() throws Exception {
        sync();
        Activity a = open("daf", BERACHOS_8, BERACHOS);
        assertTrue(menuShows(a, R.id.menuDownload) && menuShows(a, R.id.menuFavoriteOff));
        assertFalse(menuShows(a, R.id.menuDelete) || menuShows(a, R.id.menuFavoriteOn));

        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // A device's download ids start at 1; Robolectric's start at 0, so id 0 goes to another download.
        dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("https://api-server.example/other")));
        shadowOf(a).clickMenuItem(R.id.menuDownload);
        // Two requests: the one enqueued above and the lesson's audio.
        assertEquals(2, shadowOf(dm).getRequestCount());
        BitmapCache cache = BitmapCache.getInstance(app);
        // Downloading also caches the page images; the stored id 1 is the audio request, since id
        // 0 went to the earlier download.
        await(() -> cache.contains("2/berachos/9a") && "1".equals(stored("download")));
        long id = Long.parseLong(stored("download"));
        assertEquals("https://sync-server.example/audio/5668145733435392.wav", shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
        for (String side : new String[]{"8a", "8b", "7b"})
            assertTrue(side, cache.contains("2/berachos/" + side));
        assertTrue(menuShows(a, R.id.menuDelete) && !menuShows(a, R.id.menuDownload));

        // Deleting removes the audio request from DownloadManager and stores "0" as the download
        // id.
        shadowOf(a).clickMenuItem(R.id.menuDelete);
        await(() -> "0".equals(stored("download")));
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertNull(shadowOf(dm).getRequest(id));
        assertEquals("0", stored("download"));
        assertTrue(menuShows(a, R.id.menuDownload) && !menuShows(a, R.id.menuDelete));

        shadowOf(a).clickMenuItem(R.id.menuFavoriteOff);
        // Favouriting stores a time in the favorite column; clearing it sets the column back to
        // NULL and drops the lesson from My stuff.
        await(() -> stored("favorite") != null);
        assertNotNull(stored("favorite"));
        assertEquals(List.of(BERACHOS_8), myStuffFavourites());
        assertTrue(menuShows(a, R.id.menuFavoriteOn) && !menuShows(a, R.id.menuFavoriteOff));
        shadowOf(a).clickMenuItem(R.id.menuFavoriteOn);
        await(() -> stored("favorite") == null);
        assertNull(stored("favorite"));
        assertEquals(List.of(), myStuffFavourites());
        assertTrue(menuShows(a, R.id.menuFavoriteOff));

        shadowOf(a).clickMenuItem(R.id.menuShare);
        // Share starts a chooser whose EXTRA_INTENT carries the send intent with the lesson's text
        // and link.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listen to Berachos 8 by R' Reid on the Riverside Learning app. http://app.lessons.example/daf/"
                + BERACHOS_8, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static View button(Activity a, String text) {
        List<View> found = new ArrayList<>();
        // Matches the text without regard to case; exactly one matching view is required so the
        // click can't land on the wrong button.
        a.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    @Test
    public void loadingErrorsOfferRetryThatLoadsAgain() throws Exception {
        // Shabbos 2 comes only with the sync: before it the lesson can't load
        Activity a = open("daf", SHABBOS_2, "5694241793605632");
        // No "View Daf" button shows while the lesson can't load.
        assertTrue(texts(a).containsAll(List.of("Could not load this item. Check your connection and try again.", "Retry")));
        assertFalse(texts(a).contains("View Daf"));
        AppLauncher.saveScreen(a, new File("target/detail-loading-error.png"));
        sync();
        // After the sync, Retry loads the lesson in the same activity.
        button(a, "Retry").performClick();
        await(() -> loaded(a));
        assertTrue(texts(a).containsAll(List.of("View Daf", "Carrying", "Domains")));
        assertFalse(texts(a).contains("Retry"));

        // With no extras there is no item, so an ErrorFragment fills the detail container.
        Activity none = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)).setup().get();
        Host.settle(0.5);
        androidx.fragment.app.FragmentManager fm = ((androidx.fragment.app.FragmentActivity) none).getSupportFragmentManager();
        Object error = fm.findFragmentById(R.id.detailContainer);
        assertTrue(error instanceof com.dradavan.app.detail.ErrorFragment);
        assertTrue(texts(none).contains("Error Loading Content. Please try again after the synchronization process completes."));
        AppLauncher.saveScreen(none, new File("target/detail-no-item.png"));
        button(none, "Retry").performClick();
        Host.settle(0.5);
        // Retry replaces the ErrorFragment with a new instance, since there is still nothing to
        // load.
        Object again = fm.findFragmentById(R.id.detailContainer);
        assertTrue(again instanceof com.dradavan.app.detail.ErrorFragment);
        assertTrue(again != error);
    }

    @Test
    public void menuFollowsStoredDownloadAndFavouriteAndHidesDownloadWithoutAudio() throws Exception {
        sync();
        // as the app stores them: a download id and a favourite time (left from an earlier run)
        LkwdDatabase.getInstance(app).getWritableDatabase().execSQL(
                "UPDATE daf SET download=?, favorite=CURRENT_TIMESTAMP WHERE _id=?", new Object[]{7, BERACHOS_8});
        Activity a = open("daf", BERACHOS_8, BERACHOS);
        assertTrue(menuShows(a, R.id.menuDelete) && menuShows(a, R.id.menuFavoriteOn));
        assertFalse(menuShows(a, R.id.menuDownload) || menuShows(a, R.id.menuFavoriteOff));

        // Daf Review has no audio: nothing to download or delete
        a = open("others", "5721088417693696", null);
        assertTrue(texts(a).contains("Daf Review"));
        assertFalse(menuShows(a, R.id.menuDownload) || menuShows(a, R.id.menuDelete));
        assertTrue(menuShows(a, R.id.menuFavoriteOff));
    }

    private Activity pages(String prefix, int seq) {
        Intent intent = new Intent(app, DafActivity.class).putExtra("prefix", prefix).putExtra("seq", seq);
        // Opened without waiting for loading; label and button state are read right after setup.
        return Robolectric.buildActivity(DafActivity.class, intent).setup().get();
    }

    @Test
    public void pageSteppingStopsAtTheTractatesEnds() throws Exception {
        Activity a = pages("berachos", 2);
        // Berachos starts at 2a, so Previous is disabled there and enabled after one step forward.
        assertFalse(a.findViewById(R.id.dafPrevButton).isEnabled());
        a.findViewById(R.id.dafNextButton).performClick();
        assertEquals("Berachos 2b", label(a));
        assertTrue(a.findViewById(R.id.dafPrevButton).isEnabled());
        a.findViewById(R.id.dafPrevButton).performClick();
        assertEquals("Berachos 2a", label(a));

        // Berachos ends at 64a
        a = pages("berachos", 64);
        assertEquals("Berachos 64a", label(a));
        assertFalse(a.findViewById(R.id.dafNextButton).isEnabled());
        a.findViewById(R.id.dafPrevButton).performClick();
        assertEquals("Berachos 63b", label(a));
        assertTrue(a.findViewById(R.id.dafNextButton).isEnabled());

        // An unknown tractate prefix and seq 0 both make the page viewer finish at once.
        assertTrue(pages("nosuch", 5).isFinishing());
        assertTrue(pages("berachos", 0).isFinishing());
    }

    @Test
    public void cachedPagesShowAgainAfterRestartWithoutFetching() throws Exception {
        Activity a = pages("shabbos", 2);
        await(() -> page(a) != null && BitmapCache.getInstance(app).contains("2/shabbos/3a"));
        assertTrue(server.requests().contains("/api/view/02_Shabbos/SHBS002a.jpg"));

        // a new process: the in-memory cache is gone, the files in the app's storage stay
        Field f = BitmapCache.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        server.clearRequests();

        Activity again = pages("shabbos", 2);
        await(() -> page(again) != null);
        // Height 900 matches the page image shown the first time, with no request to the server.
        assertEquals(900, page(again).getHeight());
        assertFalse(server.requests().contains("/api/view/02_Shabbos/SHBS002a.jpg"));
    }
}
