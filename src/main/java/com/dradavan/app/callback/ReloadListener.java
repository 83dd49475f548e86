package com.dradavan.app.callback;

/**
 * Callback to reload
 */
public interface ReloadListener {
    /**
     * Called to ask the receiver to reload.
     */
    void reload();
}
