package app.ui;

/**
 * The view data kept with a cached ad of one ad unit.
 */
public class AdViewData {
    public final String adUnitId;

    public AdViewData(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
