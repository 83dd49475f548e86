package com.dradavan.app.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.detail.DafListFragment;
import com.dradavan.app.helper.DafYomiCalendar;
import com.dradavan.app.loaders.ChapterListLoader;
import com.dradavan.app.model.IndexedValueStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Header of the daf list root: the daf yomi pages of today and the days before it, today first.
 * Each page shows whether a lesson for it is in the catalogue, and tapping one opens the lesson.
 */
public class DafYomiWidget extends LinearLayout implements View.OnClickListener {
    /**
     * Number of days shown, today included.
     */
    private static final int DAYS = 7;

    private final LinearLayout row;
    private final List<Day> days = new ArrayList<>();
    private DafListFragment callback;
    private IndexedValueStore store;

    /**
     * One day of the cycle: its label and the page learnt on it.
     */
    private static final class Day {
        String label;
        String prefix;
        int page;
    }

    public DafYomiWidget(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);

        TextView title = new TextView(activity);
        title.setText("Daf Yomi");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(title);

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(activity);
        row.setOrientation(HORIZONTAL);
        scroll.addView(row);
        addView(scroll);
    }

    /**
     * Truncates toward zero: 12 dp at density 1.33 is 15.96 and becomes 15 pixels.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void setDafClickCallback(DafListFragment callback) {
        this.callback = callback;
    }

    /**
     * Works out the pages of the shown days from today's date, and returns a loader of the
     * lessons from the first of them up to today's.
     */
    public ChapterListLoader createStoreLoader(Context context, LkwdDatabase database) {
        days.clear();
        // Labels other than today's are the short weekday and day of month in the device's locale.
        SimpleDateFormat weekday = new SimpleDateFormat("EEE d", Locale.getDefault());
        String first = null, last = null;

        // Runs from today (i = 0) backwards, so days, and with it the row of cells, is ordered
        // newest first.
        for (int i = 0; i < DAYS; i++) {
            GregorianCalendar date = new GregorianCalendar();
            date.add(Calendar.DAY_OF_YEAR, -i);
            String daf = DafYomiCalendar.findDafForDate(date);
            // A date with no daf is left out, so the row can hold fewer than DAYS cells. If no
            // date has one, first and last stay null.
            if (daf == null)
                continue;

            // daf has the form prefix/page, e.g. "berachos/60". A page part that is not a number
            // makes parseInt throw.
            String[] parts = daf.split("/");
            Day day = new Day();
            day.prefix = parts[0];
            day.page = Integer.parseInt(parts[1]);
            day.label = i == 0 ? "Today" : weekday.format(date.getTime());
            days.add(day);

            // last is taken once, from today. first is overwritten each round and ends as the
            // oldest day, so the loader gets the range oldest to newest, e.g. "berachos/60" to
            // "shabbos/3" across a tractate's end.
            if (last == null)
                last = daf;
            first = daf;
        }

        return new ChapterListLoader(context, database, first, last);
    }

    /**
     * Shows the pages worked out by createStoreLoader, each marked by whether the store holds a
     * lesson for it.
     */
    public void bindStore(IndexedValueStore store) {
        this.store = store;
        // The cells are rebuilt from days each time, so createStoreLoader must have run first or
        // the row stays empty. The row itself is kept, so references to it stay valid.
        row.removeAllViews();

        for (Day day : days) {
            // With no store yet, every cell shows as having no lesson.
            boolean hasLesson = store != null && store.hasValue(day.prefix, day.page);
            row.addView(createCell(day, hasLesson));
        }
    }

    private View createCell(Day day, boolean hasLesson) {
        Context context = getContext();
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(12), dp(8), dp(12), dp(8));
        cell.setMinimumWidth(dp(88));

        TextView label = new TextView(context);
        label.setText(day.label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        cell.addView(label);

        String name = DafYomiCalendar.getDisplayName(day.prefix);
        TextView tractate = new TextView(context);
        // A prefix without a display name is shown as it is.
        tractate.setText(name != null ? name : day.prefix);
        tractate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cell.addView(tractate);

        TextView page = new TextView(context);
        page.setText(Integer.toString(day.page));
        page.setTypeface(Typeface.DEFAULT_BOLD);
        page.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        cell.addView(page);

        TextView status = new TextView(context);
        status.setText(hasLesson ? "Listen" : "No lesson yet");
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        cell.addView(status);

        // Only a cell with a lesson gets a tag and a listener. The others are dimmed and do
        // nothing on tap.
        if (hasLesson) {
            cell.setTag(day);
            cell.setOnClickListener(this);
        } else {
            cell.setAlpha(0.4f);
        }
        return cell;
    }

    /**
     * The store holds "parent/id" for a lesson with a parent, or the id alone; when a page has
     * several lessons the first is opened.
     */
    @Override
    public void onClick(View v) {
        Day day = (Day) v.getTag();
        // Nothing opens before both a store and a callback are set.
        if (day == null || store == null || callback == null)
            return;

        Object value = store.getValue(day.prefix, day.page);
        if (value instanceof String[])
            value = ((String[]) value)[0];
        if (!(value instanceof String))
            return;

        String key = (String) value;
        // Split at the last slash: "4200/4242" opens id 4242 under parent 4200. With no slash,
        // lastIndexOf is -1, so the whole key is the id and the parent is null.
        int slash = key.lastIndexOf('/');
        String parentId = slash >= 0 ? key.substring(0, slash) : null;
        String id = key.substring(slash + 1);
        callback.openDaf(parentId, day.prefix, id);
    }
}
