/*
 * Shows BrowseEntry and ItemSummary rows in one of two modes. setSections, and setItems, which
 * first splits a ListItem array by class, turn on a sectioned mode in which a "Daf Yomi" header
 * precedes the entries and an "Other Shiurim" header precedes the summaries. setDafs shows only
 * the entries, with no headers. getItem maps positions onto this layout, getItemViewType derives
 * the row kind from the item's class, and getView inflates and binds a RowHolder that matches that
 * kind.
 */
package com.dradavan.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;
import com.dradavan.app.model.BrowseEntry;
import com.dradavan.app.model.ItemSummary;
import com.dradavan.app.model.ListItem;

import java.util.ArrayList;

public class MainListAdapter extends BaseAdapter {
    private BrowseEntry[] dafs;
    private ItemSummary[] shiurim;
    private PreferencesStore repository;
    /**
     * True means the two header rows are counted; it starts true, so before any data arrives the
     * count is 2 while getItem returns null for both rows.
     */
    private boolean showDaf = true;
    private LayoutInflater inflater;

    public MainListAdapter(Context context, PreferencesStore repository) {
        this.repository = repository;
        inflater = LayoutInflater.from(context);
    }

    public void setDafs(BrowseEntry[] dafs) {
        this.dafs = dafs;
        this.shiurim = null;
        showDaf = false;
        notifyDataSetChanged();
    }

    public void setItems(ListItem[] items) {
        ArrayList<BrowseEntry> dList = new ArrayList<>();
        ArrayList<ItemSummary> iList = new ArrayList<>();
        // Items of any other class are dropped, and their relative order within each kind is kept.
        for (ListItem item : items) {
            if (item instanceof BrowseEntry)
                dList.add((BrowseEntry) item);
            else if (item instanceof ItemSummary)
                iList.add((ItemSummary) item);
        }
        BrowseEntry[] dafs = dList.toArray(new BrowseEntry[dList.size()]);
        ItemSummary[] shiurim = iList.toArray(new ItemSummary[iList.size()]);
        setSections(dafs, shiurim);
    }

    public void setSections(BrowseEntry[] dafs, ItemSummary[] shiurim) {
        this.dafs = dafs;
        this.shiurim = shiurim;
        showDaf = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // In sectioned mode, 3 entries and 4 summaries give 9 rows: header at 0, entries at 1 to
        // 3, header at 4, summaries at 5 to 8.
        int total = showDaf ? 2 : 0;
        if (dafs != null)
            total += dafs.length;
        if (shiurim != null)
            total += shiurim.length;
        return total;
    }

    @Override
    public Object getItem(int pos) {
        // Null dafs makes every row null in either mode, and in sectioned mode null shiurim does
        // the same.
        if (dafs == null)
            return null;
        if (!showDaf)
            return dafs[pos];
        if (shiurim == null)
            return null;
        if (pos == 0)
            return "Daf Yomi";
        else if (pos - 1 < dafs.length)
            return dafs[pos - 1];
        else if (pos - 1 - dafs.length == 0)
            return "Other Shiurim";
        else if (pos - 1 - dafs.length - 1 < shiurim.length)
            return shiurim[pos - 1 - dafs.length - 1];
        else
            return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getItemViewType(int pos) {
        Object row = getItem(pos);
        // The header strings and null rows become type 2, which isEnabled makes unclickable and
        // getView draws with the header layout.
        if (row instanceof BrowseEntry)
            return 0;
        else if (row instanceof ItemSummary)
            return 1;
        else
            return 2;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(int pos) {
        return getItemViewType(pos) != 2;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        int type = getItemViewType(pos);
        RowHolder holder;
        if (view == null) {
            if (type == 0) {
                view = inflater.inflate(R.layout.list_daf, parent, false);
                holder = new FullRowHolder(repository, view);
            } else if (type == 1) {
                view = inflater.inflate(R.layout.list_others, parent, false);
                holder = new AuthorRowHolder(repository, view);
            } else {
                view = inflater.inflate(R.layout.list_action_header, parent, false);
                holder = new TextRowHolder(view, R.id.daf_title);
            }
            view.setTag(holder);
        } else {
            // Reusing the tag works because the list only passes back views of the same type,
            // which therefore already hold the matching holder.
            holder = (RowHolder) view.getTag();
        }
        Object item = getItem(pos);
        // Rows with a null item skip binding entirely.
        if (item != null)
            holder.bindObject(item);
        return view;
    }
}
