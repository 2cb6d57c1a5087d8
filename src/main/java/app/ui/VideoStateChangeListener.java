package app.ui;

/**
 * Callbacks for a band level change and for a preset selection.
 */
public interface VideoStateChangeListener {

    void onBandLevelChanged(int band, int value);

    void onPresetSelected(VideoState playbackState);

}
