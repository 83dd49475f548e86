/*
 * Shows an object's string form in one text view; cursor binding does nothing.
 */
package com.dradavan.app.adapter;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

public class TextRowHolder extends RowHolder {
    private TextView textView;

    public TextRowHolder(View view, int viewId) {
        textView = (TextView) view.findViewById(viewId);
    }

    @Override
    public void bindCursor(Cursor cursor) { }

    @Override
    public void bindObject(Object o) {
        // o must be non-null because toString is called on it; a missing view is skipped.
        if (textView != null) textView.setText(o.toString());
    }
}
