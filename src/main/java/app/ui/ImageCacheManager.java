package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageCacheManager {

	private ImageLoader3 imageLoader;
	private static ImageCacheManager instance = null;
	private RequestQueue appContext;

	private BitmapLruCache memoryCache;

	private ImageCacheManager() {
		// The request queue uses the application context of AdManager2's context, so AdManager2
		// must hold a context before the first getInstance call.
		appContext = RequestQueues.newRequestQueue(AdManager2.getInstance().getContext().getApplicationContext());
		memoryCache = new BitmapLruCache();
		imageLoader = new ImageLoader3(appContext, new ImageLoader3.ImageCacheCallback() {
			// Both put and get go through the one memoryCache, keyed by request URL.
			private final BitmapLruCache2<String, Bitmap> cache = memoryCache;

			@Override
			public void put(String requestUrl, Bitmap bitmap) {
				cache.put(requestUrl, bitmap);
			}

			@Override
			public Bitmap get(String requestUrl) {
				return cache.get(requestUrl);
			}
		});
	}

	/**
	 * Creates the instance on first call, then returns that same one.
	 */
	public static ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	public ImageLoader3 getImageLoader() {
		return imageLoader;
	}

	public void loadImage(String adCoverImageURL, ImageView imageView) {
		try {
			ImageLoader3.ImageRequest imageRequest = ImageLoader3.makeRequest(
					imageView, AppResources3.AdDrawables.ad_cta,
					AppResources3.AdDrawables.ad_close_red);
			getImageLoader().get(adCoverImageURL, imageRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
