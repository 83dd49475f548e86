package com.dradavan.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache of downloaded images, keyed by link path or URL. Every bitmap is kept as a file in the
 * app's own storage, so pages prefetched earlier still show later without a network; a small
 * in-memory cache in front of it holds the most recently used ones.
 * Safe to use from several background tasks at once.
 */
public class BitmapCache {
    /**
     * Guarded by the synchronized getInstance, so only one cache is ever built.
     */
    private static BitmapCache instance;

    private final File dir;
    private final LruCache<String, Bitmap> memory;

    private BitmapCache(Context context) {
        dir = new File(context.getFilesDir(), "images");
        // An eighth of the heap, counted in kilobytes.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memory = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // At least 1, so a bitmap under 1 KB still counts toward the cap.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null)
            instance = new BitmapCache(context.getApplicationContext());
        return instance;
    }

    /**
     * The file for a key: the key's SHA-1 in hex, so any link path or URL gives a safe name.
     */
    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest)
                name.append(String.format("%02x", b & 0xff));
            return new File(dir, name.append(".png").toString());
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public boolean contains(String key) {
        // A file that exists but no longer decodes still counts, so get may return null after this
        // returns true.
        return memory.get(key) != null || fileFor(key).isFile();
    }

    /**
     * Returns null when the key was never stored or its file no longer decodes.
     */
    public Bitmap get(String key) {
        Bitmap bitmap = memory.get(key);
        if (bitmap != null)
            return bitmap;

        File file = fileFor(key);
        if (!file.isFile())
            return null;

        // Read through a stream: decodeFile fails under the Robolectric host on Java 17.
        try (FileInputStream in = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        // A file that does not decode is neither cached nor removed.
        if (bitmap != null)
            memory.put(key, bitmap);
        return bitmap;
    }

    /**
     * The file is written under a temporary name and then renamed, so a reader never sees half a
     * file; a failed write leaves only the in-memory copy.
     */
    public void put(String key, Bitmap bitmap) {
        // Stored in memory first, so get works for this key even if the disk write below fails.
        memory.put(key, bitmap);

        File file = fileFor(key);
        // The thread id keeps two threads writing the same key from sharing one temp file.
        File temp = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
        // The directory is made on the first put; if it cannot be made, only the memory copy
        // stays.
        if (!dir.isDirectory() && !dir.mkdirs())
            return;

        boolean written;
        try (OutputStream out = new FileOutputStream(temp)) {
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            written = false;
        }
        // The temp file is removed on a failed write or rename, so no partial file is left behind.
        if (!written || !temp.renameTo(file))
            temp.delete();
    }
}
