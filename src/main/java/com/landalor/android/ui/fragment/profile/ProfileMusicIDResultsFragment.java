/*
 * Shows the user's music-identification history as an endlessly paged list of track rows, each
 * with title, artist, relative time, cover art, a streaming logo and an overflow menu. Pages come
 * from CrowdProfileService through loadHistoryPage, which appends them to pendingItems and
 * advances currentPage. A broadcast receiver, registered in onStart and unregistered in onStop,
 * restarts paging from page 1 when a history sync completes and removes a row when a delete result
 * arrives. onMenuPrepared or a row click sets selectedPosition, which the track launcher, artist
 * page and delete request then read as their adapter index.
 */
package com.landalor.android.ui.fragment.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.model.MXMCoreFeedback;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ui.SpotifyHelper;
import app.ui.CoreFeedbackHandler;
import app.ui.BaseResponse;
import app.ui.RoundedButtonDrawable;
import app.ui.CrowdProfileService;
import app.ui.R;
import app.ui.ConfigManager;
import app.ui.ArtistLyricsActivity;
import app.ui.PushNotificationActivity;
import app.ui.AnalyticsHelper;
import app.ui.MusicIdActivity;
import app.ui.CrowdProfileHelper;
import app.ui.AppLogger;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.SpotifyHelper3;

/**
 * The base list class owns the adapter, scroll listener, paging counter, pending items and query
 * timestamp used here; this subclass supplies page loading, row creation, binding and the empty
 * state.
 */
public class ProfileMusicIDResultsFragment extends EndlessListFragment {

    /**
     * Row view holder whose fields are filled by createItemViewHolder after construction, not by
     * the constructor.
     */
    class FeedbackViewHolder extends EndlessListFragment.ItemViewHolder {
        private TextView subtitleView;
        private TextView titleView;
        private ImageView iconView;
        private ImageView menuButton;

        public FeedbackViewHolder(View rootView) {
            super(rootView);
        }

        private TextView timeView;
        private ImageView streamingLogo;
    }

