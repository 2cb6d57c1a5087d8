/*
 * Static helpers for the UI layer: opening an app's store page, querying the package manager about
 * installed apps and this app's own installer, dropping restricted artists, tracks and albums from
 * result lists, and formatting second counts as durations. The store link depends on the installer
 * check, and the label and icon lookups both go through the installed check first. Duration
 * formatting writes through one shared static Formatter, builder and argument array, which every
 * call overwrites.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Locale;

public class AppHelper extends VariousUtils {

	protected static StringBuilder formatBuilder = new StringBuilder();
	protected static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
	/**
	 * Reused argument slots for formatDuration; each call overwrites all five.
	 */
	protected static final Object[] formatArgs = new Object[5];

	public static void openAppStore(Context context, String appId) {
		openAppStore(context, appId, null);
	}
	
	public static void openAppStore(Context context, String appId, String referrer) {
		if (context == null) {
			return;
		}
		// Installs from the Amazon store get an Amazon web link; the referrer is only appended on
		// the other path.
		if (isInstalledFromAmazon(context)) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appId)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (!TextUtils.isEmpty(referrer)) {
				// The referrer is appended to the id, so both the market URI and the web fallback
				// carry it; for example id x.y with referrer a b gives
				// details?id=x.y&referrer=a%20b.
				appId += "&referrer=" + Uri.encode(referrer);
			}
			try {
				UiUtils.startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
			} catch (Exception anfe) {
				// Reached only if starting the market intent throws; then the Play web page is
				// tried instead.
				UiUtils.startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
			}

		}
	}

	public static boolean isAmazonDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
	}
	
	public static boolean isInstalledFromAmazon(Context context) {
		String installer = null;
		try {
			// Any lookup failure leaves installer null, which counts as not installed from Amazon.
			installer = context.getPackageManager().getInstallerPackageName(MxmApplication.getOwnPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return installer != null && installer.toLowerCase().contains("amazon");
	}

	public static boolean isAppInstalled(Context context, String uri) {
		if (context == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		// Only packages with a launcher activity yield an intent, so others count as not
		// installed.
		Intent intent = pm.getLaunchIntentForPackage(uri);
		return intent != null;
	}

	public static String getAppLabel(Context context, String uri) {
		if (!isAppInstalled(context, uri)) {
			return null;
		}
		String appName = null;
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo( uri, PackageManager.GET_META_DATA);
			appName = pm.getApplicationLabel(ai).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appName;
	}

	public static int getAppIcon(Context context, String appPackage) {
		if (!isAppInstalled(context, appPackage)) {
			// -1 marks both a missing app and a failed lookup.
			return -1;
		}
		int iconId = -1;
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo( appPackage, PackageManager.GET_META_DATA);
			iconId = ai.icon;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iconId;
	}

	public static <T> void removeInvalidItems(ArrayList<T> items) {
		if (items == null || items.isEmpty()) {
			return;
		}
		// Removing through the iterator avoids the concurrent modification error a for-each
		// removal would raise.
		Iterator<T> iterator = items.iterator();
		while (iterator.hasNext()) {
			T next = iterator.next();
			if (isInvalidItem(next)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Only artists, tracks and albums can be invalid, and only when restricted; any other object,
	 * null included, is kept.
	 */
	public static <T> boolean isInvalidItem(T next) {
		if (next instanceof MXMCoreArtist) {
			MXMCoreArtist artist = (MXMCoreArtist) next;
			if (artist.isRestricted()) {
				return true;
			}
		} else if (next instanceof MXMCoreTrack) {
			MXMCoreTrack track = (MXMCoreTrack) next;
			if (track.isRestricted()) {
				return true;
			}
		} else if (next instanceof MXMAlbum) {
			MXMAlbum mxmAlbum = (MXMAlbum) next;
			if (mxmAlbum.isRestricted()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Format a delta time into a user friendly String.
	 *
	 * @param context A Context.
	 * @param delta The time to format (in seconds).
	 * @return A user friendly duration.
	 */
	public static String formatDuration(Context context, long delta) {
		if (context == null) {
			return "";
		}
		// Durations under an hour (3600 s) pick the short format.
		String format = context.getString(delta < 60 * 60 ?
				R.string.durationformatshort :
				R.string.durationformatlong);
		// Clears earlier output, since the formatter appends into the shared builder.
		formatBuilder.setLength(0);
		// Slots hold hours, total minutes, minutes within the hour, total seconds and seconds
		// within the minute; 3725 s gives 1, 62, 2, 3725, 5.
		formatArgs[0] = delta / 3600;;
		formatArgs[1] = delta / 60;
		formatArgs[2] = (delta / 60) % 60;
		formatArgs[3] = delta;
		formatArgs[4] = delta % 60;
		return formatter.format(format, formatArgs).toString();
	}

}
