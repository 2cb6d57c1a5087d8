/*
 * Records the tracks and artists a screen shows with the Google App Indexing API, and ends those
 * views when the screen stops. It also logs where an incoming launch was referred from. Calls must
 * come in this order: onCreate builds the client and lists, onStart connects, viewArtistStart and
 * viewSongStart record content while it is shown, and onStop ends every recorded view before
 * disconnecting. release drops all state. Both view lists share one lock, so recording and ending
 * views never touch a list at the same time. Each indexed item needs an android-app deep link
 * built from its id and a web share URL, and items without a share URL are never recorded.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.appindexing.AndroidAppUri;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.AppIndexApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;

import java.util.ArrayList;
import java.util.HashMap;

public class AppIndexHelper {

    //region Member Variables
    private GoogleApiClient appIndexClient;
    /**
     * Items whose view has started and not yet ended. The lists are null before onCreate, when the
     * feature is inactive, or after release, and in those cases the tryAdd methods return false.
     */
    private ArrayList<MXMCoreTrack> viewedTracks;
    private ArrayList<MXMCoreArtist> viewedArtists;

    /**
     * Looked up by track id in viewSongStart and passed to view() as the extra links argument; an
     * absent id gives null.
     */
    private HashMap<Long, ArrayList<AppIndexApi.AppIndexingLink>> linksByTrackId;

    /**
     * Monitor held by tryAddTrack, tryAddArtist and viewEnd around every access to the two view
     * lists.
     */
    private Object lock = new Object();
    //endregion

    public void onCreate(Activity activity) {
        // When the feature is inactive nothing is created, so the client and lists stay null and
        // later calls either return early or skip their work on the null checks.
        if (!AppLauncher.isLyrifyActive()) return;
        AppLogger.info("AppIndexUtils", "AppIndex onCreate");
        // Built on the application context, so the client does not keep a reference to the
        // activity.
        appIndexClient = new GoogleApiClient.Builder(activity.getApplicationContext()).addApi(AppIndex.APP_INDEX_API).build();
        viewedTracks = new ArrayList<MXMCoreTrack>();
        viewedArtists = new ArrayList<MXMCoreArtist>();
        linksByTrackId = new HashMap<Long, ArrayList<AppIndexApi.AppIndexingLink>>();
    }

    public void onStart(Activity activity) {
        AppLogger.info("AppIndexUtils", "AppIndex onStart");
        // The null check covers the case where onCreate returned early or release already ran.
        if (null != appIndexClient) appIndexClient.connect();
    }

    public void onStop(Activity activity) {
        AppLogger.info("AppIndexUtils", "AppIndex onStop");
        // Views are ended before the disconnect because each viewEnd call goes through the
        // connected client.
        viewEnd(activity);
        if (null != appIndexClient) appIndexClient.disconnect();
    }

    public void release() {
        // Disconnects only a connected client, then nulls every field. After this the tryAdd
        // methods return false until onCreate runs again.
        if (appIndexClient != null && appIndexClient.isConnected()) {
            appIndexClient.disconnect();
        }
        appIndexClient = null;

        if (viewedTracks != null) {
            viewedTracks.clear();
        }
        viewedTracks = null;

        if (viewedArtists != null) {
            viewedArtists.clear();
        }
        viewedArtists = null;

        if (linksByTrackId != null) {
            linksByTrackId.clear();
        }
        linksByTrackId = null;
    }

    //region Add objects to App Index
    private boolean tryAddTrack(Activity activity, MXMCoreTrack track) {
        // Rejects null items, unsuccessful ones and ones with no share URL before the lock is
        // taken. contains() uses the track's equals, so a track already recorded returns false and
        // its view is not sent twice before viewEnd.
        if (track == null || !track.getStatusCode().isSuccess() || getTrackWebUrl(track) == null)
            return false;

        synchronized (lock) {
            if (viewedTracks != null && !viewedTracks.contains(track)) {
                viewedTracks.add(track);
                return true;
            }

            return false;
        }
    }

    /**
     * Same rule as tryAddTrack applied to artists: null, unsuccessful or URL-less artists and
     * artists already recorded give false.
     */
    private boolean tryAddArtist(Activity activity, MXMCoreArtist artist) {
        if (artist == null || !artist.getStatus().isSuccess() || getArtistWebUrl(artist) == null)
            return false;

        synchronized (lock) {
            if (viewedArtists != null && !viewedArtists.contains(artist)) {
                viewedArtists.add(artist);
                return true;
            }

            return false;
        }
    }
    //endregion

    //region Generate entries
    public void viewArtistStart(Activity activity, MXMCoreArtist artist) {
        if (!AppLauncher.isLyrifyActive()) return;

        // Only the first start for an artist since the last viewEnd reaches the API; repeated
        // starts do nothing.
        boolean insertView = tryAddArtist(activity, artist);

        if (insertView) {
            HashMap<String, String> referral = new HashMap<String, String>();
            referral.put("source_local", "MXM_ANDROID_APP_APPINDEXING");

            AppLogger.info("AppIndexUtils", "AppIndex viewArtistStart");
            AppLogger.info("AppIndexUtils", "AppIndex getArtistAppUrl -> " + getArtistAppUrl(artist, "appindexing", referral).toString());
            AppLogger.info("AppIndexUtils", "AppIndex getArtistTitle -> " + getArtistTitle(artist));
            AppLogger.info("AppIndexUtils", "AppIndex getArtistWebUrl -> " + getArtistWebUrl(artist).toString());
            AppLogger.info("AppIndexUtils", "AppIndexApi.view -> " + artist.getName());

            // view() receives the app URI, title and web URL; artists pass null links. The result
            // callback only logs the returned status.
            if (appIndexClient != null) {
                PendingResult appIndexResult = (PendingResult) AppIndex.AppIndexApi.view((GoogleApiClient) (Object) appIndexClient, activity,
                        getArtistAppUrl(artist, "appindexing", referral), getArtistTitle(artist), getArtistWebUrl(artist), null);
                appIndexResult.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        AppLogger.info("AppIndexUtils", "AppIndex view appIndexResult -> " + status);
                    }
                });
            }
        }
    }

    public void viewSongStart(Activity activity, MXMCoreTrack track) {
        if (!AppLauncher.isLyrifyActive()) return;

        // As with artists, only a track not yet recorded since the last viewEnd is sent.
        boolean addView = tryAddTrack(activity, track);

        if (addView) {
            HashMap<String, String> referral = new HashMap<String, String>();
            referral.put("source_local", "MXM_ANDROID_APP_APPINDEXING");

            AppLogger.info("AppIndexUtils", "AppIndex viewSongStart");
            AppLogger.info("AppIndexUtils", "AppIndex getArtistAppUrl -> " + getTrackAppUrl(track, "appindexing", referral).toString());
            AppLogger.info("AppIndexUtils", "AppIndex getArtistTitle -> " + getTrackTitle(track));
            AppLogger.info("AppIndexUtils", "AppIndex getArtistWebUrl -> " + getTrackWebUrl(track).toString());
            AppLogger.info("AppIndexUtils", "AppIndexApi.view -> " + track.getTrackName());

            if (appIndexClient != null) {
                // The extra links come from linksByTrackId keyed by the track id, and are null
                // when no entry exists.
                PendingResult appIndexResult = (PendingResult) AppIndex.AppIndexApi.view((GoogleApiClient) (Object) appIndexClient, activity,
                        getTrackAppUrl(track, "appindexing", referral), getTrackTitle(track), getTrackWebUrl(track), linksByTrackId.get(track.getTrackId()));
                appIndexResult.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        AppLogger.info("AppIndexUtils", "AppIndex view appIndexResult -> " + status);
                    }
                });
            }
        }
    }

    /**
     * Ends every recorded view and empties both lists. The URI passed to viewEnd is rebuilt with
     * the same builder and origin used in view(), so it matches the started view.
     */
    public void viewEnd(Activity activity) {
        if(!AppLauncher.isLyrifyActive()) return;

        synchronized (lock) {
            HashMap<String, String> referral = new HashMap<String, String>();
            referral.put("source_local", "MXM_ANDROID_APP_APPINDEXING");

            AppLogger.info("AppIndexUtils", "AppIndex viewSongEnd");

            if (viewedTracks != null) {
                for (MXMCoreTrack track : viewedTracks) {
                    // Items whose status is not success get no viewEnd call, but the clear below
                    // still removes them.
                    if (track != null && track.getStatusCode().isSuccess()) {
                        AppLogger.info("AppIndexUtils", "AppIndexApi.viewEnd -> " + track.getTrackName());
                        if (appIndexClient != null)
                            AppIndex.AppIndexApi.viewEnd((GoogleApiClient) (Object) appIndexClient, activity, getTrackAppUrl(track, "appindexing", referral));
                    }
                }

                // Clearing lets the same items be recorded and viewed again after the next start.
                viewedTracks.clear();
            }

            if (viewedArtists != null) {
                for (MXMCoreArtist artist : viewedArtists) {
                    if (artist != null && artist.getStatus().isSuccess()) {
                        AppLogger.info("AppIndexUtils", "AppIndexApi.viewEnd -> " + artist.getName());
                        if (appIndexClient != null)
                            AppIndex.AppIndexApi.viewEnd((GoogleApiClient) (Object) appIndexClient, activity, getArtistAppUrl(artist, "appindexing", referral));
                    }
                }

                viewedArtists.clear();
            }
        }
    }
    //endregion

    //region Referrer methods
    private static Uri getReferrer(Activity activity) {
        // Activity.getReferrer exists from API 22 (LOLLIPOP_MR1); older versions read the intent
        // extras instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return activity.getReferrer();
        } else {
            return getReferrerFallback(activity);
        }
    }

    /**
     * Tries the EXTRA_REFERRER Uri first, then parses the EXTRA_REFERRER_NAME string. Returns null
     * when neither extra is present or the name cannot be parsed.
     */
    private static Uri getReferrerFallback(Activity activity) {
        // We can use Intent.EXTRA_REFERRER on API < 22, as long as it is set by the caller
        Intent intent = activity.getIntent();
        Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (referrer != null) return referrer;
        // Fall back to EXTRA_REFERRER_NAME
        String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        if (referrerName != null) {
            try {
                return Uri.parse(referrerName);
            } catch (ParseException e) {
                // referrerName not parsable. Ignore
            }
        }
        return null;
    }

    /**
     * Dispatches on the referrer scheme: http and https go to the browser handler, android-app
     * goes to the app handler. A null referrer or any other scheme logs nothing.
     */
    public static void logReferrer(Activity activity, String flippingSource) {
        if(!AppLauncher.isLyrifyActive()) return;

        Uri referrer = getReferrer(activity);
        if (referrer == null) return;

        if ("http".equals(referrer.getScheme()) || "https".equals(referrer.getScheme())) {
            logHttpReferrer(referrer, flippingSource);
        } else if ("android-app".equals(referrer.getScheme())) {
            logAppReferrer(referrer, flippingSource);
        }
    }

    private static void logAppReferrer(Uri referrer, String flippingSource) {
        // Only a referral from the Google Search app package sends an analytics event, with
        // category "app_index", action flippingSource and the full URI as label. Crawler referrals
        // are only logged, and other packages are ignored.
        AndroidAppUri appUri = AndroidAppUri.newAndroidAppUri(referrer);
        String packageName = appUri.getPackageName();
        if ("com.google.android.googlequicksearchbox".equals(packageName)) {
            // Referral from Google Search app (Google now)
            Uri appIndexingUri = appUri.getDeepLinkUri();
            if (appIndexingUri != null) {
                String host = appIndexingUri.getHost();
                AppLogger.info("AppIndexUtils", "[REFERRER APP] host: " + host + " | uri: " + appUri);
            }

            AnalyticsHelper.sendEvent("app_index", flippingSource, appUri.toString(), null);
        } else if ("com.google.appcrawler".equals(packageName)) {
            // Crawler referrals are only logged
            AppLogger.info("AppIndexUtils", "Referrer from GOOGLE CRAWLER -> IGNORED");
        }
    }

    /**
     * Every browser referral is logged with its host and sent as an "app_index" event.
     */
    private static void logHttpReferrer(Uri referrer, String flippingSource) {
        AppLogger.info("AppIndexUtils", "[REFERRER BROWSER] host: " + referrer.getHost() + " | uri: " + referrer);
        AnalyticsHelper.sendEvent("app_index", flippingSource, referrer.toString(), null);
    }
    //endregion

    //region App Index - Utility Functions
    private String getArtistTitle(MXMCoreArtist artist) {
        // For example, an artist named "Adele" gives "Adele lyrics".
        return artist.getName() + " lyrics";
    }

    private Uri getArtistAppUrl(MXMCoreArtist artist, String origin, HashMap<String, String> referral) {
        // The query string is origin followed by any extra params from getExtraParams(null),
        // joined with "&" only when that string is non-empty.
        String referralStr = AdsEmptyResponse.getExtraParams(null);
        if (!TextUtils.isEmpty(referralStr)) {
            referralStr = "&" + referralStr;
        }

        Uri uri = Uri.parse("android-app://com.landalor.android.lyrify/" + "mxm" + "/artist" + "/" + artist.getId() + "?" + "origin=" + origin + referralStr);
        return uri;
    }

    private Uri getArtistWebUrl(MXMCoreArtist artist) {
        String artistUrl = artist.getShareUrl();
        // An empty share URL gives null, which keeps the artist from being recorded.
        if (TextUtils.isEmpty(artistUrl)) return null;
        return Uri.parse(artistUrl);
    }

    private String getTrackTitle(MXMCoreTrack track) {
        // For example, artist "Adele" and track "Hello" give "Adele - Hello lyrics".
        return track.getArtistName() + " - " + track.getTrackName() + " lyrics";
    }

    private Uri getTrackAppUrl(MXMCoreTrack track, String origin, HashMap<String, String> referral) {
        String referralStr = AdsEmptyResponse.getExtraParams(null);
        if (!TextUtils.isEmpty(referralStr)) {
            referralStr = "&" + referralStr;
        }

        Uri uri = Uri.parse("android-app://com.landalor.android.lyrify/" + "mxm" + "/" + "lyrics" + "/" + track.getTrackId() + "?" + "origin=" + origin + referralStr);
        return uri;
    }

    private Uri getTrackWebUrl(MXMCoreTrack track) {
        String artistUrl = track.getTrackShareUrl();
        // An empty share URL gives null, which makes tryAddTrack reject the track.
        if (TextUtils.isEmpty(artistUrl)) return null;
        return Uri.parse(artistUrl);
    }
    //endregion
}
