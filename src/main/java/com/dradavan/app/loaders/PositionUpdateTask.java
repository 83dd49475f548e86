/*
 * Saves a playback position, and optionally a duration, into the row with the given _id of the
 * given table on a background thread.
 */
package com.dradavan.app.loaders;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dradavan.app.LkwdDatabase;

public class PositionUpdateTask extends AsyncTask<Object, Void, Void> {
	private LkwdDatabase dbHelper;
	
	public PositionUpdateTask(LkwdDatabase dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	@Override
	protected Void doInBackground(Object... params) {
		String table = (String)params[0];
		String id = (String)params[1];
		// Both numbers must be passed as boxed Long values; an Integer in either slot throws
		// ClassCastException.
		long position = (Long)params[2];
		long duration = (Long)params[3];
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("position", position);
		
		// A negative duration, such as -1, leaves the stored duration untouched.
		if (duration >= 0) {
			values.put("duration", duration);
		}
		
		db.update(table, values, "_id=?", new String[] { id });
		return null;
	}
}
