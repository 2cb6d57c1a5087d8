package app.ui;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCrowdLyrics;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMCrowdVote;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * IntentService handles one request at a time on a worker thread, so the blocking API calls and
 * the sleep in sendResultBroadcast stay off the UI thread. Every request that passes the intent
 * and action checks ends in exactly one broadcast, delivered only inside this app's package.
 */
public class CrowdLyricsService extends IntentService
{

	/**
	 * Minimum time, in milliseconds, that passes before a result is
	 * broadcast back to the listeners.
	 */
	private final long	minDurationMs	= 700;

	/**
	 * It says to the service that we want to post the lyrics relative to a
	 * {@link TrackEntry} or a {@link MXMCoreTrack}.
	 */
	public static final String	ACTION_POST_LYRICS								= "CrowdLyricsService.ACTION_POST_LYRICS";

	/**
	 * Action of the broadcast that carries the result of posting the lyrics.
	 */
	public static final String	ACTION_POST_LYRICS_RESULT						= "CrowdLyricsService.ACTION_POST_LYRICS_RESULT";

	/**
	 * It says to the service that we want to load the poll relative to a
	 * {@link TrackEntry} or a {@link MXMCoreTrack}.
	 */
	public static final String	ACTION_EDIT_GET_POLL							= "CrowdLyricsService.ACTION_EDIT_GET_POLL";

	/**
	 * It says to the service that we want to load the poll relative to a
	 * {@link TrackEntry} or a {@link MXMCoreTrack} (action to obtain the poll
	 * response for the Menu).
	 */
	public static final String	ACTION_EDIT_GET_POLL_MENU						= "CrowdLyricsService.ACTION_EDIT_GET_POLL_MENU";

	/**
	 * Action of the broadcast that carries the loaded poll.
	 */
	public static final String	ACTION_EDIT_GET_POLL_RESULT						= "CrowdLyricsService.ACTION_EDIT_GET_POLL_RESULT";

	/**
	 * Action of the broadcast that carries the loaded poll for the Menu.
	 */
	public static final String	ACTION_EDIT_GET_POLL_RESULT_MENU				= "CrowdLyricsService.ACTION_EDIT_GET_POLL_RESULT_MENU";

	/**
	 * It says to the service that we want to vote (plus or min) the lyrics
	 * relative to a {@link TrackEntry} or a {@link MXMCoreTrack}.
	 */
	public static final String	ACTION_SEND_POLL_VOTE							= "CrowdLyricsService.ACTION_SEND_POLL_VOTE";

	/**
	 * It says to the service that we sent the vote (plus or min) the lyrics
	 * relative to a {@link TrackEntry} or a {@link MXMCoreTrack}.
	 */
	public static final String	ACTION_SEND_POLL_VOTE_RESULT					= "CrowdLyricsService.ACTION_SEND_POLL_VOTE_RESULT";

	/**
	 * This is the {@link TrackEntry} object relative to the lyrics that we are
	 * posting.
	 * 
	 * @see TrackEntry
	 */
	public static final String	EXTRA_TRACK_ENTRY								= "CrowdLyricsService.EXTRA_TRACK_ENTRY";
	
	/**
	 * The current {@link MXMCoreTrack} used by the request
	 * 
	 * @see MXMCoreTrack
	 */
	public static final String	EXTRA_MXM_TRACK									= "CrowdLyricsService.EXTRA_MXM_TRACK";

	/**
	 * The body of the posted lyrics.
	 */
	public static final String	EXTRA_LYRICS_BODY								= "CrowdLyricsService.EXTRA_LYRICS_BODY";

	/**
	 * This is the current {@link MXMCoreLyrics} object of the track whose
	 * lyrics are posted.
	 * 
	 * @see MXMCoreLyrics
	 */
	public static final String	EXTRA_MXM_LYRICS								= "CrowdLyricsService.EXTRA_MXM_LYRICS";

