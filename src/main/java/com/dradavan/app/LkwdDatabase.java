/*
 * Builds and migrates the SQLite schema for two content tables, daf and others. Each has a
 * porter-stemmed FTS3 keyword table, and daf also has a tag table. The sinces table stores the
 * per-table modified marker that drives incremental sync. A single lazily created instance serves
 * the whole process. The static cursor helpers turn SQL NULL into a caller-supplied default.
 */
package com.dradavan.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LkwdDatabase extends SQLiteOpenHelper {
	/**
	 * Raising this requires a matching step in onUpgrade. Fresh installs skip onUpgrade, so
	 * onCreate must already build the newest schema.
	 */
	public static final int DB_VERSION = 7;

	public static final String DB_NAME = "lkwd.db";

	private static LkwdDatabase instance;

	private LkwdDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static LkwdDatabase getInstance(final Context context) {
		if (instance == null) {
			// Uses the application context so the shared instance does not hold on to the caller's
			// Activity.
			instance = new LkwdDatabase(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns dflt for SQL NULL instead of reading the cell. For example, a NULL duration read
	 * with dflt -1 yields -1.
	 */
	public static int getIntOrDefault(Cursor c, int index, int dflt) {
		return c.isNull(index) ? dflt : c.getInt(index);
	}

	public static int getIntByName(Cursor c, String name, int dflt) {
		// Looks the column up by name on every call.
		final int index = c.getColumnIndex(name);
		return c.isNull(index) ? dflt : c.getInt(index);
	}

	public static long getLongOrDefault(Cursor c, int index, long dflt) {
		return c.isNull(index) ? dflt : c.getLong(index);
	}

	public static long getLongByName(Cursor c, String name, long dflt) {
		final int index = c.getColumnIndex(name);
		return c.isNull(index) ? dflt : c.getLong(index);
	}

	public static String getStringByName(Cursor c, String name) {
		final int index = c.getColumnIndex(name);
		// NULL becomes a Java null rather than a string read from the cell.
		return c.isNull(index) ? null : c.getString(index);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is a text primary key. Rows without a title are rejected because of NOT NULL.
		db.execSQL("create table daf( _id text primary key, isParent integer, parent text, title text NOT NULL, " +
				"author text, published text, audio text, seq integer, prefix text, position integer, " +
				"duration integer, runtime integer, download integer, checked integer, favorite text );");
		// This table has no key, so one _id can have several tag rows. The next line's index
		// speeds up lookups by _id.
		db.execSQL("create table daftags( _id text, tag text );");
		db.execSQL("CREATE INDEX daftags_id_idx ON daftags(_id);");
		// The porter tokenizer stems words, so a search for "running" also matches "run".
		db.execSQL("create virtual table dafft using fts3 (keywords, tokenize=porter);");

		db.execSQL("create table others( _id text primary key, isParent integer, parent text, title text NOT NULL, " +
				"author text, published text, audio text, artwork text, content text, position integer, " +
				"duration integer, runtime integer, download integer, checked integer, favorite text );");
		db.execSQL("create virtual table othersft using fts3 (keywords, tokenize=porter);");

		// Holds one row per synced table name. The modified value is read and rewritten by
		// UpdateTask.syncTable.
		db.execSQL("create table sinces( _id text primary key, modified text );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Incremental upgrades
		switch (oldVersion) {
			case 1: {
				db.execSQL("CREATE INDEX daftags_id_idx ON daftags(_id);");
				oldVersion++;
			}
			case 2: {
				db.execSQL("ALTER TABLE daf ADD COLUMN runtime integer;");
				db.execSQL("ALTER TABLE others ADD COLUMN runtime integer;");
				oldVersion++;
			}
			case 3: {
				// reset the last modified value of others
				final ContentValues cvSince = new ContentValues();
				cvSince.put("_id", "others");
				cvSince.put("modified", "2001-01-01-00-00-00-000000");
				// replace inserts the row or overwrites the existing one with the same _id. The
				// value written equals the fallback syncTable uses when no row exists.
				db.replace("sinces", null, cvSince);
				oldVersion++;
			}
			case 4: {
				// add full text search for others table
				db.execSQL("create virtual table othersft using fts3 (keywords, tokenize=porter);");

				// reset the last modified value of others
				final ContentValues cvSince = new ContentValues();
				cvSince.put("_id", "others");
				cvSince.put("modified", "2001-01-01-00-00-00-000000");
				db.replace("sinces", null, cvSince);
				oldVersion++;
			}
			case 5: {
				// force a full resync of daf and others
				final ContentValues cvSince = new ContentValues();
				cvSince.put("_id", "daf");
				cvSince.put("modified", "2001-01-01-00-00-00-000000");
				db.replace("sinces", null, cvSince);
				cvSince.put("_id", "others");
				cvSince.put("modified", "2001-01-01-00-00-00-000000");
				db.replace("sinces", null, cvSince);

				// clear start and end values of daf
				final ContentValues cvDaf = new ContentValues();
				cvDaf.putNull("start");
				cvDaf.putNull("end");
				db.update("daf", cvDaf, null, null);

				oldVersion++;
			}
			// This is the last step, so no increment follows.
			case 6: {
				// force a full resync of daf and others
				final ContentValues cvSince = new ContentValues();
				cvSince.put("_id", "daf");
				cvSince.put("modified", "2001-01-01-00-00-00-000000");
				db.replace("sinces", null, cvSince);
				cvSince.put("_id", "others");
				cvSince.put("modified", "2001-01-01-00-00-00-000000");
				db.replace("sinces", null, cvSince);
			}
		}
	}
}
