/*
 * Builds the "popular" list by fetching a JSON list of item references from the API and resolving
 * each one against the local database. Each reference is a string "daf/<id>" or "others/<id>". The
 * ids are split into two groups, each group is resolved with a single IN query into a map keyed by
 * id, and then the JSON list is walked again so that the results keep the server's order. Every
 * failure path returns null, as does a result with no matches, and a finished result is cached
 * until reset.
 */
package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.UpdateTask;
import com.dradavan.app.detail.MixedListFragment.MixedResults;
import com.dradavan.app.model.BrowseEntry;
import com.dradavan.app.model.ItemSummary;
import com.dradavan.app.model.ListItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the list of the most popular items from the API and looks them up in the local database.
 */
public class PopularLoader extends androidx.loader.content.AsyncTaskLoader<MixedResults> {
    private LkwdDatabase database;
    private MixedResults result;

    public PopularLoader(Context context, LkwdDatabase database) {
        super(context.getApplicationContext());
        this.database = database;
    }

    @Override
    public void deliverResult(MixedResults data) {
        if (isReset())
            return;

        this.result = data;

        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    public MixedResults loadInBackground() {
        JSONObject json = UpdateTask.fetchJson("https://api-server.example/api/live" +
                "/popular1");
        String item;

        // A failed fetch delivers null.
        if (json == null)
            return null;

        try {
            JSONArray items = json.getJSONArray("content");
            int len = items.length();

            // Create id lists
            if (len <= 0)
                return null;

            ArrayList<String> dafIds = new ArrayList<>(len);
            // n placeholders joined by commas need 2n-1 characters, for example "?,?,?" for three
            // ids.
            StringBuilder dafList = new StringBuilder(len*2-1);
            ArrayList<String> otherIds = new ArrayList<>(len);
            StringBuilder otherList = new StringBuilder(len*2-1);

            for(int i = 0; i < len; ++i) {
                item = items.getString(i);

                // The id is everything after the first '/'; a string without '/' keeps its full
                // text, but it matches neither prefix and is skipped.
                String id = item.substring(item.indexOf('/') + 1);

                // Example: ["daf/12", "others/3", "daf/40"] gives dafList "?,?" with ids [12, 40],
                // and otherList "?" with ids [3].
                if (item.startsWith("daf/")) {
                    if (dafList.length() == 0)
                        dafList.append("?");
                    else
                        dafList.append(",?");
                    dafIds.add(id);
                } else if (item.startsWith("others/")) {
                    if (otherList.length() == 0)
                        otherList.append("?");
                    else
                        otherList.append(",?");
                    otherIds.add(id);
                }
            }

            String dafIdStr = dafList.toString();
            String[] dafStrIds = dafIds.toArray(new String[dafIds.size()]);
            String otherIdStr = otherList.toString();
            String[] otherStrIds = otherIds.toArray(new String[otherIds.size()]);

            // Map each category
            HashMap<String, BrowseEntry> dafMap = new HashMap<>();
            HashMap<String, ItemSummary> otherMap = new HashMap<>();
            SQLiteDatabase db = database.getWritableDatabase();
            Cursor cursor;
            MixedResults list = new MixedResults();

            // The placeholders built above match the id array one for one, so every id is passed
            // as a bound argument.
            cursor = db.rawQuery("SELECT _id, isParent, parent, runtime, title, " +
                    "author, prefix, seq, favorite, download, " +
                    "(SELECT group_concat(trim(tag), ', ') from daftags WHERE " +
                    "daftags._id = daf._id) as tagers " +
                    "FROM daf WHERE _id IN (" +
                    dafIdStr + ");",dafStrIds);

            while(cursor.moveToNext()) {
                BrowseEntry entry = new BrowseEntry(cursor);
                dafMap.put(entry.id, entry);
            }
            cursor.close();

            // The same pattern as the daf query, using the others table and the ItemSummary
            // projection.
            cursor = db.rawQuery("SELECT " + ItemSummary.BASE_PROJECTION +
                            " FROM others WHERE _id IN (" +
                            otherIdStr + ");", otherStrIds);

            while(cursor.moveToNext()) {
                ItemSummary entry = new ItemSummary(cursor);
                otherMap.put(entry.id, entry);
            }
            cursor.close();

            ArrayList<ListItem> sortedItems = new ArrayList<>(len);

            // Iterate again to retain original order
            for(int i = 0; i < len; ++i) {
                item = items.getString(i);

                ListItem match = null;
                String id = item.substring(item.indexOf('/') + 1);

                if (item.startsWith("daf/"))
                    match = dafMap.get(id);
                else if (item.startsWith("others/"))
                    match = otherMap.get(id);

                // References with no local row, and strings with neither prefix, are dropped.
                if (match != null)
                    sortedItems.add(match);
            }

            // A list in which nothing resolved is reported as null, not as an empty result.
            if (sortedItems.size() == 0)
                return null;

            list.items = sortedItems.toArray(new ListItem[sortedItems.size()]);

            return list;
        } catch (JSONException e) {
            // Malformed JSON, a missing "content" array or an element that cannot be read as a
            // string all give null.
            return null;
        }
    }

    @Override
    public void onCanceled(MixedResults data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }

    @Override
    protected void onStartLoading() {
        if (result != null)
            deliverResult(result);

        // Reloads when content changed or nothing is cached.
        if (takeContentChanged() || result == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
