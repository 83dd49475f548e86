package com.dradavan.app.callback;

import com.dradavan.app.model.MediaItem;

/** Callback for controlling the external UI */
public interface PlayerView {

    /**
     * No-op implementation for use when no UI is attached; getCurrentItem always returns null.
     */
    PlayerView EMPTY = new PlayerView() {

        @Override
        public void setCurrentItem(MediaItem item) {
        }

        @Override
        public void openItem(String type,
                              String id, boolean isParent,
                              String parentId, String prefix) {
        }

        @Override
        public MediaItem getCurrentItem() {
            return null;
        }
    };

    /**
     * Set the item being played
     */
    void setCurrentItem(final MediaItem item);

    /** Opens the item in the UI */
    void openItem(String type,
                   String id, boolean isParent,
                   String parentId, String prefix);

    MediaItem getCurrentItem();
}
