/*
 * Receives incoming deeplinks, both mxm scheme links and public web lyrics links, and sends each
 * one to a single in-app destination. onCreate reads the intent data and rewrites legacy colon
 * forms with normalizeDeeplink. It then picks a theme and a progress dialog depending on whether
 * the link is a captcha answer, and hands the url to routeUrl. routeUrl tries the static patterns
 * in a fixed order and acts on the first that matches; most branches launch an activity and finish
 * through startActivityAndFinish, and unmatched links fall back to the default main activity.
 * Network lookups for tracks, albums and matches run on plain threads, while login and streaming
 * cases may detour through LoginActivity, a connect screen whose result comes back in
 * onActivityResult, or a streaming listener kept in playlistListener until onDestroy. The activity
 * also closes when it receives its own result broadcast.
 */
package com.landalor.android.ui.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.service.TrackService;
import com.landalor.android.services.ScrobblerService;
import com.landalor.android.streaming.model.StreamingPlaylist;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.AlbumDetailActivity;
import app.ui.AlbumLyricsActivity;
import app.ui.AlbumService;
import app.ui.UserAccountManager;
import app.ui.AnalyticsHelper;
import app.ui.AppIndexHelper;
import app.ui.R;
import app.ui.ArtistLyricsActivity;
import io.branch.referral.BranchError;
import io.branch.referral.Branch;
import app.ui.CaptchaUtils;
import app.ui.CommunityActivity;
import app.ui.CrowdLyricsActivity;
import app.ui.CrowdMenuHelper;
import app.ui.ExternalNotificationActivity;
import app.ui.FloatingPermissionActivity;
import app.ui.FloatingPermissionService;
import app.ui.InappHelper;
import app.ui.LoginActivity;
import app.ui.AppLogger;
import app.ui.MusicIdService;
import app.ui.MxmApplication;
import app.ui.PlblActivity;
import app.ui.ProfileGamificationActivity;
import app.ui.ReceiptService;
import app.ui.RequestPriority;
import app.ui.ResultCallback;
import app.ui.SearchActivity;
import app.ui.ServiceType;
import app.ui.SpotifyConnectActivity;
import app.ui.SpotifyHelper3;
import app.ui.StoreActivity;
import app.ui.StreamingControlListener;
import app.ui.StreamingManager;
import app.ui.TrackResultHandler;
import app.ui.UrlUtils;

import org.json.JSONObject;

/**
 * 
 * Activity to catch mxm:// actions
 * 
 * 
 *  View list:
 *  	- match: mxm://match/?q_artist=%@&q_track=%@&q_album=%@&source=%@
 *  	- track lyrics: mxm://lyrics/TRACK_ID
 *  	- search/artist: mxm://search/ARTIST&TRACK or ARTIST only
 *  	- mic: mxm://mic/%@
 *  	- artist page: mxm://artist/ARTIST_ID
 *  	- album page: mxm://album/ALBUM_ID
 *  	- profile: mxm://view/profile
 *  	- drawer/menu handlers: 
 *  		- now playing: mxm://view/nowplaying
 *  		- musicID: mxm://view/musicID
 *  		- in-app: mxm://view/inapp
 *  		- signin: mxm://view/signin
 *  		- home (my music): mxm://home
 *  	- spotify connect: mxm://view/spotifyConnect
 *  	- external notification bar permissions: mxm://view/enableNotificationListener
 *  	- timeline (identified): mxm://view/identified
 *  	- timeline (liked/favorites): mxm://view/favorites
 *  	- open a spotify playlist
 *  	  mxm://view/playlist?user=[user]&playlist=[id]&source=spotify
 *  - deep crowd links
 *  	- open add lyrics dashboard: mxm://view/add_dashboard
 *  	- open sync lyrics dashboard: mxm://view/sync_dashboard
 *  	- open translate lyrics dashboard: mxm://view/translate_dashboard
 *  	- open review lyrics dashboard: mxm://view/review_dashboard
 * 
 */
public class MXMActionCatcherActivity extends Activity {

	private static String scheme = "mxm";
	/**
	 * normalizeDeeplink tests urls for this prefix, prepends it when it rebuilds a url, and uses
	 * its length to cut it off before replacing colons.
	 */
	private static String schemeUrlPrefix  = scheme + "://";
	
	/**
	 * Shared by every instance and set to UTC only in onCreate, so parseIsoDate depends on
	 * onCreate having run; the quoted Z is matched as a literal character, not read as an offset.
	 */
	private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	/* mxm://mic/CODE 
	 * Handled By: mxm://mic/([a-zA-Z0-9\-]+) */
	private static final Pattern micPattern = Pattern.compile("^mxm://mic/([a-zA-Z0-9\\-]+)$");

	/* mxm://lyrics/:MXM_TRACK_ID[/:QUERY_STRING]
	 * Handled By: mxm://lyrics/([0-9]+)/?(.*?)? 
	 * Handler example URL: mxm://lyrics/66801503/_blank?position=0 */
	private static final Pattern lyricsPattern = Pattern.compile("^mxm://lyrics/([0-9]+)/?(.*?)?$");
	
	
	/* mxm://search/ARTIST&TRACK or ARTIST only 
	 * Handled By: mxm://search/(.*?) 
	 * Handler example URL: mxm://search/metallica%20one */
	private static final Pattern searchPattern = Pattern.compile("^mxm://search/(.*?)$");
	
	/* mxm://match/?q_artist=%@&q_track=%@&q_album=%@&source=%@   -- NOTE: q_album is optional
	 * Handled By: mxm://match/(.*?) 
	 * Handler example URL: mxm://match/?q_artist=hello%20world&q_track=hello%20world&source=android */
	private static final Pattern matchPattern = Pattern.compile("^mxm://match/(.*?)$");
	
	
	/* mxm://lyrics/:MXM_TRACK_ID/edit
	 * Handled By: mxm://lyrics/([0-9]+)/edit 
	 * Handler example URL: mxm://lyrics/66801503/edit */
	private static final Pattern lyricsEditPattern = Pattern.compile("^mxm://lyrics/([0-9]+)/edit$");
	

	
	/* mxm://artist/ARTIST_ID
	 * Handled By: mxm://artist/([^?]+)(.*?)$ 
	 * Handler example URL: mxm://artist/91537 */
	private static final Pattern artistPattern = Pattern.compile("^mxm://artist/([^?]+)(.*?)$");
	
