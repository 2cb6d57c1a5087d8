/*
 * Decides whether crowd contribution menus (edit, sync, review, translate) may be shown for a
 * track and its lyrics, builds the contributor info those menus display, and launches the matching
 * crowd screens. The boolean gates combine checks inherited from LyricsValidator with the selected
 * account type and preferences. Launch methods call a gate first, send users without an account to
 * login, and otherwise start an activity for result with fixed request codes. CrowdActionType ties
 * each contribution kind to colors, strings and a bonus type id, and CrowdInfo turns a lyrics or
 * translation contributor into a display name, role label and avatar. The review check runs
 * asynchronously through a service and a one-shot broadcast receiver.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreModelTrack;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMCrowdBonus;
import com.landalor.android.model.MXMCrowdLyrics;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.model.sync.MXMCoreSyncMetadata;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.util.ArrayList;

public class CrowdMenuHelper extends LyricsValidator {

	/**
	 * Each constant carries a main, secondary and header color resource, a "by" string resource
	 * and a bonus type id. EDIT_SPAM and REVIEW_UNKNOWN_VOTE copy every one of these values from
	 * EDIT and REVIEW, so they differ only in the reward title and subtitle chosen by the switches
	 * below.
	 */
	public enum CrowdActionType {
		SYNC(R.color.mxm_sync_lyrics, R.color.mxm_sync_lyrics_dark,
			R.color.mxm_sync_lyrics_contribute_header, R.string.crowd_sync_by,
			"lyrics_subtitle_added"),
		EDIT(R.color.mxm_edit_lyrics, R.color.mxm_edit_lyrics_dark,
			R.color.mxm_edit_lyrics_contribute_header, R.string.crowd_edit_by,
			"lyrics_missing"),
		/**
		 * Reading EDIT's getters here works because EDIT is declared earlier and is already
		 * constructed; moving this constant above EDIT would make the reference illegal.
		 * REVIEW_UNKNOWN_VOTE depends on REVIEW being declared before it in the same way.
		 */
		EDIT_SPAM(EDIT.getColorId(), EDIT.getSecondaryColorId(),
			EDIT.getContributeBgColorId(), EDIT.getString(), EDIT.getBonusTypeId()),
		TRANSLATE(R.color.mxm_translation,
			R.color.mxm_translation_dark,
			R.color.mxm_translation_contribute_header,
			R.string.crowd_translate_by, "track_bonus_translation"),
		REVIEW(R.color.mxm_review_lyrics,
			R.color.mxm_review_lyrics_dark,
			R.color.mxm_review_lyrics_contribute_header,
			R.string.crowd_review_by, "track_bonus_vote"),
		REVIEW_UNKNOWN_VOTE(REVIEW.getColorId(), REVIEW.getSecondaryColorId(),
			REVIEW.getContributeBgColorId(), REVIEW.getString(), REVIEW.getBonusTypeId());

		/**
		 * @return The main color id for the contribution type
		 */
		public int getColorId() {
			return colorId;
		}

		public int getColor(Context context) {
			return getColor(context, 1f);
		}

		/**
		 * Keeps the resource color's red, green and blue and replaces its alpha with opacity
		 * scaled to 0–255 and truncated. For example, 0.5f gives (int) 127.5 = 127 and 1f gives
		 * 255. The resource's own alpha is discarded, and opacity is expected to lie in 0..1.
		 */
		public int getColor(Context context, float opacity) {
			int color = ColorUtils.getColor(context, colorId);
			return Color.argb((int) (opacity * 255),
				Color.red(color),
				Color.green(color),
				Color.blue(color));
		}

		/**
		 * @return The secondary color id for the contribution type
		 */
		public int getSecondaryColorId() {
			return secondaryColorId;
		}

		public int getSecondaryColor(Context context) {
			return getSecondaryColor(context, 1f);
		}

		/**
		 * Applies the same alpha replacement as getColor, but to the secondary color resource.
		 */
		public int getSecondaryColor(Context context, float opacity) {
			int color = ColorUtils.getColor(context, getSecondaryColorId());
			return Color.argb((int) (opacity * 255),
				Color.red(color),
				Color.green(color),
				Color.blue(color));
		}

		public int getContributeBgColorId() {
			return contributeBgColorId;
		}

		/**
		 * Returns the header color as stored in the resource, with no opacity change.
		 */
		public int getContributeHeaderColor(Context context) {
			return ColorUtils.getColor(context, contributeBgColorId);
		}

		/**
		 * @return The display string id for the contribution type
		 */
		public int getString() {
			return string;
		}

		/**
		 * @return The crowd bonus type id for the contribution type
		 */
		public String getBonusTypeId() {
			return bonusTypeId;
		}

		/**
		 * Each of the six constants has its own title resource; the final -1 is only a fallback
		 * after the switch and is not a valid resource id.
		 */
		public int getRewardTitleId(){
			switch (this){
				case EDIT:
					return R.string.crowd_reward_edit_title;
				case EDIT_SPAM:
					return R.string.crowd_reward_edit_spam_title;
				case SYNC:
					return R.string.crowd_reward_sync_title;
				case TRANSLATE:
					return R.string.crowd_reward_translate_title;
				case REVIEW:
					return R.string.crowd_reward_review_title;
				case REVIEW_UNKNOWN_VOTE:
					return R.string.crowd_reward_review_unknown_vote_title;
			}
			return -1;
		}

		/**
		 * Mirrors getRewardTitleId with the message resources, again with -1 as the fallback after
		 * the switch.
		 */
		public int getRewardSubtitleId(){
			switch (this){
				case EDIT:
					return R.string.crowd_reward_edit_msg;
				case EDIT_SPAM:
					return R.string.crowd_reward_edit_spam_msg;
				case SYNC:
					return R.string.crowd_reward_sync_msg;
				case TRANSLATE:
					return R.string.crowd_reward_translate_msg;
				case REVIEW:
					return R.string.crowd_reward_review_msg;
				case REVIEW_UNKNOWN_VOTE:
					return R.string.crowd_reward_review_unknown_vote_msg;
			}
			return -1;
		}

		/**
		 * @return True if a crowd bonus object is one of the crowd action bonuses
		 */
		public static boolean isCrowdActionBonus(MXMCrowdBonus bonus) {

			// Only the four primary bonus ids are compared. Because EDIT_SPAM and
			// REVIEW_UNKNOWN_VOTE reuse the ids of EDIT and REVIEW, bonuses for those kinds match
			// as well. A null bonus or an empty type id returns false before equals is called.
			return bonus != null
				&& !TextUtils.isEmpty(bonus.getTypeId())
				&& (bonus.getTypeId().equals(SYNC.bonusTypeId)
				|| bonus.getTypeId().equals(EDIT.bonusTypeId)
				|| bonus.getTypeId().equals(TRANSLATE.bonusTypeId)
				|| bonus.getTypeId().equals(REVIEW.bonusTypeId));
		}

		private int colorId;
		private int secondaryColorId;
		private int contributeBgColorId;
		private int string;
		private String bonusTypeId;

		CrowdActionType(int colorId, int secondaryColorId, int contributeBgColorId, int string, String bonusTypeId) {
			this.colorId = colorId;
			this.secondaryColorId = secondaryColorId;
			this.contributeBgColorId = contributeBgColorId;
			this.string = string;
			this.bonusTypeId = bonusTypeId;
		}

	}

	/**
	 * eventString labels where a sync was started. The launch methods in this class send the
	 * ordinal instead, so reordering the constants changes the number the sync screen receives.
	 */
	public enum SyncEntrySource{
		CROWD_MENU("crowd_menu"),
		SYNC_DASHBOARD("sync_dashboard"),
		CTA("action"),
		EDIT_LYRICS("edit_lyrics"),
		REPORT_TOOL("report_tool");

		public String eventString;
		SyncEntrySource(String str){
			this.eventString = str;
		}
	}

	/**
	 * The string labels where translation editing was opened. startTranslationEdit sends the
	 * ordinal instead, so the constant order is part of what the editor reads.
	 */
	public enum TranslationEntrySource {
		CROWD_MENU("crowd_menu"),
		MODAL("translation_modal"),
		PROFILE("translation_dashboard"),
		CTA("action"),
		REPORT_TOOL("report_tool");

		public String string;
		TranslationEntrySource(String str) {
			this.string = str;
		}

	}

	/**
	 * ViewPlacement also travels as its ordinal in the translation editor intent, so its constant
	 * order matters in the same way.
	 */
	public enum ViewPlacement {
		FLOATING("floating"),
		PLAYER("player");

		public String string;
		ViewPlacement(String str) {
			string = str;
		}
	}

	/**
	 * Holds display data for one contribution: who made it, how to label them and which action it
	 * was. Instances come from the create*Info factories, which return null instead of building
	 * one when no contributor with an account exists.
	 */
	public static class CrowdInfo {

		private String photoUrl;
		private String userInitials;
		private String displayName;
		private String roleLabel;
		private CrowdActionType contributionType;
		private boolean isSelf;
		private MXMCrowdUser crowdUser;

		CrowdInfo(Context context, CrowdActionType type, MXMCrowdUser user) {
			bindUser(context, type, user);
		}

		/**
		 * For a contributor list, the photo, initials and role come from the first user, while the
		 * display name is rebuilt from the list. The bound i < 1 names at most one user. With
		 * three users, the label is that user's name (or the "you" string), i ends at 1, and
		 * displayName becomes the "and more" string with count 3 - 1 = 2. With one user, the plain
		 * name is used. A null or empty list leaves every field null.
		 */
		CrowdInfo(Context context, CrowdActionType type, ArrayList<MXMCrowdUser> users) {
			if (users != null && !users.isEmpty()) {
				MXMCrowdUser mainUser = users.get(0);
				bindUser(context, type, mainUser);

				StringBuilder secondaryLabelBuilder = new StringBuilder();
				int i = 0;

				for (; i < 1 && i < users.size(); i++) {
					MXMCrowdUser user = users.get(i);
					secondaryLabelBuilder.append(user.isMine() ? context.getString(R.string.crowd_you) : user.getDisplayName(context));
					secondaryLabelBuilder.append(", ");
				}
				//do not end with a ","
				secondaryLabelBuilder.delete(secondaryLabelBuilder.length() - ", ".length(), secondaryLabelBuilder.length());

				// When users remain after the named one, their number is passed to the "and more"
				// format; otherwise the joined name stands alone.
				if (i < users.size()) {
					displayName = context.getString(R.string.crowd_translated_by_and_more, secondaryLabelBuilder.toString(), users.size() - i);
				} else {
					displayName = secondaryLabelBuilder.toString();
				}
			} else {
				return;
			}

		}

		/**
		 * For the current user, details come from the signed-in profile instead of the given crowd
		 * user. crowdUser is replaced by the profile's own crowd user, the name becomes the "you"
		 * string, and initials come from the profile. Any other user supplies photo, name and
		 * initials directly.
		 */
		private void bindUser(Context context, CrowdActionType type, MXMCrowdUser user) {
			contributionType = type;
			isSelf = user.isMine();

			if (isSelf) {
				AccountType account = UserAccountManager.getSelectedAccount(context);
				MXMCoreUser currentUser = MXMCoreUser.getInstance(context);
				crowdUser = MXMCoreUser.getInstance(context).getCrowdUser();
				// photoUrl stays null with no account, NONE or MXM, so only the initials remain
				// available for the avatar.
				photoUrl = (account == null || account.equals(AccountType.NONE) || account.equals(AccountType.MXM))
					? null : currentUser.getPictureUrl();
				displayName = context.getResources().getString(R.string.crowd_you);
				userInitials = currentUser.getInitials();
			} else {
				crowdUser = user;
				photoUrl = user.getProfilePhotoUrl();
				displayName = user.getDisplayName(context);
				userInitials = user.getInitials();
			}

			// A review by a moderator gets the curator label. Every other case uses the rank of
			// crowdUser, which for the current user is the profile's crowd user. The moderator
			// flag is always read from the passed user.
			roleLabel = (type == CrowdActionType.REVIEW && user.isModerator()) ? context.getString(R.string.lyrics_curator) : crowdUser.getRankName();
		}

		public String getPhotoUrl() {
			return photoUrl;
		}

		/**
		 * Builds a letter avatar from the stored initials, colored by the crowd user's rank, for
		 * use as the image when no photo URL is available.
		 */
		public Drawable getAvatarDrawable(Context context) {
			return LetterAvatarDrawable.builder(context)
				.withInitials(userInitials)
				.color(crowdUser.getRankColor())
				.build();
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getRoleLabel() {
			return roleLabel;
		}

		public MXMCrowdUser getCrowdUser() {
			return crowdUser;
		}

		/**
		 * Equality compares type, photoUrl and displayName only, ignoring crowdUser and roleLabel.
		 * isSameCrowdUser compares crowd user keys instead.
		 */
		@Override
		public boolean equals(Object anObject) {
			if (anObject != null && anObject instanceof CrowdInfo) {
				CrowdInfo other = (CrowdInfo) anObject;
				return other.contributionType == contributionType && TextUtils.equals(other.photoUrl, photoUrl) && TextUtils.equals(other.displayName, displayName);
			}

			return false;
		}
	}

	/**
	 * Delegates to canShowLocalCrowdMenu, which adds the crowd-enabled, instrumental and
	 * MxmBaseActivity conditions instead of the account checks.
	 */
	public static boolean canShowCrowdMenuFor(Context context, ModelTrack track) {
		return canShowLocalCrowdMenu(context, track.initFields(), track.getLyrics());
	}


	public static boolean canShowLocalCrowdMenu(Context context, MXMCoreTrack track, MXMCoreLyrics lyrics) {
		// Besides the lyrics checks, this requires crowd features enabled and a context that is a
		// MxmBaseActivity (the screens that hand back presses to their fragments).
		return !MxmApplication.getPreferenceStore().isCrowdDisabled() && hasValidTrack(track) && hasValidLyrics(track, lyrics)
			&& !isRestricted(track, lyrics) && !isLyricsInstrumental(track, lyrics)
			&& context instanceof MxmBaseActivity;
	}

	/**
	 * Delegates to the account-aware canShowCrowdMenu, not to canShowLocalCrowdMenu.
	 */
	public static boolean canShowLocalCrowdMenuFor(Context context, ModelTrack track) {
		return canShowCrowdMenu(context, track.initFields(), track.getLyrics());
	}

	public static boolean canShowCrowdMenu(Context context, MXMCoreTrack track, MXMCoreLyrics lyrics) {
		AccountType accountType = UserAccountManager.getSelectedAccount(context);
		// With no account, locked lyrics hide the menu. With an account, the lyrics must be
		// editable. Verified lyrics always hide it.
		return hasValidTrack(track) && hasValidLyrics(track, lyrics) && !isRestricted(track, lyrics) &&
			(accountType.isNone() || isLyricsEditable(track, lyrics)) &&
			(!accountType.isNone() || !isLyricsLocked(track, lyrics)) &&
			!isLyricsVerified(track, lyrics);
	}


	/**
	 * Requires only a valid track that is neither instrumental nor restricted, plus the Spotify
	 * setting; the lyrics content itself is not validated.
	 */
	public static boolean canShowTrackMenu(Context context, MXMCoreTrack track, MXMCoreLyrics lyrics) {
		return hasValidTrack(track) && !isLyricsInstrumental(track, lyrics) && !isRestricted(track, lyrics) && PlaybackSettings.isSpotifyEnabled();
	}

	/**
	 * Unlike canShowCrowdMenu, signed-in users need no editability here, and either valid lyrics
	 * or valid crowd lyrics are enough. Locked lyrics still hide the menu when there is no
	 * account.
	 */
	public static boolean canShowReviewMenu(Context context, MXMCoreTrack track, MXMCoreLyrics lyrics, MXMCrowdLyrics crowdLyrics) {
		AccountType accountType = UserAccountManager.getSelectedAccount(context);

		return hasValidTrack(track) && !isRestricted(track, lyrics) && !isLyricsVerified(track, lyrics) && (!accountType.isNone() || !isLyricsLocked(track, lyrics))
			&& (hasValidLyrics(track, lyrics) || hasValidCrowdLyrics(track, crowdLyrics));
	}

	/**
	 * Delegates to canShowTrackMenu, so the result follows the Spotify setting and the
	 * instrumental check, not the review rules.
	 */
	public static boolean canShowReviewMenuFor(Context context, ModelTrack track) {
		return canShowTrackMenu(context, track.initFields(), track.getLyrics());
	}

	/**
	 * Async check for canReview returning a callback containing the data
	 */
	public static interface VoteCallback {
		/**
		 * @param trackId     The review's track id
		 * @param canVote     The user can vote for this track
		 * @param hasVoted    The user has already voted for this track
		 */
		public void onReviewResult(long trackId, boolean canVote, boolean hasVoted);
	}

	/**
	 * Check if a track can be reviewed by the current user with the current active account
	 * No loading required because {@link VoteCallback#onReviewResult(long, boolean, boolean)} will be called when all is ready.
	 */
	public static void checkCanReviewAsync(Context context, MXMCoreTrack track, MXMCoreLyrics lyrics, MXMCrowdLyrics crowdLyrics, final VoteCallback callback) {
		// Without a context or a callback, nothing is reported. Other paths either call the
		// callback right away or leave it to the receiver.
		if (context == null || callback == null) {
			return;
		}

		// -1 stands in the reported result when no track was given.
		final long trackId = track != null ? track.getTrackId() : -1;
		AccountType accountType = UserAccountManager.getSelectedAccount(context);

		// These conditions are the same as in canShowCrowdMenu. When any fails, the callback
		// receives canVote and hasVoted both false synchronously, and the service is never
		// started.
		if(!hasValidTrack(track) || !hasValidLyrics(track, lyrics) || isRestricted(track, lyrics) || isLyricsVerified(track, lyrics) ||
			(!accountType.isNone() && !isLyricsEditable(track, lyrics)) || (accountType.isNone() && isLyricsLocked(track, lyrics))) {
			callback.onReviewResult(trackId, false, false);
			return;
		}

		IntentFilter filter = new IntentFilter("CrowdLyricsService.ACTION_EDIT_GET_POLL_RESULT_MENU");
		// The receiver handles one reply only: whatever happens while reading the result, the
		// finally block unregisters it.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				// An exception while reading the extras is logged and leaves the callback
				// uncalled.
				try {
					MXMCrowdLyrics crowdLyricsResult = crowdLyrics != null ? crowdLyrics : (MXMCrowdLyrics) intent.getParcelableExtra("CrowdLyricsService.EXTRA_MXM_CROWDLYRICS");
					int reviewVote = intent.getIntExtra("CrowdLyricsService.RESULT_POLL_HAS_ALREADY_VOTED", -1);
					boolean canReviewTrack = crowdLyricsResult != null && crowdLyricsResult.getPoll().canVote();

					// Crowd lyrics passed by the caller take precedence over those in the
					// broadcast. A vote value of -1 means no vote yet: with a poll that allows
					// voting, this gives canVote true and hasVoted false. Any other value, such as
					// 1, gives canVote false and hasVoted true. Missing crowd lyrics always give
					// canVote false.
					callback.onReviewResult(trackId, canReviewTrack && reviewVote == -1, reviewVote != -1);
				} catch (Exception e) {
					AppLogger.errorWithThrowable("CrowdMenuHelper", "Problem using canReviewAsync", e);
				} finally {
					try {
						context.unregisterReceiver(this);
					} catch (Exception e) {
						AppLogger.errorWithThrowable("CrowdMenuHelper", "Problem using canReviewAsync", e);
					}
				}
			}
		};

		// Registering before starting the service means the reply broadcast cannot arrive while no
		// receiver exists.
		context.registerReceiver(receiver, filter);
		Intent service = new Intent(context, CrowdLyricsService.class);
		service.setAction("CrowdLyricsService.ACTION_EDIT_GET_POLL_MENU");
		// The track, lyrics and crowd lyrics are cast to Parcelable for the extras, so their
		// runtime types must implement it or the cast throws.
		service.putExtra("CrowdLyricsService.EXTRA_MXM_TRACK", (Parcelable) track);
		service.putExtra("CrowdLyricsService.EXTRA_MXM_LYRICS", (Parcelable) lyrics);
		service.putExtra("CrowdLyricsService.EXTRA_MXM_CROWDLYRICS", (Parcelable) crowdLyrics);
		context.startService(service);
	}

	public static boolean hasVerifiedLyrics(ModelTrack track) {
		return isLyricsVerified(track.initFields(), track.getLyrics());
	}

	public static boolean hasRestrictedLyrics(ModelTrack track) {
		return isRestricted(track.initFields(), track.getLyrics());
	}

	/**
	 * A contributor counts only when the user object exists and has an account; null lyrics give
	 * false. The review and sync checks below follow the same rule.
	 */
	public static boolean hasEditContributor(MXMCoreLyrics lyrics) {
		return lyrics == null ? false : lyrics.getLyricsUser() != null && lyrics.getLyricsUser().hasAccount();
	}

	public static boolean hasReviewContributor(MXMCoreLyrics lyrics) {
		return lyrics == null ? false : lyrics.getVerifiedUser() != null && lyrics.getVerifiedUser().hasAccount();
	}

	public static boolean hasSyncContributor(MXMCoreLyrics lyrics) {
		return lyrics == null ? false : lyrics.getSubtitleUser() != null && lyrics.getSubtitleUser().hasAccount();
	}

	/**
	 * getContributors(false) is used only to test whether any contributor exists;
	 * createTranslateInfo then reads getContributors(true) for the displayed list.
	 */
	public static boolean hasTranslationContributors(MXMCoreTranslation translation) {
		if (translation == null) {
			return false;
		}
		ArrayList<MXMCrowdUser> contributors = translation.getContributors(false);
		return contributors != null && contributors.size() > 0;
	}

	/**
	 * Create an edit info for an entry
	 */
	public static CrowdInfo createEditInfo(Context context, MXMCoreLyrics lyrics) {
		// Returns null when there is no edit contributor with an account, so callers must handle a
		// missing info.
		return hasEditContributor(lyrics)
			? new CrowdInfo(context, CrowdActionType.EDIT, lyrics.getLyricsUser()) : null;
	}

	public static CrowdInfo createEditInfoFor(Context context, ModelTrack track) {
		return createEditInfo(context, track.getLyrics());
	}

	/**
	 * Create a Review info for an entry
	 */
	public static CrowdInfo createReviewInfo(Context context, MXMCoreLyrics lyrics) {
		return hasReviewContributor(lyrics)
			? new CrowdInfo(context, CrowdActionType.REVIEW, lyrics.getVerifiedUser()) : null;
	}

	public static CrowdInfo createReviewInfoFor(Context context, ModelTrack track) {
		return createReviewInfo(context, track.getLyrics());
	}

	/**
	 * Create a sync info for an entry
	 */
	public static CrowdInfo createSyncInfo(Context context, MXMCoreLyrics lyrics) {
		if (hasSyncContributor(lyrics)) {
			MXMCrowdUser crowdUser = lyrics.getSubtitleUser();
			return new CrowdInfo(context, CrowdActionType.SYNC, crowdUser);
		}

		return null;
	}

	public static CrowdInfo createSyncInfoFor(Context context, ModelTrack track) {
		return createSyncInfo(context, track.getLyrics());
	}

	public static CrowdInfo createTranslateInfoFor(Context context, ModelTrack track) {
		return createTranslateInfo(context, track.getTranslation());
	}

	/**
	 * Create a translate info for an entry
	 */
	public static CrowdInfo createTranslateInfo(Context context, MXMCoreTranslation translation) {
		return hasTranslationContributors(translation) ? new CrowdInfo(context, CrowdActionType.TRANSLATE, translation.getContributors(true)) : null;
	}

	/**
	 * Utilities to easily open the translations Activity
	 *
	 * @param activity The current foreground activity
	 * @param modelTrack The track to translate
	 * @param source The place where the edit was opened from
	 */
	public static void openTranslationEditor(MxmActivity activity, MXMCoreModelTrack modelTrack, TranslationEntrySource source, ViewPlacement viewPlacement) {
		openTranslationEditorWithLanguage(activity, modelTrack, null, source, viewPlacement);
	}

	/**
	 * Utilities to easily open the translations Activity
	 *
	 * @param activity The current foreground activity
	 * @param modelTrack The track to translate
	 * @param language if not null, the activity will open directly on this language tab
	 * @param source The place where the edit was opened from
	 */
	public static void openTranslationEditorWithLanguage(MxmActivity activity, MXMCoreModelTrack modelTrack, String language, TranslationEntrySource source, ViewPlacement viewPlacement) {
		startTranslationEdit(activity, modelTrack.getTrack(), modelTrack.getLyrics(), modelTrack.getTranslation(), language, source, viewPlacement);
	}

	/**
	 * Utilities to easily open the translations Activity
	 *
	 * @param activity The current foreground activity
	 * @param track The track to translate
	 * @param lyrics The lyrics to translate
	 * @param translation current translation object
	 * @param language If not null, the activity will open directly on this language tab
	 * @param viewPlacement Where the CTA is originating from
	 * @param source The place where the edit was opened from
	 */
	public static void startTranslationEdit(final MxmActivity activity, MXMCoreTrack track, MXMCoreLyrics lyrics, MXMCoreTranslation translation, String language, TranslationEntrySource source, ViewPlacement viewPlacement) {
		// The gate is canShowTrackMenu, so translation editing is blocked for instrumental or
		// restricted tracks and when Spotify is disabled. Users without an account go to login
		// with code 13 and the "edit_translation" label instead.
		if (!canShowTrackMenu(activity, track, lyrics)) {
			return;
		}

		if (!UserAccountManager.hasSelectedAccount(activity)) {
			LoginActivity.startLogin(activity,
				null,
				LoginActivity.DialogType.LOG_IN,
				13,
				"edit_translation");
		} else if(NetworkUtils.isNetworkConnected(activity) && track != null) {
			Intent intent = new Intent(activity, TranslationEditActivity.class);
			intent.putExtra("TranslationEditActivity.EXTRA_TRACK", (Parcelable) track);
			intent.putExtra("TranslationEditActivity.EXTRA_LYRICS", (Parcelable) lyrics);
			intent.putExtra("TranslationEditActivity.EXTRA_TRANSLATION", (Parcelable) translation);
			// Source and placement travel as ordinals, so both must be non-null or ordinal()
			// throws.
			intent.putExtra("TranslationEditActivity.EXTRA_SOURCE", source.ordinal());
			intent.putExtra("TranslationEditActivity.EXTRA_CONTEXT", viewPlacement.ordinal());
			// An empty language is treated like null: no language extra is added, so the editor is
			// not pointed at a specific tab.
			if (!TextUtils.isEmpty(language)) {
				intent.putExtra("TranslationEditActivity.EXTRA_LANGUAGE", language);
			}

			// The editor's result comes back to this activity under request code 577.
			activity.startActivityForResult(intent, 577);
		} else {
			// Reached when the device is offline or the track is null.
			Toast.makeText(activity,
				R.string.error_use_no_track, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Utilities to easily vote for the lyrics
	 */
	public static void voteLyrics(MxmActivity activity, ModelTrack track, CrowdLyricsActivity.LyricsEventType source) {
		startVoteLyrics(activity, track.initFields(), track.getLyrics(), track.getCrowdLyrics(), source);
	}

	/**
	 * Utilities to easily vote for the lyrics
	 */
	public static void startVoteLyrics(final MxmActivity activity, final MXMCoreTrack track, MXMCoreLyrics lyrics, MXMCrowdLyrics crowdLyrics, CrowdLyricsActivity.LyricsEventType source) {
		// The review gate runs only when crowd lyrics exist. With null crowd lyrics, the flow
		// continues straight to login or the vote screen.
		if (activity == null || (crowdLyrics != null && !canShowReviewMenu(activity, track, lyrics, crowdLyrics))) {
			return;
		}

		if (!UserAccountManager.hasSelectedAccount(activity)) {
			LoginActivity.startLogin(activity,
				null,
				LoginActivity.DialogType.LOG_IN,
				12,
				"vote_lyrics");
		} else if(NetworkUtils.isNetworkConnected(activity) && track != null) {
			final Intent intent = new Intent(activity, CrowdLyricsActivity.class);
			intent.setAction("ACTION_VOTE_LYRICS");
			intent.putExtra("EXTRA_CROWD_LYRICS_MXMTRACK", (Parcelable) track);
			intent.putExtra("EXTRA_CROWD_LYRICS_MXMLYRICS", (Parcelable) lyrics);
			intent.putExtra("EXTRA_CROWD_LYRICS_MXMCROWDLYRICS", (Parcelable) crowdLyrics);
			intent.putExtra("EXTRA_CROWD_VOTE_ONLY", true);
			intent.putExtra("EXTRA_SOURCE", source.ordinal());

			// Reading the Spotify id here needs a non-null track, which the network branch
			// condition already guarantees.
			boolean hasSpotifyId = !TextUtils.isEmpty(track.getSpotifyId());
			// A PlblActivity host always opens as local playing. Otherwise, Spotify is
			// connected first only when the track has a Spotify id and every Spotify check passes.
			// In all other cases the screen opens with local playing false.
			if (activity instanceof PlblActivity) {
				intent.putExtra("EXTRA_IS_LOCAL_PLAYING_TRACK", true);
				activity.startActivityForResult(intent, 503);
			} else if (!hasSpotifyId || !SpotifyHelper3.isSpotifyAvailable(activity, ServiceType.SPOTIFY)
 || !StreamingManager.getInstance().isServiceSupported(1, activity)) {
				intent.putExtra("EXTRA_IS_LOCAL_PLAYING_TRACK", false);
				activity.startActivityForResult(intent, 503);
			} else {
				// The intent is launched only from onConnected, after the connection is up.
				// onError instead shows the message as a long toast posted to the main looper, so
				// the toast is shown whatever thread runs the callback.
				SpotifyHelper.connectAndRun(activity, track, new PlaybackListener.SpotifyCallback2() {
					@Override public void onConnected() throws RemoteException {
						intent.putExtra("EXTRA_IS_LOCAL_PLAYING_TRACK", true);
						activity.startActivityForResult(intent, 503);
					}

					@Override public void onError(String errorMsg) throws RemoteException {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override public void run() {
								Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			}
		} else {
			// Reached when the device is offline or the track is null.
			Toast.makeText(activity,
				R.string.error_use_no_track, Toast.LENGTH_SHORT).show();
		}
	}

	public static void editLyrics(Activity activity, ModelTrack track, CrowdLyricsActivity.LyricsEventType source, boolean isLocalPlaying) {
		startEditLyrics(activity, track.initFields(), track.getLyrics(), track.getCrowdLyrics(), source, isLocalPlaying);
	}

	public static void startEditLyrics(Activity activity, MXMCoreTrack track, MXMCoreLyrics lyrics, MXMCrowdLyrics crowdLyrics, CrowdLyricsActivity.LyricsEventType source, boolean isLocalPlaying) {
		startEditLyricsAtLine(activity, track, lyrics, crowdLyrics, -1, source, isLocalPlaying);
	}

	/**
	 * No gate, login or network check runs here, so callers decide beforehand; startEditLyrics
	 * passes -1 for currentLine. The result returns under request code 502.
	 */
	public static void startEditLyricsAtLine(Activity activity, MXMCoreTrack track, MXMCoreLyrics lyrics, MXMCrowdLyrics crowdLyrics, int currentLine, CrowdLyricsActivity.LyricsEventType source, boolean isLocalPlaying) {
		final Intent intent = new Intent(activity, CrowdLyricsActivity.class);
		intent.setAction("ACTION_EDIT_LYRICS");
		intent.putExtra("EXTRA_CROWD_LYRICS_MXMTRACK", (Parcelable) track);
		intent.putExtra("EXTRA_CROWD_LYRICS_MXMLYRICS", (Parcelable) lyrics);
		intent.putExtra("EXTRA_CROWD_LYRICS_MXMCROWDLYRICS", (Parcelable) crowdLyrics);
		intent.putExtra("EXTRA_IS_LOCAL_PLAYING_TRACK", isLocalPlaying);
		intent.putExtra("EXTRA_SOURCE", source.ordinal());
		intent.putExtra("EXTRA_CURRENT_LINE", currentLine);

		activity.startActivityForResult(intent, 502);
	}

	public static void startAddLyrics(final MxmActivity activity, ModelTrack track, TrackEntry entry, CrowdLyricsActivity.LyricsEventType source) {
		startAddLyrics(activity, track.initFields(), entry, source);
	}

	/**
	 * Follows the same flow as startVoteLyrics, with the add-lyrics action, request code 501 and
	 * login code 6. No menu gate applies, so only a null activity stops it, and the TrackEntry is
	 * passed through as an extra.
	 */
	public static void startAddLyrics(final MxmActivity activity, MXMCoreTrack track, TrackEntry entry, CrowdLyricsActivity.LyricsEventType source) {
		if (activity == null) {
			return;
		}

		if (!UserAccountManager.hasSelectedAccount(activity)) {
			LoginActivity.startLogin(activity,
				null,
				LoginActivity.DialogType.LOG_IN,
				6,
				"add_lyrics");
		} else if(NetworkUtils.isNetworkConnected(activity) && track != null) {
			final Intent intent = new Intent(activity, CrowdLyricsActivity.class);
			intent.setAction("ACTION_POST_LYRICS");
			intent.putExtra("EXTRA_CROWD_LYRICS_MXMTRACK", (Parcelable) track);
			intent.putExtra("EXTRA_CROWD_LYRICS_TRACK_ENTRY", entry);
			intent.putExtra("EXTRA_SOURCE", source.ordinal());

			boolean hasSpotifyId = !TextUtils.isEmpty(track.getSpotifyId());
			if (activity instanceof PlblActivity) {
				intent.putExtra("EXTRA_IS_LOCAL_PLAYING_TRACK", true);
				activity.startActivityForResult(intent, 501);
			} else if(!hasSpotifyId || !SpotifyHelper3.isSpotifyAvailable(activity, ServiceType.SPOTIFY)
	|| !StreamingManager.getInstance().isServiceSupported(1, activity)) {
				intent.putExtra("EXTRA_IS_LOCAL_PLAYING_TRACK", false);
				activity.startActivityForResult(intent, 501);
			} else {
				SpotifyHelper.connectAndRun(activity, track, new PlaybackListener.SpotifyCallback2() {
					@Override public void onConnected() throws RemoteException {
						intent.putExtra("EXTRA_IS_LOCAL_PLAYING_TRACK", true);
						activity.startActivityForResult(intent, 501);
					}

					@Override public void onError(String errorMsg) throws RemoteException {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override public void run() {
								Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			}
		} else {
			Toast.makeText(activity,
				R.string.error_use_no_track, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Utilities to easily sync a track
	 */
	public static void openSyncActivity(MxmActivity hostActivity, ModelTrack model, IMediaPlaybackService service, SyncEntrySource source) {
		// Unlike startSync, this opens the sync screen directly, with no gate, login or Spotify
		// connection. It takes metadata from the given playback service when one is supplied.
		Intent syncIntent = new Intent(hostActivity, SyncActivity.class);
		MXMCoreSyncMetadata syncPayload = new MXMCoreSyncMetadata();
		syncPayload.setTrack(model.initFields());
		syncPayload.setLyrics(model.getLyrics());
		syncIntent.putExtra("ModelTrackParam", model);
		// A null source simply leaves the source extra out.
		if(source != null){
			syncIntent.putExtra("SyncActivity.EXTRA_SOURCE", source.ordinal());
		}

		if(service != null){
			try {
				// pause() runs before the metadata is read, so duration() is taken after the
				// pause. On RemoteException the payload keeps no original metadata, but the
				// activity still opens.
				service.pause();
				syncPayload.setOriginalMetadata(service.getTrackName(),
					service.getArtistName(),
					service.getAlbumName(),
					"",
					service.getStreamUrl(),
					service.duration());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		syncIntent.putExtra("MXMSyncMetadata.PARAM_NAME_OBJECT", syncPayload);
		hostActivity.startActivityForResult(syncIntent, 301);
	}

	/**
	 * Utilities to easily sync a track
	 */
	public static void startSync(final MxmActivity activity, final MXMCoreTrack track, final MXMCoreLyrics lyrics, final SyncEntrySource source) {
		// The local crowd menu gate applies only when lyrics are given; null lyrics skip it.
		if (activity == null || (lyrics != null && !canShowLocalCrowdMenu(activity, track, lyrics))) {
			return;
		}

		if (!UserAccountManager.hasSelectedAccount(activity)) {
			LoginActivity.startLogin(activity,
				null,
				LoginActivity.DialogType.LOG_IN,
				5,
				"sync");
		} else {
			// Every signed-in path goes through a Spotify connection, and the sync screen opens
			// only from onConnected.
			SpotifyHelper.connectAndRun(activity, track, new PlaybackListener.SpotifyCallback2() {
				@Override
				public void onConnected() throws RemoteException {
					// The connection is checked again before use, so a callback that arrives after
					// a disconnect opens nothing.
					if (!SpotifyHelper.isConnected()) {
						return;
					}

					Intent syncIntent = new Intent(activity, SyncActivity.class);
					// source must be non-null here, since its ordinal is read.
					syncIntent.putExtra("SyncActivity.EXTRA_SOURCE", source.ordinal());
					MXMCoreSyncMetadata syncPayload = new MXMCoreSyncMetadata();
					syncPayload.setTrack(track);
					syncPayload.setLyrics(lyrics);
					// Metadata comes from the Spotify playback service. A RemoteException from
					// these calls leaves onConnected, as its signature allows, instead of being
					// caught as in openSyncActivity.
					IMediaPlaybackService service = SpotifyHelper.getService();
					syncPayload.setOriginalMetadata(service.getTrackName(),
						service.getArtistName(),
						service.getAlbumName(),
						"",
						service.getStreamUrl(),
						service.duration());
					syncIntent.putExtra("MXMSyncMetadata.PARAM_NAME_OBJECT", syncPayload);
					activity.startActivityForResult(syncIntent, 301);
				}

				@Override
				public void onError(String errorMsg) throws RemoteException {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
						}
					});
				}
			});

		}
	}

	/**
	 * Compares users by key, unlike CrowdInfo.equals. Returns false when either info, either user
	 * or either key is null, so two infos without keys never match.
	 */
	public static boolean isSameCrowdUser(CrowdInfo c1, CrowdInfo c2){
		if(c1 != null && c2 != null){
			MXMCrowdUser crowdUser1 = c1.getCrowdUser();
			MXMCrowdUser crowdUser2 = c2.getCrowdUser();
			if(crowdUser1 != null && crowdUser1.getKey() != null &&
				crowdUser2 != null && crowdUser2.getKey() != null){
				return crowdUser1.getKey().equals(crowdUser2.getKey());
			}
		}
		return false;
	}

}
