/*
 * Runs a keyword search through a background search service and shows its songs or artists in a
 * list, with a per-row context menu. startSearch starts a numbered request and clears the list;
 * the broadcast receiver registered in onCreate ignores any result whose request id is not the
 * latest one, passes the status through accepts, and refills the shared results under a lock. The
 * adapter reads the same list under the same lock, and each row's ResultViewHolder keeps the bound
 * item so that clicks and menus can find it. Query, type, results, per-track artists and last
 * status go through the saved-state Bundle, so a recreated fragment can show them without
 * searching again.
 */
package com.landalor.android.ui.fragment.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreGenre;
import com.landalor.android.model.MXMCoreImage;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.service.BaseSearchMacroService;
import com.landalor.android.service.BaseSearchMacroService.Request;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.ui.R;
import app.ui.CircleTransformOptions;
import app.ui.ConfigManager;
import android.support.v4.content.LocalBroadcastManager;
import app.ui.AppLogger;
import app.ui.NetworkUtils;
import com.squareup.picasso.RequestCreator;
import app.ui.SearchBarController;
import app.ui.StringHelper;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.UiUtils;

/**
 * Subclasses supply the search service class, the streaming logo, per-track logos and what opening
 * a result does; this class runs the search, receives its results and drives the list rows and
 * menus.
 */
public abstract class BaseSearchMacroListFragment extends MXMFragment {

    /**
     * Argument key for the search type, built from the class name: 0 lists songs, 1 lists artists.
     */
    public static final String EXTRA_TYPE = getTAG() + ".EXTRA_TYPE";

    /**
     * Guards results and the adapter's reads of it, between the receiver's refill and the list's
     * getCount and getView calls.
     */
    private final Object lock = new Object();

    /**
     * Items currently shown, in list order: MXMCoreTrack objects for type 0, MXMCoreArtist objects
     * for type 1.
     */
    protected ArrayList < Parcelable > results = new ArrayList < Parcelable >();

    /**
     * Parallel to results for song searches: entry i is the artist of the song at results index i,
     * which is how the context menu finds a song's artist.
     */
    private ArrayList < MXMCoreArtist > trackArtists = new ArrayList < MXMCoreArtist >();
    private ResultsAdapter adapter;
    private SearchResultReceiver resultReceiver = new SearchResultReceiver();
    /**
     * Latest request started; the receiver drops any broadcast whose request id differs from this
     * one's.
     */
    private Request searchRequest;
    private int searchType = 0;
    private String searchQuery;
    /**
     * Status of the last received result, reset to code 0 when the list is cleared;
     * onActivityCreated searches again when it is not a success.
     */
    private StatusCode lastStatus = StatusCode.fromCode(0);

    /**
     * Holder of the row whose popup menu is open, set in onMenuPrepared and cleared after a menu
     * choice.
     */
    private ResultViewHolder menuHolder;
    private int lyricMenuId, artistMenuId;

    /**
     * Context menu ids handed out by generateMenuId, two a fragment, apart from those of the
     * other search screens.
     */
    private static int nextMenuId = 2000;

    /**
     * Returns the current counter and advances it by two, so the first fragment gets 2000 and
     * 2001, the next 2002 and 2003, and so on for the life of the process.
     */
    private static int generateMenuId() {
        int menuId = nextMenuId;
        nextMenuId += 2;
        return menuId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first id goes to the open entry and the next one to the go-to-artist entry.
        int mMenuId = generateMenuId();
        lyricMenuId = mMenuId++;
        artistMenuId = mMenuId++;

        // A restored fragment takes its query, type, lists and status from the Bundle written by
        // onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            searchType = savedInstanceState.getInt("mType");
            searchQuery = savedInstanceState.getString("mQuery");

            ArrayList < Parcelable > mSavedList = savedInstanceState
                    .getParcelableArrayList("mResultsList");
            if (mSavedList != null) {
                results.addAll(mSavedList);
            }

            ArrayList < MXMCoreArtist > mSavedArtists = savedInstanceState
                    .getParcelableArrayList("mResultTrackArtists");
            if (mSavedArtists != null) {
                trackArtists.addAll(mSavedArtists);
            }

            // A Bundle without a status falls back to code 0, so later isSuccess calls never see
            // null.
            lastStatus = savedInstanceState.getParcelable("mLastStatus");
            if (lastStatus == null) {
                lastStatus = StatusCode.fromCode(0);
            }
        } else if (getArguments() != null) {
            searchType = getArguments().getInt(EXTRA_TYPE);
        }

