/*
 * Supplies one row of an artist detail list: a section holding a horizontal strip of album cards
 * and a view-all button. The outer binder inflates the section holder, which installs an
 * AlbumListAdapter. That inner adapter reads the album list from the outer binder on each count,
 * bind and lookup. Each AlbumViewHolder fills in a name, a subtitle and a cover, and reports
 * clicks to the fragment. Adapter and fragment are held only through weak references, so once
 * either is collected the strip counts zero items and clicks do nothing.
 */
package app.ui;

import android.content.Context;
import android.graphics.Outline;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.ui.fragment.artist.BaseArtistDetailLyricsFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

public class ArtistAlbumsAdapter extends ItemBinder {
    /**
     * Weak so the binder does not keep the fragment alive; every reader calls get() and bails out
     * on null.
     */
    private WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;
    /**
     * Shared with the inner AlbumListAdapter, which reads it directly; null is treated as an empty
     * list.
     */
    private List<MXMAlbum> albums;

    public ArtistAlbumsAdapter(BaseArtistDetailLyricsFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public void setAlbums(List<MXMAlbum> albums) {
        // Only swaps the reference; the inner adapter sees the new list the next time RecyclerView
        // asks for its count or binds a row.
        this.albums = albums;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        return createHolder(viewGroup);
    }

    public AlbumsSectionHolder createHolder(ViewGroup parent) {
        // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
        return new AlbumsSectionHolder(this, LayoutInflater.from(parent.getContext())
                .inflate(R.layout.artist_detail_albums, parent, false));
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        // The cast holds as long as the host only passes back holders created by createViewHolder
        // for this binder's view type.
        bindHolder((AlbumsSectionHolder) holder);

    }

    public void bindHolder(AlbumsSectionHolder holder) {

    }

    @Override
    public int getViewType() {
        // View type of the albums section, distinct from the 4 returned by
        // ArtistContributorsAdapter.
        return 3;
    }

    public static class AlbumsSectionHolder extends RecyclerView.ViewHolder {
        private WeakReference<ArtistAlbumsAdapter> adapterRef;
        private RecyclerView list;
        private View viewAllButton;

        private AlbumsSectionHolder(ArtistAlbumsAdapter adapter, View itemView) {
            super(itemView);

            // Only a weak reference to the binder is kept, and it is resolved again on each click.
            adapterRef = new WeakReference<>(adapter);
            list = (RecyclerView) itemView.findViewById( R.id.list);

            // Horizontal and not reversed, so albums are laid out in list order along the
            // horizontal axis.
            list.setLayoutManager(new LinearLayoutManager(itemView.getContext(), // context
                    LinearLayoutManager.HORIZONTAL, // orientation
                    false // reverseLayout
            ));
            // One inner adapter per section holder, each pointing back at the same binder and
            // therefore at the same album list.
            list.setAdapter(new AlbumListAdapter(adapter));

            viewAllButton = itemView.findViewById( R.id.view_all);
            viewAllButton.setOnClickListener(new ViewAllAlbumsClickListener());
        }

        class ViewAllAlbumsClickListener implements View.OnClickListener {

            private ViewAllAlbumsClickListener() {
            }

            @Override
            public void onClick(View v) {
                // Both weak references are resolved at click time; if either target has been
                // collected, the click is ignored.
                final ArtistAlbumsAdapter adapter = adapterRef == null ? null : adapterRef.get();
                if (adapter == null) {
                    return;
                }
                final BaseArtistDetailLyricsFragment fragment = adapter.fragmentRef == null ? null : adapter.fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                fragment.openArtistAlbums();
            }
        }
    }

    public static class AlbumListAdapter extends RecyclerView.Adapter {

        private WeakReference<ArtistAlbumsAdapter> adapterRef;

        private AlbumListAdapter(ArtistAlbumsAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
        }


        public AlbumViewHolder createAlbumHolder(ViewGroup parent, int viewType) {
            // Returns null when the binder or its fragment has been collected; otherwise the
            // holder is built with the fragment for its click handling.
            final ArtistAlbumsAdapter adapter = adapterRef == null ? null : adapterRef.get();
            if (adapter == null) {
                return null;
            }

            final BaseArtistDetailLyricsFragment fragment = adapter.fragmentRef == null ? null : adapter.fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            return AlbumViewHolder.create(fragment, parent);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createAlbumHolder(parent, viewType);
        }

        public void bindAlbumHolder(AlbumViewHolder holder, int position) {
            final ArtistAlbumsAdapter adapter = adapterRef == null ? null : adapterRef.get();
            // Skips binding when the binder is gone, leaving the holder showing whatever it showed
            // before.
            if (adapter == null) {
                return ;
            }
            holder.bind(getAlbum(position));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindAlbumHolder((AlbumViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            ArtistAlbumsAdapter adapter = adapterRef == null ? null : adapterRef.get();
            if (adapter == null) {
                return 0;
            }

            // A null list counts as zero rows; this count bounds the positions later passed to
            // getAlbum.
            return adapter.albums == null ? 0 : adapter.albums.size();
        }

        public MXMAlbum getAlbum(int position) {
            ArtistAlbumsAdapter adapter = adapterRef == null ? null : adapterRef.get();
            // Returns null when the binder or the list is gone; the position is expected to be
            // below getItemCount, since List.get throws otherwise.
            return adapter == null || adapter.albums == null ? null : adapter.albums.get(position);
        }
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        private WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;
        private MXMAlbum album;
        private ImageView albumImage;
        private TextView nameView;
        private TextView releaseView;

        public static AlbumViewHolder create(BaseArtistDetailLyricsFragment fragment, ViewGroup parent) {
            // Inflates the card with the fragment's context rather than the parent's, with
            // attachToRoot false.
            return new AlbumViewHolder(fragment, LayoutInflater.from(fragment.getContext())
                    .inflate(R.layout.artist_detail_album_item, parent, false));
        }

        private AlbumViewHolder(BaseArtistDetailLyricsFragment fragment, View itemView) {
            super(itemView);

            fragmentRef = new WeakReference<>(fragment);
            albumImage = (ImageView) itemView.findViewById( R.id.album_image);
            // Passes a 2dp corner radius, converted to pixels for this screen, to the rounding
            // helper.
            ImageRoundingUtils.setRoundedCorners(albumImage, UiUtils.dpToPx(2.0f, itemView.getContext()));
            // With clipping off, the outline below does not cut the image; on Lollipop and later
            // it only shapes what the view casts, such as its elevation shadow, as a 7.3dp rounded
            // rectangle recomputed from the view's current size.
            if (UiUtils.isLollipopOrLater()) {
                albumImage.setClipToOutline(false);
                albumImage.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UiUtils.dpToPx(7.3f, albumImage.getContext()));
                    }
                });
            }
            nameView = (TextView) itemView.findViewById( R.id.album_name);
            releaseView = (TextView) itemView.findViewById( R.id.album_release);

            itemView.setOnClickListener(new AlbumClickListener());
        }

