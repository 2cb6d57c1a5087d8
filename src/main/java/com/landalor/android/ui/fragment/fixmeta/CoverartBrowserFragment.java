package com.landalor.android.ui.fragment.fixmeta;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreAlbumCoverArt;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.ui.AlbumCoverList;
import app.ui.AlbumResponse;
import app.ui.AnalyticsHelper;
import app.ui.R;
import com.squareup.picasso.Callback;
import app.ui.AppLogger;
import app.ui.FixMetadataActivity;
import app.ui.InappHelper;
import app.ui.MxmApplication;
import app.ui.NetworkUtils;
import app.ui.RequestPriority;
import app.ui.StoreActivity;
import app.ui.StringHelper;
import app.ui.TypefaceHelper;

public class CoverartBrowserFragment extends MXMFragment implements View.OnCreateContextMenuListener {

    /**
     * Static, so one task is shared by every instance of the fragment; clearContentView cancels
     * it, and the task's onCancelled then clears the activity's metadata-changed flag.
     */
    static AsyncTask<Void, MXMCoreAlbumCoverArt, Void> loadTask;
    boolean isLoading = false;
    boolean clickedLoadMore = false;
    /**
     * Set by the filter whenever it hides a cover; together with clickedLoadMore it decides
     * whether the load-more button shows.
     */
    boolean hasLowRatedCovers = false;
    /**
     * Despite the name, fetchTrackCovers raises this to the highest match score seen, and -1 means
     * no score yet. The filter derives its relative cutoff from it.
     */
    double minRating = -1;
    protected GridView coverGrid;
    protected CoverArtAdapter adapter;
    protected TextView loadMoreView;
    protected boolean useGNAll = true;
    /**
     * Backing list handed to CoverArtAdapter; publishResults clears and refills it in place, so
     * the adapter sees the new contents.
     */
    ArrayList<MXMCoreAlbumCoverArt> covers = new ArrayList<MXMCoreAlbumCoverArt>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAnimationEnabled(false);
        showLoader();
        // Restores the load-more choice, so a recreated fragment keeps showing every cover after
        // the user has expanded the list.
        if (savedInstanceState != null) {
            useGNAll = savedInstanceState.getBoolean("useGNAll", true);
            clickedLoadMore = savedInstanceState.getBoolean("clickedOnLoadMore", false);
        } else {
            useGNAll = true;
            clickedLoadMore = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_fixcoverart)
                .withLoaderVisible(true)
                .withGeneralError()
                .withConnectionError()
                .build(getActivity(), viewgroup);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        loadMoreView = (TextView) getContentView().findViewById(R.id.fragment_fixcoverart_loadmore);

