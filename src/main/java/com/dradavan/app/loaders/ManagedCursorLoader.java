package com.dradavan.app.loaders;

import android.content.Context;

/**
 * Base class for loading a single database cursor as a CursorHolder object.
 */
public abstract class ManagedCursorLoader<T extends CursorHolder> extends androidx.loader.content.AsyncTaskLoader<T> {
    /**
     * The holder last handed on; this loader owns it and closes it when it is replaced or on onReset().
     */
    private T result;

    public ManagedCursorLoader(Context context) {
        super(context);

    }

    @Override
    public void deliverResult(T holder) {
        CursorHolder oldHolder;

        // When isReset() is true the incoming holder is closed at once, since it will never be stored.
        if (isReset()) {
            if (holder != null) {
                holder.close();
            }
            return;
        }
        oldHolder = result;
        result = holder;

        if (isStarted()) {
            super.deliverResult(holder);
        }

        // The old holder is closed only after the new one has been passed on, and never when the
        // same holder arrives again, so a live cursor is not closed.
        if (oldHolder != null &&
                oldHolder != holder &&
                !oldHolder.isClosed()) {
            oldHolder.close();
        }

    }

    /**
     * Close the holder when canceled
     */
    @Override
    public void onCanceled(T holder) {
        if (holder != null && !holder.isClosed()) {
            holder.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The result is closed after onStopLoading() runs, then cleared.
        onStopLoading();
        if (result != null && !result.isClosed()) {
            result.close();
        }
        result = null;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

}
