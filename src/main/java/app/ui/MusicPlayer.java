/*
 * Lists music player apps, each with a web URL, display name, icon resource, a flag for
 * intent-based scrobbling support and one or more candidate package names. isInstalled tries the
 * package names in order and stores the index of the first installed one in packageNameInUse.
 * getPackageNameInUse and open read that index and getExternalIcon calls isInstalled itself, so
 * open with checkForInstall false relies on an earlier isInstalled call. open launches the URL or
 * the app and falls back to the app store on any failure. getBestPlayers picks up to a given
 * number of supported players, preferring installed ones.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

public enum MusicPlayer {

    /**
     * getBestPlayers walks the constants in declaration order, so earlier entries win when slots
     * are limited.
     */
    SPOTIFY ("https://open.spotify.com/user/spotify/playlist/4hOKQuZbraPDIfaGbM3lKI", "Spotify", R.drawable.floating_info_spotify, true, "com.spotify.music"),
    YOUTUBE ("","Youtube",R.drawable.floating_info_yt, false, "com.google.android.youtube"),
    PANDORA ("","Pandora", R.drawable.floating_info_pandora, false, "com.pandora.android"),
    PLAY_MUSIC ("","Google Play Music", R.drawable.floating_info_playmusic, true, "com.google.android.music"),
    DEEZER ("","Deezer", R.drawable.floating_info_deezer, true, "deezer.android.app"),
    SOUNDCLOUD ("","SoundCloud", R.drawable.floating_info_soundcloud, true, "com.soundcloud.android"),
    POWERAMP ("","Poweramp", R.drawable.floating_info_poweramp, true, "com.maxmpz.audioplayer"),


    /**
     * An icon of -1 means no bundled drawable; getExternalIcon can supply the installed app's own
     * icon instead.
     */
    HTC_PLAYER ("","HTC Music", -1, true,"com.htc.music"),
    LG_PLAYER ("","LG Music Player", -1, true, "com.lge.music"),
    SONY_ERICSSON_PLAYER ("","Sony Music", -1, true, "com.sonyericsson.music"),
    MIUI_PLAYER ("","MIUI Music Player", -1, true, "com.miui.player"),

    AMAZON_MUSIC ("","Amazon Music", -1, true, "com.amazon.mp3"),
    /**
     * With several package names, they are tried left to right and the first installed one is
     * used.
     */
    PLAYER_PRO ("","Player Pro", -1, true, "com.tbig.playerpro","com.tbig.playerprotrial"),
    ROCKET_PLAYER("","RocketPlayer", -1, true, "","com.jrtstudio.AnotherMusicPlayer"),
    SAMSUNG_PLAYER("","Samsung Music Player", -1, true, "com.sec.android.app.music"),

    SAAVN ("", "Saavn Music & Radio", -1, false, "com.saavn.android"),
    GAANA ("", "Gaana: Bollywood & Hindi Songs",-1, false, "com.gaana"),
    ANGHAMI ("", "Anghami", -1, true, "com.anghami"),
    DOUBLETWIST ("", "doubleTwist",-1, true, "com.doubleTwist.androidPlayer"),
    LINE ("", "Line Music",-1, true, "jp.linecorp.linemusic.android"),
    AWA ("", "AWA Music",-1, false, "fm.awa.liverpool"),
    APPLE_MUSIC ("", "Apple Music", -1, false, "com.apple.android.music"),
    SHUTTLE("", "Shuttle",-1, true, "com.simplecity.amp_pro","another.music.player"),
    N7PLAYER("", "n7player",-1, true,"com.n7mobile.nplayer"),

    NONE ("","None", -1, true, "");

    /**
     * Index into packageNames of the installed variant. It stays -1 until isInstalled succeeds or
     * open sets it to 0. Enum constants are single instances, so this value is shared by every
     * caller.
     */
    private int packageNameInUse = -1;
	private final String[] packageNames;
	private final String url;
	private final String prettyName;
    private final int icon;
	private final boolean intentScrobblerSupported;

	MusicPlayer(String url, String prettyName, int icon, boolean intentScrobblerSupported, String ...packageNames) {

		this.packageNames = packageNames;
		this.url = url;
		this.prettyName = prettyName;
        this.icon = icon;
		this.intentScrobblerSupported = intentScrobblerSupported;
	}

    /**
     * Returns null until isInstalled or open has set an index.
     */
    public String getPackageNameInUse() {
        if (packageNameInUse>-1) {
            return this.packageNames[packageNameInUse];
        }
        return null;
    }
	public String getBasePackageName() {
		if(  this.packageNames != null && this.packageNames.length > 0 ) {
			return this.packageNames[0];
		}

		return null;
	}
	
	public String getURL() {
		return this.url;
	}
	
	public String getPrettyName() {
		return prettyName;
	}

    /**
     * isInstalled sets packageNameInUse before it is read. Returns null when the app is not
     * installed or the icon lookup throws.
     */
    public Drawable getExternalIcon(Context context) {
        if (context!=null && isInstalled(context)) {
            try {
                return context.getPackageManager().getApplicationIcon(this.packageNames[packageNameInUse]);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getIcon() {
        return icon;
    }

	/**
	 * True when the player supports intent scrobbling or, failing that, when
	 * NotificationListenerHelper reports notification-listener support.
	 */
	public boolean isSupported() {
		return intentScrobblerSupported || NotificationListenerHelper.isNotificationListenerSupported();
	}

	/**
	 * Returns true at the first package name that resolves. If none resolve, packageNameInUse
	 * keeps its earlier value.
	 */
	public boolean isInstalled(Context context) {
		if(context == null) return false;
		
		PackageManager pm = context.getPackageManager();
		for(int i=0; i<this.packageNames.length; i++){
            String pkg = this.packageNames[i];
			try {
				pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                packageNameInUse = i;
				return true;
			} catch (PackageManager.NameNotFoundException e) { }
		}

		return false;
	}
	
	public void open(Context context, boolean checkForInstall) {
		try {
            // With checkForInstall false, isInstalled is skipped and packageNameInUse is whatever
            // an earlier call left.
            if (!checkForInstall || isInstalled(context)) {
                String url = this.getURL();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A non-empty URL is opened in the installed package; otherwise the package's
                // launcher intent is used.
                if(url != null && url.length() > 0) {
                    intent.setPackage(getPackageNameInUse());
                    intent.setData(Uri.parse(url));
                } else {
                    String pkg = this.getPackageNameInUse();
                    if(pkg != null) {
                        intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    } else {
                        throw new Exception("App not installed");
                    }
                }

                // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an
                // activity.
                if(!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                context.startActivity(intent);
            } else {
                // Falls back to the first package name so that the store fallback below has a
                // package to show.
                if (this.packageNameInUse==-1) {
                    this.packageNameInUse=0;
                }
                throw new Exception("App not installed");
            }
		} catch(Exception e) {
			// Every failure above, including the thrown "App not installed" exceptions, ends here
			// and opens the store for packageNameInUse.
			AppHelper.openAppStore(context, this.getPackageNameInUse());
		}
	}

    public static void openPlayer(Context context, MusicPlayer player, boolean checkForInstall) {
        if ( context == null ) return;
        if ( player == null ) return;

        player.open(context, checkForInstall);
    }

    public static ArrayList<MusicPlayer> getBestPlayers(Context context, int quantity) {
        return getBestPlayers(context, quantity, null);
    }

    // only the indicated quantity of elements
    // if it's not possible, add not installed ones

    public static ArrayList<MusicPlayer> getBestPlayers(Context context, int quantity, MusicPlayer[] exclude) {
        // Returns null rather than an empty list when there is no context.
        if ( context == null ) return null;

        ArrayList<MusicPlayer> excludeList = null;

        if (exclude!=null && exclude.length>0) {
            excludeList = new ArrayList<>(Arrays.asList(exclude));
        }

        ArrayList<MusicPlayer> players = new ArrayList<>();
        try {
            // The count is capped at the number of constants.
            int maxQuantity = Math.min(quantity, values().length);
            // First pass: installed, supported and not excluded players, in declaration order.
            for (int i=0; i<values().length && players.size()<maxQuantity; i++) {
                MusicPlayer mp = values()[i];

                if (mp.isInstalled(context) && mp.isSupported() && (excludeList==null || !excludeList.contains(mp))) {
                    players.add(mp);
                }
            }
            if ( players.size() == maxQuantity ) {
                return players;
            }

            // Second pass fills the remaining slots from the start with supported, non-excluded
            // players not yet chosen, installed or not. Example: quantity 3 with one installed
            // player gives that player plus the first two other such entries.
            int i=0;
            while (players.size()<maxQuantity) {
                MusicPlayer mp = values()[i];
                if (!players.contains(mp) && mp.isSupported() && (excludeList==null || !excludeList.contains(mp))) {
                    players.add(mp);
                }
                i++;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return players;
    }
}
