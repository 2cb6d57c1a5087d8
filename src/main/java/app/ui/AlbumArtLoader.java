/*
 * Extends the shared image loader for album art. It builds MediaStore album-art URIs and evicts
 * their disk-cache entries. After the base init it swaps Picasso's media store handler for one
 * that applies orientation. It also keeps a byte-bounded memory cache for bitmaps that screens
 * compose.
 */
package app.ui;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumArtLoader extends ImageLoader {

    private final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /** In-memory bitmaps built by the screens (e.g. an artist's 2x2 album collage), by key. */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 16, 8L * 1024 * 1024)) {
        // Sizes count bytes, so the cap is min(maxMemory/16, 8 MiB): a 64 MiB heap gives 4 MiB,
        // and a 256 MiB heap is capped at 8 MiB.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public LruCache<String, Bitmap> getCache() {
        return memoryCache;
    }

    public static AlbumArtLoader getAlbumArtLoader() {
        // A plain ImageLoader held in instance is replaced here, and its init state goes with it.
        if (instance == null || !(instance instanceof AlbumArtLoader)) {
            instance = new AlbumArtLoader();
        }

        return (AlbumArtLoader) instance;
    }

    @Override
    public synchronized void init(Context context) {
        super.init(context);

        // This runs on every call, even when the base init returned early, and rebuilding the list
        // can be repeated.
        replaceMediaStoreHandler(context, Picasso.with(context));
    }

    // Swaps Picasso's built-in media store handler for one that also sets the orientation
    private void replaceMediaStoreHandler(Context context, Picasso picasso) {
        try {
            // Matching by simple class name keeps the handler order. Any reflection failure is
            // printed and leaves the list as it was.
            Field fieldRequestHandlers = Picasso.class.getDeclaredField("requestHandlers");
            fieldRequestHandlers.setAccessible(true);

            List<RequestHandler> list = (List<RequestHandler>) fieldRequestHandlers.get(picasso);
            List<RequestHandler> unmodifiable = new ArrayList<>();

            for (RequestHandler handler : list) {
                if (TextUtils.equals(handler.getClass().getSimpleName(), "MediaStoreRequestHandler")) {
                    unmodifiable.add(new MediaStoreOrientationHandler(context));
                } else {
                    unmodifiable.add(handler);
                }
            }

            fieldRequestHandlers.set(picasso, Collections.unmodifiableList(unmodifiable));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Uri getAlbumArtUri(long trackId, long albumId) {

        if (albumId < 0) {
            return Uri.parse("content://media/external/audio/media/" + trackId + "/albumart");
        }

        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    public void evictAlbumArt(long trackId, long albumId) {
        String url = getAlbumArtUri(trackId, albumId).toString();
        evict(url);
        // The blurred variant is keyed by the same URL plus blur.
        evict(url + "blur");
    }

}
