/*
 * Robolectric tests for two flows: catalogue sync, which fills the local SQLite daf, daftags and
 * others tables, their full-text tables and the sinces marker table; and the settings fetch, which
 * stores the sponsor notice and banner. Each test resets the process and starts the StubServer
 * through Host. It then either launches MainActivity and runs the services it starts, or calls one
 * private step directly by reflection. Assertions read rows back with SQL and compare the sync2
 * paths the server recorded. The tests treat notifier status 3 as a run in progress, 1 as success
 * and -1 as failure.
 */
package com.dradavan.app;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.dradavan.app.activity.MainActivity;
import com.dradavan.app.callback.UpdateNotifier;
import com.dradavan.app.loaders.SettingsSyncTask;
import com.dradavan.app.sync.BundledResourceSource;
import com.dradavan.app.sync.DafDatabaseWriter;
import com.dradavan.app.sync.NetworkSyncSource;
import com.dradavan.app.sync.SyncResult;
import com.dradavan.app.sync.SyncSource;
import com.dradavan.app.sync.SyncStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Catalogue sync (UpdateService/UpdateTask) and the notice/banner settings (SettingsSyncTask). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CatalogueSyncTest {
    /**
     * Markers where the bundled data ends. A bundled-only sync leaves the daf marker here, and the
     * first server request of each stream starts from them.
     */
    private static final String DAF_VERSION = "2020-08-24-01-44-25-595093";
    private static final String OTHERS_VERSION = "2020-08-20-16-20-08-753470";
    /**
     * Markers of the newest server entries. A full sync ends here, and a later refresh asks only
     * from these.
     */
    private static final String DAF_LAST = "2020-09-08-04-01-12-376450";
    private static final String OTHERS_LAST = "2020-09-09-10-45-21-660871";
    private static final String DELETED = "5662792398864384"; // bundled Berachos 7, deleted by the server

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A fresh process and cleared request log per test keep state and recorded paths from
        // leaking between tests.
        Host.newProcess();
        server = Host.startServers();
        server.clearRequests();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Every call goes through the LkwdDatabase singleton, so the helpers read the same database
     * the sync code writes.
     */
    private SQLiteDatabase db() {
        return LkwdDatabase.getInstance(app).getWritableDatabase();
    }

    /**
     * Returns column 0 of each row in cursor order, or an empty list when nothing matches.
     * Try-with-resources closes the cursor.
     */
    private List<String> column(String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /**
     * Reads the marker for a table from sinces. Returns null when the table has no row yet.
     */
    private String since(String table) {
        List<String> v = column("SELECT modified FROM sinces WHERE _id=?", table);
        return v.isEmpty() ? null : v.get(0);
    }

    /**
     * Keeps only sync2 paths, so the settings request cannot disturb the order being compared.
     */
    private List<String> syncRequests() {
        List<String> out = new ArrayList<>();
        for (String r : server.requests()) if (r.startsWith("/api/sync2/")) out.add(r);
        return out;
    }

    /** UpdateTask's own syncTable step, for one source. */
    private boolean syncTable(String table, SyncSource source) throws Exception {
        // Builds a real service and task around the same database and notifier singletons, so the
        // private step writes where the tests read.
        UpdateService service = Robolectric.buildService(UpdateService.class).get();
        UpdateTask task = new UpdateTask(service, LkwdDatabase.getInstance(app), UpdateNotifier.getInstance(app));
        // syncTable is private, so it is reached by reflection. A false result means the stream
        // did not finish.
        Method m = UpdateTask.class.getDeclaredMethod("syncTable", String.class, SyncSource.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(task, table, source);
    }

    @Test
    public void appStartSyncsBundledThenServerAndRefreshAsksOnlyNewer() throws Exception {
        Host.bindStreamer(app);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateNotifier status = UpdateNotifier.getInstance(app);
        // Runs the update service the launch started. Right after this the status is still 3
        // because the run has not finished.
        Host.runStartedServices(app);
        assertEquals(3, status.getStatus());
        // Settles for up to 20 rounds until the status leaves 3. A 1 and a positive success time
        // then show the run completed.
        Host.settleUntil(20, () -> status.getStatus() != 3);
        assertEquals(1, status.getStatus());
        assertTrue(PreferencesStore.getInstance(app).getLastUpdateSuccess() > 0);

        // bundled rows and server rows, in every table
        assertEquals(List.of("Berachos 2"), column("SELECT title FROM daf WHERE _id=?", "5634161670881280"));
        assertEquals(List.of("Shabbos 4"), column("SELECT title FROM daf WHERE _id=?", "5710152478523392"));
        assertEquals(List.of("Congregation", "Tefillah"),
                column("SELECT tag FROM daftags WHERE _id=? ORDER BY tag", "5668145733435392"));
        assertTrue(column("SELECT _id FROM daf WHERE _id=?", DELETED).isEmpty());
        assertEquals(List.of("245"), column("SELECT runtime FROM others WHERE _id=?", "5700735861784576"));
        assertEquals(List.of("Shabbos Begins"), column("SELECT title FROM others WHERE _id=?", "5726903401545728"));
        // Both markers end at the newest server entry.
        assertEquals(DAF_LAST, since("daf"));
        assertEquals(OTHERS_LAST, since("others"));
        // batches of three: full ones ask for more, the first one that is not full ends a stream
        String sync = "/api/sync2/%s?out=proto2&since=%s";
        // Each full batch of three moves since to its last entry's marker for the next request.
        // daf takes four requests and ends at DAF_LAST. For others the second batch already ends
        // at OTHERS_LAST, so a third request from there returns the batch that is not full.
        assertEquals(List.of(String.format(sync, "daf", DAF_VERSION),
                String.format(sync, "daf", "2020-08-31-04-02-47-530018"),
                String.format(sync, "daf", "2020-09-03-04-03-09-265540"),
                String.format(sync, "daf", "2020-09-07-04-00-58-902314"),
                String.format(sync, "others", OTHERS_VERSION),
                String.format(sync, "others", "2020-09-07-09-08-02-883105"),
                String.format(sync, "others", OTHERS_LAST)), syncRequests());

        // the refresh menu item: a second run asks only for batches after the stored markers
        server.clearRequests();
        // The refresh item starts a second run. Each table now needs one request, since a run
        // starting at the stored marker gets a batch that is not full.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Host.runStartedServices(app);
        Host.settleUntil(20, () -> status.getStatus() != 3);
        assertEquals(List.of("/api/sync2/daf?out=proto2&since=" + DAF_LAST,
                "/api/sync2/others?out=proto2&since=" + OTHERS_LAST), syncRequests());
        assertEquals(1, status.getStatus());
        assertEquals(DAF_LAST, since("daf"));
    }

    @Test
    public void appStartStoresSponsorNoticeAndBanner() throws Exception {
        Host.bindStreamer(app);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferencesStore prefs = PreferencesStore.getInstance(app);
        // Waits until the banner message is stored, then settles once more so the remaining
        // settings work finishes before the asserts.
        Host.settleUntil(20, () -> prefs.getMessage().length() > 0);
        Host.settle(1);
        assertTrue(server.requests().contains("/api/sync/settings"));
        assertEquals("Today's learning is sponsored by the Stand-in family, in honour of the new cycle",
                prefs.getNoticeText());
        assertEquals("Get each day's daf in your inbox", prefs.getMessage());
        assertEquals("https://api-server.example/subscribe", prefs.getUrl());
        assertEquals("lessons@api-server.example", prefs.getEmail());
        assertEquals("Question on the daf", prefs.getEmailSubject());
        assertTrue(prefs.getNoticeUpdated() > 0);
        // The activity shows the stored message in its banner view.
        assertEquals("Get each day's daf in your inbox",
                ((TextView) activity.findViewById(R.id.banner_text)).getText().toString());
    }

    @Test
    public void settingsNullStringsBadBannerAndFailedFetch() throws Exception {
        PreferencesStore prefs = PreferencesStore.getInstance(app);
        // Calling onPostExecute directly feeds it hand-built JSON without a network fetch.
        Method post = SettingsSyncTask.class.getDeclaredMethod("onPostExecute", JSONObject.class);
        post.setAccessible(true);
        // A null banner msg is stored as an empty string, while the banner url and the sponsor
        // text are still stored.
        post.invoke(new SettingsSyncTask(prefs), new JSONObject(
                "{\"errorCode\":0,\"sponsor\":\"S\",\"banner\":{\"msg\":null,\"url\":\"U\"}}"));
        assertEquals("S", prefs.getNoticeText());
        assertEquals("", prefs.getMessage());
        assertEquals("U", prefs.getUrl());
        // a banner that is no object is ignored; the sponsor before it is still stored
        post.invoke(new SettingsSyncTask(prefs), new JSONObject(
                "{\"errorCode\":0,\"sponsor\":null,\"banner\":\"x\"}"));
        // A null sponsor clears the notice to empty. Because the string banner is skipped, the url
        // from the previous call stays.
        assertEquals("", prefs.getNoticeText());
        assertEquals("U", prefs.getUrl());
        // a failed fetch (404) gives null and leaves the store as it is
        assertNull(UpdateTask.fetchJson("https://settings-sync.example/api/sync/nothing"));
        assertNotNull(UpdateTask.fetchJson("https://settings-sync.example/api/sync/settings"));
        // A null result from a failed fetch changes nothing in the store.
        post.invoke(new SettingsSyncTask(prefs), (JSONObject) null);
        assertEquals("U", prefs.getUrl());
    }

    @Test
    public void bundledSourceSkipsEntriesUpToTheMarker() throws Exception {
        // The writer applies each batch read to the test database.
        DafDatabaseWriter store = new DafDatabaseWriter(db());
        BundledResourceSource all = new BundledResourceSource(app.getResources(), "daf");
        // The first read starts at a marker older than all entries. Its name is the marker of its
        // last entry, so the second read continues past it.
        SyncResult first = all.read("2001-01-01-00-00-00-000000", store);
        SyncResult second = all.read(first.getName(), store);
        all.close();
        assertTrue(first.getName().compareTo(second.getName()) < 0);

        // A fresh source given the first batch's marker skips every entry up to it and returns the
        // same batch the second read did.
        BundledResourceSource skipping = new BundledResourceSource(app.getResources(), "daf");
        assertEquals(second.getName(), skipping.read(first.getName(), store).getName());
        skipping.close();
        // isBehind is true for an older marker. For both tables it is false once the marker equals
        // the bundled version.
        assertTrue(skipping.isBehind("2001-01-01-00-00-00-000000"));
        assertFalse(skipping.isBehind(DAF_VERSION));
        assertFalse(new BundledResourceSource(app.getResources(), "others").isBehind(OTHERS_VERSION));
    }

    @Test
    public void failedReadLeavesTheMarker() throws Exception {
        // replace overwrites any existing row, seeding the daf marker at the bundled version.
        ContentValues cv = new ContentValues();
        cv.put("_id", "daf");
        cv.put("modified", DAF_VERSION);
        db().replace("sinces", null, cv);

        // the server 404s an unknown stream
        assertNull(new NetworkSyncSource("nosuch").read(DAF_VERSION, new DafDatabaseWriter(db())));
        assertFalse(syncTable("daf", new NetworkSyncSource("nosuch")));
        assertEquals(DAF_VERSION, since("daf"));

        // one good batch, then a failed read: the applied batch stays, the marker does not move
        final NetworkSyncSource network = new NetworkSyncSource("daf");
        // This source delegates the first read to the network and returns null afterwards.
        // isBehind is always true, so syncTable keeps reading until the failure.
        SyncSource failsSecond = new SyncSource() {
            int reads;
            public SyncResult read(String since, SyncStore target) {
                return reads++ == 0 ? network.read(since, target) : null;
            }
            public boolean isBehind(String since) { return true; }
            public boolean isCached() { return false; }
        };
        assertFalse(syncTable("daf", failsSecond));
        // The first batch's rows stay applied even though the whole step returned false.
        assertEquals(List.of("Berachos 8"), column("SELECT title FROM daf WHERE _id=?", "5668145733435392"));
        assertEquals(DAF_VERSION, since("daf"));

        // the app's run with the sync server unreachable: status -1, no success time, markers kept
        cv.put("_id", "others");
        cv.put("modified", OTHERS_VERSION);
        db().replace("sinces", null, cv);
        // Routing HTTPS through port 1 on localhost makes every sync connection fail. The finally
        // block clears the properties so later tests connect normally.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        try {
            // Starts an update run through the app's own entry point.
            LkwdApp.startUpdateIfDue(app, PreferencesStore.getInstance(app));
            Host.runStartedServices(app);
            Host.settleUntil(20, () -> UpdateNotifier.getInstance(app).getStatus() != 3);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The failed run ends at -1, leaves the success time at 0 and does not move either marker.
        assertEquals(-1, UpdateNotifier.getInstance(app).getStatus());
        assertEquals(0, PreferencesStore.getInstance(app).getLastUpdateSuccess());
        assertEquals(DAF_VERSION, since("daf"));
        assertEquals(OTHERS_VERSION, since("others"));
    }

    @Test
    public void deleteFlagAndKeywordsReachFullTextSearch() throws Exception {
        // After the bundled sync, the entry the server later deletes is present in daf and in its
        // full-text index, keyed by docid equal to _id.
        assertTrue(syncTable("daf", new BundledResourceSource(app.getResources(), "daf")));
        assertEquals(DAF_VERSION, since("daf"));
        assertEquals(List.of(DELETED), column("SELECT _id FROM daf WHERE _id=?", DELETED));
        assertFalse(column("SELECT docid FROM dafft WHERE docid=?", DELETED).isEmpty());
        // inserted, then deleted inside the bundled data
        assertTrue(column("SELECT _id FROM daf WHERE _id=?", "5652786360877056").isEmpty());

        // The server's delete flag removes the entry from daf, daftags and the full-text table.
        assertTrue(syncTable("daf", new NetworkSyncSource("daf")));
        assertTrue(syncTable("others", new NetworkSyncSource("others")));
        for (String table : new String[] {"daf", "daftags"})
            assertTrue(column("SELECT _id FROM " + table + " WHERE _id=?", DELETED).isEmpty());
        assertTrue(column("SELECT docid FROM dafft WHERE docid=?", DELETED).isEmpty());

        // The Congregation tag from daftags reaches the keywords column, so the MATCH search finds
        // its entry. The lowercase query matches because default full-text tokenizing ignores
        // case.
        assertEquals(List.of("5668145733435392"),
                column("SELECT docid FROM dafft WHERE keywords MATCH ?", "congregation"));
        assertEquals(List.of("5715273433841664"),
                column("SELECT docid FROM othersft WHERE keywords MATCH ?", "teiku"));
    }
}
