/*
 * Lazily created singleton that loads images into ImageViews through a Volley ImageLoader backed
 * by an in-memory LRU bitmap cache keyed by request URL. The first getInstance call builds the
 * request queue and the cache. loadImage then fetches a URL, showing one drawable while loading
 * and another on error.
 */
package app.ui;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class ImageCacheManager {

	private ImageLoader imageLoader;
	private static ImageCacheManager instance = null;
	/**
	 * Despite its name, holds the Volley request queue that runs the image requests.
	 */
	private RequestQueue appContext;

	private BitmapLruCache memoryCache;

	private ImageCacheManager() {
		// The request queue uses the application context of AdPoolManager's context, so AdPoolManager
		// must hold a context before the first getInstance call.
		appContext = Volley.newRequestQueue(AdPoolManager.getInstance().getContext().getApplicationContext());
		memoryCache = new BitmapLruCache();
		imageLoader = new ImageLoader(appContext, new ImageLoader.ImageCache() {
			// Same object as memoryCache, so the loader and memoryCache share entries.
			private final LruCache<String, Bitmap> cache = memoryCache;

			@Override
			public void putBitmap(String requestUrl, Bitmap bitmap) {
				cache.put(requestUrl, bitmap);
			}

			@Override
			public Bitmap getBitmap(String requestUrl) {
				return cache.get(requestUrl);
			}
		});
	}

	public static ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public void loadImage(String adCoverImageURL, ImageView imageView) {
		try {
			ImageLoader.ImageListener imageRequest = ImageLoader.getImageListener(
					imageView, AdResources.AdDrawables.ad_cta,
					AdResources.AdDrawables.ad_close_red);
			// On a cache hit Volley delivers the bitmap at once; otherwise it queues a network
			// request.
			getImageLoader().get(adCoverImageURL, imageRequest);
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so callers get no signal that loading failed.
			e.printStackTrace();
		}
	}
}
