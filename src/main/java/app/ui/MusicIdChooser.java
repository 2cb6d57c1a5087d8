/*
 * Lets the user pick the music-id option and either opens the chosen external app or sends the
 * user to its download page. The option table is rebuilt from resources by initApps on every
 * public call, and the choice is stored as an index in private shared preferences. Index 0 is the
 * built-in option, for which getMusicIdIntent returns null. The click listener shows a
 * single-choice dialog, saves the picked name through setSelectedPackage and then runs the
 * callback.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.support.v7.app.AlertDialog;

public class MusicIdChooser {

	public interface ChooserCallback {
		abstract void onSelected();
	}
	
	static class MusicIdApp {
		public int index;
		public String name;
		public int versionCode;
		public String packageName;
		public Uri uri;
		
		public MusicIdApp(int index, String name, int versionCode, String packageName, Uri uri) {
			this.index = index;
			this.name = name;
			this.versionCode = versionCode;
			this.packageName = packageName;
			this.uri = uri;
		}
	}
	
	private static final String MUSICID_SHARED_PREFERENCE = "MusicIDProvider";
	/**
	 * The preferences file and the key inside it use the same string.
	 */
	private static final String MUSICID_NAME_PREFERENCE = "MusicIDProvider";
	
	/**
	 * Null until initApps runs, so getAppName and findIndexInNames need an earlier call that
	 * initialized it.
	 */
	private static MusicIdApp[] apps = null;

	private static void initApps(Context context) {
		// Locks on a string constant, so concurrent callers rebuild the table one at a time.
		synchronized(MUSICID_NAME_PREFERENCE) {
			apps = new MusicIdApp[3];
			apps[0] = new MusicIdApp(0, context.getString(R.string.settings_customize_musicidchooser_opt0), 0, "com.landalor.android.lyrify", Uri.parse("http://www.musicid.example"));
			// The version code is the lowest installed version that counts as usable; below it the
			// download URI is used instead.
			apps[1] = new MusicIdApp(1, context.getString(R.string.settings_customize_musicidchooser_opt1), 2014052902, "com.landalor.id.gn", Uri.parse("https://files.musicid.example/gn.apk"));
			apps[2] = new MusicIdApp(2, context.getString(R.string.settings_customize_musicidchooser_opt2), 2014052902, "com.landalor.id.axwave", Uri.parse("https://files.musicid.example/axwave.apk"));
		}
	}
	
	public static String[] getAppNames(Context context) {
		initApps(context);
		String[] strings = new String[apps.length];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = apps[i].name;
		}
		return strings;
	}
	
	public static boolean isMusicIdAvailable() {
		return MainApplication.isMusicIdEnabled() && !MainApplication.isBeta();
	}
	
	/**
	 * Returns 0 whenever music id is off or this is a beta build. Otherwise it returns the stored
	 * index, mapped through the display names.
	 */
	public static int getSelectedIndex(Context context) {
		initApps(context);
		if (isMusicIdAvailable()) {
			SharedPreferences prefs = context.getSharedPreferences(MUSICID_SHARED_PREFERENCE, Context.MODE_PRIVATE);
			int index = prefs.getInt(MUSICID_NAME_PREFERENCE, 0);
			index = findIndexInNames(getAppNames(context), index, 0);
			return index;
		} else {
			return 0;
		}
	}
	
	public static void setSelectedIndex(Context context, int index) {
		initApps(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(MUSICID_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt(MUSICID_NAME_PREFERENCE, index);
		editor.commit();
	}
	
	/**
	 * Returns false when the package is not installed.
	 */
	private static boolean isPackageAtLeastVersion(String packageName, int versionCode, Context context) {
		final PackageManager packageManager = context.getPackageManager();
	    PackageInfo pInfo;
		try {
			pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	    return pInfo.versionCode >= versionCode;
	}
	
	/**
	 * Maps a display name back to its index; an unknown name stores 0, and if names repeat the
	 * last match wins.
	 */
	public static void setSelectedPackage(Context context, String name) {
		initApps(context);
		int index = 0;
		for (int i = 0; i < apps.length; i++) {
			if (apps[i].name.equals(name)) {
				index = i;
			}
		}
		setSelectedIndex(context, index);
	}
	
	public static String getAppName(int index) {
		return apps[index].name; 
	}
	
	/**
	 * Returns the position in names of the app at index selected, or default_ if no name matches.
	 * selected must be 0 to 2, or the apps lookup throws.
	 */
	public static int findIndexInNames(String[] names, int selected, int default_) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(apps[selected].name))
				default_ = i;
		}
		return default_;
	}
	
	public static View.OnClickListener createChooserClickListener(final Context context, final ChooserCallback callback) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context == null)
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final String[] names = getAppNames(context);
				final int selected = findIndexInNames(names, getSelectedIndex(context), 0);
				builder.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MusicIdChooser.setSelectedPackage(context, names[which]);
						callback.onSelected();
						dialog.dismiss();
					}
				}).setNegativeButton(android.R.string.cancel, null).setTitle(R.string.settings_customize_musicidchooser_text);
				builder.show();
			}
		};
		return listener;
	}
	
	public static boolean hasMusicIdIntent(Context context) {
		Intent musicIdIntent = MusicIdChooser.getMusicIdIntent(context);
		return musicIdIntent != null;
	}
	
	/**
	 * Besides returning the intent, this starts it, so hasMusicIdIntent also launches the app or
	 * web page. The launch intent is used when the package meets its minimum version, and the
	 * download URI otherwise.
	 */
	public static Intent getMusicIdIntent(Context context) {
		int index = MusicIdChooser.getSelectedIndex(context);
		if (index == 0)
			return null;
		MusicIdApp app = apps[index];
		if (isPackageAtLeastVersion(app.packageName, app.versionCode, context)) {
			Intent i = context.getPackageManager().getLaunchIntentForPackage(app.packageName);
			ViewUtils.startActivitySafely(context, i);
			return i;
		} else {
			Intent toWebpage = new Intent(Intent.ACTION_VIEW);
			toWebpage.setData(app.uri);
			ViewUtils.startActivitySafely(context, toWebpage);
			return toWebpage;
		}
	}
	
}
