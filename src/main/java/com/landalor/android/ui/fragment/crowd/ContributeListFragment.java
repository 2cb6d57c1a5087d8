/*
 * Shows a paged list of tracks the user can contribute to for one crowd action (edit, review, sync
 * or translate), and opens the matching editor when a track is tapped. The action and source come
 * from saved state, arguments or the activity intent. The action also picks the result broadcast
 * the fragment listens for while resumed, and a successful result reloads the list from page one.
 * loadTracks fetches each page from the user session, except that sync pages are sliced from
 * tracks already held in ContributeViewModel when enough of them remain. Rows show cover art,
 * names and a streaming logo, and a context menu offers the artist and lyrics.
 */
package com.landalor.android.ui.fragment.crowd;

import app.ui.TranslationsHelper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.fragment.crowd.contribute.ContributeViewModel;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.landalor.android.model.Language;

import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.ArtistLyricsActivity;
import app.ui.BaseResponse;
import app.ui.CommunityActivity;
import app.ui.ConfigManager;
import app.ui.CrowdLyricsActivity;
import app.ui.CrowdMenuHelper;
import app.ui.DialogBuilder;
import app.ui.AppLogger;
import app.ui.MxmActivity;
import app.ui.MxmApplication;
import app.ui.PushNotificationActivity;
import app.ui.RequestPriority;
import app.ui.SendSyncService;
import app.ui.SpotifyHelper3;
import app.ui.TrackResultHandler;
import app.ui.TypefaceHelper;
import app.ui.ViewModelLookup;

public class ContributeListFragment extends EndlessListFragment {
	
	
	/**
	 * Decides where pages come from, which result broadcast is watched and what a click opens; it
	 * is saved by ordinal in onSaveInstanceState.
	 */
	private CrowdMenuHelper.CrowdActionType action;
	private CommunityActivity.CommunitySource source;
	/**
	 * Row index recorded by onMenuPrepared and read by onContextItemSelected when a menu item is
	 * picked.
	 */
	private int selectedPosition;
	private ActionResultReceiver receiver = new ActionResultReceiver();
	/**
	 * Stays null if onCreate could not pick an action, and then the receiver is neither registered
	 * nor unregistered.
	 */
	private IntentFilter resultFilter;

	/**
	 * Turns a service result broadcast into a success flag. Edit and review results both read the
	 * same submitted-successfully extra, sync results a status code checked by StatusCode, and
	 * translate results their own boolean. Only success triggers a pull-to-refresh; a failure or
	 * any exception leaves the list as it is.
	 */
	class ActionResultReceiver extends BroadcastReceiver {

		private ActionResultReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast that arrives after the fragment has left its activity is ignored.
			if (getActivity() == null){
				return;
			}
			
			boolean success = false;
			
			try {
				switch(action) {
					case EDIT:
						success = intent.getBooleanExtra("CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY", false);
						break;
					case REVIEW:
						success = intent.getBooleanExtra("CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY", false);
						break;
					case SYNC:
						// A missing status defaults to -1 before the success check.
						success = StatusCode.isSuccess(intent.getIntExtra(SendSyncService.EXTRA_STATUS, -1));
						break;
					case TRANSLATE:
						success = intent.getBooleanExtra("TranslationsService.EXTRA_RESULT_SUCCESS", false);
						break;
				}
				
				if (success){
					onPullToRefresh();
				}
		    } catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state wins over arguments, which win over the activity intent. A missing key gives
		// ordinal 0, the first constant of each enum, and an ordinal beyond the enum's range
		// throws.
		if (savedInstanceState != null) {
			action = CrowdMenuHelper.CrowdActionType.values()[savedInstanceState.getInt("CommunityActivity.EXTRA_ACTION", 0)];
			source = CommunityActivity.CommunitySource.values()[savedInstanceState.getInt("CommunityActivity.EXTRA_SOURCE", 0)];
		} else if (getArguments() != null) {
			action = CrowdMenuHelper.CrowdActionType.values()[getArguments().getInt("CommunityActivity.EXTRA_ACTION", 0)];
			source = CommunityActivity.CommunitySource.values()[getArguments().getInt("CommunityActivity.EXTRA_SOURCE", 0)];
		} else if (getActivity() != null && getActivity().getIntent() != null) {
			action = CrowdMenuHelper.CrowdActionType.values()[getActivity().getIntent().getIntExtra("CommunityActivity.EXTRA_ACTION", 0)];
			source = CommunityActivity.CommunitySource.values()[getActivity().getIntent().getIntExtra("CommunityActivity.EXTRA_SOURCE", 0)];
		}
		
