package app.ui;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;

import java.io.File;
import java.util.Iterator;

/**
 * Picasso's downloader with an HTTP disk cache (OkHttp) in the app's cache directory
 * ("picasso-cache", 50 MB), which can be emptied or have single images evicted by URL.
 */
public class DiskCache extends OkHttpDownloader {
    private static final String TAG = "DiskCache";
    private static final long MAX_SIZE = 50L * 1024 * 1024;

    private final Cache cache;

    public DiskCache(Context context) {
        this(newClient(context));
    }

    private DiskCache(OkHttpClient client) {
        super(client);
        this.cache = client.getCache();
    }

    private static OkHttpClient newClient(Context context) {
        OkHttpClient client = new OkHttpClient();
        client.setCache(new Cache(new File(context.getApplicationContext().getCacheDir(), "picasso-cache"), MAX_SIZE));
        return client;
    }

    /** Drops every cached image. */
    public void clear() {
        try {
            cache.evictAll();
        } catch (Exception e) {
            AppLogger.warnWithThrowable(TAG, "cannot clear the image cache", e);
        }
    }

    /** Drops the cached image of one URL. */
    public void evict(String url) throws java.io.IOException {
        if (url == null) {
            return;
        }
        Iterator<String> urls = cache.urls();
        while (urls.hasNext()) {
            if (url.equals(urls.next())) {
                urls.remove();
            }
        }
    }
}
