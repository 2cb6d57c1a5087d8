package app.ui;

/**
 * The analytics a lockscreen-only build reports to: the app's own AnalyticsHelper.
 */
public class AnalyticsProvider {

    public AnalyticsProvider() {
    }
}
