/*
 * Wraps a Retrofit-built Spotify Web API service. Each request first checks whether the stored
 * access token has expired. On an HTTP 401 while a token is stored, the client asks a listener to
 * refresh. Asynchronous methods run requests on one background thread and deliver results on the
 * main thread through the caller's SpotifyCallback. The methods ending in Sync block the calling
 * thread and call themselves again after a refresh request. Every request carries a bearer header
 * built from accessToken, which setAccessToken replaces. The class never fetches a token itself;
 * it only notifies its RefreshCallback.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import kaaes.spotify.webapi.android.SpotifyCallback;
import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.FeaturedPlaylists;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.PlaylistsPager;
import kaaes.spotify.webapi.android.models.SavedTrack;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.Tracks;
import kaaes.spotify.webapi.android.models.UserPrivate;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.MainThreadExecutor;
import retrofit.client.Response;

public class SpotifyApiClient {

    /**
     * Spotify Web API service
     */
    private SpotifyService spotifyService = null;

    /**
     * Authentication listener
     */
    private RefreshCallback authListener = null;

    /**
     * Makes refreshAuth run one caller at a time, so concurrent requests check expiry and notify
     * the listener in turn.
     */
    private final Object lock = new Object();

    /**
     * Read by the interceptor as each request is built, so a new value affects the next request
     * without rebuilding the service; before setAccessToken is called the header reads "Bearer
     * null".
     */
    private String accessToken;

    /**
     * Constructor
     * @param authCallback RefreshCallback
     */
    public SpotifyApiClient(RefreshCallback authCallback) {
        // The first executor runs HTTP calls one at a time on a single background thread, and
        // MainThreadExecutor runs async callbacks on the Android main thread; the synchronous
        // service methods run on the caller's thread instead.
        spotifyService = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setExecutors(Executors.newSingleThreadExecutor(), new MainThreadExecutor())
                .setEndpoint("https://api.spotify.com/v1")
                .setRequestInterceptor(new SpotifyRequestInterceptor())
                .build()
                .create(SpotifyService.class);

        // May be null; refreshAuth and handleUnauthorized both check it before calling onRefresh.
        authListener = authCallback;
    }

    private void ensureAuthorized(Context context) {
        // Never forces a refresh; the listener is notified only if SpotifyPrefs reports the token
        // as expired.
        refreshAuth(context, false);
    }

    private void refreshAuth(Context context, boolean force) {
        synchronized (lock){
            // With force false and an unexpired token nothing happens. onRefresh is called while
            // the lock is held, and the request that follows uses whatever accessToken holds once
            // it returns.
            boolean doNotify = force || SpotifyPrefs.isAccessTokenExpired(context);
            if(doNotify){
                if (authListener != null) {
                    authListener.onRefresh();
                }
            }
        }
    }

    /**
     * Set up request interceptor to supply authorization header
     */
    class SpotifyRequestInterceptor implements RequestInterceptor {
        private SpotifyRequestInterceptor() {
        }

        @Override
        public void intercept(RequestFacade request) {
            // Runs for every request, so the header always reflects the current accessToken rather
            // than the one present at construction.
            request.addHeader("Authorization", "Bearer " + accessToken);
        }
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /**
     * Checks for an unauthorized SpotifyError and requests a token refresh if we have one already
     * @param error the error to check
     * @return true if a refresh was requested, false otherwise
     */
    private boolean handleUnauthorized(Context context, SpotifyError error) {
        // getResponse is null when no HTTP response arrived, for example on a network failure, so
        // such errors return false and reach the caller.
        Response response = error.getRetrofitError().getResponse();
        if (response != null && 401 == response.getStatus()) {
            // A 401 without any stored token is passed to the caller rather than triggering a
            // refresh.
            if (SpotifyPrefs.hasAccessToken(context)) {
                if(authListener != null){
                    authListener.onRefresh();
                }
                // Returns true even when no listener is set, so callers still treat the error as
                // handled.
                return true;
            }
        }
        return false;
    }

    /**
     * Gets information about the currently logged in user
     * @param callback the callback with a {@link kaaes.spotify.webapi.android.models.UserPrivate}
     */
    public void getCurrentUser(Context context, final SpotifyCallback<UserPrivate> callback) {
        // An expired token triggers the listener before the request is queued.
        ensureAuthorized(context);
        spotifyService.getMe(new SpotifyCallback<UserPrivate>() {
            @Override
            public void success(final UserPrivate userPrivate, final Response response) {
                callback.success(userPrivate, response);
            }

            @Override
            public void failure(final SpotifyError spotifyError) {
                spotifyError.printStackTrace();
                // On a 401 with a stored token, a refresh is requested and this callback receives
                // neither success nor failure.
                if(!handleUnauthorized(context, spotifyError)) {
                    callback.failure(spotifyError);
                }
            }
        });
    }

    /**
     * Gets information about the currently logged in user
     * @return the {@link kaaes.spotify.webapi.android.models.UserPrivate}
     */
    public UserPrivate getCurrentUserSync(Context context) throws SpotifyError {
        ensureAuthorized(context);
        try{
            // Blocks the calling thread; any failure arrives as a RetrofitError.
            return spotifyService.getMe();
        }catch(RetrofitError re){
            SpotifyError error = SpotifyError.fromRetrofitError(re);
            error.printStackTrace();
            if(!handleUnauthorized(context, error)) {
                throw error;
            }
            // After a refresh request the whole method runs again, including ensureAuthorized;
            // this repeats for as long as each attempt gets a 401 while a token is stored.
            return getCurrentUserSync(context);
        }
    }


    /**
     * Gets information about a track
     * @param trackURI the spotify track
     * @param callback the callback with a {@link kaaes.spotify.webapi.android.models.Track}
     */
    public void getTrack(Context context, String trackURI, String market, final SpotifyCallback<Track> callback) {
        // A null or empty id fails through the callback at once, before the auth check or any
        // network request.
        if (TextUtils.isEmpty(trackURI)) {
            callback.failure(RetrofitError.unexpectedError(null, new RuntimeException("Invalid track id")));
            return;
        }
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();
        // market is sent only when non-empty; otherwise the options map stays empty and the
        // parameter is omitted.
        if (!TextUtils.isEmpty(market))
            options.put("market", market);
        spotifyService.getTrack(trackURI, options, new SpotifyCallback<Track>() {
            @Override
            public void success(final Track track, final Response response) {
                callback.success(track, response);
            }

            @Override
            public void failure(final SpotifyError spotifyError) {
                spotifyError.printStackTrace();
                if(!handleUnauthorized(context, spotifyError)) {
                    callback.failure(spotifyError);
                }
            }
        });
    }

    /**
     * Gets information about several tracks
     * @param trackURIs the spotify tracks
     * @param callback the callback with the {@link kaaes.spotify.webapi.android.models.Tracks}
     */
    public void getTracks(Context context, List<String> trackURIs, String market, final SpotifyCallback<Tracks> callback) {
        // A null or empty list fails immediately, so the joined id string below is never empty on
        // this path.
        if (trackURIs == null || trackURIs.size() == 0) {
            callback.failure(RetrofitError.unexpectedError(null, new RuntimeException("Invalid track ids")));
            return;
        }
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();
        if (!TextUtils.isEmpty(market))
            options.put("market", market);

        // Joins the URIs with commas and strips every track prefix, e.g. ["spotify:track:a", "b"]
        // becomes "a,b".
        spotifyService.getTracks(TextUtils.join(",", trackURIs).replaceAll("spotify:track:",""), options, new SpotifyCallback<Tracks>() {
            @Override
            public void success(final Tracks tracks, final Response response) {
                callback.success(tracks, response);
            }

            @Override
            public void failure(final SpotifyError spotifyError) {
                spotifyError.printStackTrace();
                // A handled 401 leaves the callback uncalled, as in getCurrentUser.
                if(!handleUnauthorized(context, spotifyError)) {
                    callback.failure(spotifyError);
                }
            }
        });
    }

    /**
     * Gets information about several tracks
     * @param trackURIs the list of spotify tracks
     * @return a list of {@link kaaes.spotify.webapi.android.models.Track}s
     */
    public Tracks getTracksSync(Context context, List<String> trackURIs, String market) throws SpotifyError {
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();
        if (!TextUtils.isEmpty(market))
            options.put("market", market);

        try{
            // Builds the same comma-joined id string as getTracks and blocks until the response
            // arrives.
            return spotifyService.getTracks(TextUtils.join(",", trackURIs).replaceAll("spotify:track:",""), options);
        }catch(RetrofitError re){
            SpotifyError error = SpotifyError.fromRetrofitError(re);
            error.printStackTrace();
            if(!handleUnauthorized(context, error)) {
                throw error;
            }
            // Retries with the same arguments after a refresh request, re-running the expiry check
            // first.
            return getTracksSync(context, trackURIs, market);
        }
    }

    /**
     * Gets information about an album
     * @param albumId the spotify album ID
     * @param callback the callback with a {@link kaaes.spotify.webapi.android.models.Album}
     */
    public void getAlbum(Context context, String albumId, String market, final SpotifyCallback<Album> callback) {
        // Empty album ids fail through the callback without a request.
        if (TextUtils.isEmpty(albumId)) {
            callback.failure(RetrofitError.unexpectedError(null, new RuntimeException("Invalid album id")));
            return;
        }
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();
        if (!TextUtils.isEmpty(market))
            options.put("market", market);

        spotifyService.getAlbum(albumId, options, new SpotifyCallback<Album>() {
            @Override
            public void success(final Album user, final Response response) {
                callback.success(user, response);
            }

            @Override
            public void failure(final SpotifyError error) {
                error.printStackTrace();
                // Non-401 errors, and 401s without a stored token, go to the caller's failure.
                if(!handleUnauthorized(context, error)) {
                    callback.failure(error);
                }
            }
        });
    }

    public void getUserPlaylists(Context context, String user, int page, final SpotifyCallback<Pager<PlaylistSimple>> callback) {
        if (TextUtils.isEmpty(user)) {
            callback.failure(RetrofitError.unexpectedError(null, new RuntimeException("Invalid user id")));
            return;
        }
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();
        // Pages are 1-based with 20 per page: page 1 gives offset 0 and page 3 gives offset 40.
        options.put("limit", 20);
        options.put("offset", (page - 1) * 20);
        // The user id is URL-decoded first, so an encoded id such as a%40b is passed as a@b.
        spotifyService.getPlaylists(URLDecoder.decode(user), options, new SpotifyCallback<Pager<PlaylistSimple>>() {
            @Override
            public void success(final Pager<PlaylistSimple> results, final Response response) {
                callback.success(results, response);
            }

            @Override
            public void failure(final SpotifyError error) {
                error.printStackTrace();
                if(!handleUnauthorized(context, error)) {
                    callback.failure(error);
                }
            }
        });
    }

    public Pager<PlaylistSimple> getUserPlaylistsSync(Context context, String user, int page) throws SpotifyError {
        if (TextUtils.isEmpty(user)) {
            // Here an empty id is thrown to the caller instead of reported through a callback.
            throw RetrofitError.unexpectedError(null, new RuntimeException("Invalid user id"));
        }
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();
        options.put("limit", 20);
        options.put("offset", (page - 1) * 20);
        try{
            return spotifyService.getPlaylists(URLDecoder.decode(user), options);
        }catch(RetrofitError re){
            SpotifyError error = SpotifyError.fromRetrofitError(re);
            error.printStackTrace();
            if(!handleUnauthorized(context, error)) {
                throw error;
            }
            // Retries the same page after a refresh request.
            return getUserPlaylistsSync(context, user, page);
        }
    }

    public void getSavedTracks(Context context, String market, int page, final SpotifyCallback<Pager<SavedTrack>> callback) {
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();
        // 50 per page, 1-based: page 2 starts at offset 50.
        options.put("limit", 50);
        options.put("offset", (page - 1) * 50);

        if (!TextUtils.isEmpty(market))
            options.put("market", market);

        spotifyService.getMySavedTracks(options, new SpotifyCallback<Pager<SavedTrack>>() {
            @Override
            public void success(final Pager<SavedTrack> results, final Response response) {
                callback.success(results, response);
            }

            @Override
            public void failure(final SpotifyError error) {
                error.printStackTrace();
                if(!handleUnauthorized(context, error)) {
                    callback.failure(error);
                }
            }
        });
    }

    public Pager<SavedTrack> getSavedTracksSync(Context context, String market, int page) throws SpotifyError {
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();
        options.put("limit", 50);
        options.put("offset", (page - 1) * 50);

        if (!TextUtils.isEmpty(market))
            options.put("market", market);

        try{
            // Blocks the caller; failures arrive as RetrofitError and are converted below.
            return spotifyService.getMySavedTracks(options);
        }catch(RetrofitError re){
            SpotifyError error = SpotifyError.fromRetrofitError(re);
            error.printStackTrace();
            if(!handleUnauthorized(context, error)) {
                throw error;
            }
            return getSavedTracksSync(context, market, page);
        }
    }

    public void getFeaturedPlaylists(Context context, String market, final SpotifyCallback<FeaturedPlaylists> callback) {
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();

        // These endpoints take the market under the key country rather than market.
        if (!TextUtils.isEmpty(market))
            options.put("country", market);

        spotifyService.getFeaturedPlaylists(options, new SpotifyCallback<FeaturedPlaylists>() {
            @Override
            public void success(final FeaturedPlaylists results, final Response response) {
                callback.success(results, response);
            }

            @Override
            public void failure(final SpotifyError error) {
                error.printStackTrace();
                if(!handleUnauthorized(context, error)) {
                    callback.failure(error);
                }
            }
        });
    }

    public void getCategoryPlaylists(Context context, String categoryId, String market, final SpotifyCallback<Pager<PlaylistSimple>> callback) {
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();

        if (!TextUtils.isEmpty(market))
            options.put("country", market);

        // The service answers with a PlaylistsPager; only its playlists pager is passed to the
        // caller's callback.
        spotifyService.getPlaylistsForCategory(categoryId, options, new SpotifyCallback<PlaylistsPager>() {
            @Override
            public void success(final PlaylistsPager results, final Response response) {
                callback.success(results.playlists, response);
            }

            @Override
            public void failure(final SpotifyError error) {
                error.printStackTrace();
                if(!handleUnauthorized(context, error)) {
                    callback.failure(error);
                }
            }
        });
    }

    public void getPlaylistTracks(final Context context, final String ownerId, final String playlistId, final String market, final SpotifyCallback<Pager<PlaylistTrack>> callback) {
        // This entry point requests page 0, which covers the first 100 tracks.
        loadPlaylistTracksPage(context, ownerId, playlistId, market, callback, 0);
    }

    private void loadPlaylistTracksPage(final Context context, final String ownerId, final String playlistId, final String market, final SpotifyCallback<Pager<PlaylistTrack>> callback, int page) {
        // Both ids are required; a missing one fails through the callback without a request.
        if (TextUtils.isEmpty(playlistId) || TextUtils.isEmpty(ownerId)) {
            callback.failure(RetrofitError.unexpectedError(null, new RuntimeException("Invalid parameters")));
            return;
        }
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();
        // fields limits the response to paging data and the listed track attributes, so other
        // properties of the returned models are left unset.
        options.put("fields", "next,offset,total,items(is_local,track(uri,name,duration_ms,is_playable,album.name,album.images,artists.name))");
        options.put("limit", 100);
        // page is 0-based here, unlike the other paged methods: page 0 gives offset 0 and page 2
        // gives offset 200.
        options.put("offset", page * 100);

        if (!TextUtils.isEmpty(market))
            options.put("market", market);

        // The owner id is URL-decoded as in getUserPlaylists; the playlist id is passed unchanged.
        spotifyService.getPlaylistTracks(URLDecoder.decode(ownerId), playlistId, options, new SpotifyCallback<Pager<PlaylistTrack>>() {
            @Override
            public void success(final Pager<PlaylistTrack> results, final Response response) {
                callback.success(results, response);
            }

            @Override
            public void failure(final SpotifyError error) {
                error.printStackTrace();
                if(!handleUnauthorized(context, error)) {
                    callback.failure(error);
                }
            }
        });
    }

    public void getPlaylist(final Context context, final String ownerId, final String playlistId, final String market, final SpotifyCallback<Playlist> callback) {
        if (TextUtils.isEmpty(ownerId) || TextUtils.isEmpty(playlistId)) {
            callback.failure(RetrofitError.unexpectedError(null, new RuntimeException("Invalid parameters")));
            return;
        }
        ensureAuthorized(context);
        Map<String, Object> options = new HashMap<>();
        // Only the playlist's uri, name, images and track count are requested.
        options.put("fields", "uri,name,images,tracks.total");
        options.put("limit", 100);

        if (!TextUtils.isEmpty(market))
            options.put("market", market);

        // Here ownerId is passed as given, without the URL decoding that getPlaylistTracks
        // applies.
        spotifyService.getPlaylist(ownerId, playlistId, options, new SpotifyCallback<Playlist>() {
            @Override
            public void success(final Playlist results, final Response response) {
                callback.success(results, response);
            }

            @Override
            public void failure(final SpotifyError error) {
                error.printStackTrace();
                if(!handleUnauthorized(context, error)) {
                    // Reached for every error except a 401 while a token is stored, which requests
                    // a refresh instead.
                    callback.failure(error);
                }
            }
        });
    }
}
