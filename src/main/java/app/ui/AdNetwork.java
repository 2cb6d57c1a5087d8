package app.ui;

/**
 * The ad networks the app's mediation can load from. toString() gives the lower-case name the ads
 * config uses for the network (its keys and the network names in distribution rules); valueOf of
 * the upper-cased config name gives the constant back.
 */
public enum AdNetwork {
    FLURRY("flurry", "com.flurry.android.FlurryAgent"),
    ADMOB("admob", "com.google.android.gms.ads.AdView"),
    FACEBOOK("facebook", "com.facebook.ads.NativeAd"),
    INMOBI("inmobi", "com.inmobi.sdk.InMobiSdk"),
    /** Marks an ad that came from none of the networks above. */
    NO_NEWTORK("no_network", null);

    private final String name;
    private final String className;
    private String tag;

    AdNetwork(String name, String className) {
        this.name = name;
        this.className = className;
    }

    /**
     * The SDK class whose presence tells that the network can be used (null for NO_NEWTORK).
     */
    public String getClassName() {
        return className;
    }

    /**
     * The cache tag of the last network order this network headed (set by AdPoolManager).
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return name;
    }
}
