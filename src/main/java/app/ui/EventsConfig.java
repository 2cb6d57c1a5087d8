/*
 * Plain mutable settings read by EventsManager and the storage; with the defaults, event posting
 * is disabled.
 */
package app.ui;

import java.util.concurrent.TimeUnit;

public class EventsConfig {
	public boolean enabled = false;
	public boolean debugLogging = false;
	public int maxRetries = 3;
	public int batchSize = 10;
	// 30 * 1000;
	public long flushDelay = TimeUnit.SECONDS.toMillis(30);
	// seconds
	public long retryBaseDelay = 10;
}