        // Runs in both cases, so a restored state without a query still falls back to the "query"
        // argument.
        if (searchQuery == null && getArguments() != null) {
            searchQuery = getArguments().getString("query");
        }

        // Listens through the app-local broadcast manager; onDestroy unregisters the same
        // receiver.
        IntentFilter mIf = new IntentFilter();
        mIf.addAction(BaseSearchMacroService.ACTION_MACRO_SEARCH_RESULT);
        LocalBroadcastManager.getInstance(getHostContext()).registerReceiver(resultReceiver, mIf);
    }

    @Override
    public View onCreateView(LayoutInflater Inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Root view with a loader shown at first and connection and general error views available
        // for accepts and onEmptyState.
        return new MXMFragment.Builder().withLayout(R.layout.fragment_search_macro_list)
                .withLoaderVisible(true)
                .withConnectionError()
                .withGeneralError()
                .build(getHostContext(), parent);

    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        // A new adapter over the shared results list, so rows restored in onCreate appear at once.
        adapter = new ResultsAdapter();
        ListView list = (ListView) getContentView().findViewById(R.id.fragment_search_macro_list);
        list.setAdapter(adapter);
        UiUtils.enableAutoHideFastScroll(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                try {
                    // Each row's view carries its ResultViewHolder as tag; a row with no bound
                    // item does nothing.
                    ResultViewHolder mIvh = (ResultViewHolder) arg1.getTag();
                    if (mIvh.item == null) {
                        return;
                    }

                    // A tap opens the item with notify true, while the context menu opens it with
                    // notify false.
                    openItem(mIvh.item, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                try {
                    ResultViewHolder mIvh = (ResultViewHolder) arg1.getTag();
                    if (mIvh.item == null) {
                        return false;
                    }
                    // Passes the row root, whose tag is the holder that onMenuPrepared reads back
                    // from its anchor.
                    showPopupMenu(mIvh.root);
                    return true;
                } catch (Exception e) {
                    AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
                }
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setGeneralErrorTextColor(R.color.mxm_text_main);
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // Searches when nothing can be shown (no results or a failed last status); otherwise the
        // restored list is shown without a new request.
        if (results == null || results.isEmpty() || lastStatus == null || !lastStatus.isSuccess()) {
            // A failed status forces a new search even for the same query; with a success status
            // and an empty list, startSearch sees the same query, returns false and the empty
            // state is shown.
            boolean force = lastStatus == null || !lastStatus.isSuccess();
            if (startSearch(searchQuery, force)) {
                showLoader();
            } else {
                onEmptyState();
            }
        } else {
            showContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the query into the toolbar title only when there is one.
        if (!TextUtils.isEmpty(searchQuery)) {
            ToolbarUtils.setTitle(
                    getHostActivity(),
                    getString(
                            R.string.actionbar_title_search_inside,
                            searchQuery));
        }
    }

    @Override
    public boolean isDrawerEnabled() {
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate so no broadcast reaches a destroyed fragment.
        LocalBroadcastManager.getInstance(getHostContext()).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    public void retryLoad() {
        try {
            // Always forces, so retrying the same query starts a new request; the loader is shown
            // only if the request actually started.
            if (startSearch(searchQuery, true)) {
                showLoader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Keys here must match those read back in onCreate.
            outState.putString("mQuery", searchQuery);
            outState.putInt("mType", searchType);
            outState.putParcelableArrayList("mResultsList", results);
            outState.putParcelableArrayList("mResultTrackArtists",
                    (ArrayList < ? extends Parcelable >) trackArtists);
            outState.putParcelable("mLastStatus", lastStatus);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onEmptyState() {
        // Shows a randomly chosen no-results message with the search placeholder image.
        showGeneralErrorWithIcon(
                ConfigManager.getRandomStringItem(getHostContext(),
                        R.array.error_no_lyrics_search_result),
                R.drawable.placeholder_search);
    }

    /**
     * Returns true only when a new request was handed to the service, which also makes it the only
     * request the receiver listens to and empties the list.
     */
    public boolean startSearch(String keywords, boolean force) {
        try {
            // An empty or null query never starts a search.
            if (TextUtils.isEmpty(keywords)) {
                return false;
            }

            // Without force, repeating the current query is skipped: with searchQuery "rock",
            // startSearch("rock", false) returns false and startSearch("rock", true) searches
            // again.
            if (!force && keywords.equals(searchQuery)) {
                return false;
            }
            // Builds the request for the subclass's service class; a request that fails to start
            // leaves the previous request, query and results untouched.
            Request request = new Request(keywords);
            request.withNotify();
            request.setStatus(100);
            if (request
                    .startSearch(getHostContext(), getSearchServiceClass())) {
                // Stored only after the service accepted the request, so the receiver matches
                // result broadcasts against this request's id.
                searchRequest = request;
                searchQuery = keywords;
                clearResults();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resets the status to code 0 and empties the list, updating the adapter under the lock.
     */
    public void clearResults() {
        try {
            synchronized (lock) {
                lastStatus = StatusCode.fromCode(0);
                results.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean accepts(Object payload) {
        if (payload == null) {
            return false;
        }

        try {
            // The payload is expected to be a StatusCode; anything else throws, is logged and
            // yields false.
            StatusCode sc = (StatusCode) payload;
            if (sc.isSuccess()) {
                return true;
            }
            // Checked before the status categories, so a device without network always gets the
            // no-connection screen whatever the status says.
            if (!NetworkUtils.isNetworkConnected(getHostContext())) {
                showNoConnectionError();
                return false;
            }
            if (sc.isServiceGeneric()) {
                showServiceGenericError();
                return false;
            }
            if (sc.isServiceNotAvailable()) {
                showServiceUnavailableError(true);
                return false;
            }
            if (sc.isServiceNotAvailableWithoutRetry()) {
                showServiceUnavailableError(false);
                return false;
            }
            if (sc.isApiTimeout()) {
                showApiTimeoutError();
                return false;
            }
            if (sc.isGenericError()) {
                showApiGenericError();
                return false;
            }
            if (StatusCode.isApiNotAvailable(sc.getCode())) {
                showApiUnavailableError();
                return false;
            }
            if (sc.isNoConnection()) {
                showNoConnectionError();
                return false;
            }
            if (sc.isServiceTimeout()) {
                showServiceTimeoutError();
                return false;
            }
            if (sc.isConnectionSsl()) {
                showSslError();
                return false;
            }
            if (sc.isMaintenance()) {
                showMaintenanceError();
                return false;
            }
            // A failed status of no known category is still accepted, so the receiver shows its
            // lists or the empty state.
            return true;
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }

        return false;
    }

    @Override
    public void onMenuPrepared(View anchor, Menu menu, int position) {
        // Adds entries to the popup menu for the row given as anchor, whose tag is its
        // ResultViewHolder.
        super.onMenuPrepared(anchor, menu, position);

        try {
            menuHolder = (ResultViewHolder) anchor.getTag();
            if (menuHolder.item == null) {
                return;
            }

            // A song row offers opening its lyrics, plus going to its artist when a matching
            // artist with a positive id exists.
            if (menuHolder.item instanceof MXMCoreTrack) {
                menu.add(0, lyricMenuId, 0, R.string.context_menu_lyric_open);

                // The song's index in results picks its artist from the parallel trackArtists
                // list; a missing song or a short artist list adds no artist entry.
                int idx = results.indexOf(menuHolder.item);
                if (idx >= 0 && idx < trackArtists.size()
                        && trackArtists.get(idx).getId() > 0) {
                    menu.add(0, artistMenuId, 0, R.string.context_menu_artist_go_to);
                }
            } else if (menuHolder.item instanceof MXMCoreArtist) {
                menu.add(0, lyricMenuId, 0, R.string.context_menu_artist_go_to);
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            // The first id opens the row's own item, song or artist.
            if (item.getItemId() == lyricMenuId) {
                openItem(menuHolder.item, false);
                return true;
            }

            // Repeats the index and id checks from onMenuPrepared before opening the song's
            // artist; the choice is consumed even when they fail.
            if (menuHolder.item instanceof MXMCoreTrack && item.getItemId() == artistMenuId) {
                int idx = results.indexOf(menuHolder.item);
                if (idx >= 0 && idx < trackArtists.size()
                        && trackArtists.get(idx).getId() > 0) {
                    openItem(trackArtists.get(idx), false);
                }
                return true;
            }

            return super.onContextItemSelected(item);
        } catch (Exception e) {
            e.printStackTrace();
            return super.onContextItemSelected(item);
        } finally {
            // Runs on every path, including early returns and exceptions, so a later menu never
            // acts on a stale row.
            menuHolder = null;
        }
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * A null sub-tag gives the bare class name; any other is appended directly with no separator.
     */
    public static String getTAG(String aSubTag) {
        return aSubTag == null ? BaseSearchMacroListFragment.class.getName()
                : BaseSearchMacroListFragment.class.getName() + aSubTag;
    }

    /**
     * Service class that Request.startSearch sends the search to.
     */
    protected abstract Class < ? > getSearchServiceClass();

    protected abstract void bindStreamingLogo(ImageView logo);

    protected abstract void loadTrackLogo(ImageView logo, MXMCoreTrack aTrack);

    /**
     * Opens a result chosen in the list (notify true) or from the context menu (notify false).
     */
    protected abstract void openItem(Parcelable aItem, boolean notify);

    /**
     * Opens the detail screen of a chosen result (the lyrics of a song) from the host activity.
     */
    protected void startDetailActivity(Intent intent) {
        if (getHostActivity() != null) {
            getHostActivity().startActivity(intent);
        }
    }

    /**
     * Takes result broadcasts from the search service, keeps only the one for the latest request
     * and refills the list from it.
     */
    class SearchResultReceiver extends BroadcastReceiver {

        private SearchResultReceiver() {}

        @Override
        public void onReceive(Context aContext, Intent aIntent) {

            // Drops broadcasts after detachment, without an action, or before any search was
            // started.
            if (getHostContext() == null || aIntent == null
                    || TextUtils.isEmpty(aIntent.getAction())
                    || searchRequest == null) {
                return;
            }

            try {

                if (aIntent.getAction().equals(BaseSearchMacroService.ACTION_MACRO_SEARCH_RESULT)) {
                    // A broadcast without a request id reads as -1 and is dropped.
                    int mRequestId = aIntent.getIntExtra(BaseSearchMacroService.EXTRA_REQUEST_ID, -1);
                    if (mRequestId != searchRequest.getId()) {
                        return;
                    }

                    // A missing status extra reads as code 0.
                    lastStatus = StatusCode.fromCode(aIntent.getIntExtra(BaseSearchMacroService.EXTRA_STATUS, 0));

                    //
                    // get arrays
                    //
                    ArrayList < MXMCoreTrack > mTracks = aIntent.getParcelableArrayListExtra(BaseSearchMacroService.EXTRA_RESULT_TRACKS);
                    ArrayList < MXMCoreArtist > mTracksArtist = aIntent.getParcelableArrayListExtra(BaseSearchMacroService.EXTRA_RESULT_TRACK_ARTISTS);
                    ArrayList < MXMCoreArtist > mArtists = aIntent.getParcelableArrayListExtra(BaseSearchMacroService.EXTRA_RESULT_ARTISTS);

                    try {
                        // Passes the raw list to the host activity first; a host that does not
                        // implement the search callbacks makes the cast throw, which is caught so
                        // the list below is still filled.
                        if (searchType == 1) {
                            ((SearchBarController.SearchCallbacks) getHostActivity()).onArtistsResult(mArtists);
                        } else {
                            ((SearchBarController.SearchCallbacks) getHostActivity()).onTracksResult(mTracks);
                        }

                    } catch (Exception mE) {
                        mE.printStackTrace();
                    }

                    // The list is emptied and the adapter notified before the status is judged, so
                    // a rejected status leaves an empty list behind the error screen.
                    synchronized (lock) {
                        results.clear();
                        trackArtists.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // accepts shows the matching error screen and returns false for a failed
                        // status; only an accepted one fills the list.
                        if (accepts(lastStatus)) {
                            // Song searches also fill trackArtists, keeping both lists
                            // index-aligned; artist searches leave trackArtists empty.
                            if (searchType == 0) {
                                results.addAll(mTracks);
                                trackArtists.addAll(mTracksArtist);
                            } else if (searchType == 1) {
                                results.addAll(mArtists);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            // An accepted result with no items shows the no-results message
                            // instead of the list.
                            if (results.isEmpty()) {
                                onEmptyState();
                            } else {
                                showContent();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Views of one list row and the item bound to it; the instance is stored as the row view's
     * tag, so it is reused with the view.
     */
    class ResultViewHolder {

        /**
         * Item shown in this row, or null before the first bind; clicks and menus act only when it
         * is set.
         */
        private Parcelable item;

        ViewGroup root;

        ImageView icon, streamingLogo, contentMenu;

        TextView line1, line2;

        /**
         * With a null context nothing is inflated and every view field stays null.
         */
        public ResultViewHolder(Context aContext, ViewGroup parent) {
            if (aContext == null) {
                return;
            }

            root = (ViewGroup) LayoutInflater.from(aContext).inflate(
                    R.layout.track_list_item_search, parent, false);

            // On large screens the row gets extra left and right padding on top of the padding
            // from the layout.
            try {
                if (UiUtils.isLargeScreen(aContext)) {
                    int mPadding = aContext
                            .getResources()
                            .getDimensionPixelSize(
                                    R.dimen.listview_horizontal_padding);

                    root.setPadding(root.getPaddingLeft() + mPadding,
                            root.getPaddingTop(), root.getPaddingRight()
                                    + mPadding, root.getPaddingBottom());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Typeface tf = TypefaceHelper.FontAsset.ROBOTO_REGULAR
                    .getTypeface(root.getContext());
            icon = (ImageView) root.findViewById(R.id.icon);
            line1 = (TextView) root.findViewById(R.id.line1);
            line1.setTypeface(tf);

            line2 = (TextView) root.findViewById(R.id.line2);
            line2.setTypeface(tf);

            streamingLogo = (ImageView) root
                    .findViewById(R.id.streaming_logo);

            // The subclass sets up the streaming logo once per row; per item it is shown or hidden
            // during binding.
            bindStreamingLogo(streamingLogo);

            contentMenu = (ImageView) root.findViewById(R.id.content_menu_img);
            // Assumes the menu icon's layout params are margin params, as the cast requires.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) contentMenu.getLayoutParams();
            lp.rightMargin = aContext
                    .getResources()
                    .getDimensionPixelSize(
                            R.dimen.margin_medium);
            contentMenu.setClickable(true);
            contentMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {

                        //
                        // no item bound to this row
                        //
                        if (item == null)
                            return;

                        // Passes the row root so the popup finds this holder through its tag.
                        showPopupMenu(root);
                    } catch (Exception e) {
                        AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
                    }
                }
            });

            // Lets the adapter and the list listeners get back from a row view to this holder.
            root.setTag(this);
        }

        /**
         * Single-line row: the first line fills the height and is centered; line two and the logo
         * are hidden, keeping their space on large screens (INVISIBLE) and dropping it elsewhere
         * (GONE).
         */
        public void layoutTrackRow() {
            try {
                line1.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                line1.setGravity(Gravity.CENTER_VERTICAL);

                line2.setVisibility(UiUtils.isLargeScreen(getHostContext()) ? View.INVISIBLE : View.GONE);
                streamingLogo.setVisibility(UiUtils.isLargeScreen(getHostContext()) ? View.INVISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Two-line row: the first line sits at the bottom left with the second line visible below
         * it.
         */
        public void layoutArtistRow() {
            try {
                line1.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                line1.setGravity(Gravity.BOTTOM | Gravity.LEFT);

                line2.setVisibility(View.VISIBLE);
                streamingLogo.setVisibility(UiUtils.isLargeScreen(getHostContext()) ? View.INVISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Does nothing for null or for an item equal to the one bound, so a recycled row showing
         * the same item is not redrawn.
         */
        public void bind(Parcelable aItem) {

            if (aItem == null) {
                return;
            }

            try {
                // An equals call that throws leaves the row as it was.
                if (aItem.equals(item)) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {

                if (aItem instanceof MXMCoreTrack) {
                    bindTrack((MXMCoreTrack) aItem);
                } else if (aItem instanceof MXMCoreArtist) {
                    bindArtist((MXMCoreArtist) aItem);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Fills the row with a song: name, artist, subclass logo and cover art.
         */
        public void bindTrack(MXMCoreTrack aTrack) {

            if (aTrack == null) {
                return;
            }

            // Skips rebinding an equal song with the same local track id.
            if (item != null && item instanceof MXMCoreTrack
                    && item.equals(aTrack)
                    && (((MXMCoreTrack) item).getLocalTrackId() == aTrack.getLocalTrackId())) {
                return;
            }

            item = aTrack;

            int mDimension = getResources().getDimensionPixelSize(R.dimen.list_item_height);

            try {
                // Songs use the two-line layout, name above artist.
                layoutArtistRow();

                line1.setText(aTrack.getTrackName());
                line2.setText(aTrack.getArtistLocalName());

                loadTrackLogo(streamingLogo, aTrack);

                if (contentMenu != null) {
                    contentMenu.setVisibility(View.VISIBLE);
                }

                // Asks for cover art sized for the list row height; a blank value or a no-cover
                // image becomes null, so Picasso shows the album placeholder instead.
                String thumb = aTrack.getCoverArtForSize(mDimension, 0.0f);
                thumb = StringHelper.isBlank(thumb) || MXMCoreImage.isNoCover(thumb) ? null
                        : thumb;
                Picasso.with(getHostContext())
                        .load(thumb)
                        .placeholder(
                                R.drawable.placeholder_album_thumb)
                        .error(R.drawable.placeholder_album_thumb)
                        .fit().into(icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Fills the row with an artist: name, genres when present, and a round thumbnail.
         */
        public void bindArtist(MXMCoreArtist aArtist) {

            if (aArtist == null) {
                return;
            }

            // Skips rebinding an equal artist with the same update time.
            if (item != null && item instanceof MXMCoreArtist
                    && item.equals(aArtist)
                    && ((MXMCoreArtist) item).getUpdateTime() == aArtist
                    .getUpdateTime()) {
                return;
            }

            item = aArtist;

            try {
                line1.setText(aArtist.getName());
                if (aArtist.hasGenres()) {
                    // Genre names are joined with a slash and the trailing one cut off, so Rock
                    // and Pop give "Rock/Pop".
                    String genres = "";
                    for (MXMCoreGenre t : aArtist.getGenres()) {
                        genres += t.getName() + "/";
                    }

                    line2.setText(genres.substring(0, genres.length() - 1));
                    // Artists with genres get two lines; those without get the centered
                    // single-line row.
                    layoutArtistRow();
                } else {
                    layoutTrackRow();
                }
                // The streaming logo is never shown for artists, and neither is the menu icon, so
                // an artist's menu opens only by long press.
                streamingLogo.setVisibility(UiUtils.isLargeScreen(getHostContext()) ? View.INVISIBLE : View.GONE);

                if (contentMenu != null) {
                    contentMenu.setVisibility(UiUtils.isLargeScreen(getHostContext()) ? View.INVISIBLE : View.GONE);
                }

                RequestCreator mImageRequest;
                // Without images the default artist icon is loaded; otherwise the smallest format
                // of the first image.
                if (aArtist.getImages() == null || aArtist.getImages().size() <= 0) {
                    mImageRequest = Picasso.with(getHostContext())
                            .load(R.drawable.ic_mp_artist_list);
                } else {
                    final MXMCoreImage image = aArtist.getImages().get(0);
                    mImageRequest = Picasso.with(getHostContext()).load(
                            image.getSmallestFormat().getUrl());
                }
                mImageRequest.placeholder(R.drawable.ic_mp_artist_list);
                // Either source is cropped into a circle at the list icon size, with the artist
                // icon as placeholder.
                mImageRequest.transform(new CircleTransformOptions().circle(true).build());
                mImageRequest.resizeDimen(R.dimen.list_item_icon, R.dimen.list_item_icon);
                mImageRequest.centerCrop();
                mImageRequest.into(icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter over the shared results list, read under the same lock the receiver uses when
     * refilling it.
     */
    class ResultsAdapter extends BaseAdapter {

        private ResultsAdapter() {}

        @Override
        public int getCount() {
            // The lock keeps the count consistent with a refill running in the receiver.
            synchronized (lock) {
                if (results == null) {
                    return 0;
                }

                return results.size();
            }
        }

        public Parcelable getResult(int position) {
            synchronized (lock) {
                if (results == null) {
                    return null;
                }

                return results.get(position);
            }
        }

        @Override
        public Object getItem(int position) {
            return getResult(position);
        }

        /**
         * No stable ids; every row reports 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ResultViewHolder holder = null;

                //
                // get item to show
                //
                Parcelable mItemToShow = null;

                // A new holder inflates a row; a recycled view hands back its holder from the tag.
                if (convertView == null) {
                    holder = new ResultViewHolder(parent.getContext(), parent);
                } else {
                    holder = (ResultViewHolder) convertView.getTag();
                }

                mItemToShow = getResult(position);
                holder.bind(mItemToShow);

                return holder.root;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On any failure a blank view is returned so the list can still lay out the row.
            return new View(parent.getContext());
        }
    }

}
