/*
 * Builds media IDs of the form type/key, parses them back, and compares them with a type and key
 * pair, given either directly or through media metadata.
 */
package com.dradavan.app.streamer;

import android.support.v4.media.MediaMetadataCompat;

public class MediaIdHelper {

    public static String buildMediaId(String type, String key) {
        return type + "/" + key;
    }

    public static String getMediaIdFor(StreamItem item) {
        return buildMediaId(item.getType(), item.getId());
    }

    /**
     * Returns null unless splitting on the slash yields exactly two parts, so "a/b/c" or an ID
     * with no slash is rejected. split drops trailing empty strings, so "a/" gives one part and is
     * rejected too.
     */
    public static String[] splitMediaId(String mediaId) {
        if (null != mediaId) {
            String[] parts = mediaId.split("/");
            if (parts.length == 2) {
                return parts;
            }
        }
        return null;
    }

    /**
     * Null metadata never matches; otherwise the media ID from its description is compared.
     */
    public static boolean matchesMetadata(MediaMetadataCompat metadata, String type, String key) {
        if (null == metadata) {
            return false;
        } else {
            return matchesMediaId(metadata.getDescription().getMediaId(), type, key);
        }
    }

    public static boolean matchesMediaId(String mediaId, String type, String key) {
        // Any null argument yields false, as does an ID not made of exactly two parts.
        if (null == mediaId || null == type || null == key) {
            return false;
        } else {
            String[] parts = mediaId.split("/");
            if (parts.length != 2) {
                return false;
            } else {
                String thatType = parts[0];
                String thatKey = parts[1];
                return thatType.equals(type) && thatKey.equals(key);
            }
        }
    }
}
