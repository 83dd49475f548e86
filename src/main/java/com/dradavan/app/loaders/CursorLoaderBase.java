package com.dradavan.app.loaders;

import android.content.Context;
import android.database.Cursor;

/**
 * Keeps the last delivered cursor and closes each one once it is replaced, reset or cancelled.
 */
public abstract class CursorLoaderBase extends c.k.b.a<Cursor> {
	private Cursor cursor;
	
	public CursorLoaderBase(Context context) {
		super(context);
	}
	
	@Override
	public void f(Cursor data) {
		// A result arriving after j() is true is closed here because no one else will ever own it.
		if (this.j()) {
            if (data != null) {
                data.close();
            }
            return;
        }
		
		Cursor oldCursor = cursor;
		cursor = data;
		
		if (k()) {
			super.f(data);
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
	public void E(Cursor data) {
		if (data != null && !data.isClosed()) {
            data.close();
        }
	}
	
	@Override
	protected void p() {
		super.p();
		r();
		
		// The isClosed check avoids closing twice when a cursor was already closed elsewhere.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
	
	@Override
	protected void q() {
        // Deliver any cursor that is already loaded.
        if (cursor != null) {
        	f(cursor);
        }

        if (x() || cursor == null) {
            // Content changed or nothing loaded yet.
            h();
        }
	}
	
	@Override
	protected void r() {
        // Cancel the current load.
        b();
	}
}
