/*
 * Keeps the streaming service alive and provides time-gated helpers that start the background
 * update and the notice fetch. When the application is created it binds StreamerService with
 * auto-create, and it unbinds the same connection in onTerminate. The static helpers read the
 * last-run timestamps from PreferencesStore. They start UpdateService after more than three hours,
 * or run SettingsSyncTask after more than six.
 */
package com.dradavan.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.dradavan.app.loaders.SettingsSyncTask;
import com.dradavan.app.streamer.StreamerService;

public class LkwdApp extends Application {
	/**
	 * Both callbacks are empty because only the binding is needed, which keeps the service created
	 * for as long as it is held.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}
	};

	public static void startUpdateService(Context context) {
		context.startService(new Intent(context, UpdateService.class));
	}

	public static void startUpdateIfDue(Context context, PreferencesStore preferencesStore) {
		long lastUpdateSuccess = preferencesStore.getLastUpdateSuccess();
		// Math.abs makes a clock set backwards also count as due. A stored value of 0, the default
		// before any success, always exceeds three hours.
		if (Math.abs(System.currentTimeMillis() - lastUpdateSuccess) > DateUtils.HOUR_IN_MILLIS * 3) {
			try {
				// startService can throw IllegalStateException when the platform refuses a service
				// start, so the update is skipped until the next check.
				context.startService(new Intent(context, UpdateService.class));
			}
			catch (IllegalStateException e) {
				// ignored, the service could not be started now
			}
		}
	}

	public static void fetchNoticeIfDue(PreferencesStore preferencesStore) {
		long lastNoticeFetch = preferencesStore.getNoticeUpdated();
		if (Math.abs(System.currentTimeMillis() - lastNoticeFetch) > DateUtils.HOUR_IN_MILLIS * 6) {
			// Runs on the thread pool executor, so it does not queue behind other AsyncTasks on
			// the default serial executor.
			new SettingsSyncTask(preferencesStore).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		final Context context = getApplicationContext();
		// BIND_AUTO_CREATE creates StreamerService if it is not running.
		context.bindService(new Intent(context, StreamerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		final Context context = getApplicationContext();
		// Must receive the same connection object that was passed to bindService.
		context.unbindService(serviceConnection);
	}


}
