package app.ui;

/**
 * Holds the style custom tabs open with (none is set: the browser's defaults).
 */
public final class TabConfigProvider {
    private static final TabConfigProvider INSTANCE = new TabConfigProvider();

    private TabConfigProvider() {
    }

    public static TabConfigProvider getInstance() {
        return INSTANCE;
    }

    public TabStyle getTabStyle() {
        return null;
    }
}
