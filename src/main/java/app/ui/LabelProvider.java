package app.ui;

/**
 * Supplies the app's keys from config.xml: analytics id, API secret, Facebook app id and API app id.
 */
interface LabelProvider {
	public String getAnalyticsId();
	public String getApiSecret();
	public String getFacebookAppId();
	public String getApiAppId();
}
