/*
 * Drives the app through Robolectric one screen at a time. Each test checks what a list shows and
 * which detail screen a tap opens, and the last tests check the rules those lists rest on: page
 * positions in ItemTree and DafPageAdapter, study-mark counts, the loaders' queries and the
 * daf-for-date lookup. Every test starts in setUp with Host.newProcess, the servers and the
 * streamer bound to the application. A test gets the catalogue either by starting MainActivity,
 * whose start syncs, or by calling sync. After each action it runs settle before reading views,
 * compares rows as their texts joined by "|", and reads a tap's result from the next started
 * intent.
 */
package com.dradavan.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.dradavan.app.activity.DetailActivity;
import com.dradavan.app.activity.ExploreActivity;
import com.dradavan.app.activity.MainActivity;
import com.dradavan.app.activity.RecentActivity;
import com.dradavan.app.activity.ReidBitesActivity;
import com.dradavan.app.activity.SearchActivity;
import com.dradavan.app.callback.UpdateNotifier;
import com.dradavan.app.detail.ChapterListFragment;
import com.dradavan.app.adapter.DafPageAdapter;
import com.dradavan.app.detail.DafListFragment;
import com.dradavan.app.detail.SearchFragment;
import com.dradavan.app.loaders.ChapterListLoader;
import com.dradavan.app.model.IndexedValueStore;
import com.dradavan.app.model.tree.ItemTree;
import com.dradavan.app.model.tree.LeafItem;
import com.dradavan.app.helper.DafYomiCalendar;
import com.dradavan.app.helper.StudyMarks;
import com.dradavan.app.widgets.DafYomiWidget;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing lists, each from the screen a user opens it on, over the synced stand-in catalogue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp")
public class BrowseTest {
    /**
     * Item ids that tests pass to DetailActivity or compare with the "id" extra a tap puts in its
     * intent.
     */
    static final String BERACHOS = "5629499534213120", BITES = "5697982787747840",
            REVIEW = "5721088417693696";
    /**
     * Set fresh in setUp; the helpers that sync, settle and open the database all use it.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.startServers();
        // The application is fetched before bindStreamer because the streamer is bound to it.
        app = RuntimeEnvironment.getApplication();
        Host.bindStreamer(app);
    }

    // ---- helpers ----------------------------------------------------------------------------

    void sync() throws Exception {
        // Starts the update service directly, for tests such as tractatePages and loaderQueries
        // that never pass through MainActivity.
        LkwdApp.startUpdateService(app);
        awaitSync();
    }

    /** Runs the started sync to its end (UpdateNotifier status 1), then lets the lists reload. */
    void awaitSync() throws Exception {
        Host.awaitSync(app);
        settle(2);
    }

    void settle(int rounds) throws Exception {
        // Each round first runs services started since the last round and then settles, so a
        // service started while one round settles runs in the next round; rounds is how many such
        // hand-offs the caller waits through.
        for (int i = 0; i < rounds; i++) {
            Host.runStartedServices(app);
            Host.settle(1.5);
        }
    }

