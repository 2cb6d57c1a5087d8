/*
 * Shows one track's lyrics inside a host activity and switches the lyrics area between the lyrics
 * list, a loader that appears after a delay, an empty state, a no-connection or error panel and a
 * cast status panel. A host passes in a ModelTrack through setTrack or updateFragmentView. accepts
 * checks its status codes and puts up an error view when they fail. showTrack then publishes the
 * lyrics body to the host's LyricsController, sets scroll, timer and translation state, and picks
 * which call-to-action bar to show. Most nested helper classes reach the fragment through a
 * WeakReference for clicks, text selection, service binding, broadcasts, cast, dark-mode and theme
 * events, and their registrations are paired across onCreate/onDestroy, onResume/onStop and, in
 * player mode, onStart/onPause.
 */
package com.landalor.android.ui.fragment.plbl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.activities.LyricsActivity;
import com.landalor.android.ads.LyricsContainerInterstitialAd;
import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMFingerprint;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.service.TrackService;
import com.landalor.android.streaming.model.StreamingTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;
import com.landalor.android.util.lyrics.parser.LyricsLine;
import com.landalor.chromecast.model.ChromecastRemoteTrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.ui.UserAccountManager;
import app.ui.ActionBarCompat;
import app.ui.ActionCallback;
import app.ui.ActionModeCallbackBase;
import android.support.v7.view.ActionMode;
import app.ui.AlbumArtLoader;
import app.ui.AnalyticsHelper;
import app.ui.MxmApplication;
import android.support.v4.view.ViewCompat;
import app.ui.CastStatusListener;
import app.ui.ChildFragmentCallbacks;
import app.ui.ChromecastManager;
import app.ui.ClipboardUtils;
import app.ui.ColorUtils;
import app.ui.ConfigManager;
import app.ui.SupportReportHelper;
import app.ui.CrowdLyricsActivity;
import app.ui.ContributeDialogFragment;
import app.ui.CrowdMenuHelper;
import app.ui.BaseBottomSheetDialog;
import app.ui.CrowdMenuSource;
import app.ui.LyricsContainerActivity;
import app.ui.DarkModeManager;
import app.ui.DialogBuilder;
import app.ui.DismissListener;
import app.ui.ExternalNotificationActivity;
import app.ui.CrowdProfileHelper;
import app.ui.FixMetaCtaUtils;
import app.ui.FixMetadataActivity;
import app.ui.FragmentLifecycleCallbacks;
import android.support.v7.widget.AppCompatImageView;
import app.ui.InappHelper;
import app.ui.AppLogger;
import app.ui.LoginActivity;
import app.ui.LyricsCardActivity;
import app.ui.LyricsContainerActivity;
import app.ui.LyricsController;
import app.ui.LyricsDisplayModeDialog;
import app.ui.LyricsTimeline;
import app.ui.LyricsThemeManager;
import app.ui.LyricsPaneActivity;
import app.ui.TrackingPixelManager;
import app.ui.IMediaPlaybackService;
import app.ui.MxmActivity;
import app.ui.MusixmatchContract;
import app.ui.MxmBaseActivity;
import app.ui.NetworkUtils;
import app.ui.LyricsCacheManager;
import app.ui.OfflineSaveView;
import app.ui.PlaybackTimer;
import app.ui.PlblActivity;
import app.ui.PushNotificationActivity;
import app.ui.R;
import app.ui.RatingHelper;
import app.ui.RetryListener;
import app.ui.ScreenWakeLock;
import app.ui.SelectionManager;
import app.ui.ShareCard;
import app.ui.ShareDialogFragment;
import app.ui.SpotifyHelper;
import app.ui.SpotifyHelper3;
import app.ui.StarkView;
import app.ui.StoreActivity;
import app.ui.SwipeableViewPager;
import app.ui.StringHelper;
import app.ui.ThemeCoverImageView;
import app.ui.ToolbarUtils;
import app.ui.ShareUtils;
import app.ui.TrackQueryCallbacks;
import app.ui.TranslationDraftHandler;
import app.ui.TranslationsHelper;
import app.ui.TypefaceHelper;
import app.ui.UiUtils;
import app.ui.ValueUtils;
import app.ui.FacebookLikeUtils;
import app.ui.ViewUtils;
import app.ui.WeakHandler;
import app.ui.WeakReferenceRunnable;

public class LyricsFragment extends MXMFragment {
	/**
	 * Routes taps on the save-offline, crowd, share, translate and display-mode buttons;
	 * ensureContentView gives all of them one shared instance, and the id of the tapped view picks
	 * the branch. The weak reference lets a tap that arrives after the fragment is gone do
	 * nothing.
	 */
	static class ClickHandler implements View.OnClickListener {

		WeakReference<LyricsFragment> fragmentRef;

		ClickHandler(LyricsFragment fragment) {
			fragmentRef = new WeakReference<LyricsFragment>(fragment);
		}

