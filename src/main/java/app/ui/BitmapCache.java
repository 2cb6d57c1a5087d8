package app.ui;

import android.graphics.Bitmap;

/**
 * Contract for a string-keyed bitmap cache that reports its current and maximum size and can be
 * cleared. NONE stores nothing.
 */
public interface BitmapCache {
    Bitmap get(String key);

    void put(String key, Bitmap bitmap);

    int maxSize();

    int size();

    void clear();

    /** A cache which does not store any values. */
    BitmapCache NONE = new BitmapCache() {
        @Override
        public Bitmap get(String key) {
            // Always misses, because put discards the bitmap, and both sizes report 0.
            return null;
        }

        @Override
        public void put(String key, Bitmap bitmap) {
            // Do nothing.
        }

        @Override
        public int maxSize() {
            return 0;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public void clear() {
        }
    };

}
