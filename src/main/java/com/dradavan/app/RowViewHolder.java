/*
 * Holds a list row's checkbox and title views for reuse.
 */
package com.dradavan.app;

import android.widget.CheckBox;
import android.widget.TextView;

public class RowViewHolder {
	public CheckBox checkBox;
	public TextView title;
}
