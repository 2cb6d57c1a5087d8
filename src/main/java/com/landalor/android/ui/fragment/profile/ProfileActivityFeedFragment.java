/*
 * Shows the signed-in user's profile activity as an endlessly paged list of feedback entries.
 * loadFeedbacks fetches the page numbered currentPage through CrowdProfileService and appends it
 * to pendingItems, and bindFeedback fills each row with track data, a relative date and a badge
 * and label chosen by feedback type. The receiver is registered in onStart and unregistered in
 * onStop, and it reacts to two broadcasts: an update rewinds paging to page 1 and loads again, and
 * a delete result removes the matching entry. A row's context menu is built in onMenuPrepared,
 * which records the row's position, and onContextItemSelected then acts on that stored position.
 */
package com.landalor.android.ui.fragment.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.model.MXMCoreFeedback;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.ui.SpotifyHelper;
import app.ui.CoreFeedbackHandler;
import app.ui.BaseResponse;
import app.ui.CrowdProfileService;
import app.ui.R;
import app.ui.ConfigManager;
import app.ui.ArtistLyricsActivity;
import app.ui.PushNotificationActivity;
import app.ui.CrowdProfileHelper;
import app.ui.AppLogger;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.AndroidUtils;
import app.ui.SpotifyHelper3;

public class ProfileActivityFeedFragment extends EndlessListFragment {
	/**
	 * Position of the row whose context menu was prepared last; it stays -1 until onMenuPrepared
	 * runs and is read by onContextItemSelected to find the target item.
	 */
	private int          contextMenuPosition = -1;
	/**
	 * A new receiver is created in each onStart and unregistered in onStop, so it listens only
	 * while the fragment is started.
	 */
	private FeedUpdateReceiver feedReceiver;
	
	@Override
	protected void bindItem(ItemViewHolder holder, Parcelable item, int position) {
		// The adapter passes rows as Parcelable, but this list holds only MXMCoreFeedback, so the
		// cast hands every row to bindFeedback.
		bindFeedback(holder, (MXMCoreFeedback) item, position);
	}
	
	@Override
	protected BaseResponse loadPage() {
		return loadFeedbacks();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The empty-profile layout serves as the general error view, and the loader is visible
		// from the start until the first page arrives.
		return new MXMFragment.Builder().withLayout(getLayoutId()).withGeneralErrorRes(R.layout.fragment_profile_empty_layout).withConnectionError().withLoaderVisible(true).build(getActivity(), container);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is reset only when nothing has loaded yet, so rows already shown survive a
		// return to the fragment; a fresh queryValue and a loadMore call follow in both cases.
		if (!hasLoadedItems()) {
			resetList();
		}
		swipeEnabled = true;
		queryValue = System.currentTimeMillis();
		scrollListener.loadMore();
	}
	