        loadMoreView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
        loadMoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (R.id.fragment_fixcoverart_loadmore == id) {
                    // Expanding is one-way: the flag stays set and is saved, the filter reruns
                    // with a null constraint so weak matches reappear, and the button is hidden.
                    clickedLoadMore = true;
                    adapter.getFilter().filter(null);
                    loadMoreView.setVisibility(View.GONE);
                }
            }
        });

        coverGrid = (GridView) getContentView().findViewById(R.id.fragment_fixcoverart_grid);
        coverGrid.setOnCreateContextMenuListener(this);
        coverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!hasContentView()) {
                    return;
                }
                // Each cell's root carries its holder as tag. loaded turns true once Picasso
                // reports success or error, so taps on cells still loading are ignored.
                CoverArtViewHolder holder = (CoverArtViewHolder) view.getTag();
                if (holder.loaded) {
                    if (InappHelper.isCoverartFixAvailable(getActivity())) {
                        // The analytics label is "gn" when the chosen cover has a preview URL and
                        // "mxm" otherwise.
                        AnalyticsHelper.sendEvent("fix_coverart", "selected",
                                (adapter.getItem(position).hasPreviewUrl()) ? "gn" : "mxm", null);
                        ((FixMetadataActivity) getActivity()).setSelectedCoverArt(adapter.getItem(position));
                        ((FixMetadataActivity) getActivity()).showPane(FixMetadataActivity.PANE_FIX_METADATA);
                    } else {
                        StoreActivity.open(getActivity(), StoreActivity.StoreSource.FIX_COVERART);
                    }
                }
            }
        });
        // The adapter reads the activity's display width, so it is built here once the fragment is
        // attached.
        adapter = new CoverArtAdapter(getActivity(), R.layout.fragment_coverart_browser_item, this);
        coverGrid.setAdapter(adapter);
        coverGrid.scrollTo(0, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showOrLoadCovers();
    }

    @Override
    public void clearContentView() {
        if (loadMoreView != null) {
            loadMoreView.setOnClickListener(null);
        }
        loadMoreView = null;
        if (adapter != null) {
            // Detaching makes a filter result that arrives after teardown return early instead of
            // touching this fragment.
            adapter.detachFragment();
        }
        adapter = null;
        coverGrid = null;
        // Once the task reports cancellation, its onCancelled clears the activity's
        // metadata-changed flag.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.clearContentView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("useGNAll", useGNAll);
        outState.putBoolean("clickedOnLoadMore", clickedLoadMore);
        super.onSaveInstanceState(outState);
    }

    /**
     * Chooses between error, cache and network. onPostExecute sets the activity's metadata-changed
     * flag, so after one completed load the cached list is reused even when it came back empty,
     * and the empty state is shown rather than a new fetch.
     */
    public void showOrLoadCovers() {
        updateLoadMoreVisibility();

        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showNoConnectionError();
        } else if (((FixMetadataActivity) getActivity()).isMetadataChanged()
                || !getCachedCovers().isEmpty()) {
            if (getCachedCovers().isEmpty()) {
                CoverartBrowserFragment.this.onEmptyState();
            } else {
                // The constraint text is not parsed: any non-empty value turns filtering on with
                // the fixed 0.8 cutoff, and null shows every cover.
                adapter.getFilter().filter(clickedLoadMore ? null : 0.8 + "");
                adapter.notifyDataSetChanged();
                showContent();
            }
        } else {
            startCoverLoad();
        }
    }

    /**
     * Visible only while some cover is hidden and the user has not yet asked to see all of them.
     */
    private boolean isLoadMoreVisible() {
        return !clickedLoadMore && hasLowRatedCovers;
    }

    private void updateLoadMoreVisibility() {
        if (getActivity() != null) {
            // Posted to the UI thread because the filter calls this from its worker thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadMoreView != null) {
                        loadMoreView.setVisibility(isLoadMoreVisible() ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    private void startCoverLoad() {
        if (!hasContentView()) {
            return;
        }

        isLoading = false;
        loadTask = new CoverArtLoadTask().execute();
    }

    /**
     * Edited metadata takes priority; the original entry is used until the user has changed
     * something.
     */
    public TrackEntry getCurrentEntry() {
        TrackEntry newMetadata = ((FixMetadataActivity) getActivity()).getNewMetadata();
        return newMetadata != null ? newMetadata
                : ((FixMetadataActivity) getActivity()).getOriginalMetadata();
    }

    /**
     * Covers are cached in the activity per track id, so they survive fragment recreation. A
     * missing entry is created and stored, so the load task's addAll and later reads share the
     * same list. If the lookup throws or there is no activity, a fresh list is returned that is
     * not stored, so anything added to it is lost.
     */
    public AlbumCoverList getCachedCovers() {
        AlbumCoverList covers = null;
        if (getActivity() != null) {
            try {
                covers = ((FixMetadataActivity) getActivity())
                        .getCoverArt(getCurrentEntry().getTrackId());
                if (covers == null) {
                    covers = new AlbumCoverList(((FixMetadataActivity) getActivity()).isFixEntireAlbum());
                    ((FixMetadataActivity) getActivity()).putCoverArt(getCurrentEntry().getTrackId(), covers);
                }
            } catch (Exception error) {
                AppLogger.errorWithThrowable(getTAG(), error.getMessage(), error);
                covers = new AlbumCoverList(false);
            }
        } else {
            covers = new AlbumCoverList(false);
        }

        return covers;
    }

    @Override
    public void retryLoad() {
        super.retryLoad();
        showOrLoadCovers();
    }

    @Override
    public void onEmptyState() {
        setGeneralErrorTextColor(R.color.mxm_text_main);
        showGeneralErrorResWithIcon(R.string.fragment_coverart_browser_empy,
                R.drawable.empty_icon_noalbums_gray);
    }

    /**
     * Rejects an AlbumResponse with a failed status, showing the generic API error, or one with no
     * albums, showing the empty state.
     */
    @Override
    public boolean accepts(Object obj) {
        AlbumResponse response = (AlbumResponse) obj;
        if (!response.getStatusCode().isSuccessful()) {
            showApiGenericError();
            return false;
        }

        if (response.getList().size() == 0) {
            onEmptyState();
            return false;
        }

        return true;
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * For example, getTAG("x") returns the class name with x appended and no separator; null gives
     * the bare class name.
     */
    public static String getTAG(String name) {
        if (name != null) {
            return CoverartBrowserFragment.class.getName() + name;
        }
        return CoverartBrowserFragment.class.getName();
    }

    /**
     * Holds one grid cell's views; the holder is stored as the root's tag so recycled views and
     * the click handler can retrieve it.
     */
    static class CoverArtViewHolder {

        ViewGroup root;
        ImageView icon;
        ProgressBar progressBar;
        TextView titleView, subtitleView;
        boolean loaded = false;

        public CoverArtViewHolder(LayoutInflater inflater, ViewGroup parent, int w) {
            root = (ViewGroup) inflater.inflate(
                    R.layout.fragment_coverart_browser_item,
                    parent, false);

            icon = (ImageView) root.findViewById(R.id.icon);
            progressBar = (ProgressBar) root.findViewById(android.R.id.progress);

            Typeface typefaceLight = TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(parent.getContext());

            titleView = (TextView) root.findViewById(R.id.line1);
            titleView.setTypeface(typefaceLight);

            subtitleView = (TextView) root.findViewById(R.id.line2);
            subtitleView.setTypeface(typefaceLight);

            // The root has layout params to resize because inflate is given the parent with
            // attachToRoot false.
            root.getLayoutParams().width = w;

            // The icon is square and fills the cell minus horizontal padding: w = 360 with 8px of
            // padding on each side gives a 344 by 344 icon.
            int innerSize = w - root.getPaddingLeft() - root.getPaddingRight();
            icon.getLayoutParams().width = innerSize;
            icon.getLayoutParams().height = innerSize;

            root.setTag(this);
        }

        public void showLoading() {
            loaded = false;
            progressBar.setVisibility(View.VISIBLE);
        }

        public void hideLoading() {
            loaded = true;
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Results go into the activity's cache and reach the grid through the adapter filter, not
     * through publishProgress.
     */
    class CoverArtLoadTask extends AsyncTask<Void, MXMCoreAlbumCoverArt, Void> {

        @Override
        protected void onPreExecute() {
            if (getActivity() == null) {
                return;
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Thread.currentThread().setName("AsyncTask - " + getClass().getName());
            // Re-checked because the fragment may have been torn down between execute and this
            // point.
            if (getActivity() == null || !hasContentView()) {
                return null;
            }

            // Sets the static cache key on the cover class to the current entry's album before any
            // cover is built.
            MXMCoreAlbumCoverArt.cacheKey = getCurrentEntry().getAlbum();

            fetchTrackCovers();

            return null;
        }

        /**
         * Fetches the covers for the current entry, tracks the highest match score
         * and refreshes the adapter filter.
         */
        private Void fetchTrackCovers() {
            if (getActivity() == null) {
                return null;
            }
            // Without a connection nothing is fetched or filtered, and onPostExecute still chooses
            // empty state or content from the adapter.
            if (NetworkUtils.isNetworkConnected(getActivity())) {
                try {
                    // Results are appended to the cached list on every run. A NullPointerException
                    // from the lookup chain is logged, and the filter below still runs on
                    // whatever is cached.
                    getCachedCovers().addAll(getCoversForEntry(getCurrentEntry()));
                    AnalyticsHelper.sendEvent("fix_coverart", "request", "mxm", null);
                } catch (NullPointerException error) {
                    AppLogger.errorWithThrowable(getTAG(), error.getMessage(), error);
                }

                // Scans the whole cache, not just this run's results: scores 0.6, 0.9 and 0.7
                // leave minRating at 0.9. It is never lowered while the fragment lives.
                for (MXMCoreAlbumCoverArt cover : getCachedCovers()) {
                    double scoreToCheck = cover.getMatchScore();
                    if (minRating == -1 || minRating < scoreToCheck) {
                        minRating = scoreToCheck;
                    }
                }

                // The view may have been cleared while the network calls ran.
                if (adapter == null) {
                    return null;
                }
                adapter.getFilter().filter(clickedLoadMore ? null : 0.8 + "");
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Clearing the flag makes the next showOrLoadCovers fetch again unless the cache
            // already holds covers.
            if (getActivity() == null) {
                return;
            }
            ((FixMetadataActivity) getActivity()).setMetadataChanged(false);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null || adapter == null) {
                return;
            }
            ((FixMetadataActivity) getActivity()).setMetadataChanged(true);
            // Setting the flag above marks the load as done. The choice between empty state and
            // content uses whatever the adapter holds at this point.
            if (adapter.isEmpty()) {
                onEmptyState();
            } else {
                showContent();
            }
            super.onPostExecute(result);
        }

        private ArrayList<MXMCoreAlbumCoverArt> getCoversForEntry(TrackEntry entry) {
            if (getActivity() != null && entry != null) {
                // Matches by title, artist and album only; the other match parameters are left at
                // -1 or null. If the match call returns null, the chained getTrack throws
                // NullPointerException, which fetchTrackCovers catches.
                ArrayList<MXMCoreAlbumCoverArt> coverList = getCoversForTrack(MxmApplication.getApi().matchTrack(getActivity(),
                        entry.getTitle(), entry.getArtist(), entry.getAlbum(), -1L, null, null,
                        null, null, -1, null, -1, new MXMTurkey("fix_coverart", RequestPriority.FOREGROUND)).getTrack());
                return coverList;
            }
            // Without an activity or entry an empty list comes back, so nothing is added to the
            // cache.
            return new ArrayList<MXMCoreAlbumCoverArt>();
        }

        private ArrayList<MXMCoreAlbumCoverArt> getCoversForTrack(MXMCoreTrack track) {
            ArrayList<MXMCoreAlbumCoverArt> coverList = new ArrayList<MXMCoreAlbumCoverArt>();
            if (getActivity() != null && track != null && track.getStatusCode().isSuccessful()) {
                // Requests the first page of up to 50 albums for the matched track, sorted by
                // album rating in descending order.
                AlbumResponse albumsResponse = MxmApplication.getApi().getTrackAlbums(getActivity(),
                        track.getTrackId(), 1, 50, "s_album_rating", "desc", new MXMTurkey("fix_coverart", RequestPriority.FOREGROUND));

                if (albumsResponse.getList().isEmpty()) {
                    return coverList;
                }

                ArrayList<MXMAlbum> albums = filterValidAlbums(albumsResponse.getList());
                for (MXMAlbum album : albums) {
                    // Each surviving album with a successful status becomes a cover carrying the
                    // matched track's name and artist, and only covers that have a cover URL are
                    // kept.
                    if (album.getStatus().isSuccessful()) {
                        MXMCoreAlbumCoverArt cover = new MXMCoreAlbumCoverArt(track.getTrackName(),
                                track.getArtistName(), album);
                        if (cover.hasCoverUrl()) {
                            coverList.add(cover);
                        }

                    }
                }
            }
            return coverList;
        }

        /**
         * Keeps an album only when its best cover URL is non-blank, differs from the known
         * no-cover placeholder image, and the album reports cover art.
         */
        private ArrayList<MXMAlbum> filterValidAlbums(ArrayList<MXMAlbum> albums) {
            ArrayList<MXMAlbum> validAlbums = new ArrayList<MXMAlbum>();
            for (int i = 0; i < albums.size(); i++) {
                MXMAlbum a = albums.get(i);
                String url = a.getBestCoverUrl();
                if ((!StringHelper.isBlank(url) && (!(url)
                        .equals("http://static.covers.example/images/albums/nocover.png")
                        && a.hasCoverArt()))) {
                    validAlbums.add(a);
                }
            }
            return validAlbums;
        }
    }

    static class CoverArtAdapter extends ArrayAdapter<MXMCoreAlbumCoverArt> {

        private CoverArtFilter filter = new CoverArtFilter();
        private int itemWidth = -1;
        private CoverartBrowserFragment ownerFragment;

        public CoverArtAdapter(Context context, int resource, CoverartBrowserFragment ownerFragment) {
            super(
                    context,
                    resource,
                    ownerFragment.covers);
            this.ownerFragment = ownerFragment;
            int n = ownerFragment.getActivity().getResources()
                    .getInteger(R.integer.fragment_album_n_item_per_raw);
            // For example, a 1080px-wide display with 3 items per row gives 360px cells.
            itemWidth = ownerFragment.getActivity().getWindowManager().getDefaultDisplay().getWidth() / n;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CoverArtViewHolder holder;
            // New cells build a holder; recycled cells reuse the one stored in their tag.
            if (convertView == null) {
                holder = new CoverArtViewHolder((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE), parent, itemWidth);
            } else {
                holder = (CoverArtViewHolder) convertView.getTag();
            }

            bindView(holder, position);

            return holder.root;
        }

        public void bindView(final CoverArtViewHolder holder, int position) {
            MXMCoreAlbumCoverArt item = getItem(position);
            holder.titleView.setText(item.getAlbumName());
            holder.subtitleView.setText(item.getArtistName());

            // Loading state is reset on every bind, recycled cells included, so a tap waits until
            // the new thumbnail resolves.
            holder.showLoading();
            // Success and error both end loading, so a cover whose thumbnail fails still becomes
            // selectable, with the placeholder shown.
            Callback callback = new Callback() {

                @Override
                public void onSuccess() {
                    holder.hideLoading();
                }

                @Override
                public void onError() {
                    holder.hideLoading();
                }
            };

            Picasso.with(getContext())
                    .load(Uri.parse(item.getThumbUrl()))
                    .placeholder(R.drawable.placeholder_album)
                    .error(R.drawable.placeholder_album)
                    .into(holder.icon, callback);
        }

        public void detachFragment() {
            ownerFragment = null;
        }

        /**
         * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
         */
        class CoverArtFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The constraint's text is ignored; only null or empty versus non-empty matters.
                boolean shouldFilter = constraint != null && constraint.length() > 0;

                ArrayList<MXMCoreAlbumCoverArt> album = new ArrayList<MXMCoreAlbumCoverArt>();

                // Reads the activity cache rather than the displayed list, so a null constraint
                // restores covers hidden by an earlier pass.
                AlbumCoverList raw = ownerFragment.getCachedCovers();
                double actualLimit = 0.8f;

                for (MXMCoreAlbumCoverArt cover : raw) {
                    if (!cover.hasCoverUrl()) {
                        continue;
                    }
                    double scoreToCheck = cover.getMatchScore();

                    // A cover passes with a score of at least 0.8, or with a score no more than (1
                    // - best) below the best score. Best 0.7 gives a cutoff of 0.4, so 0.5 passes
                    // and 0.3 is hidden. With minRating still -1 the cutoff is -3 and every cover
                    // passes.
                    boolean hasGoodMatch = scoreToCheck >= actualLimit
                            || scoreToCheck >= ownerFragment.minRating
                            - (1 - ownerFragment.minRating);

                    // A hidden cover records that low-rated covers exist, which shows the
                    // load-more button unless the user has already expanded the list.
                    if (shouldFilter && !hasGoodMatch) {
                        ownerFragment.hasLowRatedCovers = true;
                        ownerFragment.updateLoadMoreVisibility();
                    }

                    // Net effect: when filtering, only good matches are kept; otherwise every
                    // cover with a URL is kept.
                    if (shouldFilter && hasGoodMatch) {
                        if (hasGoodMatch) {
                            album.add(cover);
                        }
                    } else {
                        if (!shouldFilter) {
                            album.add(cover);
                        }
                    }

                }

                results.count = album.size();
                results.values = album;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // After detachFragment the result is dropped.
                if (ownerFragment == null) {
                    return;
                }
                // Clearing and refilling the existing list updates the adapter, which was
                // constructed over this same list.
                if (ownerFragment.covers == null) {
                    ownerFragment.covers = new ArrayList<MXMCoreAlbumCoverArt>();
                } else {
                    ownerFragment.covers.clear();
                }

                ownerFragment.covers
                        .addAll((ArrayList<MXMCoreAlbumCoverArt>) results.values);

                // Content is shown only when something passed; an empty result leaves the current
                // screen as it is.
                if (results.count > 0) {
                    ownerFragment.showContent();
                }

                notifyDataSetChanged();
            }

        }
    }

}
