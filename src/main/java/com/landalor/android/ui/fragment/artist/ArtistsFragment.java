/*
 * Shows a grid of artists in a RecyclerView, with an optional full-width header row, for
 * subclasses that supply the data source through createViewModel. Once the activity exists, the
 * fragment observes the source's artist list through a weakly held ArtistsCallback. That callback
 * stores the list in the artists field, then either shows an error screen or calls
 * ensureContentView. ensureContentView builds a fresh adapter, grid layout manager and scroll
 * listener on each non-empty delivery. Subclasses shape the grid by overriding hasHeader,
 * createHeaderHolder, createArtistHolder and getArtistClickListener, and a header needs both of
 * the first two.
 */
package com.landalor.android.ui.fragment.artist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

import app.ui.R;
import app.ui.ArtistsSource;
import app.ui.CircleTransformOptions;
import app.ui.UiUtils;
import app.ui.NetworkUtils;
import android.arch.lifecycle.Observer;
import app.ui.UiUtils;

public abstract class ArtistsFragment extends MXMFragment {

    // ========================================================================
    // Interfaces
    // ========================================================================

    public interface OnArtistClickListener {

        /**
         * Receives the context of the tapped item view and the artist currently bound to it;
         * ArtistViewHolder calls it only when getArtistClickListener returns non-null.
         */
        void onArtistClick(final Context context, final MXMCoreArtist artist);

    }

    // ------------------------------------------------------------------------
    // Adapter and ViewHolders
    // ------------------------------------------------------------------------

    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set by bind and read on click, so a click reports whichever artist this recycled holder
         * shows at that moment.
         */
        protected MXMCoreArtist artist;

        public ArtistViewHolder(final View itemView) {
            super(itemView);
            // The whole item view is the click target, so a tap anywhere on the cell reaches
            // onClick.
            itemView.setOnClickListener(this);
        }

        public void bind(final MXMCoreArtist artist) {
            this.artist = artist;
        }