	@Override
	public void addHeaderView() {
		super.addHeaderView();
		// The spacer is added only on phones and only once the recycler view exists; on tablets
		// the list starts without it.
		if (recyclerView != null && !AndroidUtils.isTablet(getContext())) {
			// Top spacer on phones
			View header = new View(getActivity());
			// The height is the margin dimension.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.margin));
			header.setLayoutParams(lp);
			adapter.addHeaderView(header);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		// Two actions are listened to: a refreshed activity feed from CrowdProfileHelper and the
		// outcome of a delete request sent to CrowdProfileService.
		filter.addAction("CrowdProfileHelper.ACTION_PROFILE_ACTIVITY_GET_UPDATED");
		filter.addAction("CrowdProfileService.RESULT_PROFILE_ACTIVITY_DELETE");
		if (getActivity() != null) {
			getActivity().registerReceiver(feedReceiver = new FeedUpdateReceiver(), filter);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null) {
			// This unregisters the same receiver instance that onStart registered.
			getActivity().unregisterReceiver(feedReceiver);
		}
	}
	
	/**
	 * Only when the shared-preferences flag says the profile activity has been fetched are the
	 * page's rows used: their tracks are marked through SpotifyHelper3, the rows are appended and
	 * the page advances (after loading page 2, the next call asks for page 3). Without the flag
	 * nothing is appended, the page stays the same and suppressEmptyState is set. The handler is
	 * returned in both cases.
	 */
	protected CoreFeedbackHandler loadFeedbacks() {
		CoreFeedbackHandler feedbacksHandle = CrowdProfileService.loadProfileActivity(getActivity(), currentPage);
		if (CrowdProfileHelper.isFetched(getActivity(), "CrowdProfileHelper.CROWD_PROFILE_HELPER_SHARED_PREFS.CROWD_PROFILE_HELPER_PROFILE_ACTIVITY_FETCHED")) {
			ArrayList<MXMCoreFeedback> feedbacks = feedbacksHandle.getList();
			SpotifyHelper3.markFeedbackTracks(getContext(), feedbacks);
			pendingItems.addAll(feedbacks);
			currentPage++;
			suppressEmptyState = false;
		} else {
			suppressEmptyState = true;
		}
		queryValue = System.currentTimeMillis();
		return feedbacksHandle;
	}
	
	@Override
	protected ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
		View rowView = inflater.inflate(R.layout.fragment_profile_activity_feed_list_item, parent, false);
		FeedViewHolder holder = new FeedViewHolder(rowView);
		holder.leftContainer = (LinearLayout) holder.contentView.findViewById(R.id.fragment_profile_list_item_left_container);
		holder.topContainer = (LinearLayout) holder.contentView.findViewById(R.id.fragment_profile_list_item_top_container);
		holder.bottomContainer = (FrameLayout) holder.contentView.findViewById(R.id.fragment_profile_list_item_bottom_container);
		holder.trackInfoContainer = (LinearLayout) holder.contentView.findViewById(R.id.fragment_profile_list_item_track_info_container);
		holder.feedbackType = (TextView) holder.contentView.findViewById(R.id.fragment_profile_list_item_feedback_type);
		holder.trackName = (TextView) holder.contentView.findViewById(R.id.fragment_profile_list_item_track_name);
		holder.artistName = (TextView) holder.contentView.findViewById(R.id.fragment_profile_list_item_artist_name);
		holder.streamingLogo = (ImageView) holder.contentView.findViewById(R.id.streaming_logo);
		// The logo image is set once per holder here, and binding only toggles its visibility.
		holder.streamingLogo.setImageResource(R.drawable.spotify_logo);
		holder.feedbackDate = (TextView) holder.contentView.findViewById(R.id.fragment_profile_list_item_feedback_date);
		holder.feedbackBadge = (ImageView) holder.contentView.findViewById(R.id.fragment_profile_list_item_feedback_badge);
		holder.trackImage = (ImageView) holder.contentView.findViewById(R.id.fragment_profile_list_item_track_image);
		holder.contextButton = (ImageView) holder.contentView.findViewById(R.id.fragment_profile_list_item_context_button);
		return holder;
	}
	
