/*
 * Loads the crowd lyrics state for a track through AddLyricsViewModel and chooses what the screen
 * does with it. A pending vote shows a message dialog, and a requested vote hands the lyrics to
 * ReviewLyricsFragment in the same host activity. Any other successful answer restores the draft
 * and shows the editor, while a failed or null answer shows an error toast and closes the
 * activity. The rest supplies the action bar title, the analytics sent on a fresh start and the
 * track entry extra added to the post intent.
 */
package com.landalor.android.ui.fragment.crowd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.landalor.android.model.MXMCrowdLyrics;
import com.landalor.android.viewmodel.AddLyricsViewModel;

import app.ui.R;
import app.ui.AnalyticsHelper;
import app.ui.MacroCrowdLyricsHandler;
import android.arch.lifecycle.Observer;
import app.ui.ViewModelLookup;
import app.ui.WeakHandler;

public class AddLyricsFragment extends CrowdContributionFragment {

	/**
	 * Each UI reaction to the view model is posted through this handler, so it runs later and
	 * possibly after the fragment has left its activity; that is why every posted block checks the
	 * fragment manager or activity before acting.
	 */
	private WeakHandler uiHandler = new WeakHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view model's fetch needs the track, which the intent extras give.
		readIntentExtras();
		
		ViewModelLookup.of(this, new AddLyricsViewModel.Factory(getActivity().getApplication(), track))
		.get(AddLyricsViewModel.class)
		.getLyrics()
		.observe(this, new Observer() {
			@Override
			public void onChanged(Object value) {
				handleResponse((MacroCrowdLyricsHandler) value);
			}

			public void handleResponse(final MacroCrowdLyricsHandler response) {
				// A null response counts as a failure and goes to the error branch. Lyrics are
				// checked for a pending vote before a requested vote, so a pending vote wins when
				// both hold.
				if(response != null && response.getStatusCode().isSuccess()){
					final MXMCrowdLyrics lyrics = response.getCrowdLyrics();
					if (lyrics != null) {
						if (lyrics.getVote() != null
								&& lyrics.getVote().isPending()
								) {
							uiHandler.postWeakly(new Runnable() {
								@Override
								public void run() {
									if (getFragmentManager() != null) {
										FinishOnDismissDialog dialog = new FinishOnDismissDialog();
										dialog.setMessage(getString(R.string.player_calltoaction_lyrics_to_be_approved));
										dialog.setPositiveLabel(getString(android.R.string.ok));
										dialog.show(getFragmentManager(), "CrowdLyricsMessageDialog");
									}
								}
							});
							return;
						}
						else if(lyrics.isVoteRequested()) {
							uiHandler.postWeakly(new Runnable() {
								@Override
								public void run() {
									if (getHostActivity() != null) {
										// The lyrics and the vote-only flag go onto the host
										// activity's own intent, where the fragment shown by
										// switchContent can read them.
										getHostActivity().getIntent().putExtra("EXTRA_CROWD_LYRICS_MXMCROWDLYRICS", (Parcelable) lyrics);
										getHostActivity().getIntent().putExtra("EXTRA_CROWD_VOTE_ONLY", true);
										getHostActivity().switchContent(ReviewLyricsFragment.class);
									}
								}
							});
							return;
						}
					}
						
					// Reached on success when there are no lyrics, or when the lyrics need neither
					// of the branches above.
					restoreDraft();
					showContent();
				} else{
					uiHandler.postWeakly(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null) {
								Toast.makeText(getActivity(), R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
								getActivity().finish();
							}
						}
					});
				}
			}
		});
	}
	
	@Override
	protected void onFreshStart() {
		AnalyticsHelper.logEvent(this.getActivity(), "i:add_lyrics.showed");
		AnalyticsHelper.sendEvent("add_lyrics",
				"showed",
				fromFloating ? "floating" : "mxm_app", null);
		
		Bundle params = new Bundle();
		params.putString("source", sourceType.getEventString());
		params.putString("context", fromFloating ? "floating" : "player");

		AnalyticsHelper.sendEventWithBundle("i:add_lyrics.showed", params);
	}

	@Override
	protected String getCustomActionBarTitle() {
		return getString(R.string.add_lyrics);
	}

	@Override
	protected void configurePostIntent(Intent intent) {
		intent.putExtra("CrowdLyricsService.EXTRA_TRACK_ENTRY", trackEntry);		
	}

}
