/*
 * Shows a crowd-submitted lyrics candidate read-only so the user can vote on it. readIntentExtras
 * asks CrowdLyricsService for the poll, and the result broadcast reaches handlePostResult, which
 * shows the candidate, waits on a pool thread for lyricsText and then opens
 * ReviewUserChangesFragment. Vote clicks arrive in onVoteClick, which records a pending choice
 * through setButtonSelected and arms the Done button; onSubmitClicked then sends the vote through
 * the service or opens the reward screen. The vote result comes back through handlePostResult, and
 * lyricsPanel lives from onVoteClick until onDismissed so the footer can be resized.
 */
package com.landalor.android.ui.fragment.crowd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.landalor.android.model.MXMCrowdLyrics;
import com.landalor.android.model.MXMCrowdPostFeedback;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.ModelTrack;

import app.ui.R;
import app.ui.AsyncTaskUtils;
import app.ui.BaseBottomSheetDialog;
import app.ui.CrowdMenuHelper.CrowdActionType;
import app.ui.CrowdDialogFragment;
import app.ui.CrowdLyricsService;
import app.ui.CrowdMenuSource;
import app.ui.CrowdRewardActivity;
import app.ui.AnalyticsHelper;
import app.ui.ColorUtils;
import app.ui.DiffSpanBuilder;
import app.ui.MxmActivity;
import app.ui.ReviewUserChangesFragment;
import app.ui.ReviewVoteFragment;
import app.ui.StringHelper;
import app.ui.SupportReportHelper;
import app.ui.ViewUtils;

