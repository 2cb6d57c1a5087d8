/*
 * A bottom-sheet panel of crowd-contribution actions for one track: edit, sync, translate, review,
 * report and a latest-activities strip. The constructor inflates the layout, routes every tappable
 * group to one ClickHandler, calls refresh and sends an analytics event. refresh derives the
 * permission flags and icons from the track through CrowdMenuHelper, then calls updateReviewState.
 * updateReviewState shows a spinner and starts an async review check; its callback stores the
 * result and calls updateReviewState again to draw the final icon. ClickHandler reads the flags
 * set by refresh and by the review callback to choose either a listener action or a locked-message
 * reason.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.ModelTrack;

import java.util.ArrayList;

public class ContributeView extends LinearLayout {

	/**
	 * Read by every refresh and by the review callback; replaced only through setModelTrack.
	 */
	private ModelTrack track;
	private AvatarStackView avatarGroup;
	private ViewGroup activitiesGroup;
	private ContributeListener listener;
	private ImageView editIcon, syncIcon, translateIcon, reviewIcon;
	private ViewGroup reportGroup;

	/**
	 * Chooses the analytics placement string and which "can't sync" message is shown.
	 */
	private boolean floating;

	// Animation loader
	private ObjectAnimator loaderAnimator;
	/**
	 * Spinning view shown only while the review result is pending.
	 */
	private View reviewLoader;

	/**
	 * Set by refresh and read only by ClickHandler to pick which locked message explains a
	 * disabled action.
	 */
	private boolean verifiedByArtist;
	private boolean instrumental;
	private boolean lyricsLocked;
	private boolean canEdit, canSync, canTranslate;

	/**
	 * While false, each updateReviewState call starts a new async review check instead of drawing
	 * a result.
	 */
	private boolean hasReviewResult;
	private boolean approved, reviewed;

	public ContributeView(Context context, ModelTrack track, boolean floating,
			ContributeListener listener) {
		super(context);

		this.track = track;
		this.floating = floating;
		this.listener = listener;
		
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.bottom_sheet_contribute, this, true);

		activitiesGroup = (ViewGroup) findViewById(R.id.bottom_sheet_contribute_latest_activities);

		ViewGroup editGroup = (ViewGroup) findViewById(R.id.bs_attribution_edit);
		editIcon = (ImageView) findViewById(R.id.bs_attribution_edit_icon);

		ViewGroup syncGroup = (ViewGroup) findViewById(R.id.bs_attribution_sync);
		syncIcon = (ImageView) findViewById(R.id.bs_attribution_sync_icon);

		ViewGroup translateGroup = (ViewGroup) findViewById(R.id.bs_attribution_translate);
		translateIcon = (ImageView) findViewById(R.id.bs_attribution_translate_icon);

		ViewGroup reviewGroup = (ViewGroup) findViewById(R.id.bs_attribution_review);
		reviewIcon = (ImageView) findViewById(R.id.bs_attribution_review_icon);
		// Looked up inside the review group rather than on the whole sheet.
		reviewLoader = reviewGroup.findViewById(R.id.bs_attribution_review_loader);
		
		reportGroup = (ViewGroup) findViewById(R.id.bs_attribution_report);
		// Fills the report group with a pale grey rounded rectangle, 10dp corner radius converted
		// to pixels.
		ViewUtils.setBackground(reportGroup, ViewUtils.createFilledRoundRect(getContext(), 
				ColorUtils.getColor(getContext(), R.color.pale_grey_three), ViewUtils.dpToPx(10f, getContext())));

		avatarGroup = (AvatarStackView) findViewById(R.id.bottom_sheet_contribute_avatar_group);

		// Clicks
		ClickHandler clickListener = new ClickHandler();
		activitiesGroup.setOnClickListener(clickListener);
		editGroup.setOnClickListener(clickListener);
		syncGroup.setOnClickListener(clickListener);
		translateGroup.setOnClickListener(clickListener);
		reviewGroup.setOnClickListener(clickListener);
		reportGroup.setOnClickListener(clickListener);
		// Must run after every view above is bound, because it sets their icons and visibility; it
		// also starts the first review check.
		refresh();

		Bundle params = new Bundle();
		params.putString(
			"context",
			floating ? CrowdMenuHelper.ViewPlacement.FLOATING.string
					: CrowdMenuHelper.ViewPlacement.PLAYER.string);
		AnalyticsHelper.sendEvent("crowd_action_showed", params);
	}

	/**
	 * A null track is ignored and the current one is kept; any exception from the refresh is
	 * printed and swallowed.
	 */
	public void setModelTrack(ModelTrack track) {
		if (track == null)
			return;
		
		try {
			// Clears the previous track's review result first; otherwise updateReviewState would
			// draw the old approval instead of checking the new track.
			resetState();
			this.track = track;
			refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recomputes permissions and icons from the current track. The report and latest-activities
	 * groups are shown or hidden here to match the current track.
	 */
	public void refresh() {

		// Check verifiedByArtist, instrumental, lyricsLocked
		verifiedByArtist = CrowdMenuHelper.hasVerifiedLyrics(track);
		// The lyrics' own flags win when lyrics are loaded; otherwise the track's instrumental
		// flag decides.
		instrumental = track.getLyrics() != null
				? track.getLyrics().isInstrumental()
				: track.getTrack() != null && track.getTrack().isInstrumental();
		// False when no lyrics are loaded.
		lyricsLocked = track.getLyrics() != null && track.getLyrics().isLocked();

		// canEdit
		canEdit = CrowdMenuHelper.canShowCrowdMenuFor(getContext(), track);
		// A disabled action shows a lock drawable tinted by MULTIPLY with the action's colour; an
		// enabled one shows its own icon with no filter.
		if (canEdit) {
			editIcon.setImageResource(R.drawable.bs_attribution_edit);
			editIcon.clearColorFilter();
		} else {
			editIcon.setImageResource(R.drawable.bs_attribution_lock);
			editIcon.setColorFilter(ColorUtils.getColor(getContext(), R.color.mxm_edit_lyrics),
					PorterDuff.Mode.MULTIPLY);
		}

		// canSync
		canSync = CrowdMenuHelper.canShowLocalCrowdMenuFor(getContext(), track);
		if (canSync) {
			syncIcon.setImageResource(R.drawable.bs_attribution_sync);
			syncIcon.clearColorFilter();
		} else {
			syncIcon.setImageResource(R.drawable.bs_attribution_lock);
			syncIcon.setColorFilter(ColorUtils.getColor(getContext(), R.color.mxm_sync_lyrics),
					PorterDuff.Mode.MULTIPLY);
		}

		// canTranslate
		canTranslate = CrowdMenuHelper.canShowReviewMenuFor(getContext(), track);
		// The translate permission comes from canShowReviewMenuFor.
		if (canTranslate) {
			translateIcon.setImageResource(R.drawable.bs_attribution_translate);
			translateIcon.clearColorFilter();
		} else {
			translateIcon.setImageResource(R.drawable.bs_attribution_lock);
			translateIcon.setColorFilter(ColorUtils.getColor(getContext(), R.color.mxm_translation),
					PorterDuff.Mode.MULTIPLY);	
		}
		
		if (track != null) {
			// Lyrics availability
			boolean hasLyrics = (track.hasLyrics() && StatusCode.isSuccess(track.getLyricsStatusCode()));

			// Instrumental
			boolean isInstrumental = hasLyrics && track.getLyrics().isInstrumental();

			// Translated
			boolean isTranslatable = hasLyrics && !isInstrumental && track.getTrack() != null
					&& !track.getTrack().isRestricted();


			// SHOW REPORT
			boolean showReport = !isInstrumental;
			// isTranslatable already requires hasLyrics, so this equals hasLyrics &&
			// !isInstrumental: successful non-instrumental lyrics show Report, while instrumental
			// or missing lyrics hide it.
			showReport &= isTranslatable || hasLyrics;
			
			if (showReport)
				reportGroup.setVisibility(View.VISIBLE);
			else
				reportGroup.setVisibility(View.GONE);
		}

		// Avatars
		ArrayList<MXMCrowdUser> avatars = new ArrayList<MXMCrowdUser>();

		// Avatars are added in the order review, edit, sync, translate; edit is skipped when it
		// names the same crowd user as review, and no other pairs are de-duplicated.
		CrowdMenuHelper.CrowdInfo reviewInfo = CrowdMenuHelper.createReviewInfoFor(getContext(), track);
		CrowdMenuHelper.CrowdInfo editInfo = CrowdMenuHelper.createEditInfoFor(getContext(), track);
		CrowdMenuHelper.CrowdInfo syncInfo = CrowdMenuHelper.createSyncInfoFor(getContext(), track);
		CrowdMenuHelper.CrowdInfo translateInfo = CrowdMenuHelper.createTranslateInfoFor(
				getContext(), track);

		if (reviewInfo != null)
			avatars.add(reviewInfo.getCrowdUser());

		if (editInfo != null && !CrowdMenuHelper.isSameCrowdUser(reviewInfo, editInfo))
			avatars.add(editInfo.getCrowdUser());
		
		if (syncInfo != null)
			avatars.add(syncInfo.getCrowdUser());

		if (translateInfo != null)
			avatars.add(translateInfo.getCrowdUser());

		// With no avatars the whole activities group is hidden and the stack keeps its previous
		// users.
		if (avatars.size() > 0) {
			activitiesGroup.setVisibility(View.VISIBLE);
			avatarGroup.setUsers(avatars);
		} else {
			activitiesGroup.setVisibility(View.GONE);
		}
		
		updateReviewState();
	}
	
	/**
	 * Draws the review icon from the stored result; when there is no result yet it dims the icon,
	 * spins the loader and asks for the result.
	 */
	private void updateReviewState() {
		if (hasReviewResult) {
			// Stops the spinner started by the pending branch before the result is drawn.
			if (loaderAnimator != null) {
				loaderAnimator.cancel(); loaderAnimator = null; 
			}
			
			reviewLoader.setVisibility(View.GONE);
			
			if (approved) {
				reviewIcon.setImageResource(R.drawable.bs_attribution_review);
				reviewIcon.clearColorFilter();
			} else {
				reviewIcon.setImageResource(R.drawable.bs_attribution_lock);
				reviewIcon.setColorFilter(ColorUtils.getColor(getContext(), R.color.mxm_review_lyrics),
						PorterDuff.Mode.MULTIPLY);				
			}
			
			// Restores the full opacity that the pending branch lowered to 0.6.
			reviewIcon.setAlpha(1f);
		} else {
			reviewIcon.setImageResource(R.drawable.bs_attribution_review);
			ColorMatrix grayscale = new ColorMatrix();
			// Saturation 0 turns the review icon grayscale while the check runs.
			grayscale.setSaturation(0);
			reviewIcon.setColorFilter(new ColorMatrixColorFilter(grayscale));
			reviewIcon.setAlpha(0.6f);
			
			// Cancels any earlier spinner so repeated refreshes never stack two animators on the
			// loader.
			if (loaderAnimator != null) {
				loaderAnimator.cancel(); loaderAnimator = null; 
			}

			// One full turn per 1000 ms, linear and repeating without end, until a result arrives
			// or the view is detached.
			loaderAnimator = ObjectAnimator.ofFloat(reviewLoader, "rotation", new float[]{0f, 360f});
			loaderAnimator.setRepeatMode(ObjectAnimator.RESTART);
			loaderAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			loaderAnimator.setInterpolator(new LinearInterpolator());
			loaderAnimator.setDuration(1000);
			loaderAnimator.start();
			reviewLoader.setVisibility(View.VISIBLE);
			
			CrowdMenuHelper.checkCanReviewAsync(getContext(), track.getTrack(), track.getLyrics(), 
				track.getCrowdLyrics(), new CrowdMenuHelper.VoteCallback() {

					@Override
					public void onReviewResult(long trackId, boolean approved,
							boolean reviewed) {
						
						// Drops answers for a different track id, such as a late reply after
						// setModelTrack switched tracks.
						if (track == null 
								|| track.getTrack() == null 
								|| track.getTrack().getTrackId() != trackId)
							return;
						
						ContributeView.this.approved = approved;
						ContributeView.this.reviewed = reviewed;
						hasReviewResult = true;
						
						// hasReviewResult is now true, so this call takes the result branch and
						// stops the spinner.
						updateReviewState();
					}
			});
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts a spinner that was cancelled on detach; a cancelled animator reports isStarted
		// false.
		if (loaderAnimator != null && !loaderAnimator.isStarted())
			loaderAnimator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The animator field is kept so a later attach can restart it.
		if (loaderAnimator != null)
			loaderAnimator.cancel();
		super.onDetachedFromWindow();
	}

	/**
	 * Leaves the animator alone; the next updateReviewState replaces it.
	 */
	private void resetState() {
		
		approved = false;
		reviewed = false;
		hasReviewResult = false;
	}
	
	class ClickHandler implements OnClickListener {

		private ClickHandler() {
		}

		@Override
		public void onClick(View view) {
			
			// With no listener, every tap is ignored.
			if (listener == null)
				return;
			
			if (view.getId() == R.id.bottom_sheet_contribute_latest_activities) {
				listener.onActivities();
			} else if (view.getId() == R.id.bs_attribution_edit) {
				if (canEdit) {
					listener.onEdit();
					AnalyticsHelper.logEvent(getContext(),
							"i:edit.lyrics.link.community");
					FacebookLikeUtils.logEditLyricsLinkCommunity(getContext(),
							-1);
				} else {
					// The locked-edit reason is chosen in priority order: verified by the artist,
					// then locked lyrics, then the generic message.
					if (verifiedByArtist) {
						listener.showLockedMessage(R.drawable.floating_lockedit,
								R.string.crowd_lyrics_verified_by_artist);
					} else {
						if (lyricsLocked)
							listener.showLockedMessage(R.drawable.floating_lockedit,
									R.string.dialog_locked_lyrics_text);
						else
							listener.showLockedMessage(R.drawable.floating_lockedit,
									R.string.crowd_cant_edit);
					}
				}
			} else if (view.getId() == R.id.bs_attribution_sync) {
				if (canSync)
					listener.onSync();
				else {
					// Floating placement gets its own "can't sync" text.
					listener.showLockedMessage(R.drawable.floating_locksync,
							floating ? R.string.crowd_cant_sync_floating
									: R.string.crowd_cant_sync);
				}
			} else if (view.getId() == R.id.bs_attribution_translate) {
				if (canTranslate)
					listener.onTranslate();
				else {
					if (instrumental)
						listener.showLockedMessage(R.drawable.floating_locktrans,
								R.string.crowd_cant_translate_instrumental);
					else
						listener.showLockedMessage(R.drawable.floating_locktrans,
								R.string.crowd_cant_translate);
				}

			} else if (view.getId() == R.id.bs_attribution_review) {
				// Before the async result arrives, approved and reviewed are both false, so a tap
				// shows either the verified or the nothing-to-review message.
				if (approved)
					listener.onReview();
				else if (reviewed)
					listener.showLockedMessage(R.drawable.floating_lockreview,
							R.string.crowd_lyrics_already_reviewed);
				else if (verifiedByArtist)
					listener.showLockedMessage(R.drawable.floating_lockreview,
							R.string.crowd_lyrics_verified_by_artist);
				else {
					listener.showLockedMessage(R.drawable.floating_lockreview,
							R.string.crowd_lyrics_nothing_to_review);
				}
			} else if (view.getId() == R.id.bs_attribution_report) {
				// Report is forwarded without a permission check; its visibility is decided in
				// refresh.
				listener.onReport();
			}
		}
	}

	/**
	 * showLockedMessage receives a drawable resource id and a string resource id.
	 */
	public interface ContributeListener {
		void showLockedMessage(int icon, int message);

		void onActivities();

		void onEdit();

		void onSync();

		void onTranslate();

		void onReview();

		void onReport();
	}
}
