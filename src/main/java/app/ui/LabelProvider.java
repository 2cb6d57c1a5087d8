package app.ui;

/**
 * Supplies title, subtitle, hint and description strings to its callers.
 */
interface LabelProvider {
	public String getAnalyticsId();
	public String getApiSecret();
	public String getFacebookAppId();
	public String getApiAppId();
}
