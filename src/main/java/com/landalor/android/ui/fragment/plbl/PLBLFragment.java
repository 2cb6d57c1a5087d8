/*
 * Runs the now-playing screen: a pager of queue covers sits behind a child LyricsFragment, with
 * player controls, a seek bar, and a floating lyric-line preview shown while seeking. It binds to
 * the playback service through the host activity in onStart and listens for playback and refresh
 * broadcasts. A WeakHandler loop redraws progress about once a second. When the service reports a
 * new local audio id, updateTrackInfo builds a placeholder ModelTrack and starts TrackUpdateTask.
 * That task reads or fetches the track, artist and translation off the UI thread, writes ids back
 * to the content provider, and hands the result to the lyrics fragment. Open bottom sheets and
 * pickers block the periodic track-question trigger until they are dismissed.
 */
package com.landalor.android.ui.fragment.plbl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreImage;
import com.landalor.android.model.MXMCoreImageFormat;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMTranslation;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.model.actions.MXMTrackAction;
import com.landalor.android.model.sync.MXMCoreSyncMetadata;
import com.landalor.android.ui.dialog.bottomsheet.MXMBottomSheetItem;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;
import com.landalor.android.ui.fragment.settings.MyMusicSettingsFragment;
import com.landalor.android.util.lyrics.parser.LyricsLine;
import com.landalor.android.widget.chromecast.ChromecastActionProviderEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui.UserAccountManager;
import app.ui.AnalyticsHelper;
import app.ui.ArtistCache;
import app.ui.ArtistLyricsActivity;
import app.ui.AsyncTaskUtils;
import app.ui.AudioEffectManager;
import app.ui.BaseBottomSheetDialog;
import app.ui.BasePickerDialogFragment;
import app.ui.BottomSheetMenuFragment;
import app.ui.ChildFragmentCallbacks;
import android.support.v4.app.FragmentTransaction;
import app.ui.ColorUtils;
import app.ui.CornerRoundedLayout;
import app.ui.CoverHandler;
import app.ui.CoversPagerAdapter;
import app.ui.DarkModeManager;
import app.ui.DialogLauncher;
import android.support.v4.content.res.ResourcesCompat;
import app.ui.EqualizerActivity;
import app.ui.FacebookLikeUtils;
import app.ui.FixMetadataActivity;
import app.ui.AppHelper;
import app.ui.InappHelper;
import app.ui.LongValues;
import app.ui.LyricsContainerActivity;
import app.ui.LyricsLineListener;
import app.ui.LyricsQuestionsSheet;
import app.ui.LyricsThemeManager;
import app.ui.LyricsTimeline;
import app.ui.IMediaPlaybackService;
import android.support.v4.view.MenuItemCompat;
import app.ui.ModelTrackUtils;
import app.ui.MusicHelper;
import app.ui.MusixmatchContract;
import app.ui.MxmActivity;
import app.ui.MxmApplication;
import android.support.v7.app.AlertDialog;
import app.ui.AppLogger;
import app.ui.MxmSeekBar;
import app.ui.MxmSettings;
import app.ui.NetworkUtils;
import app.ui.PlaybackController;
import app.ui.R;
import app.ui.RefreshReason;
import app.ui.RefreshService;
import app.ui.RequestPriority;
import app.ui.RoundedButtonDrawable;
import app.ui.SendSyncService;
import app.ui.LyricsCardActivity;
import app.ui.ShareManager;
import app.ui.SnippetPlayer;
import app.ui.SpotifyHelper;
import app.ui.TranslationsHelper;
import app.ui.ToolbarUtils;
import app.ui.StoreActivity;
import app.ui.StreamingQueueActivity;
import app.ui.StringHelper;
import app.ui.SwipeableViewPager;
import app.ui.SyncPreferences;
import app.ui.TrackActionsManager;
import app.ui.TrackActionsTask;
import app.ui.TrackNotifier;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.UiUtils;
import app.ui.InterstitialManager;
import app.ui.WeakHandler;

/**
 * State shared by every inner class lives in the fields below. playerService is null until the
 * service connects and again after it disconnects. currentTrack and currentTrackId describe the
 * track whose load was last started, and pendingSeekPosition holds a seek-bar drag that has not
 * been applied yet. The two listener interfaces let bottom sheets and pickers block and unblock
 * the question trigger through markAdBlocked and markAdUnblocked.
 */
