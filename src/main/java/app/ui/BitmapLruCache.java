/*
 * Holds decoded bitmaps by URL for Volley's ImageLoader in a least-recently-used cache; both the
 * capacity and each entry's cost are counted in kilobytes.
 */
package app.ui;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    public static int defaultCacheSize() {
        // A 256 MB heap limit gives 262144 KB and a budget of 32768 KB.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        return memClass / 8;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        final int size = bitmapSize(key, bitmap);
        return size;
    }

    protected int bitmapSize(String key, Bitmap bitmap) {
        // A bitmap below 1 KB counts as 0 here.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(final String url) {
        return get(url);
    }

    @Override
    public void putBitmap(final String url, final Bitmap bitmap) {
        put(url, bitmap);
    }

}
