/*
 * Adds an optional fixed header view at position 0 in front of a SimpleCursorAdapter. When
 * headerView is set, every position after it is shifted down by one, so list position n shows
 * cursor row n - 1. The header is its own view type (1), so the list never offers it as a recycled
 * view for a cursor row, and the same header instance is returned every time.
 */
package com.dradavan.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

public class HeaderSimpleCursorAdapter extends androidx.cursoradapter.widget.SimpleCursorAdapter {

    private View headerView;

    public HeaderSimpleCursorAdapter(Context context, View headerView, int layout,
                                     Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        this.headerView = headerView;
    }

    @Override
    public int getCount() {
        return super.getCount() + (headerView != null ? 1 : 0);
    }

    @Override
    public Object getItem(int pos) {
        if (headerView != null)
            return pos == 0 ? null : super.getItem(pos - 1);
        else
            return super.getItem(pos);
    }

    @Override
    public long getItemId(int pos) {
        if (headerView != null)
            return pos == 0 ? 0 : super.getItemId(pos - 1);
        else
            return super.getItemId(pos);
    }

    @Override
    public int getItemViewType(int pos) {
        if (headerView == null)
            return 0;
        return pos == 0 ? 1 : 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        return getItemViewType(pos) == 1 ?
                headerView :
                super.getView(headerView != null ? pos - 1 : pos , view, parent);
    }

    @Override
    public int getViewTypeCount() {
        // Two types are declared even without a header, in which case type 1 is simply never used.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return super.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty();
    }
}
