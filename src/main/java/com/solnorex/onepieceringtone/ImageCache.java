/*
 * A process-wide LRU store of decoded drawables keyed by asset path. getBitmap serves hits and
 * starts an ImageLoadTask on a miss, and that task calls put from its background thread once
 * decoding finishes.
 */
package com.solnorex.onepieceringtone;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Keeps decoded thumbnails by asset path, up to an eighth of the heap.
 */
public class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache() {
        // Example: a 256 MB heap limit gives 262144 KB / 8 = 32768 KB of budget.
        int maxKb = (int)(Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Sizes are counted in KB to match the budget's unit, so a bitmap under 1 KB
                // counts as 0.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Returns the cached drawable, or null after starting the task that loads it.
     */
    public BitmapDrawable getBitmap(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null && task != null) {
            // An AsyncTask can be executed only once, so each call needs a fresh task. A hit
            // leaves the task unstarted.
            task.execute(this);
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}
