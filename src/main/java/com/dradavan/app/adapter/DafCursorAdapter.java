/*
 * Turns cursor rows into list rows of two kinds, chosen by the string in column "k". A key of "d"
 * gets the list_daf layout with a FullRowHolder, and any other key gets list_others with an
 * AuthorRowHolder. newView builds the view and stores its holder as the tag, and bindView later
 * reads that tag back and feeds it the cursor. getItemViewType must report the same split as 0 or
 * 1, so that the list hands a recycled view only to a row of its own kind.
 */
package com.dradavan.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;

public class DafCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {

    /**
     * Maps the "k" column to "daf" for "d" and "others" for anything else, using the same test as
     * newView; a null key throws because equals is called on it.
     */
    public static String typeNameOf(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("k")).equals("d") ?
                "daf" : "others";
    }

    private LayoutInflater inflater;
    private PreferencesStore repository;

    public DafCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        repository = PreferencesStore.getInstance(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cast holds only because newView always stores a RowHolder as the tag before any
        // bind.
        RowHolder holder = (RowHolder) view.getTag();
        holder.bindCursor(cursor);
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // This must agree with the branch newView() takes, so that a recycled view's tag holds the right
        // holder kind.
        String key = cursor.getString(cursor.getColumnIndex("k"));
        if (key.equals("d"))
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        RowHolder holder;
        String key = cursor.getString(cursor.getColumnIndex("k"));
        if (key.equals("d")) {
            view = inflater.inflate(R.layout.list_daf, parent, false);
            holder = new FullRowHolder(repository, view);
        } else {
            view = inflater.inflate(R.layout.list_others, parent, false);
            holder = new AuthorRowHolder(repository, view);
        }
        view.setTag(holder);
        return view;
    }
}