	/* mxm://artist/?q_artist={ARTIST_NAME}&q_track={TRACK_NAME}  -- NOTE: + or %20  can be a space
	 * Handled By: mxm://artist/?(.*?)$ 
	 * Handler example URL: mxm://artist/?q_artist=metallica&q_track=enter+sandman   or   mxm://artist/?q_artist=metallica&q_track=enter%20sandman */
	private static final Pattern artistQueryPattern = Pattern.compile("^mxm://artist/?(.*?)$");
	
	
	/* mxm://album/ALBUM_ID
	 * Handled By: mxm://album/([^?]+).*?$ 
	 * Handler example URL: mxm://album/12345678 */
	private static final Pattern albumPattern = Pattern.compile("^mxm://album/([^?]+).*?$");
	
	
	/* Captcha answers
	 * Handled By: CaptchaUtils.getPattern() */
	private static final Pattern captchaPattern = CaptchaUtils.getPattern();
	
	
	/* mxm://view/nowplaying
	 * Handled By: mxm://view/nowplaying$ */
	private static final Pattern nowPlayingPattern = Pattern.compile("^mxm://view/nowplaying$");
	

	/* mxm://view/inapp
	 * Handled By: mxm://view/inapp$ */
	private static final Pattern inAppPattern = Pattern.compile("^mxm://view/inapp$");
		

	/* mxm://view/musicID
	 * Handled By: mxm://view/musicID$ */
	private static final Pattern musicIdPattern = Pattern.compile("^mxm://view/musicID$");
		
		
	/* mxm://view/signin
	 * Handled By: mxm://view/signin$ */
	private static final Pattern signinPattern = Pattern.compile("^mxm://view/signin$");
		
		
	/* mxm://home 
	 * Handled By: mxm://home$ */
	private static final Pattern homePattern = Pattern.compile("^mxm://home$");
	

	/* mxm://view/spotifyConnect 
	 * Handled By: mxm://view/spotifyConnect$ */
	private static final Pattern spotifyConnectPattern = Pattern.compile("^mxm://view/spotifyConnect$");
	

	/* mxm://view/enableNotificationListener
	 * Handled By: mxm://view/enableNotificationListener$ */
	private static final Pattern notificationListenerPattern = Pattern.compile("^mxm://view/enableNotificationListener$");
	

	/* mxm://view/identified
	 * Handled By: mxm://view/identified$ */
	private static final Pattern identifiedPattern = Pattern.compile("^mxm://view/identified$");


	/* mxm://view/favorites
	 * Handled By: mxm://view/favorites$ */
	private static final Pattern favoritesPattern = Pattern.compile("^mxm://view/favorites$");
	

	/* mxm://view/playlist
	 * Handled by : mxm://view/playlist\\?user=([^:]+)&playlist=(\\w+)&source=spotify */
	private static final Pattern spotifyPlaylistPattern = Pattern.compile("^mxm://view/playlist\\?user=([^:]+)&playlist=(\\w+)&source=spotify$");
	

	/* mxm://open?/:QUERY_STRING
	 * Handled By: mxm://open(.*?)$ */
	private static final Pattern openPattern = Pattern.compile("^mxm://open(.*?)$");
	

	/* mxm://view/add_dashboard
	 * Handled By: mxm://view/add_dashboard$ */
	private static final Pattern addDashboardPattern = Pattern.compile("^mxm://view/add_dashboard$");
	
	
	/* mxm://view/sync_dashboard
	 * Handled By: mxm://view/sync_dashboard$ */
	private static final Pattern syncDashboardPattern = Pattern.compile("^mxm://view/sync_dashboard$");


	/* mxm://view/translate_dashboard
	 * Handled By: mxm://view/translate_dashboard$ */
	private static final Pattern translateDashboardPattern = Pattern.compile("^mxm://view/translate_dashboard$");
	
	
	/* mxm://view/review_dashboard
	 * Handled By: mxm://view/review_dashboard$ */
	private static final Pattern reviewDashboardPattern = Pattern.compile("^mxm://view/review_dashboard$");
	

	/* mxm://view/profile
	 * Handled By: mxm://view/profile */
	private static final Pattern profilePattern = Pattern.compile("^mxm://view/profile");

	
	/* public lyrics urls (ARTIST/TRACK vanity path) */
	
	/* English */
	private static final Pattern englishLyricsUrlPattern = Pattern.compile("^http[s]?://www\\.songlyrics\\.example/lyrics/([^/]+/[^/]+)");
	
	/* Spanish */
	private static final Pattern spanishLyricsUrlPattern = Pattern.compile("^http[s]?://www\\.songlyrics\\.example/es/letras/([^/]+/[^/]+)");
	
	/* Italian */
	private static final Pattern italianLyricsUrlPattern = Pattern.compile("^http[s]?://www\\.songlyrics\\.example/it/testo/([^/]+/[^/]+)");
	
	/* French */
	private static final Pattern frenchLyricsUrlPattern = Pattern.compile("^http[s]?://www\\.songlyrics\\.example/fr/paroles/([^/]+/[^/]+)");
	
	/* Japanese */
	private static final Pattern japaneseLyricsUrlPattern = Pattern.compile("^http[s]?://www\\.songlyrics\\.example/ja/lyrics/([^/]+/[^/]+)");
	
	/* German */
	private static final Pattern germanLyricsUrlPattern = Pattern.compile("^http[s]?://www\\.songlyrics\\.example/de/songtext/([^/]+/[^/]+)");
	
	/* Portuguese */
	private static final Pattern portugueseLyricsUrlPattern = Pattern.compile("^http[s]?://www\\.songlyrics\\.example/pt/letras/([^/]+/[^/]+)");
	
	/* Brazilian */
	private static final Pattern brazilianLyricsUrlPattern = Pattern.compile("^http[s]?://www\\.songlyrics\\.example/pt-br/letras/([^/]+/[^/]+)");
	

	/* Korean */
	private static final Pattern koreanLyricsUrlPattern = Pattern.compile("^http[s]?://www\\.songlyrics\\.example/ko/lyrics/([^/]+/[^/]+)");
	

	/* Short track urls (/t/TRACK_ID) */
	private static final Pattern lyricsSubdomainTrackPattern = Pattern.compile("^http[s]?://lyrics\\.songlyrics\\.example/t/(\\d+)$");
	/**
	 * These two follow the same /t/TRACK_ID shape as the pattern above, on other hosts; routeUrl
	 * tries all three in one loop and reads group 1 from whichever one matched.
	 */
	private static final Pattern lyrCxTrackPattern = Pattern.compile("^http[s]?://tracklink\\.example/t/(\\d+)$");
	private static final Pattern mxmtTrackPattern = Pattern.compile("^http[s]?://shortlink\\.example/t/(\\d+)$");	
	
	
	/* Album short URL (/r/ALBUM_ID) */
	private static final Pattern mxmtAlbumPattern = Pattern.compile("^http[s]?://shortlink\\.example/r/(\\d+)$");
	
	
	/* Artist short URL (/a/ARTIST_ID) */
	private static final Pattern mxmtArtistPattern = Pattern.compile("^http[s]?://shortlink\\.example/a/(\\d+)$");
	
	/**
	 * Holds the dialog opened in onCreate so dismissProgressDialog can close it in onDestroy; it
	 * is null when no dialog is showing.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Kept so onDestroy can detach the listener that openPlaylist adds if login never completes;
	 * the listener also removes itself once login succeeds.
	 */
	private StreamingControlListener playlistListener;
	
