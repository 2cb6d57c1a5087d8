package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landalor.android.model.MXMCoreFavouriteTrack;
import com.landalor.android.model.MXMCoreFeedback;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.service.MXMApiService;
import com.landalor.android.model.user.MXMCoreAccount;
import com.landalor.android.model.user.MXMCoreOauthToken;
import com.landalor.android.streaming.model.StreamingTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.spotify.SpotifyTranslationPlaylist;
import com.landalor.spotify.model.SpotifyConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A helper class for Spotify
 */
public class SpotifyHelper3 {

	/**
	 * Helper method to start the Spotify login activity
	 *
	 * @param fragment —— The caller fragment
	 */
	public static void startSpotifyLogin(final MXMFragment fragment) {
		// Request code 207 and the clear-cookies extra match launchLogin, so one onActivityResult
		// handler serves both entry points.
		final Intent intent = new Intent(fragment.getContext(), SpotifyOAuthActivity.class);
		intent.putExtra("SpotifyOAuthFragment.EXTRA_CLEAR_COOKIES", true);
		fragment.startActivityForResult(intent, 207);
	}

	public static void launchLogin(final Activity activity) {
		activity.startActivityForResult(createLoginIntent(activity), 207);
	}

	public static Intent createLoginIntent(final Context context) {
		final Intent intent = new Intent(context, SpotifyOAuthActivity.class);
		intent.putExtra("SpotifyOAuthFragment.EXTRA_CLEAR_COOKIES", true);
		return intent;
	}

	/**
	 * Logout from Spotify (delete the saved token)
	 *
	 * @param context
	 *            —— The context
	 */
	public static void logoutSpotify(final Context context,
                                     final boolean force, final MXMApi api) {
		// Runs on a background thread. force skips the server call and treats logout as succeeded.
		// Otherwise logout succeeds only when the delete call succeeds and the returned token is
		// not invalid.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(final Void... params) {
				boolean logoutResult = false;

				Thread.currentThread().setName("AsyncTask - " + getClass().getName());
				if (force) {
					logoutResult = true;
				} else {
					final CoreOauthTokenHandler deleteResponse = api.deleteOauthToken(
							context, "spotify", new MXMTurkey(RequestPriority.FOREGROUND));
					// Check if the delete was successful.
					logoutResult = deleteResponse.getStatusCode().isSuccess()
							&& !deleteResponse.getOauthToken().isInvalid();
				}

				if (logoutResult) {
					StreamingManager.getInstance().startService(1, context);
				}

				// finally dispatch the result of logging out to whom it may concern
				final Intent intent = new Intent(
						"StreamingHelper.RESULT_SPOTIFY_LOGOUT");
				// The broadcast goes only to this app's package and is sent whether or not logout
				// succeeded.
				intent.putExtra("StreamingHelper.EXTRA_LOGOUT_RESULT", logoutResult);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);