        @Override
        public void onClick(final View view) {
            // The default getArtistClickListener returns null, so clicks do nothing unless a
            // subclass overrides it; the getter is called again at click time rather than cached.
            if (getArtistClickListener() != null) {
                getArtistClickListener().onArtistClick(view.getContext(), this.artist);
            }
        }

    }

    /**
     * Base for header rows, returned by createHeaderHolder when hasHeader is true; since it is not
     * an ArtistViewHolder, onBindViewHolder leaves it unbound.
     */
    public abstract class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(final View itemView) {
            super(itemView);
        }

    }

    class ArtistGridViewHolder extends ArtistViewHolder implements View.OnClickListener {

        FrameLayout layout;
        ImageView image;
        TextView name;

        ArtistGridViewHolder(final View itemView) {
            super(itemView);
            // The inflated item layout's root must be a FrameLayout or this cast throws.
            this.layout = (FrameLayout) itemView;
            this.image = (ImageView) itemView.findViewById(R.id.artist_image);
            this.name = (TextView) itemView.findViewById(R.id.artist_name);
            
            // Shows the placeholder from creation so the image is not blank before the first bind.
            final Drawable placeHolder = UiUtils.getDrawableCompat(itemView.getContext(), R.drawable.placeholder_artist);
            this.image.setImageDrawable(placeHolder);
        }

        @Override
        public void bind(final MXMCoreArtist artist) {
            super.bind(artist);
            this.name.setText(artist.getName());

            String imageUrl = null;
            // Only the first image is used, at its smallest format; with no images the URL stays
            // null and Picasso shows the placeholder instead of loading anything.
            if (artist.getImages() != null && artist.getImages().size() > 0) {
                imageUrl = artist.getImages().get(0).getSmallestFormat().getUrl();
            }

            // The same drawable serves as the loading placeholder and the error image, and the
            // image is fitted, centre-cropped and then given the circular transform.
            final int placeholder = R.drawable.placeholder_artist;
            Picasso.with(this.image.getContext())
                    .load(imageUrl)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .fit()
                    .centerCrop()
                    .transform(new CircleTransformOptions().setCircular(true).build())
                    .into(this.image);

        }

    }

    // ------------------------------------------------------------------------
    // Adapters
    // ------------------------------------------------------------------------

    class ArtistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds the same list instance as the fragment's artists field at the moment the adapter
         * was built; it is not copied.
         */
        private List<MXMCoreArtist> artists;

        private ArtistsAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // View types come from getItemViewType: CELL is created by the overridable
            // createArtistHolder, HEADER by createHeaderHolder.
            if (viewType == CELL) {
                return createArtistHolder(parent);
            } else if (viewType == HEADER) {
                return createHeaderHolder(parent);
            } else {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ArtistViewHolder) {
                final ArtistViewHolder artistHolder = (ArtistViewHolder) holder;
                // The header, when present, takes the first position
                artistHolder.bind(this.artists.get(hasHeader() ? position - 1 : position));
            }
        }

        @Override
        public int getItemCount() {
            // Artist count, zero when the list is unset, plus one row for the header. Example: 5
            // artists with a header give 6 rows, and row 3 binds artists.get(2).
            return (this.artists != null ? this.artists.size() : 0) + (hasHeader() ? 1 : 0);
        }

        public void setArtists(final List<MXMCoreArtist> artists) {
            this.artists = artists;
        }

        @Override
        public int getItemViewType(final int position) {
            // Only row 0 can be the header, and only while hasHeader returns true.
            if (hasHeader() && position == 0) {
                return HEADER;
            }
            return CELL;
        }

    }

    // ------------------------------------------------------------------------
    // ViewModels
    // ------------------------------------------------------------------------

    protected ArtistsSource artistsViewModel;

    // ------------------------------------------------------------------------
    // Data
    // ------------------------------------------------------------------------

    protected List<MXMCoreArtist> artists;
    /**
     * Static, so every instance shares it; each onCreate overwrites it for the current orientation
     * and screen, and ensureContentView reads it for both the grid width and the header span.
     */
    private static int columnCount;
    /**
     * Kept so the next ensureContentView call can remove this listener before adding a new one.
     */
    private RecyclerView.OnScrollListener scrollListener;

    // ========================================================================
    // Lifecycle
    // ========================================================================

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Landscape takes precedence over large screen: landscape gives 4 columns, a large
        // portrait screen 3, anything else 2.
        columnCount = UiUtils.isLandscape(getActivity()) ? GRID_COUNT_LARGE_L : UiUtils.isLargeScreen(getActivity()) ? GRID_COUNT_LARGE : GRID_COUNT;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The content view is a bare RecyclerView created here, which ensureContentView later
        // casts back from getContentView. The loader shows until the first data arrives.
        final Builder builder = new Builder().withContentView(new RecyclerView(getContext())).withLoaderVisible(true).withGeneralError().withConnectionError();
        return builder.build(getHostActivity(), container);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // createViewModel is called only here, once the activity exists; retryLoad reuses the same
        // source.
        this.artistsViewModel = createViewModel();
        // Observed with the fragment as lifecycle owner; each delivery runs
        // ArtistsCallback.onArtistsLoaded.
        this.artistsViewModel.getArtists().observe(this, new ArtistsCallback(this));
    }

    // ========================================================================
    // Override
    // ========================================================================

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // A null or empty list leaves the current view untouched; ArtistsCallback has already
        // routed that case to an error screen.
        boolean noArtists = hasNoArtists();
        if (!noArtists) {
            // A new adapter is built on every call, so each delivery replaces the whole grid
            // rather than updating items in place.
            final ArtistsAdapter adapter = new ArtistsAdapter();
            adapter.setArtists(this.artists);

            final GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {
                    // A cell takes ITEMS_WITHIN_A_SPAN. The header and any unknown type take
                    // every column.
                    switch (adapter.getItemViewType(position)) {
                        case CELL:
                            return ITEMS_WITHIN_A_SPAN;
                        default:
                        case HEADER:
                            // Full width equals columnCount. Example: in landscape that is 4, so
                            // the header fills its own row while cells take one column each, four
                            // per row.
                            return columnCount;
                    }
                }
            };

            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount, GridLayoutManager.VERTICAL, false);
            layoutManager.setSpanSizeLookup(lookup);

            final RecyclerView contentView = (RecyclerView) getContentView();
            contentView.setHasFixedSize(true);
            contentView.setLayoutManager(layoutManager);
            contentView.setAdapter(adapter);
            // ensureContentView runs on every non-empty delivery, so without this removal each
            // call would add one more listener to the same view.
            if (this.scrollListener != null) {
                contentView.removeOnScrollListener(this.scrollListener);
            }
            this.scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // canScrollVertically(-1) is true once the list has moved away from the top,
                    // so the action bar shadow shows only while content sits beneath it.
                    getHostActivity().setActionBarDropshadowVisible(recyclerView.canScrollVertically(-1));
                }
            };
            contentView.addOnScrollListener(this.scrollListener);

            showContent();
        }
    }

    @Override
    public void onEmptyState() {
        // Reached for an empty result while connected; an empty result while offline goes to
        // showNoConnectionError instead.
        showGeneralErrorRes(ERROR_SOMETHING_WRONG);
    }

    @Override
    public void retryLoad() {
        super.retryLoad();

        if (this.artistsViewModel != null) {
            // The refreshed list arrives through the same ArtistsCallback observer, and the loader
            // stays up until then; before onActivityCreated there is no source, so only the loader
            // shows.
            this.artistsViewModel.refresh();
        }

        showLoader();
    }

    // ========================================================================
    // Methods
    // ========================================================================

    private boolean hasNoArtists() {
        // Null and empty both count as no data.
        return this.artists == null || this.artists.isEmpty();
    }

    @Override
    public boolean isDrawerEnabled() {
        return true;
    }

    public OnArtistClickListener getArtistClickListener() {
        // Null by default, which makes ArtistViewHolder ignore clicks.
        return null;
    }

    public boolean hasHeader() {
        // Returning true makes the adapter treat row 0 as a header and shift every artist down by
        // one row.
        return false;
    }

    // ------------------------------------------------------------------------
    // Subclass Overrides
    // ------------------------------------------------------------------------

    public ArtistsFragment.HeaderViewHolder createHeaderHolder(final ViewGroup parent) {
        // A subclass that returns true from hasHeader has to return a holder here; this default
        // yields null.
        return null;
    }

    public ArtistsFragment.ArtistViewHolder createArtistHolder(final ViewGroup parent) {
        // Default cell: inflates the grid item into an ArtistGridViewHolder, whose constructor
        // expects a FrameLayout root with artist_image and artist_name children.
        return new ArtistGridViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_artists_grid_item, parent, false));
    }

    // ------------------------------------------------------------------------
    // Abstract Methods
    // ------------------------------------------------------------------------

    public abstract ArtistsSource createViewModel();

    // ========================================================================
    // Inner Classes
    // ========================================================================

    static class ArtistsCallback implements Observer {

        /**
         * Weak, so the registered observer does not keep the fragment alive; once the reference is
         * cleared, deliveries do nothing.
         */
        private WeakReference<ArtistsFragment> fragmentRef;

        private ArtistsCallback(final ArtistsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChanged(final Object data) {
            // The delivered value is cast unchecked to a list of artists.
            onArtistsLoaded((List<MXMCoreArtist>) data);
        }

        public void onArtistsLoaded(final List<MXMCoreArtist> artists) {
            final ArtistsFragment fragment = this.fragmentRef == null ? null : this.fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // Stored before any check so that hasNoArtists and ensureContentView both read the new
            // list.
            fragment.artists = artists;

            boolean noArtists = fragment.hasNoArtists();
            if (noArtists) {
                // An empty result while online is treated as a failure, while offline the
                // connection error is shown.
                if (NetworkUtils.isNetworkConnected(fragment.getContext())) {
                    fragment.onEmptyState();
                } else {
                    fragment.showNoConnectionError();
                }
            } else {
                fragment.ensureContentView();
            }
        }

    }

    // ========================================================================
    // Constants
    // ========================================================================

    private static final int GRID_COUNT = 2;
    private static final int GRID_COUNT_LARGE = 3;
    private static final int GRID_COUNT_LARGE_L = 4;

    private static final int CELL = 1;
    private static final int HEADER = 0;

    private static final int SPANS_FULL_WIDTH = -1;
    private static final int ITEMS_WITHIN_A_SPAN = 1;

    private static final int ERROR_SOMETHING_WRONG = R.string.error_something_went_wrong;

}
