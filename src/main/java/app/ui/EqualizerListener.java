package app.ui;

/**
 * Callbacks for a band level change and for a preset selection.
 */
public interface EqualizerListener {

    void onBandLevelChanged(int band, int value);

    void onPresetSelected(VideoState playbackState);

}
