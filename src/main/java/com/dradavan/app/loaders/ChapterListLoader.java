/*
 * Collects the ids of every non-parent daf row from a start position to an end position, where the
 * range may cross tractates. Each position is a "prefix/seq" string. The first tractate is read
 * from its start seq, the tractates in between are read whole in the order
 * DafYomiCalendar.nextTractate gives, and the last tractate is read up to its end seq. Rows are
 * added to an IndexedValueStore under their own prefix and seq. A finished result is kept and
 * delivered again on later starts until the loader is reset.
 */
package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.model.IndexedValueStore;
import com.dradavan.app.helper.DafYomiCalendar;

/**
 * Loads the daf episodes between a start and an end position from the database.
 */
public class ChapterListLoader extends androidx.loader.content.AsyncTaskLoader<IndexedValueStore> {
    private LkwdDatabase database;
    private IndexedValueStore result;
    private String startPrefix, rangeStart,
                endPrefix, rangeEnd;

    public ChapterListLoader(Context context, LkwdDatabase database, String start, String end) {
        super(context.getApplicationContext());
        this.database = database;

        String[] dafCodes, specificIds;

        // Example: "A/5" splits into prefix "A" and seq "5"; a value without '/' has no index 1,
        // so the constructor throws ArrayIndexOutOfBoundsException.
        dafCodes = start.split("/");
        specificIds = end.split("/");

        this.startPrefix = dafCodes[0];
        this.rangeStart = dafCodes[1];

        this.endPrefix = specificIds[0];
        this.rangeEnd = specificIds[1];

        if (startPrefix == null || endPrefix == null)
            throw new IllegalArgumentException();
    }

    private static void addRows(String prefix, Cursor cursor, IndexedValueStore tree) {
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            String parent = LkwdDatabase.getStringByName(cursor, "parent");
            int seq = cursor.getInt(cursor.getColumnIndex("seq"));

            // A row with parent "p" and _id "7" is stored as "p/7"; a row without a parent keeps
            // its bare _id.
            id = parent != null ? parent + '/' + id : id;

            tree.addValue(prefix, seq, id);
        }

    }

    @Override
    public void deliverResult(IndexedValueStore result) {
        // After reset the result is dropped and not cached.
        if (isReset())
            return;

        this.result = result;

        if (isStarted())
            super.deliverResult(result);

    }

    @Override
    public IndexedValueStore loadInBackground() {
        SQLiteDatabase db = database.getWritableDatabase();
        IndexedValueStore list = new IndexedValueStore();
        Cursor cursor;

        // First tractate: rows from the start seq onward, in publication order; up to the end seq
        // when the end lies in the same tractate.
        cursor = db.rawQuery(
                "SELECT _id, parent, seq FROM daf WHERE isParent=0 AND " +
                        "prefix=? AND seq>=? AND (prefix<>? OR seq<=?) ORDER BY published;",
                new String[]{startPrefix,rangeStart,endPrefix,rangeEnd});

        addRows(startPrefix, cursor, list);
        cursor.close();

        // When start and end share a prefix only the first query runs.
        if(!endPrefix.equals(startPrefix)) {
            String prefix = startPrefix;

            // Example: from "A" to "D" this reads B and C whole, stops when nextTractate returns
            // "D", and D is read by the query below.
            while (true) {
                prefix = DafYomiCalendar.nextTractate(prefix);

                if (prefix == null)
                    break;
                if (prefix.equals(endPrefix))
                    break;
                // If the walk comes back to the start tractate, the end prefix was never reached,
                // so the walk stops instead of looping forever.
                if (prefix.equals(startPrefix))
                    break; // queue is endless

                cursor = db.rawQuery(
                        "SELECT _id, parent, seq FROM daf WHERE isParent=0 AND " +
                                "prefix=? ORDER BY published;",
                        new String[]{prefix});

                addRows(prefix, cursor, list);
                cursor.close();
            }
        }


        // Runs for the same case as the loop above; with one shared prefix the first query already
        // applied the end limit.
        if (!startPrefix.equals(endPrefix)) {
            // add the last tractate's entries up to the end seq
            cursor = db.rawQuery(
                    "SELECT _id, parent, seq FROM daf WHERE isParent=0 AND " +
                            "prefix=? AND seq<=? ORDER BY published;",
                    new String[]{endPrefix,rangeEnd});

            addRows(endPrefix, cursor, list);
            cursor.close();
        }

        return list;
    }

    @Override
    public void onCanceled(IndexedValueStore data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Pending background work is cancelled before the cached result is cleared.
        onStopLoading();
        result = null;
    }

    @Override
    protected void onStartLoading() {
        if (result != null)
            deliverResult(result);

        // A new load runs when content changed or nothing is cached yet; otherwise the cached
        // result delivered above is enough.
        if (takeContentChanged() || result == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