	protected void bindFeedback(ItemViewHolder itemHolder, MXMCoreFeedback feedback, int position) {
		FeedViewHolder holder = (FeedViewHolder) itemHolder;
		holder.trackName.setText(feedback.getTrack().getTrackName());
		holder.artistName.setText(feedback.getTrack().getArtistName());
		TypefaceHelper.applyTypeface(holder.feedbackType, TypefaceHelper.FontAsset.ROBOTO_LIGHT);
		TypefaceHelper.applyTypeface(holder.trackName, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
		TypefaceHelper.applyTypeface(holder.artistName, TypefaceHelper.FontAsset.ROBOTO_LIGHT);
		TypefaceHelper.applyTypeface(holder.feedbackDate, TypefaceHelper.FontAsset.ROBOTO_LIGHT);
		// The logo shows only when Spotify is connected and the track has a Spotify id. Holders
		// are reused, so the GONE branch must hide a logo that an earlier row made visible.
		if (feedback != null && feedback.getTrack() != null && SpotifyHelper3.isSpotifyConnected(getActivity())) {
			holder.streamingLogo.setVisibility(feedback.getTrack().hasSpotifyId() ? View.VISIBLE : View.GONE);
		} else {
			holder.streamingLogo.setVisibility(View.GONE);
		}
		Picasso.with(getActivity()).load(feedback.getTrack().getCoverArt(getActivity(), 1)).fit().centerCrop().error(R.drawable.placeholder_album_thumb).into(holder.trackImage);
		Date date = feedback.getLastUpdatedDate();
		Calendar currentDate = Calendar.getInstance();
		// The span runs from the feedback's last update to now with one-second resolution and
		// abbreviated wording; an update 180000 ms ago reads as three minutes ago.
		CharSequence elapsedTime = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
		holder.feedbackDate.setText(elapsedTime);
		Drawable clockIcon = getResources().getDrawable(R.drawable.clock_activity_icon);
		// setCompoundDrawables draws with the drawable's current bounds, so an explicit 8dp square
		// is set before attaching the icon to the left of the date.
		clockIcon.setBounds(0, 0, (int) ViewUtils.dpToPx(8.0F, getActivity()), (int) ViewUtils.dpToPx(8.0F, getActivity()));
		holder.feedbackDate.setCompoundDrawables(clockIcon, null, null, null);
		holder.feedbackDate.setCompoundDrawablePadding((int) ViewUtils.dpToPx(7.0F, getActivity()));
		// Each known feedback type gets its own badge and label. LYRICS_KO and LYRICS_GENERIC_KO
		// share the downvote label, and any other type falls back to the general icon with the
		// type's toString as text.
		if (MXMCoreFeedback.FeedbackType.LYRICS_CHANGED.equals(feedback.getFeedbackType())) {
			holder.feedbackBadge.setImageDrawable(getResources().getDrawable(R.drawable.edit_activity_icon));
			holder.feedbackType.setText(getString(R.string.crowd_profile_edit_action_title));
		} else if (MXMCoreFeedback.FeedbackType.LYRICS_FAVOURITE_ADDED.equals(feedback.getFeedbackType())) {
			holder.feedbackBadge.setImageDrawable(getResources().getDrawable(R.drawable.like_activity_icon));
			holder.feedbackType.setText(getString(R.string.crowd_profile_favorite_action_title));
		} else if (MXMCoreFeedback.FeedbackType.LYRICS_MISSING.equals(feedback.getFeedbackType())) {
			holder.feedbackBadge.setImageDrawable(getResources().getDrawable(R.drawable.edit_activity_icon));
			holder.feedbackType.setText(getString(R.string.crowd_profile_add_action_title));
		} else if (MXMCoreFeedback.FeedbackType.LYRICS_PUBLISHED.equals(feedback.getFeedbackType())) {
			holder.feedbackBadge.setImageDrawable(getResources().getDrawable(R.drawable.edit_activity_icon));
			holder.feedbackType.setText(getString(R.string.crowd_profile_publish_action_title));
		} else if (MXMCoreFeedback.FeedbackType.LYRICS_OK.equals(feedback.getFeedbackType())) {
			holder.feedbackBadge.setImageDrawable(getResources().getDrawable(R.drawable.review_activity_icon));
			holder.feedbackType.setText(getString(R.string.crowd_profile_upvote_action_title));
		} else if (MXMCoreFeedback.FeedbackType.LYRICS_KO.equals(feedback.getFeedbackType())) {
			holder.feedbackBadge.setImageDrawable(getResources().getDrawable(R.drawable.review_activity_icon));
			holder.feedbackType.setText(getString(R.string.crowd_profile_downvote_action_title));
		} else if (MXMCoreFeedback.FeedbackType.LYRICS_GENERIC_KO.equals(feedback.getFeedbackType())) {
			holder.feedbackBadge.setImageDrawable(getResources().getDrawable(R.drawable.review_activity_icon));
			holder.feedbackType.setText(getString(R.string.crowd_profile_downvote_action_title));
		} else if (MXMCoreFeedback.FeedbackType.LYRICS_SUBTITLE_ADDED.equals(feedback.getFeedbackType())) {
			holder.feedbackBadge.setImageDrawable(getResources().getDrawable(R.drawable.sync_activity_icon));
			holder.feedbackType.setText(getString(R.string.crowd_profile_resync_action_title));
		} else if (MXMCoreFeedback.FeedbackType.LYRICS_MUSIC_ID.equals(feedback.getFeedbackType())) {
			holder.feedbackBadge.setImageDrawable(getResources().getDrawable(R.drawable.musicid_activity_icon));
			holder.feedbackType.setText(getString(R.string.crowd_profile_identify_action_title));
		} else {
			holder.feedbackBadge.setImageDrawable(getResources().getDrawable(R.drawable.general_activity_icon));
			holder.feedbackType.setText(feedback.getFeedbackType().toString());
		}
		// The listener is set again on every bind so the captured position matches the row now
		// shown; any exception from the popup is logged rather than thrown.
		holder.contextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					showPopupMenuAt(view, position);
				} catch (Exception e) {
					AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
				}
			}
		});
	}
	
	@Override
	protected String getGeneralErrorMessage() {
		return getResources().getString(R.string.empty_profile_activity_title);
	}
	
	@Override
	protected String getGeneralErrorSubMessage() {
		// A sub-message is picked at random from the array on each call, so the empty state's text
		// can differ between showings.
		return ConfigManager.getRandomStringItem(getActivity(), R.array.empty_profile_activity);
	}
	
	@Override
	protected int getGeneralErrorIconRes() {
		return R.drawable.fragment_profile_no_activity_placeholder;
	}
	
	@Override
	protected void onPullToRefresh() {
		// Paging restarts at page 1 and CrowdProfileHelper is asked to fetch the activity again;
		// the new data comes back as the update broadcast that the receiver handles.
		super.onPullToRefresh();
		currentPage = 1;
		queryValue = System.currentTimeMillis();
		CrowdProfileHelper.getProfileActivity(getActivity());
	}
	
	@Override
	protected void onItemClicked(int position) {
		// A tap tries playback first and opens the track screen only if playback does not start.
		openTrack(position, true);
	}
	
	/**
	 * Tracks of all adapter items are collected in list order so the playback helper gets the
	 * whole feed with position as its start. When playable is false or playTracks returns false,
	 * PushNotificationActivity opens with the artist id, track id and track object. The context
	 * menu's open entry passes false so it always opens the screen.
	 */
	private void openTrack(int position, boolean playable) {
		List<MXMCoreTrack> tracks = new ArrayList<MXMCoreTrack>();
		ArrayList<MXMCoreFeedback> feedbackList = (ArrayList<MXMCoreFeedback>) adapter.getItems();
		for (MXMCoreFeedback feedback : feedbackList) {
			tracks.add(feedback.getTrack());
		}
		if (!playable || !SpotifyHelper.playTracks(getActivity(), tracks, position)) {
			Intent intent = new Intent(getActivity(), PushNotificationActivity.class);
			MXMCoreTrack coreTrack = ((MXMCoreFeedback) adapter.getItem(position)).getTrack();
			// An artist id of zero or below is sent as -1, so the receiving screen gets one value
			// for "no artist".
			if (coreTrack.getArtistId() > 0L) {
				intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", coreTrack.getArtistId());
			} else {
				intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1L);
			}
			intent.putExtra("ModelTrackMXMIdParam", coreTrack.getTrackId());
			intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) coreTrack);
			getHostActivity().startActivity(intent);
		}
	}
	
	private void openArtist(long artistId) {
		// Negative ids are ignored; any other id launches the artist lyrics screen.
		if (artistId < 0L) {
			return;
		}
		ArtistLyricsActivity.launchWithId(getActivity(), artistId);
	}
	
	@Override
	public void onMenuPrepared(View button, Menu menu, int position) {
		try {
			// A position at or past the end of the list builds no menu and leaves
			// contextMenuPosition unchanged.
			if (position >= adapter.getItemCount()) {
				return;
			}
			contextMenuPosition = position;
			MXMCoreFeedback feedback = (MXMCoreFeedback) adapter.getItem(position);
			MXMCoreTrack track = null;
			track = (feedback != null) ? track = feedback.getTrack() : null;
			// Item ids 0, 1 and 2 must match the cases in onContextItemSelected. The artist entry
			// is added only when the track has a positive artist id.
			menu.add(0, 0, 0, R.string.context_menu_lyric_open);
			if (track != null && track.getArtistId() > 0L) {
				menu.add(0, 1, 0, R.string.context_menu_artist_go_to);
			}
			menu.add(0, 2, 0, R.string.context_menu_entry_remove);
		} catch (Exception e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item == null) {
			return false;
		}
		try {
			// Each case reads the item through contextMenuPosition set in onMenuPrepared, and
			// exceptions are logged before falling through to false.
			switch (item.getItemId()) {
			case 0:
				openTrack(contextMenuPosition, false);
				return true;
			case 1:
				MXMCoreFeedback feedback = (MXMCoreFeedback) adapter.getItem(contextMenuPosition);
				long artistId = feedback.getArtistId();
				openArtist(artistId);
				return true;
			case 2:
				// Deletion is handed to the service with the feedback object. The row is not
				// removed here but only when the service's result broadcast reports success.
				Intent serviceIntent = new Intent(getActivity(), CrowdProfileService.class);
				serviceIntent.setAction("CrowdProfileService.ACTION_PROFILE_ACTIVITY_DELETE");
				serviceIntent.putExtra("CrowdProfileService.EXTRA_FEEDBACK", adapter.getItem(contextMenuPosition));
				getActivity().startService(serviceIntent);
				return true;
			default:
				break;
			}
		} catch (Exception e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Caches the row's child views, looked up once in createItemViewHolder, so binding does no
	 * view searches.
	 */
	class FeedViewHolder extends ItemViewHolder {
		LinearLayout leftContainer;
		LinearLayout topContainer;
		FrameLayout  bottomContainer;
		LinearLayout trackInfoContainer;
		TextView     feedbackType;
		TextView     trackName;
		TextView     artistName;
		ImageView    trackImage;
		ImageView    feedbackBadge;
		TextView     feedbackDate;
		ImageView    streamingLogo;
		ImageView    contextButton;
		
		public FeedViewHolder(View rowView) {
			super(rowView);
		}
	}
	
	class FeedUpdateReceiver extends BroadcastReceiver {
		/**
		 * Only the enclosing fragment creates this receiver, in onStart.
		 */
		private FeedUpdateReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// An update rewinds to page 1 with a new queryValue and loads again; the null check
			// covers a broadcast that arrives before the scroll listener exists.
			if ("CrowdProfileHelper.ACTION_PROFILE_ACTIVITY_GET_UPDATED".equals(intent.getAction())) {
				queryValue = System.currentTimeMillis();
				currentPage = 1;
				if (scrollListener != null) {
					scrollListener.loadMore();
				}
			} else if ("CrowdProfileService.RESULT_PROFILE_ACTIVITY_DELETE".equals(intent.getAction())) {
				// When the result flag is false or missing, only an error toast is shown and the
				// list stays as it is.
				if (intent.getBooleanExtra("CrowdProfileService.EXTRA_FEEDBACK_DELETE_RESULT", false)) {
					MXMCoreFeedback feedback = (MXMCoreFeedback) intent.getParcelableExtra("CrowdProfileService.EXTRA_FEEDBACK");
					ProfileActivityFeedFragment frag = ProfileActivityFeedFragment.this;
					if (frag == null || frag.adapter == null) {
						return;
					}
					// Remove the deleted entry from the list
					int itemCount = frag.adapter.getItemCount();
					// Rows are matched by key, and only the first match is removed before the loop
					// stops. If no key matches, the list is left unchanged.
					for (int i = 0; i < itemCount; ++i) {
						MXMCoreFeedback f = (MXMCoreFeedback) frag.adapter.getItem(i);
						if (f.getKey().equals(feedback.getKey())) {
							frag.adapter.removeItem(f);
							break;
						}
					}
					// Removing the last remaining row switches the fragment to its empty state.
					if (adapter.getItemCount() == 0) {
						frag.onEmptyState();
					}
				} else {
					Toast.makeText(getActivity(), R.string.fragment_syncing_submit_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