    /**
     * Handles two broadcast actions: sync completion, which reloads the list, and the delete
     * result sent back after onContextItemSelected asks the service to delete an entry.
     */
    class HistoryUpdateReceiver extends BroadcastReceiver {
        private HistoryUpdateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("CrowdProfileHelper.CLOUD_MUSICID_HISTORY_GET_UPDATED_COMPLETED".equals(intent.getAction())) {
                    // Resets paging so the next load asks for page 1 again; the scroll listener is
                    // checked for null before it triggers that load.
                    queryValue = System.currentTimeMillis();
                    currentPage = 1;
                    if (scrollListener != null) scrollListener.loadMore();
                } else if ("CrowdProfileService.RESULT_MUSICID_DELETE".equals(intent.getAction())) {
                    // A missing extra defaults to false, so it is treated as a failed delete and
                    // shows the error toast.
                    final boolean success = intent.getBooleanExtra("CrowdProfileService.EXTRA_FEEDBACK_DELETE_RESULT", false);
                    if (success) {
                        final MXMCoreFeedback feedback = intent.getParcelableExtra("CrowdProfileService.EXTRA_FEEDBACK");
                        if (feedback != null) {
                            final EndlessListFragment.EndlessAdapter adapter = ProfileMusicIDResultsFragment.this.adapter;
                            if (adapter != null) {
                                // The count is read once before the loop, but the loop stops at
                                // the first removal, so the shrinking adapter is never indexed
                                // past its end.
                                final int count = adapter.getItemCount();
                                for (int i = 0; i < count; i++) {
                                    final MXMCoreFeedback adapterFeedback = (MXMCoreFeedback) adapter.getItem(i);
                                    // Keys are compared only when present, so keyless entries
                                    // match by their track ids alone.
                                    if (adapterFeedback != null) {
                                        // Entries without a key are matched by their track id
                                        if ((TextUtils.isEmpty(adapterFeedback.getKey())
                                                && TextUtils.isEmpty(feedback.getKey())
                                                && adapterFeedback.getTrack().getTrackId() == feedback.getTrack().getTrackId())
                                                ||
                                                (!TextUtils.isEmpty(feedback.getKey())
                                                && TextUtils.equals(adapterFeedback.getKey(), feedback.getKey()))) {
                                            // For example, if the deleted entry has key k1, only
                                            // the row keyed k1 is removed, whatever its track id;
                                            // if both keys are empty, a row with the same track
                                            // id, say 42, is removed.
                                            adapter.removeItem(adapterFeedback);
                                            break;
                                        }
                                    }
                                }
                                // Removing the last row switches the fragment to its empty-history
                                // state.
                                if (adapter.getItemCount() == 0) {
                                    onEmptyState();
                                }
                            }
                        }
                    } else {
                        // Shown when the service reports the delete failed; the list is left
                        // unchanged.
                        Toast.makeText(
                                getHostActivity(),
                                R.string.fragment_syncing_submit_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Resources.NotFoundException e) {
                // Only a missing resource is caught here; any other exception from the receiver
                // propagates.
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaced by a new receiver on each onStart; the same instance is unregistered in onStop.
     */
    private ProfileMusicIDResultsFragment.HistoryUpdateReceiver receiver;
    /**
     * Stays -1 until a row is clicked or a context menu is prepared; the track launcher, artist
     * page and delete request use it as their adapter index.
     */
    private int selectedPosition = -1;

    @Override
    protected void bindItem(ItemViewHolder holder, Parcelable feedback, int pos) {
        bindFeedbackItem(holder, (MXMCoreFeedback) feedback, pos);
    }

    @Override
    protected BaseResponse loadPage() {
        return loadHistoryPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu below, which clears the menu, so this screen shows no
        // options items.
        setHasOptionsMenu(true);
        setDropshadowVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The general error layout is the profile empty layout, whose action button is styled in
        // ensureGeneralErrorView.
        return new MXMFragment.Builder()
                .withLayout(getLayoutId()).withGeneralErrorRes(R.layout.fragment_profile_empty_layout)
                .withConnectionError().withLoaderVisible(true).build(getHostActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        // The list is reset only when nothing is loaded yet, so rows already shown survive when
        // the content view is ensured again.
        if (!hasLoadedItems()) {
            resetList();
        }
        swipeEnabled = true;
        queryValue = System.currentTimeMillis();
        scrollListener.loadMore();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CrowdProfileHelper.CLOUD_MUSICID_HISTORY_GET_UPDATED_COMPLETED");
        filter.addAction("CrowdProfileService.RESULT_MUSICID_DELETE");
        if (getHostActivity() != null) {
            // The new receiver is stored in the field so onStop can unregister that same instance.
            getHostActivity().registerReceiver(receiver = new ProfileMusicIDResultsFragment.HistoryUpdateReceiver(), filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getHostActivity() != null) {
            getHostActivity().unregisterReceiver(receiver);
        }
    }

    protected CoreFeedbackHandler loadHistoryPage() {
        // Loads the page numbered currentPage. Rows are used only once the history-fetched flag is
        // set: for example, page 1 is appended to pendingItems and currentPage becomes 2 for the
        // next loadMore. Until then, the empty state is suppressed so the "no history" view does
        // not appear before the first fetch.
        CoreFeedbackHandler returnVal = CrowdProfileService.loadMusicIdHistory(getHostActivity(), currentPage);
        if (CrowdProfileHelper.isFetched(
                getHostActivity(),
                "CrowdProfileHelper.CROWD_PROFILE_HELPER_SHARED_PREFS.CROWD_PROFILE_HELPER_ID_HISTORY_FETCHED")) {
            final ArrayList<MXMCoreFeedback> list = returnVal.getList();
            SpotifyHelper3.markFeedbackTracks(getAppContext(), list);
            pendingItems.addAll(list);
            currentPage++;
            suppressEmptyState = false;
        } else {
            suppressEmptyState = true;
        }
        // The query timestamp is refreshed in both branches.
        queryValue = System.currentTimeMillis();
        return returnVal;
    }

    @Override
    protected ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.track_list_item_favourites, container, false);
        ProfileMusicIDResultsFragment.FeedbackViewHolder holder = new ProfileMusicIDResultsFragment.FeedbackViewHolder(root);
        // Views are looked up in the base holder's contentView; font padding is turned off on the
        // two text lines.
        holder.titleView = (TextView) holder.contentView.findViewById(R.id.line1);
        holder.titleView.setIncludeFontPadding(false);
        holder.subtitleView = (TextView) holder.contentView.findViewById(R.id.line2);
        holder.subtitleView.setIncludeFontPadding(false);
        holder.timeView = (TextView) holder.contentView.findViewById(R.id.line3);
        holder.streamingLogo = (ImageView) (holder.contentView.findViewById(R.id.streaming_logo));
        // The logo image is set once per holder; bindFeedbackItem only toggles its visibility.
        holder.streamingLogo.setImageResource(R.drawable.spotify_logo);
        TypefaceHelper.applyTypeface(holder.titleView, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
        TypefaceHelper.applyTypeface(holder.subtitleView, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
        holder.iconView = (ImageView) holder.contentView.findViewById(R.id.icon);
        holder.menuButton = (ImageView) holder.contentView.findViewById(R.id.content_menu_img);
        return holder;
    }

    protected void bindFeedbackItem(ItemViewHolder holder, final MXMCoreFeedback feedback, final int position) {
        ProfileMusicIDResultsFragment.FeedbackViewHolder feedbackHolder = (ProfileMusicIDResultsFragment.FeedbackViewHolder) holder;
        feedbackHolder.titleView.setText(feedback.getTrack().getTrackLocalName());
        feedbackHolder.subtitleView.setText(feedback.getTrack().getArtistLocalName());
        try {
            // The create timestamp is parsed as epoch milliseconds and shown relative to now. For
            // example, a value 300000 ms in the past gives an abbreviated span of five minutes. A
            // non-numeric value is logged and leaves the time view unchanged.
            Date commentDate = new Date(Long.parseLong(feedback.getCreateTimestamp()));
            Calendar cal = Calendar.getInstance();
            CharSequence time = DateUtils.getRelativeTimeSpanString(
                    commentDate.getTime(), cal.getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            feedbackHolder.timeView.setText(time);
        } catch (NumberFormatException nfe) {
            AppLogger.errorWithThrowable(getTAG(), nfe.getMessage(), nfe);
        }
        // The logo is shown only when Spotify is connected and the track has a Spotify id;
        // otherwise it is hidden.
        if (feedback != null && feedback.getTrack() != null && SpotifyHelper3.isSpotifyConnected(getHostActivity())) {
            feedbackHolder.streamingLogo.setVisibility(feedback.getTrack().hasSpotifyId() ? View.VISIBLE : View.GONE);
        } else {
            feedbackHolder.streamingLogo.setVisibility(View.GONE);
        }
        // Picasso fits and center-crops the cover into the icon, falling back to the album
        // placeholder if loading fails.
        Picasso.with(getHostActivity()).load(feedback.getTrack().getCoverArt(getHostActivity(), 1)).fit().centerCrop().error(R.drawable.placeholder_album_thumb).into(feedbackHolder.iconView);
        // The listener captures the position passed at bind time, and failures while showing the
        // popup are logged rather than thrown.
        feedbackHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showPopupMenuAt(v, position);
                } catch (Exception ignored) {
                    AppLogger.errorWithThrowable(EndlessListFragment.getTAG(), ignored.getMessage(), ignored);
                }
            }
        });
    }

    @Override
    public void ensureGeneralErrorView() {
        super.ensureGeneralErrorView();

        if (this.generalErrorView != null) {
            final TextView button = (TextView) generalErrorView.findViewById(R.id.fragment_profile_error_button);
            // Without the button in the inflated error layout, styling is skipped.
            if (button == null) return;
            button.setText(getString(R.string.identify_lyrics).toUpperCase(Locale.getDefault()));
            // The label is upper-cased in the default locale, then letter spacing of 1.0 is
            // applied to it.
            button.setText(ViewUtils.applyLetterSpacing(button.getText(), 1.0f));
            button.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getHostActivity()));
            int color = -1;
            // From API level M, the color is resolved against the host activity's theme; older
            // levels use the overload without a theme.
            if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.M)) {
                color = getResources().getColor(R.color.mxm_detail, getHostActivity().getTheme());
            } else {
                color = getResources().getColor(R.color.mxm_detail);
            }
            // Normal and pressed states use the same color, so the button does not change color
            // when pressed.
            button.setBackgroundDrawable(new RoundedButtonDrawable.Builder(getHostActivity()).setNormalColor(color).setPressedColor(color).build());
            button.setTextColor(Color.WHITE);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getHostActivity() != null) {
                        Intent intentMusicID = new Intent(getHostActivity(), MusicIdActivity.class);
                        // SINGLE_TOP reuses an existing MusicIdActivity that is already on top
                        // instead of stacking a second one.
                        intentMusicID.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        getHostActivity().startActivity(intentMusicID);

                    }
                }
            });
            // The button is hidden only in landscape on screens that are not large.
            if (!ViewUtils.isLargeScreen(getHostActivity()) && ViewUtils.isLandscape(getHostActivity())) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getGeneralErrorMessage() {
        return getResources().getString(R.string.empty_fingerprint_history_title);
    }

    @Override
    protected String getGeneralErrorSubMessage() {
        // A random entry from the string array is picked on each call, so the sub-message can
        // change between displays.
        return ConfigManager.getRandomStringItem(getHostActivity(), R.array.empty_fingerprint_history);
    }

    @Override
    protected int getGeneralErrorIconRes() {
        return R.drawable.fragment_profile_no_history_placeholder;
    }

    @Override
    protected void onPullToRefresh() {
        super.onPullToRefresh();
        // This resets paging and requests a history fetch but loads no page itself; the receiver's
        // handling of the completed broadcast starts loading again from page 1.
        currentPage = 1;
        queryValue = System.currentTimeMillis();
        CrowdProfileHelper.getMusicIdHistory(getHostActivity());

    }

    @Override
    protected void onItemClicked(int position) {
        // Negative positions are ignored; a valid one is stored before the Spotify-first track
        // launch.
        if (position >= 0) {
            selectedPosition = position;
            startTrackActivity(true);
        }
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.profile_gamification_identified_lyrics);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
    }

    /**
     * Collects every row's track. When asked, it first tries SpotifyHelper.playTracks starting at
     * selectedPosition. If it is not asked to, or that returns false, it opens
     * PushNotificationActivity for the selected track. Row clicks pass true; the "open lyric" menu
     * item passes false.
     */
    private void startTrackActivity(boolean tryPlayFromSpotify) {
        if (getHostActivity() != null) {
            AnalyticsHelper.logEvent("view.musicid.history.clicked.item");
        }
        List<MXMCoreTrack> tracks = new ArrayList<MXMCoreTrack>();
        for (MXMCoreFeedback feedback : ((ArrayList<MXMCoreFeedback>) adapter.getItems())) {
            tracks.add(feedback.getTrack());
        }
        if (!tryPlayFromSpotify || !SpotifyHelper.playTracks(getHostActivity(), tracks, selectedPosition)) {
            Intent intent = new Intent(getHostActivity(), PushNotificationActivity.class);
            final MXMCoreTrack track = ((MXMCoreFeedback) adapter.getItem(selectedPosition)).getTrack();
            final ModelTrack modelTrack = new ModelTrack();
            modelTrack.setTrack(track);
            if (modelTrack != null && modelTrack.getTrack() != null && modelTrack.getTrack().getLocalArtistId() > 0L) {
                intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", modelTrack.getTrack().getLocalArtistId());
            } else {
                // An artist id of 0 or below is sent as -1.
                intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1L);
            }
            intent.putExtra("com.landalor.android.FROM_MUSICID", false);
            if (modelTrack != null && modelTrack.getTrack() != null) {
                intent.putExtra("ModelTrackMXMIdParam", modelTrack.getTrack().getTrackId());
                intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) modelTrack.getTrack());
            }
            startActivity(intent);
        }
    }

    private void openArtistPage() {
        try {
            final MXMCoreTrack track = ((MXMCoreFeedback) adapter.getItem(selectedPosition)).getTrack();
            final ModelTrack modelTrack = new ModelTrack();
            modelTrack.setTrack(track);
            // Returns without launching when the track is missing or its artist id is negative;
            // any exception, such as a bad index, is printed.
            if (modelTrack.getTrack() == null || modelTrack.getTrack().getLocalArtistId() < 0L) {
                return;
            }
            ArtistLyricsActivity.launchWithId(getHostActivity(), modelTrack.getTrack().getLocalArtistId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMenuPrepared(final View v, final Menu menu, final int position) {
        try {
            // Positions past the adapter's end get no menu items.
            if (position >= adapter.getItemCount()) {
                return;
            }
            // The item ids 0, 2 and 3 must match the cases in onContextItemSelected; the artist
            // item is added only for a positive local artist id.
            menu.add(0, 0, 0, R.string.context_menu_lyric_open);
            final MXMCoreTrack track = ((MXMCoreFeedback) adapter.getItem(position)).getTrack();
            if (track != null) {
                if (track.getLocalArtistId() > 0L) {
                    menu.add(0, 2, 0, R.string.context_menu_artist_go_to);
                }
            }
            // Stored so the chosen menu item acts on this row.
            selectedPosition = position;
            menu.add(0, 3, 0, R.string.context_menu_entry_remove);
        } catch (final Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item == null) return false;
        try {
            switch (item.getItemId()) {
                case 0: {
                    startTrackActivity(false);
                    return true;
                }
                case 2: {
                    openArtistPage();
                    return true;
                }
                case 3: {
                    // Asks the service to delete the selected entry; the row is removed only when
                    // the receiver later gets a successful delete result, and a failure shows a
                    // toast instead.
                    Intent intent = new Intent(getHostActivity(), CrowdProfileService.class);
                    intent.setAction("CrowdProfileService.ACTION_MUSICID_DELETE");
                    intent.putExtra("CrowdProfileService.EXTRA_FEEDBACK", adapter.getItem(selectedPosition));
                    getHostActivity().startService(intent);
                    return true;
                }
                default:
                    break;
            }
        } catch (final Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
        // Unknown item ids and caught exceptions return false, so other handlers can process the
        // item.
        return false;
    }
}
