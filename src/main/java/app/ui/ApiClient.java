package app.ui;

import android.content.Context;
import android.os.Bundle;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.actions.MXMRequestedActionList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The app's API client and user session: the single MXMApi of the process (BaseApplication creates
 * it with the app credentials, the stored user token, the receipt token and the profile store), plus
 * the names the screens and services call it by. Every method here goes through an MXMApi request;
 * the ones that return a {@link Call} hand back the typed result of the reply.
 */
public class ApiClient extends MXMApi {

    public ApiClient(Context context, String appId, String secretKey, String userToken,
                     String receiptToken, UserSession session, boolean signedDefault) {
        super(context, appId, secretKey, userToken, receiptToken, session, signedDefault);
    }

    /**
     * A request whose typed result is read with execute() (or getResult()). The request runs on the
     * first of those calls, on the caller's thread; later calls return the same result.
     */
    public abstract static class Call<T> {
        private boolean done;
        private T result;
        private BaseResponse response;

        protected abstract BaseResponse request();

        protected abstract T read(BaseResponse response);

        public synchronized T execute() {
            if (!done) {
                response = request();
                result = response != null ? read(response) : null;
                done = true;
            }
            return result;
        }

        public T getResult() {
            return execute();
        }
    }

    //region user and account

    /** Makes the user's activity private (true) or public. */
    public PlainResponse setActivityPrivacy(Context context, boolean activityPrivate, MXMTurkey turkey) {
        return postUserAuthorizations(context, activityPrivate, turkey);
    }

    /** Reads the account (user.get) and stores it in the session. */
    public AccountResponse fetchAccount(Context context, MXMTurkey turkey) {
        return getUserOauthTokens(context, turkey);
    }

    public CredentialResponseHandler updateUserDetails(Context context, String firstName, String lastName, String email) {
        return updateAccount(context, firstName, lastName, email);
    }

    /** config.get again with the given receipt, MAC address and credentials flag. */
    public ConfigResponse refreshUserSession(Context context, String receipt, String macAddress,
                                             boolean defaultCredentials, MXMTurkey turkey) {
        return getConfig(context, receipt, macAddress, defaultCredentials, turkey);
    }

    public ConfigReceiptHandler postReceipt(Context context, String receipt, MXMTurkey turkey) {
        return postPurchaseReceipt(context, receipt, turkey);
    }

    //endregion

    //region events

    public void logEvent(Context context, String name) {
        postEvent(context, name);
    }

    public void logEventWithExtras(Context context, String name, HashMap<String, String> extras) {
        postEventWithExtras(context, name, extras);
    }

    /** A fresh id for a batch of events (events.post). */
    public String newTransactionId() {
        return UUID.randomUUID().toString();
    }

    //endregion

    //region catalogue

    public Call<MXMCoreArtist> fetchArtist(final Context context, final long artistId, final MXMTurkey turkey) {
        return new Call<MXMCoreArtist>() {
            @Override
            protected BaseResponse request() {
                return getArtistInfo(context, artistId, turkey);
            }

            @Override
            protected MXMCoreArtist read(BaseResponse response) {
                return ((ArtistResponse) response).getArtist();
            }
        };
    }

    public Call<MXMAlbum> fetchAlbum(final Context context, final long albumId, final MXMTurkey turkey) {
        return new Call<MXMAlbum>() {
            @Override
            protected BaseResponse request() {
                return getAlbum(context, albumId, turkey);
            }

            @Override
            protected MXMAlbum read(BaseResponse response) {
                return ((AlbumResponse) response).getAlbum();
            }
        };
    }

    /** The artist's albums (artist.albums.get). */
    public AlbumResponse fetchAlbums(Context context, long artistId, String albumType, int page, int pageSize,
                                     String orderBy, String order, MXMTurkey turkey) {
        return getArtistAlbums(context, artistId, albumType, page, pageSize, orderBy, order, turkey);
    }

    public TrackResultHandler requestAlbumTracks(Context context, long albumId, int page, String orderBy,
                                                 String order, MXMTurkey turkey) {
        return getAlbumTracks(context, albumId, page, orderBy, order, turkey);
    }

