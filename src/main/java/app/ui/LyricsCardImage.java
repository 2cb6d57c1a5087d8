package app.ui;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * The built-in backgrounds of a lyrics card, as resource URIs that Picasso loads. Seasonal
 * (Christmas) ones are offered only from 1 December to 6 January.
 */
public enum LyricsCardImage {
    IMAGE_1(R.drawable.lyrics_card_image_1, false),
    IMAGE_2(R.drawable.lyrics_card_image_2, false),
    IMAGE_3(R.drawable.lyrics_card_image_3, false),
    IMAGE_4(R.drawable.lyrics_card_image_4, false),
    IMAGE_5(R.drawable.lyrics_card_image_5, false),
    IMAGE_6(R.drawable.lyrics_card_image_6, false),
    XMAS_1(R.drawable.lyrics_card_image_xmas, true);

    private static final Random RANDOM = new Random();

    private final int drawableRes;
    private final boolean xmas;

    LyricsCardImage(int drawableRes, boolean xmas) {
        this.drawableRes = drawableRes;
        this.xmas = xmas;
    }

    /**
     * android.resource://package/id, e.g. android.resource://com.landalor.android/2131230976.
     */
    public Uri getUri() {
        return Uri.parse("android.resource://" + BaseApplication.getCurrentPackageName() + "/" + drawableRes);
    }

    /**
     * Seasonal images only in the Christmas period; the others always.
     */
    public boolean isSupported(Context context) {
        return !xmas || isXMasPeriod();
    }

    /**
     * A random image among those supported now.
     */
    public static LyricsCardImage random(Context context) {
        ArrayList<LyricsCardImage> supported = new ArrayList<>();
        for (LyricsCardImage image : values()) {
            if (image.isSupported(context)) {
                supported.add(image);
            }
        }
        return supported.get(RANDOM.nextInt(supported.size()));
    }

    /**
     * Whether the URI is that of a seasonal image.
     */
    public static boolean isXMas(String uri) {
        if (uri == null) {
            return false;
        }
        for (LyricsCardImage image : values()) {
            if (image.xmas && uri.equals(image.getUri().toString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isXMasPeriod() {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        return month == Calendar.DECEMBER || (month == Calendar.JANUARY && now.get(Calendar.DAY_OF_MONTH) <= 6);
    }
}
