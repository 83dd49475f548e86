/*
 * Fetches a JSON settings object in the background, then on the UI thread stores its sponsor
 * notice and banner fields in the PreferencesStore. Both are stamped with the same current time,
 * and a null fetch result changes nothing.
 */
package com.dradavan.app.loaders;

import android.os.AsyncTask;

import com.dradavan.app.PreferencesStore;
import com.dradavan.app.UpdateTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSyncTask extends AsyncTask<Void, Void, JSONObject> {
	private PreferencesStore store;
	
	public SettingsSyncTask(PreferencesStore store) {
		this.store = store;
	}
	
	/**
	 * A missing key and a JSON null both give def; any other value goes through getString.
	 */
	private static String optString(JSONObject obj, String name, String def) throws JSONException {
		
		if (!obj.has(name)) {
			return def;
		}
		
		if (obj.isNull(name)) {
			return def;
		}
		
		return obj.getString(name);
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject result = UpdateTask.fetchJson("https://settings-sync.example/api/sync/settings");
		return result;
	}
	 
	@Override
	protected void onPostExecute(JSONObject result) {
		if (result == null) {
			return;
		}
		
		long now = System.currentTimeMillis();
				
		try {
			if (result.has("sponsor")) {
				String sponsor = optString(result, "sponsor", "");
				store.setNotice(now, sponsor);
			}
			
			if (result.has("banner")) {
				// getJSONObject throws when banner isn't an object. The catch below then skips the
				// bulletin, while a sponsor notice already stored above stays.
				JSONObject banner = result.getJSONObject("banner");
				String text = optString(banner, "msg", "");
				String link = optString(banner, "url", "");
				String email = optString(banner, "email", "");
				String emailSubject = optString(banner, "esubject", "");
				
				store.setBulletin(now, text, link, email, emailSubject);
			}
		} catch (JSONException e) { }	
	}
}
