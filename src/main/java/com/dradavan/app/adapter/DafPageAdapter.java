/*
 * Lists the pages of the work named by dafName, one row per page number starting at 2, with the
 * page count from DafYomiCalendar. Until setPages supplies an ItemTree, each row shows only the
 * label, the number and a completion mark. Once a tree is set, each row looks up its LeafItem and
 * shows the title, tags, runtime, download and favorite marks, or a grey placeholder when no item
 * exists. Completion is read from StudyMarks through the PreferencesStore for every row. A static
 * Location is reused to carry the page index that find reports back to fillRow.
 */
package com.dradavan.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;
import com.dradavan.app.model.tree.ItemTree;
import com.dradavan.app.model.tree.LeafItem;
import com.dradavan.app.helper.DafYomiCalendar;
import com.dradavan.app.helper.DurationFormatter;
import com.dradavan.app.helper.StudyMarks;

public class DafPageAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance shares it and every fillRow overwrites it; its index is
     * only meaningful right after the find call that filled it.
     */
    public final static ItemTree.Location sharedPageRef = new ItemTree.Location();
    private PreferencesStore repository;
    private String dafName, label;
    /**
     * One more than the number of plain rows, because numbering starts at 2: a pageCount of 64
     * gives 63 rows, pages 2 to 64.
     */
    private int pageCount;
    private LayoutInflater inflater;
    private ItemTree pageList;

    public DafPageAdapter(Context context, PreferencesStore repository,
                          String dafName) {
        this.dafName = dafName;
        label = DafYomiCalendar.getDisplayName(dafName);
        pageCount = DafYomiCalendar.getPageCount(dafName);
        this.repository = repository;
        inflater = LayoutInflater.from(context);
    }

    // Row positions are offset by 2, since pages are numbered from 2
    private View fillRow(int position, View view, ViewGroup parent,
                         int layoutId) {
        // All rows use the same layout, so any recycled view can be refilled directly.
        if (view == null)
            view = inflater.inflate(layoutId, parent, false);
        // The optional views are null-checked so that layouts without them still work, but title
        // and tags are used unchecked, so the layout must contain daf_title and daf_tags.
        TextView leftBlock = (TextView) view.findViewById(R.id.daf_circle);
        TextView title = (TextView) view.findViewById(R.id.daf_title);
        TextView tags = (TextView) view.findViewById(R.id.daf_tags);
        TextView duration = (TextView) view.findViewById(R.id.durationTime);
        View checkMark = view.findViewById(R.id.daf_checked);
        ImageView completedPage = (ImageView) view
                .findViewById(R.id.mark_completed);
        ImageView downloadedItem = (ImageView) view
                .findViewById(R.id.mark_downloaded);
        ImageView starredItem = (ImageView) view
                .findViewById(R.id.mark_faved);
        if (pageList != null) {
            // The page number shown comes from the index that find leaves in sharedPageRef, not
            // from position + 2, so the tree decides which page each row stands for.
            LeafItem item = pageList.find(position + 2,
                    sharedPageRef);
            int actualPos = sharedPageRef.index;
            boolean completed = StudyMarks.isMarked(repository, dafName, actualPos);
            if (checkMark != null)
                checkMark.setVisibility(completed ? View.VISIBLE : View.GONE);
            if (leftBlock != null) {
                leftBlock.setBackgroundResource(
                        completed ? R.drawable.bg_daf_left_green
                                : R.drawable.bg_daf_left_plain);
                leftBlock.setText(Integer.toString(actualPos));
            }
            if (completedPage != null) {
                completedPage.setImageResource(
                        completed ? R.drawable.ic_check_blue
                                : R.drawable.ic_check_grey);
            }
            // Both branches set visibility on the same views because rows are recycled, and a view
            // hidden for a missing item must be shown again for a present one.
            if (item != null) {
                title.setText(item.title);
                title.setTextColor(Color.BLACK);
                if (item.tags != null)
                    tags.setText(item.tags);
                else
                    tags.setText("");
                if (duration != null) {
                    duration.setVisibility(View.VISIBLE);
                    // A runtime of zero or less shows blank text rather than a formatted zero.
                    if (item.runtime > 0)
                        duration.setText(DurationFormatter.formatDuration(item.runtime));
                    else
                        duration.setText("");
                }
                if (downloadedItem != null) {
                    downloadedItem.setVisibility(View.VISIBLE);
                    downloadedItem.setImageResource(item.downloaded ?
                            R.drawable.ic_downloaded_blue : R.drawable.ic_downloaded_gray);
                }
                if (starredItem != null) {
                    starredItem.setVisibility(View.VISIBLE);
                    starredItem.setImageResource(item.favorite ?
                            R.drawable.ic_starfav_blue : R.drawable.ic_starfav_grey);
                }
            } else {
                // With no item for this page, the row falls back to grey "label number" text and
                // hides the per-item marks.
                title.setTextColor(Color.GRAY);
                title.setText(
                        label + " " + Integer.toString(actualPos));
                tags.setText("");
                if (duration != null)
                    duration.setVisibility(View.GONE);
                if (downloadedItem != null)
                    downloadedItem.setVisibility(View.GONE);
                if (starredItem != null)
                    starredItem.setVisibility(View.GONE);
            }
        } else {
            // Without a tree, the page number is simply position + 2; position 0 shows the label
            // followed by " 2".
            title.setText(label + " "
                    + Integer.toString(position + 2));

            boolean completed = StudyMarks.isMarked(repository, dafName, position + 2);
            if (checkMark != null)
                checkMark.setVisibility(completed ? View.VISIBLE : View.GONE);
            if (leftBlock != null) {
                leftBlock.setBackgroundResource(
                        completed ? R.drawable.bg_daf_left_green
                                : R.drawable.bg_daf_left_plain);
                leftBlock.setText(
                        Integer.toString(position + 2));
            }
            if (duration != null)
                duration.setText("");
        }
        return view;
    }

    @Override
    public LeafItem getItem(int position) {
        // Passes a null location, so getItem leaves sharedPageRef untouched.
        return pageList == null ? null : pageList.find(
                position + 2, null);
    }

    public LeafItem getPage(int pageNum, ItemTree.Location loc) {
        // Adds 2 just as getItem does, so its argument is treated as a row position, and the
        // caller's loc receives the location.
        return pageList == null ? null : pageList.find(
                pageNum + 2, loc);
    }

    @Override
    public long getItemId(int position) {
        // Matches the plain page number, so position 0 has id 2.
        return position + 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return fillRow(position, view, parent, R.layout.list_daf);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public void setPages(ItemTree pages) {
        // A null tree returns the list to plain numbering; notifyDataSetChanged makes the list
        // recount and redraw.
        pageList = pages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The tree's collision count adds extra rows: with pageCount 64 and 3 collisions, the
        // count is 63 + 3 = 66.
        return pageList != null ?
                pageCount - 1 + pageList.getCollisionCount()
                : pageCount - 1;
    }

}
