/*
 * Drives a lyrics editing screen. It reads the track, lyrics and source type from the host
 * activity's intent, then builds the editor, the custom action bar and the error banner in
 * ensureContentView, enabling submit or instrumental flagging as the text changes. Submitting goes
 * through a bottom sheet, saves a draft and starts CrowdLyricsService, whose result comes back as
 * a broadcast that either finishes the activity or shows a mapped error. When the track is playing
 * locally, onStart binds a playback service, and a polling thread plus a play-state receiver keep
 * the seek bar, time label and play/pause icon in step; onStop undoes this.
 */
package com.landalor.android.ui.fragment.crowd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCrowdPostFeedback;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.dialog.bottomsheet.MXMBottomSheetItem;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import app.ui.ActionBarCompat;
import app.ui.AnalyticsHelper;
import app.ui.AppHelper;

import app.ui.ColorUtils;
import app.ui.CountingEditText;
import app.ui.CrowdMenuHelper;
import app.ui.CrowdLyricsDialog;
import app.ui.CrowdLyricsGuidelinesActivity;
import app.ui.CrowdLyricsService;
import app.ui.CrowdRewardActivity;
import app.ui.EditTextWithLineSpacing;
import app.ui.FloatingActionButtonView;
import app.ui.FocusScrollView;
import app.ui.BottomSheetMenuFragment;
import app.ui.AppLogger;
import app.ui.IMediaPlaybackService;
import app.ui.R;
import app.ui.ShareUtils;
import app.ui.SoftKeyboardView;
import app.ui.SpacedTextView;
import app.ui.SpotifyHelper;
import app.ui.TintedImageView;
import app.ui.TypefaceHelper;
import app.ui.CrowdLyricsActivity;

import app.ui.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract fragment for crowd lyrics contribution screens.
 * 
 */
public abstract class CrowdContributionFragment extends MXMFragment implements SoftKeyboardView.OnSoftKeyboardVisibilityChangeListener, TextWatcher, EditTextWithLineSpacing.ContextMenuActionListener {
	
	private static final String TAG = CrowdContributionFragment.class.getSimpleName();
	/**
	 * The one crowd dialog this fragment tracks at a time, whether confirm or progress; it is
	 * replaced when a new one is shown and cleared by dismissDialog.
	 */
	private CrowdLyricsDialog dialog;
	
	protected CrowdLyricsActivity.LyricsEventType sourceType;
	protected TrackEntry trackEntry;
	protected MXMCoreTrack track;
	protected MXMCoreLyrics lyrics;
	protected SpacedTextView headerTrackTitle, headerTrackArtist;
	protected LinearLayout headerTrackDetails;
	protected SpacedTextView actionBarTitle;
	protected SpacedTextView optionButton;
	protected LinearLayout trackDetails;
	protected TintedImageView flagInstrumentalIcon;
	protected CountingEditText lyricsView;
	protected FocusScrollView lyricsContainer;
	protected SoftKeyboardView softKeyboardView;
	protected LinearLayout bottomContainer;
	protected View topGradient, bottomGradient;
	protected SeekBar lyricsProgress;
	protected View lyricsFooter;
	/**
	 * Chooses the analytics label: "floating" when true, "mxm_app" otherwise.
	 */
	boolean fromFloating;
	protected IntentFilter resultIntentFilter;
	private BroadcastReceiver resultReceiver;
	/**
	 * Gates all playback wiring: the service binding, the play-state receiver and the visible
	 * bottom controls exist only when this is true.
	 */
	protected boolean isLocalPlayingTrack;
	protected IMediaPlaybackService playbackService;
	private SpotifyHelper.PlaybackBinding serviceBinding;
	private PlaybackStateReceiver playbackReceiver;
	private TintedImageView playPauseButton;
	/**
	 * True while the user drags the seek bar, so that polled positions do not move the thumb out
	 * from under the finger.
	 */
	private boolean isSeeking;
	private SpacedTextView currentTimeText;
	private ProgressUpdateThread progressThread;
	/**
	 * Keeps the seek to the start to the first service connection, so a later rebind resumes where
	 * playback was.
	 */
	private boolean hasStartedPlayback;
	protected int bottomContainerHeight;
	protected FloatingActionButtonView fab;
	private LinearLayout errorLayout;
	private TintedImageView errorWarningIcon;
	private SpacedTextView errorMessageText;
	/**
	 * Limits the paste banner to once per fragment instance.
	 */
	private boolean pasteWarningShown;

	/**
	 * Shared by afterTextChanged, which attaches it only while the editor is empty and detaches it
	 * otherwise.
	 */
	protected View.OnClickListener flagInstrumentalClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showConfirmDialog(CrowdLyricsDialog.CrowdAction.FLAG_INSTRUMENTAL);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Extras are read before anything else, so that onFreshStart overrides and the later view
		// setup see the track, lyrics and source.
		readIntentExtras();
		if(savedInstanceState == null){
			onFreshStart();
		}
		
