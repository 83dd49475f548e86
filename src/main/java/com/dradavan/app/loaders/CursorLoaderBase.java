package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;

/**
 * Keeps the last delivered cursor and closes each one once it is replaced, reset or cancelled.
 */
public abstract class CursorLoaderBase extends androidx.loader.content.AsyncTaskLoader<Cursor> {
	private Cursor cursor;
	
	public CursorLoaderBase(Context context) {
		super(context);
	}
	
	@Override
	public void deliverResult(Cursor data) {
		// A result arriving after isReset() is true is closed here because no one else will ever own it.
		if (this.isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
		
		Cursor oldCursor = cursor;
		cursor = data;
		
		if (isStarted()) {
			super.deliverResult(data);
		}
		
		// The old cursor is closed only after the new one is handed on, and never when it is the
		// same object.
		if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}
	
	/**
	 * Closes the cursor of a canceled load.
	 */
	@Override
	public void onCanceled(Cursor data) {
		if (data != null && !data.isClosed()) {
            data.close();
        }
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		
		// The isClosed check avoids closing twice when a cursor was already closed elsewhere.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
	
	@Override
	protected void onStartLoading() {
        // Deliver any cursor that is already loaded.
        if (cursor != null) {
        	deliverResult(cursor);
        }

        if (takeContentChanged() || cursor == null) {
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