	/* Finishes the activity when the result broadcast is received */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		// Registered in onCreate for INTENT_ACTION_RESULT only; a broadcast with that action
		// closes this catcher, and null or empty actions are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
				if (MXMActionCatcherActivity.INTENT_ACTION_RESULT.equals(intent.getAction())) {
					finish();
				}
			}
		}
	};

	
	/**
	 * Lets other code test a raw url without starting this activity. It compiles the same anchored
	 * expression as notificationListenerPattern, so only an exact match counts, and any exception,
	 * such as a null url, yields false. The url is not normalized first, so a colon-separated
	 * legacy form does not match.
	 */
	public static boolean isNotificationListenerDeeplink(String url) {
		try {
			return Pattern.compile("^mxm://view/enableNotificationListener$").matcher(url).find();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * participantId is the code captured by micPattern; it is sent through ReceiptService and the
	 * default activity opens at once, with no redeem result awaited here.
	 */
	private void redeemCode(String participantId) {
		AppLogger.info(TAG, "Performing redeem");
		ReceiptService.sendRedeemCode(this, participantId, true);
		
		/* Go to main activity */
		startActivityAndFinish(new Intent(this, MxmApplication.getDefaultActivityClass()));
	}
	
	
	/* Triggers opening of player and scrobble of play */
	private void startPlayerWithTrack(MXMCoreTrack t, long duration, long position, long startTimeMillis) {
		// A null track is ignored and nothing is launched.
		if (t==null) return;
		Intent i = new Intent(this, ExternalNotificationActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra(EXTRA_FROM_DEEPLINKING, true);
		i.putExtra("FROM_NOTIFICATION", false);
		i.putExtra("app_package", MxmApplication.getPackagePrefix());
		i.putExtra("external_scrobbler_event_is_playing", true);
		// Position and start timestamp are attached only for a strictly positive position. A
		// resume at 0, or the -1 used for a missing value, leaves them out: a link with position=0
		// parses to 0 ms and is dropped here.
		if (position > 0) {
			i.putExtra("external_scrobbler_event_position", position);
			i.putExtra("external_scrobbler_event_timestamp", startTimeMillis);
		}
		// The player receives the track both as a parcel and as separate track and artist ids
		// under the keys it reads.
		i.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) t);
		i.putExtra("ModelTrackMXMIdParam", t.getTrackId());
		i.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", t.getArtistId());
		startActivityAndFinish(i);
	}
	
	
	/* Launch ExternalNotificationActivity with track's vanityUrl */
	private void openTrackByVanityUrl(String vanityUrl) {
		// No numeric id is known on this path, so the artist/track vanity path captured from a
		// public lyrics url is the only identifier sent.
		Intent i = new Intent(this, ExternalNotificationActivity.class);
		i.putExtra("ModelTrackVanityUrlParam", vanityUrl);
		startActivityAndFinish(i);
	}
	
	
	/* Launch search activity using query */
	private void startSearch(String query) {
		// The query is the space-joined list of parameter values built in routeUrl's search
		// branch.
		AppLogger.info(TAG, "Performing search with q: " + query);
		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra("query", query);
		startActivityAndFinish(i);
	}
	
	
	/* Scrobble the set track */
	private void startScrobbleMatch(String trackName, String artistName, String albumName, long duration, long position, long startTimeMillis) {
		// This helper starts a service, not an activity, and does not finish, so the catcher stays
		// open after it; resultReceiver finishes it when the INTENT_ACTION_RESULT broadcast
		// arrives.
		AppLogger.info(TAG, "Performing match -> " + trackName + " " + artistName + " " + albumName);
		
		// Hand the track to the scrobbler service
		Intent intent = new Intent(MXMActionCatcherActivity.this, ScrobblerService.class);
		intent.setAction(INTENT_ACTION_URL_CATCHER);
		intent.putExtra("app_package", MxmApplication.getPackagePrefix());
		intent.putExtra(EXTRA_FROM_DEEPLINKING, true);
		// Unlike startPlayerWithTrack, a position of 0 is forwarded here and only the -1 missing
		// value is skipped. The start time goes with it even when parseIsoDate returned -1.
		if (position >= 0) {
			intent.putExtra("last_position", position);
			intent.putExtra("last_position_timestamp", startTimeMillis);
		}
		// Duration is always sent; it is -1 when the link had none or the value did not parse.
		intent.putExtra("duration", duration);
		intent.putExtra("track", trackName);
		intent.putExtra("artist", artistName);
		intent.putExtra("album", albumName);
		intent.putExtra("playing", true);
		// The request priority goes out as the FOREGROUND id.
		intent.putExtra("MXMEndpointType.EXTRA_OBJECT", RequestPriority.FOREGROUND.getID());
		startService(intent);
	}
	
	
	/* Launch now playing activity */
	private void openNowPlaying() {
		AppLogger.info(TAG, "Opening now playing activity");
		Intent i = new Intent(this, PlblActivity.class);
		i.putExtra("is_from_nowplaying_bar", false);
		startActivityAndFinish(i);
	}
	
	
	/* Launch store activity  */
	private void openMarket() {
		AppLogger.info(TAG, "Opening market activity");
		startActivityAndFinish(StoreActivity.createIntent(this, false, StoreActivity.StoreSource.DEEPLINK));
	}
	
	
	/* Launch music ID */
	private void openMusicId() {
		AppLogger.info(TAG, "Opening musicID activity");
		// Music ID is started through its service rather than an activity, so finish() is called
		// here instead of through startActivityAndFinish.
		MusicIdService.startActionCatcher(MXMActionCatcherActivity.this, true, true);
		finish();
	}


	/* Launch sign in activity if not signed in or launch main activity */
	private void openMainOrLogin() {
		// With a selected account the main activity opens with no extras. Otherwise the login flow
		// starts with the deeplink source tag, and this activity is not finished here.
		if (UserAccountManager.hasSelectedAccount(MXMActionCatcherActivity.this))
			openMyMusic((Bundle)null);
		else
			LoginActivity.startLogin(this, null, LoginActivity.DialogType.LOG_IN, 0, "deeplink");
	}
	
	
	/* Launch main activity with optional extras */
	private void openMyMusic(Bundle extras) {
		// When extras are given they carry EXTRA_MYMUSIC_SELECTED_TAB, set by the streaming
		// branches and onActivityResult; null adds nothing.
		Intent intent = new Intent(this, MxmApplication.getDefaultActivityClass());
		if (extras != null)
			intent.putExtras(extras);
		startActivityAndFinish(intent);
	}
	
	
	/* match using q_artist / q_track */
	private void openTrackArtist(String artist, String track) {
		
		// The match lookup is a network call, so it runs on a plain thread. The artist page opens
		// only when the matched track has a lyrics id above 0, and every other outcome just
		// finishes. Null artist or track values from the query are passed on as they are.
		new Thread() {
			@Override
			public void run() {
				MXMTurkey serviceResponse = new MXMTurkey("sdk", RequestPriority.FOREGROUND); 
				TrackResultHandler result = MxmApplication.getModelTrack().matchTrack(MXMActionCatcherActivity.this, track, artist, null, -1, null, null, null, null, -1, null, -1, serviceResponse);
				if (result == null) { finish(); return; }
				MXMCoreTrack t = result.getTrack();
				if (t == null) { finish(); return; }
				if (t.getLyricsId() > 0) {
					MXMActionCatcherActivity.this.openArtistPage(t.getArtistId());
				} else {
					finish();
				}
			}
		}.start();
	}
	
	/* Launch artist page */
	private void openArtistPage(long artistId) {
		// This event is sent for every artist page opened through the catcher, whether from an id
		// link, a short link or a matched track.
		AnalyticsHelper.sendEvent("view.lyrics.artistpage.clicked");
		startActivityAndFinish(ArtistLyricsActivity.createIntent(this, artistId, null));
	}
	
	
	/* Fetch the album and launch album page */
	private void openAlbumPage(final long albumId) {
		// The album fetch runs on a plain thread. If the album is null or its status is not OK,
		// the album page is still launched, but without the id and album extras.
		new Thread() {
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), AlbumLyricsActivity.class);
		        MXMAlbum album = AlbumService.getAlbum(getApplicationContext(), albumId, RequestPriority.FOREGROUND);
		        if (album != null && album.hasOkStatus()) {
		            intent.putExtra("MXMAlbum.mxm_id", albumId);
		            intent.putExtra("MXMAlbum.object", album);
		            intent.putExtra("ModelTrackFROM_PUSHParam", true);
		        } 
		        AnalyticsHelper.sendEvent("view.lyrics.appearson.clicked.item");
		        startActivityAndFinish(intent);
			}
		}.start();
	}
	
	
	/* Ask for login if needed; open my music if Spotify streaming is available, else launch Spotify connect */
	private void openSpotifyConnect() {
		// Without a selected account the login flow starts, and the streaming checks below are
		// skipped.
		if (!UserAccountManager.hasSelectedAccount(MXMActionCatcherActivity.this)) {
			LoginActivity.startLogin(this, null, LoginActivity.DialogType.LOG_IN, 0, "spotify_connect");
			return;
		}
		
		/* Bypass onboarding if user has spotify and its streaming is supported (just launch playlists) */
		boolean isAppAvailable = SpotifyHelper3.isSpotifyAvailable(this, ServiceType.SPOTIFY);
		// Service id 1 is the same id used by openPlaylist, onActivityResult and onDestroy.
		boolean isStreamSupported = StreamingManager.getInstance().isServiceSupported(1, this);
		if(isAppAvailable && isStreamSupported){ 
			Bundle extras = new Bundle();
			extras.putInt("MXMActionCatcherActivity.EXTRA_MYMUSIC_SELECTED_TAB", 0);
			openMyMusic(extras);
		} else {
			// Started for a result: onActivityResult handles SPOTIFY_CODE and picks the selected
			// tab from the result code.
			SpotifyConnectActivity.start(MXMActionCatcherActivity.this, SPOTIFY_CODE);
		}
	}
	
	
	private void openNotificationListenerSettings() {
		// When no floating permission is needed the main activity opens directly; otherwise the
		// permission screen opens, tagged with the deeplink entry point.
		boolean needsPermission = FloatingPermissionActivity.needsPermission(this);
		
		if (!needsPermission) {
			openMyMusic((Bundle)null);
		} else {
			startActivityAndFinish(FloatingPermissionActivity.createIntent(this, FloatingPermissionService.Entrypoint.DEEPLINK));
			// This line runs after startActivityAndFinish because finish() only schedules the end
			// of the activity, so the code after it still executes.
			FloatingPermissionService.trackEntrypointShown(this, FloatingPermissionService.Entrypoint.DEEPLINK);
		}
	}

	/* Open identified tracks (login required) */
	private void openIdentified() {
		// Without an account, openMainOrLogin takes the login path, so the identified view is not
		// reached in this call.
		if (!UserAccountManager.hasSelectedAccount(this)) {
			openMainOrLogin();
			return;
		}
		
		startActivityAndFinish(ProfileGamificationActivity.createMusicIdIntent(this));
	}


	/* Open favorites (login required) */
	private void openFavorites() {
		if (!UserAccountManager.hasSelectedAccount(this)) {
			openMainOrLogin();
			return;
		}
		
		startActivityAndFinish(ProfileGamificationActivity.createFavoritesIntent(this));
	}
	
	
	/* Open a Spotify playlist once the streaming service is ready */
	private void openPlaylist(final String user, final String playlistId) {
		// Same login gate as openSpotifyConnect, using the same login source tag.
		if (!UserAccountManager.hasSelectedAccount(this)) {
			LoginActivity.startLogin(this, null, LoginActivity.DialogType.LOG_IN, 0, "spotify_connect");
			return;
		}
		
		/* Without streaming support, go through Spotify connect */
		boolean isStreamSupported = StreamingManager.getInstance().isServiceSupported(1, this);
		if (!isStreamSupported) {
			openSpotifyConnect();
			return;
		}

		// The listener is stored in playlistListener before any callback can run, so onDestroy can
		// remove it if login never completes.
		StreamingManager.getInstance().addListener(1, playlistListener = new StreamingControlListener() {
			
			@Override
			public void onLoggedIn() {
				// Removing itself first means the playlist fetch runs once even if login is
				// reported again.
				StreamingManager.getInstance().removeListener(1, this);
				
				/* Construct spotify playlist uri */
				String uri = SpotifyHelper3.buildPlaylistUri(user, playlistId);
				
				/* Fetch streaming playlist */
				StreamingManager.getInstance().fetchPlaylist(1, uri, new ResultCallback() {
					@Override
					public void onSuccess(Object playlist) {
						// The callback delivers an untyped object, which is cast to
						// StreamingPlaylist here.
						openStreamingPlaylist((StreamingPlaylist)playlist);
					}
					
					public void openStreamingPlaylist(StreamingPlaylist playlist) {
						// AlbumDetailActivity receives the playlist object and its name under the
						// streaming keys.
						Intent intent = new Intent(MXMActionCatcherActivity.this, AlbumDetailActivity.class);
						intent.putExtra("playlist", "streaming");
						intent.putExtra("playlist_string", playlist.getName());
						intent.putExtra("streaming_param", playlist);
						startActivityAndFinish(intent);
					}
					
					@Override
					public void onError(int errorLevel, String errorMsg) {
						// A failed playlist fetch just closes the catcher.
						finish();
					}
				});
			}
			
			@Override
			public void onLoggedOut() {
			}
			
			@Override
			public void onLoginFailed() {
			}
		});
	}
	
	

	
	/* Open the community dashboard for the given action */
	private void openDashboard(CrowdMenuHelper.CrowdActionType type) {
		// A null type returns without launching anything.
		if (type == null) return;
		startActivityAndFinish(CommunityActivity.createIntent(this, type, CommunityActivity.CommunitySource.DEEPLINK));
	}
	

	/* Start gamification activity */
	private void openProfile() {
		startActivityAndFinish(ProfileGamificationActivity.createGamificationIntent(this));
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result of the connect screen started by openSpotifyConnect: RESULT_OK selects tab 0,
		// anything else selects -1, and the main activity opens in both cases.
		if (requestCode == SPOTIFY_CODE) {
			Bundle extras = new Bundle();
			extras.putInt("MXMActionCatcherActivity.EXTRA_MYMUSIC_SELECTED_TAB", resultCode == RESULT_OK ? 0 : -1);
			openMyMusic(extras);
			finish();
		}
		
		// A non-OK result just closes the catcher. An OK result opens the main activity on tab 0
		// when streaming is supported, and on -1 otherwise.
		if (requestCode == ASSISTANT_CODE) {
			if (resultCode != RESULT_OK) {
				finish();
			} else {
				Bundle extras = new Bundle();
				extras.putInt("MXMActionCatcherActivity.EXTRA_MYMUSIC_SELECTED_TAB", StreamingManager.getInstance().isServiceSupported(1, this) ? 0 : -1);
				openMyMusic(extras);
			}
		}
		
		
	}
	
	
	/**
	 * Normalizes legacy url formats into new mxm:// formats 
	 * Formats: 
	 *  - mxm:match:%s:%s:%s (track/artist/album) (legacy)
	 *  - mxm:search:%s		(by track/author) (legacy)
	 *  - mxm://path:with:colons[?query]	(colons in the path become slashes)
	 */
	private String normalizeDeeplink(String url) {
		// The (?:|//) group accepts the legacy form both with and without the two slashes, so both
		// styles reach the same rewrite.
		Pattern pogPattern = Pattern.compile("^mxm:(?:|//)match:([^:]+):([^:]+):(.*?)$");
		Pattern osPattern = Pattern.compile("^mxm:(?:|//)search:(.*?)$");
		// Splits at the first '?', so colons in the query are kept and only those in the path are
		// rewritten.
		Pattern defaultPattern = Pattern.compile("^mxm://([^\\?]+)\\?(.*?)$");
		
		Matcher m1 = pogPattern.matcher(url);
		Matcher m2 = osPattern.matcher(url);
		
		// Groups run track, artist, album, so match:hello:world:live becomes
		// match/?q_track=hello&q_artist=world&q_album=live. The first two groups cannot contain a
		// colon, and the album takes everything left.
		if (m1.find()) {
			// match:hello:world:instrumental
			return schemeUrlPrefix+"match/?q_track="+m1.group(1)+"&q_artist="+m1.group(2)+"&q_album="+m1.group(3);
		} else if (m2.find()) {
			// search:metallica%20one
			return schemeUrlPrefix+"search/?q="+m2.group(1);
		} else if (url.startsWith(schemeUrlPrefix)) {
			
			/* Keep the query and turn ":" in the path into "/" */
			Matcher m3 = defaultPattern.matcher(url);
			// Example: view:profile?ref=a:b becomes view/profile?ref=a:b.
			if (m3.find()) {
				return schemeUrlPrefix+m3.group(1).replaceAll(":", "/")+"?"+m3.group(2);
			} else {
				// With no query, every colon after the prefix becomes a slash, so view:favorites
				// becomes view/favorites.
				return schemeUrlPrefix+url.substring(schemeUrlPrefix.length()).replaceAll(":", "/");
			}
		} 
		// Urls with any other scheme, such as the public http lyrics links, pass through unchanged
		// to routeUrl's web patterns.
		return url;
	}
	
	
	private void showProgressDialog(int titleRes, int msgRes) {
		// Creates a new indeterminate dialog and stores it in progressDialog; a touch outside the
		// dialog cancels it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(titleRes));
		progressDialog.setMessage(getString(msgRes));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.show();
	}
	
	
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Clearing the field makes a second call only find null and skip the dismiss.
		progressDialog = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		// === Normalize url === //
		String tempUrl = null;
		
		try {
			// A launch without data has a null Uri, so toString throws NullPointerException. That
			// path opens the main activity before resultReceiver is registered, which is why
			// onDestroy unregisters only when data is present.
			tempUrl = getIntent().getData().toString();
		} 
		catch (NullPointerException e) {
			AppLogger.errorWithThrowable(TAG, "NullPointerException", e);
			// No data: just start the app
			super.onCreate(savedInstanceState);
			openMyMusic((Bundle)null);
			return;
		}
		
		final String url = normalizeDeeplink(tempUrl);
		
		// === Check if captcha. Determines activity theme === //
		boolean isCaptcha = captchaPattern.matcher(url).find();
		
		// setTheme has to come before super.onCreate to take effect. Captcha links keep the
		// default theme, and every other link gets the translucent one, so only the progress
		// dialog shows.
		if (!isCaptcha) {
			setTheme(R.style.MXM_Theme_Translucent);
		}

		super.onCreate(savedInstanceState);
		
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		// Registered before routing, so a result broadcast that arrives while a route is still
		// working finishes this activity.
		registerReceiver(resultReceiver, new IntentFilter(INTENT_ACTION_RESULT));
		
		// Must run before routeUrl, because the match and lyrics branches parse start_time with
		// this shared format.
		isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		AnalyticsHelper.sendUserProperties(this, InappHelper.isBillingAvailable());
		AnalyticsHelper.handlePushIntent(getIntent());
		AnalyticsHelper.trackEvent("view.external.urlcatcher");
		// Captcha links are tracked but skip the url catcher log event.
		if (!isCaptcha) {
			AnalyticsHelper.logUrlCatcherEvent(this,  "i:view.external.urlcatcher");
		}
		
		// === Show progress dialog overlay (custom captcha/normal) === //
		if (isCaptcha) {
			showProgressDialog(R.string.dialog_verify_captcha_title, R.string.dialog_verify_captcha_message);
		} else {
			showProgressDialog(R.string.dialog_deeplink_loading_title, R.string.dialog_deeplink_loading_msg);
		}
		
		
		// === Route url === //
		routeUrl(url);
	}
	

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity.
		dismissProgressDialog();
		// Detaches the playlist listener when openPlaylist's login never completed; after a
		// completed login the listener has already removed itself.
		if (playlistListener != null) StreamingManager.getInstance().removeListener(1, playlistListener);
		// Mirrors onCreate, which registers the receiver only when the intent has data.
		if (getIntent().getData() != null) unregisterReceiver(resultReceiver);
		super.onDestroy();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pending analytics events are flushed each time the catcher leaves the screen.
		AnalyticsHelper.flushEvents(this);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	

	/**
	 * Put on every intent launched by startActivityAndFinish, and on the scrobbler service and
	 * broadcast intents, so receivers can tell that the launch came from a deeplink.
	 */
	private static final String EXTRA_FROM_DEEPLINKING = "MXMActionCatcherActivity.EXTRA_FROM_DEEPLINKING";
	/**
	 * Action of the intent that startScrobbleMatch sends to ScrobblerService.
	 */
	private static final String INTENT_ACTION_URL_CATCHER = "MXMActionCatcherActivity.ACTION_DEEPLINK";
	/**
	 * Broadcast action that resultReceiver listens for in order to close this activity.
	 */
	private static final String INTENT_ACTION_RESULT = "MXMActionCatcherActivity.RESULT_DEEPLINK";

	/**
	 * Request codes compared in onActivityResult.
	 */
	private static final int SPOTIFY_CODE = 207;
	private static final int ASSISTANT_CODE = 206;
	private static final String TAG = "MXMActionCatcherActivity";
	
	/* Launches the given activity flagged as coming from a deeplink, then finishes */
	private void startActivityAndFinish(Intent i) {
		// A null intent, for example from a factory that built none, only finishes the activity.
		if (i == null) {
			finish();
			return;
		}
		i.putExtra(EXTRA_FROM_DEEPLINKING, true);
		startActivity(i);
		// Finishing right after the launch keeps the catcher out of the back stack once a
		// destination is open.
		finish();
	}

	
	/* Parse seconds into milliseconds. Returns -1 on error */
	private static long parseSecondsToMillis(String value) {
		try {
			// Seconds may be fractional: 12.5 gives 12500 ms and 90 gives 90000, while text that
			// is not a number gives -1. Callers pass only non-empty values.
			return (long) (Float.parseFloat(value) * 1000);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/* Parse iso 8601 date (i.e. 2014-11-05T21:15:48.339Z). Returns timestamp, or -1 on error */
	public long parseIsoDate(String dateStr) {
		try {
			// Parses with the shared UTC format set in onCreate, so the result is epoch millis for
			// a UTC time; a string that does not fit the pattern gives -1.
			return isoDateFormat.parse(dateStr).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/* Main routing for urls */
	private void routeUrl(final String url) {
		
		// Patterns are tried in a fixed order and the first that finds a match returns. The order
		// matters where patterns overlap, as the notes on the lyrics-edit and artist branches
		// show.
		Matcher m;

		// MATCH -------------------------------
		m = matchPattern.matcher(url);
		// The match query is parsed from the url before URL decoding, unlike every later branch,
		// so parseQueryMap receives its values still encoded.
		if (m.find()) {

			// scrobble and open player
			HashMap<String, String> params = UrlUtils.parseQueryMap(m.group(1));
			
			// duration and resume position params
			long duration = params.containsKey("duration") && !TextUtils.isEmpty(params.get("duration")) ? parseSecondsToMillis(params.get("duration")) : -1;
			// Each value is -1 when it is missing, empty or unparsable; for example duration=240
			// and position=30.5 give 240000 and 30500 ms.
			long position = params.containsKey("position") && !TextUtils.isEmpty(params.get("position")) ? parseSecondsToMillis(params.get("position")) : -1;
			long startTime = params.containsKey("start_time") && !TextUtils.isEmpty(params.get("start_time")) ? parseIsoDate(params.get("start_time")) : -1;
			
			
			// Query keys that are missing pass through as null.
			startScrobbleMatch(params.get("q_track"), params.get("q_artist"), params.get("q_album"), duration, position, startTime);
			return;
		} 
		
		
		String decodedUrl = null;
		try {
			// Decoding turns %20 and + into spaces before matching, so search/metallica%20one
			// becomes search/metallica one.
			decodedUrl = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			AppLogger.errorWithThrowable(TAG, "UnsupportedEncodingException", e);
			// Just start the app
			startActivityAndFinish(new Intent(this, MxmApplication.getDefaultActivityClass()));
			return;
		} catch (IllegalArgumentException e) {
			AppLogger.errorWithThrowable(TAG, "IllegalArgumentException", e);
			// A malformed escape sequence makes URLDecoder throw IllegalArgumentException, and
			// routing then continues on the undecoded url.
			decodedUrl = url;
		}

		// REEDEM CODE ------------------------------
		m = micPattern.matcher(decodedUrl);
		if (m.find()) {
			// Perform code redeem and go to my music
			redeemCode(m.group(1));
			return;
		} 
		
		// EDIT LYRICS ------------------------------
		m = lyricsEditPattern.matcher(decodedUrl);
		// Checked before lyricsPattern, which would also accept lyrics/ID/edit by taking edit as
		// its trailing group and would open the player instead.
		if (m.find()) {
			final long trackId = Long.valueOf(m.group(1));
			new Thread() {
				@Override
				public void run() {
					// Only the track id is known, so the entry is built with -1 and null fields.
					TrackEntry entry = new TrackEntry(-1, -1, -1,
							null, null, null,
							null, null, -1, 
							null, null);
					
					ModelTrack model = TrackService.getModelTrack(MXMActionCatcherActivity.this, trackId, -1, entry, false, false, "default", new MXMTurkey(RequestPriority.FOREGROUND));
					
					if (model == null) {
						AppLogger.warn(TAG, "Unable to fetch track/lyrics (model is null)!");
						finish();
						return;
					} else {
						// finish() only marks the activity to end, so the editLyrics call that
						// follows still runs with this activity as its context.
						finish();
						CrowdMenuHelper.editLyrics(MXMActionCatcherActivity.this, model, CrowdLyricsActivity.LyricsEventType.NOTIFICATION_CENTER, false);
					}
				}
			}.start();
			return;
		} 
		
		// LYRICS -------------------------------
		m = lyricsPattern.matcher(decodedUrl);
		if (m.find()) {
			// Group 2 holds everything after the id and the optional slash, such as
			// _blank?position=0 in the documented example. That position parses to 0 ms, which
			// startPlayerWithTrack then drops because it forwards only positive positions.
			HashMap<String, String> params = UrlUtils.parseQueryMap(m.group(2));
			
			// duration and resume position params
			long duration = -1;
			long position = -1;
			long startTime = -1;
			if (params.containsKey("duration") && !TextUtils.isEmpty(params.get("duration"))) {
				duration = parseSecondsToMillis(params.get("duration"));
			}
			if (params.containsKey("position") && !TextUtils.isEmpty(params.get("position"))) {
				position = parseSecondsToMillis(params.get("position"));
			}
			if (params.containsKey("start_time") && !TextUtils.isEmpty(params.get("start_time"))) {
				startTime = parseIsoDate(params.get("start_time"));
			}
			
			// Links marked as app-indexing autocompletions get extra analytics events; the source
			// value must match exactly.
			if (params.containsKey("source_local") && params.get("source_local").equals("MXM_ANDROID_APP_APPINDEXING")) {
				AppLogger.info(TAG, "AnalyticsHelper -> lyrics_autocomplete");
				AnalyticsHelper.trackEvent("view.external.urlcatcher.lyrics.autocomplete");
				AnalyticsHelper.logUrlCatcherEvent(this, "i:view.external.urlcatcher.lyrics.autocomplete");
			}
			
			AppIndexHelper.logReferrer(this, "lyrics_view");
			
			// Use the track passed along with the intent, else fetch it by id
			MXMCoreTrack track = (MXMCoreTrack) getIntent().getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT");
			// A track parcel already present in the launching intent skips the network fetch.
			if (track != null) {
				startPlayerWithTrack(track, duration, position, startTime);
			} else {
				fetchTrackAndPlay(Long.valueOf(m.group(1)).longValue(), duration, position, startTime);
			}
			return;
		}
		
		// SEARCH -------------------------------
		m = searchPattern.matcher(decodedUrl);
		if (m.find()) {
			// Every parameter value is appended in order with a space, and the result is trimmed,
			// so q_artist=A and q_track=B search for "A B".
			ArrayList<UrlUtils.QueryParam> params = UrlUtils.parseQueryParams(m.group(1));
			StringBuilder searchQuery = new StringBuilder();
			
			// artist + track or a single string
			for (UrlUtils.QueryParam param : params) {
				searchQuery.append(param.getValue() + " ");
			}
			
			// Build query from params and search
			startSearch(searchQuery.toString().trim());
			return;
		}
		
		// ARTIST PAGE -----------------------------------------
		m = artistPattern.matcher(decodedUrl);
		// Checked before artistQueryPattern. An id link puts the id in group 1, while a link whose
		// path starts with '?' cannot satisfy [^?]+ and falls through to the query branch.
		if (m.find()) {
			
			// Group 1 is everything up to the first '?', so parseLong needs it to be a plain
			// number.
			long artistId = Long.parseLong(m.group(1));
			
			if (m.groupCount() > 1 ) {
				// Group 2 is the trailing part, possibly empty, and is read only for the
				// autocomplete marker.
				HashMap<String, String> params = UrlUtils.parseQueryMap(m.group(2));
				if (params.containsKey("source_local") && params.get("source_local").equals("MXM_ANDROID_APP_APPINDEXING")) {
					AppLogger.info(TAG, "AnalyticsHelper -> artist_autocomplete");
					AnalyticsHelper.trackEvent("view.external.urlcatcher.artist.autocomplete");
					AnalyticsHelper.logUrlCatcherEvent(this, "i:view.external.urlcatcher.artist.autocomplete");
				}
			}
			
			AppIndexHelper.logReferrer(this, "artist_view");
			openArtistPage(artistId);
			return;
		}
		
		// ARTIST QUERY -------------------------------
		// parse parameters of the actual query
		m = artistQueryPattern.matcher(decodedUrl);
		// This branch takes any artist link the id pattern rejected. For example
		// ?q_artist=metallica&q_track=enter sandman, already decoded, leads to a track match and
		// then to the artist page.
		if (m.find()) {
			HashMap<String, String> params = UrlUtils.parseQueryMap(m.group(1));
			openTrackArtist(params.get("q_artist"), params.get("q_track"));
			return;
		}
		
		
		// ALBUM PAGE ----------------------------------------
		m = albumPattern.matcher(decodedUrl);
		if (m.find()) {
			// The album id is everything after album/ up to the first '?'.
			long albumId = Long.parseLong(m.group(1));
			AppIndexHelper.logReferrer(this, "album_view");
			openAlbumPage(albumId);
			return;
		}
		
		// CAPTCHA -----------------
		m = captchaPattern.matcher(decodedUrl);
		// Captcha answers are matched here against the decoded url, while onCreate chose the theme
		// from the undecoded one.
		if (m.find()) {
			// The whole decoded url is posted, and this branch does not finish the activity
			// itself.
			CaptchaUtils.sendCaptchaPost(this, decodedUrl, new com.landalor.android.model.MXMTurkey(RequestPriority.FOREGROUND));
			return;
		}
		
		// NOW PLAYING PAGE -----------------------------------------
		m = nowPlayingPattern.matcher(decodedUrl);
		if (m.find()) {
			openNowPlaying();
			return;
		}
		
		// IN-APP STORE  -----------------------------------------
		m = inAppPattern.matcher(decodedUrl);
		if (m.find()) {
			openMarket();
			return;
		}
		
		
		// MUSIC ID  -----------------------------------------
		m = musicIdPattern.matcher(decodedUrl);
		if (m.find()) {
			openMusicId();
			return;
		}
		
		
		// SIGN IN PAGE -----------------------------------------
		m = signinPattern.matcher(decodedUrl);
		if (m.find()) {
			// Logs the activation event, then follows the same account check as the home path.
			AnalyticsHelper.logEvent("signup_activation");
			openMainOrLogin();
			return;
		}
		
		
		// HOME PAGE -----------------------------------------
		m = homePattern.matcher(decodedUrl);
		if (m.find()) {
			openMyMusic((Bundle)null);
			return;
		}
		
		// SPOTIFY CONNECT WINDOW ----------------------------
		m = spotifyConnectPattern.matcher(decodedUrl);
		if (m.find()) {
			openSpotifyConnect();
			return;
		}
		
		
		// ENABLE NOTIFICATION LISTENER SETTINGS ----------------------------
		m = notificationListenerPattern.matcher(decodedUrl);
		if (m.find()) {
			openNotificationListenerSettings();
			return;
		}
		
		
		// TIMELINE -----------------------------------------
		m = identifiedPattern.matcher(decodedUrl);
		if (m.find()) {
			openIdentified();
			return;
		}
				
		
		// FAVORITES -----------------------------------------
		m = favoritesPattern.matcher(decodedUrl);
		if (m.find()) {
			openFavorites();
			return;
		}
		
		
		// 3PP PLAYLISTS -----------------------------------------
		m = spotifyPlaylistPattern.matcher(decodedUrl);
		// Group 1 is the user, anything without a colon, and group 2 is the playlist id made of
		// word characters; the source value must close the url exactly.
		if (m.find()) {
			openPlaylist(m.group(1), m.group(2));
			return;
		}
		
		
		// ADD LYRICS DASHBOARD ---------------------------------
		m = addDashboardPattern.matcher(decodedUrl);
		// The four dashboard links differ only in the action type passed to CommunityActivity.
		if (m.find())  {
			openDashboard(CrowdMenuHelper.CrowdActionType.EDIT);
			return;
		}

		// SYNC LYRICS DASHBOARD -----------------------------------------
		m = syncDashboardPattern.matcher(decodedUrl);
		if (m.find()) {
			openDashboard(CrowdMenuHelper.CrowdActionType.SYNC);
			return;
		}
		
		
		// TRANSLATE LYRICS DASHBOARD ---------------------------------
		m = translateDashboardPattern.matcher(decodedUrl);
		if (m.find()) {
			openDashboard(CrowdMenuHelper.CrowdActionType.TRANSLATE);
			return;
		}
		
		
		// REVIEW LYRICS DASHBOARD ---------------------------------
		m = reviewDashboardPattern.matcher(decodedUrl);
		if (m.find()) {
			openDashboard(CrowdMenuHelper.CrowdActionType.REVIEW);
			return;
		}
		
		// PROFILE -------------------------------
		m = profilePattern.matcher(decodedUrl);
		// profilePattern has no end anchor, so any url that begins with view/profile, including
		// longer paths or a query, lands here.
		if (m.find()) {
			openProfile();
			return;
		}
		
		// OPEN (Branch.io link) -------------------------
		// the real deeplink is in the "$android_url" referring param
		m = openPattern.matcher(decodedUrl);
		if (m.find()) {
			// The original intent data is handed to Branch. Its callback reads the real target
			// from $android_url and feeds it back into routeUrl, which restarts the whole pattern
			// chain; an error or a missing key opens the main activity instead.
			Branch.getInstance().initSession(new Branch.BranchReferralInitListener(){

				@Override
				public void onInitFinished(JSONObject referringParams, BranchError error) {
					try {
						if (error == null){
							String deeplink = referringParams.getString("$android_url");
							AppLogger.error(TAG, "Branch.io link = "+deeplink);
							// The target is routed as received, without going through
							// normalizeDeeplink.
							routeUrl(deeplink);
							return;
						}
						AppLogger.error(TAG, error.getMessage());
					}catch (Exception e) {
						e.printStackTrace();
					}
					// Reached only after an error result or an exception.
					openMyMusic((Bundle)null);
				}}, getIntent().getData(), this);
			
			return;
		}
		
		// Short track urls
		ArrayList<Pattern> legacyPatterns = new ArrayList<Pattern>();
		legacyPatterns.add(lyricsSubdomainTrackPattern);
		legacyPatterns.add(lyrCxTrackPattern);
		legacyPatterns.add(mxmtTrackPattern);
		
		boolean found = false;
		// On break, m still belongs to the pattern that matched, which is what allows group 1 to
		// be read after the loop.
		for (Pattern legacyPattern : legacyPatterns) {
			m = legacyPattern.matcher(decodedUrl);
			if (m.find()) {
				found = true;
				break;
			}
		}
		
		if (found) {
			long trackId = Long.parseLong(m.group(1));
			AppIndexHelper.logReferrer(this, "lyrics_view");
			// Short links carry no timing, so duration, position and start time are all -1.
			fetchTrackAndPlay(trackId, -1, -1, -1);
			return;
		} 
		
		// Artist short url
		m = mxmtArtistPattern.matcher(decodedUrl);
		if (m.find()) {
			// Open artist page
			long artistId = Long.parseLong(m.group(1));
			AppIndexHelper.logReferrer(this, "artist_view");
			// Same handling as the artist id branch above, reached from the short link form.
			openArtistPage(artistId);
			return;
		}
		
		// Album short url
		m = mxmtAlbumPattern.matcher(decodedUrl);
		if (m.find()) {
			long albumId = Long.parseLong(m.group(1));
			AppIndexHelper.logReferrer(this, "album_view");
			// Same handling as the album id branch above, reached from the short link form.
			openAlbumPage(albumId);
			return;
		}
		
		
		// PUBLIC LYRICS PATTERNS -----------------
		legacyPatterns = new ArrayList<Pattern>();
		// Each public lyrics pattern captures the two path segments after the language prefix,
		// such as artist/track-name, and has no end anchor, so any trailing segments are ignored.
		legacyPatterns.add(englishLyricsUrlPattern);
		legacyPatterns.add(spanishLyricsUrlPattern);
		legacyPatterns.add(italianLyricsUrlPattern);
		legacyPatterns.add(frenchLyricsUrlPattern);
		legacyPatterns.add(japaneseLyricsUrlPattern);
		legacyPatterns.add(germanLyricsUrlPattern);
		legacyPatterns.add(portugueseLyricsUrlPattern);
		legacyPatterns.add(brazilianLyricsUrlPattern);
		legacyPatterns.add(koreanLyricsUrlPattern);
		
		// An exception while opening is logged and the loop moves on to the next pattern; if none
		// of them opens, routing falls through to the main activity.
		for (Pattern legacyPattern : legacyPatterns) {
			m = legacyPattern.matcher(decodedUrl);
			if (m.find()) {
				/* Open the track by its vanity url */
				try {
					String vanityUrl = m.group(1);
					AppIndexHelper.logReferrer(this, "lyrics_view");
					openTrackByVanityUrl(vanityUrl);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		
		// DEFAULT TO MY MUSIC TAB ----------------------------------------
		openMyMusic((Bundle)null); // no params
		return;
	}


	/* Fetch the model track, notify the scrobbler and open the player */
	private void fetchTrackAndPlay(final long trackId, final long duration, final long position, final long startTimeMillis) {
		// The track lookup runs on a plain thread. The entry passed to getModelTrack carries the
		// link's duration and -1 or null everywhere else.
		new Thread() {
			@Override
			public void run() {
				TrackEntry entry = new TrackEntry(-1, -1, -1,
						null, null, null,
						null, null, duration, 
						null, null);
				
				ModelTrack mt = TrackService.getModelTrack(MXMActionCatcherActivity.this, trackId, -1, entry, false, false, "default", new com.landalor.android.model.MXMTurkey(RequestPriority.FOREGROUND));
				
				// A failed lookup closes the catcher and does not send the scrobbler broadcast.
				if (mt == null) {
					AppLogger.warn(TAG, "Unable to fetch track/lyrics (model is null)!");
					finish();
					return;
				} else {
					// Notify the scrobbler that the track is playing
					Intent serviceIntent = new Intent("external_scrobbler_event");
					serviceIntent.putExtra(MXMActionCatcherActivity.EXTRA_FROM_DEEPLINKING, true);
					serviceIntent.putExtra("external_scrobbler_event_is_playing", true);
					serviceIntent.putExtra("external_scrobbler_event_position", position);
					serviceIntent.putExtra("external_scrobbler_event_timestamp", startTimeMillis);
					// setPackage limits the scrobbler broadcast to this app's own receivers;
					// position and timestamp are sent even when they are -1.
					serviceIntent.setPackage(getPackageName());
					sendBroadcast(serviceIntent);
					
					// The core track from initFields is what the player receives, along with the
					// same timing values.
					MXMActionCatcherActivity.this.startPlayerWithTrack(mt.initFields(), duration, position, startTimeMillis);	
				}
			}
		}.start();
	}
	
}
