/*
 * Holds a fixed launcher component and two cached flags, but isAmazonInstalled returns false for
 * every context.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;

public class AmazonAppChecker {

	private final static ComponentName	amazonLauncher = new ComponentName("com.amazon.mp3", "com.amazon.mp3.client.activity.LauncherActivity");
	
	private static Boolean 				cachedInstalled = null;
	private static Boolean 				cachedAvailable = null;
	
	public static boolean isAmazonInstalled(Context context) {
		return false;
	}
}