        private void bind(MXMAlbum album) {
            this.album = album;
            // A null album is still stored, so a later click passes null, and the visible fields
            // keep their previous values.
            if (this.album == null) {
                return;
            }

            nameView.setText(album.getAlbumName());

            // Subtitle examples: type "Album" with year "2010" gives "Album - 2010"; an empty type
            // with "2010" gives "2010"; "Album" with an empty or null year gives "Album"; both
            // empty gives "Unknown".
            StringBuilder subtitleBuilder = new StringBuilder();
            subtitleBuilder.append(this.album.getReleaseType());
            if (subtitleBuilder.length() > 0 && this.album.getReleaseYear() != null && this.album.getReleaseYear().length() > 0) {
                subtitleBuilder.append(" - ");
            }
            if (this.album.getReleaseYear() != null) {
                subtitleBuilder.append(this.album.getReleaseYear());
            }
            if (subtitleBuilder.length() == 0) {
                subtitleBuilder.append("Unknown");
            }
            releaseView.setText(subtitleBuilder.toString());

            Context context = albumImage.getContext();
            // Picasso shows the album placeholder while loading and on failure; fit plus
            // centerCrop scale the cover to the view's measured size, filling it and cropping the
            // overflow.
            Picasso.with(context)
                    .load(album.getCoverUrl(context))
                    .placeholder( R.drawable.placeholder_album)
                    .error( R.drawable.placeholder_album)
                    .fit()
                    .centerCrop()
                    .into(albumImage);
        }

        class AlbumClickListener implements View.OnClickListener {

            private AlbumClickListener() {
            }

            @Override
            public void onClick(View v) {
                final BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                // Passes the album from the last bind call, so a click on a recycled card opens
                // the album that card currently shows.
                fragment.openAlbum(album);
            }
        }
    }
}
