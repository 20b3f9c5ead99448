package com.brivitra.patientengagement.pdfviewer.utilities;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps rendered page bitmaps in memory, by key, up to an eighth of the memory available to the
 * app; the least recently used pages are dropped first.
 */
public class BitmapCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapCache() {
        // Sizes are in kilobytes. For example, a 256 MB heap gives 32768 KB, and never less than
        // 1024 KB.
        int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(Math.max(maxKilobytes, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // At least 1, so tiny bitmaps still count against the limit. A 1000 × 1414
                // ARGB_8888 page counts as 5523 KB.
                return Math.max(bitmap.getByteCount() / 1024, 1);
            }
        };
    }

    public Bitmap getBitmap(String key) {
        // LruCache rejects null keys, so they are answered here with null.
        return key == null ? null : cache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
