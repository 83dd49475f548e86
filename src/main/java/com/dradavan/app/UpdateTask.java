/*
 * An AsyncTask that brings the daf and then the others table up to date. For each table it syncs
 * first from a bundled resource source and then from the network. syncTable applies each source's
 * batches through a SyncStore and records the last modified marker in sinces. Status 3 is reported
 * before the run and 1 or -1 after it, and a success time is saved in PreferencesStore before the
 * owning service stops. Static helpers fetch text or JSON over HTTP.
 */
package com.dradavan.app;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dradavan.app.callback.UpdateNotifier;
import com.dradavan.app.sync.BundledResourceSource;
import com.dradavan.app.sync.NetworkSyncSource;
import com.dradavan.app.sync.SyncResult;
import com.dradavan.app.sync.SyncSource;
import com.dradavan.app.sync.SyncStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Cleared by UpdateService.onDestroy. When it is null, onPostExecute records nothing.
	 */
	public UpdateService service;
	private LkwdDatabase database;
	private UpdateNotifier status;
	private Resources resources;

	public UpdateTask(UpdateService service, LkwdDatabase database, UpdateNotifier status) {
		this.service = service;
		this.resources = service.getResources();
		this.database = database;
		this.status = status;
	}

	/**
	 * Returns null on network failure, on a top-level value that is not an object
	 * (ClassCastException), on a missing errorCode (JSONException) or on a nonzero errorCode.
	 */
	public static JSONObject fetchJson(String address) {
		final String jsonString = fetchText(address);
		if (jsonString == null)
			return null;
		try {
			final JSONTokener jtoken = new JSONTokener(jsonString);
			final JSONObject json = (JSONObject) jtoken.nextValue();
			return (json.getInt("errorCode") == 0) ? json : null;
		} catch (JSONException | ClassCastException e) {
			return null;
		}
	}

	public static String fetchText(String address) {
		HttpURLConnection urlConnection = null;
		try {
			// Get the connection
			final URL url = new URL(address);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");   // optional default is GET
			urlConnection.setUseCaches(false);
			urlConnection.setAllowUserInteraction(false);
			// Allows 15 s to connect and 10 s per read. A timeout surfaces as an IOException,
			// which makes the method return null.
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(10000);

			// Connect
			urlConnection.connect();

			// return result if response OK
			final int responseCode = urlConnection.getResponseCode();
			// Integer division accepts any 2xx code. For example, 204/100 = 2 is read, while
			// 304/100 = 3 returns null.
			return (responseCode / 100 == 2)
					? readStream(urlConnection.getInputStream())
					: null;
		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// The connection is disconnected on every path, including the early returns from the
			// catch blocks.
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception e) {
					// drain exception
				}
			}
		}
	}

	public static String readStream(InputStream is) {
		Reader r = null;
		final char[] buf = new char[1024];
		final StringBuilder s = new StringBuilder();
		try {
			r = new InputStreamReader(is, "UTF-8");
			int n;
			// Reads in 1024-char chunks until read returns -1 at end of stream.
			while ((n = r.read(buf, 0, buf.length)) >= 0) {
				s.append(buf, 0, n);
			}
			return s.toString();
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					// drain exception
				}
			}
		}
	}

	/**
	 * Returns false when the source is not behind the stored marker or a read fails. Otherwise it
	 * returns true after all batches are applied.
	 */
	private boolean syncTable(String tableName, SyncSource source) {
		final SQLiteDatabase db = database.getWritableDatabase();
		final Cursor c = db.query("sinces", null, "_id=?", new String[]{tableName}, null, null, null);
		String since = c.moveToFirst()
				? c.getString(c.getColumnIndex("modified"))
				: "2001-01-01-00-00-00-000000";
		c.close();

		if (!source.isBehind(since)) {
			return false;
		}

		SyncStore store = SyncStore.create(tableName, db);
		// Cached sources apply every batch in one transaction. Other sources commit each batch
		// separately, so batches already applied stay committed if a later read fails.
		final boolean singleTransaction = source.isCached();
		if (singleTransaction) {
			db.beginTransactionNonExclusive();
		}
		String lastModified = null;
		try {
			boolean hasMore = true;
			while (hasMore) {
				final SyncResult result = source.read(since, store);
				if (result == null) {
					// On this early return in single-transaction mode, the finally block ends the
					// transaction without marking it successful, which rolls back all batches. In
					// either mode sinces stays unchanged, so the next run reads again from the old
					// marker.
					return false;
				}
				if (result.getCount() <= 0) {
					break;
				}

				lastModified = result.getName();

				// one transaction per batch unless the whole sync runs in one
				if (!singleTransaction) {
					db.beginTransactionNonExclusive();
				}
				try {
					store.apply(result);
					
					if (!singleTransaction) {
						db.setTransactionSuccessful();
					}
				} finally {
					if (!singleTransaction) {
						db.endTransaction();
					}
				}
				// The loop continues only while the batch's isComplete returns true.
				hasMore = result.isComplete();
				// The next read starts from the last batch's name.
				since = lastModified;
			}

			if (singleTransaction) {
				db.setTransactionSuccessful();
			}
		} finally {
			if (singleTransaction) {
				db.endTransaction();
			}
			if (store != null) {
				store.close();
			}
		}

		// Writing modified time to the database here indicates everything was ingested successfully.
		// If something goes wrong first, we may attempt the update again later.
		if (lastModified != null) {
			final ContentValues cvSince = new ContentValues();
			cvSince.put("_id", tableName);
			cvSince.put("modified", lastModified);
			db.replace("sinces", null, cvSince);
		}

		return true;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		final BundledResourceSource dafBundled = new BundledResourceSource(resources, "daf");
		final boolean updateDaf1 = syncTable("daf", dafBundled);
		dafBundled.close();
		final NetworkSyncSource dafNetwork = new NetworkSyncSource("daf");
		// syncTable reads sinces again, so the network sync starts from whatever marker the
		// bundled sync just stored.
		final boolean updateDaf2 = syncTable("daf", dafNetwork);
		dafNetwork.close();
		final boolean updateDaf = updateDaf1 || updateDaf2;

		// the bundled others source is built from the bundled daf source
		final BundledResourceSource othersBundled = new BundledResourceSource(dafBundled, resources, "others");
		final boolean updateOthers1 = syncTable("others", othersBundled);
		othersBundled.close();
		final NetworkSyncSource othersNetwork = new NetworkSyncSource("others");
		final boolean updateOthers2 = syncTable("others", othersNetwork);
		othersNetwork.close();
		final boolean updateOthers = updateOthers1 || updateOthers2;

		// Each table needs at least one source that actually ran. If both daf sources report they
		// are not behind, the result is false, status becomes -1 and lastUpdateSuccess is left
		// unchanged.
		return updateDaf && updateOthers;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected void onPreExecute() {
		// Runs on the main thread before doInBackground.
		super.onPreExecute();
		// The status codes are 3 while running, 1 on success and -1 on failure.
		status.setStatus(3);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null service means it was already destroyed, so the result is dropped.
		if (service != null) {
			service.updateTask = null;
			if (success) {
				final PreferencesStore preferencesStore = PreferencesStore.getInstance(service);
				preferencesStore.setLastUpdateSuccess(System.currentTimeMillis());
				status.setStatus(1);
			} else {
				status.setStatus(-1);
			}
			// Ends the started service now that the sync is done.
			service.stopSelf();
		}
	}
}
