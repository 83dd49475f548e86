package com.dradavan.app.loaders;

import android.content.Context;

/**
 * Base class for loading a single database cursor as a CursorHolder object.
 */
public abstract class ManagedCursorLoader extends c.k.b.a<CursorHolder> {
    /**
     * The holder last handed on; this loader owns it and closes it when it is replaced or on p().
     */
    private CursorHolder result;

    public ManagedCursorLoader(Context context) {
        super(context);

    }

    @Override
    public void f(CursorHolder holder) {
        CursorHolder oldHolder;

        // When j() is true the incoming holder is closed at once, since it will never be stored.
        if (j()) {
            if (holder != null) {
                holder.close();
            }
            return;
        }
        oldHolder = result;
        result = holder;

        if (k()) {
            super.f(holder);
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
    public void E(CursorHolder holder) {
        if (holder != null && !holder.isClosed()) {
            holder.close();
        }
    }

    @Override
    protected void p() {
        super.p();
        // The result is closed after r() runs, then cleared.
        r();
        if (result != null && !result.isClosed()) {
            result.close();
        }
        result = null;
    }

    @Override
    protected void q() {
        if (result != null) {
            f(result);
        }
        if (x() || result == null) {
            h();
        }
    }

    @Override
    protected void r() {
        b();
    }

}
