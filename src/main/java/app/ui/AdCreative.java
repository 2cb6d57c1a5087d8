package app.ui;

/**
 * The creative of an ad response entry.
 */
public class AdCreative {
    public int width;
    public int height;
    public String type;
    public String id;
    public String url;
}
