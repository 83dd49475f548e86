/*
 * Slot content in an ItemTree, exposing its leaves by position.
 */
package com.dradavan.app.model.tree;

public abstract class Node {

    public abstract int size();
    public abstract LeafItem getItem(final int seq);

}