public class PLBLFragment extends LyricsContainerFragment
		implements
			BaseBottomSheetDialog.BottomSheetListener,
			BasePickerDialogFragment.PickerListener {

	/**
	 * Feeds TrackActionsTask the configuration for the PLAYER_BOTTOM_SHEET location and, once an
	 * action is ready, shows it as a questions sheet on the fragment. The fragment is held weakly,
	 * so a task that outlives the fragment finds null and every callback turns into a no-op.
	 */
	static class BottomSheetCallbacks extends TrackActionsTask {
		private WeakReference<PLBLFragment> fragmentRef;

		BottomSheetCallbacks(PLBLFragment fragment) {
			this.fragmentRef = new WeakReference<PLBLFragment>(fragment);
		}

		/**
		 * The count, title and question ids below are all read for PLAYER_BOTTOM_SHEET, so this
		 * task only ever serves the player's sheet.
		 */
		@Override
		protected int getNumAnswers() {
			return TrackActionsManager.getMaxCount(TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET);
		}

		@Override
		protected String getActionsCategory() {
			return TrackActionsManager.getTitle(TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET);
		}

		@Override
		protected ArrayList<String> getQuestionIds() {
			return TrackActionsManager.getOptions(TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET);
		}

		@Override
		protected Context getAppContext() {
			// Yields null once the fragment has been collected; otherwise it returns the
			// application context rather than the activity.
			PLBLFragment fragment = this.fragmentRef.get();
			if (fragment == null)
				return null;
			return fragment.getContext().getApplicationContext();
		}

		@Override
		protected void saveAction(MXMTrackAction action) {
			PLBLFragment fragment = this.fragmentRef.get();
			if (fragment == null)
				return;

			// Any sheet still open is dismissed and dropped first, so bottomSheet refers to at
			// most one questions sheet at a time.
			if (fragment.bottomSheet != null) {
				fragment.bottomSheet.dismissDialog();
				fragment.bottomSheet = null;
			}
			// newInstance may return null; in that case nothing is shown, the listeners are left
			// as they are, and the last-track marker is not updated.
			fragment.bottomSheet = LyricsQuestionsSheet.newInstance(fragment.getActivity(), action,
					getTrackId(), getMatchId(), isRestrictedFlag());
			if (fragment.bottomSheet != null) {
				fragment.bottomSheet.setListener(fragment);
				// onShown is called directly here rather than by the dialog. It hides the
				// controls, resets the play count and sets adsBlocked, so the trigger in
				// maybeShowInterstitial stays off until onDismissed runs.
				fragment.onShown(fragment.bottomSheet.getMenuType());
				// The lyrics fragment's questions listener is cleared while a sheet from this path
				// is open.
				if (fragment.getLyricsFragment() != null)
					fragment.getLyricsFragment().setQuestionsListener((LyricsFragment.QuestionsListener) null);

				// Rebuilds the options menu now that a sheet is open.
				if (fragment.getActivity() != null)
					fragment.getActivity().invalidateOptionsMenu();

				// Marks the match id as the last one shown at this location, and only after a
				// sheet was actually created.
				TrackActionsManager.setLastTrackId(
						getMatchId(),
						TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET
				);
			}
		}
	}

	/**
	 * One instance serves both the prev and the next button. A short tap is forwarded to
	 * controlClickListener. A hold past the platform long-press timeout instead seeks in steps as
	 * MOVE events arrive.
	 */
	static class ControlTouchListener implements View.OnTouchListener {

		/**
		 * pressStartTime and lastSeekTime use -1 to mean no press started and no seek done yet;
		 * resetTouch restores both.
		 */
		private long pressStartTime;
		private long lastSeekTime;
		private WeakReference<PLBLFragment> fragmentRef;

		private ControlTouchListener(PLBLFragment fragment) {
			this.fragmentRef = new WeakReference<PLBLFragment>(fragment);
			resetTouch();
		}

		private void resetTouch() {
			pressStartTime = -1L;
			lastSeekTime = -1L;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// A collected fragment makes the listener return false, so the view falls back to its
			// own touch handling.
			PLBLFragment fragment = this.fragmentRef == null ? null : this.fragmentRef.get();
			if (fragment == null) {
				return false;
			}

			try {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pressStartTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					// UP before the long-press timeout counts as a click. With a timeout of, say,
					// 500 ms, a 200 ms tap calls onClick. An UP with no recorded DOWN gives -1,
					// which is below any timeout, so it also clicks.
					if ((pressStartTime > 0L ? System.currentTimeMillis() - pressStartTime : -1L) < ViewConfiguration
							.getLongPressTimeout()
							&& (fragment.controlClickListener != null))
						fragment.controlClickListener.onClick(view);
					resetTouch();
					break;
				case MotionEvent.ACTION_MOVE: {
					// Seeking needs the press to have lasted at least the timeout and more than
					// 250 ms since the last seek, so a stream of MOVE events yields roughly four
					// seeks a second. Seeks only happen on MOVE, so a finger held perfectly still
					// does not seek.
					long pressDuration = pressStartTime > 0L ? (System.currentTimeMillis() - pressStartTime) : -1L;
					if (pressDuration < ViewConfiguration.getLongPressTimeout()
							|| (lastSeekTime >= 0L) && ((System.currentTimeMillis() - lastSeekTime) <= 250L)) {
						break;
					}
					// The direction is forward only for the next button's id; any other view using
					// this listener, which here is prev, seeks backwards.
					seekBy(
							fragment,
							pressDuration,
							(view.getId() == R.id.fragment_plbl_player_controller_next)
					);
					lastSeekTime = System.currentTimeMillis();
					break;
				}
				case MotionEvent.ACTION_CANCEL:
					resetTouch();
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Returning true means the view's own click handling never runs, so prev and next get
			// clicks solely through the UP branch above.
			return true;
		}

		// The longer the button is held, the faster it seeks.
		private void seekBy(PLBLFragment plblFragment, long pressDuration, boolean forward) {
			if (plblFragment.playerService == null)
				return;
			// Offset in ms is ten times the hold for the first 5 s, then 50 s plus forty times the
			// excess. A 2 s hold gives 20 000 ms, and a 6 s hold gives 50 000 + 1 000 × 40 = 90
			// 000 ms, negated when rewinding.
			long offset = ((pressDuration < 5000L) ? pressDuration * 10L : 50000L + (pressDuration - 5000L) * 40L)
					* (forward ? 1 : -1);
			try {
				long current = plblFragment.playerService.position();
				long target = current + offset;
				long duration = plblFragment.playerService.duration();
				// Clamps the target to [0, duration]. For example, at 10 000 ms a 2 s hold on prev
				// gives -10 000, which becomes 0.
				if (target >= plblFragment.playerService.duration())
					target = duration;
				else
					if (target < 0L)
						target = 0L;

				// No seek is sent when clamping leaves the position unchanged, for example when
				// rewinding while already at 0.
				if (current != target)
					plblFragment.playerService.seek(target);

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs posted on the cover pager from initCoverPager. It builds or keeps the covers adapter
	 * from the service queue, points the CoverHandler at the current service, swaps in a fresh
	 * page listener, and moves to the queue's current position.
	 */
	class CoverPagerSetup implements Runnable {

		/**
		 * A null result means "leave the pager's adapter alone". That happens with no service, an
		 * empty or null queue, a RemoteException, or when the existing adapter already matches and
		 * is attached. Local playback keys pages by long track ids; streaming keys them by string
		 * keys.
		 */
		private CoversPagerAdapter createAdapter() {
			if (playerService == null)
				return null;
			try {
				if (!playerService.isStreaming()) {
					long[] trackIds = playerService.getQueue();
					if (trackIds != null && trackIds.length != 0) {
						// An adapter that already matches these ids is reused only when the pager
						// has none attached, as after the view was recreated. Otherwise null is
						// returned and the pages are not rebuilt.
						if (coverAdapter != null && coverAdapter.matchesIds(trackIds))
							return (coverPager.getAdapter() == null) ? coverAdapter : null;
						return new CoversPagerAdapter(getContext(), trackIds);
					}
					return null;
				}
				List<String> keys = playerService.getStreamingQueue();
				if (keys == null || keys.isEmpty())
					return null;
				String[] skeys = keys.toArray(new String[keys.size()]);
				if (coverAdapter != null && coverAdapter.matchesKeys(skeys))
					return (coverPager.getAdapter() == null) ? coverAdapter : null;
				return new CoversPagerAdapter(getContext(), skeys);
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void run() {
			try {
				if (playerService == null)
					return;

				// Margin and padding come from the corner-radius and page-margin dimensions and
				// are applied only when an adapter is being set.
				CoversPagerAdapter adapter = createAdapter();
				if (adapter != null) {
					coverAdapter = adapter;
					coverAdapter.setMargin(getContext().getResources()
							.getDimensionPixelSize(R.dimen.lyrics_page_corner_radius));
					coverAdapter.setPadding(getContext().getResources()
							.getDimensionPixelSize(R.dimen.lyrics_page_margin));
					coverPager.setAdapter(coverAdapter);
				}

				// The CoverHandler is created once and afterwards only re-pointed at the current
				// service binder.
				if (lyricsPagerAdapter != null) {
					lyricsPagerAdapter.setService(playerService);
				} else {
					lyricsPagerAdapter = new CoverHandler(playerService);
				}

				// The previous listener is removed before a new one is added, so page events are
				// not handled twice after a queue change.
				if (coverPageListener != null)
					coverPager.removeOnPageChangeListener(coverPageListener);
				coverPageListener = new CoverPageChangeListener();
				coverPager.addOnPageChangeListener(coverPageListener);

				// The position is read from the same queue kind (local or streaming) that
				// createAdapter used.
				int position;
				if (!playerService.isStreaming())
					position = playerService.getQueuePosition();
				else
					position = playerService.getStreamingQueuePosition();

				AppLogger.debug("TEST_PAGER", "position: " + position);
				// With the listener disabled, both the jump and the explicit onPageSelected only
				// stop the snippet player and capture the lyrics fragment. The fragment is not
				// told of a page change, and lastPage and currentTrackId stay untouched.
				coverPageListener.setEnabled(false); // skip the first onSelected event
				coverPager.setCurrentItem(position);
				coverPageListener.onPageSelected(position);
				coverPageListener.setEnabled(true);
			} catch (Exception ex) {
				AppLogger.warnWithThrowable(getTAG(), "Unable to setup cover pager", ex);
			}
		}
	}

	/**
	 * Routes clicks from the shuffle, repeat, play/pause, next and prev controls. Next and prev
	 * share one throttle; shuffle, repeat and play/pause are not throttled.
	 */
	class ControlClickListener implements View.OnClickListener {

		/**
		 * lastClickTime starts at 0, so the first next or prev click is always accepted.
		 */
		private long minClickInterval = 200L;
		private long lastClickTime = 0L;

		@Override
		public void onClick(View v) {

			int id = v.getId();
			if (id == R.id.fragment_now_playing_shuffle) {
				toggleShuffle();
			} else if (id == R.id.fragment_now_playing_repeat) {
				cycleRepeatMode();
			} else if (id == R.id.fragment_plbl_player_controller_pause) {
				togglePlayPause();
			} else if (id == R.id.fragment_plbl_player_controller_next && canClick()) {
				// Stops lyric loading and the pending track update before skipping, so a finished
				// load for the old track is not applied. The command runs on a new thread because
				// it calls the remote service; command 2 is the next branch of PlaybackCommand.
				getHostActivityOf(MxmActivity.class).getLyricsController().cancel();
				if (trackUpdateTask != null)
					trackUpdateTask.cancel(true);
				new Thread(new PlaybackCommand(2),
						"Thread - " + getClass().getName() + " ~ NEXT").start();
			} else if (id == R.id.fragment_plbl_player_controller_prev && canClick()) {
				// The time text and seek bar are zeroed immediately on the UI thread.
				// PlaybackCommand(3) moves the pager back only when the position is under 2 s.
				currentTimeView.setText(AppHelper.formatDuration(getActivity(), 0L));
				seekBar.setProgress(0);
				getHostActivityOf(MxmActivity.class).getLyricsController().cancel();
				if (trackUpdateTask != null)
					trackUpdateTask.cancel(true);
				// Pending bottom-sheet actions are cleared only on prev; the next branch leaves
				// them in place.
				TrackActionsManager.clearPending(TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET);
				new Thread(new PlaybackCommand(3),
						"Thread - " + getClass().getName() + " ~ PREV").start();
			}
		}

		/**
		 * lastClickTime moves only on accepted clicks. Taps at 0, 150 and 250 ms are handled as
		 * follows: 150 − 0 is not above 200, so that tap is rejected; 250 − 0 = 250 is above 200,
		 * so that tap is accepted.
		 */
		private boolean canClick() {
			long now = System.currentTimeMillis();
			if ((now - lastClickTime) > minClickInterval) {
				lastClickTime = now;
				return true;
			}
			return false;
		}
	}

	/*
	 * Timeline tool to show the relevant line / time of the lyrics
	 */
	static class LyricsLineViewer implements LyricsLineListener {

		/**
		 * A non-null hideRunnable means a delayed hide is pending; the runnable clears this field
		 * itself when it runs. The viewer is an overlay on the host activity's root that shows the
		 * lyric line and its start time for a position while the seek bar is dragged.
		 */
		private Runnable hideRunnable;
		private View lineButton;
		private ViewPropertyAnimator lineAnimator;
		private WeakReference<PLBLFragment> fragmentRef;
		private LyricsTimeline timeline;
		private ViewGroup viewerRoot;
		private TextView lineText;
		private TextView timeText;

		/**
		 * The layout is inflated against the activity root without attaching, and show() adds it
		 * later. The host activity is cast to MxmActivity, so construction needs that host.
		 */
		LyricsLineViewer(PLBLFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
			timeline = new LyricsTimeline();
			MxmActivity activity = (MxmActivity) fragment.getHostActivity();
			viewerRoot = (ViewGroup) LayoutInflater.from(activity).inflate(
					R.layout.lyrics_line_viewer, activity.getRoot(),
					false
			);

			lineText = (TextView) viewerRoot.findViewById(R.id.lyrics_line_viewer_line);
			lineText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR
					.getTypeface(activity));
			timeText = (TextView) viewerRoot.findViewById(R.id.lyrics_line_viewer_time);
			timeText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM
					.getTypeface(activity));
			// Fake bold is set on the medium typeface's paint in addition to the typeface itself.
			timeText.getPaint().setFakeBoldText(true);
			ViewUtils.setBackground(
					timeText,
					new RoundedButtonDrawable.Builder(activity).setNormalColor(
							Color.WHITE).build()
			);

			// The viewer starts fully transparent and sized to its content; show() fades it in.
			viewerRoot.setAlpha(0.0f);
			viewerRoot.setLayoutParams(new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Places the viewer's bottom edge at y using its current height. With y = 1 500 and a
		 * height of 120, the top lands at 1 380. Before the first layout the height is 0, so the
		 * top sits at y.
		 */
		public void setAnchorY(float y) {
			if (fragmentRef == null)
				return;
			if (fragmentRef.get() == null)
				return;
			try {
				viewerRoot.setY(y - viewerRoot.getHeight());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Registered with the host's lyrics controller in onStart and removed in onStop, so
		 * timeline lines only arrive while the fragment is started.
		 */
		public void register() {
			if (fragmentRef == null)
				return;
			if (fragmentRef.get() == null)
				return;
			try {
				fragmentRef.get().getHostActivity()
						.getLyricsController().addListener(this, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		void unregister() {
			if (fragmentRef == null)
				return;
			if (fragmentRef.get() == null)
				return;
			try {
				fragmentRef.get().getHostActivity()
						.getLyricsController().removeListener(this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Does nothing when no lines are known, so tracks without synced lines never show the
		 * viewer.
		 */
		public void show() {
			if (fragmentRef == null)
				return;
			if (fragmentRef.get() == null)
				return;
			if (viewerRoot == null)
				return;
			if (!timeline.hasLines())
				return;
			try {
				// The view is attached to the activity root only on the first show; later hides
				// fade it but leave it attached.
				if (viewerRoot.getParent() == null)
					fragmentRef.get().getHostActivity()
							.getRoot().addView(viewerRoot);

				// Cancelling a pending hide keeps the viewer visible when a new drag starts within
				// the hide delay.
				if (hideRunnable != null) {
					viewerRoot.removeCallbacks(hideRunnable);
					hideRunnable = null;
				}

				if (lineAnimator != null)
					lineAnimator.cancel();
				// animate() returns the view's shared animator. Cancelling first stops a fade-out
				// that is still running, and clearing the listener drops any listener set by an
				// earlier use.
				lineAnimator = viewerRoot.animate();
				lineAnimator.alpha(1.0f);
				lineAnimator.setListener(null);
				lineAnimator.start();

				if (lineButton == null)
					lineButton = fragmentRef.get()
							.getContentView()
							.findViewById(R.id.fragment_lyrics_button);
				// The lyrics button fades out over 150 ms while the line viewer fades in.
				lineButton.animate().alpha(0.0f).setDuration(150L)
						.setStartDelay(0L).start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Schedules a non-forced hide after 1 s; it is ignored if a hide is already pending.
		 */
		public void hideSoon() {
			hide(TimeUnit.SECONDS.toMillis(1L), false);
		}

		public void hide(long delay) {
			hide(delay, false);
		}

		/**
		 * Ignored when the viewer was never attached, or when a hide is already pending unless
		 * force is set. A forced call replaces the pending hide.
		 */
		public void hide(long delay, boolean force) {
			if (fragmentRef == null)
				return;
			if (fragmentRef.get() == null)
				return;
			if (viewerRoot == null)
				return;
			if ((viewerRoot.getParent() == null) || (!force && (hideRunnable != null)))
				return;
			if (hideRunnable != null) {
				viewerRoot.removeCallbacks(hideRunnable);
				hideRunnable = null;
			}
			try {
				// The runnable only fades the alpha to 0 and leaves the view attached. It then
				// brings the lyrics button back after a 150 ms delay over 150 ms, unless the
				// container activity is fullscreen.
				viewerRoot.postDelayed(
						hideRunnable = new Runnable() {

							@Override
							public void run() {
								PLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
								if (fragment == null)
									return;
								try {
									if (lineAnimator != null)
										lineAnimator.cancel();
									lineAnimator = viewerRoot.animate();
									lineAnimator.alpha(0.0f);
									lineAnimator.start();

									if (lineButton == null)
										lineButton = fragment
												.getContentView()
												.findViewById(
														R.id.fragment_lyrics_button);
									if (lineButton != null
											&& !fragment.getContainerActivity().isFullscreen()) {
										lineButton
												.animate()
												.alpha(1.0f)
												.setStartDelay(
														150L)
												.setDuration(
														150L)
												.start();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								} finally {
									// Clearing the field in finally lets later hide calls schedule
									// again even if the fade threw.
									hideRunnable = null;
								}
							}
						}, delay
				);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Needs synced lines, like show(). The position is passed to the timeline as a decimal
		 * string in milliseconds.
		 */
		public void showLineAt(long positionMillis) {
			if (fragmentRef == null)
				return;
			if (fragmentRef.get() == null)
				return;
			if (viewerRoot == null)
				return;
			if (!timeline.hasLines())
				return;
			try {
				LyricsLine line = timeline.findLineAt(
						Long.toString(positionMillis),
						LyricsTimeline.LyricsTimeUnit.MILLIS
				);
				// Falls back to the last line starting at or before the position, so a position
				// between lines still shows the preceding one. If neither lookup finds a line, the
				// texts keep their previous values.
				if (line == null)
					line = timeline.findLineAtOrBefore(Long.toString(positionMillis), LyricsTimeline.LyricsTimeUnit.MILLIS);
				if (line != null) {
					lineText.setText(line.text);
					// startTime is scaled by 0.001 and truncated, so 83 500 becomes 83. That
					// matches the seconds that the other formatDuration calls in this class pass.
					timeText.setText(AppHelper.formatDuration(
							fragmentRef.get().getContext(), (long) (line.startTime * 0.001)));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Clears the lines so show and showLineAt do nothing until the next lyrics update. The
		 * pending hide is cancelled first so the hide(0) that follows is not ignored.
		 */
		public void reset() {
			Log.d("LINEVIEWER", "reset() called ");
			timeline.setLines(null);
			if (hideRunnable != null) {
				viewerRoot.removeCallbacks(hideRunnable);
				hideRunnable = null;
			}
			hide(0L);
		}

		@Override
		public void onLyricsUpdated(ArrayList<LyricsLine> lines,
				LyricsLine currentLine, int state, boolean changed) {
			if (fragmentRef == null || fragmentRef.get() == null)
				return;
			if (viewerRoot == null)
				return;
			// State 3 clears the lines; any other state replaces them with the given list,
			// including null.
			if (state == 3)
				timeline.setLines(null);
			else
				timeline.setLines(lines);
		}

		/**
		 * Seek, line and mode callbacks carry nothing the viewer uses.
		 */
		@Override
		public void onSeek(int totalLines, boolean hasWords) {
		}

		@Override
		public void onLineChanged(int position, boolean smooth) {
		}

		@Override
		public void onModeChanged(int mode) {
		}
	}

	/**
	 * Drives the fullscreen lyrics animation on small screens (see createFullscreenAnimator). Each
	 * progress value from 0 to 1 interpolates the covers container between its start and end
	 * padding and margins, fades controls and toolbar, and darkens the content background.
	 */
	static class LyricsPageTransition extends LyricsContainerActivity.FullscreenAnimationListener<PLBLFragment> {

		int pageMargin;
		int startLeft;
		int endLeft;
		int startTop;
		int endTop;
		int startRight;
		int endRight;
		int startBottom;
		int endBottom;

		/**
		 * Start values are captured once, here: top and bottom come from the container's current
		 * padding, and left and right start at 0. The end values pull both side margins out by one
		 * page margin and drop the vertical padding to 0.
		 */
		LyricsPageTransition(PLBLFragment fragment) {
			super(fragment);
			pageMargin = fragment.getResources().getDimensionPixelSize(
					R.dimen.lyrics_page_margin);
			View container = fragment.lyricsCoversContainer;
			startLeft = 0;
			endLeft = -fragment.getContext().getResources().getDimensionPixelSize(
					R.dimen.lyrics_page_margin);
			startTop = (container == null) ? 0 : container.getPaddingTop();
			endTop = 0;
			startRight = 0;
			endRight = -fragment.getContext().getResources().getDimensionPixelSize(
					R.dimen.lyrics_page_margin);
			startBottom = (container == null) ? 0 : container.getPaddingBottom();
			endBottom = 0;
		}

		/**
		 * Swiping is turned off and the line viewer is force-hidden, even if a non-forced hide was
		 * already pending.
		 */
		@Override
		public void onFullscreenStart(PLBLFragment fragment) {
			super.onFullscreenStart(fragment);
			fragment.setCoverSwipeable(false);
			fragment.lyricsLineViewer.hide(0L, true);
		}

		@Override
		public void onFullscreenProgress(PLBLFragment fragment, float progress) {
			super.onFullscreenProgress(fragment, progress);
			// Controls and toolbar fade at twice the pace of the transition: progress 0.25 gives
			// alpha 0.5, and they are fully hidden from progress 0.5 on.
			float f2 = progress * 2.0f;
			try {
				float fade = Math.min(f2, 1.0f);
				if (fragment.controllerRoot != null)
					fragment.controllerRoot.setAlpha(1.0f - fade);

				Toolbar toolbar = fragment.getHostActivity() == null ? null
						: fragment.getHostActivity().getMXMActionBar();
				if (toolbar != null)
					toolbar.setAlpha(1.0f - fade);

				// Linear interpolation between the start and end values. With a 16 px page margin,
				// progress 0.5 gives a left margin of -8. With a start top padding of 80, it gives
				// a top padding of 40.
				int left = (int) (startLeft + (endLeft - startLeft) * progress);
				int top = (int) (startTop + (endTop - startTop) * progress);
				int right = (int) (startRight + (endRight - startRight) * progress);
				int bottom = (int) (startBottom + (endBottom - startBottom) * progress);

				if (fragment.lyricsCoversContainer != null) {
					fragment.lyricsCoversContainer
							.setPadding(
									fragment.lyricsCoversContainer
											.getPaddingLeft(),
									top,
									fragment.lyricsCoversContainer
											.getPaddingRight(),
									bottom);
					// Side margins are written into the existing layout params object, while top
					// and bottom go through setPadding.
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) fragment.lyricsCoversContainer
							.getLayoutParams();
					mlp.leftMargin = left;
					mlp.rightMargin = right;
				}

				View contentView = fragment.getContentView();
				if (contentView != null) {
					// Background alpha grows linearly; progress 0.5 gives (int) 127.5 = 127 out of
					// 255.
					contentView.setBackgroundColor(Color.argb(
							(int) (255.0f * progress), 0, 0, 0
					));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Swiping is re-enabled only when the container did not end fully expanded.
		 */
		@Override
		public void onFullscreenEnd(PLBLFragment fragment) {
			super.onFullscreenEnd(fragment);
			fragment.coverPager.setSwipeable(!isFullyExpanded());
		}

		/**
		 * Besides the base rule, fullscreen is refused while coverPager.isOnPage() is true.
		 */
		@Override
		public boolean isFullscreenAllowed(PLBLFragment fragment) {
			return super.isFullscreenAllowed(fragment) && !fragment.coverPager.isOnPage();
		}
	}

	/**
	 * Set on the lyrics fragment by FragmentCallbacks. It replays each touch on the cover pager,
	 * so a horizontal drag over the lyrics turns the covers.
	 */
	static class LyricsTouchForwarder implements View.OnTouchListener {
		private WeakReference<PLBLFragment> fragmentRef;

		LyricsTouchForwarder(PLBLFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			PLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null || fragment.coverPager == null
					|| fragment.coverPageListener == null)
				return false;
			// CANCEL is not replayed; every other action is copied and dispatched.
			if ((event.getAction() != MotionEvent.ACTION_CANCEL)) {
				AppLogger.debug("TEST_TOUCH", "PLBL - onTouch(): " + event.getAction());
				MotionEvent fakeEvent = MotionEvent.obtain(event);
				// The x coordinate is shifted by the lyrics container's current translation, which
				// onPageScrolled changes during a swipe, so the pager sees positions in its own
				// frame.
				fakeEvent.setLocation(
						fakeEvent.getX() + fragment.lyricsContainer.getTranslationX(),
						fakeEvent.getY()
				);
				fragment.coverPager.dispatchTouchEvent(fakeEvent);
				fakeEvent.recycle();
			}
			// The event is consumed when coverPager.getCurrentPage() differs from
			// ViewPager.SCROLL_STATE_IDLE; otherwise the lyrics view handles it as well.
			return fragment.coverPager.getCurrentPage() != ViewPager.SCROLL_STATE_IDLE;
		}
	}

	/**
	 * Registered with the theme manager in onCreate and removed in onDestroy. On a theme change it
	 * reapplies the play/pause background.
	 */
	static class PlayerStateListener extends LyricsThemeManager.ThemeChangeListener {
		private WeakReference<PLBLFragment> fragmentRef;

		private PlayerStateListener(PLBLFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onThemeChanged(LyricsThemeManager.LyricsTheme oldTheme, LyricsThemeManager.LyricsTheme newTheme) {
			PLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null) return;

			fragment.updatePlayPauseBackground();
		}
	}

	/**
	 * Loads the current track off the UI thread. doInBackground delegates to updateTrack, and
	 * onPostExecute delegates to applyUpdateResult. cancel(true) is called from next, prev, page
	 * swipes and onPause. The repeated isCancelled and isFragmentActive checks turn a stale load
	 * into a null result, which applyUpdateResult ignores.
	 */
	static class TrackUpdateTask
			extends
				AsyncTask<TrackUpdateParams, Void, TrackUpdateParams> {

		private WeakReference<PLBLFragment> fragmentRef;

		@Override
		protected TrackUpdateParams doInBackground(TrackUpdateParams... params) {
			return updateTrack(params);
		}

		@Override
		protected void onPostExecute(TrackUpdateParams result) {
			applyUpdateResult(result);
		}

		TrackUpdateTask(PLBLFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		/**
		 * True only while the fragment is reachable and the host's lyrics controller reports
		 * active; a missing host counts as inactive.
		 */
		public boolean isFragmentActive() {
			PLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null) {
				return false;
			}

			MxmActivity activity = (MxmActivity) fragment.getHostActivity();
			return activity != null ? activity.getLyricsController().isActive() : false;
		}

		@Override
		protected void onPreExecute() {
			PLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null) return;

			if (isCancelled() || !isFragmentActive()) {
				return;
			}
			UiUtils.lockOrientationToCurrent(fragment.getActivity());
			fragment.getHostActivityOf(MxmActivity.class).getLyricsController().cancel();

			super.onPreExecute();
		}

		protected TrackUpdateParams updateTrack(TrackUpdateParams... params) {

			Thread.currentThread().setName("AsyncTask - " + getClass().getName());

			PLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return null;

			if (isCancelled() || !isFragmentActive()) {
				return null;
			}

			// Only the first params entry is read.
			TrackUpdateParams input = params[0];
			Cursor tracksCursor = null;

			try {
				// For metadata edits the local query is skipped. notFound is then true, and the
				// else branch fetches by the edited title, artist and album.
				if (!input.syncRequested) {
					tracksCursor = queryTrackCursor(input.trackId);
				}

				boolean notFound = tracksCursor == null || !tracksCursor.moveToFirst();

				String artistName = input.artist;
				// The "<unknown>" placeholder is treated like a missing value before the names are
				// passed to applyTrackData.
				if (artistName == null || "<unknown>".equals(artistName)) {
					artistName = null;
				}
				String albumName = input.album;
				if (albumName == null || "<unknown>".equals(albumName)) {
					albumName = null;
				}

				// A supplied ModelTrack is reused but loses its translation, so a translation for
				// an earlier language is not kept.
				if (input.track == null) {
					input.track = new ModelTrack();
				} else {
					input.track.setTranslation((MXMCoreTranslation) null);
				}

				boolean invalidCursor = tracksCursor == null || tracksCursor.isClosed();

				if (!notFound && !invalidCursor) {
					input.track.fillFromCursor(tracksCursor);

					// Any reason other than NONE triggers a blocking refresh. The result replaces
					// input.track only when its status succeeds and its lyrics update time exceeds
					// the current track TTL value. For example, TTL 1 000 and update time 2 000
					// give a replacement marked as refreshed.
					RefreshReason refresh = input.track.checkCacheState("default");
					if (!refresh.equals(RefreshReason.NONE)) {
						ModelTrack newTrack = RefreshService
								.refreshTrack(
										fragment.getActivity(),
										input.track.getTrack().getTrackId(),
										-1L,
										fragment.playerService.getCurrentEntry(),
										true,
										new MXMTurkey("playing",
												RequestPriority.REFRESH,
												input.track.getTrack().getTrackTtl(),
												refresh),
										refresh,
										"default", refresh.equals(RefreshReason.REFRESH)
								);
						if (newTrack != null
								&& newTrack.getTrack().getStatusCode().isSuccess()
								&& input.track.getTrack().getTrackTtl() < newTrack.getLyrics().getUpdatedTimeMillis()) {
							input.track = newTrack;
							input.track.getLyrics().setRefreshed(true);
						}
					}

					// The artist is fetched from ArtistCache only for a successful track whose
					// artist is missing or failed. The player's artistId is passed alongside the
					// track's artist id.
					if ((input.track.getTrack() != null)
							&& input.track.getTrack().getStatusCode().isSuccess()
							&& ((input.track.getArtist() == null)
									|| !input.track.getArtist().getStatus().isSuccess())) {
						MXMCoreArtist artist = ArtistCache.getInstance()
								.getArtist(fragment.getContext(),
										input.track.getTrack().getArtistId(),
										input.artistId, RequestPriority.DEFAULT);
						if (artist != null && artist.getStatus().isSuccess())
							input.track.setArtist(artist);
					}

					// A translation is looked up only when every one of these holds: a language is
					// set, the cursor has no translation_raw column, the track lists translations,
					// their source language differs from the current one, and TranslationsHelper
					// reports one in that language.
					if (!TextUtils.isEmpty(TranslationsHelper.getCurrentLanguage(fragment.getContext()))
							&& !Arrays.asList(tracksCursor.getColumnNames())
									.contains("translations.translation_raw") // do not request translation if cursor has it
							&& (input.track.getTrack().getTranslations() != null)
							&& !TextUtils.equals(
									input.track.getTrack().getTranslations().getSourceLanguage(),
									TranslationsHelper.getCurrentLanguage(fragment.getContext()))
							&& TranslationsHelper.hasTranslation(
									input.track.getTrack().getTranslations(),
									TranslationsHelper.getCurrentLanguage(fragment.getContext()))) {

						Cursor c = fragment
								.getContext()
								.getContentResolver()
								.query(
										MusixmatchContract.TranslationsTable.contentUri,
										MXMTranslation.TranslationColumns.PROJECTION,
										"language=? AND mxm_track_id=?",
										new String[] {
												TranslationsHelper.getCurrentLanguage(fragment.getContext()),
												String.valueOf(input.track.getTrack().getTrackId())
										}, null
								);

						// With no stored row, the translation is fetched from the API, inserted
						// into the translations table and attached. With a row, it is built from
						// the cursor. The cursor is closed in finally either way.
						if (c != null) {
							try {
							c.moveToFirst();
							if (c.getCount() == 0) {
								MXMCoreTranslation translation = MxmApplication
										.getApiClient()
										.getTranslationsWithFlag(
												fragment.getContext(),
												input.track.getTrack().getTrackId(),
												TranslationsHelper.getCurrentLanguage(fragment.getContext()),
												true,
												new MXMTurkey("playing",
														RequestPriority.FOREGROUND)
										)
										.getData();

								if (translation != null) {
									ContentValues values = new ContentValues();
									values.put("mxm_track_id",
											Long.valueOf(input.track.getTrack().getTrackId()));
									values.put("mxm_artist_id",
											Long.valueOf(input.track.getTrack().getArtistId()));
									values.put("original_language",
											input.track.getTrack().getTranslations().getSourceLanguage());
									values.put("language",
											TranslationsHelper.getCurrentLanguage(fragment.getContext()));
									values.put("translation_raw", translation.getJson());
									fragment.getContext()
											.getContentResolver()
											.insert(MusixmatchContract.TranslationsTable.contentUri, values);

									input.track.setTranslation(new MXMTranslation(translation));
								}

							} else {
								input.track.setTranslation(new MXMTranslation(c));
							}
							} finally {
								c.close();
							}
						}
					}

					// Offline with an uncached track, status 700 is set on fragment.currentTrack.
					// In startTrackLoad that object is also input.track, unless a refresh above
					// replaced it.
					if (!NetworkUtils.isNetworkConnected(fragment.getActivity())
							&& !ModelTrackUtils.isCached(fragment.currentTrack)) {
						if (fragment.currentTrack.getTrack() != null)
							fragment.currentTrack.getTrack().setStatusCode(StatusCode.fromCode(700));
						if (fragment.currentTrack.getLyrics() != null)
							fragment.currentTrack.getLyrics().setStatusCode(StatusCode.fromCode(700));
					}
				} else {
					// No local row: the track is fetched with status 404 and no earlier data to
					// restore.
					applyTrackData(false, input, input.title, artistName, albumName, 404);
				}

				// Checked again before any write, so a cancelled load does not touch the tracks
				// table.
				if (isCancelled() || !isFragmentActive()) {
					return null;
				}

				// Links the local row to the service track: the row addressed by local id and
				// service id gets track_id set to the local id, and the model stores the same
				// local id.
				if ((input.track != null) && (input.track.getTrack() != null)) {

					Uri uri = MusixmatchContract.TracksTable.buildTrackUri(
							String.valueOf(input.trackId),
							String.valueOf(input.track.getTrack().getTrackId())
					);
					ContentValues values = new ContentValues();
					values.put("track_id", Long.valueOf(input.trackId));
					input.track.getTrack().setLocalTrackId(input.trackId);
					if (isCancelled() || !isFragmentActive()) {
						return null;
					}
					int updatedRows = fragment.getActivity().getContentResolver()
							.update(uri, values, null, null);
					AppLogger.debug(getTAG(), "updatedRows: " + updatedRows);
				}

				// App-index start and the loaded notification run for both the found and the
				// fetched paths.
				fragment.getHostActivityOf(MxmActivity.class).getAppIndexUtils()
						.viewSongStart(fragment.getActivity(), input.track.getTrack());
				TrackNotifier.notifyTrackLoaded(fragment.getActivity(), input.track);
			} catch (Exception ex) {
				// On any exception the partly filled input is still returned, so applyUpdateResult
				// shows what was loaded. The cursor is closed in finally.
				AppLogger.errorWithThrowable(
						getTAG(),
						"UpdateModeltask doInBackground Exception "
								+ ex.getMessage(),
						ex);
				return input;
			} finally {
				if (tracksCursor != null) {
					tracksCursor.close();
				}
			}
			return input;
		}

		/**
		 * Picks the cursor for updateTrack. When a translation language is set and a stored
		 * translation exists for the track, it returns the translation-joined cursor for the local
		 * id, newest translation first. Otherwise it returns the plain tracks cursor. It can
		 * return null if the provider does.
		 */
		private Cursor queryTrackCursor(long id) {
			PLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return null;

			Cursor tracksCursor = null;

			if (!TextUtils.isEmpty(TranslationsHelper.getCurrentLanguage(fragment.getContext()))) {
				long mxmId = -1L;
				// The service track id comes from currentTrack when it holds a non-negative one;
				// otherwise it is read from the tracks table by local id.
				if ((fragment.currentTrack != null)
						&& (fragment.currentTrack.getTrack() != null)
						&& (fragment.currentTrack.getTrack().getTrackId() >= 0L)) {
					try {
						mxmId = fragment.currentTrack.getTrack().getTrackId();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					Cursor c = null;
					try {
						Context context = fragment.getContext();
						ContentResolver resolver = context.getContentResolver();
						c = resolver.query(
								MusixmatchContract.TracksTable.contentUri,
								new String[] {
									"track_mxm_id"
								},
								"track_id=?",
								new String[] {
									String.valueOf(id)
								},
								null
						);

						if (c != null && c.getCount() > 0) {
							c.moveToFirst();
							mxmId = c.getLong(c.getColumnIndex("track_mxm_id"));
							c.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}

				// mxmId stays -1 when both lookups fail, which skips the count and leads to the
				// plain tracks query.
				if (mxmId > -1L) {
					Cursor c = fragment.getContext()
							.getContentResolver()
							.query(
									MusixmatchContract.TranslationsTable.contentUri,
									new String[] {
										"count(*)"
									},
									"language=? AND mxm_track_id=?",
									new String[] {
											TranslationsHelper.getCurrentLanguage(fragment.getContext()),
											String.valueOf(mxmId)
									},
									null
							);

					// A count(*) query yields a single row whose first column is the number of
					// stored translations in the current language.
					if (c != null) {
						c.moveToFirst();
						boolean exists = (c.getInt(0) > 0);
						c.close();
						if (exists) {
							tracksCursor = fragment.getContext()
									.getContentResolver()
									.query(
											MusixmatchContract.TranslationsTable.buildUri(
													String.valueOf(id),
													String.valueOf(-1),
													TranslationsHelper.getCurrentLanguage(fragment.getContext())),
											MXMTranslation.TranslationColumns.PROJECTION,
											null,
											null,
											"translations._id DESC");
						}
					}
				}
			}

			// The plain query passes -1 as the service id path segment and sorts by
			// tracks.track_id descending.
			return tracksCursor == null
					? fragment.getContext().getContentResolver().query(
							MusixmatchContract.TracksTable.buildTrackUri(String.valueOf(id), String.valueOf(-1)),
							ModelTrack.TrackColumns.projection, null, null,
							"tracks.track_id DESC")
					: tracksCursor;
		}

		/**
		 * Requests the track data and stores it in the DB.
		 *
		 * @param playingCurrentTrack restore the previous track data after the request
		 * @param input               Task params
		 * @param title               Track title
		 * @param artist              Track artist
		 * @param album               Track album
		 * @param statusCode          Status code to associate track with (e.g. 404)
		 */
		private void applyTrackData(boolean playingCurrentTrack,
				TrackUpdateParams input, String title,
				String artist, String album, int statusCode) {
			// Fetches the track over the network and stores it. Availability is set from network
			// connectivity; offline, only status codes may change, in the branch at the end.
			PLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null) return;

			if (isCancelled() || !isFragmentActive()) {
				return;
			}
			input.track.setAvailable(NetworkUtils.isNetworkConnected(fragment.getActivity()));
			if (input.track.isAvailable()) {
				MXMCoreTrack track = null;
				// playingCurrentTrack keeps a clone of the track and copies it back after the
				// fetch; the one call in this class passes false.
				if (playingCurrentTrack) {
					try {
						track = (MXMCoreTrack) input.track.getTrack().clone();
					} catch (CloneNotSupportedException ex) {
					}
				}
				HashMap<String, Object> extras = null;
				// A streaming id, when present, is sent to fetchTrack as the only extra.
				if (!TextUtils.isEmpty(input.spotifyId)) {
					extras = new HashMap<>();
					extras.put("track_spotify_id", input.spotifyId);
				}

				// The previous track length comes from fragment.currentTrack, or 0 when it has no
				// track.
				input.track.fetchTrack(
						fragment.getActivity(),
						title,
						artist,
						album,
						input.genre,
						input.duration,
						true,
						input.path,
						statusCode,
						fragment.currentTrack.getTrack() != null ? fragment.currentTrack.getTrack().getTrackLength() : 0,
						extras,
						new MXMTurkey("playing", RequestPriority.FOREGROUND)
				);

				if (input.track.getTrack() != null) {

					// Blank names are filled from the raw player values in input, which may still
					// be "<unknown>", so the stored row always has some name.
					if (StringHelper.isBlank(input.track.getTrack().getTrackName())) {
						input.track.getTrack().setTrackName(input.title);
					}
					if (StringHelper.isBlank(input.track.getTrack().getArtistName())) {
						input.track.getTrack().setArtistName(input.artist);
					}
					if (StringHelper.isBlank(input.track.getTrack().getAlbumName())) {
						input.track.getTrack().setAlbumName(input.album);
					}

					if (track != null) {
						input.track.getTrack().copyFrom(track, false);
					}

					// insert it in the DB (at least, try to)
					if (isCancelled() || !isFragmentActive()) {
						return;
					}
					// Upsert keyed by local and service id: the existing row is updated, and a new
					// one is inserted only if no row changed. Null values skip both.
					ContentValues values = input.track.toContentValues(
							input.trackId, input.artistId, input.duration, true);
					if (values != null
							&& fragment.getActivity().getContentResolver()
									.update(MusixmatchContract.TracksTable.buildTrackUri(
											String.valueOf(input.trackId),
											String.valueOf(input.track.getTrack().getTrackId())
									), values, null, null) <= 0) {
						Uri insertedUri = fragment.getActivity()
								.getContentResolver()
								.insert(MusixmatchContract.TracksTable.contentUri, values);
						AppLogger.debug(getTAG(), "insertedUri: " + insertedUri);
					}

					// A successfully fetched artist is written to ArtistCache for later loads.
					if (input.track != null
							&& input.track.getArtist() != null
							&& input.track.getArtist().getStatus().isSuccess())
						ArtistCache.getInstance().cacheArtist(
								fragment.getContext(),
								input.track.getArtist()
						);

					// A fetched translation with content is stored in the translations table for
					// the current language.
					if ((input.track.getTranslation() != null)
							&& input.track.getTranslation().hasTranslations()) {
						ContentValues translationValues = new ContentValues();
						translationValues.put("mxm_track_id",
								Long.valueOf(input.track.getTrack().getTrackId()));
						translationValues.put("mxm_artist_id",
								Long.valueOf(input.track.getTrack().getArtistId()));
						translationValues.put("original_language",
								input.track.getTrack().getTranslations().getSourceLanguage());
						translationValues.put("language",
								TranslationsHelper.getCurrentLanguage(fragment.getContext()));
						translationValues.put("translation_raw",
								input.track.getTranslation().getJson());

						fragment.getContext()
								.getContentResolver()
								.insert(MusixmatchContract.TranslationsTable.contentUri, translationValues);
					}
				}

			} else if (input.track.getTrack() == null || input.track.getTrack().getStatusCode().isGenericError()) {
				// Offline with no track or a generic error, status 700 is put on the track and
				// lyrics that exist.
				if (input.track.getTrack() != null) {
					input.track.getTrack().setStatusCode(StatusCode.fromCode(700));
				}
				if (input.track.getLyrics() != null) {
					input.track.getLyrics().setStatusCode(StatusCode.fromCode(700));
				}
			}
		}

		/**
		 * Runs on the UI thread. A null result, a cancelled task or an inactive fragment leaves
		 * the screen untouched.
		 */
		protected void applyUpdateResult(TrackUpdateParams result) {
			PLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null) return;

			if (isCancelled() || !isFragmentActive()) {
				return;
			}

			if (result == null) {
				return;
			}

			// Metadata edits copy fields from the fragment's current track into the result
			// (copyFrom with true). They then send sync metadata to SendSyncService when syncing
			// is enabled and the metadata status succeeded.
			if (result.syncRequested) {
				if ((result.track != null)
						&& (result.track.getTrack() != null)
						&& (fragment.currentTrack.getTrack() != null)) {
					result.track.getTrack().copyFrom(fragment.currentTrack.getTrack(), true);
				}
				if (SyncPreferences.isSyncEnabled(fragment.getActivity())
						&& (result.track.getSyncMetadata() != null)
						&& result.track.getSyncMetadata().getStatus().isSuccess()) {
					MXMCoreSyncMetadata metadata = result.track.getSyncMetadata();

					// On a RemoteException the original metadata is simply not set, and the sync
					// is still sent.
					if (fragment.playerService != null) {
						try {
							metadata.setOriginalMetadata(
									fragment.playerService.getTrackName(),
									fragment.playerService.getArtistName(),
									fragment.playerService.getAlbumName(),
									"",
									fragment.playerService.getMediaUri(),
									fragment.playerService.duration()
							);
						} catch (RemoteException e) {
						}
					}

					if (isCancelled() || !isFragmentActive()) {
						return;
					}

					// Subtitles are taken from the loaded lyrics body before updateLyricsBody
					// rebuilds the metadata's lyrics.
					metadata.setSubtitles(result.track.getLyrics().getBody());
					metadata.updateLyricsBody();

					Intent i = new Intent(fragment.getActivity(), SendSyncService.class);
					i.setAction(SendSyncService.ACTION_SEND_SYNC);
					i.putExtra("MXMSyncMetadata.PARAM_NAME_OBJECT", metadata);
					fragment.getActivity().startService(i);
				}
			}

			if (isCancelled() || !isFragmentActive()) {
				return;
			}
			// The result becomes the fragment's currentTrack even when it is partial, so later
			// menus and sheets read this object.
			fragment.currentTrack = result.track;

			// Only tracks with successful lyrics reach the scheduling call with a 500 ms delay.
			if (fragment.currentTrack != null
					&& fragment.currentTrack.getTrack() != null
					&& fragment.currentTrack.getLyrics() != null
					&& fragment.currentTrack.getLyrics().getStatus().isSuccess()) {
				FacebookLikeUtils.schedule(fragment.getActivity(), 500);
			}

			// The artist is attached to the cover page currently shown, not to a page found by
			// track id.
			if (fragment.coverAdapter != null)
				fragment.coverAdapter.setArtist(
						fragment.getContext(),
						fragment.coverPager.getCurrentItem(),
						result.track == null ? null : result.track.getArtist()
				);
			// Display title and artist equal the player's values for normal loads, but for
			// metadata edits they are the old names.
			fragment.updateLyricsView(result.displayTitle, result.displayArtist);
			// The stored account token is validated only while the app is in the foreground.
			if ((fragment.getActivity() != null)
					&& !MxmApplication.isInBackground()) {
				UserAccountManager.validateStoredToken(fragment.getActivity());
			}

			// restore orientation
			UiUtils.unlockOrientation(fragment.getActivity());

			// notify the base class
			super.onPostExecute(result);
		}
	}

	/**
	 * Input and output of TrackUpdateTask. trackId is the local audio id, and track is the
	 * ModelTrack the task fills in place.
	 */
	class TrackUpdateParams {
		String spotifyId = null;
		long trackId = -1L;
		long artistId;
		long albumId;
		long duration;
		String title;
		String artist;
		String album;
		String genre;
		String path;
		ModelTrack track;
		boolean syncRequested;
		String displayTitle;
		String displayAlbum;
		String displayArtist;

		TrackUpdateParams(ModelTrack track, String spotifyId, long trackId, long artistId, long albumId,
				long duration, String title, String artist, String album, String genre, String path,
				boolean syncRequested) {
			this.spotifyId = spotifyId;
			this.trackId = trackId;
			this.artistId = artistId;
			this.albumId = albumId;
			this.duration = duration;
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.genre = genre;
			this.path = path;
			this.track = track;
			this.syncRequested = syncRequested;
			// The display fields default to the lookup names; the second constructor overrides
			// them.
			displayTitle = title;
			displayAlbum = album;
			displayArtist = artist;
		}

		TrackUpdateParams(ModelTrack track, String spotifyId, long trackId, long artistId, long albumId,
				long duration, String title, String artist, String album, String genre, String path,
				boolean syncRequested, String displayTitle, String displayArtist, String displayAlbum) {
			this(track, spotifyId, trackId, artistId, albumId, duration, title, artist, album, genre, path,
					syncRequested);
			this.displayTitle = displayTitle;
			this.displayAlbum = displayAlbum;
			this.displayArtist = displayArtist;
		}
	}

	/**
	 * The seek bar's max is 1000 (set in initViews), so progress is per-mille of the duration. A
	 * drag only computes pendingSeekPosition and previews it; the single seek happens on release.
	 */
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		private boolean streaming;
		private long audioId;
		private long duration;
		private String streamingId;
		private Handler handler = new Handler();

		/**
		 * Snapshots duration and track identity at drag start; any failure, including a null
		 * service, is logged.
		 */
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			try {
				duration = playerService.duration();
				streaming = playerService.isStreaming();
				if (streaming)
					streamingId = playerService.getStreamingId();
				else
					audioId = playerService.getAudioId();

				LyricsFragment lyrics = getLyricsFragment();
				boolean lyricsHidden = (lyrics == null) || getLyricsFragment().isLyricsHidden();
				boolean overlayVisible = (lyrics != null) && lyrics.isOverlayVisible();
				boolean adEnabled = isAdEnabled();
				// The preview is shown only when lyrics are visible, ads are off and no overlay is
				// up. It is anchored at the lyrics container's bottom and starts at the current
				// position.
				if (!lyricsHidden && !adEnabled && !overlayVisible) {
					lyricsLineViewer.setAnchorY((float) lyricsContainer.getBottom());
					lyricsLineViewer.showLineAt(playerService.position());
					lyricsLineViewer.show();
				} else {
					lyricsLineViewer.hide(0L);
				}
			} catch (Exception ex) {
				AppLogger.errorWithThrowable(getTAG(), ex.getMessage(), ex);
			}
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Ignores programmatic progress changes, such as those from updateProgress.
			if (!fromUser)
				return;
			if (playerService == null)
				return;
			if (!isPlayerVisible())
				return;
			// Needs a valid id from the drag start. With a duration of 240 000 ms, progress 250
			// gives 60 000 ms. Without an id the value stays -1, and the text shows formatDuration
			// of -1 / 1000, which is 0.
			if (!streaming && audioId >= 0L || streaming && streamingId != null) {
				pendingSeekPosition = duration * progress / 1000L;
			}
			if (currentTimeView != null)
				currentTimeView.setText(AppHelper.formatDuration(
						getActivity(), pendingSeekPosition / 1000L
				));

			LyricsFragment fragment = getLyricsFragment();
			if (fragment == null)
				return;
			try {
				if (!fragment.isLyricsHidden() && !isAdEnabled()) {
					lyricsLineViewer.showLineAt(pendingSeekPosition);
				} else {
					lyricsLineViewer.hide(0L);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Stamps the interaction time that maybeShowInterstitial compares with its minimum
			// idle delay.
			lastInteractionTime = System.currentTimeMillis();
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			handler.removeCallbacksAndMessages(null);
			// Seeks only when a drag produced a position; a touch without movement leaves playback
			// alone.
			if (pendingSeekPosition != -1L) {
				if (currentTimeView != null)
					currentTimeView.setText(AppHelper.formatDuration(
							getActivity(), pendingSeekPosition / 1000L
					));
				try {
					playerService.seek(pendingSeekPosition);
				} catch (Exception ex) {
					AppLogger.errorWithThrowable(getTAG(), ex.getMessage(), ex);
				}
			}
			lyricsLineViewer.hideSoon();
			// Reset to -1 so updateProgress reads the service position again instead of the
			// dragged value.
			pendingSeekPosition = -1L;
		}

	}

	/**
	 * Registered in onStart for five service actions and unregistered in onStop.
	 */
	class PlaybackReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The first delivery of a sticky broadcast right after registration does not reset the
			// line viewer, so lines loaded earlier survive onStart.
			boolean initialStickyBroadcast = isInitialStickyBroadcast();
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}
			if (action.equals(MediaPlaybackService.META_CHANGED)) {
				try {
					if (lyricsLineViewer != null && !initialStickyBroadcast) {
						lyricsLineViewer.reset();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (getHostActivityOf(MxmActivity.class) != null)
					getHostActivityOf(MxmActivity.class).getAppIndexUtils().viewEnd(getActivity());
				// Order matters here: the pager moves to the new track, then updateTrackInfo sees
				// the new id and starts its load.
				scrollToTrack(intent);
				updateTrackInfo();
				updatePlayPauseIcon();
				scheduleProgressUpdate(1L);
			} else if (action.equals(MediaPlaybackService.PLAYSTATE_CHANGED)) {
				// A play-state change forces a progress tick only while playing; when paused, the
				// next non-forced reschedule stops the loop.
				if (playerService != null) {
					try {
						if (playerService.isPlaying())
							sendProgressMessage(1L, true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					updatePlayPauseIcon();
				}
			} else if (action.equals(MediaPlaybackService.POSITION_CHANGED)) {
				sendProgressMessage(1L, true);
			} else if (action.equals(MediaPlaybackService.METADATA_EDITED)) {
				onTrackMetadataChanged(intent);
			} else if (action.equals(MediaPlaybackService.QUEUE_CHANGED)) {
				// A queue change rebuilds the cover pager and keeps the current adapter when the
				// ids still match.
				initCoverPager();
			}
		}
	}

	/**
	 * Applies refresh results broadcast by RefreshService, only for a successful result whose
	 * service track id equals the current one. The data is copied into currentTrack in place
	 * before redrawing with the service's titles.
	 */
	class RefreshResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent == null) || TextUtils.isEmpty(intent.getAction())) {
				return;
			}
			if ("RefreshService.RESULT_REFRESH_TRACK".equals(intent.getAction())) {
				ModelTrack newTrack = (ModelTrack) intent.getParcelableExtra("ModelTrackParam");
				if ((currentTrack != null)
						&& (newTrack != null)
						&& newTrack.getTrack().getStatusCode().isSuccess()
						&& (newTrack.getTrack().getTrackId() == currentTrack.getTrack().getTrackId())) {
					currentTrack.copyFrom(newTrack);
					try {
						updateLyricsView(playerService.getTrackName(),
								playerService.getArtistName()
						);
					} catch (RemoteException ex) {
						AppLogger.errorWithThrowable(getTAG(),
								"RefreshResultReceiver.onReceive RemoteException",
								ex
						);
					}
				}
			}
		}

	}

	/**
	 * Bound through the host activity in onStart and unbound in onStop.
	 */
	class PlaybackServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			playerService = IMediaPlaybackService.Stub.asInterface(binder);
			// When the helper exposes a different, non-null service, that one replaces the bound
			// binder for every later call.
			if (playerService != SpotifyHelper.getService()
					&& SpotifyHelper.getService() != null) {
				playerService = SpotifyHelper.getService();
			}
			initCoverPager();
			try {
				playerService.notifyClientStarted(
						PlaybackController.ActivityType.PLBL_ACTIVITY.getValue()
				);
			} catch (RemoteException ex) {
				AppLogger.errorWithThrowable(getTAG(), ex.getMessage(), ex);
			}
			// refreshPlayerState returns false when nothing is loaded, the view is missing or a
			// call failed. In that case the activity finishes, and the main activity is opened
			// first unless this one was launched with data.
			if (refreshPlayerState()) {
				return;
			}
			if (getActivity().getIntent().getData() == null) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(getActivity(), MxmApplication.getMainActivityClass());
				startActivity(intent);
			}
			getActivity().finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Every service call site checks for null, so controls are inert until a reconnect.
			playerService = null;
		}

	}

	/**
	 * Messages are handed to the base handler while the fragment has no view. what 0 follows
	 * play/pause, 4 is the progress tick, 5 reports a failed service registration from onStart, 7
	 * stops ticking, and 2, 3 and 6 are consumed without work.
	 */
	class PlaybackHandler extends WeakHandler {

		private PlaybackHandler() {
		}

		@Override
		public boolean handleMessage(Message message) {
			if (!isPlayerVisible())
				return super.handleMessage(message);
			switch (message.what) {
			case 0:
				updatePlayPauseIcon();
				// Both 0 and 4 reschedule using the delay updateProgress returns. The reschedule
				// is non-forced, so the loop continues only while playing.
				scheduleProgressUpdate(updateProgress());
				break;
			case 2:
			case 3:
			case 6:
				break;
			case 4:
				scheduleProgressUpdate(updateProgress());
				break;
			// The dialog cannot be cancelled; its button finishes the activity.
			case 5:
				if (getActivity() != null)
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.service_start_error_title)
							.setMessage(R.string.service_start_error_msg)
							.setPositiveButton(R.string.service_start_error_button,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getActivity().finish();
										}
									}).setCancelable(false).show();
				break;
			case 7:
				playbackHandler.removeMessages(4);
				break;
			default:
				return super.handleMessage(message);
			}
			return true;
		}
	}

	/**
	 * Runs on a worker thread. playerLock serialises these commands with showPlayerSheet, and the
	 * service is null-checked again inside the lock because the main thread may clear it on
	 * disconnect.
	 */
	class PlaybackCommand implements Runnable {
		private int command;

		PlaybackCommand(int command) {
			this.command = command;
		}

		/**
		 * Drops queued 0 to 3 messages before sending the new one, so only the latest command's
		 * redraw remains.
		 */
		private void refreshAfterCommand(int what) {
			Message message = playbackHandler.obtainMessage(what);
			playbackHandler.removeMessages(0);
			playbackHandler.removeMessages(2);
			playbackHandler.removeMessages(3);
			playbackHandler.removeMessages(1);
			playbackHandler.sendMessage(message);
		}

		@Override
		public void run() {
			if (playerService == null) {
				return;
			}
			synchronized (playerLock) {
				if (playerService == null)
					return;
				try {
					switch (command) {
					case 0:
						if (playerService.isPlaying())
							playerService.pause();
						else
							playerService.play();
						refreshAfterCommand(command);
						break;
					case 2: {
						getHostActivityOf(MxmActivity.class).getLyricsController().cancel();
						if (trackUpdateTask != null)
							trackUpdateTask.cancel(true);
						// The pager is animated one page forward on the UI thread when a next page
						// exists. The bound is re-checked inside the runnable because the adapter
						// may have changed before it runs.
						if (coverPager != null) {
							final int next = coverPager.getCurrentItem() + 1;
							if (next < coverAdapter.getCount())
								coverPager.post(new Runnable() {
									@Override
									public void run() {
										if (next < coverAdapter.getCount())
											coverPager.setCurrentItem(next, true, 0.6);
									}
								});
						}
						playerService.next();
						refreshAfterCommand(command);
						break;
					}
					case 3:
						// Under 2 s into the track, the pager moves back and loads are cancelled.
						// From 2 s on, only prev() is sent and the pager stays where it is.
						if (playerService.position() < 2000L) {
							getHostActivityOf(MxmActivity.class).getLyricsController().cancel();
							if (trackUpdateTask != null)
								trackUpdateTask.cancel(true);
							if (coverPager != null) {
								final int previous = coverPager.getCurrentItem() - 1;
								if (previous >= 0)
									coverPager.post(new Runnable() {
										@Override
										public void run() {
											coverPager.setCurrentItem(previous, true, 0.6);
										}
									});
							}
							refreshAfterCommand(command);
						}
						playerService.prev();
						break;
					default:
						break;
					}
				} catch (RemoteException | NullPointerException | IllegalStateException e) {
				}
			}
		}

	}

	/**
	 * Callbacks from the child LyricsFragment. A refresh request reloads lyrics and track data,
	 * and a created lyrics view gets titles, track info and the touch forwarder.
	 */
	class FragmentCallbacks extends ChildFragmentCallbacks {

		@Override
		public void onRefreshRequested(Fragment fragment) {
			onReloadRequested();
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onFragmentViewCreated(Fragment fragment, View view) {
			if (fragment instanceof LyricsFragment) {
				try {
					try {
						if (playerService != null)
							updateLyricsTitles(
									playerService.getTrackName(),
									playerService.getArtistName()
							);
					} catch (RemoteException | NullPointerException e) {
						e.printStackTrace();
					}
					updateTrackInfo();
					((LyricsFragment) fragment)
							.setLyricsTouchListener(new LyricsTouchForwarder(
									PLBLFragment.this
									));
				} catch (NullPointerException e) {
					e.printStackTrace();
					AppLogger.debug(getTAG(), "");
				}
			}
		}

		@Override
		public void onFragmentDestroyed(Fragment fragment) {
		}
	}

	/**
	 * Follows the cover pager. While enabled is false the lyrics fragment gets no page
	 * notifications and lastPage does not move. dragging is set only by a user drag, so
	 * programmatic page changes send no messages to the CoverHandler.
	 */
	class CoverPageChangeListener implements ViewPager.OnPageChangeListener {

		private WeakReference<LyricsFragment> lyricsRef;
		private int lastPage = 0;
		boolean dragging = false;
		private int dragStartPage = 0;
		private boolean enabled = true;

		void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Synchronized with the scroll callbacks; each selection stops the snippet player and
		 * re-reads the lyrics fragment.
		 */
		@Override
		public synchronized void onPageSelected(int position) {
			SnippetPlayer.getInstance().stop();
			lyricsRef = new WeakReference<LyricsFragment>(getLyricsFragment());
			LyricsFragment fragment = lyricsRef.get();
			if (fragment != null && enabled) {
				fragment.onPageChanged();
			}

			if (dragging) {
				new Message().what = 3;

				// After a drag, a page past lastPage sends message 1 to the CoverHandler after 150
				// ms, and an earlier page sends message 2. Both first stop lyric loading and
				// cancel the track task.
				if (position > lastPage) {
					Message m = new Message();
					m.what = 1;
					if (getHostActivityOf(MxmActivity.class) != null) {
						getHostActivityOf(MxmActivity.class).getLyricsController().cancel();
					}
					if (trackUpdateTask != null)
						trackUpdateTask.cancel(true);
					if (lyricsPagerAdapter != null) {
						lyricsPagerAdapter.sendMessageDelayed(m, 150L);
					}
				} else if (position < lastPage) {
					Message m = new Message();
					m.what = 2;
					if (getHostActivityOf(MxmActivity.class) != null) {
						getHostActivityOf(MxmActivity.class).getLyricsController().cancel();
					}
					if (trackUpdateTask != null)
						trackUpdateTask.cancel(true);
					if (lyricsPagerAdapter != null) {
						lyricsPagerAdapter.sendMessageDelayed(m, 150L);
					}
				}
			}

			// Moving to a new page invalidates currentTrackId, so the next updateTrackInfo treats
			// the playing track as new and reloads it.
			if ((lastPage != position) && enabled) {
				lastPage = position;
				currentTrackId = LongValues.invalidValue();
			}

		}

		/**
		 * Fades the lyrics and slides their container with the pager. Dragging left from page 3
		 * gives position 3, offset 0.4, direction -1 and translation -0.4 × width. Dragging right
		 * gives position 2, offset 0.7, direction 1 and translation +0.3 × width.
		 */
		@Override
		public synchronized void onPageScrolled(int position, float offset, int offsetPixels) {
			if (lyricsRef != null && lyricsRef.get() != null && enabled) {
				lyricsRef.get()
						.applyFadeByOffset(offset, position - dragStartPage);
			}
			int direction = (dragStartPage > position) ? 1 : -1;
			float progress = (direction < 0) ? offset : 1.0f - offset;
			float translation = coverPager.getWidth() * progress * direction;
			lyricsContainer.setTranslationX(translation);
		}

		@Override
		public synchronized void onPageScrollStateChanged(int state) {
			if (coverPager == null)
				return;
			// A drag records its start page, settling blocks further swipes, and idle re-centres
			// the container and allows swiping again.
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				dragging = true;
				dragStartPage = coverPager.getCurrentItem();
			} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
				setCoverSwipeable(false);
			} else if (state == ViewPager.SCROLL_STATE_IDLE) {
				lyricsContainer.setTranslationX(0.0f);
				dragging = false;
				setCoverSwipeable(true);
			}
		}
	}

	/**
	 * The most recent load, cancelled on next, prev, page swipes, onPause and before a
	 * metadata-edit load replaces it.
	 */
	private TrackUpdateTask trackUpdateTask = null;
	protected IMediaPlaybackService playerService;
	private PlaybackServiceConnection serviceConnection = new PlaybackServiceConnection();
	private final PlaybackHandler playbackHandler = new PlaybackHandler();
	/**
	 * Guards service calls made from PlaybackCommand threads and showPlayerSheet.
	 */
	private final Object playerLock = new Object();
	private LyricsLineViewer lyricsLineViewer;
	private ViewGroup controllerButtons;
	private ViewGroup controllerRoot;
	private ImageView prevButton, playPauseButton, nextButton;
	private TextView repeatButton, shuffleButton;
	private TextView currentTimeView, totalTimeView;
	private MxmSeekBar seekBar;
	private ControlClickListener controlClickListener = new ControlClickListener();
	/**
	 * Shared by the prev and next buttons; neither button has a click listener of its own.
	 */
	private ControlTouchListener prevTouchListener;
	private SeekBarListener seekListener = new SeekBarListener();
	private PlaybackReceiver playbackReceiver = new PlaybackReceiver();
	private RefreshResultReceiver refreshReceiver = new RefreshResultReceiver();
	private ViewGroup lyricsCoversContainer;
	private CornerRoundedLayout lyricsContainer;
	private SwipeableViewPager coverPager;
	private CoverHandler lyricsPagerAdapter;
	/**
	 * Package-visible so BottomSheetCallbacks can replace it; a non-null value means a questions
	 * sheet is open.
	 */
	LyricsQuestionsSheet bottomSheet;
	private CoversPagerAdapter coverAdapter;
	private CoverPageChangeListener coverPageListener;
	private FragmentCallbacks lyricsCallbacks = new FragmentCallbacks();
	/**
	 * Last seek-bar drag, or last sheet/picker dismissal; gates the question trigger.
	 */
	private long lastInteractionTime;
	/**
	 * Set in onResume; the question trigger waits 5 s after it.
	 */
	private long resumeTime;
	private boolean adsBlocked;
	/**
	 * Set in onStop and cleared in onStart; while set, non-forced progress ticks are not sent.
	 */
	private boolean stopped;
	private PlayerStateListener playerStateListener;

	protected ModelTrack currentTrack = null;
	/**
	 * Local audio id whose load was last started; the invalid value forces the next
	 * updateTrackInfo to reload.
	 */
	private long currentTrackId = LongValues.invalidValue();
	/**
	 * -1 means no seek-bar drag is in progress.
	 */
	private long pendingSeekPosition = -1L;
	/**
	 * Gates the toasts in cycleRepeatMode and toggleShuffle.
	 */
	private boolean toastsEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the track id and model saved under these keys, so a recreated fragment starts
		// with the previous track.
		if (savedInstanceState != null) {
			currentTrackId = savedInstanceState.getLong("current_song_id", -1L);
			currentTrack = (ModelTrack) savedInstanceState.getParcelable("current_model_track");
		}
		setHasOptionsMenu(true);
		// The line viewer needs the host activity, which is attached by onCreate. The theme
		// listener added here is removed in onDestroy.
		lyricsLineViewer = new LyricsLineViewer(this);
		playerStateListener = new PlayerStateListener(this);
		LyricsThemeManager.getInstance().addListener(playerStateListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		return new MXMFragment.Builder().withLayout(R.layout.fragment_plbl).build(getActivity(), group);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
		// The toolbar (title, artist) shows as at the fullscreen transition's start.
		getHostActivity().getMXMActionBar().setAlpha(1f);
		// A sheet kept across view recreation is shown again, and the instance that
		// showWithListener returns replaces the old one.
		if (bottomSheet != null) {
			bottomSheet = bottomSheet.showWithListener((BaseBottomSheetDialog.BottomSheetListener) this);
		}
	}

	/**
	 * Order matters: the pager is found first, then the controller, whose measured height then
	 * sets the covers container's bottom padding. The lyrics child fragment is attached last.
	 */
	public void initViews() {
		lyricsCoversContainer = (ViewGroup) getContentView().findViewById(R.id.fragment_plbl_lyrics_covers_container);
		coverPager = (SwipeableViewPager) getContentView().findViewById(R.id.fragment_lyrics_covers);
		// Before the service connects this is a no-op; onServiceConnected calls it again.
		initCoverPager();
		controllerRoot = (ViewGroup) getContentView().findViewById(R.id.fragment_plbl_player_controller_root);
		if (controllerRoot != null) {
			controllerButtons = (ViewGroup) getContentView()
					.findViewById(R.id.fragment_plbl_player_controller_buttons_layout);
			// Lifts the controller above a transparent navigation bar by that bar's height.
			if (getHostActivity().isNavigationBarTransparent()) {
				((ViewGroup.MarginLayoutParams) controllerRoot.getLayoutParams()).bottomMargin = ViewUtils
						.getNavigationBarHeight(getActivity());
			}
			prevButton = (ImageView) controllerButtons.findViewById(R.id.fragment_plbl_player_controller_prev);
			prevButton.setOnTouchListener(prevTouchListener = new ControlTouchListener(this));
			playPauseButton = (ImageView) controllerButtons.findViewById(R.id.fragment_plbl_player_controller_pause);
			playPauseButton.setOnClickListener(controlClickListener);
			// On API 21 and later the play/pause button gets a 3 dp elevation with an oval,
			// unclipped outline.
			if (ViewUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
				playPauseButton.setElevation(ViewUtils.dpToPx(3.0f, getContext()));
				playPauseButton.setClipToOutline(false);
				playPauseButton.setOutlineProvider(new ViewOutlineProvider() {
					@Override
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					public void getOutline(View view, Outline outline) {
						outline.setOval(0, 0, view.getWidth(), view.getHeight());
					}
				});
			}
			updatePlayPauseBackground();
			nextButton = (ImageView) controllerButtons.findViewById(R.id.fragment_plbl_player_controller_next);
			nextButton.setOnTouchListener(prevTouchListener);
			nextButton.setColorFilter(Color.BLACK);
			currentTimeView = (TextView) getContentView().findViewById(R.id.fragment_plbl_player_controller_current_time);
			totalTimeView = (TextView) getContentView().findViewById(R.id.fragment_plbl_player_controller_total_time);
			seekBar = (MxmSeekBar) getContentView().findViewById(R.id.fragment_plbl_player_controller_seek);
			// Per-mille scale shared with SeekBarListener and updateProgress.
			seekBar.setMax(1000);
			seekBar.setOnSeekBarChangeListener(seekListener);
			repeatButton = (TextView) getContentView().findViewById(R.id.fragment_now_playing_repeat);
			repeatButton.setOnClickListener(controlClickListener);
			shuffleButton = (TextView) getContentView().findViewById(R.id.fragment_now_playing_shuffle);
			shuffleButton.setOnClickListener(controlClickListener);
			if (ViewUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
				int rippleGray = R.drawable.ripple_gray;
				repeatButton.setBackgroundResource(rippleGray);
				shuffleButton.setBackgroundResource(rippleGray);
				prevButton.setBackgroundResource(rippleGray);
				nextButton.setBackgroundResource(rippleGray);
			}
			// Runs once after the first layout and anchors the line viewer at the controller
			// buttons' window y. A drag start re-anchors it at the lyrics container's bottom.
			getContentView().getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (getContentView() != null && getContentView().getViewTreeObserver() != null) {
								ViewUtils.removeGlobalLayoutListener(getContentView(), this);
							}
							int[] location = new int[2];
							controllerButtons.getLocationInWindow(location);
							lyricsLineViewer.setAnchorY((float) location[1]);
						}
					});
		}
		int cornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.lyrics_page_corner_radius);
		lyricsContainer = (CornerRoundedLayout) getContentView().findViewById(R.id.fragment_plbl_lyrics_container);
		lyricsContainer.setCornerRadius(cornerRadius);
		// Top padding is the status bar height except on large screens. Bottom padding is the
		// controller height plus margin, or 0 when there is no controller.
		int topPadding = UiUtils.isLargeScreen(getContext()) ? 0 : UiUtils.getStatusBarHeight(getActivity());
		int bottomPadding = getControllerHeight();
		if (lyricsCoversContainer != null) {
			lyricsCoversContainer.setPadding(lyricsCoversContainer.getPaddingLeft(), topPadding,
					lyricsCoversContainer.getPaddingRight(), bottomPadding);
		}
		setLyricsMode(0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refreshControls();
		// A questions sheet that survived recreation hides the controls immediately, without
		// animation.
		if (isBottomSheetShowing()) {
			setControlsHidden(true, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.logEvent("view.common.lyrics.clicked");
		stopped = false;
		// A failed registration posts message 5, which shows the service error dialog.
		if (getActivity() != null && !((MxmActivity) getActivity()).registerServiceConnection(serviceConnection)) {
			playbackHandler.sendEmptyMessage(5);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(MediaPlaybackService.POSITION_CHANGED);
		filter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
		filter.addAction(MediaPlaybackService.META_CHANGED);
		filter.addAction(MediaPlaybackService.METADATA_EDITED);
		filter.addAction(MediaPlaybackService.QUEUE_CHANGED);
		// The playback filter is copied into a new IntentFilter; the refresh receiver gets its own
		// filter.
		getActivity().registerReceiver(playbackReceiver, new IntentFilter(filter));
		IntentFilter refreshFilter = new IntentFilter("RefreshService.RESULT_REFRESH_TRACK");
		getActivity().registerReceiver(refreshReceiver, refreshFilter);
		if (lyricsLineViewer != null) {
			lyricsLineViewer.register();
		}
		// Invalidated so the first updateTrackInfo after binding starts a fresh load even for the
		// same track.
		currentTrackId = LongValues.invalidValue();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recorded before the visibility check, so the 5 s wait in maybeShowInterstitial counts
		// from every resume.
		resumeTime = System.currentTimeMillis();
		if (!isPlayerVisible()) {
			return;
		}
		updateTrackInfo();
		updatePlayPauseIcon();
	}

	@Override
	public void onStop() {
		stopped = true;
		// Stops the progress loop before the receivers and the service connection go away.
		playbackHandler.removeMessages(4);
		getActivity().unregisterReceiver(playbackReceiver);
		getActivity().unregisterReceiver(refreshReceiver);
		if (getActivity() != null) {
			((MxmActivity) getActivity()).unregisterServiceConnection(serviceConnection);
		}
		SnippetPlayer.getInstance().stop();
		super.onStop();
		if (lyricsLineViewer != null) {
			lyricsLineViewer.unregister();
		}
	}

	/**
	 * Nulling the view references makes the null checks in the update methods skip these views
	 * until the view is rebuilt.
	 */
	@Override
	public void onDestroyView() {
		controllerRoot = null;
		controllerButtons = null;
		prevButton = null;
		playPauseButton = null;
		nextButton = null;
		repeatButton = null;
		shuffleButton = null;
		currentTimeView = null;
		totalTimeView = null;
		seekBar = null;

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// A load still running is cancelled when the fragment pauses.
		if (trackUpdateTask != null) {
			trackUpdateTask.cancel(true);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		LyricsThemeManager.getInstance().removeListener(playerStateListener);
		UiUtils.unlockOrientation(getActivity());
		super.onDestroy();
	}

	/**
	 * Reached from a METADATA_EDITED broadcast or from a successful request 401. It acts only when
	 * the edited track is the one playing.
	 */
	private synchronized void onTrackMetadataChanged(Intent intent) {
		try {
			TrackEntry oldTrack = (TrackEntry) intent
					.getParcelableExtra(FixMetadataActivity.EXTRA_ORIGINAL_METADATA);
			TrackEntry newTrack = (TrackEntry) intent
					.getParcelableExtra(FixMetadataActivity.EXTRA_NEW_METADATA);

			if (playerService != null && oldTrack.getTrackId() == playerService.getAudioId()) {
				// Starts from an empty ModelTrack so no data from the old names carries into the
				// edited lookup.
				currentTrack = new ModelTrack();
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showPlayerSheet(true);
					}
				});

				// Unlike startTrackLoad this uses the thread pool rather than the serial executor.
				// The lookup uses the new names with syncRequested true, while the old names are
				// kept for display.
				trackUpdateTask = (TrackUpdateTask) AsyncTaskUtils
						.executeOnThreadPool(
								new TrackUpdateTask(this),
								new TrackUpdateParams[] {
										new TrackUpdateParams(
												currentTrack,
												playerService.getStreamingId(),
												playerService.getAudioId(),
												playerService.getArtistId(),
												playerService.getAlbumId(),
												playerService.duration(),
												newTrack.getTitle(),
												newTrack.getArtist(),
												newTrack.getAlbum(),
												null,
												playerService.getPath(),
												true,
												oldTrack.getTitle(),
												oldTrack.getArtist(),
												oldTrack.getAlbum())
								}
						);
			}
		} catch (RemoteException e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
	}

	/**
	 * Large screens get no fullscreen transition.
	 */
	@Override
	LyricsContainerActivity.FullscreenAnimationListener<? extends LyricsContainerFragment> createFullscreenAnimator() {
		return ViewUtils.isLargeScreen(getContext())
				? null
				: new LyricsPageTransition(this);
	}

	/**
	 * Cycles 0 → 2 → 1 → 0, and any other value goes to 0; the repeat button is redrawn after each
	 * change.
	 */
	private void cycleRepeatMode() {
		if (playerService == null)
			return;
		try {
			int mode = playerService.getRepeatMode();
			if (mode == 0) {
				playerService.setRepeatMode(2);
				if (toastsEnabled)
					Toast.makeText(getActivity(),
							getString(R.string.repeat_all_notif),
							Toast.LENGTH_SHORT).show();
			} else if (mode == 2) {
				playerService.setRepeatMode(1);
				if (toastsEnabled)
					Toast.makeText(getActivity(),
							getString(R.string.repeat_current_notif),
							Toast.LENGTH_SHORT).show();
			} else {
				playerService.setRepeatMode(0);
				if (toastsEnabled)
					Toast.makeText(getActivity(),
							getString(R.string.repeat_off_notif),
							Toast.LENGTH_SHORT).show();
			}
			updateRepeatButton();
		} catch (RemoteException ex) {
		}
	}

	private void openPlaylistEditor() {
		if (getActivity() == null)
			return;

		Intent i = null;
		try {
			// With a null service the exception is caught, i stays null, and nothing is started.
			if (playerService.isStreaming()) {
				i = new Intent(getActivity(), StreamingQueueActivity.class);
			} else {
				i = new Intent(Intent.ACTION_EDIT)
						.setDataAndType(Uri.EMPTY, "vnd.musixmatch.cursor.dir/track")
						.putExtra("playlist", "nowplaying")
						.putExtra("playlist_action", "edit")
						.putExtra("playlist_string",
								getResources().getString(R.string.nowplaying_title)
						);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (i != null)
			getActivity().startActivity(i);
	}

	/**
	 * Non-forced: it sends a tick only while playing and not stopped, which is what ends the loop
	 * after a pause.
	 */
	private void scheduleProgressUpdate(long msDelay) {
		if (playerService != null) {
			try {
				sendProgressMessage(msDelay, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void refreshPlayerSheet() {
		if (isPlayerVisible()) {
			showPlayerSheet(true);
		}
	}

	/**
	 * Reloads lyrics and restarts the load for currentTrackId. An invalid id makes startTrackLoad
	 * open the main activity instead.
	 */
	public void onReloadRequested() {
		if (!isPlayerVisible())
			return;
		try {
			LyricsFragment lyricsFragment = getLyricsFragment();
			if (lyricsFragment != null) {
				lyricsFragment.reloadLyrics();
			}
		} catch (NullPointerException e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
		startTrackLoad(currentTrackId);
	}

	/**
	 * Light mode gives white icons and text, 30%-alpha white time labels and the white seek
	 * drawables; dark mode uses the black variants.
	 */
	@Override
	void updateNavigationIconColor(boolean light) {
		super.updateNavigationIconColor(light);
		if (getContext() == null)
			return;
		int iconColor = light ? Color.WHITE : Color.BLACK;
		if (prevButton != null)
			prevButton.setColorFilter(iconColor);
		if (nextButton != null)
			nextButton.setColorFilter(iconColor);

		int secondaryTextColor = ColorUtils.getColor(getContext(),
				light ? R.color.white_30a
						: R.color.black_30a
		);

		if (currentTimeView != null)
			currentTimeView.setTextColor(secondaryTextColor);
		if (totalTimeView != null)
			totalTimeView.setTextColor(secondaryTextColor);

		int textColor = light ? Color.WHITE : Color.BLACK;
		if (repeatButton != null)
			repeatButton.setTextColor(textColor);
		if (shuffleButton != null)
			shuffleButton.setTextColor(textColor);

		if (seekBar != null) {
			seekBar.setProgressDrawable(ResourcesCompat.getDrawable(
					getResources(), light ? R.drawable.mxm_seek_progress_white : R.drawable.mxm_seek_progress,
					getActivity().getTheme()
			));
			seekBar.setThumb(ResourcesCompat.getDrawable(
					getResources(), light ? R.drawable.mxm_thumb_white : R.drawable.mxm_thumb,
					getActivity().getTheme()
			));
		}
	}

	public void refreshControls() {
		try {
			if (playPauseButton != null)
				playPauseButton.requestFocus();
			updatePlayPauseIcon();
			updateRepeatButton();
			updateShuffleButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the LyricsFragment once under its tag. After recreation the restored instance is found
	 * and re-wired with the callbacks, the new pager view and the padding.
	 */
	private void setLyricsMode(int bottomPadding) {
		LyricsFragment fragment = (LyricsFragment) getChildFragmentManager()
				.findFragmentByTag(LyricsFragment.getTAG());
		if (fragment == null) {
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			LyricsFragment newFragment = new LyricsFragment();
			newFragment.setTrack(currentTrack);
			newFragment.setCallbacks(lyricsCallbacks);
			newFragment.setBottomPadding(bottomPadding);
			newFragment.setCoverPager(coverPager);
			trans.add(R.id.fragment_plbl_lyrics_container, newFragment,
					LyricsFragment.getTAG()
			);
			trans.commit();
		} else {
			fragment.setCallbacks(lyricsCallbacks);
			fragment.setCoverPager(coverPager);
			fragment.setBottomPadding(bottomPadding);
		}
	}

	/**
	 * Returns 0 without an activity or controller. An unmeasured controller is measured against
	 * the display size. For example, a measured 200 plus a bottom margin of 48 gives 248.
	 */
	int getControllerHeight() {
		if (getActivity() == null)
			return 0;
		View root = this.controllerRoot;
		if (root == null)
			return 0;
		int measuredHeight = root.getMeasuredHeight();
		if (measuredHeight == 0) {
			DisplayMetrics metrics = ViewUtils.getDisplayMetrics((Context) getActivity());
			root.measure(metrics.widthPixels, metrics.heightPixels);
			measuredHeight = root.getMeasuredHeight();
		}
		return measuredHeight + ((ViewGroup.MarginLayoutParams) root.getLayoutParams()).bottomMargin;
	}

	/**
	 * Records a play and resets the lyrics view unless the queue holds exactly one track and
	 * restart is false. The queue is read under playerLock.
	 */
	public void showPlayerSheet(boolean restart) {
		if (playerService == null)
			return;
		LyricsFragment lyricsFragment = getLyricsFragment();
		if (lyricsFragment == null)
			return;
		try {
			synchronized (playerLock) {
				int ids = playerService.isStreaming()
						? playerService.getStreamingQueue().size()
						: playerService.getQueue().length;
				if ((ids != 1) || restart) {
					TrackActionsManager.recordPlay(
							getContext(),
							TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET
					);

					lyricsFragment.resetView();
				}
			}
		} catch (RemoteException | NullPointerException ex) {
			AppLogger.errorWithThrowable(getTAG(), ex.getMessage(), ex);
		}
	}

	/**
	 * Mode 1 shows "repeat" at full alpha, mode 2 shows "repeat all" at full alpha, and anything
	 * else shows "repeat" at 0.3.
	 */
	private void updateRepeatButton() {
		if (playerService == null)
			return;
		if (!isPlayerVisible() || repeatButton == null)
			return;
		try {
			int textId;
			float alpha;
			switch (playerService.getRepeatMode()) {
			case 1:
				textId = R.string.repeat;
				alpha = 1.0f;
				break;
			case 2:
				textId = R.string.repeat_all;
				alpha = 1.0f;
				break;
			default:
				textId = R.string.repeat;
				alpha = 0.3f;
				break;
			}

			repeatButton.setText(textId);
			repeatButton.setAlpha(alpha);
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Mode 0 dims the button to 0.3; every other mode shows it at full alpha.
	 */
	private void updateShuffleButton() {
		if (playerService == null)
			return;
		if (!isPlayerVisible() || shuffleButton == null)
			return;
		try {
			float alpha;
			switch (playerService.getShuffleMode()) {
			case 0:
				alpha = 0.3f;
				break;
			case 4:
				alpha = 1.0f;
				break;
			default:
				alpha = 1.0f;
				break;
			}

			shuffleButton.setAlpha(alpha);
			shuffleButton.setText(R.string.shuffle);
		} catch (RemoteException ex) {
		}
	}

	private void updatePlayPauseBackground() {
		ViewUtils.setBackground(playPauseButton, LyricsThemeManager.getInstance().getTheme()
				.getPlayPauseIconBg());
	}

	/**
	 * Chooses the pause icon while playing and the play icon otherwise.
	 */
	private void updatePlayPauseIcon() {
		if (playerService == null)
			return;
		if (!isPlayerVisible())
			return;
		if (playPauseButton == null)
			return;
		try {
			playPauseButton
					.setImageResource((playerService != null && playerService
							.isPlaying()) ? R.drawable.ic_pause : R.drawable.ic_play);
		} catch (RemoteException | NullPointerException ex) {
			AppLogger.errorWithThrowable(getTAG(), ex.getMessage(), ex);
		}
	}

	/**
	 * Synchronized with onTrackMetadataChanged and scrollToTrack.
	 */
	private synchronized void updateTrackInfo() {
		if (playerService == null)
			return;
		if (!isPlayerVisible())
			return;
		try {
			String path = playerService.getPath();
			long id = playerService.getAudioId();

			// A stream with no valid id and an http path shows the path as title with the
			// unknown-artist name, and starts no load.
			if (!LongValues.isValid(id)
					&& (path != null)
					&& path.toLowerCase().startsWith("http://")) {
				updateLyricsTitles(
						path,
						getString(R.string.unknown_artist_name)
				);
			} else {
				// Any other invalid id returns before the total time is set.
				if (!LongValues.isValid(id))
					return;

				String artistName = playerService.getArtistName();
				if ("<unknown>".equals(artistName))
					artistName = getString(R.string.unknown_artist_name);

				String albumName = playerService.getAlbumName();
				if (MusicHelper.isUnknownName(getActivity(), albumName))
					albumName = getString(R.string.unknown_album_name);

				String trackName = playerService.getTrackName();

				// A new id builds a placeholder track with status 200 and the player's names, then
				// starts the load that fills it in.
				if (id != currentTrackId) {
					showPlayerSheet(false);

					currentTrackId = id;
					currentTrack = new ModelTrack();
					MXMCoreTrack track = new MXMCoreTrack(StatusCode.fromCode(200));
					track.setArtistName(artistName);
					track.setAlbumName(albumName);
					track.setTrackName(trackName);
					track.setLocalTrackId(playerService.getAudioId());
					currentTrack.setTrack(track);

					startTrackLoad(id);
				}

				updateLyricsTitles(trackName, artistName);
			}
			// The total time is shown in whole seconds.
			if (totalTimeView != null)
				totalTimeView.setText(AppHelper.formatDuration(
						getActivity(), playerService.duration() / 1000L
				));
		} catch (RemoteException e) {
			// A RemoteException here finishes the activity.
			e.printStackTrace();
			getActivity().finish();
		}
	}

	/**
	 * Returns false without a service or view, when nothing is loaded, or on failure, and the
	 * caller then finishes the activity. Otherwise it shows and refreshes the repeat and shuffle
	 * buttons and the play icon.
	 */
	private boolean refreshPlayerState() {
		if (playerService == null)
			return false;
		if (!isPlayerVisible())
			return false;
		try {
			LyricsFragment lyricsFragment = getLyricsFragment();
			if (lyricsFragment != null)
				lyricsFragment.setTitles(playerService.getTrackName(),
						playerService.getArtistName()
				);
		} catch (NullPointerException | RemoteException ex) {
			AppLogger.errorWithThrowable(getTAG(), ex.getMessage(), ex);
		}
		updateTrackInfo();
		try {
			scheduleProgressUpdate(updateProgress());
			// Nothing counts as loaded when the id is invalid, playback is stopped and there is no
			// path.
			if (!LongValues.isValid(playerService.getAudioId())
					&& !playerService.isPlaying()
					&& (playerService.getPath() == null)) {
				return false;
			}
			if (repeatButton != null) {
				repeatButton.setVisibility(View.VISIBLE);
				updateRepeatButton();
			}
			if (shuffleButton != null) {
				shuffleButton.setVisibility(View.VISIBLE);
				updateShuffleButton();
			}
			updatePlayPauseIcon();
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Pushes currentTrack into the lyrics fragment, then sets the given titles.
	 */
	public void updateLyricsView(String title, String artist) {
		LyricsFragment lyricsFragment = getLyricsFragment();
		if (lyricsFragment == null || !isPlayerVisible()) {
			return;
		}
		try {
			AppLogger.debug(getTAG(), "lyricsFragment.updateFragmentView");
			lyricsFragment.updateFragmentView(currentTrack);
		} catch (NullPointerException ex) {
			AppLogger.errorWithThrowable(getTAG(),
					"REQUEST updateChildFragments NullPointerException", ex);
		}
		updateLyricsTitles(title, artist);
	}

	private void updateLyricsTitles(String title, String artist) {
		try {
			LyricsFragment lyricsFragment = getLyricsFragment();
			if (lyricsFragment == null) {
				return;
			}
			lyricsFragment.setTitles(title, artist);
		} catch (NullPointerException ex) {
			AppLogger.errorWithThrowable(getTAG(), ex.getMessage(), ex);
		}
	}

	/**
	 * An invalid id opens the main activity with CLEAR_TOP and does not finish this one.
	 */
	private void startTrackLoad(long id) {
		if (!LongValues.isValid(id)) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(getActivity(), MxmApplication.getMainActivityClass());
			startActivity(intent);
			return;
		}
		try {
			if (playerService != null) {
				// The serial executor runs loads one after another in start order. The streaming
				// id is passed only in streaming mode.
				trackUpdateTask = (TrackUpdateTask) AsyncTaskUtils
						.executeSerial(
								new TrackUpdateTask(this),
								new TrackUpdateParams[] {
										new TrackUpdateParams(
												currentTrack,
												(playerService.isStreaming() ? playerService.getStreamingId() : null),
												playerService.getAudioId(),
												playerService.getArtistId(),
												playerService.getAlbumId(),
												playerService.duration(),
												playerService.getTrackName(),
												playerService.getArtistName(),
												playerService.getAlbumName(),
												playerService.getGenre(),
												playerService.getPath(),
												false
										)
								}
						);
			}
		} catch (Exception e) {
			// Any failure while reading the service finishes the activity.
			AppLogger.errorWithThrowable(getTAG(), "RemoteException", e);
			getActivity().finish();
		}
	}

	/**
	 * Runs on a new thread because PlaybackCommand calls the remote service.
	 */
	private void togglePlayPause() {
		new Thread(new PlaybackCommand(0), "Thread - "
				+ getClass().getName() + " ~ PLAY_PAUSE").start();
	}

	/**
	 * Switches between 0 and 4. Turning shuffle on while repeat is 1 also sets repeat to 2. Any
	 * other mode is logged and left as it is.
	 */
	private void toggleShuffle() {
		if (playerService == null)
			return;
		try {
			int shuffle = playerService.getShuffleMode();
			if (shuffle == 0) {
				playerService.setShuffleMode(4);
				if (playerService.getRepeatMode() == 1) {
					playerService.setRepeatMode(2);
					updateRepeatButton();
				}
				if (toastsEnabled)
					Toast.makeText(getActivity(),
							getString(R.string.shuffle_on_notif),
							Toast.LENGTH_SHORT).show();
			} else if (shuffle == 4) {
				playerService.setShuffleMode(0);
				if (toastsEnabled)
					Toast.makeText(getActivity(),
							getString(R.string.shuffle_off_notif),
							Toast.LENGTH_SHORT).show();
			} else {
				AppLogger.info("MediaPlaybackActivity",
						"Invalid shuffle mode: " + shuffle);
			}
			updateShuffleButton();
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Keeps at most one pending tick: an earlier queued tick is removed before the new one is
	 * sent. force bypasses the playing and stopped checks.
	 */
	private void sendProgressMessage(long interval, boolean force) {
		try {
			if (force
					|| ((!stopped) && (playerService != null) && playerService.isPlaying())) {
				Message message = playbackHandler.obtainMessage(4);
				playbackHandler.removeMessages(4);
				playbackHandler.sendMessageDelayed(message, interval);
			}
		} catch (RemoteException ignored) {
		}
	}

	// Returns the delay until the next progress refresh.
	private long updateProgress() {
		// 500 ms is the fallback delay whenever nothing valid can be shown.
		if (playerService == null)
			return 500L;
		if (!isPlayerVisible())
			return 500L;
		try {
			if (!LongValues.isValid(playerService.getAudioId()))
				return 500L;
			long duration = playerService.duration();
			long position;

			// During a drag the dragged position is shown, so the bar does not jump back to the
			// playing position.
			if (pendingSeekPosition < 0L) {
				position = playerService.position();
			} else {
				position = pendingSeekPosition;
			}
			// Aligns the next tick to the next whole second. Position 12 300 gives 700 ms. A
			// negative position such as -1 gives 1 001 ms.
			long refreshInterval = 1000L - (position % 1000L);
			// Position 60 000 of 240 000 sets progress 250. An unknown duration shows "--:--" and
			// an empty bar, and skips onPlaybackProgress.
			if ((position >= 0L) && (duration > 0L)) {
				if (seekBar != null) {
					seekBar.setProgress((int) (1000L * position / duration));
				}
				if (currentTimeView != null) {
					currentTimeView.setText(AppHelper.formatDuration(
							getActivity(), position / 1000L
					));
				}

				onPlaybackProgress(position, duration);
			} else {
				if (currentTimeView != null)
					currentTimeView.setText("--:--");
				if (seekBar != null)
					seekBar.setProgress(0);
			}
			return refreshInterval;
		} catch (RemoteException ex) {
			AppLogger.errorWithThrowable(getTAG(), ex.getMessage(), ex);
			return 500L;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 301 replaces the lyrics with the returned sync metadata. It marks the track as
		// having subtitles, reloads the lyrics controller, and restarts playback from 0.
		if (requestCode == 301 && resultCode == Activity.RESULT_OK) {
			MXMCoreSyncMetadata exchanged = (MXMCoreSyncMetadata) data
					.getParcelableExtra("MXMSyncMetadata.PARAM_NAME_OBJECT");
			try {
				currentTrack.getLyrics().setBody(exchanged.getLyrics().getBody());
				currentTrack.getLyrics().setSubtitleLength(exchanged.getLyrics().getSubtitleLength());
				currentTrack.getTrack().setHasSubtitles(1);
			} catch (NullPointerException ex) {
				AppLogger.errorWithThrowable(getTAG(), "NullPointerException", ex);
			}
			try {
				getHostActivityOf(MxmActivity.class).getLyricsController().cancel();
				// The lyrics id comes from the lyrics, or from the track when the lyrics hold -1,
				// and is narrowed to int.
				int lyricsId = (int) (currentTrack.getLyrics().getLyricsId() != -1
						? currentTrack.getLyrics().getLyricsId()
						: currentTrack.getTrack().getLyricsId());
				getHostActivityOf(MxmActivity.class).getLyricsController().load(
						currentTrack.getLyrics().getBody(), true, false,
						currentTrack.getLyrics().getBody(), -1, lyricsId
				);

				if (playerService != null) {
					playerService.seek(0L);
					playerService.play();
				}
			} catch (RemoteException | NullPointerException ex) {
				AppLogger.errorWithThrowable(getTAG(), ex.getMessage(), ex);
			}
		} else if (requestCode == 401 && resultCode == Activity.RESULT_OK) {
			// Request 401 is handled exactly like the metadata-edit broadcast.
			onTrackMetadataChanged(data);
		}
		// Every result, handled here or not, is also passed to the lyrics fragment.
		try {
			LyricsFragment fragment = getLyricsFragment();
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		} catch (NullPointerException npe) {
			Log.e(getTAG(), npe.getMessage(), npe);
		}
	}

	/**
	 * The lyrics fragment decides back handling; without a view the press is not consumed.
	 */
	@Override
	public boolean onBackPressed() {
		if (!isPlayerVisible())
			return false;

		LyricsFragment fragment = getLyricsFragment();
		if (fragment != null) {
			return fragment.onBackPressed();
		}

		return super.onBackPressed();
	}

	private boolean isAdEnabled() {
		return MxmApplication.isAdsEnabled();
	}

	public void onPlaybackProgress(long currentPosition, long totalDuration) {
		// Nothing happens before the location's show delay. Near the end the open sheet is
		// dismissed; otherwise the question trigger is tried. With an interval of 20 000 ms and a
		// duration of 200 000 ms, position 190 000 leaves 10 000 ms and dismisses.
		if (currentPosition > TrackActionsManager
				.getShowDelayMillis(TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET)) {
			if ((totalDuration - currentPosition) < TrackActionsManager
					.getIntervalMillis(TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET)) {
				if (bottomSheet != null) {
					bottomSheet.dismiss();
					bottomSheet = null;
				}
			} else {
				maybeShowInterstitial();
			}
		}
	}

	private void maybeShowInterstitial() {
		// ad is currently showing - do not load now
		if ((getContainerActivity().getInterstitialAd() != null)
				&& InterstitialManager.hasPendingAd(getContainerActivity()))
			return;

		// wait 5 seconds after resume
		if ((System.currentTimeMillis() - resumeTime) < 5000L) {
			// No question is queued within 5 s of the last resume.
			return;
		}

		// Queues the current track for a questions sheet through BottomSheetCallbacks. This
		// happens only when no dialog blocks it and the user has been idle for the minimum delay.
		// With a 10 000 ms minimum and a drag 4 s ago, nothing is queued.
		long limit = TrackActionsManager
				.getMinDelayMillis(TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET);
		if (!adsBlocked && System.currentTimeMillis() - lastInteractionTime >= limit) {
			TrackActionsManager.maybeQueueTrack(
					getContext(), new BottomSheetCallbacks(this),
					currentTrack,
					TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET
			);
			return;
		}
	}

	public boolean isBottomSheetShowing() {
		return bottomSheet != null;
	}

	/**
	 * Portrait hides the whole controller, while other orientations hide only the buttons. Cover
	 * swiping is turned off while the controls are hidden.
	 */
	private void setControlsHidden(boolean hidden, boolean instantly) {
		if (getHostActivity() == null)
			return;
		float alpha = hidden ? 0.0f : 1.0f;
		if (getHostActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (controllerRoot != null)
				animateAlpha(controllerRoot, alpha, instantly);
		} else if (controllerButtons != null) {
			animateAlpha(controllerButtons, alpha, instantly);
		}
		setCoverSwipeable(!hidden);
	}

	/**
	 * The view's shared animator gets a new listener on every call. instantly sets duration 0.
	 */
	private void animateAlpha(final View v, final float alpha,
			boolean instantly) {
		ViewPropertyAnimator a = v.animate();
		a.alpha(alpha);
		if (instantly)
			a.setDuration(0L);
		a.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animator) {
				super.onAnimationStart(animator);
				// Visibility is set to VISIBLE when a fade-in starts and to GONE when a fade-out
				// ends, so hidden controls take no touches.
				if (alpha == 1.0f)
					v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				super.onAnimationEnd(animator);
				if (alpha == 0.0f)
					v.setVisibility(View.GONE);
			}
		});
		a.start();
	}

	private void markAdBlocked() {
		adsBlocked = true;
	}

	/**
	 * Dismissal also counts as an interaction, so the idle wait starts over.
	 */
	private void markAdUnblocked() {
		adsBlocked = false;
		// reset idle time for maybeShowInterstitial
		lastInteractionTime = System.currentTimeMillis();
	}

	/**
	 * A questions sheet hides the controls, resets the play count and tells the lyrics fragment.
	 * Every sheet type blocks the trigger.
	 */
	@Override
	public void onShown(BaseBottomSheetDialog.MenuType type) {
		switch (type) {
		case LYRICS_QUESTIONS: {
			setControlsHidden(true, false);
			TrackActionsManager.resetPlayCount(
					getContext(),
					TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET
			);
			LyricsFragment fragment = getLyricsFragment();
			if (fragment != null && fragment.getQuestionsListener() != null) {
				fragment.getQuestionsListener().onBottomSheetShown();
			}
			break;
		}
		default:
			break;
		}
		markAdBlocked();
	}

	/**
	 * Closing a questions sheet restores the controls, clears bottomSheet and rebuilds the menu.
	 * Every sheet type unblocks the trigger.
	 */
	@Override
	public void onDismissed(BaseBottomSheetDialog.MenuType type) {
		switch (type) {
		case LYRICS_QUESTIONS: {
			setControlsHidden(false, false);
			bottomSheet = null;

			if (getActivity() != null)
				getActivity().invalidateOptionsMenu();

			LyricsFragment fragment = getLyricsFragment();
			if (fragment != null && fragment.getQuestionsListener() != null) {
				fragment.getQuestionsListener().onBottomSheetHidden();
			}
			break;
		}
		default:
			break;
		}
		markAdUnblocked();
	}

	/**
	 * Only these two picker types block the question trigger while shown.
	 */
	@Override
	public void onPickerShown(BasePickerDialogFragment.PickerType type) {
		switch (type) {
		case HMS_PICKER:
		case GET_PREMIUM:
			markAdBlocked();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPickerDismissed(BasePickerDialogFragment.PickerType type) {
		switch (type) {
		case HMS_PICKER:
		case GET_PREMIUM:
			markAdUnblocked();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The menu is cleared first, and large screens leave it empty.
		menu.clear();
		if (ViewUtils.isLargeScreen(getContext())) {
			return;
		}

		inflater.inflate(R.menu.menu_plbl, menu);

		if (getHostActivityOf(MxmActivity.class) != null) {
			getHostActivityOf(MxmActivity.class).setChromecastActionProvider(menu);
		}
	}

	/**
	 * Icons are tinted white in dark mode and black otherwise. The overflow icon is mutated so its
	 * tint does not affect other users of the same drawable.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		int actionItemTintColor = DarkModeManager.isDarkModeEnabled()
				? Color.WHITE
				: Color.BLACK;

		MenuItem mediaRouterItem = menu.findItem(R.id.menu_media_route);
		if (mediaRouterItem != null) {
			((ChromecastActionProviderEx) MenuItemCompat.getActionProvider(mediaRouterItem))
					.setColor(actionItemTintColor);
		}

		MenuItem playlistMenuItem = menu.findItem(R.id.menu_queue);
		if ((playlistMenuItem != null) && (playlistMenuItem.getIcon() != null)) {
			playlistMenuItem.getIcon().setColorFilter(actionItemTintColor,
					PorterDuff.Mode.MULTIPLY
			);
		}

		MenuItem overflowItem = menu.findItem(R.id.menu_overflow);
		if ((overflowItem != null) && (overflowItem.getIcon() != null)) {
			Drawable icon = overflowItem.getIcon().mutate();
			icon.setColorFilter(actionItemTintColor,
					PorterDuff.Mode.MULTIPLY
			);
			overflowItem.setIcon(icon);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_queue) {
			openPlaylistEditor();
			return true;
		}
		if (id == R.id.menu_overflow) {
			// The overflow sheet is shown and the item still reaches the base class.
			showBottomSheetWithListener((BaseBottomSheetDialog.BottomSheetListener) this);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the overflow sheet. It adds a premium item when buying is possible, a favorite
	 * toggle, an artist item, a lyrics-card item, an edit item outside streaming mode, and always
	 * adds the sleep timer and equalizer items. A missing resource returns false.
	 */
	@Override
	public boolean onBottomSheetRequested(
			int position, BottomSheetMenuFragment.Builder builder) {
		try {
			int secondItemTextColor = ColorUtils.getColor(getContext(),
					R.color.mxm_bottom_sheet_icon
			);

			// Valid means loaded lyrics with a successful status, and it gates the lyrics-card
			// item.
			boolean isValid = (currentTrack != null)
					&& (currentTrack.getTrack() != null)
					&& currentTrack.hasLyrics()
					&& StatusCode.isSuccess(currentTrack.getLyricsStatusCode());
			if (currentTrack != null && currentTrack.getTrack() != null && currentTrack.getTrack().isLyricsFlag()) {
			}
			// Lyrics in the "ja" language exclude the lyrics-card item.
			boolean furigana = isValid && "ja".equals(currentTrack.getLyrics().getLanguage());
			boolean restricted = isValid
					&& currentTrack.getTrack().isRestricted();
			boolean streamingMode = SpotifyHelper.isStreamingMode();

			Bundle extrasBundle = new Bundle();
			builder.setTitleRes(getContext(), R.string.lyrics_bs_title);

			if (!InappHelper.isPremium() && InappHelper.canPurchase(getActivity())) {
				MXMBottomSheetItem item = new MXMBottomSheetItem(R.id.menu_get_premium);
				item.setLayout(R.layout.bs_plbl_get_premium);
				builder.addItem(item);
			}

			if ((currentTrack != null) && (currentTrack.getTrack() != null)) {
				builder.addItem(currentTrack.getTrack().isStarred()
						? new MXMBottomSheetItem(R.id.menu_remove_favorite,
								R.string.bottom_sheet_removed_favorite,
								R.drawable.favorite_active,
								0)
						: new MXMBottomSheetItem(R.id.menu_add_favorite,
								R.string.bottom_sheet_add_favorite,
								R.drawable.favorite_not_active_empty,
								secondItemTextColor));
			}

			// The artist item needs an artist id above 0 or a successfully loaded artist. It uses
			// the first image's screen format as a thumbnail when one exists, otherwise a tinted
			// icon.
			if ((currentTrack != null) && (currentTrack.getTrack() != null)
					&& ((currentTrack.getTrack().getArtistId() > 0L)
							|| ((currentTrack.getArtist() != null)
									&& currentTrack.getArtist().getStatus().isSuccess()))) {
				ArrayList<MXMCoreImage> images = (currentTrack.getArtist() == null)
						? null
						: currentTrack.getArtist().getImages();
				MXMCoreImageFormat bestThumb = ((images != null) && !images.isEmpty())
						? images.get(0).getFormatForScreen(getContext())
						: null;

				if (bestThumb != null) {
					MXMBottomSheetItem artistItem = new MXMBottomSheetItem(
							R.id.menu_go_to_artist,
							R.string.context_menu_artist_go_to, -1);
					artistItem.setText(bestThumb.getUrl());
					artistItem.setLayout(R.layout.artist_bottom_sheet_item);
					builder.addItem(artistItem);
				} else {
					builder.addTintedItem(R.id.menu_go_to_artist,
							R.string.context_menu_artist_go_to,
							R.drawable.ic_bs_artist, secondItemTextColor
					);
				}
			}

			if (isValid && !furigana && !restricted && LyricsCardActivity.isEnabled()) {
				builder.addItem(new MXMBottomSheetItem(
						R.id.menu_share_card,
						R.string.menu_item_label_share_card,
						-1, R.drawable.ic_ab_lyrics_card,
						secondItemTextColor
				));
			}

			if (!streamingMode)
				builder.addItem(R.id.menu_edit_song_info,
						R.string.menu_item_label_edit_song_info,
						R.drawable.ic_bs_edit_meta);

			builder.addItem(R.id.menu_sleep_timer, R.string.menu_item_label_sleep_timer,
					R.drawable.ic_bs_sleeptimer);
			builder.addItem(R.id.menu_equalizer, R.string.menu_item_label_equalizer,
					R.drawable.ic_bs_equalizer);
			builder.setData(extrasBundle);
			return true;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onBottomSheetResult(int apiCallId, int action, Parcelable data) {
		try {
			// Every action is offered to ShareManager before the checks below.
			ShareManager.onShareResult(this, apiCallId, action, data);
			if (action == R.id.menu_add_favorite
					|| action == R.id.menu_remove_favorite) {
				LyricsFragment fragment = getLyricsFragment();
				if (fragment != null)
					fragment.refreshFavorite();
			} else if (action == R.id.menu_go_to_artist) {
				if ((currentTrack != null)
						&& (currentTrack.getTrack() != null)
						&& currentTrack.getTrack().getStatusCode().isSuccess()
						&& (currentTrack.getTrack().getArtistId() > 0L)) {
					ArtistLyricsActivity.launch(
							getActivity(),
							currentTrack.getTrack().getArtistId(),
							currentTrack.getArtist()
					);
				}
			} else if (action == R.id.menu_share) {
				LyricsFragment fragment = getLyricsFragment();
				if (fragment != null)
					fragment.share();
			} else if (action == R.id.menu_share_card) {
				LyricsFragment fragment = getLyricsFragment();
				if (fragment != null)
					fragment.shareCard();
			} else if (action == R.id.menu_edit_song_info) {
				if (playerService != null) {
					try {
						TrackEntry track = SpotifyHelper.getTrackEntry(
								getActivity(),
								playerService.getAudioId()
						);
						FixMetadataActivity.start(getActivity(), false, track);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (action == R.id.menu_equalizer) {
				if (getActivity() != null) {
					// Setting 38 is mapped through indexFromOrdinalToSupport to an equalizer type.
					MxmSettings.EqualizerType equalizerType = MxmSettings.EqualizerType
							.values()[MxmSettings.EqualizerType
							.indexFromOrdinalToSupport((Integer) MxmApplication
									.getPreferenceStore()
									.getSetting(38)
							)];

					boolean systemEqualizer = MyMusicSettingsFragment
							.isEqualizerAvailable(getActivity().getApplicationContext());
					// Any type other than MXM_EQ with a system panel available releases the in-app
					// effects and opens the platform audio-effect panel for the service's session.
					// Otherwise the in-app effects are started if needed and EqualizerActivity
					// opens.
					if (!equalizerType.equals(MxmSettings.EqualizerType.MXM_EQ) && systemEqualizer) {
						if (playerService != null) {
							try {
								AudioEffectManager.getInstance(getActivity().getApplicationContext()).release();
								int session = playerService.getAudioSessionId();
								Intent effects = new Intent(
										"android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL"
								);
								effects.putExtra("android.media.extra.AUDIO_SESSION", session);
								effects.putExtra("android.media.extra.PACKAGE_NAME",
										MxmApplication.getPackageNameString());
								getHostActivity().startActivityForResult(effects, 11135);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					} else {
						AudioEffectManager effectManager = AudioEffectManager
								.getInstance(getActivity().getApplicationContext());

						if (!effectManager.isInitialized() && playerService != null) {
							try {
								effectManager.initSession(
										getActivity().getApplicationContext(),
										playerService.getAudioSessionId(),
										true
								);
							} catch (AudioEffectManager.EqualizerInitException | RemoteException e) {
								e.printStackTrace();
							}
						}

						Intent i = new Intent(getActivity(), EqualizerActivity.class);
						getHostActivity().startActivity(i);
					}
				}

			} else if (action == R.id.menu_sleep_timer) {
				// The sleep timer dialog is posted, so it opens after the current sheet callback
				// returns.
				getContentView().post(
						new Runnable() {

							@Override
							public void run() {
								DialogLauncher.showSleepTimer(
										getChildFragmentManager(),
										PLBLFragment.this
								);
							}
						}
				);
			} else if (action == R.id.menu_get_premium) {
				StoreActivity.open(getContext(),
						StoreActivity.StoreSource.MENU);
			} else if (action == R.id.menu_share_card) {
				getLyricsFragment().shareCard();
			}

			super.onBottomSheetResult(apiCallId, action, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Needs both the pager and the service. It is called from initViews, on service connection and
	 * on QUEUE_CHANGED, and the setup is posted so it runs after the pager's pending layout.
	 */
	public void initCoverPager() {
		if (coverPager == null || playerService == null)
			return;
		try {
			coverPager.setScrollDurationFactor(2.0f);
			coverPager.post(new CoverPagerSetup());
		} catch (Resources.NotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fullscreen forces swiping off whatever is requested.
	 */
	public void setCoverSwipeable(boolean swipeable) {
		if (coverPager == null)
			return;

		try {
			LyricsContainerActivity lyricsBase = getContainerActivity();
			if ((lyricsBase != null) && lyricsBase.isFullscreen()) {
				coverPager.setSwipeable(false);
				return;
			}
			coverPager.setSwipeable(swipeable);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The broadcast carries a streaming id string or a local id. The adapter resolves it to a
	 * page, searching from the current item.
	 */
	public synchronized void scrollToTrack(Intent intent) {
		if (intent != null && coverAdapter != null && coverPager != null) {
			Object id;
			if (intent.getBooleanExtra("streaming", false)) {
				id = intent.getStringExtra("streamingId");
			} else {
				id = Long.valueOf(intent.getLongExtra("id", -1L));
			}
			if ((id instanceof Long) && LongValues.isValid((Long) id) || (id instanceof String)) {
				final int position = coverAdapter.getPosition(id, coverPager.getCurrentItem());
				if (position >= 0 && position != coverPager.getCurrentItem()) {
					coverPager.post(new Runnable() {
						@Override
						public void run() {
							boolean smoothScroll = true;
							// An adjacent page scrolls smoothly with factor 6.0. A page further
							// away jumps without animation after swiping is re-enabled.
							if (Math.abs(position - coverPager.getCurrentItem()) != 1) {
								smoothScroll = false;
								setCoverSwipeable(true);
							}
							if (smoothScroll)
								coverPager.setCurrentItem(position, smoothScroll, 6.0);
							else
								coverPager.setCurrentItem(position, false);
						}
					});
				}
			}
		}
		// The seek bar is refreshed whether or not the pager moved.
		if (seekBar != null)
			seekBar.refresh();
	}

	/** The player controls are on screen (the fragment is added and its views are there). */
	boolean isPlayerVisible() {
		return isAdded() && hasContentView();
	}

	public static String getTAG() {
		return getTAG(null);
	}

	/**
	 * A non-null suffix is appended to the class name; null gives the bare name.
	 */
	public static String getTAG(String suffix) {
		return (suffix != null) ? (PLBLFragment.class.getName() + suffix)
				: PLBLFragment.class.getName();
	}
}
