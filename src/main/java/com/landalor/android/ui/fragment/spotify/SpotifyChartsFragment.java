/*
 * Shows a grid of chart playlists that the fragment receives as a parcelable list under the
 * "charts" key, taken from its arguments or, when there are none, from saved state. onCreate picks
 * the column count and loads the list. ensureContentView then sets up a RecyclerView with a grid
 * layout, a spacing decoration and an adapter, or shows a general error when the list is null or
 * empty. The adapter reads the fragment's list through a weak reference, each view holder shows
 * one playlist's name and cover, and a tap opens AlbumDetailActivity with that playlist attached.
 */
package com.landalor.android.ui.fragment.spotify;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.streaming.model.StreamingPlaylist;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.ui.AlbumDetailActivity;
import app.ui.R;
import app.ui.ToolbarUtils;
import app.ui.ViewUtils;

public class SpotifyChartsFragment extends MXMFragment {

    /**
     * Columns per grid row: 4 in landscape, else 3 on large screens and 2 otherwise. It is written
     * in onCreate and read by GridSpacingDecoration to find an item's column and row; because it
     * is static, every instance and the decoration share the last value written.
     */
    public static int spanCount;

    /**
     * Playlists shown in the grid; it stays null when neither the arguments nor the saved state
     * supplied a list, and ensureContentView treats that like an empty list.
     */
    private List<StreamingPlaylist> playlists;

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * A non-null subTag is appended to the class name, so different subTags give different tags;
     * getTAG() with no argument returns the bare class name.
     */
    public static String getTAG(String subTag) {
        if (subTag != null) {
            return SpotifyChartsFragment.class.getName() + subTag;
        }
        return SpotifyChartsFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calculate the span count
        spanCount = ViewUtils.isLandscape(getActivity()) ?
                4 : (ViewUtils.isLargeScreen(getActivity()) ?
                        3 : 2);

        // Arguments take precedence: whenever the fragment has arguments the saved list is
        // ignored, and the saved list is only read when the arguments are null.
        if (getArguments() != null) {
            playlists = getArguments().getParcelableArrayList("charts");
        } else if (savedInstanceState != null) {
            playlists = savedInstanceState.getParcelableArrayList("charts");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return new Builder()
                .withLayout(R.layout.fragment_spotify_charts)
                .withGeneralError()
                .build(getHostActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // The grid is built only for a non-empty list; otherwise onEmptyState shows the general
        // error text instead.
        if (playlists != null && playlists.size() > 0) {
            RecyclerView recyclerView =
                    ((RecyclerView) getContentView().findViewById(R.id.fragment_spotify_charts_list));
            recyclerView.setHasFixedSize(true);
            final GridLayoutManager layoutManager =
                    new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new GridSpacingDecoration((int) ViewUtils.dpToPx(4.0F, getActivity())));
            updateDropshadowForScroll(recyclerView);
            recyclerView.setAdapter(new PlaylistAdapter(this));
        } else {
            onEmptyState();
        }
    }

    @Override
    public void onEmptyState() {
        showGeneralErrorRes(R.string.error_something_went_wrong);
    }

    @Override
    public void onResume() {
        super.onResume();
        ToolbarUtils.setTitleRes(getHostActivity(), R.string.fragment_spotify_tab_charts);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.fragment_spotify_tab_charts);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is copied into an ArrayList because putParcelableArrayList takes only an
        // ArrayList; a null list saves nothing under "charts".
        if (playlists != null) {
            outState.putParcelableArrayList("charts", new ArrayList<>(playlists));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Cell margins are the spacing on each side and double the spacing vertically, doubled again
     * at the outer edges. Between two cells the gaps add up (s + s, or 2s + 2s), so outer edges
     * get the same gap as inner ones.
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int position = parent.getChildAdapterPosition(view);

            // Add more padding for the first column and the last column items (up to edges)
            int left = spacing;
            int top = spacing * 2;
            int right = spacing;
            int bottom = spacing * 2;

            // Example with spanCount 2, spacing s and 5 items: position 0 is column 0, so left
            // becomes 2s; position 1 gives 1 % 2 == 1 == spanCount - 1, so right becomes 2s;
            // position 4 is column 0 again.
            if (position % spanCount == 0) {
                left *= 2;
            } else if (position % spanCount == spanCount - 1) {
                right *= 2;
            }

            // Integer division gives the last row: with 5 items over 2 columns, (5 - 1) / 2 = 2,
            // so position 4 alone gets bottom 4s, while positions 0 and 1 in row 0 get top 4s.
            int lastRow = (parent.getAdapter().getItemCount() - 1) / spanCount;
            if (position / spanCount == 0) {
                top *= 2;
            } else if (position / spanCount == lastRow) {
                bottom *= 2;
            }

            outRect.set(left, top, right, bottom);
        }
    }

    /**
     * Holds the fragment only weakly; once the fragment is gone it reports zero items and binds
     * nothing.
     */
    static class PlaylistAdapter extends RecyclerView.Adapter {

        private WeakReference<SpotifyChartsFragment> fragmentRef;

        private PlaylistAdapter(SpotifyChartsFragment fragment) {
            fragmentRef = new WeakReference<SpotifyChartsFragment>(fragment);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((PlaylistViewHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            SpotifyChartsFragment fragment = (fragmentRef == null ? null : fragmentRef.get());
            if (fragment == null) {
                return 0;
            }
            return fragment.playlists == null ? 0 : fragment.playlists.size();
        }

        public PlaylistViewHolder newViewHolder(ViewGroup parent, int position) {
            return new PlaylistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_spotify_charts_grid_item, parent, false));
        }

        public void bindViewHolder(PlaylistViewHolder holder, int position) {
            SpotifyChartsFragment fragment = (fragmentRef == null ? null : fragmentRef.get());
            if (fragment == null) {
                return;
            }

            // playlists is non-null here, since getItemCount reports zero items when it is null.
            holder.bind(fragment.playlists.get(position));
        }

    }

    static class PlaylistViewHolder extends RecyclerView.ViewHolder {

        StreamingPlaylist playlist;
        TextView titleView;
        ImageView coverView;

        public PlaylistViewHolder(View itemView) {
            super(itemView);

            // These params come from inflating against the parent; the cell is forced to fill its
            // grid column's width and to wrap its content in height.
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setLayoutParams(lp);

            titleView = (TextView) itemView.findViewById(R.id.line1);
            coverView = (ImageView) itemView.findViewById(R.id.icon);
            // One listener per holder; it reads the holder's playlist field at click time, so it
            // follows whatever bind last stored.
            itemView.setOnClickListener(new ItemClickListener());
        }

        public void bind(StreamingPlaylist playlist) {
            // A null playlist leaves the holder showing whatever it displayed before.
            if (playlist == null) {
                return;
            }
            this.playlist = playlist;
            titleView.setText(this.playlist.getName());

            String url = this.playlist.getUrl();
            // fit and centerCrop size the cover to coverView, and the album placeholder shows
            // until the image at the playlist URL loads.
            Picasso.with(coverView.getContext())
                    .load(url)
                    .fit()
                    .placeholder(R.drawable.placeholder_album)
                    .centerCrop()
                    .into(coverView);
        }

        class ItemClickListener implements View.OnClickListener {

            private ItemClickListener() {}

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AlbumDetailActivity.class);
                intent.putExtra("playlist", "streaming");
                intent.putExtra("playlist_string", playlist.getName());
                intent.putExtra("streaming_param", playlist);
                ViewUtils.startActivitySafely(v.getContext(), intent);
            }
        }
    }
}