    /** The app's start: MainActivity, whose start syncs the catalogue; the splash passes. */
    MainActivity startMain() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the sync is awaited.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitSync();
        return main;
    }

    <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        // The intent is usually one an earlier tap started, so the screen opens the way a user
        // reaches it; one settle round lets its first load finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(1);
        return activity;
    }

    Intent started(Activity from, Class<?> type) {
        // Pops the next started intent in order. When nothing was started it returns null and
        // getComponent throws, which fails the test; tests that expect no start call
        // getNextStartedActivity themselves and assert null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static ListView listOf(Fragment fragment) {
        // The tabs and detail containers hold list fragments; a fragment of another kind fails
        // here with a ClassCastException.
        return ((ListFragment) fragment).getListView();
    }

    static Fragment inContainer(AppCompatActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    /** The texts a row shows, as the adapter draws it. */
    static String row(ListView list, int pos) {
        // getView is given no view to reuse, so the row is built fresh by the adapter even when it
        // is off screen, e.g. "Berachos|0 / 63".
        return String.join("|", Host.texts(list.getAdapter().getView(pos, null, list)));
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(row(list, i));
        return out;
    }

    static String cellText(ViewGroup cells, int i) {
        return String.join("|", Host.texts(cells.getChildAt(i)));
    }

    static int find(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row(list, i).startsWith(text) || row(list, i).contains("|" + text))
                return i;
        throw new AssertionError(text + " not in " + rows(list));
    }

    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(row(list, i).split("\\|")[0]);
        return out;
    }

    static void click(ListView list, int pos) {
        // The row is built fresh rather than taken from the screen, and the adapter's own id for
        // pos is passed, so a listener reading the id gets the row's id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos,
                list.getAdapter().getItemId(pos));
    }

    static void assertOpens(Intent intent, String type, String id, boolean isParent) {
        assertEquals(type, intent.getStringExtra("type"));
        assertEquals(id, intent.getStringExtra("id"));
        // The default is the opposite of the expected value, so a missing "isParent" extra fails
        // instead of passing by chance.
        assertEquals(isParent, intent.getBooleanExtra("isParent", !isParent));
    }

    static void shot(Activity activity, String name) throws Exception {
        // Pictures go to target/browse-<name>.png, next to the launcher's main-screen picture.
        AppLauncher.saveScreen(activity, new File("target/browse-" + name + ".png"));
    }

    SQLiteDatabase db() {
        // The rows tests write here are the ones the loaders read, since both go through the
        // LkwdDatabase singleton.
        return LkwdDatabase.getInstance(app).getWritableDatabase();
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    public void dafBrowser() throws Exception {
        MainActivity main = startMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.navigation_explore);
        settle(1);
        // The tab is looked up by its fragment tag, and it must be a visible DafListFragment once
        // the explore item is selected.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("explore");
        assertTrue(tab instanceof DafListFragment && tab.isVisible());
        ListView list = listOf(tab);
        shot(main, "daf");

        // The header: today's daf first, each cell a page; a cell with a lesson opens it. The
        // catalogue has no lesson for this month's pages, so one is added for today's page.
        String[] today = DafYomiCalendar.findDafForDate(new GregorianCalendar()).split("/");
        // The header is the adapter's row 0. Its child 1 is the HorizontalScrollView that
        // DafYomiWidget adds after the title, and child 0 of that is the row of day cells.
        ViewGroup cells = (ViewGroup) ((ViewGroup) ((DafYomiWidget) list.getAdapter().getView(0, null, list))
                .getChildAt(1)).getChildAt(0);
        // createCell adds one cell per day for which findDafForDate gives a page, so seven cells
        // means each of the last seven days has one.
        assertEquals(7, cells.getChildCount());
        // Texts come in the order createCell adds them: day label, tractate name, page number,
        // status.
        assertEquals("Today|" + DafYomiCalendar.getDisplayName(today[0]) + "|" + today[1]
                + "|No lesson yet", cellText(cells, 0));
        // A cell without a lesson has no click listener, so nothing is started.
        cells.getChildAt(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        db().execSQL("INSERT INTO daf (_id, isParent, parent, title, prefix, seq, published) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[] {"4242", 0, "4200", "Today", today[0], today[1], "2026-01-01"});
        // Bumping the version makes the list reload. bindStore empties and refills the same row of
        // cells, so cells still shows the new texts.
        UpdateNotifier.getInstance(app).bumpVersion();
        settle(1);
        assertTrue(cellText(cells, 0).endsWith("|Listen"));
        // Only today's page got a lesson, so yesterday's cell is unchanged.
        assertTrue(cellText(cells, 1).endsWith("|No lesson yet"));
        // The store holds "4200/4242" for today's page; onClick splits it at the last slash into
        // the parent and the id the intent carries.
        cells.getChildAt(0).performClick();
        Intent lesson = started(main, DetailActivity.class);
        assertOpens(lesson, "daf", "4242", false);
        assertEquals("4200", lesson.getStringExtra("parent"));

        // The tractates: a tap opens the tractate's pages.
        int shabbos = find(list, "Shabbos");
        int berachos = find(list, "Berachos");
        assertEquals("Berachos|0 / 63", row(list, berachos));
        click(list, berachos);
        Intent opened = started(main, DetailActivity.class);
        // A tractate opens as a parent and carries its prefix, which makes DetailActivity show the
        // page list that tractatePages checks.
        assertOpens(opened, "daf", BERACHOS, true);
        assertEquals("berachos", opened.getStringExtra("prefix"));
        // Row 0 is the header, so a tractate found there would mean the header matched instead.
        assertTrue(shabbos > 0);
    }

    @Test
    public void tractatePages() throws Exception {
        sync();
        Intent intent = new Intent(app, DetailActivity.class);
        // With a prefix the detail shows one row per page; without one, as further down, it shows
        // the plain lesson list.
        DetailActivity.putDetailExtras(intent, "daf", BERACHOS, true, null, "berachos");
        DetailActivity detail = open(DetailActivity.class, intent);
        Fragment fragment = inContainer(detail, R.id.detailContainer);
        assertTrue(fragment instanceof ChapterListFragment);
        ListView list = listOf(fragment);
        shot(detail, "pages");
        // Rows start at page 2, so row = page - 2: page 8 is row 6 and page 7 is row 5.
        assertEquals(63, list.getAdapter().getCount());
        // page 8 has its lesson, tags and duration; page 7's lesson was deleted by the sync
        assertEquals("8|Berachos 8|Tefillah, Congregation|4 min", row(list, 6));
        assertEquals("7|Berachos 7", row(list, 5));

        click(list, 6);
        assertOpens(started(detail, DetailActivity.class), "daf", "5668145733435392", false);

        // A page with no lesson starts nothing when tapped; it gets a study mark instead, shown by
        // daf_checked after a settle.
        click(list, 5);
        assertNull(shadowOf(detail).getNextStartedActivity());
        settle(1);
        PreferencesStore prefs = PreferencesStore.getInstance(app);
        assertTrue(StudyMarks.isMarked(prefs, "berachos", 7));
        // getChildAt takes the index among the children on screen, so the adapter position is
        // offset by the first visible position.
        View page7 = list.getChildAt(5 - list.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, page7.findViewById(R.id.daf_checked).getVisibility());

        // a favourite set elsewhere shows once UpdateNotifier is bumped
        db().execSQL("UPDATE daf SET favorite=CURRENT_TIMESTAMP WHERE _id=?", new Object[] {"5668145733435392"});
        UpdateNotifier.getInstance(app).bumpVersion();
        settle(1);
        View page8 = list.getChildAt(6 - list.getFirstVisiblePosition());
        // getCreatedFromResId tells which drawable resource the star image was set from.
        assertEquals(R.drawable.ic_starfav_blue, shadowOf(((ImageView) page8.findViewById(R.id.mark_faved))
                .getDrawable()).getCreatedFromResId());

        // without a prefix the tractate's lessons show as a plain list, which an update reloads
        Intent plain = new Intent(app, DetailActivity.class);
        DetailActivity.putDetailExtras(plain, "daf", BERACHOS, true, null, null);
        DetailActivity plainDetail = open(DetailActivity.class, plain);
        // The bump comes after the screen has loaded, so the count below is read from the reloaded
        // list.
        UpdateNotifier.getInstance(app).bumpVersion();
        settle(1);
        Fragment lessons = inContainer(plainDetail, R.id.detailContainer);
        assertTrue(lessons instanceof DafListFragment);
        assertEquals(10, listOf(lessons).getAdapter().getCount());
    }

    @Test
    public void othersBrowser() throws Exception {
        MainActivity main = startMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.navigation_others);
        settle(1);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("other_shiurim");
        assertTrue(tab.isVisible());
        ListView top = listOf(tab);
        shot(main, "others");
        find(top, "Reid Bites");
        click(top, find(top, "Daf Review"));
        Intent parent = started(main, DetailActivity.class);
        // Daf Review opens as a parent; opening the same intent lists its two children.
        assertOpens(parent, "others", REVIEW, true);

        DetailActivity detail = open(DetailActivity.class, parent);
        ListView children = listOf(inContainer(detail, R.id.detailContainer));
        shot(detail, "others-children");
        assertEquals(2, children.getAdapter().getCount());
        assertTrue(row(children, 0).startsWith("Shabbos Begins"));
        click(children, 1);
        assertOpens(started(detail, DetailActivity.class), "others", "5723995909619712", false);
    }

    @Test
    public void search() throws Exception {
        MainActivity main = startMain();
        // The search action starts SearchActivity, which is then built from the started intent.
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = open(SearchActivity.class, started(main, SearchActivity.class));
        SearchView field = (SearchView) search.findViewById(R.id.action_search);
        // Passing true submits the query, as pressing enter would.
        field.setQuery("shabbos", true);
        settle(1);
        ListView list = listOf(inContainer(search, R.id.fragment_container));
        shot(search, "search");
        List<String> shown = rows(list);
        // The message is the whole row list, so a failing count shows what was found.
        assertEquals(shown.toString(), 5, shown.size());
        assertTrue(shown.toString(), shown.get(4).startsWith("Shabbos Begins"));

        // a new query replaces the results
        field.setQuery("train", true);
        settle(1);
        list = listOf(inContainer(search, R.id.fragment_container));
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        assertOpens(started(search, DetailActivity.class), "others", "5712365941915648", false);

        // a tag in a daf's detail opens the search with it as the query
        Intent tag = new Intent(app, SearchActivity.class);
        SearchActivity.putQueryExtra(tag, "Domains");
        // The controller is kept so that newIntent can later be delivered to this same activity.
        ActivityController<SearchActivity> byTag = Robolectric.buildActivity(SearchActivity.class, tag).setup();
        settle(1);
        search = byTag.get();
        list = listOf(inContainer(search, R.id.fragment_container));
        assertEquals("[Shabbos 2, Shabbos Begins]", titles(list).toString());

        // a new intent carrying no query shows an empty search
        byTag.newIntent(new Intent(app, SearchActivity.class));
        settle(1);
        assertEquals(0, listOf(inContainer(search, R.id.fragment_container)).getAdapter().getCount());
    }

    @Test
    public void recent() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.moreRecent).performClick();
        RecentActivity recent = open(RecentActivity.class, started(main, RecentActivity.class));
        ListView list = listOf(inContainer(recent, R.id.detailContainer));
        shot(recent, "recent");
        // The recent list is grouped under header rows, "Daf Yomi" then "Other Shiurim", each
        // followed by its lessons.
        assertEquals("Daf Yomi", row(list, 0));
        assertTrue(row(list, 1).startsWith("Shabbos 4"));
        int others = find(list, "Other Shiurim");
        assertTrue(row(list, others + 1).startsWith("Shabbos Begins"));
        click(list, 1);
        Intent opened = started(recent, DetailActivity.class);
        assertOpens(opened, "daf", "5710152478523392", false);
        assertEquals("shabbos", opened.getStringExtra("prefix"));
    }

    @Test
    public void bites() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.moreReidBites).performClick();
        ReidBitesActivity bites = open(ReidBitesActivity.class, started(main, ReidBitesActivity.class));
        ListView list = listOf(inContainer(bites, R.id.detailContainer));
        shot(bites, "bites");
        assertTrue(row(list, 0).startsWith("Learning for Someone Else"));
        click(list, 0);
        assertOpens(started(bites, DetailActivity.class), "others", "5718180925767680", false);
    }

    @Test
    public void myStuff() throws Exception {
        MainActivity main = startMain();
        // Marks are set straight in the database; the bump makes the My Stuff tab load them.
        db().execSQL("UPDATE daf SET download=? WHERE _id=?", new Object[] {1, "5678592065372160"});
        db().execSQL("UPDATE others SET favorite=CURRENT_TIMESTAMP WHERE _id=?", new Object[] {"5715273433841664"});
        UpdateNotifier.getInstance(app).bumpVersion();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.navigation_mystuff);
        settle(1);
        ListView list = listOf(main.getSupportFragmentManager().findFragmentByTag("my_stuff"));
        shot(main, "mystuff");
        List<String> shown = rows(list);
        // Two headers, each followed by the single item marked for it above.
        assertEquals(shown.toString(), 4, shown.size());
        assertEquals("Downloads", shown.get(0));
        assertTrue(shown.get(1).startsWith("Berachos 10"));
        assertEquals("Favorites", shown.get(2));
        assertTrue(shown.get(3).startsWith("Questions Worth Keeping"));
        click(list, 3);
        assertOpens(started(main, DetailActivity.class), "others", "5715273433841664", false);
    }

    @Test
    public void popular() throws Exception {
        MainActivity main = startMain();
        // The floating button opens ExploreActivity, whose list is read from the detail container.
        main.findViewById(R.id.floating_button).performClick();
        ExploreActivity explore = open(ExploreActivity.class, started(main, ExploreActivity.class));
        ListView list = listOf(inContainer(explore, R.id.detailContainer));
        shot(explore, "popular");
        List<String> shown = rows(list);
        assertEquals(shown.toString(), 8, shown.size());
        assertTrue(shown.get(1).startsWith("Berachos 8"));
        assertTrue(shown.get(3).startsWith("Shabbos 2"));
        assertTrue(shown.get(6).startsWith("Questions Worth Keeping"));
        click(list, 3);
        assertOpens(started(explore, DetailActivity.class), "daf", "5699514436354048", false);
    }

    // ---- the rules the jobs rest on --------------------------------------------------------

    static LeafItem leaf(String id) {
        // The columns LeafItem reads from a cursor, filled with one row.
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "isParent", "parent",
                "tagers", "runtime", "download", "favorite"});
        c.addRow(new Object[] {id, "t" + id, 0, "p", null, 60, 0, null});
        c.moveToFirst();
        LeafItem item = new LeafItem(0, c);
        // The cursor is closed before the item is used, and item.id is still read later, so the
        // values are taken while constructing.
        c.close();
        return item;
    }

    @Test
    public void itemTreePagePositions() {
        // pages 2, 3 (two lessons) and 5: a collision pushes the later rows one row down
        ItemTree tree = new ItemTree(4);
        tree.add(2, leaf("a"));
        tree.add(3, leaf("b"));
        tree.add(3, leaf("c"));
        tree.add(5, leaf("d"));
        ItemTree.Location at = new ItemTree.Location();
        String[] ids = {"a", "b", "c", null, "d", null, null};
        int[] pages = {2, 3, 3, 4, 5, 6, 7};
        for (int row = 0; row < ids.length; row++) {
            // find(row + 2) walks the rows from page 2. Trace: keys 2→a on page 2, 3→b on page 3,
            // 4→c also on page 3, 5→none on page 4, then 6→d on page 5; the second lesson on page
            // 3 pushes every later page one row down.
            LeafItem item = tree.find(row + 2, at);
            assertEquals(ids[row], item == null ? null : item.id);
            assertEquals(pages[row], at.index);
        }
        assertEquals(1, tree.getCollisionCount());

        DafPageAdapter adapter = new DafPageAdapter(app, PreferencesStore.getInstance(app), "berachos");
        assertEquals(63, adapter.getCount());
        adapter.setPages(tree);
        // One collision adds one row: 63 becomes 64.
        assertEquals(64, adapter.getCount());
        assertEquals("c", adapter.getPage(2, DafPageAdapter.sharedPageRef).id);
        // Position 62 would be page 64 without the extra row; with it, that position shows page
        // 63, which has no lesson.
        assertNull(adapter.getPage(62, DafPageAdapter.sharedPageRef));
        assertEquals(63, DafPageAdapter.sharedPageRef.index);
    }

    @Test
    public void studyMarkCounts() {
        PreferencesStore prefs = PreferencesStore.getInstance(app);
        // unmarking a tractate never marked stores nothing
        StudyMarks.setMark(prefs, "shabbos", 5, false);
        assertEquals(0, StudyMarks.countStudied(prefs, "shabbos"));
        assertFalse(StudyMarks.isMarked(prefs, "shabbos", 5));

        // toggleDaf returns the new state, so true means the page became marked.
        assertTrue(StudyMarks.toggleDaf(prefs, "berachos", 2));
        assertTrue(StudyMarks.toggleDaf(prefs, "berachos", 64));
        StudyMarks.setMark(prefs, "berachos", 64, true); // already marked: counted once
        assertEquals(2, StudyMarks.countStudied(prefs, "berachos"));
        assertTrue(StudyMarks.isMarked(prefs, "berachos", 64));
        assertFalse(StudyMarks.isMarked(prefs, "berachos", 3));
        // Toggling page 2 again unmarks it and returns false, leaving only page 64 counted.
        assertFalse(StudyMarks.toggleDaf(prefs, "berachos", 2));
        assertEquals(1, StudyMarks.countStudied(prefs, "berachos"));
        assertEquals(0, StudyMarks.countStudied(prefs, "shabbos"));
    }

    @Test
    public void loaderQueries() throws Exception {
        sync();
        LkwdDatabase database = LkwdDatabase.getInstance(app);
        // the daf-yomi range across a tractate's end: Berachos from 60 on, Shabbos up to 3
        IndexedValueStore store = new ChapterListLoader(app, database, "berachos/60", "shabbos/3")
                .loadInBackground();
        assertNull(store.getValue("berachos", 12));
        assertEquals("5694241793605632/5704871658848256", store.getValue("shabbos", 3));
        assertNull(store.getValue("shabbos", 4));
        store = new ChapterListLoader(app, database, "berachos/10", "berachos/11").loadInBackground();
        assertEquals("5629499534213120/5678592065372160", store.getValue("berachos", 10));
        assertNull(store.getValue("berachos", 9));
        assertNull(store.getValue("berachos", 12));

        // the daf root: tractates oldest first, the newest lesson as its feature
        DafListFragment.DafLoadResult root =
                new DafListFragment.DafCursorLoader(app, database, null).loadInBackground();
        assertEquals("Shabbos 4", root.daf.title);
        assertEquals(2, root.cursor.getCount());
        root.cursor.moveToLast();
        assertEquals("Shabbos", root.cursor.getString(root.cursor.getColumnIndex("title")));
        root.cursor.close();

        // search: a null query loads nothing, the last word matches as a prefix
        assertNull(new SearchFragment.SearchLoader(app, database, null).loadInBackground());
        // "sunr" matches as a prefix, so a word beginning with it is found.
        Cursor found = new SearchFragment.SearchLoader(app, database, "tefillah sunr").loadInBackground();
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("5673387365924864", found.getString(found.getColumnIndex("_id")));
        found.close();
        // a term the full-text syntax rejects (an unclosed quote) finds nothing
        assertNull(new SearchFragment.SearchLoader(app, database, "\"shabbos").loadInBackground());
    }

    @Test
    public void dafForDateFollowsTheLocalDay() {
        // 5 January 2020 began a cycle: the first and last minutes of that local day, in zones far
        // east and west of UTC, all give its first page
        for (String zone : new String[] {"Pacific/Kiritimati", "Pacific/Honolulu"}) {
            for (int[] time : new int[][] {{0, 1}, {23, 59}}) {
                GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone(zone));
                // clear() drops the current time's fields, milliseconds included, before the date
                // and time are set.
                day.clear();
                day.set(2020, 0, 5, time[0], time[1]);
                assertEquals(zone, "berachos/2", DafYomiCalendar.findDafForDate(day));
            }
        }
    }
}