	/**
	 * This is the current {@link MXMCrowdLyrics} object used for the poll.
	 * 
	 * @see MXMCrowdLyrics
	 */
	public static final String	EXTRA_MXM_CROWDLYRICS							= "CrowdLyricsService.EXTRA_MXM_CROWDLYRICS";

	/**
	 * It is an extra that stands for the number of times the user has pressed
	 * some key/buttons inside of the sections.
	 */
	public static final String	EXTRA_KEY_PRESSED_COUNT							= "CrowdLyricsService.EXTRA_KEY_PRESSED_COUNT";

	/**
	 * It is an extra that stands for how much time the user has spent inside
	 * of the sections.
	 */
	public static final String	EXTRA_TIME_SPENT								= "CrowdLyricsService.EXTRA_TIME_SPENT";

	/**
	 * It tell us that the operation succesfully terminated.
	 */
	public static final String	RESULT_SUBMITTED_SUCCESSFULLY					= "CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY";

	/**
	 * It tell us whether the submission was flagged as spam.
	 */
	public static final String	RESULT_SUBMITTED_SPAM_ERROR_FLAG				= "CrowdLyricsService.RESULT_SUBMITTED_SPAM_ERROR_FLAG";

	/**
	 * This is a suggestion coming from server related to why the operation was
	 * not successful.
	 */
	public static final String	RESULT_SUBMITTED_MESSAGE						= "CrowdLyricsService.RESULT_SUBMITTED_MESSAGE";

	/**
	 * This is the dirty error message related to why the operation was not
	 * successful.
	 */
	public static final String	RESULT_SUBMITTED_DIRTY_ERROR_MESSAGE			= "CrowdLyricsService.RESULT_SUBMITTED_DIRTY_ERROR_MESSAGE";

	/**
	 * It is the associated crowd feedback after the operation was done.
	 */
	public static final String	RESULT_CROWD_FEEDBACK							= "CrowdLyricsService.RESULT_CROWD_FEEDBACK";

	/**
	 * It is the associated {@link MXMCrowdUser}.
	 */
	public static final String	RESULT_OLD_CROWD_USER							= "CrowdLyricsService.RESULT_OLD_CROWD_USER";

	/**
	 * It is the poll progress.
	 */
	public static final String	RESULT_POLL_PROGRESS							= "CrowdLyricsService.RESULT_POLL_PROGRESS";

	/**
	 * It is the poll positive ratio.
	 */
	public static final String	RESULT_POLL_POSITIVE_RATIO						= "CrowdLyricsService.RESULT_POLL_POSITIVE_RATIO";

	/**
	 * It is the poll negative ratio.
	 */
	public static final String	RESULT_POLL_NEGATIVE_RATIO						= "CrowdLyricsService.RESULT_POLL_NEGATIVE_RATIO";

	/**
	 * It tells whether the user already voted: -1 unknown, 0 or 1 otherwise.
	 */
	public static final String	RESULT_POLL_HAS_ALREADY_VOTED					= "CrowdLyricsService.RESULT_POLL_HAS_ALREADY_VOTED";

	/**
	 * It stands for "it is an instrumental" lyrics.
	 */
	public static final String	EXTRA_ADD_LYRICS_IS_INSTRUMENTAL				= "CrowdLyricsService.EXTRA_ADD_LYRICS_IS_INSTRUMENTAL";

	/**
	 * When set, the local track is updated after the vote.
	 */
	public static final String	EXTRA_VOTE_ONLY									= "CrowdLyricsService.EXTRA_VOTE_ONLY";

	/**
	 * It stands for the value of the vote (+/-).
	 */
	public static final String	EXTRA_VOTE										= "CrowdLyricsService.EXTRA_VOTE";
	
	/**
	 * It stands if the posted lyrics is triggering the resync saving process 
	 */
	public static final String	EXTRA_NEEDS_RESYNC								= "CrowdLyricsService.EXTRA_NEEDS_RESYNC";

