/*
 * Extends the ad SDK's media view so it can tell a NativeAdListener when the ad's media has
 * appeared. When a listener is set, setNativeAd schedules a MediaReadyChecker on a shared
 * scheduler. The checker reads private MediaView fields by reflection and checks whether the views
 * they hold are visible. It then either reports readiness or posts a fresh checker with a growing
 * delay.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.lang.reflect.Field;

public class MediaViewWrapper extends MediaView {

    protected NativeAd nativeAd;
    protected NativeAdListener mediaListener;
    protected WeakHandler scheduler;

    public MediaViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MediaViewWrapper(Context context) {
        super(context);
    }

    @Override
    public void setNativeAd(NativeAd nativeAd) {
        super.setNativeAd(nativeAd);
        this.nativeAd = nativeAd;
        // The listener is checked only here, so a listener attached after this call gets no report
        // for this ad.
        if (getMediaListener() != null) {
            if (scheduler == null) scheduler = new WeakHandler();
            // Clearing every pending message drops any checker chain or delayed report left from a
            // previous ad, so only the newest ad is reported.
            scheduler.removeCallbacksAndMessages(null);
            scheduler.postDelayedWeakly(new MediaReadyChecker(), 100);
        }
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setMediaListener(NativeAdListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public NativeAdListener getMediaListener() {
        return mediaListener;
    }


    /**
     * Each instance is one poll, and its state moves forward by constructing the next instance.
     * attempt counts from 1, delay is the wait before this poll, and elapsed sums those waits,
     * including the initial 100 ms post.
     */
    class MediaReadyChecker implements Runnable {

        private int attempt;
        private long delay;
        private long elapsed;

        public MediaReadyChecker() {
            this(1, 100, 0);
        }
        public MediaReadyChecker(int attempt, long delay, long elapsed) {
            this.attempt = attempt;
            this.delay = delay;
            this.elapsed = elapsed;
        }

        @Override
        public void run() {
            try {
                elapsed += delay;
                MediaViewWrapper container = MediaViewWrapper.this;
                // getting the underlying video view, image holder and carousel
                Field videoContainerField = MediaView.class.getDeclaredField("d");
                videoContainerField.setAccessible(true);
                Object videoContainer = videoContainerField.get(container);

                Field imageHolderField = MediaView.class.getDeclaredField("c");
                imageHolderField.setAccessible(true);
                Object imageHolder = imageHolderField.get(container);
                Class imageHolderClass = imageHolder.getClass();

                Field carouselFiled = MediaView.class.getDeclaredField("e");
                carouselFiled.setAccessible(true);
                Object carousel = carouselFiled.get(container);

                boolean isVideoAttached      = ((View)videoContainer).getVisibility() == View.VISIBLE;
                boolean isImageAttached      = ((View)imageHolder).getVisibility() == View.VISIBLE;
                boolean isCarouselAttached   = ((View)carousel).getVisibility() == View.VISIBLE;

                // Video or carousel takes priority over image. Pending messages are dropped, and
                // one report with a null bitmap follows 2000 ms later. The listener is looked up
                // when that runnable fires.
                if (isVideoAttached || isCarouselAttached) {
                    // videos and carousels are reported ready after a fixed delay
                    AppLogger.debug("FixedMediaView", "MediaWatcher: the ad is a VIDEO/CAROUSEL, triggering ready after fixed delay of 2000 ms.");
                    scheduler.removeCallbacksAndMessages(null);
                    scheduler.postDelayedWeakly(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppLogger.debug("FixedMediaView", "MediaWatcher: VIDEO/CAROUSEL IS READY!");
                                getMediaListener().onNativeAdLoaded(MediaViewWrapper.this, getNativeAd(), true, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 2000);
                    return;
                }

                // An image counts as ready only when the holder's bitmap and the image view's
                // drawable are both non-null. Otherwise the poll falls through to rescheduling.
                if (isImageAttached) {
                    Field bitmapField = imageHolderClass.getDeclaredField("d");
                    bitmapField.setAccessible(true);
                    Bitmap bitmap = (Bitmap)bitmapField.get(imageHolder);

                    Field imageField = imageHolderClass.getDeclaredField("b");
                    imageField.setAccessible(true);
                    ImageView imageView = (ImageView)imageField.get(imageHolder);

                    if (bitmap != null && imageView.getDrawable() != null) {
                        AppLogger.debug("FixedMediaView", "MediaWatcher: IMAGE IS READY!");
                        try {
                            container.getMediaListener().onNativeAdLoaded(container, container.getNativeAd(), false, bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }

                // The wait is 100 ms before attempts 1 to 4, 200 ms before attempts 5 to 8 and 400
                // ms before attempts 9 to 12, so attempt 4 sees elapsed 400 and attempt 8 sees
                // 1200. Polling stops without a report once elapsed reaches 45000.
                if (attempt % 4 == 0) delay *= 2;
                if (elapsed >= 45000) {
                    AppLogger.debug("FixedMediaView", "MediaWatcher: TIMEOUT passed (" + elapsed + " ms).");
                    return;
                }
                AppLogger.debug("FixedMediaView", "MediaWatcher: next check in " + delay + " ms.");
                scheduler.postDelayedWeakly(new MediaReadyChecker(attempt + 1, delay, elapsed), delay);
            } catch (Exception e) {
                AppLogger.errorWithThrowable("FixedMediaView", "MediaWatcher: something went wrong!", e);
            }
        }
    }

}
