package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.model.BrowseEntry;

/**
 * Loads the single most recently published non-parent row of daf, or null when none exists.
 */
public class LatestDafLoader extends androidx.loader.content.AsyncTaskLoader<BrowseEntry> {
	private LkwdDatabase dbHelper;
	private BrowseEntry item;
	
	public LatestDafLoader(Context context, LkwdDatabase dbHelper) {
        super(context.getApplicationContext());
        this.dbHelper = dbHelper;
    }
	
	@Override
    public void deliverResult(BrowseEntry data) {
        // Dropping the result leaves item untouched.
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            return;
        }
        
        this.item = data;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            super.deliverResult(data);
        }
    }
	
	@Override
	public BrowseEntry loadInBackground() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// tagers joins each row's trimmed daftags with ", " and is null when the row has no tags.
		Cursor cursor = db.rawQuery("SELECT _id, isParent, parent, runtime, title, author, prefix, seq, favorite, download, " +
				"(SELECT group_concat(trim(tag), ', ') from daftags WHERE daftags._id = daf._id) as tagers " +
				"FROM daf WHERE isParent=0 ORDER BY published DESC LIMIT 1;", null);
		
		
		// An empty daf table, or no row with isParent=0, gives null.
		try {
			if (cursor.moveToFirst()) {
				return new BrowseEntry(cursor);
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}
	
	 /**
     * Handles a canceled load.
     */
    @Override public void onCanceled(BrowseEntry data) {
        super.onCanceled(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		
		// Clearing item makes the next onStartLoading() call forceLoad() again instead of redelivering the old entry.
		item = null;
	}
	
	 /**
     * Handles a request to start the Loader.
     */
	 @Override
	 protected void onStartLoading() {
        // Deliver any result that is already loaded.
        if (item != null) {
        	// A cached entry is redelivered first, so the client sees it before any fresh load.
        	deliverResult(item);
        }

        // A null item always triggers forceLoad(), so a query that found nothing is rerun on every onStartLoading().
        if (takeContentChanged() || item == null) {
            // Content changed or nothing loaded yet.
            forceLoad();
        }
	 }
	
	@Override
	protected void onStopLoading() {
        // Cancel the current load.
        cancelLoad();
	}
}
