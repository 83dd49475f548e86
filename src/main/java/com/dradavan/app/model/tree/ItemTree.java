/*
 * Groups LeafItems into numbered slots and finds them by one running position across all slots.
 * The first item of a slot is stored directly; each later one replaces it with a TreeBranch of all
 * of them and increments childCounts, so an occupied slot's entry is its item count minus one.
 */
package com.dradavan.app.model.tree;

public class ItemTree {
    private Node[] nodes;
    private int[] childCounts;
    private int singleCount;
    private int collisionCount;

    /**
     * Starts with joins + 2 slots; add grows both arrays when a higher slot is used.
     */
    public ItemTree(final int joins) {
        final int count = joins + 2;
        this.childCounts = new int[count];
        this.nodes = new Node[count];
    }

    private void expandArrays(final int index) {
        if (index >= nodes.length) {
            int ii = index + 1;

            int[] counts = new int[ii];
            System.arraycopy(childCounts, 0, counts, 0,
                    childCounts.length);
            childCounts = counts;

            Node[] newNodes = new Node[ii];
            System.arraycopy(nodes, 0, newNodes, 0,
                    nodes.length);
            this.nodes = newNodes;
        }
    }

    /**
     * Each slot spends childCounts + 1 positions, even when empty. With childCounts {0,1,0}, seq 0
     * is slot 0, seq 1 and 2 are items 0 and 1 of slot 1, and seq 3 is slot 2.
     */
    public LeafItem find(final int seq, Location location) {
        int index = 0;
        int count = 0;
        int offset = 0;

        for(; index < childCounts.length; count++) {
            if (count == seq) {
                final Node node = nodes[index];
                if (location != null)
                    location.index = index;
                if (node != null)
                    return node.getItem(offset);
                else
                    return null;
            } else if (offset < childCounts[index])
                offset++;
            else {
                index++;
                offset = 0;
            }
        }

        // Past the end, count equals the total positions, so the index overshoots the last slot: 3
        // slots, 4 positions and seq 5 give 4.
        if (location != null)
            location.index = seq - count + index;
        return null;
    }

    public int getCollisionCount() {
        return collisionCount;
    }

    public void add(final int ii, final LeafItem item) {
        expandArrays(ii);
        final Node old = nodes[ii];
        if (old == null) {
            nodes[ii] = item;
            singleCount ++;
        } else {
            final TreeBranch node = new TreeBranch(old, item);
            childCounts[ii] ++;
            collisionCount ++;
            nodes[ii] = node;
        }
    }

    public static class Location {
        public int index;
    }

}
