/*
 * Holds the parameters of one ad request in fields set once by the constructor and read through
 * getters, with placement the only field read directly. Size pairs a width and a height the same
 * way. Nothing is checked, so null, zero or negative values are kept exactly as given.
 */
package app.ui;

/**
 * An ad request as AdRequestTracker keys it: ad unit, format, placement, size and slot.
 */
public class AdRequest {

    /** The requested ad size. */
    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final String adUnitId;
    private final AdFormat format;
    /**
     * Public and final, so it is read without a getter and can't be reassigned after construction.
     */
    public final String placement;
    private final Size size;
    private final int slot;

    public AdRequest(String adUnitId, AdFormat format, String placement, Size size, int slot) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
        this.size = size;
        this.slot = slot;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdFormat getFormat() {
        return format;
    }

    public Size getSize() {
        return size;
    }

    public int getSlot() {
        return slot;
    }
}
