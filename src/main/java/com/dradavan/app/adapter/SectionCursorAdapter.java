/*
 * Turns cursor rows into three kinds of list rows by the string in column "k". A key of "d" gets a
 * daf row with a FullRowHolder, "o" gets an other row with an AuthorRowHolder, and any other key
 * gets a section header bound by HeaderRowHolder. newView stores the holder as the view's tag, and
 * bindView reads it back for each row. Header rows are type 2 and are reported as disabled.
 */
package com.dradavan.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;

public class SectionCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {

    /**
     * Binds only from a cursor; bindObject does nothing, so this holder is only usable through the
     * cursor path.
     */
    public static class HeaderRowHolder extends RowHolder {
        private TextView title;

        public HeaderRowHolder(View view) {
            title = (TextView) view.findViewById(R.id.daf_title);
        }

        @Override
        public void bindObject(Object obj) {
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // The key must have at least two characters or charAt(1) throws; a key such as "xa"
            // shows "Downloads".
            String key = cursor.getString(cursor.getColumnIndex("k"));
            // The second character of a header key selects the section title
            switch (key.charAt(1)) {
                // Any other second character sets no text, so a recycled header keeps whatever
                // title it showed before.
                case 'a':
                    title.setText("Downloads");
                    break;
                case 'b':
                    title.setText("Favorites");
                    break;
            }
        }
    }

    private LayoutInflater inflater;
    private PreferencesStore repository;

    public SectionCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        repository = PreferencesStore.getInstance(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is always set by newView, and getItemViewType keeps recycled views within their
        // own kind.
        RowHolder holder = (RowHolder) view.getTag();
        holder.bindCursor(cursor);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type must match the branch newView() takes for the same key, or a recycled view gets
        // a holder of the wrong kind.
        Cursor cursor = (Cursor) getItem(position);
        String key = cursor.getString(cursor.getColumnIndex("k"));
        if (key.equals("d"))
            return 0;
        else if (key.equals("o"))
            return 1;
        else
            return 2;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only header rows, which are type 2, are unclickable; daf and other rows stay enabled.
        return getItemViewType(position) != 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        RowHolder holder;
        String key = cursor.getString(cursor.getColumnIndex("k"));
        if (key.equals("d")) {
            view = inflater.inflate(R.layout.list_daf, parent, false);
            holder = new FullRowHolder(repository, view);
        } else if (key.equals("o")) {
            view = inflater.inflate(R.layout.list_others, parent, false);
            holder = new AuthorRowHolder(repository, view);
        } else {
            view = inflater.inflate(R.layout.list_action_header, parent, false);
            holder = new HeaderRowHolder(view);
        }
        view.setTag(holder);
        return view;
    }
}
