/*
 * Owns the app's Picasso setup. init, guarded by the initialized flag, builds one Picasso that
 * uses DiskCache as its downloader and decodes RGB_565 bitmaps, then installs it as Picasso's
 * singleton. So init has to run before any Picasso.with call creates a default instance.
 * clearCache and evict work on the same disk cache and do nothing until init has created it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class ImageLoader {

    protected static ImageLoader instance;

    protected DiskCache diskCache = null;

    private boolean initialized = false;

    public static ImageLoader getInstance() {
        // Lazy and unsynchronized; subclasses can replace instance, as AlbumArtLoader does.
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    public synchronized void init(Context context) {

        // Later calls, including AlbumArtLoader's, return here without rebuilding Picasso.
        if (initialized) return;

        // A disk cache that is already set is kept.
        if (diskCache == null) diskCache = new DiskCache(context);

        // RGB_565 uses 2 bytes per pixel and has no alpha, half the size of ARGB_8888.
        Picasso.Builder builder = new Picasso.Builder(context)
                .downloader(diskCache)
                .defaultBitmapConfig(Bitmap.Config.RGB_565);

        // Debug builds only: failures are logged, and requests without a target size get a 1x1 red
        // bitmap and an error log instead of a real load.
        if (BaseApplication.isDebuggable()) {
            builder.loggingEnabled(true)
                    .listener(new Picasso.Listener() {
                        @Override
                        public void onImageLoadFailed(Picasso picasso, final Uri uri, final Exception exception) {
                            AppLogger.errorWithThrowable(
                                    "PicassoUtil",
                                    "Failed to load URI " + uri,
                                    exception
                            );
                        }
                    })
                    .addRequestHandler(new RequestHandler() {
                        @Override
                        public boolean canHandleRequest(Request data) {
                            // Claims only requests with neither resize dimension set; other
                            // requests go to the remaining handlers.
                            return data.targetWidth == 0 && data.targetHeight == 0;
                        }

                        @Override
                        public Result load(Request request, int networkPolicy) {
                            if (request.targetWidth == 0 && request.targetHeight == 0) {
                                AppLogger.error("PicassoUtil", "Image not loaded, size is missing!");

                                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                                bitmap.eraseColor(Color.RED);

                                return new Result(bitmap, Picasso.LoadedFrom.MEMORY);
                            }

                            return null;
                        }
                    });
        }

        Picasso.setSingletonInstance(builder.build());

        initialized = true;
    }

    public void clearCache() {
        if (diskCache != null) {
            diskCache.clear();
        }
    }

    public void evict(Uri uri) {
        // A null URI is ignored; otherwise its string form is the cache key.
        if (uri == null) return;
        evict(uri.toString());
    }

    public void evict(String key) {
        if (diskCache == null) return;
        // Exceptions while evicting are printed, not thrown.
        try {
            diskCache.evict(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DiskCache getDiskCache() {
        return diskCache;
    }

}
