package app.ui;

import com.landalor.android.model.ModelTrack;

/** Helpers about a track's data. */
public final class ModelTrackUtils {

    private ModelTrackUtils() {
    }

    /** The track's lyrics are in the local lyrics cache (usable offline). */
    public static boolean isCached(ModelTrack track) {
        return track != null && LyricsCacheManager.isTrackCached(track);
    }
}
