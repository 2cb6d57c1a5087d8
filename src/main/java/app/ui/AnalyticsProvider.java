package app.ui;

/**
 * The analytics a lockscreen-only build reports to: the app's own AnalyticsHelper.
 */
public class AnalyticsProvider {

    public AnalyticsProvider() {
    }

    public void logEvent(android.content.Context context, String event) {
        AnalyticsHelper.logEvent(context, event);
    }
}
