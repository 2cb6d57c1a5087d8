package app.ui;

/**
 * Holds the style custom tabs open with (none until one is set: the browser's defaults).
 */
public final class TabConfigProvider {
    private static final TabConfigProvider INSTANCE = new TabConfigProvider();
    private volatile TabStyle tabStyle;

    private TabConfigProvider() {
    }

    public static TabConfigProvider getInstance() {
        return INSTANCE;
    }

    public TabStyle getTabStyle() {
        return tabStyle;
    }

    public void setTabStyle(TabStyle tabStyle) {
        this.tabStyle = tabStyle;
    }
}
