package com.dradavan.app.callback;

/**
 * Callback to refresh data
 */
public interface Refreshable {

    /**
     * Called when the shown data should be reloaded.
     */
    void refresh();
}
