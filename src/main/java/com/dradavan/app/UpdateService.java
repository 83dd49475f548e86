/*
 * A started service whose creation launches an UpdateTask through AsyncTaskCompat. The task clears
 * its reference and stops the service when finished. onDestroy detaches the task so a late result
 * does not touch a destroyed service.
 */
package com.dradavan.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dradavan.app.callback.UpdateNotifier;
import com.dradavan.app.util.AsyncTaskCompat;

public class UpdateService extends Service {
	public UpdateTask updateTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final LkwdDatabase db = LkwdDatabase.getInstance(this);
		final UpdateNotifier status = UpdateNotifier.getInstance(this);
		updateTask = new UpdateTask(this, db, status);
		// onCreate runs once per service instance, so repeated start requests while it runs do not
		// start a second sync.
		AsyncTaskCompat.executeAsync(updateTask);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (updateTask != null) {
			updateTask.service = null;
			updateTask = null;
		}
	}
}
