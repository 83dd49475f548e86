package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.model.OtherItem;

/**
 * Picks one random row from others under a fixed parent whose runtime fits within maxMinutes.
 */
public class RandomOtherLoader extends androidx.loader.content.AsyncTaskLoader<OtherItem> {
	private LkwdDatabase dbHelper;
	private OtherItem item;
	private int maxMinutes;
	
	public RandomOtherLoader(Context context, LkwdDatabase dbHelper, int maxMinutes) {
        super(context.getApplicationContext());
        this.dbHelper = dbHelper;
        this.maxMinutes = maxMinutes;
    }
	
	@Override
    public void deliverResult(OtherItem data) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            return;
        }
        
        // item keeps the last pick so restarts show the same entry until a new load finishes.
        this.item = data;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            super.deliverResult(data);
        }
    }
	
	@Override
	public OtherItem loadInBackground() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		
		// The bound adds 15 to maxMinutes*60: maxMinutes 10 gives 615; a very large maxMinutes
		// overflows int.
		Cursor cursor = db.rawQuery("SELECT * from others where parent=? and runtime<=? order by random() limit 1;", 
				new String[] { "5697982787747840", Integer.toString((maxMinutes * 60) + 15)  });
		
		
		OtherItem result = null;
		// No matching row leaves result null; the cursor is closed either way.
		if (cursor.moveToNext()) {
			result = new OtherItem();
			result.loadFromCursor(cursor);
		}
		cursor.close();
		
		return result;
	}
	
	 /**
     * Handles a canceled load.
     */
    @Override public void onCanceled(OtherItem data) {
        super.onCanceled(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		
		// Clearing item forces a fresh random pick on the next onStartLoading().
		item = null;
	}
	
	 /**
     * Handles a request to start the Loader.
     */
	 @Override
	 protected void onStartLoading() {
        // Deliver any result that is already loaded.
        if (item != null) {
        	deliverResult(item);
        }

        // With item null, each onStartLoading() reruns the query.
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