		// If none of the three sources was present, action is still null and the switch throws;
		// the catch then leaves resultFilter null, which keeps onResume and onPause from touching
		// the receiver.
		try{
			String actionResult = null;

			switch(action) {
				case EDIT:
					actionResult = "CrowdLyricsService.ACTION_POST_LYRICS_RESULT";
					break;
				case REVIEW:
					actionResult = "CrowdLyricsService.ACTION_SEND_POLL_VOTE_RESULT";
					break;
				case SYNC:
					actionResult = SendSyncService.ACTION_RESULT;
					break;
				case TRANSLATE:
					actionResult = "TranslationsService.ACTION_POST_TRANSLATION_RESULT";
					break;
			}
			
			resultFilter = new IntentFilter(actionResult);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void ensureContentView() {
		super.ensureContentView();
		
		// Items that are already loaded are kept, so returning to the view does not empty the
		// list.
		if (!hasLoadedItems()) {
			resetList();
		}
		
		// Stamps queryValue with the current time; onContextItemSelected sends the artist id only
		// while queryValue is positive.
		queryValue = System.currentTimeMillis();
		scrollListener.reset();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void ensureLoaderView() {
		super.ensureLoaderView();
		
		((ViewGroup)getView()).removeView(loaderView);
		ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		FrameLayout layout = new FrameLayout(getContext());
		layout.setId(R.id.mxm_fragment_loader);
		layout.setFocusable(false);
		layout.setVisibility(View.VISIBLE);
		layout.addView(progressBar, 0 ,layoutParams);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		((ViewGroup)getView()).addView(layout, 0 ,params);
		loaderView = layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration here and removal in onPause share the same null check, so the receiver is
		// registered only while the fragment is resumed.
		if (resultFilter != null) {
			getActivity().registerReceiver(receiver, resultFilter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (resultFilter != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_endless_list_swipe_refresh;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			// Request code 207 only redraws the existing rows; no page is fetched again.
			case 207:
				adapter.notifyDataSetChanged();
				break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads these ordinals back through values()[...], so reordering either enum
		// would change what a restored fragment gets.
		outState.putInt("CommunityActivity.EXTRA_ACTION", action.ordinal());
		outState.putInt("CommunityActivity.EXTRA_SOURCE", source.ordinal());
	}
	
	@Override
	protected void onItemClicked(int position) {
		MXMCoreTrack item = (MXMCoreTrack) getAllItems().get(position);
		
		// Each action opens its own flow for the tapped track through CrowdMenuHelper, passing a
		// dashboard or profile entry source.
		switch(action) {
			case EDIT:
				CrowdMenuHelper.startAddLyrics(getHostActivityOf(MxmActivity.class), item, null, CrowdLyricsActivity.LyricsEventType.ADD_DASHBOARD);
			break;
			
			case REVIEW:
				CrowdMenuHelper.startVoteLyrics(getHostActivityOf(MxmActivity.class), item, null, null , CrowdLyricsActivity.LyricsEventType.REVIEW_DASHBOARD);
			break;
			
			case SYNC:
				if (getActivity() == null) {
					break;
				}
				
				ContributeViewModel viewModel = ViewModelLookup.of(getActivity()).get(ContributeViewModel.class);
				// While the view model still wants tracks loaded, the Spotify connect dialog is
				// shown instead of the sync editor.
				if (viewModel.shouldLoadTracks()) {
					showSpotifyDialog();
				} else {
					CrowdMenuHelper.startSync(getHostActivityOf(MxmActivity.class), item, null, CrowdMenuHelper.SyncEntrySource.SYNC_DASHBOARD);
				}
				break;

			case TRANSLATE:
				CrowdMenuHelper.startTranslationEdit(getHostActivityOf(MxmActivity.class), item, null, null, null, CrowdMenuHelper.TranslationEntrySource.PROFILE, CrowdMenuHelper.ViewPlacement.PLAYER);
				break;
		}
	}

	
	@Override
	protected BaseResponse loadPage() {
		return loadTracks();
	}

	/**
	 * Fetches page currentPage for the current action. When a list comes back, the list is added
	 * to pendingItems and currentPage advances; a null list leaves the page number unchanged, so
	 * the same page is requested next time. Edit, review and translate mark streaming tracks in
	 * the result, while the server sync path filters them.
	 */
	protected TrackResultHandler loadTracks() {
		ArrayList<MXMCoreTrack> data = null;
		
		TrackResultHandler response = null;
		
		switch(action) {
			case EDIT:
				response = MxmApplication.getUserSession().fetchEditLyrics(getContext(), currentPage, new MXMTurkey(RequestPriority.FOREGROUND));
				data = response.getList();
				SpotifyHelper3.markStreamingTracks(getContext(), data);
				break;
			
			case REVIEW:
				response = MxmApplication.getUserSession().fetchReviewLyrics(getContext(), currentPage, TranslationsHelper.getCurrentLanguage(getContext()), new MXMTurkey(RequestPriority.FOREGROUND));
				data = response.getList();
				SpotifyHelper3.markStreamingTracks(getContext(), data);
				break;
			
			case SYNC:
				ContributeViewModel viewModel = ViewModelLookup.of(getActivity()).get(ContributeViewModel.class);
				List<MXMCoreTrack> all = viewModel.getTracksByAction().get(CrowdMenuHelper.CrowdActionType.SYNC);
				// Pages are 30 tracks wide and currentPage starts at 1, so page 2 starts at index
				// 30.
				int firstIndex = (currentPage - 1) * 30;

				if (all != null 
						&& (all.size() > firstIndex)
						) {
					
					int lastIndex = firstIndex + 30;
					
					// Trims the end of a short last page. With 45 tracks on page 2, firstIndex is
					// 30 and lastIndex is 60; since 45 <= 59, lastIndex becomes 30 + 15 = 45 and
					// the slice is indexes 30 to 44. With exactly 60 tracks the test fails and 60
					// stays, which already equals the size.
					if (all.size() <= (lastIndex - 1)) {
						//correction needed because last page
						lastIndex = firstIndex + (all.size() - firstIndex);
					}
					
					data = new ArrayList<MXMCoreTrack>();
					data.addAll(all.subList(firstIndex, lastIndex));
					
					//forge the response
					response = new TrackResultHandler();
					StatusCode code = new StatusCode();
					code.setCode(200);
					response.setStatusCode(code);
					response.setAvailable(all.size());
					final ArrayList<MXMCoreTrack> list = new ArrayList<MXMCoreTrack>();
					list.addAll(data);
					response.setList(list);
					break;
				}
				
				// Reached when the view model has no sync list or its list ends before firstIndex,
				// so those pages come from the server.
				response = MxmApplication.getUserSession().fetchSyncTracks(getContext(), currentPage, new MXMTurkey(RequestPriority.FOREGROUND));
				data = response.getList();
				SpotifyHelper3.filterStreamingTracks(getContext(), data);
				break;
				
			case TRANSLATE:
				// The device language, as the configured language's code when known.
				final Language deviceLanguage = ConfigManager.getLanguage(Locale.getDefault().getLanguage());
				response = MxmApplication.getUserSession().fetchTranslationTracks(
						getContext(),
						currentPage,
						deviceLanguage != null ? deviceLanguage.getCode() : Locale.getDefault().getLanguage(),
						new MXMTurkey(RequestPriority.FOREGROUND));
				data = response.getList();
				SpotifyHelper3.markStreamingTracks(getContext(), data);
				break;
		}
		
		// Any list that comes back, even an empty one, clears suppressEmptyState and refreshes
		// queryValue.
		if (data != null) {
			pendingItems.addAll(data);
			currentPage++;
			suppressEmptyState = false;
			queryValue = System.currentTimeMillis();
		}
		
		return response;
	}

	@Override
	protected String getGeneralErrorMessage() {
		return getString(R.string.fragment_cotribute_list_empty);
	}

	@Override
	protected void bindItem(ItemViewHolder v, Parcelable data, int position) {
		bindTrackView(v, (MXMCoreTrack) data, position);
	}

	@Override
	protected ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup container) {
		return new ContributeViewHolder(this, container);
	}
	
	/**
	 * Holds the views of one track row. It reaches the fragment through a WeakReference, and the
	 * menu click handler gives up once that reference has been cleared.
	 */
	static class ContributeViewHolder extends ItemViewHolder {
		public ImageView iconView;
		public ImageView streamingLogo;
		public TextView titleView;
		public TextView subtitleView;
		public View contentMenuView;
		
		private WeakReference<ContributeListFragment> fragmentRef;
		
		public ContributeViewHolder(ContributeListFragment fragment, ViewGroup container) {
			super(LayoutInflater.from(fragment.getActivity()).inflate(
					R.layout.artist_detail_toptracks_list_item, container,
					false));
			
			fragmentRef = new WeakReference<ContributeListFragment>(fragment);
			
			Typeface typeface = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(fragment.getActivity());
			
			titleView = (TextView) contentView.findViewById(R.id.line1);
			titleView.setTypeface(typeface);
			subtitleView = (TextView) contentView.findViewById(R.id.line2);
			// Layouts without line2 fall back to the time view for the album name.
			if (subtitleView == null) {
				subtitleView = (TextView) contentView.findViewById(R.id.time);
			}
			
			subtitleView.setTypeface(typeface);
			
			streamingLogo = (ImageView) contentView.findViewById(R.id.streaming_logo);
			streamingLogo.setImageResource(R.drawable.spotify_logo);
			
			iconView = (ImageView) contentView.findViewById(R.id.icon);
			
			contentMenuView = contentView.findViewById(R.id.content_menu_img);
			contentMenuView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The row position comes from the tag set in bindTrackView; clicks with no
					// live fragment or no Integer tag are dropped.
					if(fragmentRef == null || fragmentRef.get() == null || v == null  || v.getTag() == null || !(v.getTag() instanceof Integer)) return;
					
					try{fragmentRef.get().showPopupMenuAt(v, (Integer) v.getTag());}
					catch(Exception e){AppLogger.errorWithThrowable(getTAG(), e.getMessage(),e);}
				}
			});
		}
	}
	
	protected void bindTrackView(ItemViewHolder v, MXMCoreTrack track, int position) {
		ContributeViewHolder holder = (ContributeViewHolder) v;
		
		if (track == null) {
			return;
		}

		// Missing and empty cover URLs both become null, so both take the same placeholder path.
		String url = (track.getCoverArt100() == null
				|| track.getCoverArt100().length() == 0) ? null : track
						.getCoverArt100();
		Picasso.with(getActivity()).load(url)
		.error(R.drawable.placeholder_album_thumb)
		.placeholder(R.drawable.placeholder_album_thumb).fit()
		.into(holder.iconView);
		
		holder.titleView.setText(track.getTrackName());
		holder.subtitleView.setText(track.getAlbumName());
		
		// The streaming logo shows only when Spotify is connected and the track has a Spotify id.
		holder.streamingLogo.setVisibility(SpotifyHelper3.isSpotifyConnected(getActivity())
				&& track.hasSpotifyId()
				? View.VISIBLE 
				: View.GONE);
		
		// This tag is the position that the menu button's listener passes to showPopupMenuAt.
		holder.contentMenuView.setTag(position);
	}
	
	@Override
	public void onMenuPrepared(View v, Menu menu, int pos) {
		super.onMenuPrepared(v, menu, pos);
		
		// A position past the adapter's items adds no menu entries and leaves selectedPosition
		// unchanged.
		if (pos >= adapter.getItemCount()){
			return;
		}
		
		this.selectedPosition = pos;
		
		// Edit and review lists get only the artist entry; sync and translate lists also get the
		// open-lyrics entry.
		if (action != CrowdMenuHelper.CrowdActionType.EDIT && action != CrowdMenuHelper.CrowdActionType.REVIEW ) {
			menu.add(Menu.NONE, 568, 0, R.string.context_menu_lyric_open);
		}
		menu.add(Menu.NONE, 865, 0, R.string.context_menu_artist_go_to);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// Any exception inside, such as a bad index or cast, is logged and the method returns
			// false.
			if (item == null
					|| adapter == null
					|| selectedPosition < 0
					|| selectedPosition > adapter.getItemCount()
					) {
				return false;
			}
			
			switch (item.getItemId()) {
				case 865: {
					MXMCoreTrack track = (MXMCoreTrack) getAllItems().get(selectedPosition);
					long artistId = track.getArtistId();
					// A negative artist id means no artist page can be opened, so the item is
					// reported as not handled.
					if (artistId < 0) {
						return false;
					}
					
					ArtistLyricsActivity.launchWithId(getActivity(), artistId);
					return true;
				}
	
				case 568: {
					Intent intent = new Intent(getActivity(), PushNotificationActivity.class);
					MXMCoreTrack track = (MXMCoreTrack) getAllItems().get(selectedPosition);
					// ensureContentView, loadTracks and onPullToRefresh all set queryValue to the
					// current time, so the artist id is sent once any of them has run; otherwise
					// -1 is sent in its place.
					if (queryValue != null && ((long)queryValue) > 0) {
						intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", track.getArtistId());
					} else {
						intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", (long)-1);
					}
					intent.putExtra("ModelTrackMXMIdParam", track.getTrackId());
					getHostActivity().startActivity(intent);
					return true;
				} 
				default:
					break;
	    	}
		} catch (Exception e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(),e);
		}
		