				return null;
			}
		}.execute();
	}

	/**
	 * Check if Spotify is available
	 *
	 * @return <code>true</code> if Spotify is available
	 */
	public static boolean isSpotifyAvailable(final Context context, final ServiceType type) {
		boolean promotionIsValid = false;
		try {
			// This check comes first and returns true without looking up the service. Any
			// exception below yields false.
			if (MxmApplication.isClickFree()) {
				return true;
			}

			final MXMApiService streamingService = ConfigManager.getService(type);
			if (streamingService == null) {
				promotionIsValid = ShareUtils.isSpotifyInstalled(context);
			} else {
				promotionIsValid = streamingService.isStreaming();
			}
		} catch (final Exception ignore) {
			ignore.printStackTrace();
		}
		return promotionIsValid;
	}

	/**
	 * Initialize Spotify player
	 *
	 * @param context
	 *            —— The context
	 */
	public static void connectSpotify(final Context context, final int serviceType) {
		SpotifyConfiguration configuration = null;
		// Only service type 1 gets a configuration; other types are created with null.
		if (serviceType == 1) {
			configuration = new SpotifyConfiguration();
			configuration.setEnabled(isSpotifyAvailable(context, ServiceType.SPOTIFY));
		}
		StreamingManager.getInstance().createService(serviceType, context, configuration,
				new CompletionListener() {

					@Override
					public void onComplete() {
						initSpotify(context);
					}
				});
	}

	/**
	 * Connects from a given {@link MXMCoreAccount} object
	 */
	public static void connectFromAccount(final Context context,
			final MXMCoreAccount coreAccount) {
		if (coreAccount != null && coreAccount.getStatus().isSuccess()) {
			final MXMCoreOauthToken oauthToken = coreAccount
					.findOauthToken(ServiceType.SPOTIFY);
			if (oauthToken != null && oauthToken.getToken() != null
					&& oauthToken.getToken().hasOauthRefreshTokenReply()) {
				// Expired credentials restart the service instead of passing on the token. In the
				// foreground the token is only updated; in the background playback starts with
				// no listener.
				if (!oauthToken.getToken().getOauthRefreshTokenReply().hasError()) {
					if (MxmApplication.isForeground()) {
						StreamingManager.getInstance().updateAccessToken(1, context,
								oauthToken.getToken().getOauthRefreshTokenReply().getAccessToken(),
								oauthToken.getToken().getOauthRefreshTokenReply().getExpiresIn());
					} else {
						StreamingManager.getInstance().playTrack(1, context,
								oauthToken.getToken().getOauthRefreshTokenReply().getAccessToken(),
								oauthToken.getToken().getOauthRefreshTokenReply().getExpiresIn(), null);
					}
				} else {
					StreamingManager.getInstance().startService(1, context);
				}
			}
		}
	}

	/**
	 * Request Spotify playback for the given track id
	 *
	 * @param context
	 *            —— The context
	 * @param trackId
	 *            —— The track id
	 * @param position
	 *            —— Track position
	 * @param listener
	 *            —— Playback listener
	 */
	public static void requestSpotify(final Context context, final String trackId,
			final long position, final PlaybackListener listener) {
		// Returns without any callback when Spotify is unavailable, so listener is not notified.
		if (!isSpotifyAvailable(context, ServiceType.SPOTIFY)) {
			return;
		}
		StreamingManager.getInstance().playTrack(1, context, trackId, position,
				listener);
	}

	/**
	 * Signs the app into Spotify with an access token (valid for expiresIn seconds); the listener
	 * hears the session token and whether the account is premium, or the error.
	 */
	public static void login(final Context context, final String accessToken, final long expiresIn,
			final PlaybackListener listener) {
		StreamingManager.getInstance().playTrack(1, context, accessToken, expiresIn, listener);
	}

	/** Stores whether a Spotify login was attempted. */
	public static void setLoginAttempted(final Context context, final boolean attempted, final Context app) {
		UserAccountManager.setSpotifyLoginAttempted(app != null ? app : context, attempted);
	}

	/** The Spotify account's product and country, for the analytics events of the sign-in. */
	public static android.os.Bundle getEventParams(final Context context) {
		final android.os.Bundle params = new android.os.Bundle();
		params.putString("spotify_product", SpotifyPrefs.getUserProduct(context));
		params.putString("spotify_country", SpotifyPrefs.getUserCountry(context));
		return params;
	}

	/**
	 * Initialize Spotify for usage.
	 */
	public static void initSpotify(final Context context) {
		TokenRefreshService.start(context);
	}

	/**
	 * Get the Spotify session id
	 *
	 * @param context
	 *            —— The context
	 * @return a map holding the Spotify session id if a session id is available, otherwise null
	 */
	public static HashMap<String, String> getSpotifyMetaData(final Context context) {
		HashMap<String, String> ret = null;

		if (isSpotifyAvailable(context, ServiceType.SPOTIFY)) {
			final String sessionId = StreamingManager.getInstance().getUserId(
					1, context);
			// Returns null rather than an empty map; e.g. session id "abc" gives {"meta":
			// "si:abc"}.
			if (!TextUtils.isEmpty(sessionId)) {
				ret = new HashMap<>();
				ret.put("meta", "si:" + sessionId);
				return ret;
			}
		}

		return ret;
	}

	/**
	 * Check if the helper is connected to Spotify
	 *
	 * @param context
	 *            —— The context
	 * @return returns <code>true</code> if Spotify is connected
	 */
	public static boolean isSpotifyConnected(final Context context) {
		// The account check runs first, so availability and service support are only queried when
		// an account is selected.
		return UserAccountManager.hasSelectedAccount(context)
				&& isSpotifyAvailable(context, ServiceType.SPOTIFY)
				&& StreamingManager.getInstance().isServiceSupported(
						1, context);
	}

	/**
	 * Mark the spotify tracks, resetting the spotifyId field of {@link MXMCoreTrack} for
	 * unmatched tracks
	 *
	 * @param coreTrackList
	 *            {@link ArrayList} of {@link MXMCoreTrack}
	 */
	public static void markStreamingTracks(final Context context,
			final ArrayList<MXMCoreTrack> coreTrackList) {
		applyStreamingTracks(context, coreTrackList, false);
	}

	/**
	 * Filter the spotify tracks, removing tracks without a matched spotifyId
	 */
	public static void filterStreamingTracks(final Context context,
			final ArrayList<MXMCoreTrack> coreTrackList) {
		applyStreamingTracks(context, coreTrackList, true);
	}

	/**
	 * Apply the spotify tracks and optionally remove un-matched tracks
	 */
	private static void applyStreamingTracks(final Context context,
			final ArrayList<MXMCoreTrack> coreTrackList, final boolean removeUnmatchedTracks) {

		// Leaves the list unchanged when not connected or when no track has a Spotify id;
		// otherwise changes the list in place.
		if (!isSpotifyConnected(context)) {
			return;
		}
		if (coreTrackList == null) {
			return;
		}

		// A utility list to build and hold the IDs
		final ArrayList<String> idList = new ArrayList<>();

		// Build a list of IDs by iterating over the track list
		for (final MXMCoreTrack track : coreTrackList) {
			// Grab the ID of the track
			final String spotifyTrackId = track.getSpotifyId();
			if (!TextUtils.isEmpty(spotifyTrackId)) {
				// Put into ID list
				idList.add(spotifyTrackId);
			}
		}

		if (idList.size() == 0) {
			// Don't do a pointless search!
			return;
		}

		// The returned list may be null
		final List<StreamingTrack> spotifyTracks = StreamingManager.getInstance().getTracksByIds(
				1, idList);

		// Iterate over the track list again, this time with an iterator
		int i = 0;
		// i counts only tracks that have an id, pairing the n-th such track with the n-th returned
		// track. This relies on getTracksByIds answering in request order. A null or short answer
		// counts the rest as unmatched.
		for (final Iterator<MXMCoreTrack> iterator = coreTrackList.iterator(); iterator.hasNext();) {
			final MXMCoreTrack track = iterator.next();
			if (TextUtils.isEmpty(track.getSpotifyId())) {
				if (removeUnmatchedTracks) {
					// There's no spotify id for the track
					iterator.remove();
				}
				continue;
			}

			final StreamingTrack streamingTrack = (spotifyTracks != null && spotifyTracks.size() > i) ? spotifyTracks
					.get(i) : null;
			// Tracks without a match, or whose match has isExplicit() false, are removed when
			// filtering and lose their id when marking.
			if (streamingTrack == null || !streamingTrack.isExplicit()) {
				// The returned Spotify track is missing or not usable
				if (removeUnmatchedTracks) {
					// We need to remove the MXMCoreTrack
					iterator.remove();
				} else {
					// We need to reset the Spotify Id
					track.setSpotifyId(null);
				}
			}
			i++;
		}
	}

	/**
	 * Constructs a URI for a spotify playlist
	 */
	public static String buildPlaylistUri(final String userId, final String playlistId) {
		// E.g. "u1" and "p2" give "spotify:user:u1:playlist:p2"; the locale does not change %s
		// output.
		return String.format(Locale.getDefault(), "spotify:user:%s:playlist:%s", userId, playlistId);
	}

	/**
	 * Mark the spotify tracks of a list of {@link MXMCoreFavouriteTrack}
	 */
	public static void markFavouriteTracks(final Context context,
			final ArrayList<MXMCoreFavouriteTrack> coreFavouriteTrackList) {

		if (!isSpotifyConnected(context)) {
			return;
		}
		if (coreFavouriteTrackList == null) {
			return;
		}

		final ArrayList<MXMCoreTrack> coreTrackList = new ArrayList<>();

		// Converts a list of MXMCoreFavouriteTrack to a list of MXMCoreTrack
		for (final MXMCoreFavouriteTrack favTrack : coreFavouriteTrackList) {
			// markStreamingTracks never removes entries, so this temporary list only serves to
			// reset ids on the track objects.
			coreTrackList.add(favTrack.getTrack());
		}

		// Mark the tracks
		markStreamingTracks(context, coreTrackList);
	}

	/**
	 * Mark the spotify tracks of a list of {@link MXMCoreFeedback}
	 */
	public static void markFeedbackTracks(final Context context,
                                          final ArrayList<MXMCoreFeedback> coreFeedbackList) {
		if (!isSpotifyConnected(context)) {
			return;
		}
		if (coreFeedbackList == null) {
			return;
		}

		final ArrayList<MXMCoreTrack> coreTrackList = new ArrayList<>();
		// Converts a list of MXMCoreFeedback to a list of MXMCoreTrack
		for (final MXMCoreFeedback feedbackTrack : coreFeedbackList) {
			coreTrackList.add(feedbackTrack.getTrack());
		}

		// Mark the tracks
		markStreamingTracks(context, coreTrackList);
	}

	/**
	 * Blocking network read that must run off the main thread. Returns null on any failure,
	 * including one malformed entry, and never a partial list.
	 */
	public static ArrayList<SpotifyTranslationPlaylist> fetchTranslationPlaylists() {
		ArrayList<SpotifyTranslationPlaylist> playlists = null;
		BufferedReader reader = null;
		try {
			final URL url = new URL("https://static.lyrics-app.example/translations/languages.json");
			final URLConnection urlConnection = url.openConnection();
			urlConnection.connect();

			final StringBuilder sb = new StringBuilder();
			reader = new BufferedReader(
					new InputStreamReader(urlConnection.getInputStream()));
			String line = "";
			// readLine drops line breaks, which JSON parsing does not need.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			final JSONObject json = new JSONObject(sb.toString());
			final JSONArray languages = json.getJSONArray("languages");
			// Compared with each entry's "code", so codes must be three-letter ISO 639-2 codes
			// such as "deu". If several entries match, the last one ends up first.
			final String preferredLanguage = Locale.getDefault().getISO3Language();
			playlists = new ArrayList<>();
			for (int i = 0; i < languages.length(); i++) {
				final JSONObject language = languages.getJSONObject(i);
				final SpotifyTranslationPlaylist playlist = new SpotifyTranslationPlaylist();
				playlist.title = language.getString("code");
				playlist.subtitle = language.getString("name");
				playlist.imageUrl = language.getString("cover");

				// the playlist of the device language goes first
				if (TextUtils.equals(preferredLanguage, playlist.title)) {
					playlists.add(0, playlist);
				} else {
					playlists.add(playlist);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		return playlists;
	}
}