		@Override
		public void onClick(View v) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;
			final int id = v.getId();
			// Handle click
			if (id == R.id.fragment_lyrics_save_offline) {
				// A track already in the lyrics cache only gets an informational dialog whose
				// single button dismisses it; nothing is saved a second time.
				if (LyricsCacheManager.isTrackCached(fragment.track)) {
					DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(fragment.getContext());
					builder.setTitle(R.string.fragment_lyrics_dialog_saved_title);
					builder.setMessage(R.string.fragment_lyrics_dialog_saved_msg);
					builder.setPositiveButton(R.string.fragment_lyrics_dialog_saved_cta, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							di.dismiss();
						}
					});
					builder.show();
				} else {
					// The store is opened through saveOffline only when
					// InappHelper.isBillingAvailable reports false; otherwise this branch has no
					// effect.
					if (!InappHelper.isBillingAvailable())
						fragment.saveOffline(StoreActivity.StoreSource.SAVE_OFFLINE);
				}
			} else if (id == R.id.lyrics_crowd_button) {
				fragment.openCrowdEditor();
			} else if (id == R.id.lyrics_share_button) {
				fragment.shareLyricsCard();
			} else if (id == R.id.fragment_lyrics_translate) {
				// Translation drafts open only for tracks whose lyrics pass the same valid and
				// not-restricted checks the crowd menu uses.
				if (CrowdMenuHelper.hasValidLyrics(fragment.track.initFields(), fragment.track.getLyrics())
						&& !CrowdMenuHelper.isRestricted(fragment.track.initFields(), fragment.track.getLyrics()))
					new TranslationDraftHandler().openDraft(fragment.getFragmentManager(), fragment.track);
			} else if (id == R.id.fragment_lyrics_display_mode) {
				// The cover path is chosen in priority order: the streaming track's artwork while
				// the service streams, then the local album art URI when the track has a valid
				// local id, then the cover art from the track metadata. It stays null when none
				// applies or the service call throws a RemoteException.
				String path = null;
				try {
					if (fragment.musicService != null && fragment.musicService.isStreaming()) {
						StreamingTrack track = SpotifyHelper.getStreamingTrack(fragment.musicService.getStreamingId());
						if (track != null)
							path = track.getArtworkUrl();
					}
					else if (ValueUtils.isValid(fragment.track.initFields().getLocalTrackId()))
						path = AlbumArtLoader.getAlbumArtLoader().getAlbumArtUri(fragment.track.initFields().getLocalTrackId(), -1L).toString();
					else if (CrowdMenuHelper.hasValidTrack(fragment.track.initFields()))
						path = fragment.track.initFields().getCoverArt(fragment.getContext(), 4);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// The display-mode dialog opens even when no cover path was found, and the
				// analytics event below is sent on every opening.
				LyricsDisplayModeDialog.show(fragment, fragment.track, path, null);

				// Tracking
				Bundle bundle = new Bundle();
				bundle.putString("context", "player");
				AnalyticsHelper.sendEventWithParams("display_mode_showed", bundle);
			}
		}
	}

	/**
	 * Drives the contextual action bar used for line selection. For the lifetime of the mode it
	 * owns the fragment's selectedLines and actionMode fields, creating them in onCreateActionMode
	 * and clearing them in onDestroyActionMode.
	 */
	static class SelectionActionModeCallback extends ActionModeCallbackBase {

		final WeakReference<LyricsFragment> fragmentRef;

		SelectionActionModeCallback(SelectionManager starkManager, LyricsFragment fragment) {
			super(starkManager);
			fragmentRef = new WeakReference<LyricsFragment>(fragment);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Colorize action icons
			MenuItem item = menu.findItem(R.id.lyrics_action_card_share);
			// Each of the three action icons is tinted black by multiplying its colors; returning
			// false reports that the menu itself was not changed here.
			if (item != null && item.getIcon() != null)
				item.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
			item = menu.findItem(R.id.lyrics_action_copy);
			if (item != null && item.getIcon() != null)
				item.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
			item = menu.findItem(R.id.lyrics_action_select_all);
			if (item != null && item.getIcon() != null)
				item.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			if (fragment == null)
				return false;
			// Start selection
			if (fragment.starkView != null) {
				// A fresh list is made for each mode; StarkViewListener.onCancel later refills it
				// from the stark view's own selection.
				fragment.selectedLines = new ArrayList<LyricsLine>();
				fragment.getContainerActivity().getMenuInflater().inflate(R.menu.menu_action_lyrics, menu);
				fragment.actionMode = mode;
				fragment.starkView.setActionModeEnabled(true);
				// The card-share action is removed when lyrics cards are disabled, so later
				// findItem lookups for it return null and the callers check for that.
				if (!LyricsCardActivity.isEnabled())
					menu.removeItem(R.id.lyrics_action_card_share);
				// The opaque status-bar placeholder and the hidden action bar leave room for the
				// action-mode bar; onDestroyActionMode sets the alpha back to 0 and shows the
				// action bar again.
				fragment.getContainerActivity().setStatusBarPlaceholderAlpha(255);
				fragment.getContainerActivity().setActionBarVisibile(false);
				return true;
			}
			// Without a stark view no mode is created and the fragment's selection fields stay as
			// they were.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;
			if (fragment.starkView != null)
				fragment.starkView.setActionModeEnabled(false);
			// Clearing both fields is what ends selection: getSelectedText then returns null, and
			// onCancel skips its update because actionMode is null.
			fragment.selectedLines = null;
			fragment.actionMode = null;
			fragment.getContainerActivity().setStatusBarPlaceholderAlpha(0);
			fragment.getContainerActivity().setActionBarVisibile(true);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			if (fragment == null)
				return false;
			// The selection text is read before dispatch. It is null when nothing is selected or
			// when the joined text exceeds ShareCard.MAX_TEXT_LENGTH, and in that case the
			// card-share tap does nothing.
			final String selectedText = fragment.getSelectedText();
			// Handle click
			final int id = item.getItemId();
			if (id == R.id.lyrics_action_card_share) {
				if (selectedText != null)
					LyricsCardActivity.showLyricsCard(fragment.getActivity(), fragment.track, selectedText);
			} else if (id == R.id.lyrics_action_copy) {
				// Copying uses the selected lines rather than the joined text, so it is not bound
				// by the card length limit; the mode closes after the copy whether or not the
				// clipboard call threw.
				try {
					ClipboardUtils.copyLyrics(fragment.getContext(), fragment.selectedLines);
				} catch (Exception e) {
					AppLogger.warnWithThrowable(LyricsFragment.getTAG(), "Unable to copy lyrics on clipboard!", e);
				}
				mode.finish();
			} else if (id == R.id.lyrics_action_select_all) {
				if (fragment.starkView != null) {
					// Stale entries are dropped before selectAll so the old lines are not kept
					// next to the new selection.
					if (fragment.selectedLines != null)
						fragment.selectedLines.clear();
					fragment.starkView.selectAll();
				}
			}
			// Returning true for every item, including ids not handled above, reports the click as
			// consumed.
			return true;
		}
	}

	/**
	 * Wraps the bar under the lyrics that asks the user to add, sync, vote on or finish lyrics.
	 * setType fills its texts and tint from a CtaType, setVisible fades the bar and scales the
	 * view behind it, and lastSelectionKey remembers a bar the user dismissed so the same type for
	 * the same track stays suppressed.
	 */
	static class CallToActionView implements View.OnClickListener {

		/**
		 * Runs after the layout that follows setType and compares the negative button's laid-out
		 * text with the text that was set; when they differ, the button row is stacked vertically.
		 */
		static class CtaLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

			private WeakReference<CallToActionView> ctaRef;
			private String expectedText;

			private CtaLayoutListener(CallToActionView cta, String expectedText) {
				this.ctaRef = new WeakReference<>(cta);
				this.expectedText = expectedText;
			}

			@Override
			public void onGlobalLayout() {
				// Remove old listener
				final CallToActionView cta = ctaRef == null ? null : ctaRef.get();
				if (cta == null)
					return;
				// The listener removes itself first, so it checks only one layout pass per setType
				// call and does not stay attached to the tree observer.
				ViewUtils.removeGlobalLayoutListener(cta.positiveButton, this);
				if (expectedText == null)
					return;
				// Check texts
				try {
					// A missing Layout or text ends the check and leaves the horizontal
					// orientation that setType applied.
					final String realText = cta.negativeButton != null && cta.negativeButton.getLayout() != null && cta.negativeButton.getLayout().getText() != null
											? cta.negativeButton.getLayout().getText().toString()
											: null;
					if (realText == null)
						return;
					// The comparison ignores case, so only a change in the characters themselves
					// counts as wrapping.
					final boolean wrapping = !realText.equalsIgnoreCase(expectedText);
					if (wrapping)
						cta.buttonsLayout.setOrientation(LinearLayout.VERTICAL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private WeakReference<LyricsFragment> fragmentRef;
		private ViewGroup container;
		private TextView titleView, positiveButton, negativeButton;
		private LinearLayout buttonsLayout;
		private CtaType ctaType = null;
		private String lastSelectionKey = null;

		/**
		 * The title view is looked up in the whole fragment content view while the buttons are
		 * looked up under the bar root; both buttons send their clicks to this object.
		 */
		@SuppressLint("WrongViewCast")
		CallToActionView(LyricsFragment fragment, ViewGroup ctaRoot) {
			this.fragmentRef = new WeakReference<LyricsFragment>(fragment);
			this.container = ctaRoot;
			// Making the root clickable lets the bar consume taps on its empty space instead of
			// passing them to the lyrics underneath.
			ctaRoot.setClickable(true);
			titleView = (TextView) fragment.getContentView().findViewById(R.id.fragment_lyrics_cta_text);
			buttonsLayout = (LinearLayout) ctaRoot.findViewById(R.id.fragment_lyrics_cta_buttons);
			positiveButton = (TextView) ctaRoot.findViewById(R.id.fragment_lyrics_cta_positive);
			positiveButton.setOnClickListener(this);
			// The positive button gets a white rounded rectangle with 7 dp corners; setType later
			// multiplies it with the type's color to tint it.
			ViewCompat.setBackground(positiveButton, ViewUtils.createFilledRoundRect(fragment.getContext(),
				Color.WHITE, ViewUtils.dpToPx(7.0F, fragment.getContext())));
			negativeButton = (TextView) ctaRoot.findViewById(R.id.fragment_lyrics_cta_negative);
			negativeButton.setOnClickListener(this);
			boolean darkTheme = DarkModeManager.isDarkModeEnabled();
			applyTheme(darkTheme);
		}

		/**
		 * Re-colors the bar for the light or dark player background. It runs from the constructor
		 * and from the fragment's applyTheme whenever dark mode changes.
		 */
		void applyTheme(boolean darkTheme) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null || container == null)
				return;
			// Apply theme
			final int bgColor = ColorUtils.getColor(fragment.getContext(),
				darkTheme ? R.color.player_bg_dark : R.color.player_bg);
			// The gradient starts at the background color with alpha 153 of 255, about 60%
			// opacity, and ends at the opaque background color behind the buttons.
			final int transparentColor = Color.argb(153, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
			ViewCompat.setBackground(container.findViewById(R.id.fragment_lyrics_cta_gradient),
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { transparentColor, bgColor }));
			buttonsLayout.setBackgroundColor(bgColor);
			titleView.setBackgroundColor(bgColor);
			titleView.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
			// Dark mode draws the negative button with the white_20a color resource and white
			// text; light mode uses a fixed light gray fill with black text.
			int bgBtnColor = darkTheme ? ColorUtils.getColor(fragment.getContext(), R.color.white_20a) : Color.parseColor("#EFEFF4");
			ViewCompat.setBackground(negativeButton, ViewUtils.createFilledRoundRect(fragment.getContext(),
				bgBtnColor, ViewUtils.dpToPx(7.0F, fragment.getContext())));
			negativeButton.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
		}

		/**
		 * Called when a new track is shown: the bar is hidden without animation, and a remembered
		 * dismissal is forgotten once the key no longer matches, so suppression lasts only for the
		 * type and track it was made on.
		 */
		void clearState() {
			setVisible(false, false);
			if (!TextUtils.equals(getCtaKey(), lastSelectionKey))
				lastSelectionKey = null;
		}

		public void setVisible(boolean visible, boolean animate) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;
			// A missing container, or a request for the state the bar already has, ends here, so
			// repeated show or hide calls do not restart the animation.
			if (container == null)
				return;
			// Check visibility change
			if (visible == isVisible())
				return;
			final String key = getCtaKey();
			// While the current key equals the dismissed key, both show and hide requests are
			// ignored; after dismissing SYNC on track 1234, the key SYNC1234 blocks setVisible for
			// as long as type and track stay the same.
			if (!TextUtils.isEmpty(lastSelectionKey) && lastSelectionKey.equals(key))
				return;
			// Resize parent views
			final float scale = visible ? 0.9f : 1f;
			// Showing shrinks the view behind the bar to 90% and hiding restores 100%. That view
			// is the empty state when it is visible, otherwise the lyrics content when visible,
			// and otherwise nothing is scaled.
			View parent = null;
			if (fragment.isEmptyVisible())
				parent = fragment.emptyContainer;
			else if (fragment.lyricsContent != null && fragment.lyricsContent.getVisibility() == View.VISIBLE)
				parent = fragment.lyricsContent;
			// Do view operations
			if (animate) {
				// The container is made visible before the fade in both directions so that a
				// fade-out has something to animate; it is set to GONE only when the fade-out
				// ends.
				container.setAlpha(visible ? 0 : 1);
				container.setVisibility(View.VISIBLE);
				ViewPropertyAnimator animator = container.animate();
				animator.alpha(visible ? 1 : 0);
				// On show the fade waits 150 ms while the parent shrinks at once; on hide the fade
				// starts at once and the parent grows back after 150 ms.
				animator.setStartDelay(visible ? 150 : 0);
				if (!visible) {
					animator.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							container.setVisibility(View.GONE);
						}
					});
				} else {
					// View.animate returns the same animator for a view each time, so the end
					// listener of an earlier hide is cleared here; otherwise it would set the bar
					// GONE after it was shown again.
					animator.setListener(null);
				}
				animator.start();
				if (parent != null) {
					animator = parent.animate();
					animator.setStartDelay(visible ? 0 : 150);
					animator.scaleX(scale);
					animator.scaleY(scale);
					animator.start();
				}
			} else {
				if (parent != null) {
					parent.setScaleX(scale);
					parent.setScaleY(scale);
				}
				container.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}

		public boolean isVisible() {
			// A bar in the middle of a fade-out still counts as visible, since it turns GONE only
			// at the end of the animation.
			return container != null && container.getVisibility() == View.VISIBLE;
		}

		public CtaType getType() {
			return ctaType;
		}

		/**
		 * A null type is stored but changes no view. Otherwise the texts, the positive tint and a
		 * one-shot layout check are applied, and the row is reset to horizontal before that check
		 * may switch it to vertical.
		 */
		public void setType(CtaType ctaType) {
			this.ctaType = ctaType;
			if (this.ctaType == null)
				return;
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;
			// Apply type
			buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
			titleView.setText(ctaType.text);
			positiveButton.setText(ctaType.positiveText);
			positiveButton.getBackground().setColorFilter(
				ColorUtils.getColor(fragment.getContext(), ctaType.color), PorterDuff.Mode.MULTIPLY);
			negativeButton.setText(ctaType.negativeText);
			// Handle wrapping issues
			positiveButton.getViewTreeObserver().addOnGlobalLayoutListener(new CtaLayoutListener(this, negativeButton.getText().toString()));
		}

		/**
		 * Builds the dismissal key from the type name followed by the server track id when it is
		 * positive, else the local track id. SYNC with track id 1234 gives SYNC1234, a null type
		 * adds an empty name, and a track that fails hasValidTrack gives only the name.
		 */
		private String getCtaKey() {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return ctaType.name();
			// Build key
			String selection = "" + (ctaType == null ? "" : ctaType.name());
			final ModelTrack track = fragment.track;
			if (track == null || !CrowdMenuHelper.hasValidTrack(track.initFields()))
				return selection;
			if (track.initFields().getTrackId() > 0)
				selection += track.initFields().getTrackId();
			else if (ValueUtils.isValid(track.initFields().getLocalTrackId()))
				selection += track.initFields().getLocalTrackId();
			return selection;
		}

		@Override
		public void onClick(View v) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			// Clicks are ignored until setType has given the bar a type.
			if (fragment == null || ctaType == null)
				return;
			// Handle click
			final int id = v.getId();
			if (id == R.id.fragment_lyrics_cta_positive) {
				onPositiveClicked();
			} else if (id == R.id.fragment_lyrics_cta_negative) {
				onNegativeClicked();
			}
		}

		/**
		 * Each type starts its own flow, with ADD and EDIT_DRAFT both going through addLyrics, and
		 * the bar of that same type is hidden afterwards through the fragment.
		 */
		private void onPositiveClicked() {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null || ctaType == null)
				return;
			// Handle click
			switch (ctaType) {
				case ADD:
					fragment.addLyrics(CrowdLyricsActivity.LyricsEventType.CTA);
					break;
				case SYNC:
					fragment.openSync(CrowdMenuHelper.SyncEntrySource.CTA);
					break;
				case VOTE:
					CrowdMenuHelper.voteLyrics(fragment.getHostActivityOf(MxmActivity.class), fragment.track, CrowdLyricsActivity.LyricsEventType.CTA);
					break;
				case EDIT_DRAFT:
					fragment.addLyrics(CrowdLyricsActivity.LyricsEventType.CTA);
					break;
				case TRANSLATION_DRAFT:
					TranslationsHelper.sendDraftTranslation((MxmActivity) fragment.getActivity(), fragment.track);
					break;
				default:
					break;
			}
			fragment.hideCallToAction(ctaType);
		}

		/**
		 * For draft types the negative button deletes the stored draft column of the track before
		 * hiding the bar; other types are only dismissed.
		 */
		private void onNegativeClicked() {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null || ctaType == null)
				return;
			// Discard the matching draft
			switch (ctaType) {
				case EDIT_DRAFT:
					ShareUtils.clearTrackColumn(fragment.getContext(), fragment.track.initFields(), "track_draft_lyrics");
					break;
				case TRANSLATION_DRAFT:
					ShareUtils.clearTrackColumn(fragment.getContext(), fragment.track.initFields(), "track_draft_translation");
					break;
				default:
					break;
			}
			// Handle click
			fragment.hideCallToAction(ctaType);
			// The key is stored only after the hide above: setVisible refuses to act while the
			// current key equals lastSelectionKey, so storing it first would block this hide.
			lastSelectionKey = getCtaKey();
		}
	}

	/**
	 * Each constant carries four resource ids used by CallToActionView.setType: the bar text, the
	 * positive and negative button labels, and the color multiplied into the positive button's
	 * background.
	 */
	enum CtaType {

		// ADD PLBL
		ADD(
			R.string.player_calltoaction_add_lyrics,
			R.string.fragment_lyric_empty_text,
			R.string.mxm_facebook_like_button_skip,
			R.color.cta_add_lyrics
		),
		// SYNC PLBL
		SYNC(
			R.string.player_calltoaction_sync_lyrics,
			R.string.menu_item_label_sync,
			R.string.mxm_facebook_like_button_skip,
			R.color.cta_sync_lyrics
		),
		// VOTE PLBL
		VOTE(
			R.string.player_calltoaction_vote_lyrics_extended,
			R.string.player_calltoaction_vote_lyrics_positive_button,
			R.string.mxm_facebook_like_button_skip,
			R.color.cta_vote_lyrics
		),
		// TRANSLATION DRAFT PLBL
		TRANSLATION_DRAFT(
			R.string.player_calltoaction_translation_draft,
			R.string.translate_now,
			R.string.player_calltoaction_edit_draft_negative,
			R.color.marigold
		),
		// EDIT DRAFT PLBL
		EDIT_DRAFT(
			R.string.player_calltoaction_edit_draft,
			R.string.player_calltoaction_edit_draft_positive,
			R.string.player_calltoaction_edit_draft_negative,
			R.color.cta_add_lyrics
		);

		int text, positiveText, negativeText, color;

		CtaType(int text, int positiveText, int negativeText, int color) {
			this.text = text;
			this.positiveText = positiveText;
			this.negativeText = negativeText;
			this.color = color;
		}
	}

	/**
	 * Forwards cast events to the fragment. It is added in onStart and removed in onPause, both
	 * only in player mode. A connection change also refreshes content, while a player status
	 * change only updates the loader.
	 */
	static class ChromecastListener implements CastStatusListener {

		private WeakReference<LyricsFragment> fragmentRef;

		ChromecastListener(LyricsFragment fragment) {
			this.fragmentRef = new WeakReference<LyricsFragment>(fragment);
		}

		@Override
		public void onConnectionStatusChanged(int status) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;
			// Update chromecast view
			fragment.updateChromecastState(true);
		}

		@Override
		public void onPlayerStatusChanged(int status) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;
			// Update loader view
			fragment.updateChromecastLoader();
		}

		@Override
		public void onTrackChanged(ChromecastRemoteTrack track) {}

		@Override
		public void onTrackStarted() {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;
			// Hide chromecast loader
			fragment.chromecastLoader.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes dark-mode changes to the fragment's applyTheme; it is registered in onViewCreated and
	 * removed in onDetach.
	 */
	static class ConnectionListener implements DarkModeManager.DarkModeListener {

		private WeakReference<LyricsFragment> fragmentRef;

		private ConnectionListener(LyricsFragment fragment) {
			this.fragmentRef = new WeakReference<LyricsFragment>(fragment);
		}

		@Override
		public void onDarkModeChanged(boolean enabled) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;
			// Apply theme
			fragment.applyTheme(enabled);
		}
	}

	/**
	 * Delays the loader by LOADER_DELAY_MS so that quick loads never show it. setLoading(true)
	 * calls startLoader, and showLyricsView, showEmptyState, showNoConnection and
	 * showChromecastStatus cancel the pending message.
	 */
	static class LoaderHandler extends WeakHandler {

		private WeakReference<LyricsFragment> fragmentRef;

		private LoaderHandler(LyricsFragment fragment) {
			this.fragmentRef = new WeakReference<LyricsFragment>(fragment);
		}

		void startLoader() {
			// Removing any pending message first makes repeated calls restart the one-second wait
			// instead of queuing several loaders.
			removeMessages(0);
			sendEmptyMessageDelayed(0, LOADER_DELAY_MS);
		}

		void cancelLoader() {
			removeMessages(0);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			// A message that arrives after the fragment was collected falls through to the base
			// handler.
			if (fragment == null)
				return super.handleMessage(msg);
			// Handle loader
			fragment.showLoader();
			return true;
		}
	}

	/**
	 * Registered in onResume for metadata and play-state broadcasts, but only a metadata change is
	 * acted on: its new TrackEntry goes to updateFromTrackEntry.
	 */
	static class PlaybackReceiver extends BroadcastReceiver {

		private WeakReference<LyricsFragment> fragmentRef;

		public PlaybackReceiver(LyricsFragment fragment) {
			this.fragmentRef = new WeakReference<LyricsFragment>(fragment);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;
			// Handle action
			final String action = intent.getAction();
			if (TextUtils.isEmpty(action))
				return;
			if (action.equals(MediaPlaybackService.ACTION_METADATA_CHANGED))
				fragment.updateFromTrackEntry((TrackEntry) intent.getParcelableExtra(FixMetadataActivity.EXTRA_NEW_METADATA));
		}
	}

	/**
	 * Posted 300 ms after a retry tap while offline; it puts the error back up with the text the
	 * first no-connection line already shows.
	 */
	static class RetryRunnable extends WeakReferenceRunnable<LyricsFragment> {

		RetryRunnable(LyricsFragment fragment) {
			super(fragment);
		}

		@Override
		public void run() {
			// Retrieve fragment
			final LyricsFragment fragment = get();
			if (fragment == null)
				return;
			fragment.showRetryableError(fragment.noConnectionText1.getText().toString());
		}
	}


	/**
	 * Receives the binding to the playback service that the host registers in onResume and
	 * releases in onStop; it fills or clears the fragment's musicService field.
	 */
	static class ServiceConnectionHandler implements ServiceConnection {

		private WeakReference<LyricsFragment> fragmentRef;

		ServiceConnectionHandler(LyricsFragment fragment) {
			this.fragmentRef = new WeakReference<LyricsFragment>(fragment);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;
			// Handle service connection
			fragment.musicService = IMediaPlaybackService.Stub.asInterface(service);
			// When SpotifyHelper holds a service, it replaces the one just bound, so later calls
			// such as getStreamingId and position go to it.
			if (fragment.musicService != SpotifyHelper.getService() && SpotifyHelper.getService() != null)
				fragment.musicService = SpotifyHelper.getService();
			try {
				// The streaming badge is used only with Spotify in the player, otherwise -1.
				// setSubtitle passes it to the subtitle badge.
				if (SpotifyHelper.isSpotifyEnabled() && fragment.isPlblMode())
					fragment.setSubtitleBadgeResId(fragment.musicService.getStreamingBadge());
				else
					fragment.setSubtitleBadgeResId(-1);
				// Seeking the host's lyrics controller to the service position lines up synced
				// lyrics with playback as soon as the binding arrives.
				fragment.getContainerActivity().getLyricsController().seekTo(fragment.musicService.position());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;
			// Handle service disconnection
			fragment.musicService = null;
		}
	}

	/**
	 * Gives an outside touch listener the first chance at touches on the no-connection panel;
	 * normal handling runs only when that listener returns false. The listener is held weakly, so
	 * its owner has to keep its own reference for it to keep receiving events.
	 */
	static class TouchLinearLayout extends LinearLayout {

		private WeakReference<View.OnTouchListener> listenerRef;

		public TouchLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setExternalOnTouchListener(View.OnTouchListener listener) {
			this.listenerRef = new WeakReference<View.OnTouchListener>(listener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final View.OnTouchListener listener = listenerRef == null ? null : listenerRef.get();
			if (listener != null && listener.onTouch(this, event))
				return true;
			return super.onTouchEvent(event);
		}
	}

	/**
	 * One object is registered with the stark view as its touch, long-click and action callback.
	 * Its methods start selection, toggle fullscreen, copy the view's selection into the fragment
	 * and close the action mode.
	 */
	static class StarkViewListener implements DismissListener, RetryListener, ActionCallback {

		final WeakReference<LyricsFragment> fragmentRef;

		StarkViewListener(LyricsFragment fragment) {
			this.fragmentRef = new WeakReference<LyricsFragment>(fragment);
		}

		@Override
		public void onRetry() {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;
			// Start selection on long click
			if (fragment.getContainerActivity().isFullscreen())
				return;
			// Selection does not start in fullscreen, while the player's bottom sheet is showing,
			// while the stark view is not visible, or while its mode is 1.
			if (fragment.isPlblMode() && ((PLBLFragment) ((PlblActivity) fragment.getActivity()).getFragment()).isBottomSheetShowing()) {
				// Skip while the bottom sheet is showing
			} else if (fragment.starkView.getVisibility() == View.VISIBLE && fragment.starkView.getMode() != 1)
				fragment.getContainerActivity().startSupportActionMode(fragment.actionModeCallback);
		}

		@Override
		public void onDismissed() {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;
			// Handle full-screen toggle
			try {
				fragment.getContainerActivity().toggleFullscreen();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel() {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;
			// Handle action mode state
			if (fragment.starkView != null && fragment.actionMode != null) {
				// Runs only while an action mode is active: the fragment's list is refilled from
				// the view's current selection, and the card-share item is enabled and tinted
				// black only when the joined text is non-empty and within the card limit,
				// otherwise tinted gray and disabled.
				if (fragment.selectedLines == null)
					fragment.selectedLines = new ArrayList<LyricsLine>();
				fragment.selectedLines.clear();
				fragment.selectedLines.addAll(fragment.starkView.getSelectedLines());
				final String selectedText = fragment.getSelectedText();
				final ActionMode actionMode = (ActionMode) fragment.actionMode;
				MenuItem item = actionMode.getMenu().findItem(R.id.lyrics_action_card_share);
				// Handle share lyrics card item
				if (item != null)
					if (!TextUtils.isEmpty(selectedText)) {
						item.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
						item.setEnabled(true);
					} else {
						final int disabledColor = ColorUtils.getColor(fragment.getContext(), R.color.gray_999999);
						item.getIcon().setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY);
						item.setEnabled(false);
					}
			}
		}

		@Override
		public void onDone() {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;
			// Close action mode
			fragment.clearActionMode();
		}
	}

	/**
	 * One second, 1000 ms, between setLoading(true) and the loader appearing.
	 */
	private static final long LOADER_DELAY_MS = TimeUnit.SECONDS.toMillis(1L);

	/**
	 * Created in onActivityCreated; saveFavoriteState sends the starred-column update through it.
	 */
	private TrackQueryCallbacks queryHandler;
	/**
	 * Holds the support ActionMode while selection is active and null otherwise; it is typed as
	 * Object and cast back where used.
	 */
	private Object actionMode;
	private ActionModeCallbackBase actionModeCallback;
	private ConnectionListener connectionListener;
	private LoaderHandler loaderHandler;

	// Stark view
	private StarkView starkView;
	/**
	 * Non-null between onCreateActionMode and onDestroyActionMode, or once onCancel has created
	 * it; getSelectedText and the copy action read it.
	 */
	private ArrayList<LyricsLine> selectedLines;
	/**
	 * Badge drawable id drawn after the subtitle text, or -1 for none; the service connection sets
	 * it.
	 */
	private int subtitleBadgeResId;
	/**
	 * Held weakly, so the caller owns the listener; it is applied again to the stark view and the
	 * no-connection panel whenever those views are found.
	 */
	private WeakReference<View.OnTouchListener> touchListenerRef;

	// NoConnection
	private TouchLinearLayout noConnectionView;
	private TextView noConnectionText1, noConnectionText2;
	/**
	 * Kept so a new no-connection fade can cancel the one still running.
	 */
	private ObjectAnimator fadeAnimator;

	// Cover
	private ThemeCoverImageView coverView;
	/**
	 * False while an overlay view is set; then the cover is neither shown nor loaded.
	 */
	private boolean showCover = true;

	// Chromecast layout && listener
	private ViewStub chromecastStub;
	private ViewGroup chromecastContainer;
	private TextView chromecastText;
	private ProgressBar chromecastLoader;
	/**
	 * Created with the fragment and reused for every add and remove of the cast status listener.
	 */
	private ChromecastListener chromecastListener = new ChromecastListener(this);

	// Main lyricsView
	private int bottomPadding = 0, topPadding = 0;
	/**
	 * The holder wraps the lyrics content, loader, empty state and no-connection panel; its
	 * visibility decides whether any of them can be seen.
	 */
	private ViewGroup lyricsHolder, lyricsContent;

	// Empty screen
	private ViewGroup emptyContainer;
	private AppCompatImageView emptyIcon;
	private TextView emptyText;

	// Call to action
	private CallToActionView ctaView;

	// Subtitle Loader
	private ProgressBar loader;

	// Toolbar title/subtitle
	private TextView toolbarTitle, toolbarSubtitle;

	// Fragment state
	boolean isResumed = false;
	protected boolean lyricsLoading;
	protected MXMCoreArtist artist;
	private ModelTrack track;
	public boolean trackCleared = false;
	/**
	 * Track id whose lyrics were last counted by the player's showed event; onStop resets it to -1
	 * so the event fires again after a restart.
	 */
	public long lastLyricsId;
	/**
	 * Holds the lyrics id of the last lyrics shown, -1 at first; showTrack compares it to reset
	 * stark view mode 3 when other lyrics arrive.
	 */
	private long lastPosition = -1L;
	private IMediaPlaybackService musicService;
	private MXMFingerprint fingerprint;
	/**
	 * Created with the fragment and handed to the host for binding in every onResume and release
	 * in every onStop.
	 */
	private ServiceConnectionHandler serviceConnection = new ServiceConnectionHandler(this);
	private PlaybackReceiver playbackReceiver = new PlaybackReceiver(this);
	/**
	 * Set when keeping the screen on was asked while the fragment was not user-visible, or on
	 * pause; restoreScroll applies it in onStart and clears it.
	 */
	private boolean pendingScroll = false;

	// Translate button
	private LinearLayout translateButton;
	private TextView translateLabel;

	// Lyrics display settings button
	private ImageView displayModeButton;

	// Save offline button
	private OfflineSaveView saveOfflineButton;

	// Favorite
	private ImageView favoriteIcon;

	// Overlay view; hides the cover when set
	private View overlayView;

	// Crowd editor button
	private View crowdButton;

	// Share lyrics button
	private ImageView shareButton;

	// Helper settings listener
	private SettingsListener settingsListener = new SettingsListener(this);

	// Container hooks: the player sets ChildFragmentCallbacks, the other hosts lifecycle callbacks
	private ChildFragmentCallbacks childCallbacks;
	private FragmentLifecycleCallbacks lifecycleCallbacks;
	private QuestionsListener questionsListener;
	/**
	 * Weak reference to the player's cover pager, or null when none was set.
	 */
	private WeakReference<SwipeableViewPager> coverPagerRef;

	/**
	 * Starts from an empty ModelTrack through clearTrackState, so track is non-null from
	 * construction; the steps there that check getActivity() are skipped because no activity is
	 * attached yet.
	 */
	public LyricsFragment() {
		this.clearTrackState();
	}

	@Override
	public MxmBaseActivity getHostActivity() {
		return getContainerActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Clears tracking-pixel state and creates the loader handler before any view exists, since
		// setLoading and the show methods use it; the theme listener added here is removed in
		// onDestroy.
		super.onCreate(savedInstanceState);
		// Delayed metrics
		TrackingPixelManager.getInstance(getActivity()).clearState();
		// MXMFragment options
		setAnimationEnabled(true);
		// Loader handler
		this.loaderHandler = new LoaderHandler(this);
		LyricsThemeManager.getInstance().addListener(settingsListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view comes from MXMFragment's builder; its parts are looked up afterwards in
		// ensureContentView.
		return new MXMFragment.Builder()
			.withLayout(R.layout.fragment_lyric)
			.build(getActivity(), container);
	}

	@Override
	public void ensureContentView() {
		// Looks up each view and wires its listeners once the base class has built the content
		// view; most methods below assume these fields are set.
		super.ensureContentView();
		// Find cover image
		coverView = (ThemeCoverImageView) getContentView().findViewById(R.id.fragment_lyrics_cover);
		coverView.setDarkFilterEnable(true);
		if (coverView != null)
			coverView.setVisibility(showCover ? View.VISIBLE : View.GONE);
		// The top padding is reset to 0; setBottomPadding and showTrack apply both paddings to the
		// lyrics holder.
		topPadding = 0;
		// Find empty views
		findEmptyViews();
		// Find no-connection components
		initNoConnectionView();
		// Find chromecast stub
		chromecastStub = (ViewStub) getContentView().findViewById(R.id.fragment_lyrics_chromecast_stub);
		// Find lyrics holder
		lyricsHolder = (ViewGroup) getContentView().findViewById(R.id.fragment_lyric_holder_root);
		lyricsContent = (ViewGroup) lyricsHolder.findViewById(R.id.fragment_lyric_content);
		// Find stark view
		starkView = (StarkView) lyricsHolder.findViewById(R.id.fragment_lyric_starkView);
		// The theme is applied as soon as the stark view is found, and SettingsListener applies it
		// again on each theme or text-size change.
		applyStarkViewStyle();
		// A touch listener set before this view existed is applied now.
		if (touchListenerRef != null)
			starkView.setStarkViewListOnTouchListener(touchListenerRef.get());
		// Find loader
		loader = (ProgressBar) lyricsHolder.findViewById(R.id.fragment_lyrics_loader);
		// Hide parent views
		showLyricsView();
		// showLyricsView makes the content visible and drops the loader, but the list stays
		// invisible until showTrack has content for it.
		starkView.setVisibility(View.INVISIBLE);
		// Set action mode callback
		StarkViewListener selectionListener = new StarkViewListener(this);
		starkView.setStarkTouchListener(selectionListener);
		// The selection callback shares the stark view's selection manager, so the action mode and
		// the view work on the same selection.
		this.actionModeCallback = new SelectionActionModeCallback(starkView.getSelectionManager(), this);
		this.starkView.setStarkViewListOnLongClickListener(selectionListener);
		this.starkView.setActionModeCallback(selectionListener);

		// Outside the player the list header is half the base height, so a 200 px header becomes
		// 100 px.
		if (!isPlblMode()) {
			// Halve the list header outside the player
			final int headerSize = starkView.getBaseHeaderHeight();
			starkView.setListHeaderSize(headerSize / 2);
		}
		// Find call to action
		ViewGroup ctaRoot = (ViewGroup) getContentView().findViewById(R.id.fragment_lyrics_cta);
		// Layouts without a CTA root leave ctaView null, and every CTA method checks for that.
		if (ctaRoot != null)
			ctaView = new CallToActionView(this, ctaRoot);
		else
			ctaView = null;
		// Find toolbar components
		toolbarTitle = (TextView) getContentView().findViewById(R.id.toolbar_title);
		toolbarSubtitle = (TextView) getContentView().findViewById(R.id.toolbar_subtitle);
		// Override action bar elements
		if (toolbarTitle == null) {
			// When the layout has no toolbar texts, a custom view is inflated into the host's
			// action bar, whose background is made transparent and whose default title is turned
			// off, so setTitle and setSubtitle still have views to write to.
			View customView = getLayoutInflater(null).inflate(R.layout.toolbar_custom_view, null);
			toolbarTitle = (TextView) customView.findViewById(R.id.toolbar_title);
			toolbarSubtitle = (TextView) customView.findViewById(R.id.toolbar_subtitle);
			ActionBarCompat actionBar = getContainerActivity().getSupportActionBar();
			getContainerActivity().setActionBarBackgroundAlpha(0);
			if (actionBar != null) {
				actionBar.setCustomView(customView, new ActionBarCompat.ActionBarCompatLayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setDisplayShowTitleEnabled(false);
			}
		}
		// Handle translation button
		final ClickHandler clickHandler = new ClickHandler(this);
		// The translate, offline and display-mode buttons share the one ClickHandler created
		// above, which tells them apart by view id.
		translateButton = (LinearLayout) getContentView().findViewById(R.id.fragment_lyrics_translate);
		if (translateButton != null) {
			translateLabel = (TextView) getContentView().findViewById(R.id.fragment_lyrics_translate_label);
			translateLabel.setText(R.string.languages);
			translateButton.setOnClickListener(clickHandler);
			// View.setForeground is available on every view only from API 23, so the ripple is
			// added only there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				translateButton.setForeground(ViewUtils.createRippleDrawable(ColorUtils.getColor(getContext(), R.color.white_40a)));
			// Translation starts disabled; updateFragmentView turns it on once the track can show
			// translations.
			setTranslateEnabled(false);
		}
		// Handle offline save button
		saveOfflineButton = (OfflineSaveView) getContentView().findViewById(R.id.fragment_lyrics_save_offline);
		if (saveOfflineButton != null) {
			saveOfflineButton.setOnClickListener(clickHandler);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				saveOfflineButton.setForeground(ViewUtils.createRippleDrawable(ColorUtils.getColor(getContext(), R.color.white_40a)));
			// The offline button is bound to the current track now and bound again in showTrack.
			saveOfflineButton.bindTrack(track);
		}
		// Handle display mode button
		displayModeButton = (ImageView) getContentView().findViewById(R.id.fragment_lyrics_display_mode);
		if (displayModeButton != null) {
			displayModeButton.setOnClickListener(clickHandler);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				displayModeButton.setForeground(ViewUtils.createRippleDrawable(ColorUtils.getColor(getContext(), R.color.white_40a)));
		}
		// Handle crowd editor button
		crowdButton = getContainerActivity().getContentRootView().findViewById(R.id.lyrics_crowd_button);
		if (crowdButton != null)
			crowdButton.setOnClickListener(clickHandler);
		updateCrowdButton();
		// Handle share button
		shareButton = (ImageView) getContainerActivity().getContentRootView().findViewById(R.id.lyrics_share_button);
		if (shareButton != null)
			shareButton.setOnClickListener(clickHandler);
		updateShareButton();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Checkings for dark mode
		DarkModeManager.addListener(connectionListener = new ConnectionListener(this), true);
		// The container learns that the lyrics view exists
		if (childCallbacks != null)
			childCallbacks.onFragmentViewCreated(this, view);
		// The player reports through ChildFragmentCallbacks and other hosts through
		// FragmentLifecycleCallbacks; when both are set, both are called.
		if (lifecycleCallbacks != null)
			lifecycleCallbacks.onCreateViewFragment(this);
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		// In a lyrics pane host the timer is put into the buffering state; showTrack resets it,
		// sets a position and starts it once synced lyrics arrive.
		if (getActivity() instanceof LyricsPaneActivity) {
			final PlaybackTimer tracker = ((LyricsPaneActivity) getContainerActivity()).getLyricsTracker();
			if (tracker != null)
				tracker.setBuffering(true);
		}
		// Created here because saveFavoriteState sends its database update through it.
		this.queryHandler = new TrackQueryCallbacks(getActivity().getContentResolver(), null);
		// A fingerprint passed with the launching intent provides the title, artist and album, and
		// later the estimated song position.
		this.fingerprint = (MXMFingerprint) getActivity().getIntent().getParcelableExtra("MXMFingerprintParamObject");
		super.onActivityCreated(bundle);
		// The title comes from the fingerprint first; a track set before the activity was created
		// is shown now.
		if (fingerprint != null)
			updateTitleAndArtist(fingerprint.getTrackName(), fingerprint.getArtistName());
		if (this.track != null)
			this.showTrack(track);
	}

	@Override
	public void onResume() {
		// Binding and broadcast receiver are set up on every resume and released in onStop.
		if (getActivity() != null)
			((MxmActivity) getActivity()).registerServiceConnection(serviceConnection);
		if (getActivity() != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(MediaPlaybackService.ACTION_METADATA_CHANGED);
			filter.addAction(MediaPlaybackService.ACTION_PLAYSTATE_CHANGED);
			getActivity().registerReceiver(playbackReceiver, filter);
		}
		// The stark view listens to the host's lyrics controller while the fragment is resumed.
		this.getHostActivityOf(MxmActivity.class).getLyricsController().addListener(starkView, false);
		super.onResume();
		this.isResumed = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cover is refreshed on every start.
		this.updateCover();
		// In landscape a view event is sent and the stark view hides its plain background;
		// portrait restores it. Failures are only logged.
		if (ViewUtils.isLandscape(getActivity())) {
			AnalyticsHelper.sendEvent("view.landscape.view.showed");
			try {
				starkView.setHideBackgroundWhenPlain(true);
			} catch (Exception e) {
				AppLogger.infoWithThrowable(getTAG(), "problem removing background from starkview", e);
			}
		} else {
			try {
				starkView.setHideBackgroundWhenPlain(false);
			} catch (Exception e) {
				AppLogger.infoWithThrowable(getTAG(), "problem restoring background on starkview", e);
			}
		}
		// A screen-on request left pending while paused or hidden is applied now.
		restoreScroll();
		// Cast state is synced and the cast listener added only in player mode, matching the
		// removal in onPause.
		if (isPlblMode()) {
			updateChromecastState(false);
			updateChromecastLoader();
			ChromecastManager.getInstance().addStatusListener(chromecastListener);
		}
		// Re-activate timers
		TrackingPixelManager.getInstance(getActivity()).resumeDelayedPixel();
	}

	@Override
	public void onPause() {
		// pauseScroll marks the scroll pending and schedules the screen-off, so restoreScroll in
		// onStart can pick it up again.
		pauseScroll();
		// Here the stark view leaves the controller only for LyricsContainerActivity hosts; onStop
		// removes it for every host.
		if (getActivity() instanceof LyricsContainerActivity)
			getHostActivityOf(MxmActivity.class).getLyricsController().removeListener(starkView);
		try {
			if (isPlblMode())
				ChromecastManager.getInstance().removeStatusListener(chromecastListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
		// Stop timers
		TrackingPixelManager.getInstance(getActivity()).pauseDelayedPixel();
	}

	@Override
	public void onStop() {
		// Resetting lastLyricsId lets the player's showed event fire again for the same track
		// after a restart.
		lastLyricsId = -1L;
		if (getActivity() != null)
			((MxmActivity) getActivity()).unregisterServiceConnection(serviceConnection);
		if (getActivity() != null)
			getActivity().unregisterReceiver(playbackReceiver);
		try {
			getHostActivityOf(MxmActivity.class).getLyricsController().removeListener(starkView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
		this.isResumed = false;
	}

	@Override
	public void onDetach() {
		DarkModeManager.removeListener(connectionListener);
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		// Manually clear cover view
		if (coverView != null) {
			// Only the field is cleared; the cover methods check it for null, and
			// ensureContentView finds the view again for a new content view.
			coverView = null;
		}
		if (childCallbacks != null)
			childCallbacks.onFragmentDestroyed(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Releases the theme listener and pixel state set up in onCreate, and asks
		// updateTitleAndArtist to clear the title, which it does only while a content view exists.
		LyricsThemeManager.getInstance().removeListener(settingsListener);
		// Delayed metrics
		TrackingPixelManager.getInstance(getActivity()).clearState();
		// Clear activity title
		updateTitleAndArtist((String) null, (String) null);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Dispatches results by request code: 206 resumes an action interrupted by login, 401
		// applies edited metadata, and 501, 502, 503, 198 and 577 reload the host fragment after
		// crowd or translation screens succeed.
		super.onActivityResult(requestCode, responseCode, data);
		AppLogger.info(getTAG(), "LyricsFragment onActivityResult requestCode -> " + requestCode);
		// Handle login result
		if (requestCode == 206 && responseCode == Activity.RESULT_OK)
			switch (data.getIntExtra("com.landalor.android.ui.phone.MXMLoginActivity.EXTRA_ACTION", -1)) {
				// The action values match the code this class passes to LoginActivity.startLogin:
				// 3 from onFavoriteClicked, 4 from openFeedback, 5 from openSync, 7 from
				// editLyrics. Case 3 flips the star without the big icon animation.
				case 3:
					setFavorite(!track.initFields().isStarred(), false);
					break;
				case 4:
					// Feedback resumes only when the host is the player.
					if (getActivity() instanceof PlblActivity)
						SupportReportHelper.openTrackActivity(getActivity(), track, true, CrowdMenuSource.Origin.CROWD_MENU);
					break;
				case 5: {
					// openSync stored the entry source as an enum ordinal in the login extras; it
					// is mapped back here, and a missing value, -1, becomes a null source.
					final int entrySource = data.getIntExtra("SyncActivity.EXTRA_SOURCE", -1);
					openSync(entrySource >= 0 ? CrowdMenuHelper.SyncEntrySource.values()[entrySource] : null);
					break;
				}
				case 6:
					addLyrics(CrowdLyricsActivity.LyricsEventType.CTA);
					break;
				case 7:
					editLyrics(CrowdLyricsActivity.LyricsEventType.CROWD_MENU);
					break;
				case 13:
					CrowdMenuHelper.openTranslationEditor(getHostActivityOf(MxmActivity.class), track, CrowdMenuHelper.TranslationEntrySource.CROWD_MENU, CrowdMenuHelper.ViewPlacement.PLAYER);
					break;
				default:
					// Any other action, including -1 when the extra is missing, falls back to the
					// empty state.
					this.onEmptyState();
					break;
			}
		// Update if edit op complete
		else if (requestCode == 401 && responseCode == Activity.RESULT_OK) {
			// After a metadata edit the track state is cleared, and when the edited entry is the
			// one playing, the cover reloads from its track and album ids.
			TrackEntry entry = (TrackEntry) data.getParcelableExtra(FixMetadataActivity.EXTRA_NEW_METADATA);
			this.updateFromTrackEntry(entry);
			try {
				if (entry.getTrackId() == musicService.getCurrentAudioId() && showCover && coverView != null)
					this.coverView.loadCover(entry.getTrackId(), entry.getAlbumId());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		else if (requestCode == 501) {
			// A cancelled result is ignored; otherwise whichever of PLBLFragment or XLBLFragment
			// hosts this fragment reloads.
			if (responseCode != Activity.RESULT_OK)
				return;
			// Retrieve fragment
			final Fragment fragment = getContainerActivity().getFragment();
			if (fragment == null)
				return;

			if (fragment instanceof PLBLFragment)
				((PLBLFragment) fragment).retryLoad();
			else if (fragment instanceof XLBLFragment)
				((XLBLFragment) fragment).retryLoad();
		}
		else if (requestCode == 502) {
			// Result code 504 carries crowd lyrics: they replace the track's lyrics, the host
			// fragment's track field points at the same object, the track is shown again, and sync
			// opens with the EDIT_LYRICS source.
			if (responseCode == 504) {
				MXMCoreLyrics crowdLyrics = (MXMCoreLyrics) data.getParcelableExtra("EXTRA_CROWD_LYRICS_MXMCROWDLYRICS");
				if (crowdLyrics != null && track != null)
					track.setLyrics(crowdLyrics);
				// Retrieve fragment
				final Fragment fragment = getContainerActivity().getFragment();
				if (isPlblMode()) {
					if (fragment != null && fragment instanceof PLBLFragment)
						((PLBLFragment) fragment).currentTrack = track;
				} else if (isCtaActivity() && fragment instanceof XLBLFragment)
					((XLBLFragment) fragment).track = track;
				showTrack(track);
				openSync(CrowdMenuHelper.SyncEntrySource.EDIT_LYRICS);
			} else if (responseCode == Activity.RESULT_OK) {
				// Retrieve fragment
				final Fragment fragment = getContainerActivity().getFragment();
				if (fragment == null)
					return;

				if (fragment instanceof PLBLFragment)
					((PLBLFragment) fragment).retryLoad();
				else if (fragment instanceof XLBLFragment)
					((XLBLFragment) fragment).retryLoad();
			}
		}
		// Crowd lyrics vote
		else if (requestCode == 503) {
			// After a successful vote the vote bar is hidden before the host reloads.
			if (responseCode != Activity.RESULT_OK)
				return;
			hideCallToAction(CtaType.VOTE);
			// Retrieve fragment
			final Fragment fragment = getContainerActivity().getFragment();
			if (fragment == null)
				return;
			if (fragment instanceof PLBLFragment) {
				((PLBLFragment) fragment).retryLoad();
			} else if (fragment instanceof XLBLFragment)
				((XLBLFragment) fragment).retryLoad();
		} else if (requestCode == 198 && responseCode == Activity.RESULT_OK) {
			// Result 198 always reloads the host fragment through retryLoad.
			final LyricsContainerFragment fragment = (LyricsContainerFragment) getContainerActivity().getFragment();
			if (fragment instanceof XLBLFragment)
				((XLBLFragment) fragment).retryLoad();
			else
				fragment.retryLoad();
		} else if (requestCode == 577 && data != null
				&& data.getBooleanExtra("TranslationEditActivity.EXTRA_RESULT_INVALIDATE", false)) {
			// Retrieve fragment
			final Fragment fr = getContainerActivity().getFragment();
			// Result 577 reloads only when the translation editor marks its result as
			// invalidating.
			if (fr == null)
				return;
			if (fr instanceof PLBLFragment)
				((PLBLFragment) fr).retryLoad();
			else if (fr instanceof XLBLFragment)
				((XLBLFragment) fr).retryLoad();
		}
	}

	@Override
	public boolean onBackPressed() {
		// On a phone held in forced landscape, back first releases the orientation lock and
		// consumes the event; otherwise the base handling runs.
		if (!MxmApplication.isTablet(getActivity()) && getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			return true;
		}
		return super.onBackPressed();
	}

	/**
	 * Drops the track and schedules the delayed loader; the lyrics content, empty view and any CTA
	 * bar are hidden at once.
	 */
	public void resetLyrics() {
		clearTrackState();
		this.setLoading(true);
	}

	private void updateFromTrackEntry(TrackEntry entry) {
		// The track state is cleared before the view check, so a metadata broadcast empties the
		// track even when no content view exists.
		clearTrackState();
		if (!hasContentView())
			return;
		try {
			// Title and cover change only when the entry id is positive and equals the service's
			// getCurrentAudioId.
			if (musicService != null && entry != null && ValueUtils.isPositive(entry.getTrackId()) && entry.getTrackId() == musicService.getCurrentAudioId()) {
				this.updateTitleAndArtist(entry.getTitle(), entry.getArtist());
				if (showCover && coverView != null)
					this.coverView.loadCover(musicService.getCurrentAudioId(), musicService.getAlbumId());
			}
		} catch (RemoteException e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
	}

	/**
	 * Runs through ConnectionListener on each dark-mode change. Toolbar texts are white in dark
	 * mode and also in landscape, black only in light portrait, and the CTA bar is re-colored as
	 * well.
	 */
	private void applyTheme(boolean darkTheme) {
		if (shareButton != null) {
			shareButton.setImageResource(R.drawable.ic_bs_share);
			shareButton.setColorFilter(darkTheme ? Color.WHITE : Color.BLACK);
		}
		if (crowdButton instanceof ImageView)
			((ImageView) crowdButton).setImageResource(R.drawable.bs_attribution_edit);
		// Handle text color
		int textColor = darkTheme || ViewUtils.isLandscape(getContext()) ? Color.WHITE : Color.BLACK;
		if (toolbarTitle != null)
			toolbarTitle.setTextColor(textColor);
		if (toolbarSubtitle != null)
			toolbarSubtitle.setTextColor(textColor);
		if (ctaView != null)
			ctaView.applyTheme(darkTheme);
	}

	/**
	 * Every host is cast to LyricsContainerActivity here, so a host of another type makes the cast
	 * throw ClassCastException.
	 */
	public LyricsContainerActivity getContainerActivity() {
		return (LyricsContainerActivity) super.getHostActivity();
	}

	/**
	 * Puts the fragment back to having no track: track becomes a new empty ModelTrack rather than
	 * null, titles are cleared, the screen-on request ends, the controller is reset, any CTA bar
	 * is hidden without animation and the crowd and share buttons are refreshed.
	 */
	private void clearTrackState() {
		track = new ModelTrack();
		artist = null;
		fingerprint = null;
		lyricsLoading = false;
		trackCleared = false;
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();
		stopScroll();
		setTitle("");
		setSubtitle("");
		if (getHostActivityOf(MxmActivity.class) != null)
			getHostActivityOf(MxmActivity.class).getLyricsController().reset();
		if (ctaView != null)
			ctaView.setVisible(false, false);
		updateCrowdButton();
		updateShareButton();
	}

	/**
	 * Decides whether a track can be shown. Track status is checked first and any failure ends
	 * there; lyrics checks follow, most only when track.hasLyrics() is true. Most false returns
	 * have already put up an error or empty view, but a default track status and a lyrics
	 * maintenance status return false with no view change.
	 */
	@Override
	public boolean accepts(Object o) {
		if (getActivity() == null || o == null)
			return false;
		// Retrieve data to publish
		final ModelTrack track = (ModelTrack) o;
		// A null track object or a default status code rejects the track without touching any
		// view.
		if (track.initFields() == null || (track.initFields().getStatusCode() != null && track.initFields().getStatusCode().isDefault()))
			return false;
		// Handle track errors
		if (!track.initFields().getStatusCode().isSuccess()) {
			AppLogger.info(getTAG(), "validateContent TRACK STATUS -> " + track.initFields().getStatusCode());
			// Being offline is checked before the specific status codes, so any track failure
			// while offline shows the no-connection error.
			if (!NetworkUtils.isNetworkConnected(getActivity()) && !track.initFields().getStatusCode().isSuccess()) {
				this.showNoConnectionError();
			} else if (track.initFields().getStatusCode().isServiceGeneric()) {
				this.showServiceGenericError();
			} else if (track.initFields().getStatusCode().isServiceNotAvailable()) {
				this.showNoConnection(ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_service_notavailable), true);
			} else if (track.initFields().getStatusCode().isServiceNotAvailableWithoutRetry()) {
				this.showServiceUnavailableError(false);
			} else if (track.initFields().getStatusCode().isApiTimeout()) {
				this.showApiTimeoutError();
			} else if (StatusCode.isApiNotAvailable(track.initFields().getStatusCode().getCode())) {
				this.showApiGenericError();
			} else if (track.initFields().getStatusCode().isServiceTimeout()) {
				this.showServiceTimeoutError();
			} else if (track.initFields().getStatusCode().isConnectionSsl()) {
				this.showSslError();
			} else if (track.initFields().getStatusCode().isMaintenance()) {
				this.showMaintenanceError();
			} else if (track.initFields().getStatusCode().isAuthFailed()) {
				this.onEmptyState();
			} else {
				if (track.initFields().getStatusCode().isDefault())
					return false;
				this.onEmptyState();
			}
			return false;
		}
		// Handle lyrics errors
		AppLogger.info(getTAG(), "validateContent LYRICS STATUS -> " + track.getLyricsStatusCode());
		// Offline with a non-success lyrics status also shows no connection, even when the track
		// has no lyrics.
		if (!NetworkUtils.isNetworkConnected(getActivity()) && !StatusCode.isSuccess(track.getLyricsStatusCode())) {
			this.showNoConnectionError();
			return false;
		} else if (track.hasLyrics() && StatusCode.isServiceGeneric(track.getLyricsStatusCode())) {
			this.showServiceGenericError();
			return false;
		} else if (track.hasLyrics() && StatusCode.isServiceNotAvailable(track.getLyricsStatusCode())) {
			this.showNoConnection(ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_service_notavailable), true);
			return false;
		} else if (track.hasLyrics() && StatusCode.isServiceNotAvailableWithoutRetry(track.getLyricsStatusCode())) {
			this.showServiceUnavailableError(false);
			return false;
		} else if (track.hasLyrics() && StatusCode.isApiTimeout(track.getLyricsStatusCode())) {
			this.showApiGenericError();
			return false;
		} else if (track.hasLyrics() && StatusCode.isApiNotAvailable(track.getLyricsStatusCode())) {
			this.showServiceTimeoutError();
			return false;
		} else if (track.hasLyrics() && StatusCode.isServiceTimeout(track.getLyricsStatusCode())) {
			this.showSslError();
			return false;
		} else if (track.hasLyrics() && StatusCode.isMaintenance(track.getLyricsStatusCode())) {
			return false;
		} else if (track.hasLyrics() && !StatusCode.isSuccess(track.getLyricsStatusCode())
				&& (track.getCrowdLyrics() == null || !track.getCrowdLyrics().getStatus().isSuccess())) {
			// Reached only when crowd lyrics are missing or failed; with successful crowd lyrics
			// the failing lyrics status is let through and the track is accepted.
			this.onEmptyState();
			return false;
		}
		// Success, or a failing lyrics status on a track without lyrics while online, accepts the
		// track.
		return true;
	}

	@Override
	public void showContent() {
		AppLogger.info(getTAG(), "view.lyricsHolder: showContent");
		// The holder must be visible and the error panel hidden before the base class shows its
		// content.
		lyricsHolder.setVisibility(View.VISIBLE);
		this.hideNoConnection();
		// Parent call
		super.showContent();
	}

	@Override
	public void showLoader() {
		AppLogger.info(getTAG(), "view.lyricsHolder: showLoader");
		lyricsHolder.setVisibility(View.VISIBLE);
		this.hideNoConnection();
		// Runs when the one-second delay elapses; setLoading(false) shows the progress bar and
		// hides the content, empty view and CTA bar.
		this.setLoading(false);
		// Parent call
		super.showLoader();
	}

	@Override
	public void showGeneralError(String error) {
		// General errors use the no-connection panel without the support line.
		this.showNoConnection(error, false);
	}

	public void setBottomPadding(int newPadding) {
		// The value is kept so showTrack can apply it again to the holder; the top edge uses
		// topPadding.
		bottomPadding = newPadding;
		if (lyricsHolder != null)
			lyricsHolder.setPadding(0, topPadding, 0, bottomPadding);
	}

	public void setSubtitleBadgeResId(int badgeResId) {
		subtitleBadgeResId = badgeResId;
	}

	public void showCallToAction(CtaType type) {
		if (ctaView == null)
			return;
		// active is true only when the host is the player and its PLBLFragment holds a bottom
		// sheet object.
		boolean active = false;
		try {
			active = isPlblMode() && ((PLBLFragment) ((PlblActivity) getActivity()).getFragment()).bottomSheet != null;
		} catch (Exception e) {
			// Treated as no bottom sheet
		}
		// While casting, while the player's bottom sheet exists, or in fullscreen, every bar is
		// hidden instead of showing the requested one.
		if (isCastingActive() || active || getContainerActivity().isFullscreen())
			hideCallToAction(null);
		else {
			ctaView.setType(type);
			ctaView.setVisible(true, true);
		}
	}

	public void hideCallToAction(CtaType type) {
		if (getActivity() != null && ctaView != null) {
			// A null type hides whatever bar is up; a typed call hides only a bar of that type, so
			// hideCallToAction(VOTE) leaves a SYNC bar in place.
			if (type == null || ctaView.getType() == type) {
				ctaView.setVisible(false, true);
			}
		}
	}

	public boolean isCallToActionVisible() {
		return ctaView != null && ctaView.isVisible();
	}

	/**
	 * Shows the large heart over the host root in two chained animations: a 170 ms decelerated pop
	 * from 70% scale and alpha 0 to full size, then, from the end listener, a 220 ms accelerated
	 * fade and shrink to 35% after 150 ms, after which the view is removed.
	 */
	private void animateFavoriteIcon(final boolean show) {
		try {
			// The ImageView is created once and reused; it is added to the root, centered and
			// sized by a dimension resource, only while it has no parent.
			if (favoriteIcon == null) {
				favoriteIcon = new ImageView(getContext());
				favoriteIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				favoriteIcon.setImageResource(R.drawable.favorite_big);
			}
			if (favoriteIcon.getParent() == null) {
				// Add image
				final int size = getResources().getDimensionPixelSize(
					R.dimen.fragment_lyrics_favorite_layer_icon_size);
				getContainerActivity().getRoot().addView(favoriteIcon, new FrameLayout.LayoutParams(size, size,
					Gravity.CENTER));
			}
			if (show) {
				favoriteIcon.setVisibility(View.VISIBLE);
				favoriteIcon.setAlpha(0);
				favoriteIcon.setScaleX(0.7f);
				favoriteIcon.setScaleY(0.7f);
			}
			ViewPropertyAnimator animator = favoriteIcon.animate();
			animator.alpha(show ? 1 : 0);
			animator.scaleX(show ? 1 : 0.35f);
			animator.scaleY(show ? 1 : 0.35f);
			animator.setDuration(show ? 170 : 220);
			animator.setStartDelay(show ? 0 : 150);
			if (show)
				animator.setInterpolator(new DecelerateInterpolator(2));
			else
				animator.setInterpolator(new AccelerateInterpolator(1.4f));
			animator.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (show)
						animateFavoriteIcon(false);
					else {
						if (favoriteIcon != null && getContainerActivity() != null && getContainerActivity().getRoot() != null)
							getContainerActivity().getRoot().removeView(favoriteIcon);
					}
				}

				// A cancelled animation removes the icon at once instead of chaining the hide
				// step.
				@Override
				public void onAnimationCancel(Animator animation) {
					if (favoriteIcon != null && getContainerActivity() != null && getContainerActivity().getRoot() != null)
						getContainerActivity().getRoot().removeView(favoriteIcon);
				}
			});
			animator.start();
		} catch (Exception e) {
			// On any failure the icon is hidden and detached from the root, then the error is
			// logged.
			if (favoriteIcon != null) {
				favoriteIcon.setVisibility(View.GONE);
				if (getContainerActivity() != null && getContainerActivity().getRoot() != null)
					getContainerActivity().getRoot().removeView(favoriteIcon);
			}
			AppLogger.warnWithThrowable(getTAG(), "Error while animating 'big' favorite!", e);
		}
	}

	public void onFavoriteClicked() {
		// Setting 9 of the preference store holds the local favorite count that saveFavoriteState
		// raises and lowers.
		final int favoriteCount = (Integer) MxmApplication.getPreferenceStore().getSetting(9);
		// Users without an account are sent to login with action 3 once their count has reached
		// mxm_fav_limit_force_login; with a limit of 5 and five favorites stored, the next tap
		// opens login.
		if (!UserAccountManager.hasSelectedAccount(getActivity()) && favoriteCount >= ((Integer) ConfigManager.getValue("mxm_fav_limit_force_login")).intValue()) {
			// Ask to create an account
			LoginActivity.startLogin(getContainerActivity(), null, LoginActivity.DialogType.LOG_IN, 3, "add_favorite");
		}
		// Check track is valid
		else if (track != null && track.initFields() != null && track.initFields().isValid())
			setFavorite(!track.initFields().isStarred(), true);
		else if (getActivity() != null)
			Toast.makeText(getActivity(), R.string.error_fav_no_track, Toast.LENGTH_LONG).show();
	}

	/**
	 * Animation applies only when adding; removing with animate set just hides and detaches a big
	 * icon still on screen. The stored state is updated in both cases.
	 */
	public void setFavorite(boolean value, boolean animate) {
		if (animate) {
			if (value)
				animateFavoriteIcon(true);
			else if (favoriteIcon != null) {
				favoriteIcon.setVisibility(View.GONE);
				getContainerActivity().getRoot().removeView(favoriteIcon);
			}
		}
		saveFavoriteState(value);
	}

	/**
	 * Writes only when the value differs from the track's starred flag, so repeated calls with the
	 * same value do nothing.
	 */
	private void saveFavoriteState(boolean value) {
		// Retrieve the data
		if (track == null)
			return;
		final MXMCoreTrack modelTrack = track.initFields();
		if (modelTrack != null && modelTrack.isStarred() != value) {
			// The local counter moves by one in the matching direction and is saved immediately.
			int favoriteCount = (Integer) MxmApplication.getPreferenceStore().getSetting(9);
			if (value)
				favoriteCount++;
			else
				favoriteCount--;
			MxmApplication.getPreferenceStore().setValue(9, Integer.valueOf(favoriteCount), true);
			MxmApplication.getPreferenceStore().save();
			// Update SQL
			ContentValues values = new ContentValues();
			// Starring stores the current time in milliseconds, unstarring a timestamp of 0.
			long now = 0L;
			if (value)
				now = System.currentTimeMillis();
			values.put("track_starred", Integer.valueOf(value ? 1 : 0));
			values.put("track_starred_timestamp", Long.valueOf(now));
			// Remote favorites change only for signed-in users, while the analytics events are
			// sent either way.
			if (UserAccountManager.hasSelectedAccount(getActivity())) {
				// Update remote
				if (value) {
					FacebookLikeUtils.logFavoriteHitLyricsAction(getActivity(), 500);
					CrowdProfileHelper.addFavourite(getActivity(), track.initFields().getTrackId());
				} else
					CrowdProfileHelper.removeFavourite(getActivity(), track.initFields().getTrackId());
			}
			if (value) {
				if (getActivity() != null)
					AnalyticsHelper.sendEvent("view.lyrics.favorite.add");
			} else {
				if (getActivity() != null)
					AnalyticsHelper.sendEvent("view.lyrics.favorite.remove");
			}
			// The in-memory track is updated before the asynchronous database update, which has
			// token 1 and targets the tracks URI built from the track id.
			modelTrack.setStarred(value, now);
			queryHandler.startUpdate(1, modelTrack, MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(modelTrack.getTrackId())), values, null, null);
		}
	}

	/**
	 * Returns -1 while the empty or no-connection view is up, otherwise the stark view's current
	 * mode.
	 */
	public int getStarkScrollIndex() {
		if (isEmptyVisible())
			return -1;
		if (isNoConnectionVisible())
			return -1;
		return getStarkView().getMode();
	}

	/**
	 * An empty artist or the literal <unknown> becomes the localized unknown-artist name; nothing
	 * changes without a content view.
	 */
	public void updateTitleAndArtist(String trackName, String artistName) {
		if (!hasContentView())
			return;
		// Handle artist name
		if (TextUtils.isEmpty(artistName) || "<unknown>".equals(artistName))
			artistName = getActivity().getString(R.string.unknown_artist_name);
		setTitle(trackName);
		setSubtitle(artistName);
	}

	public void updateFragmentView(final ModelTrack modelTrack) {
		if (modelTrack == null)
			return;
		try {
			// In the player the toolbar title shows the artist and the subtitle the album;
			// elsewhere the title is the track and the subtitle the artist.
			final String trackName = isPlblMode() ? modelTrack.initFields().getArtistName() : modelTrack.initFields().getTrackName();
			final String artistName = isPlblMode() ? modelTrack.initFields().getAlbumName() : modelTrack.initFields().getArtistName();
			if (modelTrack.initFields() != null)
				this.updateTitleAndArtist(trackName, artistName);
			// Fields are copied into the existing track object rather than replacing it, so other
			// holders of that reference, such as a host fragment's track field, see the new data.
			track.setTrack(modelTrack.initFields());
			track.setLyrics(modelTrack.getLyrics());
			track.setCrowdLyrics(modelTrack.getCrowdLyrics());
			track.setSnippet(modelTrack.getSnippet());
			track.setTranslation(modelTrack.getTranslation());
			track.setArtist(modelTrack.getArtist());
			artist = modelTrack.getArtist();
			// The CTA state is cleared only after the new fields are copied in, so its dismissal
			// key is computed for the new track.
			if (ctaView != null)
				ctaView.clearState();
			AppLogger.info(getTAG(), "updateFragmentView updateImage");
			this.updateCover();
			this.showTrack(track);
			setTranslateEnabled(!isCastingActive() && TranslationsHelper.canShowTranslations(track.initFields(), track.getLyrics()));
			ContributeDialogFragment.updateTrack(getContainerActivity().getSupportFragmentManager(), track);
			// A selection made on the previous lyrics is closed.
			clearActionMode();

		} catch (NullPointerException e) {
			// A NullPointerException anywhere above ends in the empty state; other exceptions are
			// only logged.
			AppLogger.errorWithThrowable(getTAG(), "NullPointerException " + e.getMessage(), e);
			this.onEmptyState();
		} catch (Exception e) {
			AppLogger.warnWithThrowable(getTAG(), e.getMessage(), e);
		}
	}

	/**
	 * The title uses the medium font and never carries a badge.
	 */
	public void setTitle(String title) {
		if (toolbarTitle != null) {
			// Prepare title
			CharSequence content = ToolbarUtils.createBadgedText(
				getContainerActivity(), title, -1, TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
			toolbarTitle.setText(content);
		}
	}

	public void setSubtitle(String subtitle) {
		// The title passes -1 as badge resource id; the subtitle uses subtitleBadgeResId set on service
		// connection.
		if (toolbarSubtitle != null) {
			// Prepare subtitle
			CharSequence content = ToolbarUtils.createBadgedText(
				getContainerActivity(), subtitle, subtitleBadgeResId, TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
			toolbarSubtitle.setText(content);
		}
	}

	private void showTrack(ModelTrack modelTrack) {
		// Validate content
		if (!this.accepts((Object) modelTrack)) {
			// When accepts rejects the track its view is already decided; only the delayed
			// tracking pixel is reset.
			TrackingPixelManager.getInstance(getContext()).resetDelayedPixel();
			return;
		}
		if (modelTrack == null)
			return;
		if (!hasContentView())
			return;
		// The offline button follows the track being shown.
		if (saveOfflineButton != null)
			saveOfflineButton.bindTrack(modelTrack);
		// The body below is used only when the lyrics have a positive id, the track has subtitles
		// or its instrumental field is non-zero; otherwise it stays null even when text exists.
		// isTranslationDraft is true when either a translation draft or a lyrics draft is stored.
		TrackingPixelManager.getInstance(getContext()).resetDelayedPixel();
		// Lyrics body, if any
		String body = modelTrack.initFields() != null && modelTrack.getLyrics() != null && (modelTrack.getLyrics().getLyricsId() > 0L || modelTrack.initFields().hasSubtitles() || modelTrack.initFields().getInstrumental() != 0)
					  ? modelTrack.getLyrics().getBody()
					  : null;
		// Check draft
		final boolean isTranslationDraft = modelTrack.initFields() != null && (ShareUtils.hasTrackValue(getContext(), modelTrack.initFields(), "track_draft_translation") || ShareUtils.hasTrackValue(getContext(), modelTrack.initFields(), "track_draft_lyrics"));
		// Instrumental tracks, flagged by instrumental == 1 or by the lyrics, show the
		// instrumental message and skip the publishing branch, but still run the ad, analytics and
		// CTA steps that follow it.
		if (modelTrack.initFields() != null && modelTrack.initFields().getInstrumental() == 1) {
			showEmptyState(ViewUtils.getInstrumentalMessage(getContext()));
			setTranslateLabel(getString(R.string.languages));
		} else if (modelTrack.getLyrics() != null && modelTrack.getLyrics().isInstrumental()) {
			showEmptyState(ViewUtils.getInstrumentalMessage(getContext()));
			setTranslateLabel(getString(R.string.languages));
		} else {
			// No lyrics body
			if (body == null) {
				// Without a body and with no draft, a flagged crowd submission by a verified user
				// with no successful vote shows the lyrics area with the vote bar; otherwise the
				// empty state shows. Either way the method returns here, skipping the ad and
				// analytics steps.
				if (!isTranslationDraft) {
					if (modelTrack.getCrowdLyrics() != null && modelTrack.getCrowdLyrics().getVerifiedUser() != null
						&& (modelTrack.getCrowdLyrics().getVote() == null || !modelTrack.getCrowdLyrics().getVote().getStatus().isSuccess())
						&& modelTrack.getCrowdLyrics().isFlagged()) {
						showLyricsView();
						showCallToAction(CtaType.VOTE);
					} else {
						hideCallToAction(CtaType.VOTE);
						onEmptyState();
					}
				}
				setTranslateLabel(getString(R.string.languages));
				return;
			}
			// Show lyrics view, set content and try to resume
			final int mode = getLyricsMode();
			// Translations reach the controller only when not casting; otherwise the controller's
			// translations are cleared and the button shows the generic languages label.
			if (track.getTranslation() != null && track.getTranslation().hasTranslations() && !isCastingActive()) {
				getHostActivityOf(MxmActivity.class).getLyricsController().setTranslations(track.getTranslation().getTranslationLines());
				setTranslateLabel(TranslationsHelper.getTranslationLabel(getActivity(), track.initFields().getTranslations(), false));
			} else {
				getHostActivityOf(MxmActivity.class).getLyricsController().setTranslations(null);
				setTranslateLabel(getString(R.string.languages));
			}
			// The timeline length is the subtitle length unless that is -1, in which case the
			// track length is used; subtitle length -1 with track length 215 gives 215.
			final int timeStamp = modelTrack.getLyrics().getSubtitleLength() != -1 ? modelTrack.getLyrics().getSubtitleLength() : modelTrack.initFields().getTrackLength();
			getHostActivityOf(MxmActivity.class).getLyricsController().publishLine(body, modelTrack.initFields().hasSubtitles(), modelTrack.initFields().isRestricted(), modelTrack.getLyrics().getCopyright(), mode, timeStamp);
			// The paddings stored by setBottomPadding are applied again to the holder.
			lyricsHolder.setPadding(0, topPadding, 0, bottomPadding);
			// When the preference flag is not set, synced lyrics in the player or with an external
			// position send the stored display mode to the controller again.
			if (!MxmApplication.getPreferenceStore().isFlagSet() && getActivity() != null && (getActivity() instanceof PlblActivity || hasExternalPosition()) && track.initFields().hasSubtitles())
				syncLyricsMode();
			// Synced lyrics keep the screen on, or leave that pending while the fragment is not
			// user-visible; unsynced lyrics release it.
			try {
				// Resume scroll if it has subtitle
				if (modelTrack.initFields().hasSubtitles())
					resumeScroll();
				else
					stopScroll();
			} catch (NullPointerException e) {
				AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
			}
			// Check getHasSubtitle
			if (modelTrack.initFields().hasSubtitles()) {
				// Unsynced lyrics always get notifyState(3). For synced lyrics outside the player,
				// and not in an external host with a position, it is sent when there is no
				// fingerprint, the fingerprint lacks an album artist, or the preference flag is
				// set; in the player or external case, only when that flag is set.
				if (!(getActivity() instanceof PlblActivity) && (!isExternalNotificationActivity() || !hasExternalPosition())) {
					if (fingerprint == null || StringHelper.isBlank(fingerprint.getAlbumArtist()) || MxmApplication.getPreferenceStore().isFlagSet())
						getHostActivityOf(MxmActivity.class).getLyricsController().notifyState(3);
				} else if (MxmApplication.getPreferenceStore().isFlagSet()) {
					getHostActivityOf(MxmActivity.class).getLyricsController().notifyState(3);
				}
			} else {
				getHostActivityOf(MxmActivity.class).getLyricsController().notifyState(3);
			}
			try {
				// When different lyrics arrive while the stark view is in mode 3, it is switched
				// to mode 0; lastPosition then records the new lyrics id.
				if (lastPosition != modelTrack.getLyrics().getLyricsId() && starkView.getMode() == 3)
					starkView.onModeChanged(0);
				lastPosition = modelTrack.getLyrics().getLyricsId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// fingerPosition is the song second estimated from the fingerprint by
			// getFingerPosition, 0 when unknown.
			final float fingerPosition = getFingerPosition();
			AppLogger.info(getTAG(), "calcsongposition fingerPosition -> " + fingerPosition);
			AppLogger.info(getTAG(), "calcsongposition Player.load()");
			// Shift synced lyrics if needed
			if (modelTrack.initFields().hasSubtitles() && fingerPosition > 0.0F && getContainerActivity() instanceof LyricsPaneActivity) {
				// In a lyrics pane host, synced lyrics start the timer at the fingerprint
				// position: a buffering timer is reset first, then 35.75 s becomes 35000 ms
				// because the float is cut to whole seconds before the conversion.
				PlaybackTimer tracker = ((LyricsPaneActivity) getContainerActivity()).getLyricsTracker();
				if (tracker.isBuffering())
					tracker.reset();
				tracker.setPosition(TimeUnit.SECONDS.toMillis((long) fingerPosition));
				tracker.start();
			}
			// Start spotodio
			if (modelTrack.initFields().hasSubtitles() && getContainerActivity() instanceof ExternalNotificationActivity) {
				// External notification hosts with synced lyrics start their timer from the
				// scrobbler position in the intent, corrected by computeElapsedPosition; -1 means
				// no position and the timer is left alone.
				AppLogger.info(getTAG(), "[SPOTODIO] lyricsfragment has received intent");
				final Intent data = getContainerActivity().getIntent();
				long externalPosition = data.getLongExtra("external_scrobbler_event_position", -1L);
				if (externalPosition != -1L) {
					AppLogger.info(getTAG(), "[SPOTODIO] found a position");
					PlaybackTimer tracker = ((ExternalNotificationActivity) getContainerActivity()).getLyricsTracker();
					if (tracker.isBuffering())
						tracker.reset();
					long correctPosition = ExternalNotificationActivity.computeElapsedPosition(data, externalPosition, false);
					AppLogger.info(getTAG(), "[SPOTODIO] original position: " + externalPosition + " - correct position: " + correctPosition);
					tracker.setPosition(correctPosition);
					tracker.start();
				} else
					AppLogger.info(getTAG(), "[SPOTODIO] position is -1");
			}
			// Save current lyrics mode
			if (getActivity() != null && track.initFields().hasSubtitles())
				if (!MxmApplication.getPreferenceStore().isFlagSet())
					syncLyricsMode();
			// Show everything
			setStarkVisibility(View.VISIBLE);
			// The list becomes visible only here, after content, scroll and timer are set; then
			// the lyrics area and the base content are shown.
			showLyricsView();
			showContent();
			// The sync bar is offered in the player for unsynced lyrics when the preference flag
			// is not set and no draft exists; otherwise any sync bar is hidden.
			if (isPlblMode() && getActivity() != null && !track.initFields().hasSubtitles() && !MxmApplication.getPreferenceStore().isFlagSet() && !isTranslationDraft) {
				showCallToAction(CtaType.SYNC);
			} else
				hideCallToAction(CtaType.SYNC);
		}
		// Ad refresh and instrumentation
		if (modelTrack.getLyrics() != null) {
			// Runs for every track that has a lyrics object, instrumental ones included: the
			// interstitial check keyed by lyrics id, the tracking pixel with a context that
			// depends on the host, and the shown-lyrics counter.
			LyricsContainerInterstitialAd.show(getContainerActivity(), modelTrack.getLyrics().getLyricsId());
			final String context = isPlblMode() ? "t:lyrics.player" : "LyricsFragment";
			TrackingPixelManager.getInstance(getContext()).trackEvent(modelTrack, context);
			// Increment seen lyrics
			RatingHelper.incrementLyricsShownCount(getContext());
			if (getActivity() != null && getActivity() instanceof PlblActivity) {
				// The player's showed events fire once per track id, because lastLyricsId is
				// updated right after the check and reset only in onStop.
				if (modelTrack.initFields().getTrackId() != lastLyricsId) {
					AnalyticsHelper.sendEvent("i:player.lyrics.showed");
					AnalyticsHelper.logEventWithContext(getActivity(), "i:player.lyrics.showed");
					if (SpotifyHelper.isSpotifyEnabled()) {
						AnalyticsHelper.sendEvent("i:player.lyrics.showed.spotify");
						AnalyticsHelper.logEventWithValue(getActivity(), "i:player.lyrics.showed.spotify", SpotifyHelper3.getSpotifyMetaData(getActivity()));
					}
				}
				lastLyricsId = modelTrack.initFields().getTrackId();
			}
		}
		// Track screen views
		if (modelTrack.initFields() != null)
			AnalyticsHelper.sendScreenView("lyricsListView");
		// Invalidate options menu
		getActivity().invalidateOptionsMenu();
		// Show(/hide) vote CTA
		if (!isTranslationDraft) {
			// The vote check repeats the no-body case so that lyrics with a body also get the vote
			// bar; a stored draft skips it.
			if (modelTrack.getCrowdLyrics() != null && modelTrack.getCrowdLyrics().getVerifiedUser() != null
				&& (modelTrack.getCrowdLyrics().getVote() == null || !modelTrack.getCrowdLyrics().getVote().getStatus().isSuccess())
				&& modelTrack.getCrowdLyrics().isFlagged()) {
				showCallToAction(CtaType.VOTE);
			} else {
				hideCallToAction(CtaType.VOTE);
			}
		}
		// Show drafts CTA
		if (isTranslationDraft) {
			// A stored lyrics draft takes precedence over a translation draft when both exist.
			if (ShareUtils.hasTrackValue(getContext(), track.initFields(), "track_draft_lyrics"))
				showCallToAction(CtaType.EDIT_DRAFT);
			else
				showCallToAction(CtaType.TRANSLATION_DRAFT);
		}
		// Update crowd button
		updateCrowdButton();
		updateShareButton();
	}

	/**
	 * Does nothing while casting, so the cast panel stays in front; otherwise shows the content
	 * and drops the loader, whether pending or shown, and the empty view.
	 */
	void showLyricsView() {
		if (isCastingActive())
			return;
		lyricsContent.setVisibility(View.VISIBLE);
		loaderHandler.cancelLoader();
		emptyContainer.setVisibility(View.GONE);
		loader.setVisibility(View.GONE);
	}

	public StarkView getStarkView() {
		return starkView;
	}

	/**
	 * Reads text and translation colors and the text size factor from the current lyrics theme and
	 * refreshes the view; it is skipped until the stark view exists.
	 */
	private void applyStarkViewStyle() {
		// Check stark view
		if (starkView == null)
			return;
		// Apply style
		LyricsThemeManager.LyricsTheme theme = LyricsThemeManager.getInstance().getTheme();
		starkView.setTextBaseColor(ColorUtils.getColor(getContext(),
			theme.getLyricsTextColor()));
		starkView.setTranslationColor(ColorUtils.getColor(getContext(),
			theme.getLyricsTranslationTextColor()));
		LyricsThemeManager.TextSize size = LyricsThemeManager.getInstance().getTextSize();
		starkView.setFontScaleFactor(size.getFactor());
		starkView.refreshTextStyle();
	}

	void setStarkVisibility(int visibility) {
		starkView.setVisibility(visibility);
	}

	/**
	 * False for push-notification and lyrics-activity hosts, and for external notification hosts
	 * without a scrobbler position; syncLyricsMode checks it.
	 */
	public boolean canShowLyrics() {
		return !isCtaActivity() && !isLyricsActivity() && (!isExternalNotificationActivity() || hasExternalPosition());
	}

	/**
	 * Accepts only modes 1 and 2 and skips a mode equal to the stored one; otherwise the
	 * controller is told and the mode saved.
	 */
	public void setLyricsMode(int newMode) {
		if (getActivity() == null || !(newMode == 2 || newMode == 1))
			return;
		if (getLyricsMode() == newMode)
			return;
		getHostActivityOf(MxmActivity.class).getLyricsController().notifyState(newMode);
		saveLyricsMode(newMode);
	}

	public void syncLyricsMode() {
		if (!canShowLyrics())
			return;
		// Sends the stored mode to the controller again without changing it.
		int oldMode = getLyricsMode();
		getHostActivityOf(MxmActivity.class).getLyricsController().notifyState(oldMode);
	}

	/**
	 * The mode lives in a private shared-preferences file; the first read writes the default 2, a
	 * missing activity gives 2, and a failure returns -1.
	 */
	public int getLyricsMode() {
		if (getActivity() == null)
			return 2;
		try {
			final SharedPreferences pref = getActivity().getApplication().getSharedPreferences("com.landalor.android.ui.fragment.plbl.PLBLFragment", Context.MODE_PRIVATE);
			if (!pref.contains("com.landalor.android.ui.fragment.plbl.PLBLFragment.LAST_STARK_VIEW_MODE")) {
				pref.edit().putInt("com.landalor.android.ui.fragment.plbl.PLBLFragment.LAST_STARK_VIEW_MODE", 2).apply();
				return 2;
			}
			return pref.getInt("com.landalor.android.ui.fragment.plbl.PLBLFragment.LAST_STARK_VIEW_MODE", 2);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public void saveLyricsMode(int mode) {
		if (getActivity() == null || !(mode == 2 || mode == 1))
			return;
		try {
			getActivity().getApplication().getSharedPreferences("com.landalor.android.ui.fragment.plbl.PLBLFragment", Context.MODE_PRIVATE)
				.edit().putInt("com.landalor.android.ui.fragment.plbl.PLBLFragment.LAST_STARK_VIEW_MODE", mode).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stark view gets the listener directly, while this fragment keeps only a weak reference
	 * to apply it to views found later.
	 */
	public void setTouchListener(View.OnTouchListener listener) {
		this.touchListenerRef = new WeakReference<View.OnTouchListener>(listener);
		if (noConnectionView != null)
			noConnectionView.setExternalOnTouchListener(touchListenerRef.get());
		if (starkView != null)
			starkView.setStarkViewListOnTouchListener(listener);
	}

	/**
	 * true schedules the loader one second later and false shows it now; both hide the content,
	 * the empty view and any CTA bar at once, and neither does anything while casting.
	 */
	public void setLoading(boolean loading) {
		if (isCastingActive())
			return;
		if (loading) {
			loaderHandler.startLoader();
		} else {
			loader.setVisibility(View.VISIBLE);
		}
		hideCallToAction(null);
		lyricsContent.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.GONE);
	}

	private void findEmptyViews() {
		emptyContainer = (ViewGroup) getContentView().findViewById(R.id.fragment_lyrics_empty);
		emptyIcon = (AppCompatImageView) getContentView().findViewById(R.id.fragment_lyrics_empty_icon);
		emptyText = (TextView) getContentView().findViewById(R.id.fragment_lyrics_empty_text);
	}

	/**
	 * Does nothing while casting or without a content view; otherwise it replaces the lyrics with
	 * an icon and message, ends screen-on and turns translations off.
	 */
	private void showEmptyState(CharSequence message) {
		if (isCastingActive())
			return;
		if (!hasContentView())
			return;
		// The add bar is offered for a track with a positive id when it has no lyrics object, or
		// its lyrics are not instrumental, have a blank body and the track is not restricted; with
		// a stored lyrics draft EDIT_DRAFT replaces ADD.
		final boolean showAddButton = track != null && track.initFields() != null
									  && track.initFields().getTrackId() > 0L
									  && (track.getLyrics() == null
										  || (!track.getLyrics().isInstrumental() && StringHelper.isBlank(track.getLyrics().getBody()) && !track.initFields().isRestricted()));
		// instrumental holds the track's restricted flag and selects the instrumental icon below.
		final boolean instrumental = track != null && track.initFields() != null
									 && track.initFields().isRestricted();
		final boolean lyricsInstrumental = track != null && track.getLyrics() != null
										   && track.getLyrics().isInstrumental();

		stopScroll();
		lyricsHolder.setVisibility(View.VISIBLE);
		lyricsContent.setVisibility(View.GONE);
		loaderHandler.cancelLoader();
		loader.setVisibility(View.GONE);
		setTranslateEnabled(false);
		setTranslateLabel(getString(R.string.languages));
		// Handle call to action
		if (showAddButton)
			showCallToAction(ShareUtils.hasTrackValue(getContext(), track.initFields(), "track_draft_lyrics") ? CtaType.EDIT_DRAFT : CtaType.ADD);
		// Both flags start false, so a failing service call leaves them false; seekable holds the
		// service's isStreaming result.
		boolean showMetadataCta = false;
		boolean seekable = false;
		try {
			seekable = musicService.isStreaming();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			showMetadataCta = track.initFields().getStatusCode().isNotFound()
							  && FixMetaCtaUtils.isNotShownYet(getActivity(), musicService.getCurrentEntry().getPath(), musicService.getCurrentAudioId());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		int drawableId;
		// The fix-metadata icon and text replace the message only in the player, while not
		// streaming, and when either the not-found status comes with the prompt not yet shown for
		// the playing file or the lyrics flag is set.
		if (!showMetadataCta && !track.initFields().isLyricsFlag() || !isPlblMode() || seekable) {
			drawableId = instrumental ? R.drawable.player_calltoaction_instrumental
						 : lyricsInstrumental ? R.drawable.player_calltoaction_general : R.drawable.player_calltoaction_general;
		} else {
			message = getString(R.string.fragment_lyric_fix_meta_cta_extended_text);
			drawableId = R.drawable.player_calltoaction_edit_metadata;
		}
		emptyIcon.setImageResource(drawableId);
		emptyText.setText(message);
		emptyContainer.setVisibility(View.VISIBLE);
	}

	boolean isEmptyVisible() {
		return emptyContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Tablets, and phones in portrait with a density other than LDPI or MDPI, get any message from
	 * the no-match array.
	 */
	private String getNoMatchMessage() {
		final UiUtils.ScreenDensity density = ViewUtils.getDensityBucket(getActivity());
		if (MxmApplication.isTablet(getActivity()) ||
			!ViewUtils.isLandscape(getActivity()) &&
			density != UiUtils.ScreenDensity.LDPI && density != UiUtils.ScreenDensity.MDPI)
			return ConfigManager.getRandomStringItem(getActivity(), R.array.error_mxm_no_match);
		// Pick messages until a short one comes up
		String message;
		// Other phones keep drawing until a message of 60 characters or fewer comes up.
		do {
			message = ConfigManager.getRandomStringItem(getActivity(), R.array.error_mxm_no_match);
		} while (message.length() > 60);
		return message;
	}

	/**
	 * Offline shows the no-connection error instead; if the network check throws, the empty state
	 * is shown.
	 */
	@Override
	public void onEmptyState() {
		try {
			if (!NetworkUtils.isNetworkConnected(getActivity())) {
				this.showNoConnectionError();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		showEmptyState(getNoMatchMessage());
	}

	private void initNoConnectionView() {
		// Layouts without the panel leave both text fields null.
		noConnectionView = (TouchLinearLayout) getContentView().findViewById(R.id.fragment_lyrics_no_connection);
		if (noConnectionView == null)
			return;
		noConnectionText1 = (TextView) noConnectionView.findViewById(R.id.fragment_lyrics_no_connection_text1);
		noConnectionText1.setTypeface(TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getActivity()));
		noConnectionText1.setTextColor(ColorUtils.getColor(getContext(), R.color.white));
		// The first text line is 60% of the screen width, so 648 px on a 1080 px screen.
		noConnectionText1.getLayoutParams().width = (int) (ViewUtils.getScreenWidth(getContext()) * 0.6f);
		noConnectionText2 = (TextView) noConnectionView.findViewById(R.id.fragment_lyrics_no_connection_text2);
		noConnectionText2.setTypeface(TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getActivity()));
		if (touchListenerRef != null)
			noConnectionView.setExternalOnTouchListener(touchListenerRef.get());
		// Handle action listener
		final View.OnClickListener retryClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In fullscreen a tap on the panel itself only leaves fullscreen; otherwise an
				// online tap reloads, and an offline tap shows the loader and brings the error
				// back after 300 ms through RetryRunnable.
				if (v.getId() == R.id.fragment_lyrics_no_connection && getContainerActivity().isFullscreen()) {
					getContainerActivity().toggleFullscreen();
				} else if (NetworkUtils.isNetworkConnected(getActivity()))
					retryLoad();
				else {
					showLoader();
					if (getView() != null)
						getView().postDelayed(new RetryRunnable(LyricsFragment.this), 300L);
				}
			}
		};
		// The panel and both text lines share this handler; only the panel's own id triggers the
		// fullscreen case.
		noConnectionView.setOnClickListener(retryClick);
		noConnectionText1.setOnClickListener(retryClick);
		noConnectionText2.setOnClickListener(retryClick);
	}

	@Override
	public void showRetryableError(String error) {
		this.showNoConnection(error, true);
	}

	public void showNoConnection(String error, boolean showSupport) {
		// The other states are cleared first, even when the panel is already visible.
		loaderHandler.cancelLoader();
		loader.setVisibility(View.GONE);
		lyricsContent.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.GONE);
		// If the panel is already visible the method stops after this, keeping the old text and
		// support line.
		hideCallToAction(null);
		// Already showing
		if (isNoConnectionVisible())
			return;
		// Setup error text
		if (noConnectionView != null) {
			if (noConnectionText1 != null)
				noConnectionText1.setText(error);
			// Before Honeycomb or in landscape the panel shows at once; otherwise it fades in over
			// 200 ms, cancelling any earlier fade.
			if (ViewUtils.isPreHoneycomb() || ViewUtils.isLandscape(getActivity())) {
				// Show no connection
				lyricsHolder.setVisibility(View.VISIBLE);
				noConnectionView.setVisibility(View.VISIBLE);
			} else {
				// Start alpha transition
				noConnectionView.setAlpha(0);
				noConnectionView.setVisibility(View.VISIBLE);
				// Show no connection
				lyricsHolder.setVisibility(View.VISIBLE);
				if (fadeAnimator != null) {
					fadeAnimator.cancel();
					fadeAnimator = null;
				}
				fadeAnimator = ObjectAnimator.ofFloat(noConnectionView, "alpha", new float[] { 0.0F, 1.0F });
				fadeAnimator.setInterpolator(new AccelerateInterpolator());
				fadeAnimator.setDuration(200L);
				fadeAnimator.start();
			}
		}
		// The support line follows showSupport: retryable errors show it and general errors hide
		// it.
		if (noConnectionText2 != null)
			noConnectionText2.setVisibility(showSupport ? View.VISIBLE : View.GONE);
	}

	public void hideNoConnection() {
		if (noConnectionView != null)
			noConnectionView.setVisibility(View.GONE);
	}

	/**
	 * Needs both the holder and the panel to be visible; a hidden holder makes the panel count as
	 * hidden.
	 */
	public boolean isNoConnectionVisible() {
		return lyricsHolder != null && lyricsHolder.getVisibility() == View.VISIBLE
			   && noConnectionView != null && noConnectionView.getVisibility() == View.VISIBLE;
	}

	/**
	 * A ViewStub can be inflated only once, so its callers check the inflated fields before
	 * calling this.
	 */
	private void inflateChromecastView() {
		if (chromecastStub == null)
			return;
		chromecastContainer = (ViewGroup) chromecastStub.inflate();
		if (chromecastContainer != null) {
			chromecastText = (TextView) chromecastContainer.findViewById(R.id.fragment_lyrics_chromecast_text);
			chromecastLoader = (ProgressBar) chromecastContainer.findViewById(R.id.fragment_lyrics_chromecast_loader);
		}
	}

	/**
	 * With refreshContent, casting disables translations; leaving casting enables them when
	 * possible and shows the track again when its lyrics are missing or their status code is
	 * non-zero.
	 */
	private void updateChromecastState(boolean refreshContent) {
		if (this.isCastingActive()) {
			showChromecastStatus();
			if (refreshContent) {
				setTranslateLabel(getString(R.string.languages));
				setTranslateEnabled(false);
			}
		} else {
			hideChromecast();
			if (refreshContent) {
				setTranslateEnabled(track != null && TranslationsHelper.canShowTranslations(track.initFields(), track.getLyrics()));
				if (track.getLyrics() == null || track.getLyrics().getStatus().getCode() != 0)
					showTrack(track);
			}
		}
	}

	/**
	 * The loader shows only when the cast player status is 1; the stub is inflated only in that
	 * case, so the panel may never be created.
	 */
	private void updateChromecastLoader() {
		// Check loader status
		final boolean visible = MxmApplication.getCastPlayerStatus() == 1;
		// Inflate on loader status
		if (chromecastLoader == null && chromecastStub != null && visible)
			inflateChromecastView();
		// Show loader status
		if (chromecastLoader == null)
			return;
		chromecastLoader.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The cast panel replaces every other state only when a device name is known; with an empty
	 * name nothing changes.
	 */
	public void showChromecastStatus() {
		// Prepare views
		if (!isCastingActive())
			return;
		if (chromecastContainer == null && this.chromecastStub != null)
			inflateChromecastView();
		// Show chromecast detector
		if (this.chromecastContainer != null && !this.isChromecastVisible()) {
			final String deviceName = MxmApplication.getCastDeviceName();
			if (!TextUtils.isEmpty(deviceName)) {
				chromecastText.setText(deviceName);
				hideNoConnection();
				loader.setVisibility(View.GONE);
				loaderHandler.cancelLoader();
				lyricsContent.setVisibility(View.GONE);
				emptyContainer.setVisibility(View.GONE);
				hideCallToAction(null);
				chromecastContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	public void hideChromecast() {
		if (this.chromecastContainer != null)
			this.chromecastContainer.setVisibility(View.GONE);
	}

	/**
	 * Cast state counts only in the player, so in other hosts casting never hides the lyrics.
	 */
	private boolean isCastingActive() {
		return MxmApplication.getCastState() != 0 && isPlblMode();
	}

	public boolean isChromecastVisible() {
		return this.chromecastContainer != null
			   && this.chromecastContainer.getVisibility() == View.VISIBLE;
	}

	private void updateCrowdButton() {
		if (getActivity() == null || crowdButton == null)
			return;
		try {
			// The button is enabled only when lyrics editing is allowed and the lyrics are not restricted.
			// Disabled buttons dim to 40%.
			final boolean enabled = CrowdMenuHelper.canShowCrowdMenuFor(getActivity(), track)
									&& !CrowdMenuHelper.hasRestrictedLyrics(track);
			// A running alpha animation is cancelled first so the 150 ms fade starts from the
			// current alpha.
			final ViewPropertyAnimator animator = crowdButton.animate();
			animator.cancel();
			animator.setDuration(150);
			animator.alpha(enabled ? 1 : 0.4f);
			crowdButton.setEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same enable rule and the same 150 ms fade to alpha 1 or 0.4 as updateCrowdButton.
	 */
	private void updateShareButton() {
		if (getActivity() == null || shareButton == null)
			return;
		try {
			final boolean enabled = CrowdMenuHelper.canShowCrowdMenuFor(getActivity(), track)
									&& !CrowdMenuHelper.hasRestrictedLyrics(track);
			final ViewPropertyAnimator animator = shareButton.animate();
			animator.cancel();
			animator.setDuration(150);
			animator.alpha(enabled ? 1 : 0.4f);
			shareButton.setEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the holder's alpha to sin(d·π/2) cubed, where d is 1 − |offset|, or |offset| when scale
	 * is negative, and d at or below 0.01 becomes 1. Offset 0 gives 1, offset 0.5 gives about
	 * 0.354, and offset 1 gives d = 0, raised to 1, so alpha 1 again.
	 */
	public void applyFadeByOffset(float verticalOffset, int scale) {
		float deltaAlpha = 1 - Math.abs(verticalOffset);
		if (scale < 0)
			deltaAlpha = Math.abs(verticalOffset);
		if (deltaAlpha <= 0.01)
			deltaAlpha = 1;
		deltaAlpha *= 90;
		deltaAlpha = deltaAlpha / 180;
		double value = Math.sin(deltaAlpha * Math.PI);
		value = Math.pow(value, 3);
		if (lyricsHolder != null && lyricsHolder.getVisibility() == View.VISIBLE)
			lyricsHolder.setAlpha((float) value);
	}

	/**
	 * Only a visible holder is hidden, and its alpha is reset to 1 so a later show does not keep
	 * the fade from applyFadeByOffset.
	 */
	public void hideLyricsView() {
		if (lyricsHolder != null && lyricsHolder.getVisibility() == View.VISIBLE) {
			lyricsHolder.setVisibility(View.INVISIBLE);
			lyricsHolder.setAlpha(1);
		}
	}

	/**
	 * A non-null view turns the cover off for updateCover and ensureContentView; null turns it
	 * back on.
	 */
	public void setOverlayView(View view) {
		this.showCover = view == null;
		this.overlayView = view;
	}

	public void updateCover() {
		if (showCover && coverView != null)
			this.coverView.setTrack(track);
	}

	/**
	 * The screen is kept on at once only while the fragment is user-visible; otherwise the request
	 * is left pending for restoreScroll.
	 */
	public void resumeScroll() {
		if (this.getUserVisibleHint())
			ScreenWakeLock.keepScreenOn(getActivity());
		else
			pendingScroll = true;
	}

	public void stopScroll() {
		ScreenWakeLock.clearScreenOn(getActivity());
	}

	/**
	 * Marks the scroll pending so restoreScroll in onStart keeps the screen on again, and asks
	 * ScreenWakeLock to schedule the screen-off.
	 */
	public void pauseScroll() {
		pendingScroll = true;
		ScreenWakeLock.scheduleScreenOff(getActivity());
	}

	/**
	 * Applies a pending request and always clears the flag; without an activity the flag is kept.
	 */
	public void restoreScroll() {
		if (getActivity() == null)
			return;
		if (pendingScroll)
			ScreenWakeLock.keepScreenOn(getActivity());
		pendingScroll = false;
	}

	/**
	 * The container is taken as the display-mode button's parent, so it is null in layouts without
	 * that button.
	 */
	public View getLyricsContainer() {
		return displayModeButton == null ? null : (View) displayModeButton.getParent();
	}

	public View getTranslateButton() {
		return translateButton;
	}

	private void setTranslateLabel(String label) {
		if (translateLabel != null)
			translateLabel.setText(label);
	}

	/**
	 * Disabled buttons also drop to 40% alpha.
	 */
	public void setTranslateEnabled(boolean enabled) {
		if (translateButton != null) {
			translateButton.setEnabled(enabled);
			translateButton.setAlpha(enabled ? 1f : 0.4f);
		}
	}

	public View getDisplayModeButton() {
		return displayModeButton;
	}

	public void shareTrack() {
		// Check should open card
		try {
			// A card is offered only for a track with lyrics whose status is success, and not for
			// instrumental or restricted lyrics; the selected text is used, or the snippet body
			// when no usable selection exists.
			final boolean backgroundCard = track != null
										   && track.initFields() != null
										   && track.hasLyrics()
										   && StatusCode.isSuccess(track.getLyricsStatusCode());
			final boolean instrumental = backgroundCard
										 && track.getLyrics().isInstrumental();
			final boolean restricted = backgroundCard
									   && track.initFields().isRestricted();
			if (!backgroundCard || instrumental || restricted)
				return;
			// Retrieve selected text
			final String selectedText = getSelectedText();
			// Open share card
			LyricsCardActivity.showLyricsCard(getActivity(), track, TextUtils.isEmpty(selectedText) ? track.getSnippetBody()
					   : selectedText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the selected lines through a LyricsTimeline; returns null for no selection, empty
	 * text, or text longer than ShareCard.MAX_TEXT_LENGTH, so callers fall back to other text or
	 * disable sharing.
	 */
	public String getSelectedText() {
		if (selectedLines == null)
			return null;
		LyricsTimeline lyrics = new LyricsTimeline();
		lyrics.setLines(selectedLines);
		String text = lyrics.getContinuousText();
		if (TextUtils.isEmpty(text))
			return null;
		if (text.length() > ShareCard.MAX_TEXT_LENGTH)
			return null;
		return text;
	}

	/**
	 * Finishing the mode makes the framework call onDestroyActionMode, which clears actionMode and
	 * selectedLines.
	 */
	public void clearActionMode() {
		try {
			if (actionMode != null)
				((ActionMode) actionMode).finish();
		} catch (Exception e) {
			AppLogger.warnWithThrowable(getTAG(), "Problem removing action mode", e);
		}
	}

	/**
	 * In the player, the host fragment is passed as the bottom-sheet listener, through a cast to
	 * that interface.
	 */
	public void openCrowdEditor() {
		if (getActivity() == null)
			return;
		if (isPlblMode())
			ContributeDialogFragment.show(getFragmentManager(), track, (BaseBottomSheetDialog.BottomSheetListener) getContainerActivity().getFragment());
		else
			ContributeDialogFragment.show(getFragmentManager(), track);
	}

	/**
	 * The share dialog gets the line now playing, from getCurrentLine(false), or null when there
	 * is no controller or line; the event is sent on every opening.
	 */
	public void shareLyricsCard() {
		if (getContainerActivity() == null || track == null)
			return;
		final LyricsController ctr = getContainerActivity().getLyricsController();
		String text = null;
		if (ctr != null)
			try {
				final LyricsLine line = ctr.getCurrentLine(false);
				text = line == null ? null : line.text;
			} catch (Exception e) {
				e.printStackTrace();
			}
		ShareDialogFragment.showShareDialog(getFragmentManager(), track.initFields(), track.getLyrics(), text);
		// Tracking
		Bundle bundle = new Bundle();
		bundle.putString("context", "player");
		AnalyticsHelper.sendEventWithParams("share_showed", bundle);
	}

	public void addLyrics(CrowdLyricsActivity.LyricsEventType addSource) {
		try {
			// The track id counts only when the track status is success, otherwise -1; the
			// streaming id is read only with Spotify enabled.
			long trackId = track.initFields() != null && track.initFields().getStatusCode().isSuccess()
						   ? track.initFields().getTrackId() : -1L;
			String spotifyId = SpotifyHelper.isSpotifyEnabled() ? musicService.getStreamingId() : null;
			AnalyticsHelper.sendEvent("view.lyrics.add.clicked");
			// Check track has valid TRACK ID
			if (UserAccountManager.hasSelectedAccount(getActivity())
				&& track.initFields().getTrackId() > 0L
				&& (!TextUtils.isEmpty(spotifyId) || trackId > 0L)) {
				// The missing-lyrics request goes to TrackService only for a signed-in user with a
				// positive track id and either a streaming id or a valid trackId; the add-lyrics
				// editor opens afterwards in every case that gets this far.
				Intent serviceIntent = new Intent(
					getActivity(), TrackService.class);
				serviceIntent
					.setAction(TrackService.ACTION_MISSING_LYRICS);
				serviceIntent.putExtra(TrackService.EXTRA_TRACK_ID,
					track.initFields().getTrackId());

				if (SpotifyHelper.isSpotifyEnabled())
					serviceIntent.putExtra(
						TrackService.EXTRA_SPOTIFY_ID,
						musicService.getStreamingId());
				// Names come from the playback service in the player and from the fingerprint
				// elsewhere; with neither, only the ids are sent.
				if (isPlblMode()) {
					serviceIntent.putExtra(
						TrackService.EXTRA_TRACK_NAME,
						musicService.getTrackName());
					serviceIntent.putExtra(
						TrackService.EXTRA_ARTIST_NAME,
						musicService.getArtistName());
					serviceIntent.putExtra(
						TrackService.EXTRA_ALBUM_NAME,
						musicService.getAlbumName());
				} else if (fingerprint != null) {
					serviceIntent.putExtra(TrackService.EXTRA_TRACK_NAME, fingerprint.getTrackName());
					serviceIntent.putExtra(TrackService.EXTRA_ARTIST_NAME, fingerprint.getArtistName());
					serviceIntent.putExtra(TrackService.EXTRA_ALBUM_NAME, fingerprint.getAlbumName());
					serviceIntent.putExtra(TrackService.EXTRA_ALBUM_NAME, fingerprint.getAlbumName());
				}
				getActivity().startService(serviceIntent);
			}
			// Open edit lyrics activity
			CrowdMenuHelper.startAddLyrics(getHostActivityOf(MxmActivity.class), track, musicService.getCurrentEntry(), addSource);
		} catch (Exception e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
	}

	/**
	 * Falls back to addLyrics when the lyrics are missing or unsuccessful; signed-out users go to
	 * login with action 7, which onActivityResult resumes; otherwise a network connection is
	 * required.
	 */
	public void editLyrics(CrowdLyricsActivity.LyricsEventType editSource) {
		if (track == null || track.initFields() == null || getActivity() == null)
			return;
		if (track.getLyrics() == null || !track.getLyrics().getStatus().isSuccess()) {
			addLyrics(editSource);
		} else if (!UserAccountManager.hasSelectedAccount(getActivity())) {
			LoginActivity.startLogin(getContainerActivity(), null, LoginActivity.DialogType.LOG_IN, 7, "edit_lyrics");
		} else {
			if (NetworkUtils.isNetworkConnected(getActivity()) && track != null && track.getLyrics() != null)
				CrowdMenuHelper.editLyrics(getContainerActivity(), track, editSource, isPlblMode());
			else
				Toast.makeText(getActivity(), R.string.error_use_no_track, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Signed-out users go to login with action 5 and the entry source stored by ordinal, which
	 * onActivityResult turns back into the enum; signed-in users need a network and lyrics to open
	 * sync.
	 */
	public void openSync(CrowdMenuHelper.SyncEntrySource entrySource) {
		if (!UserAccountManager.hasSelectedAccount(getActivity())) {
			final Bundle extras = new Bundle();
			if (entrySource != null)
				extras.putInt("SyncActivity.EXTRA_SOURCE", entrySource.ordinal());
			LoginActivity.startLogin(getContainerActivity(), extras, LoginActivity.DialogType.LOG_IN, 5, "sync");
		} else {
			if (NetworkUtils.isNetworkConnected(getActivity()) && track != null
				&& track.getLyrics() != null)
				CrowdMenuHelper.openSyncActivity(getContainerActivity(), track, musicService, entrySource);
			else
				Toast.makeText(getActivity(), R.string.error_use_no_track,
					Toast.LENGTH_SHORT).show();
		}
	}

	public void openFeedback() {
		if (getActivity() == null)
			return;
		// Check login
		if (!UserAccountManager.hasSelectedAccount(getActivity())) {
			LoginActivity.startLogin(getActivity(), null, LoginActivity.DialogType.LOG_IN, 4, "feedback");
		} else {
			AnalyticsHelper.sendEvent("view.lyrics.feedback.clicked");
			SupportReportHelper.openTrackActivity(getActivity(), track, isPlblMode(), CrowdMenuSource.Origin.CROWD_MENU);
		}
	}

	public void saveOffline(StoreActivity.StoreSource source) {
		if (getActivity() == null)
			return;
		try {
			AnalyticsHelper.logEventWithContext(getActivity(), "i:save_offline.clicked.get_premium");
			StoreActivity.open(getActivity(), source);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Player mode means the host is a PlblActivity; casting, the sync bar, the streaming badge and
	 * the cast listeners depend on it.
	 */
	private boolean isPlblMode() {
		return getActivity() != null && getActivity() instanceof PlblActivity;
	}

	private boolean isLyricsActivity() {
		return getActivity() != null && getActivity() instanceof LyricsActivity;
	}

	private boolean isExternalNotificationActivity() {
		return getActivity() != null && getActivity() instanceof ExternalNotificationActivity;
	}

	private boolean isCtaActivity() {
		return getActivity() != null && getActivity() instanceof PushNotificationActivity;
	}

	/**
	 * Adds the time since the fingerprint was taken to the song position and converts to seconds,
	 * formatted to two decimals; position 30000 ms taken 5500 ms ago gives 35.5. It returns 0 when
	 * the preference flag is set, there is no fingerprint or the position is unknown.
	 */
	private float getFingerPosition() {
		if (!MxmApplication.getPreferenceStore().isFlagSet() && fingerprint != null && songPositionMillis(fingerprint) >= 0L) {
			final long now = System.currentTimeMillis();
			final long trackTime = fingerprint.getDate();
			return ViewUtils.formatFloatTwoDecimals((songPositionMillis(fingerprint) + (now - trackTime)) / 1000.0F);
		}
		return 0.0F;
	}

	/**
	 * Where in the song the fingerprint was taken (ms); -1 when unknown.
	 */
	private static long songPositionMillis(MXMFingerprint fp) {
		// The text is trimmed before parsing, so " 4200 " gives 4200; blank or unparsable text
		// gives -1.
		try {
			return StringHelper.isBlank(fp.getSongPosition()) ? -1L : Long.parseLong(fp.getSongPosition().trim());
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	/**
	 * True when the host intent carries a scrobbler position other than -1.
	 */
	private boolean hasExternalPosition() {
		return getActivity() != null && getContainerActivity().getIntent() != null
			   && getContainerActivity().getIntent().getLongExtra("external_scrobbler_event_position", -1L) != -1L;
	}

	/**
	 * Told when the player's questions sheet opens and closes (getQuestionsListener).
	 */
	public interface QuestionsListener {
		void onBottomSheetShown();

		void onBottomSheetHidden();
	}

	public void setQuestionsListener(QuestionsListener listener) {
		this.questionsListener = listener;
	}

	public QuestionsListener getQuestionsListener() {
		return questionsListener;
	}

	/**
	 * Set by the player, which hosts this fragment as a child.
	 */
	public void setCallbacks(ChildFragmentCallbacks callbacks) {
		// onViewCreated and onDestroyView report to it, and retryLoad forwards reload requests to
		// it.
		this.childCallbacks = callbacks;
	}

	/**
	 * Set by the other hosts; they also get the MXMFragment lifecycle events.
	 */
	public void addCallbacks(FragmentLifecycleCallbacks callbacks) {
		this.lifecycleCallbacks = callbacks;
		// onViewCreated additionally calls onCreateViewFragment on these callbacks.
		setLifecycleCallbacks(callbacks);
	}

	/**
	 * The user asked to load again: the player reloads its track.
	 */
	@Override
	public void retryLoad() {
		// The base class retries first; then the player, when set as host, is asked to reload.
		super.retryLoad();
		if (childCallbacks != null)
			childCallbacks.onRefreshRequested(this);
	}

	/**
	 * The player's cover pager, whose page follows the lyrics.
	 */
	public void setCoverPager(SwipeableViewPager pager) {
		// Kept as a weak reference; null clears it.
		this.coverPagerRef = pager == null ? null : new WeakReference<SwipeableViewPager>(pager);
	}

	public void setLyricsTouchListener(View.OnTouchListener listener) {
		setTouchListener(listener);
	}

	public void setTitles(String trackName, String artistName) {
		updateTitleAndArtist(trackName, artistName);
	}

	/**
	 * Shows another track's data (the host loaded it).
	 */
	public void setTrack(ModelTrack modelTrack) {
		updateFragmentView(modelTrack);
	}

	/**
	 * Drops the shown track and shows the loader until the next one arrives.
	 */
	public void clearLyricsView() {
		resetLyrics();
	}

	public void resetView() {
		resetLyrics();
	}

	/**
	 * The cover pager moved to another track: the old lyrics go and the loader shows.
	 */
	public void onPageChanged() {
		// The action mode is closed before the reset so no selection carries over to the next
		// track's lyrics.
		clearActionMode();
		resetLyrics();
	}

	/**
	 * Shows the current track's lyrics again.
	 */
	public void reloadLyrics() {
		// Runs the full showTrack path again, including accepts, the CTA decisions and the
		// analytics steps.
		if (track != null)
			showTrack(track);
	}

	/**
	 * The favourite state changed elsewhere (the player's menu): the icon follows it.
	 */
	public void refreshFavorite() {
		// The value passed equals the stored flag, so saveFavoriteState writes nothing; with the
		// flag set the big heart animates, and with it cleared a heart still on screen is removed.
		if (track != null && track.initFields() != null)
			setFavorite(track.initFields().isStarred(), true);
	}

	/**
	 * The share sheet for the track (with the current line).
	 */
	public void share() {
		shareLyricsCard();
	}

	/**
	 * The lyrics card of the selected text, or of the track's fallback text.
	 */
	public void shareCard() {
		shareTrack();
	}

	public boolean isLyricsHidden() {
		return lyricsHolder == null || lyricsHolder.getVisibility() != View.VISIBLE;
	}

	public boolean isOverlayVisible() {
		return overlayView != null && overlayView.getVisibility() == View.VISIBLE;
	}

	public static String getTAG() {
		return getTAG(null);
	}

	/**
	 * The suffix is appended directly to the class name with no separator.
	 */
	public static String getTAG(String tag) {
		if (tag != null)
			return LyricsFragment.class.getName() + tag;
		return LyricsFragment.class.getName();
	}

	/**
	 * Registered in onCreate and removed in onDestroy; theme and text-size changes both run
	 * applyStarkViewStyle again.
	 */
	static class SettingsListener extends LyricsThemeManager.ThemeChangeListener {

		private WeakReference<LyricsFragment> fragmentRef;

		private SettingsListener(LyricsFragment fragment) {
			this.fragmentRef = new WeakReference<LyricsFragment>(fragment);
		}

		@Override
		public void onThemeChanged(LyricsThemeManager.LyricsTheme oldTheme, LyricsThemeManager.LyricsTheme newTheme) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;
			// Apply theme
			fragment.applyStarkViewStyle();
		}

		@Override
		public void onTextSizeChanged(LyricsThemeManager.TextSize oldTextSize, LyricsThemeManager.TextSize newTextSize) {
			// Retrieve fragment
			final LyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;
			// Apply changes
			fragment.applyStarkViewStyle();
		}
	}

}
