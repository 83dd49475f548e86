/*
 * Marks or clears a favorite on one row in the background. Its params are the table name, the row
 * _id and a "true" or "false" string. A favorite is stored as the current timestamp and cleared as
 * NULL.
 */
package com.dradavan.app.loaders;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dradavan.app.LkwdDatabase;

public class FavoriteUpdateTask extends AsyncTask<String, Void, Void> {
	private LkwdDatabase dbHelper;
	
	public FavoriteUpdateTask(LkwdDatabase dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		String table = params[0];
		String id = params[1];
		// Boolean.parseBoolean yields true only for "true" in any case, so any other text, or a
		// null param, clears the favorite.
		boolean favorite = Boolean.parseBoolean(params[2]);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (favorite) {
			db.execSQL("UPDATE " + table + " SET favorite=CURRENT_TIMESTAMP WHERE _id=?", new String[] { id });
		} else {
			db.execSQL("UPDATE " + table + " SET favorite=NULL WHERE _id=?", new String[] { id });
		}
		return null;
	}
}
