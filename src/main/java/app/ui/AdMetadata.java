package app.ui;

/**
 * Size, type and ids of an ad, taken from its creative.
 */
public class AdMetadata {
    public final int width;
    public final int height;
    public final String type;
    public final String adId;
    public final String creativeId;

    public AdMetadata(int width, int height, String type, String adId, String creativeId) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.adId = adId;
        this.creativeId = creativeId;
    }
}