		// A dialog restored by the fragment manager after recreation is found by tag and pointed
		// back at this new fragment instance, so its buttons reach live state.
		Fragment fr = getFragmentManager().findFragmentByTag(CrowdLyricsDialog.TAG);
		if(fr != null && fr instanceof CrowdLyricsDialog){
			dialog = (CrowdLyricsDialog) fr;
			dialog.setContributionFragment(this);
		}
		
		// Menu creation is requested only so onCreateOptionsMenu can clear any inherited items.
		setHasOptionsMenu(true);
	}

	protected void onFreshStart() {		
	}

	protected void readIntentExtras(){
		
		final Intent intent = getActivity().getIntent();
		
		if(intent != null){
			
			trackEntry = intent.getParcelableExtra("EXTRA_CROWD_LYRICS_TRACK_ENTRY");
			track = intent.getParcelableExtra("EXTRA_CROWD_LYRICS_MXMTRACK");
			// The extra holds an enum ordinal; a missing extra gives 0 and so the first
			// LyricsEventType constant.
			sourceType = CrowdLyricsActivity.LyricsEventType.values()[intent.getIntExtra("EXTRA_SOURCE", 0)];
			lyrics = intent.getParcelableExtra("EXTRA_CROWD_LYRICS_MXMLYRICS");	
			fromFloating = intent.getBooleanExtra("fromFloating",false);
			isLocalPlayingTrack = intent.getBooleanExtra("EXTRA_IS_LOCAL_PLAYING_TRACK", false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MXMFragment.Builder()
				.withLayout(R.layout.fragment_crowd_contribution_layout)
				.withLoaderVisible(true)
				.build(getActivity(), container);
	}

	@Override
	public void ensureContentView() {
		super.ensureContentView();
		
		// The layout root is itself the SoftKeyboardView, so the cast fails if the layout changes
		// its root view.
		softKeyboardView = (SoftKeyboardView) getContentView();
		softKeyboardView.setOnSoftKeyboardVisibilityChangeListener(this);
		View customView = getLayoutInflater(null).inflate(R.layout.fragment_crowd_contribution_actionbar_layout, null);
		ActionBarCompat actionBarCompat = getHostActivity().getSupportActionBar();
		if (actionBarCompat != null) {
			actionBarCompat.setCustomView(customView);
			actionBarCompat.setDisplayShowCustomEnabled(true);
			actionBarCompat.setDisplayShowTitleEnabled(false);
		}
		
		actionBarTitle = (SpacedTextView) customView.findViewById(R.id.action_bar_title_tv);
		actionBarTitle.setText(getCustomActionBarTitle());
		
		trackDetails = (LinearLayout) customView.findViewById(R.id.track_details_ll);
		flagInstrumentalIcon = (TintedImageView) customView.findViewById(R.id.flag_instrumental_iv);
		optionButton = (SpacedTextView) customView.findViewById(R.id.option_button_tv);
		updateFlagInstrumentalVisibility();
		
		headerTrackTitle = (SpacedTextView) softKeyboardView.findViewById(R.id.header_track_title_tv);
		headerTrackArtist = (SpacedTextView) softKeyboardView.findViewById(R.id.header_track_artist_tv);
		headerTrackDetails = (LinearLayout) softKeyboardView.findViewById(R.id.header_track_details_ll);
		lyricsView = (CountingEditText) softKeyboardView.findViewById(R.id.crowd_lyrics_view);
		
		// Spelling suggestions are turned on only when the lyrics' language code equals the device
		// locale's language; lyrics with no language keep the editor's default.
		if(lyrics != null && lyrics.getLanguage() != null && lyrics.getLanguage().equals(java.util.Locale.getDefault().getLanguage())) {
			lyricsView.setSuggestionsEnabled(true);
		}
		
		lyricsContainer = (FocusScrollView) softKeyboardView.findViewById(R.id.crowd_lyrics_container);
		// Subclasses can opt out of live watching; showContent still calls afterTextChanged once,
		// so the buttons get an initial state either way.
		if (shouldWatchText()) {
			lyricsView.addTextChangedListener(this);
		}
		lyricsView.addContextMenuListener(this);
		
		lyricsView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onLyricsClicked();
			}
		});
		
		playPauseButton = (TintedImageView) softKeyboardView.findViewById(R.id.crowd_lyrics_toggle_play_pause);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does nothing until the service has connected; the icon itself is updated later
				// by PlaybackStateReceiver, not here.
				if(playbackService != null){
					try {
						if(playbackService.isPlayingNow()){
							playbackService.pause();
						}else{
							playbackService.play();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		});
		
		// Ripples exist from Lollipop on.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			playPauseButton.setBackgroundResource(R.drawable.ripple_gray);
		}
		
		fab = (FloatingActionButtonView) softKeyboardView.findViewById(R.id.fragment_fab);
		fab.bringToFront();
		fab.setColor(ColorUtils.resolveColor(getContext(), getThemeColor()));
		fab.setDrawable(ViewUtils.getDrawableCompat(getActivity(), R.drawable.ic_question_mark_white));
		fab.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					slideOutErrorLayout();
					if(getActivity() != null){
						Intent intent = new Intent(new Intent(getActivity(), CrowdLyricsGuidelinesActivity.class));
						intent.putExtra("extra_theme_color", getThemeColor());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay);
					}
				}
		});
			
		bottomContainer = (LinearLayout) softKeyboardView.findViewById(R.id.crowd_lyrics_bottom_container_layout);
		// Before the first layout pass this height is 0, so for local playback the container is
		// measured against the full display size to get a usable value.
		bottomContainerHeight = bottomContainer.getHeight();
		
		if (isLocalPlayingTrack) {
			if (bottomContainerHeight == 0) {
				DisplayMetrics metrics = ViewUtils.getDisplayMetrics((Context) getActivity());
				bottomContainer.measure(metrics.widthPixels, metrics.heightPixels);
				bottomContainerHeight = bottomContainer.getMeasuredHeight();
			}
		} else {
			// Without local playback the player controls are removed from layout entirely.
			bottomContainer.setVisibility(View.GONE);
		}
		
		bottomGradient = softKeyboardView.findViewById(R.id.crowd_lyrics_bottom_gradient);
		topGradient = softKeyboardView.findViewById(R.id.crowd_lyrics_top_gradient);
		// Both gradients are raised above the scroll view so they fade the lyrics' top and bottom
		// edges.
		topGradient.bringToFront();
		bottomGradient.bringToFront();
		
		lyricsProgress = (SeekBar) softKeyboardView.findViewById(R.id.crowd_lyrics_progress);
		lyricsProgress.getProgressDrawable().setColorFilter(createTintFilter());
		// The thumb is tinted only on ICE_CREAM_SANDWICH_MR1 or later; older devices keep the
		// default thumb colour.
		if(ViewUtils.isApiAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)){
			//noinspection deprecation
			lyricsProgress.getThumb().setColorFilter(createTintFilter());
		}
		lyricsProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// Position in seconds chosen by the drag, applied only when the touch ends so one seek
			// is sent per drag.
			int lastProgress;
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser){
					lastProgress = progress;
					currentTimeText.setText(AppHelper.formatDuration(getActivity(), lastProgress));
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isSeeking = true;
				lastProgress = seekBar.getProgress();
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				currentTimeText.setText(AppHelper.formatDuration(getActivity(), lastProgress));
				if(playbackService != null){
					try {
						// The bar works in seconds and the service in milliseconds; for example, a
						// drop at 83 seeks to 83000.
						playbackService.seekTo(lastProgress * 1000);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// Cleared only after the seek call, so a poll that lands in between cannot snap
				// the thumb back to the old position.
				isSeeking = false;
			}
		});
		
		currentTimeText = (SpacedTextView) softKeyboardView.findViewById(R.id.crowd_lyrics_current_time_tv);
		currentTimeText.setTextColor(ColorUtils.resolveColor(getContext(), getThemeColor()));
		
		TextView titleTv = (TextView) customView.findViewById(R.id.add_lyrics_title);
		TextView artistTv = (TextView) customView.findViewById(R.id.add_lyrics_artist);
		
		// Created here but registered in onStart, so it must exist before the fragment starts.
		resultIntentFilter = new IntentFilter("CrowdLyricsService.ACTION_POST_LYRICS_RESULT");
		
		// A track with an OK status wins; otherwise the track entry supplies title and artist, and
		// with neither the labels keep their layout text.
		if(track != null && track.isStatusOk()) {

			titleTv.setText(track.getTrackName());
			artistTv.setText(track.getArtistName());
			headerTrackTitle.setText(track.getTrackName());
			headerTrackArtist.setText(track.getArtistName());
	  	} else if(trackEntry != null) {
			titleTv.setText(trackEntry.getTitle());
			artistTv.setText(trackEntry.getArtist());
			headerTrackTitle.setText(trackEntry.getTitle());
			headerTrackArtist.setText(trackEntry.getArtist());
	  	}
		
		errorLayout = (LinearLayout) softKeyboardView.findViewById(R.id.error_message_layout);
		errorWarningIcon = (TintedImageView) softKeyboardView.findViewById(R.id.error_message_warning_iv);
		errorMessageText = (SpacedTextView) softKeyboardView.findViewById(R.id.error_message_tv);
		
		// Every scroll re-runs the header check so the action bar swaps between the title and the
		// compact track details.
		lyricsContainer.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				updateHeaderVisibility();
			}
		});
		
		lyricsFooter = softKeyboardView.findViewById(R.id.lyrics_view_footer);
	}

	private ColorFilter createTintFilter() {		
		// SRC_IN keeps each drawable's shape and replaces its colour with the theme colour.
		return new PorterDuffColorFilter(ColorUtils.resolveColor(getContext(), getThemeColor()), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Subclasses return a colour resource id; it is resolved to a colour at each use.
	 */
	protected int getThemeColor() {
		return R.color.lightish_blue;
	}

	protected void updateHeaderVisibility() {
		Rect rect = new Rect();
		lyricsContainer.getHitRect(rect);
		// While any part of the in-content header is visible, the compact track details in the
		// action bar are hidden and the title shows; once the header scrolls away they swap.
		if (headerTrackDetails.getLocalVisibleRect(rect)) {
			trackDetails.setVisibility(View.INVISIBLE);
			actionBarTitle.setVisibility(View.VISIBLE);
		} else {
			trackDetails.setVisibility(View.VISIBLE);
			actionBarTitle.setVisibility(View.INVISIBLE);
		}
	}
	
	protected abstract String getCustomActionBarTitle();

	private void updateFlagInstrumentalVisibility() {
		flagInstrumentalIcon.setVisibility(getFlagVisibility());
	}
	
	protected boolean shouldWatchText() {
		return true;
	}

	protected int getFlagVisibility() {
		return View.VISIBLE;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(getActivity() != null){
			//Register result receiver
			getActivity().registerReceiver(resultReceiver = new PostResultReceiver(), resultIntentFilter, "com.landalor.android.lyrify.permission.INTERNAL_BROADCAST", null);
			if(isLocalPlayingTrack){
				//Bind music service
				serviceBinding = SpotifyHelper.bindToService(getActivity(), new LyricsServiceConnection());	
				//Register playback receiver
				getActivity().registerReceiver(playbackReceiver = new PlaybackStateReceiver(), new IntentFilter(MediaPlaybackService.ACTION_PLAYSTATE_CHANGED));
			}
			// A fresh thread is built on every start, because a Thread object can be started only
			// once; it is started later, when the service connects.
			progressThread = new ProgressUpdateThread();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		try {
			// Playback is paused on leaving only for the dashboard sources or an unknown source;
			// other sources leave it playing. Sync mode is switched off in every case.
			final boolean shouldPause = sourceType == null ||
					sourceType == CrowdLyricsActivity.LyricsEventType.REVIEW_DASHBOARD || 
					sourceType == CrowdLyricsActivity.LyricsEventType.ADD_DASHBOARD;
			
			if(playbackService != null){
				if(shouldPause && isLocalPlayingTrack && playbackService.isPlayingNow()){
					playbackService.pause();
				}
				playbackService.setSyncMode(false);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		//Unregister result receiver
		if(getActivity() != null && resultReceiver != null){
			getActivity().unregisterReceiver(resultReceiver);
		}
		
		//Unregister playback receiver
		try{
			// Wrapped so that a failed unregister does not skip the unbinding and thread stop that
			// follow.
			if(getActivity() != null && playbackReceiver != null){
				getActivity().unregisterReceiver(playbackReceiver);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(getActivity() != null){
			//Unbind music service
			if(isLocalPlayingTrack){
				SpotifyHelper.unbind(serviceBinding);
			}
			//Stop progress update thread
			progressThread.stopThread();
			progressThread = null;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(menu != null){
			// Clears all menu items so the action bar shows only the custom view set in
			// ensureContentView.
			menu.clear();
		}
	}
	
	public void onLyricsClicked() {
		slideOutErrorLayout();
	}
	
	protected void showConfirmDialog(CrowdLyricsDialog.CrowdAction action){
		// Always built as a confirmation for flagging as instrumental, whatever action is passed,
		// since the message text is fixed.
		dialog = new ConfirmDialogFragment();
		dialog.setContributionFragment(this);
		dialog.setListener(action);

		dialog.setButtons(getString(R.string.crowd_lyrics_dialog_ok_button),
				getString(R.string.crowd_lyrics_dialog_keep_editing_button));
		dialog.setMessage(getString(R.string.crowd_lyrics_flag_instrumental_confirmation_text));
		dialog.show(getFragmentManager(), CrowdLyricsDialog.TAG);
	}
	
	@Override
	public boolean onBackPressed() {
		// With text present, back opens the close sheet (request 1) and is consumed; with an empty
		// editor it returns false so the host handles back.
		if (hasText(lyricsView.getText())) {
			showBottomSheetWithRequestCode(1);

			return true;
		}

		return false;
	}
	
	protected void showProgressDialog(String message){
		//Dismiss dialog if showing
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = new ProgressDialogFragment();
		dialog.setContributionFragment(this);
		dialog.setMessage(message);
		dialog.show(getFragmentManager(), CrowdLyricsDialog.TAG);
	}
	
	protected void dismissDialog(){
		// Dismissal can fail once the fragment's state is saved; the exception is logged and the
		// field is left as it was.
		try{
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	protected void showErrorMessage(String message){
		final String error = getErrorMessage(message);
		// Known error codes are shown as localized text; an unknown code is shown as received, and
		// a null or empty result shows no banner.
		final String errorMessage = error != null ? error : message;
		if(!TextUtils.isEmpty(errorMessage)){
			errorLayout.setBackgroundColor(ColorUtils.resolveColor(getContext(), R.color.grapefruit));
			errorWarningIcon.setVisibility(View.VISIBLE);
			errorMessageText.setText(errorMessage);
			slideInErrorLayout();
		}
	}
	
	private String getErrorMessage(String error){
		// Stays 0 for unmatched codes, which makes the method return null; for example "tooshort"
		// maps to its resource while "xyz" yields null.
		int errorId = 0;
		if(TextUtils.equals("empty", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_empty;
		}else if(TextUtils.equals("empty_after", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_empty_after;
		}else if(TextUtils.equals("single_line", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_single_line;
		}else if(TextUtils.equals("single_line_after", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_single_line_after;
		}else if(TextUtils.equals("invalid_pattern", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_invalid_pattern;
		}else if(TextUtils.equals("encoding", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_encoding;
		}else if(TextUtils.equals("encoding_after", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_encoding_after;
		}else if(TextUtils.equals("few_lines", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_few_lines;
		}else if(TextUtils.equals("question_marks", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_question_marks;
		}else if(TextUtils.equals("question_marks_per_row", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_question_marks_per_row;
		}else if(TextUtils.equals("notreadable", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_notreadable;
		}else if(TextUtils.equals("beautify_failed", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_beautify_failed;
		}else if(TextUtils.equals("tooshort", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_tooshort;
		}else if(TextUtils.equals("badwordstooshort", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_badwordstooshort;
		}else if(TextUtils.equals("already_present", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_already_present;
		}else if(TextUtils.equals("already_present_formatting", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_already_present_formatting;
		}else if(TextUtils.equals("japanese_lock", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_japanese_lock;
		}else if(TextUtils.equals("nottrusted_instrumental", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_nottrusted_instrumental;
		}else if(TextUtils.equals("too_many_bad_words", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_too_many_bad_words;
		}else if(TextUtils.equals("swear_words", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_swear_words;
		}else if(TextUtils.equals("morphology", error)){
			errorId = R.string.mxm_add_edit_lyrics_error_morphology;
		}
		
		try{
			// A detached fragment has no context, so it also returns null and the caller falls
			// back to the raw code.
			if(getContext() != null && errorId > 0){
				return getContext().getString(errorId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}

	private void updatePlayPauseIcon(boolean isPlaying){
		// The tint is reapplied after every image change so the new icon takes the theme colour.
		playPauseButton.setImageResource(isPlaying ? R.drawable.pause_rounded_white : R.drawable.play_rounded_white);
		playPauseButton.setColorFilter(createTintFilter());		
	}
	
	private void updateProgress() {
		if(getActivity() != null){
			// Called from the polling thread, so the view updates are posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if(!isSeeking && playbackService != null) { 
							// Milliseconds to whole seconds, matching the bar's scale; for example
							// 83450 becomes 83.
							int progress = (int) (playbackService.getPosition() / 1000);
							lyricsProgress.setProgress(progress);							
							currentTimeText.setText(AppHelper.formatDuration(getActivity(), progress));
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
			});
		}
	}
	
	protected void postLyrics(final boolean isInstrumental){
        // The progress dialog goes up first and stays until handlePostResult dismisses it when the
        // service broadcasts back.
        showProgressDialog(getString(R.string.crowd_lyrics_progress_dialog_crowd_message));
		final Intent postLyricsIntent = new Intent(getActivity(), CrowdLyricsService.class);
		postLyricsIntent.setAction("CrowdLyricsService.ACTION_POST_LYRICS");
		postLyricsIntent.putExtra("CrowdLyricsService.EXTRA_MXM_TRACK", (Parcelable) track);
		postLyricsIntent.putExtra("CrowdLyricsService.EXTRA_MXM_LYRICS", (Parcelable) lyrics);
		postLyricsIntent.putExtra("CrowdLyricsService.EXTRA_LYRICS_BODY", lyricsView.getText().toString());
		postLyricsIntent.putExtra("CrowdLyricsService.EXTRA_ADD_LYRICS_IS_INSTRUMENTAL", isInstrumental);
		postLyricsIntent.putExtra("CrowdLyricsService.EXTRA_TIME_SPENT", getForegroundTimeMillis(true));
		postLyricsIntent.putExtra("CrowdLyricsService.EXTRA_KEY_PRESSED_COUNT", lyricsView.getKeyPressedCount());
		// Subclasses add their own extras here, after the common ones and before the service
		// starts.
		configurePostIntent(postLyricsIntent);

		// The text is saved as a draft before posting, so it survives a failed post;
		// finishWithResult clears it only on RESULT_OK.
		saveDraft();
		
        getActivity().startService(postLyricsIntent);
        
	}

	protected void configurePostIntent(Intent postIntent) {
	}
	
	protected void trackLyricsSaved() {
		AnalyticsHelper.logEvent(getActivity(), "i:add_lyrics.done");
		// Label is "mxm_app" unless the screen was opened with fromFloating.
		AnalyticsHelper.trackEvent("add_lyrics", "done", !fromFloating ? "mxm_app" : "floating", null);
		Bundle options = new Bundle();
		options.putLong("time_spent", getForegroundTimeMillis(false));
		options.putInt("num_keypressed", lyricsView.getKeyPressedCount());
		AnalyticsHelper.logFacebookEvent("i:add_lyrics.done", options);
	}
	
	protected void trackLyricsError(String error) {
		AnalyticsHelper.trackEvent("add_lyrics", "error."+error, !fromFloating ? "mxm_app" : "floating" , null);
		Bundle options = new Bundle();
		options.putString("error_code", error);
		AnalyticsHelper.logFacebookEvent("i:add_lyrics.error", options);
	}
	
	protected void handlePostResult(Context context, Intent data){
		if(data != null){
			
			// Missing extras read as false or null, so an intent without them is handled as an
			// ordinary failure with no message.
			final boolean success = data.getBooleanExtra("CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY", false);
			final String errorMessage = data.getStringExtra("CrowdLyricsService.RESULT_SUBMITTED_DIRTY_ERROR_MESSAGE");
			final MXMCrowdPostFeedback feedback = data.getParcelableExtra("CrowdLyricsService.RESULT_CROWD_FEEDBACK");
			final MXMCrowdUser user = data.getParcelableExtra("CrowdLyricsService.RESULT_OLD_CROWD_USER");
			final boolean isSpam = data.getBooleanExtra("CrowdLyricsService.RESULT_SUBMITTED_SPAM_ERROR_FLAG", false);
			
			// Success opens the reward screen and finishes with RESULT_OK, which also clears the
			// draft.
			if(success) {
				trackLyricsSaved();
				CrowdRewardActivity.startRewardWithFeedback(getHostActivity(), CrowdMenuHelper.CrowdActionType.EDIT, user, feedback);
				finishWithResult(Activity.RESULT_OK);
			} else {
				trackLyricsError(errorMessage);				
				// Spam is reported as a reward screen and still finishes with RESULT_OK, so the
				// draft is cleared here too; other failures keep the screen open and show the
				// mapped error.
				if(isSpam) {
					CrowdRewardActivity.startReward(getHostActivity(), CrowdMenuHelper.CrowdActionType.EDIT_SPAM);
					finishWithResult(Activity.RESULT_OK);
				} else {
					showErrorMessage(errorMessage);
				}
			}
			
			//Stop showing the progress dialog
			dismissDialog();
		}
	}

	protected boolean restoreDraft() {
		// Reads the JSON stored by saveDraft under the track's draft column.
		JSONObject draft = loadDraft();
		if (draft != null) {
			try {
				// The counter is set before the text is read, so a draft with a count but no
				// lyrics key still changes the counter yet returns false.
				lyricsView.setKeyPressedCount(draft.getInt("key_pressed_count"));
				lyricsView.setText(draft.getString("lyrics"));
				// Places the cursor at the start so the restored text is shown from its top.
				lyricsView.setSelection(0);
				lyricsView.requestFocus();

				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	public void showContent() {
		super.showContent();

		// Runs the text check once on the current text so the submit button and flag icon match
		// content loaded before display.
		afterTextChanged(lyricsView.getEditableText());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Submit is coloured and clickable only while hasText holds; otherwise its listener is
		// removed so taps do nothing.
		if (hasText(s)) {
			optionButton.setTextColor(ColorUtils.resolveColor(optionButton.getContext(), R.color.lightish_blue));
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onSubmitClicked();
				}
			});
		} else {
			optionButton.setTextColor(ColorUtils.resolveColor(optionButton.getContext(), R.color.white_two));
			optionButton.setOnClickListener(null);
		}
		// The flag icon is fully opaque and clickable only when the editor is completely empty;
		// any character dims it to 40% and removes its listener.
		if(isFlagInstrumentalVisible()) {
			if(s.length() == 0) {
				flagInstrumentalIcon.setAlpha(1);
				flagInstrumentalIcon.setOnClickListener(flagInstrumentalClickListener);
			} else {
				flagInstrumentalIcon.setAlpha(0.40f);
				flagInstrumentalIcon.setOnClickListener(null);
			}
		}
	}

	protected boolean isFlagInstrumentalVisible() {
		return getFlagVisibility() == View.VISIBLE;
	}

	/**
	 * Overridable test that decides both the submit state and whether back opens the close sheet.
	 */
	protected boolean hasText(Editable s) {
		return s.length() > 0;
	}

	/**
	 * Checked on each service connection, together with hasStartedPlayback, to decide whether to
	 * seek to 0.
	 */
	protected boolean shouldSeekToStart() {
		return true;
	}

	//FAB region
	@Override
	public void onKeyboardShown(){
		// Removed at once so the keyboard and button never overlap.
		fab.setVisibility(View.GONE); 
	}

	@Override
	public void onKeyboardHidden(){
		// Fades the button back to full opacity when the keyboard closes.
		fab.
		animate().alpha(1).
		setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				// Made visible when the fade starts so the alpha change can be seen. It becomes
				// clickable only after the fade ends, while onKeyboardShown() hides it at once.
				fab.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Clickable is restored only at the end, so taps during the fade are not handled.
				fab.setClickable(true);
				fab.setVisibility(View.VISIBLE); 
			}
		});
	}
	//FAB region

	protected void onSubmitClicked() {
		// Request 0 builds the submit sheet in onBottomSheetRequested.
		showBottomSheetWithRequestCode(0);
	}

	protected void hideKeyboard() {
		// Dismissed only when shown, so calling this with no keyboard is harmless.
		if (softKeyboardView.isKeyboardVisible()) {
			softKeyboardView.dismissKeyboard();
		}
	}

	@Override
	public boolean onBottomSheetRequested(int requestCode, BottomSheetMenuFragment.Builder builder) {
		// The keyboard is closed first so the sheet is not covered.
		hideKeyboard();

		builder.setHeaderLayout(R.layout.bs_crowd_header);
		builder.setBottomPaddingHeight((int)ViewUtils.dpToPx(20, getContext()));

		switch (requestCode) {
			// Submit sheet: send, save as draft, and cancel.
			case 0: {
				builder.setSubtitleRes(getContext(), R.string.make_sure_the_lyrics_is_complete);
				builder.setTitleRes(getContext(), R.string.you_can_save_a_draft_for_later);
				builder.addItem(createBottomSheetItem(R.id.add_menu_send, R.string.send_lyrics, R.color.lightish_blue));
				builder.addItem(createBottomSheetItem(R.id.add_menu_save_draft, R.string.save_as_draft, R.color.lightish_blue));
				builder.addItem(createBottomSheetItem(R.id.menu_cancel, R.string.cancel, R.color.orange_red));
				return true;
			}

			// Close sheet: the draft option is omitted for the SYNC source, whose title also
			// differs; close without saving and cancel always appear.
			case 1: {
				builder.setSubtitleRes(getContext(), R.string.do_you_want_to_close_without_saving);
				builder.setTitleRes(getContext(), sourceType != CrowdLyricsActivity.LyricsEventType.SYNC ?
						R.string.you_can_save_as_draft :
						R.string.fragment_edit_menu_sync_close_submessage);

				if (sourceType != CrowdLyricsActivity.LyricsEventType.SYNC) {
					builder.addItem(createBottomSheetItem(R.id.add_menu_save_draft, R.string.save_as_draft, R.color.lightish_blue));
				}

				builder.addItem(createBottomSheetItem(R.id.add_close, R.string.close_without_saving, R.color.lightish_blue));
				builder.addItem(createBottomSheetItem(R.id.menu_cancel, R.string.cancel, R.color.orange_red));

				return true;
			}

			// Unknown request codes still return true, with only the header and padding set.
			default: return true;
		}
	}

	MXMBottomSheetItem createBottomSheetItem(int id, int title, int color) {
		// The third constructor argument is -1 for every item built here.
		MXMBottomSheetItem item = new MXMBottomSheetItem(id, title, -1);
		item.setLayout(R.layout.crowd_bottomsheet_item);
		item.setTextColor(color);
		item.setFontType(TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
		return item;
	}

	@Override
	public void onBottomSheetResult(int reason, int menuItemId, Parcelable extra) {
		super.onBottomSheetResult(reason, menuItemId, extra);

		// Cancel is matched by no branch, so it only closes the sheet and leaves the editor as it
		// was.
		if (menuItemId == R.id.add_menu_send) {
			postLyrics(false);
		} else if (menuItemId == R.id.add_close) {
			finishWithResult(Activity.RESULT_CANCELED);
		} else if (menuItemId == R.id.add_menu_save_draft) {
			// The draft is written before finishing, and RESULT_CANCELED leaves it in place.
			saveDraft();
			finishWithResult(Activity.RESULT_CANCELED);
		}
	}

	protected void saveDraft() {
		// Stored per track along with the key-press count, which restoreDraft reads back.
		ShareUtils.saveDraftLyrics(getContext(), track, lyricsView.getText(), lyricsView.getKeyPressedCount());
	}

	protected JSONObject loadDraft() {
		return ShareUtils.getTrackJson(getContext(), track, "track_draft_lyrics");
	}

	
	// Sets the result, removes the draft on success and finishes the activity.
	protected void finishWithResult(int resultCode) {
		if(getActivity() != null) {
			getActivity().setResult(resultCode);
			// Only RESULT_OK removes the saved draft; cancellations keep it for later.
			if(resultCode == Activity.RESULT_OK) {				
				ShareUtils.clearTrackColumn(getActivity(), track, "track_draft_lyrics");
			}
			getActivity().finish();
		}
	}
	
	protected void slideInErrorLayout() {
		// Stops any slide that is running so this one starts cleanly from above.
		errorLayout.clearAnimation();
		errorLayout.animate().cancel();

		// Slides down from one banner height above its resting place, over 200 ms.
		TranslateAnimation animation = new TranslateAnimation(0, 0, -errorLayout.getHeight(), 0);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override public void onAnimationStart(Animation animation) {
				// Made visible only when the slide starts, so it does not flash in place first.
				errorLayout.setVisibility(View.VISIBLE);
			}
			
			@Override public void onAnimationRepeat(Animation animation) {}
			
			@Override public void onAnimationEnd(Animation animation) {
				errorLayout.setClickable(true);
			}
		});
        errorLayout.startAnimation(animation);
	}
	
	protected void slideOutErrorLayout() {
		// A banner that is not visible is left alone, so repeated taps do not replay the slide.
		if(errorLayout.getVisibility() == View.VISIBLE){
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -errorLayout.getHeight());
			animation.setDuration(200);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				
				@Override public void onAnimationEnd(Animation animation) {
					// INVISIBLE rather than GONE keeps the banner's height, which the next
					// slide-in needs for its start offset.
					errorLayout.setVisibility(View.INVISIBLE);
					errorLayout.setClickable(false);
				}
			});
			errorLayout.startAnimation(animation);
		}
	}
	
	@Override public void onCopy() { }
	 
	@Override public void onCut() { }

	@Override
	public void onPaste() {

		// The first paste shows a warning banner in topaz with no icon; later pastes show nothing.
		if(!pasteWarningShown){
			errorLayout.setBackgroundColor(ColorUtils.resolveColor(getContext(), R.color.topaz));
			errorWarningIcon.setVisibility(View.GONE);
			errorMessageText.setText(getString(R.string.make_sure_the_pasted_content_is_correct));
			slideInErrorLayout();
			pasteWarningShown = true;
		}
	}
	
	/**
	 * Dialog fragment that finishes the activity when ok is clicked.
	 *
	 */
	public static class FinishOnDismissDialog extends CrowdLyricsDialog {

		@Override
		protected void onPositiveClicked() {
			super.onPositiveClicked();
			// Finishes the host activity after the base handling of the positive button.
			getActivity().finish();
		}

	}
	
	public static class ConfirmDialogFragment extends CrowdLyricsDialog {
		@Override
		protected void onPositiveClicked() {
			super.onPositiveClicked();
			// Posts the lyrics as instrumental only for the FLAG_INSTRUMENTAL action and only
			// while a fragment is attached to the dialog.
			if(contributionFragment != null &&
					listener.equals(CrowdAction.FLAG_INSTRUMENTAL)){
				((CrowdContributionFragment)contributionFragment).postLyrics(true);
			}
		}

		@Override
		protected void onNegativeClicked() {
			super.onNegativeClicked();
			if(getDialog() != null){
				// Cancels the dialog so the user returns to editing.
				getDialog().cancel();
			}
		}
	}

	public static class ProgressDialogFragment extends CrowdLyricsDialog {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Indeterminate spinner that ignores outside touches, showing the message set by
			// showProgressDialog.
			ProgressDialog pd = new ProgressDialog(getActivity());
			pd.setMessage(this.message);
			pd.setCanceledOnTouchOutside(false);
			pd.setIndeterminate(true);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return pd;
		}
	}
	
	class PostResultReceiver extends BroadcastReceiver {
		
		private PostResultReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Hands every received result intent straight to handlePostResult.
			handlePostResult(context, intent);
		}
	}
	
	class LyricsServiceConnection implements ServiceConnection {

		private LyricsServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			playbackService = IMediaPlaybackService.Stub.asInterface(service);
			try {
				// Sync mode is switched on for the duration of the connection and turned off again
				// in onPause and on disconnect.
				playbackService.setSyncMode(true);
				if(shouldSeekToStart() && !hasStartedPlayback){
					playbackService.seekTo(0);
					hasStartedPlayback = true;
				}
				long duration = playbackService.getDuration();
				// The bar's maximum is the track duration in seconds, the same scale used by
				// polling and seeking.
				lyricsProgress.setMax((int) duration / 1000);				
				boolean isPlaying = playbackService.isPlayingNow();
				updatePlayPauseIcon(isPlaying);
				updateProgress();
				// Starts polling only if this start cycle's thread exists and is not already
				// running, so a reconnect does not start it twice.
				if(progressThread != null && !progressThread.isAlive()){
					progressThread.start();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				playbackService.setSyncMode(false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Nulling the reference stops the play button, seek bar and poller from calling the
			// service.
			playbackService = null;
		}
		
	}
	
	class PlaybackStateReceiver extends BroadcastReceiver {
		
		private PlaybackStateReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null){
				return;
			}
			final String action = intent.getAction();
			if(!TextUtils.isEmpty(action)){
				// With no connected service the icon falls back to the play image.
				if(action.equals(MediaPlaybackService.ACTION_PLAYSTATE_CHANGED)){
					boolean isPlaying = false;
					if(playbackService != null){
						try {
							isPlaying = playbackService.isPlayingNow();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					updatePlayPauseIcon(isPlaying);
				}
			}
			
		}
		
	}

	class ProgressUpdateThread extends Thread {

		/**
		 * False while polling should go on; stopThread sets it to true, which ends the loop.
		 */
		private volatile boolean running;

		ProgressUpdateThread() {
			super("Thread - " + ProgressUpdateThread.class.getName());
		}
		
		private void stopThread(){
			running = true;
		}

		@Override
		public void run() {
			while(!running){
				try{
					if(playbackService != null){
						updateProgress();
					}
					// Polls about twice a second; any exception, including an interrupt, is logged
					// and the loop continues.
					sleep(500);
				}catch(Exception e){
					AppLogger.errorWithThrowable(MXMFragment.getTAG(), e.getMessage(), e);
				}
			}
		}

	}

}
