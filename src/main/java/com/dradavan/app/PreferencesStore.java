/*
 * Wraps the default SharedPreferences in one shared instance. It holds update and notice
 * timestamps, bulletin fields, a link path and the playback speed. Creating the instance first
 * stamps a "ver" key or migrates older preferences up to version 5. Setters write with apply, so
 * new values are visible in memory at once while the disk write finishes in the background.
 */
package com.dradavan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesStore {
	private static PreferencesStore instance;
	private SharedPreferences prefs;
	private Context context;

	private PreferencesStore(Context context) {
		// Keeps the application context so the shared instance does not hold on to an Activity.
		this.context = context.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		upgradePreferences();
	}

	public static PreferencesStore getInstance(Context context) {
		if (instance == null) {
			instance = new PreferencesStore(context);
		}
		return instance;
	}

	private void migratePrefs(SharedPreferences.Editor prefEdit, int fromVer, int toVer) {
		// The cases fall through, so each older version runs every later step. Reassigning fromVer
		// does not change which case runs.
		switch (fromVer) {
			case 1: {
				fromVer = 2;
			}
			case 2: {
				// Zeroing the timestamp makes startUpdateIfDue treat an update as due at its next
				// check.
				prefEdit.putLong("lastUpdateSuccess", 0);
				fromVer = 3;
			}
			case 3: {
				prefEdit.putLong("lastUpdateSuccess", 0);
				fromVer = 4;
			}
			case 4: {
				prefEdit.putLong("lastUpdateSuccess", 0);
				// reset notice update time
				prefEdit.putLong("sUpdated", 0);
			}
		}
	}

	private void upgradePreferences() {
		// When neither key exists this is a fresh install, so only the version is stamped.
		// Installs that have lastUpdateSuccess but no "ver" key read as version 1 and are
		// migrated.
		if (!prefs.contains("ver") && !prefs.contains("lastUpdateSuccess")) {
			final SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.putInt("ver", 5);
			prefEdit.apply();
		} else {
			final int prefsVer = prefs.getInt("ver", 1);
			if (5 > prefsVer) {
				final SharedPreferences.Editor prefEdit = prefs.edit();
				migratePrefs(prefEdit, prefsVer, 5);
				// The version is stamped in the same editor as the migration, so both are applied
				// together.
				prefEdit.putInt("ver", 5);
				prefEdit.apply();
			}
		}
	}

	public boolean hasKey(String key) {
		return prefs.contains(key);
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public Context getContext() {
		return context;
	}

	public String getEmail() {
		return prefs.getString("bEmail", "");
	}

	public String getEmailSubject() {
		return prefs.getString("bEmailS", "");
	}

	public String getMessage() {
		return prefs.getString("bMsg", "");
	}

	public String getUrl() {
		return prefs.getString("bURL", "");
	}

	public String getLinkPath() {
		return prefs.getString("lp1", null);
	}

	public long getLastUpdateSuccess() {
		return prefs.getLong("lastUpdateSuccess", 0);
	}

	public int getPlaybackSpeed() {
		// Speed is stored as an int scaled by 1,000,000. The default 1000000 means a ratio of 1.0,
		// and 1.5x is stored as 1500000.
		return prefs.getInt("pbspeed", 1000000);
	}

	public float getPlaybackSpeedRatio() {
		return getPlaybackSpeed() / 1000000f;
	}

	public String getNoticeText() {
		return prefs.getString("sText", null);
	}

	public long getNoticeUpdated() {
		return prefs.getLong("sUpdated", 0);
	}

	public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Shares sUpdated with setNotice, so either call restarts the six-hour timer in
	 * fetchNoticeIfDue.
	 */
	public void setBulletin(long updated, String msg, String url, String email, String emailSubject) {
		prefs.edit()
				.putLong("sUpdated", updated)
				.putString("bMsg", msg)
				.putString("bURL", url)
				.putString("bEmail", email)
				.putString("bEmailS", emailSubject)
				.apply();
	}

	public void setLinkPath(String type, String id) {
		// Stored as "type/id". getLinkPath returns null until this has been called.
		prefs.edit()
				.putString("lp1", type + "/" + id)
				.apply();
	}

	public void setLastUpdateSuccess(long time) {
		prefs.edit()
				.putLong("lastUpdateSuccess", time)
				.apply();
	}

	public void setPlaybackSpeedRatio(float speed) {
		// The cast truncates the result. For example, 1.25f becomes 1250000.
		setPlaybackSpeed((int)(speed * 1000000));
	}

	public void setPlaybackSpeed(int speed) {
		prefs.edit()
				.putInt("pbspeed", speed)
				.apply();
	}

	public void setNotice(long time, String text) {
		prefs.edit()
				.putLong("sUpdated", time)
				.putString("sText", text)
				.apply();
	}

	public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