    public LyricsResponse fetchLyrics(Context context, long trackId, long trackLength, boolean isSubtitle,
                                      boolean includeCrowd, MXMTurkey turkey) {
        return getLyrics(context, trackId, trackLength, isSubtitle, includeCrowd, turkey);
    }

    /** The matcher call with lyrics (macro.subtitles.get), with extra query parameters. */
    public MacroCrowdLyricsHandler fetchMacro(Context context, long trackId, String track, String artist,
                                              String album, long duration, String artistPrefix, boolean sendCaids,
                                              int minConfidence, int confidence, HashMap<String, Object> extras,
                                              MXMTurkey turkey) {
        return getMacroLyricsWithParams(context, trackId, track, artist, album, duration, artistPrefix,
                sendCaids, minConfidence, confidence, extras, turkey);
    }

    //endregion

    //region community

    public CrowdNotificationHandler requestNotifications(Context context, int page, int pageSize, MXMTurkey turkey) {
        return getNotifications(context, page, pageSize, turkey);
    }

    /** The reports on the lyrics of a track. */
    public CoreFeedbackHandler fetchFeedbacks(Context context, long trackId, long lyricsId, MXMTurkey turkey) {
        return getTrackReports(context, trackId, lyricsId, turkey);
    }

    /** Tracks whose lyrics wait for a contribution. */
    public TrackResultHandler fetchEditLyrics(Context context, int page, MXMTurkey turkey) {
        return getSuggestedLyrics(context, page, turkey);
    }

    /** Tracks whose lyrics wait for a review vote, in the given language. */
    public TrackResultHandler fetchReviewLyrics(Context context, int page, String language, MXMTurkey turkey) {
        return getSuggestedVotes(context, page, language, turkey);
    }

    /** Tracks that wait for synced lyrics. */
    public TrackResultHandler fetchSyncTracks(Context context, int page, MXMTurkey turkey) {
        return getSuggestedSubtitles(context, page, turkey);
    }

    /** Tracks that wait for a translation into the given language. */
    public TrackResultHandler fetchTranslationTracks(Context context, int page, String language, MXMTurkey turkey) {
        return getSuggestedTranslations(context, page, language, turkey);
    }

    /** The top contributors of an artist. */
    public CrowdUserHandler getCrowdUserHandler(Context context, long artistId, int page, int pageSize, MXMTurkey turkey) {
        return getChartUsers(context, artistId, page, pageSize, turkey);
    }

    /** Sends a report on a track (the body lists what is reported, the extras the track data). */
    public PlainResponse submit(Context context, String reportBody, Bundle extras, MXMTurkey turkey) {
        return postTrackReports(context, reportBody, extras, turkey);
    }

    /** The contribution tasks offered for a track (crowd.track.actions.get). */
    public Call<MXMRequestedActionList> requestActions(final Context context, final long trackId, final long lyricTaskId,
                                                       final boolean subtitles, final boolean justOne,
                                                       final String actionsCategory,
                                                       final ArrayList<String> questionIds, final int numAnswers,
                                                       final MXMTurkey turkey) {
        return new Call<MXMRequestedActionList>() {
            @Override
            protected BaseResponse request() {
                return getTrackActions(context, trackId, lyricTaskId, subtitles, justOne, actionsCategory,
                        questionIds, numAnswers, turkey);
            }

            @Override
            protected MXMRequestedActionList read(BaseResponse response) {
                MXMRequestedActionList list = ((RequestedActionsHandler) response).getData();
                return list != null ? list : new MXMRequestedActionList();
            }
        };
    }

    //endregion

    /** Status of a stored-data post (tokendata.post). */
    public Call<StatusCode> post(final Context context, final String namespace, final String id,
                                 final JSONObject body, final MXMTurkey turkey) {
        return new Call<StatusCode>() {
            @Override
            protected BaseResponse request() {
                return postTokenData(context, namespace, id, body, turkey);
            }

            @Override
            protected StatusCode read(BaseResponse response) {
                return response.getStatusCode();
            }
        };
    }
}