	public CrowdLyricsService()
	{
		// The name given here is used for the worker thread.
		super("CrowdLyricsService");
	}

	/**
	 * It submits lyrics to the services and fills the result intent.
	 * 
	 * @param context
	 *            [in] {@link Context}: Nothing is done when it is null.
	 * @param intent
	 *            [in] {@link Intent}: The result intent.
	 * @param lyricsBody
	 *            [in] {@link String}: The lyrics body to be posted to services.
	 * @param isInstrumental
	 *            [in] {@link Boolean}: A flag to state that lyrics are
	 *            instrumental or not.
	 * @param mxmCoreTrack
	 *            [in] {@link MXMCoreTrack}: The core track object.
	 * @param trackTemp
	 *            [in] {@link TrackEntry}: The local track entry, may be null.
	 * @param coreLyrics
	 *            [in] {@link MXMCoreLyrics}: The current {@link MXMCoreLyrics}
	 *            object that will be pass to the API.
	 * @param keyPressedCount
	 *            [in] int: The number of time user has pressed some key/buttons
	 *            inside of the sections.
	 * @param timeSpent
	 *            [in] long: Much time user has spent inside of the sections.
	 */
	public static void submitLyrics(Context context, final Intent intent, String lyricsBody, boolean isInstrumental, final MXMCoreTrack mxmCoreTrack,
			final TrackEntry trackTemp, final MXMCoreLyrics coreLyrics, final int keyPressedCount, final long timeSpent)
	{
		// The intent is left untouched in this case, so it carries no action and no result extras.
		if (context == null) return;

		Context ctx = context.getApplicationContext();
		// An instrumental submission needs no body. Any other submission needs a non-empty one;
		// otherwise the generic error is returned and the server is never called.
		if (!isInstrumental && TextUtils.isEmpty(lyricsBody))
		{
			putUnknownError(ctx, intent);
			return;
		}

		// Without a local entry, all four values go to the API as null. The server track id still
		// comes from mxmCoreTrack, which is read unconditionally below and so must not be null.
		String localPath = trackTemp != null ? trackTemp.getPath() : null;
		String trackName = trackTemp != null ? trackTemp.getTitle() : null;
		String artistName = trackTemp != null ? trackTemp.getArtist() : null;
		String albumName = trackTemp != null ? trackTemp.getAlbum() : null;

		// The action is set before any call, so every outcome below, success or failure, is
		// delivered under the post result action.
		intent.setAction(CrowdLyricsService.ACTION_POST_LYRICS_RESULT);

		/**
		 * Instrumental tracks skip posting a lyrics body.
		 */
		LyricsResponseHandler resultPost = null;
		if (!isInstrumental)
		{
			// -1 stands for "no current lyrics id" when coreLyrics is null. The body returned by
			// the server replaces the submitted one, so the feedback call and the result extra
			// carry the returned text.
			resultPost = MxmApplication.getApiService().validateLyrics(ctx, mxmCoreTrack.getTrackId(), localPath, trackName, artistName, albumName, lyricsBody, coreLyrics != null ? coreLyrics.getLyricsId() : -1L, new MXMTurkey(RequestPriority.FOREGROUND));
			lyricsBody = resultPost.getLyricsBody();
		}

		// Feedback is sent only after a successful post, or directly for instrumentals, where
		// resultPost stays null. The else branch is therefore reached only with a non-null
		// resultPost whose status failed.
		if (((resultPost != null) && resultPost.getStatusCode().isSuccess()) || isInstrumental)
		{
			CrowdPostFeedbackSubmitHandler resultFeedback = null;
			HashMap<String, Object> extraOptions = new HashMap<String, Object>();
			extraOptions.put("num_keypressed", keyPressedCount);
			extraOptions.put("time_spent", timeSpent);
			// On the instrumental path, lyricsBody is still the value taken from the intent and
			// may be null or empty.
			resultFeedback = MxmApplication.getApiService().postLyrics(ctx, mxmCoreTrack.getTrackId(), coreLyrics != null ? coreLyrics.getLyricsId() : -1L, localPath, trackName, artistName, albumName, lyricsBody, isInstrumental, extraOptions, new MXMTurkey(RequestPriority.FOREGROUND));
			if (resultFeedback.getStatusCode().isSuccess())
			{
				intent.putExtra(CrowdLyricsService.EXTRA_MXM_TRACK, (Parcelable) mxmCoreTrack);
				intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY, true);
				intent.putExtra(CrowdLyricsService.EXTRA_LYRICS_BODY, lyricsBody);
				intent.putExtra(CrowdLyricsService.RESULT_CROWD_FEEDBACK, (Parcelable) resultFeedback.getData());

				/*
				 * The user profile as it was before this feedback, if any.
				 */
				MXMCrowdUser oldProfile = CrowdProfileHelper.getUserAfterFeedback(ctx, resultFeedback.getData());
				if (oldProfile != null)
					intent.putExtra(CrowdLyricsService.RESULT_OLD_CROWD_USER, (Parcelable) oldProfile);

				// The resync flag exists only on the posting path. For instrumentals the extra is
				// absent, so receivers must supply their own default.
				if (resultPost != null)
					intent.putExtra(CrowdLyricsService.EXTRA_NEEDS_RESYNC, resultPost.getNeedsResync());
				
				// The local track is updated before the reload, so this update happens even if the
				// reload below fails.
				SpotifyHelper.updateTrack(ctx, mxmCoreTrack.getLocalTrackId(), mxmCoreTrack.getTrackId(), true, false);

				/*
				 * Now we reload the track to get the updated lyrics.
				 */
				MacroCrowdLyricsHandler resultSync = MxmApplication.getApiService().getMacroLyrics(ctx, mxmCoreTrack.getTrackId(), mxmCoreTrack.getTrackName(), mxmCoreTrack.getArtistName(), mxmCoreTrack.getAlbumName(), mxmCoreTrack.getTrackLength(), null, false, 0, -1, null);
				// If the reload fails, the broadcast still reports success, but it has no
				// EXTRA_MXM_CROWDLYRICS and the database is not touched.
				if ((resultSync != null) && resultSync.getStatusCode().isSuccess())
				{
					MXMCoreLyrics lyrics = resultSync.getLyrics();
					if ((lyrics != null) && lyrics.getStatusCode().isSuccess())
					{
						intent.putExtra(CrowdLyricsService.EXTRA_MXM_CROWDLYRICS, (Parcelable) lyrics);
						/**
						 * A body that parses as a JSON array holds subtitles.
						 */
						JSONArray subtitleObj = null;
						try
						{
							// The parse only decides track_has_subtitle. A plain-text body is not
							// a JSON array and throws, which leaves subtitleObj null and the flag
							// at 0.
							subtitleObj = new JSONArray(lyrics.getBody());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						/**
						 * Here we finally update the database, TTL included.
						 */
						ContentValues values = new ContentValues();
						values.put("track_lyric", lyrics.getBody());
						values.put("track_instrumental", isInstrumental);
						values.put("track_has_subtitle", subtitleObj == null ? 0 : 1);
						values.put("track_lyric_mxm_id", lyrics.getLyricsId());
						// Both TTL columns are stamped with the same current time of this update.
						values.put("track_ttl", System.currentTimeMillis());
						values.put("track_ttl2", System.currentTimeMillis());
						// The row is addressed by the server track id, passed as text, not by the
						// local track id.
						ctx.getApplicationContext().getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(mxmCoreTrack.getTrackId())), values, null, null);
					}
				}
			}
			else
			{
				// The feedback call was rejected. The hint, dirty message and spam flag here come
				// from the feedback response, not from the post.
				intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY, false);
				intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_MESSAGE, resultFeedback.getHint());
				intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_DIRTY_ERROR_MESSAGE, resultFeedback.getDirty());
				intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_SPAM_ERROR_FLAG, resultFeedback.isSpam());
			}
		}
		else
		{
			intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY, false);
			intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_MESSAGE, resultPost.getHint());
			intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_DIRTY_ERROR_MESSAGE, resultPost.getDirty());
			intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_SPAM_ERROR_FLAG, resultPost.isSpam());
		}
	}

	/**
	 * It puts an unknown result inside of the broadcaster result.
	 * 
	 * @param context
	 *            [in] {@link Context}
	 * @param intent
	 *            [in] {@link Intent}
	 */
	private static void putUnknownError(Context context, Intent intent)
	{
		// If either argument is null, nothing is written.
		if ((context != null) && (intent != null))
		{
			intent.setAction(ACTION_POST_LYRICS_RESULT);
			intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY, false);
			// The dirty message is the fixed text "unknown_error", unlike the server-supplied
			// messages used elsewhere.
			intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_MESSAGE, context.getString(R.string.fragment_syncing_submit_error));
			intent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_DIRTY_ERROR_MESSAGE, "unknown_error");
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent or a null action returns without any broadcast, so no listener receives a
		// reply.
		if (intent == null) return;
		if (intent.getAction() == null) return;

		/**
		 * Start time, used to enforce the minimum duration.
		 */
		long start = System.currentTimeMillis();

		/**
		 * The tracks the action operates on, taken from the current intent.
		 */
		TrackEntry trackTemp = intent.getParcelableExtra(CrowdLyricsService.EXTRA_TRACK_ENTRY);
		MXMCoreTrack mxmCoreTrack = intent.getParcelableExtra(CrowdLyricsService.EXTRA_MXM_TRACK);

		Intent nwIntent = new Intent();

		// A request without the server track is rejected here, since every action reads it. The
		// error carries ACTION_POST_LYRICS_RESULT whatever action was requested.
		if (mxmCoreTrack == null)
		{
			/**
			 * Without any track we can only send back a generic error.
			 */
			putUnknownError(this, nwIntent);
			sendResultBroadcast(nwIntent, start);
			return;
		}

		if (CrowdLyricsService.ACTION_POST_LYRICS.equals(intent.getAction()))
		{
			boolean isInstrumental = intent.getBooleanExtra(CrowdLyricsService.EXTRA_ADD_LYRICS_IS_INSTRUMENTAL, false);
			String lyricsBody = intent.getStringExtra(CrowdLyricsService.EXTRA_LYRICS_BODY);
			final MXMCoreLyrics coreLyrics = intent.getParcelableExtra(CrowdLyricsService.EXTRA_MXM_LYRICS);
			final int keyPressedCount = intent.getIntExtra(CrowdLyricsService.EXTRA_KEY_PRESSED_COUNT, 0);
			final long timeSpent = intent.getLongExtra(CrowdLyricsService.EXTRA_TIME_SPENT, 0);
			submitLyrics(this, nwIntent, lyricsBody, isInstrumental, mxmCoreTrack, trackTemp, coreLyrics, keyPressedCount, timeSpent);
		}

		else if (CrowdLyricsService.ACTION_EDIT_GET_POLL.equals(intent.getAction()) || CrowdLyricsService.ACTION_EDIT_GET_POLL_MENU.equals(intent.getAction()))
		{
			// The reply action mirrors the request: the menu variant gets its own result action,
			// kept apart from the plain poll result.
			nwIntent.setAction(CrowdLyricsService.ACTION_EDIT_GET_POLL.equals(intent.getAction()) ? CrowdLyricsService.ACTION_EDIT_GET_POLL_RESULT : CrowdLyricsService.ACTION_EDIT_GET_POLL_RESULT_MENU);

			/**
			 * Resulting vote parsed data.
			 */
			int progress = 0;
			int positiveRatio = 0;
			int negativeRatio = 0;
			// These defaults are sent when the lyrics or the poll cannot be loaded: progress and
			// both ratios 0, and -1 for "unknown vote".
			int hasAlreadyVoted = -1;
			MXMCrowdVote resultVote = null;
			MXMCrowdLyrics coreLyrics = (MXMCrowdLyrics) intent.getParcelableExtra(CrowdLyricsService.EXTRA_MXM_CROWDLYRICS);
			/**
			 * When no crowd lyrics were passed, we download them.
			 */
			if (coreLyrics == null)
			{
				MacroCrowdLyricsHandler resultTrack = MxmApplication.getApiService().getMacroLyrics(getApplicationContext(), mxmCoreTrack.getTrackId(), mxmCoreTrack.getTrackName(), mxmCoreTrack.getArtistName(), mxmCoreTrack.getAlbumName(), mxmCoreTrack.getTrackLength(), null, false, 0, -1, null);
				if ((resultTrack != null) && resultTrack.getStatusCode().isSuccess())
					coreLyrics = resultTrack.getCrowdLyrics();
			}
			// The poll is queried only for lyrics with a successful status, whether they were
			// passed in or downloaded above.
			if ((coreLyrics != null) && coreLyrics.getStatusCode().isSuccess())
			{
				/**
				 * Download the latest data relative to the Poll.
				 */
				CrowdPollHandler result = MxmApplication.getApiService().getLyricsPoll(getApplicationContext(), mxmCoreTrack.getTrackId(), coreLyrics.getLyricsId(), null);
				if (result.getStatusCode().isSuccess())
				{
					progress = result.getData().getPollProgressRatio();
					positiveRatio = result.getData().getPositiveVotesRatio();
					negativeRatio = result.getData().getNegativeVotesRatio();
					// The vote embedded in the lyrics is used first. A separate vote request is
					// made only when that vote is missing or unsuccessful, and a failed request
					// leaves resultVote null.
					resultVote = coreLyrics.getVote();
					if ((resultVote == null) || (!resultVote.getStatus().isSuccess()))
					{
						CrowdVoteHandler resultVoteTemp = MxmApplication.getApiService().getLyricsVote(getApplicationContext(), mxmCoreTrack.getTrackId(), coreLyrics.getLyricsId(), null);
						if (resultVoteTemp.getStatusCode().isSuccess())
							resultVote = resultVoteTemp.getData();
						else
							resultVote = null;
					}
					// The value is 1 when the vote isOk, 0 when a vote exists but is not ok, and
					// -1 when there is no vote.
					hasAlreadyVoted = resultVote != null ? (resultVote.isOk() ? 1 : 0) : -1;
				}
			}
			// The lyrics are sent back even when they are null or their status failed.
			nwIntent.putExtra(CrowdLyricsService.EXTRA_MXM_CROWDLYRICS, (Parcelable) coreLyrics);
			nwIntent.putExtra(CrowdLyricsService.RESULT_POLL_PROGRESS, progress);
			nwIntent.putExtra(CrowdLyricsService.RESULT_POLL_POSITIVE_RATIO, positiveRatio);
			nwIntent.putExtra(CrowdLyricsService.RESULT_POLL_NEGATIVE_RATIO, negativeRatio);
			nwIntent.putExtra(CrowdLyricsService.RESULT_POLL_HAS_ALREADY_VOTED, hasAlreadyVoted);
		}

		else if (CrowdLyricsService.ACTION_SEND_POLL_VOTE.equals(intent.getAction()))
		{
			/**
			 * We ask the service to vote.
			 */
			nwIntent.setAction(CrowdLyricsService.ACTION_SEND_POLL_VOTE_RESULT);

			/**
			 * Vote data.
			 */
			boolean vote = intent.getBooleanExtra(CrowdLyricsService.EXTRA_VOTE, true);
			// When EXTRA_VOTE is missing, the vote defaults to true.
			MXMCrowdLyrics coreLyrics = (MXMCrowdLyrics) intent.getParcelableExtra(CrowdLyricsService.EXTRA_MXM_CROWDLYRICS);
			HashMap<String, Object> extraOptions = new HashMap<String, Object>();
			// Only the time spent goes with a vote; the key-press count is not sent.
			extraOptions.put("time_spent", intent.getLongExtra(CrowdLyricsService.EXTRA_TIME_SPENT, 0));

			CrowdVotePostHandler resultVote = MxmApplication.getApiService().postLyricsVote(getApplicationContext(), mxmCoreTrack.getTrackId(), coreLyrics.getLyricsId(), vote, "lyrics", extraOptions, null);
			if (resultVote != null)
			{
				// Success reflects the vote call alone. The poll figures below are fetched either
				// way and stay 0 if that fetch fails.
				nwIntent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY, resultVote.getStatusCode().isSuccess());
				nwIntent.putExtra(CrowdLyricsService.EXTRA_VOTE, vote);

				/**
				 * We ask the status of the Poll again to get the updated
				 * version.
				 */
				int progress = 0;
				int positiveRatio = 0;
				int negativeRatio = 0;
				CrowdPollHandler pollData = MxmApplication.getApiService().getLyricsPoll(getApplicationContext(), mxmCoreTrack.getTrackId(), coreLyrics.getLyricsId(), null);
				if (pollData.getStatusCode().isSuccess())
				{
					progress = pollData.getData().getPollProgressRatio();
					positiveRatio = pollData.getData().getPositiveVotesRatio();
					negativeRatio = pollData.getData().getNegativeVotesRatio();
				}

				// The local track is updated only when EXTRA_VOTE_ONLY is true; by default it is
				// not.
				if (intent.getBooleanExtra(CrowdLyricsService.EXTRA_VOTE_ONLY, false))
				{
					SpotifyHelper.updateTrack(this, mxmCoreTrack.getLocalTrackId(), mxmCoreTrack.getTrackId(), true, false);
				}

				MXMCrowdUser oldProfile = CrowdProfileHelper.getUserAfterFeedback(this, resultVote.getData());
				if (oldProfile != null)
					nwIntent.putExtra(CrowdLyricsService.RESULT_OLD_CROWD_USER, (Parcelable) oldProfile);

				/**
				 * We send back the operation's parsed result.
				 */
				nwIntent.putExtra(CrowdLyricsService.RESULT_CROWD_FEEDBACK, (Parcelable) resultVote.getData());

				nwIntent.putExtra(CrowdLyricsService.RESULT_POLL_PROGRESS, progress);
				nwIntent.putExtra(CrowdLyricsService.RESULT_POLL_POSITIVE_RATIO, positiveRatio);
				nwIntent.putExtra(CrowdLyricsService.RESULT_POLL_NEGATIVE_RATIO, negativeRatio);
			}
			else
				nwIntent.putExtra(CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY, false);
		}

		// An action that matches no branch still broadcasts nwIntent, with no action set.
		sendResultBroadcast(nwIntent, start);
	}

	/**
	 * It sends the results back to the caller.
	 * 
	 * @param nwIntent
	 *            [in] {@link Intent}
	 * @param start
	 *            [in] {@link Long}
	 */
	private void sendResultBroadcast(Intent nwIntent, long start)
	{
		/**
		 * We enforce a minimum time to be passed before sending data back to
		 * the caller.
		 */
		long timeSpent = System.currentTimeMillis() - start;
		// Example: if the work took 250 ms, the thread sleeps 450 ms, so the reply arrives at
		// about 700 ms. At 700 ms or more there is no sleep. An interrupt sends the reply early.
		if (timeSpent < minDurationMs)
			try
			{
				Thread.sleep(minDurationMs - timeSpent);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		// Setting the package limits delivery to receivers inside this app.
		nwIntent.setPackage(getPackageName());
		sendBroadcast(nwIntent);
	}
}