public class ReviewLyricsFragment extends EditLyricsFragment
		implements CrowdDialogFragment.VoteListener, BaseBottomSheetDialog.BottomSheetListener {

	/**
	 * Candidate under review: first taken from the intent, then replaced by the service's copy in
	 * handlePostResult.
	 */
	private MXMCrowdLyrics crowdLyrics;
	/**
	 * Vote sheet made 300 ms after the review-changes click and cleared in onDismissed; while it
	 * is null, setButtonSelected and onShown leave the footer height alone.
	 */
	private ReviewVoteFragment lyricsPanel;
	/**
	 * Id of the last yes or don't-know click; it starts at 0, so onSubmitClicked does nothing
	 * until one of those is picked.
	 */
	private int pendingButtonId;


	@Override
	protected String getCustomActionBarTitle() {
		return getString(R.string.review_lyrics);
	}

	public static String getTAG() {
		return ReviewLyricsFragment.class.getSimpleName();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ViewUtils.tintActionBarBackIcon((MxmActivity) getActivity(), ColorUtils.getColor(getActivity(), getThemeColor()));
		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	public void ensureContentView() {

		super.ensureContentView();

		// Clearing focus and removing the key listener makes the inherited editor read-only for
		// review.
		lyricsView.clearFocus();
		lyricsView.setKeyListener(null);

		optionButton.setText(getString(R.string.done));
		// align the fab to the top right
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fab.getLayoutParams();
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		// Copying the right margin to the top puts the fab the same distance from both edges.
		lp.topMargin = lp.rightMargin;
		lp.bottomMargin = 0;
		fab.setLayoutParams(lp);

		RelativeLayout.LayoutParams headerLp = (RelativeLayout.LayoutParams) headerTrackDetails.getLayoutParams();
		// Keeps the header text clear of the fab: with a fixed width, a 56 px fab and a 16 px
		// margin give the header a 72 px right margin.
		headerLp.rightMargin = lp.width + lp.rightMargin;
		headerTrackDetails.setLayoutParams(headerLp);

		headerTrackTitle.setTextIsSelectable(false);
		headerTrackArtist.setTextIsSelectable(false);
	}

	@Override
	protected void showErrorMessage(String error_code) {

	}

	@Override
	protected int getFlagVisibility() {
		return View.GONE;
	}


	@Override
	protected void readIntentExtras() {
		super.readIntentExtras();
		// The crowd lyrics under review, when the caller has them (the service downloads them otherwise).
		crowdLyrics = getActivity().getIntent().getParcelableExtra("EXTRA_CROWD_LYRICS_MXMCROWDLYRICS");
		// The reply arrives as ACTION_EDIT_GET_POLL_RESULT in handlePostResult; crowdLyrics is
		// sent even when the intent had none.
		Intent intent = new Intent(getActivity(), CrowdLyricsService.class);
		intent.setAction("CrowdLyricsService.ACTION_EDIT_GET_POLL");
		intent.putExtra("CrowdLyricsService.EXTRA_MXM_TRACK", (Parcelable) track);
		intent.putExtra("CrowdLyricsService.EXTRA_MXM_LYRICS", (Parcelable) lyrics);
		intent.putExtra("CrowdLyricsService.EXTRA_MXM_CROWDLYRICS", (Parcelable) crowdLyrics);
		getActivity().startService(intent);

	}

	/**
	 * Sends the vote rather than touching playback: the flag becomes EXTRA_VOTE, and the progress
	 * dialog stays up until the result broadcast, whose failure branch dismisses it.
	 */
	private void updatePlayPauseIcon(boolean isPlaying) {
		showProgressDialog(getString(R.string.crowd_lyrics_send_vote_dialog_message));
		Intent intent = new Intent(getActivity(), CrowdLyricsService.class);
		intent.setAction("CrowdLyricsService.ACTION_SEND_POLL_VOTE");
		intent.putExtra("CrowdLyricsService.EXTRA_MXM_TRACK", (Parcelable) track);
		intent.putExtra("CrowdLyricsService.EXTRA_MXM_LYRICS", (Parcelable) lyrics);
		intent.putExtra("CrowdLyricsService.EXTRA_MXM_CROWDLYRICS", (Parcelable) crowdLyrics);
		intent.putExtra("CrowdLyricsService.EXTRA_VOTE", isPlaying);
		intent.putExtra("CrowdLyricsService.EXTRA_VOTE_ONLY", true);
		intent.putExtra("CrowdLyricsService.EXTRA_TIME_SPENT", getForegroundTimeMillis(true));
		getActivity().startService(intent);

	}

	@Override
	protected boolean shouldSeekToStart() {
		return true;
	}

	/**
	 * true shows the candidate body as is; false shows it diffed against lyricsText. Does
	 * nothing while crowdLyrics is null, and false does nothing while lyricsText is null.
	 */
	private void updateLyricsText(boolean showNew) {
		if (crowdLyrics == null)
			return;
		if (showNew) {
			lyricsView.setText(crowdLyrics.getBody());
		} else if (lyricsText != null) {
			lyricsView.setText(DiffSpanBuilder.buildDiffSpannable(lyricsText, crowdLyrics.getBody(), lyricsView.getCurrentTextColor()));
		}
	}

	@Override
	protected void trackLyricsError(String message) {
	}

	@Override
	protected void trackLyricsSaved() {
		final Bundle bundle = new Bundle();
		// The time in the foreground rides along with the voting event.
		bundle.putLong("time_spent", getForegroundTimeMillis(false));
		AnalyticsHelper.logEvent("i:voting.clicked", bundle);
	}

	@Override
	protected void onFreshStart() {
		final Bundle bundle = new Bundle();
		bundle.putString("source", sourceType.getEventString());
		// Records whether the screen was opened from the floating view or from the player.
		bundle.putString("context", fromFloating ? "floating" : "player");
		AnalyticsHelper.logEvent("i:voting.showed", bundle);
	}

	@Override
	protected int getThemeColor() {
		return R.color.green_blue;
	}

	@Override
	protected boolean hasText(Editable s) {
		return false;
	}

	@Override
	protected void handlePostResult(Context ce, Intent intent) {
		if (intent == null)
			return;

		if ("CrowdLyricsService.ACTION_EDIT_GET_POLL_RESULT".equals(intent.getAction())) {
			int poll_progress = intent.getIntExtra("CrowdLyricsService.RESULT_POLL_PROGRESS", 0);
			int poll_ratio_pos = intent.getIntExtra("CrowdLyricsService.RESULT_POLL_POSITIVE_RATIO", 0);
			int poll_ratio_neg = intent.getIntExtra("CrowdLyricsService.RESULT_POLL_NEGATIVE_RATIO", 0);
			// The service's copy replaces crowdLyrics; a null value or a blank body ends the screen
			// via showError.
			crowdLyrics = intent.getParcelableExtra("CrowdLyricsService.EXTRA_MXM_CROWDLYRICS");

			if (crowdLyrics != null) {
				String cs = crowdLyrics.getBody();
				if (StringHelper.isBlank(cs)) {
					showError();
				} else {
					// The plain body is shown at once; the diff against the original needs
					// lyricsText, which may not be loaded yet.
					lyricsView.setText(cs);

					AsyncTaskUtils.executeOnThreadPool(new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							Thread.currentThread().setName("AsyncTask - " + getClass().getName());
							// wait until the original text is available for the diff
							while (lyricsText == null) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid) {
							super.onPostExecute(aVoid);
							showContent();
							// The dialog is opened only while the fragment is still attached.
							if (getActivity() != null)
								new ReviewUserChangesFragment().show(getActivity(), crowdLyrics, ReviewLyricsFragment.this);
						}
					}, new Void[0]);
				}
			} else {
				showError();
			}

		} else if ("CrowdLyricsService.ACTION_SEND_POLL_VOTE_RESULT".equals(intent.getAction())) {
			// A missing extra reads as false, so it counts as a failed submit.
			boolean isSucess = intent.getBooleanExtra("CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY", false);
			if (isSucess) {
				MXMCrowdPostFeedback postFeedback = intent.getParcelableExtra("CrowdLyricsService.RESULT_CROWD_FEEDBACK");
				MXMCrowdUser oldCrowdUser = intent.getParcelableExtra("CrowdLyricsService.RESULT_OLD_CROWD_USER");
				// The reward screen gets the user state from before the vote along with the server
				// feedback, then this screen closes with RESULT_OK.
				CrowdRewardActivity.startRewardWithFeedback(getActivity(), CrowdActionType.REVIEW, oldCrowdUser, postFeedback);
				finishWithResult(Activity.RESULT_OK);

			} else {
				// Closes the progress dialog opened in updatePlayPauseIcon before showError ends
				// the screen.
				dismissDialog();

				showError();
			}

		}
	}
	
	private void showError() {
		// Without a context, no toast is shown and the screen is not finished.
		if (getContext() != null) {
			Toast.makeText(getContext(), R.string.error_code_something_wrong, Toast.LENGTH_SHORT).show();
			finishWithResult(Activity.RESULT_CANCELED);
		}
	}
	
	@Override
	public void onVoteClick(View v) {
		int id = v.getId();
		// Switches the text to the diff, then opens the vote sheet after 300 ms; when a local
		// track is playing, the sheet is raised by the bottom container's height.
		if (id == R.id.review_changes_tv) {
			updateLyricsText(false);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null)
						return;
					int adjust =
							(isLocalPlayingTrack) ? bottomContainer.getHeight() : 0;
					lyricsPanel = new ReviewVoteFragment()
							.newInstance(getActivity(), crowdLyrics, adjust, ReviewLyricsFragment.this, ReviewLyricsFragment.this);
				}
			}, 300);
		} else if (id == R.id.yes_button) {
			setButtonSelected(true, id);
		} else if (id == R.id.no_button) {
			// No vote is sent here: the track screen opens with the candidate attached and REVIEW
			// as its source.
			ModelTrack prevTrack = new ModelTrack();
			prevTrack.setTrack(track);
			prevTrack.setCrowdLyrics(crowdLyrics);
			SupportReportHelper.openTrackActivity(getActivity(), prevTrack, isLocalPlayingTrack, CrowdMenuSource.TrackCallback.REVIEW);
		} else if (id == R.id.dont_know_button) {
			setButtonSelected(true, id);
		} else if (id == R.id.undo_button) {
			setButtonSelected(false, id);
		}
	}

	/**
	 * Selecting stores the id, colours Done and points it at onSubmitClicked, then shrinks the
	 * footer by the panel's height difference; deselecting undoes each step. A 400 px footer with
	 * a 120 px difference goes to 280 and back to 400 only when each select is followed by an
	 * undo.
	 */
	private void setButtonSelected(boolean selected, int id) {
		if (selected) {
			pendingButtonId = id;
			optionButton.setTextColor(ColorUtils.getColor(getContext(), R.color.green_blue));
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onSubmitClicked();
				}
			});
			if (lyricsPanel != null) {
				ViewUtils.animateHeight(lyricsFooter,
										lyricsFooter.getHeight(),
										lyricsFooter.getHeight() - lyricsPanel.getHeightDifference())
						.start();
			}


		} else {
			optionButton.setTextColor(ColorUtils.getColor(getContext(), R.color.white_two));
			optionButton.setOnClickListener(null);
			if (lyricsPanel != null) {
				ViewUtils.animateHeight(lyricsFooter,
										lyricsFooter.getHeight(),
										lyricsFooter.getHeight() + lyricsPanel.getHeightDifference())
						.start();
			}

		}
	}

	@Override
	protected void onSubmitClicked() {
		// Yes sends the vote through the service; don't-know skips the service, shows the
		// unknown-vote reward and closes with RESULT_OK. Any other id does nothing.
		if (pendingButtonId == R.id.yes_button) {
			updatePlayPauseIcon(true);
		} else if (pendingButtonId == R.id.dont_know_button) {
			CrowdRewardActivity.startReward(getActivity(), CrowdActionType.REVIEW_UNKNOWN_VOTE);
			finishWithResult(Activity.RESULT_OK);
		}
	}

	@Override
	public void onShown(BaseBottomSheetDialog.MenuType type) {
		if (lyricsPanel != null) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lyricsFooter.getLayoutParams();
			// When the sheet appears, the footer is set to the panel's collapsed height.
			lp.height = lyricsPanel.getCollapsedHeight();
			lyricsFooter.setLayoutParams(lp);
		}
	}

	@Override
	public void onDismissed(BaseBottomSheetDialog.MenuType type) {
		// Once the sheet is gone, later selections no longer animate the footer.
		lyricsPanel = null;
	}
}
