/*
 * Configures the lockscreen build of the application: it creates a new AnalyticsProvider for
 * analytics and sends both the debug-settings and the user-session entry points to
 * LockscreenMainActivity.
 */
package app.ui;

import com.landalor.android.ui.phone.LockscreenMainActivity;

public class LockscreenConfig extends MainApplication {

	/** Where this build's analytics go; set by initAnalytics. */
	AnalyticsProvider analytics;

	@Override
	protected void initAnalytics() {
		analytics=new AnalyticsProvider();
	}

	public Class<?> initDebugSettings() {
		return LockscreenMainActivity.class;
	}

	@Override
	public Class<? extends MxmActivity> initUserSession() {
		return LockscreenMainActivity.class;
	}



}
