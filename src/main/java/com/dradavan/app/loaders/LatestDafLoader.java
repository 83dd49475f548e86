package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.model.BrowseEntry;

/**
 * Loads the single most recently published non-parent row of daf, or null when none exists.
 */
public class LatestDafLoader extends c.k.b.a<BrowseEntry> {
	private LkwdDatabase dbHelper;
	private BrowseEntry item;
	
	public LatestDafLoader(Context context, LkwdDatabase dbHelper) {
        super(context.getApplicationContext());
        this.dbHelper = dbHelper;
    }
	
	@Override
    public void f(BrowseEntry data) {
        // Dropping the result leaves item untouched.
        if (j()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            return;
        }
        
        this.item = data;

        if (k()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            super.f(data);
        }
    }
	
	@Override
	public BrowseEntry D() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// tagers joins each row's trimmed daftags with ", " and is null when the row has no tags.
		Cursor cursor = db.rawQuery("SELECT _id, isParent, parent, runtime, title, author, prefix, seq, favorite, download, " +
				"(SELECT group_concat(trim(tag), ', ') from daftags WHERE daftags._id = daf._id) as tagers " +
				"FROM daf WHERE isParent=0 ORDER BY published DESC LIMIT 1;", null);
		
		
		// An empty daf table, or no row with isParent=0, gives null.
		if (cursor.moveToFirst()) {
			return new BrowseEntry(cursor);
		} else {
			return null;
		}
	}
	
	 /**
     * Handles a canceled load.
     */
    @Override public void E(BrowseEntry data) {
        super.E(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
	@Override
	protected void p() {
		super.p();
		r();
		
		// Clearing item makes the next q() call h() again instead of redelivering the old entry.
		item = null;
	}
	
	 /**
     * Handles a request to start the Loader.
     */
	 @Override
	 protected void q() {
        // Deliver any result that is already loaded.
        if (item != null) {
        	// A cached entry is redelivered first, so the client sees it before any fresh load.
        	f(item);
        }

        // A null item always triggers h(), so a query that found nothing is rerun on every q().
        if (x() || item == null) {
            // Content changed or nothing loaded yet.
            h();
        }
	 }
	
	@Override
	protected void r() {
        // Cancel the current load.
        b();
	}
}
