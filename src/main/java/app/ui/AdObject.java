package app.ui;

/**
 * The ad an AdEventData belongs to, with the response it was loaded from.
 */
public class AdObject {

    /** The loaded data of an ad. */
    public static class AdData {
        public AdSpaceResponse adResponse;
    }

    public AdData adData;

    /** The response the ad was loaded from, or null. */
    public AdSpaceResponse getResponse() {
        return adData != null ? adData.adResponse : null;
    }
}
