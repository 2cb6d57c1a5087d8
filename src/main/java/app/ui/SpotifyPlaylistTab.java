/*
 * Binds one row of a list screen that contains a horizontal RecyclerView of streaming playlists.
 * The outer ItemBinder inflates a holder with an inner list, gives it a horizontal
 * LinearLayoutManager and a fresh PlaylistAdapter built from the current playlists and click
 * listener, and applies a background. PlaylistAdapter fills each card with the name, a song count
 * and a cover loaded by Picasso, and widens the margins at both ends. PlaylistViewHolder dims the
 * card while it is touched and reports its position on release. setPlaylists and setClickListener
 * take effect at the next bind, because bindViewHolder reads them only then.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.streaming.model.StreamingPlaylist;
import com.landalor.android.ui.fragment.spotify.SpotifyTabFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SpotifyPlaylistTab extends ItemBinder {
    private List<StreamingPlaylist> playlists;
    private PlaylistClickListener clickListener;
    private LinearLayoutManager layoutManager;
    /**
     * A positive resource id takes priority over backgroundColor when binding.
     */
    private int backgroundResource = -1;
    /**
     * When null, the inner list's background is left as the layout defines it.
     */
    private Integer backgroundColor = null;

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        // The cast relies on the holder coming from createViewHolder of this binder.
        bindViewHolder((PlaylistListHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createPlaylistListHolder(parent);
    }

    public PlaylistListHolder createPlaylistListHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_spotify_tab_playlist_list, parent, false);
        return new PlaylistListHolder(view);
    }

    public void bindViewHolder(PlaylistListHolder holder) {
        // The LinearLayoutManager is reused while this holder's list owns it; otherwise a new one is created.
        if (layoutManager == null || holder.recyclerView.getLayoutManager() != layoutManager) {
            // A layout manager can be attached to only one RecyclerView at a time, so a new one is
            // made when the holder's list uses another. The list scrolls horizontally in list
            // order, not reversed.
            layoutManager = new LinearLayoutManager(holder.recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
        }
        // A new adapter on every bind picks up the playlists and listener set since the last bind;
        // it holds the same list reference that was passed to setPlaylists.
        final PlaylistAdapter adapter2 = new PlaylistAdapter(clickListener);
        adapter2.setPlaylists(this.playlists);
        holder.recyclerView.setAdapter(adapter2);
        if (backgroundResource > 0)
            holder.recyclerView.setBackgroundResource(backgroundResource);
        else if (backgroundColor != null)
            holder.recyclerView.setBackgroundColor(backgroundColor);
    }

    @Override
    public int getViewType() {
        // The view type is the ordinal of LIST, so reordering ItemType changes this value.
        return SpotifyTabFragment.ItemType.LIST.ordinal();
    }

    public void setPlaylists(List<StreamingPlaylist> playlists) {
        this.playlists = playlists;
    }

    public void setClickListener(PlaylistClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public interface PlaylistClickListener {
        void onPlaylistClick(Context context, int position);
    }

    static class PlaylistListHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;

        public PlaylistListHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.fragment_spotify_tab_playlist_list);
            // Tells RecyclerView that the inner list's size does not depend on its content, which
            // lets it skip a full relayout when items change.
            recyclerView.setHasFixedSize(true);
        }

    }

    static class PlaylistAdapter extends RecyclerView.Adapter {
        private List<StreamingPlaylist> playlists;
        private PlaylistClickListener clickListener;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPlaylist((PlaylistViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPlaylistViewHolder(parent, viewType);
        }

        public PlaylistAdapter(PlaylistClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_spotify_tab_playlist_list_item, parent, false);
            return new PlaylistViewHolder(view, clickListener);
        }

        /**
         * Cards get 8 dp on the outer edges at both ends and 4 dp on inner sides, so neighbouring
         * cards sit 8 dp apart. Example: with three playlists, position 0 gets left 8 and right 4,
         * position 1 gets 4 and 4, and position 2 gets 4 and 8, all converted to pixels. With a
         * single playlist only the position 0 branch runs.
         */
        public void bindPlaylist(PlaylistViewHolder holder, int position) {
            StreamingPlaylist playlist = playlists.get(position);
            int margin = (int) ViewUtils.dpToPx(8.0f, holder.container.getContext());
            // Every branch sets both margins, so a recycled card never keeps the margins of its
            // previous position.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
            if (position == 0) {
                params.leftMargin = margin;
                params.rightMargin = margin / 2;
            } else if (position == playlists.size() - 1) {
                params.leftMargin = margin / 2;
                params.rightMargin = margin;
            } else
                params.leftMargin = params.rightMargin = margin / 2;
            holder.container.setLayoutParams(params);
            // Stored for onTouch and onClick, which report this bound index.
            holder.position = position;
            holder.line1.setText(playlist.getName());
            holder.line1.setTextColor(holder.line1.getContext().getResources().getColor(R.color.mxm_text_main_status));
            holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            TypefaceHelper.applyTypeface(holder.line1, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
            // getQuantityString picks the plural form for the track count and also formats that
            // count into the text.
            holder.line2.setText(holder.line2.getContext().getResources().getQuantityString(R.plurals.Nsongs, playlist.getTrackCount(), playlist.getTrackCount()));
            holder.line2.setTextColor(holder.line2.getContext().getResources().getColor(R.color.mxm_text_sub_status));
            holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            TypefaceHelper.applyTypeface(holder.line2, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
            Drawable placeHolder = holder.cover.getContext().getResources().getDrawable(R.drawable.placeholder_album);
            // mutate gives this placeholder its own state, so the color filter applied on touch
            // does not spread to other drawables loaded from the same resource.
            if (placeHolder != null)
                placeHolder = placeHolder.mutate();
            String imageUrl = playlist.getUrl();
            // Without a URL the placeholder is set directly, which also replaces any image left
            // over from a recycled card.
            if (!TextUtils.isEmpty(imageUrl)) {

                /*
                 * Picasso load the async image and put into the {@link ImageView}
                 */
                Picasso.with(holder.cover.getContext())
                        .load(imageUrl)
                        .resizeDimen(R.dimen.fragment_home_spotify_cover_size, R.dimen.fragment_home_spotify_cover_size)
                        .placeholder(placeHolder).centerCrop().into(holder.cover);

            } else
                holder.cover.setImageDrawable(placeHolder);
            holder.cover.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // Returns zero before setPlaylists has been called, so an unbound adapter shows an
            // empty list.
            return (playlists != null) ? playlists.size() : 0;
        }

        public void setPlaylists(List<StreamingPlaylist> playlists) {
            this.playlists = playlists;
        }

        static class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener {
            int position;
            FrameLayout container;
            ImageView cover;
            TextView line1;
            TextView line2;
            private PlaylistClickListener clickListener;

            public PlaylistViewHolder(View itemView, PlaylistClickListener listener) {
                super(itemView);
                // The item layout's root must be a FrameLayout, because its margins are changed in
                // bindPlaylist.
                container = (FrameLayout) itemView;
                cover = (ImageView) itemView.findViewById(R.id.icon);
                line1 = (TextView) itemView.findViewById(R.id.line1);
                line2 = (TextView) itemView.findViewById(R.id.line2);
                TypefaceHelper.applyTypeface(line1, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
                TypefaceHelper.applyTypeface(line2, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
                clickListener = listener;
                // The touch listener drives both the pressed look and the click report.
                itemView.setOnTouchListener(this);
            }

            @Override
            public void onClick(View view) {
                if (clickListener != null)
                    clickListener.onPlaylistClick(view.getContext(), position);
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // DOWN and MOVE show the pressed state: the black_30a color is applied over the
                // cover and both lines drop to 70% alpha. UP reports the click and restores the
                // look; CANCEL or any other action only restores it. Returning false leaves the
                // event to the view's own handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    cover.setColorFilter(view.getResources().getColor(R.color.black_30a), PorterDuff.Mode.SRC_ATOP);
                    line1.setAlpha(0.7f);
                    line2.setAlpha(0.7f);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
                        clickListener.onPlaylistClick(itemView.getContext(), position);
                    }
                    line1.setAlpha(1f);
                    line2.setAlpha(1f);
                    cover.clearColorFilter();
                }
                return false;
            }

        }
    }
}