    	return false;
 	}
	
	@Override
	protected int getGeneralErrorIconRes() {

		return R.drawable.ic_contribute_empty;
	}

	
	@Override
	protected void onPullToRefresh() {
		currentPage = 1;
		queryValue = System.currentTimeMillis();
		scrollListener.reset();
		showLoader();
	}
	
	/**
	 * Returns without showing anything when the content view or context is gone. The positive
	 * button starts the Spotify login, both buttons dismiss the dialog, and each showing is logged
	 * through logConnectShown.
	 */
	public void showSpotifyDialog(){
		if (getContentView() == null || getContext() == null){
			return;
		}
		
		DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(getContext());
		ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
					R.layout.fragment_contribute_spotify_dialog, null);
		
		((TextView) layout.findViewById(R.id.title)).setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
		((TextView) layout.findViewById(R.id.subtitle)).setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
		
		builder.setView(layout);
		
		builder.setPositiveButton(R.string.fragment_cotribute_spotify_dialog_positive, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	SpotifyHelper3.launchLogin(getActivity());
	        	dialog.dismiss();
	        }
	    });
		
		builder.setNegativeButton(R.string.fragment_cotribute_spotify_dialog_negative, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        }
	    });
		
		builder.show();

		logConnectShown();
	}
	
	/**
	 * A null source would throw here; the catch keeps an analytics failure from reaching the
	 * dialog code.
	 */
	private void logConnectShown(){
		try {
			Bundle params = new Bundle();
			params.putString("source", source.getEventString());
			AnalyticsHelper.sendEventWithBundle("connect_modal_showed", params);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
