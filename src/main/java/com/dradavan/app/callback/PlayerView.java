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
        public void updatePlayback(String title,
                                   String artist, boolean isPlaying,
                                   String path, String tag) {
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

    /** Update the playback status for the UI */
    void updatePlayback(String title,
                        String artist, boolean isPlaying,
                        String path, String tag);

    MediaItem getCurrentItem();
}
