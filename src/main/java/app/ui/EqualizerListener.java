package app.ui;

/**
 * Callbacks for a band level change and for a video state change.
 */
public interface EqualizerListener {

    void onBandLevelChanged(int band, int value);

    void onVideoStateChanged(VideoState playbackState);

}
