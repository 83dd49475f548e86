/*
 * Holds all leaves of one ItemTree slot in the order added.
 */
package com.dradavan.app.model.tree;

public class TreeBranch extends Node {
    private LeafItem[] items;

    /**
     * Copies the old node's items and appends add, so a leaf plus one new item gives size 2.
     */
    public TreeBranch(final Node old, LeafItem add) {
        int nn = old.size();
        items = new LeafItem[nn + 1];
        for(int oo=0; oo < nn ; oo ++) {
            items[oo] = old.getItem(oo);
        }
        items[nn] = add;
    }

    @Override
    public LeafItem getItem(final int seq) {
        return items[seq];
    }

    @Override
    public int size() {
        return items.length;
    }
}
