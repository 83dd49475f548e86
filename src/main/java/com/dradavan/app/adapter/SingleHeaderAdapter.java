/*
 * Puts an optional BrowseEntry header at position 0 in front of a SimpleCursorAdapter, drawn
 * through a FullRowHolder with layoutId. While a header is set, every cursor position is shifted
 * down by one. View type 1 marks the header so its view is recycled only for itself. setHeader
 * installs or clears the entry and refreshes the list.
 */
package com.dradavan.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradavan.app.PreferencesStore;
import com.dradavan.app.model.BrowseEntry;

public class SingleHeaderAdapter extends androidx.cursoradapter.widget.SimpleCursorAdapter {
    private LayoutInflater inflater;
    private int layoutId;
    private PreferencesStore repository;
    private BrowseEntry dafHeader;

    protected SingleHeaderAdapter() {
        super(null, 0, null, null, null, 0);
    }

    /**
     * Builds the header view once and keeps its FullRowHolder in the tag; the entry is bound again
     * on every call, so a new header from setHeader always shows.
     */
    private View bindHeader(int pos, View view, ViewGroup parent) {
        FullRowHolder holder;
        if (view == null) {
            view = inflater.inflate(layoutId, parent, false);
            holder = new FullRowHolder(repository, view);
            view.setTag(holder);
        } else {
            holder = (FullRowHolder) view.getTag();
        }
        if (dafHeader != null)
            holder.bindObject(dafHeader);
        return view;
    }

    @Override
    public int getCount() {
        return super.getCount() + (dafHeader != null ? 1 : 0);
    }

    @Override
    public Object getItem(int pos) {
        // The header position returns the BrowseEntry itself, and later positions return the
        // cursor row one above.
        if (dafHeader != null)
            return pos == 0 ? dafHeader : super.getItem(pos - 1);
        else
            return super.getItem(pos);
    }

    @Override
    public long getItemId(int pos) {
        if (dafHeader != null)
            return pos == 0 ? Long.parseLong(dafHeader.id) : super.getItemId(pos - 1);
        else
            return super.getItemId(pos);
    }

    @Override
    public int getItemViewType(int pos) {
        if (dafHeader == null)
            return 0;
        // Type 1 occurs only at position 0, and only while a header is set.
        return pos == 0 ? 1 : 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        return getItemViewType(pos) == 1 ?
                bindHeader(pos, view, parent) :
                super.getView(dafHeader != null ? pos - 1 : pos, view, parent);
    }

    @Override
    public int getViewTypeCount() {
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

    public void setHeader(BrowseEntry daf) {
        // Passing null removes the header row and un-shifts the cursor positions.
        dafHeader = daf;
        notifyDataSetChanged();
    }
}
