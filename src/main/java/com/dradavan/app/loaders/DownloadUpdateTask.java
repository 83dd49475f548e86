package com.dradavan.app.loaders;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dradavan.app.LkwdDatabase;

/**
 * Params are table, row _id and a download id as a decimal long; fewer than three throws, and a
 * non-numeric id throws NumberFormatException.
 */
public class DownloadUpdateTask extends AsyncTask<String, Void, Void> {
	private LkwdDatabase dbHelper;
	
	public DownloadUpdateTask(LkwdDatabase dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		String table = params[0];
		String id = params[1];
		long downloadId = Long.parseLong(params[2]);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("download", downloadId);
		// Zero matching rows is not an error; the update simply changes nothing.
		db.update(table, values, "_id=?", new String[] {id});
		return null;
	}
}
