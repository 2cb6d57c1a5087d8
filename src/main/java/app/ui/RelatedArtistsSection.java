/*
 * Binds one item of the artist page: a row holding a horizontal RecyclerView of related artists.
 * setArtists stores the list. bindViewHolder gives the inner list a fresh adapter that reads the
 * stored list each time it is asked. A click on an artist cell goes back through openArtist to the
 * fragment, which opens that artist only while it is still alive and is an artist-detail fragment.
 */
package app.ui;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.ui.fragment.artist.BaseArtistDetailLyricsFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The related-artists row of the artist page: a horizontal list of artists, each opening its own
 * artist page. The fragment is held weakly.
 */
public class RelatedArtistsSection extends ItemBinder<RecyclerView.ViewHolder> {

    /**
     * Weak so this section does not keep a closed fragment alive; once the reference is cleared,
     * clicks do nothing.
     */
    private final WeakReference<Fragment> fragmentRef;
    private List<MXMCoreArtist> artists;

    public RelatedArtistsSection(Fragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    /** Kept by reference, read on the next bind. */
    public void setArtists(List<MXMCoreArtist> artists) {
        this.artists = artists;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // Inflated with attachToRoot false, because the RecyclerView that hosts this section adds
        // the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_detail_related_artists, parent, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        RecyclerView list = (RecyclerView) holder.itemView.findViewById(R.id.list);
        // A new adapter on every bind. It reads the outer artists field at call time, so the list
        // last given to setArtists is the one shown.
        list.setAdapter(new ArtistsAdapter());
    }

    @Override
    public int getViewType() {
        // Section 5 of the artist page.
        return 5;
    }

    void openArtist(MXMCoreArtist artist) {
        Fragment fragment = fragmentRef.get();
        // Does nothing when the fragment is gone or of another type, or when a cell is clicked
        // before any artist was bound to it.
        if (fragment instanceof BaseArtistDetailLyricsFragment && artist != null) {
            ((BaseArtistDetailLyricsFragment) fragment).openArtist(artist);
        }
    }

    class ArtistsAdapter extends RecyclerView.Adapter<ArtistViewHolder> {

        @Override
        public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArtistViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.artist_detail_related_artist_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ArtistViewHolder holder, int position) {
            // Only called for positions below getItemCount, which is 0 while the list is null.
            holder.bind(artists.get(position));
        }

        @Override
        public int getItemCount() {
            return artists == null ? 0 : artists.size();
        }
    }

    class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView artistImage;
        private final TextView artistName;
        /**
         * The artist of the last bind, read by onClick; null until the first bind.
         */
        private MXMCoreArtist artist;

        ArtistViewHolder(View itemView) {
            super(itemView);
            artistImage = (ImageView) itemView.findViewById(R.id.artist_image);
            artistName = (TextView) itemView.findViewById(R.id.artist_name);
            // The whole cell takes the click, not just the image.
            itemView.setOnClickListener(this);
        }

        void bind(MXMCoreArtist artist) {
            this.artist = artist;
            artistName.setText(artist.getName());
            // The smallest format of the first image; the placeholder when there is none.
            String url = null;
            if (artist.getImages() != null && artist.getImages().size() > 0) {
                url = artist.getImages().get(0).getSmallestFormat().getUrl();
            }
            // The error drawable is the same placeholder, so a failed download looks like a
            // missing image. fit waits for the ImageView's measured size, and centerCrop fills
            // that size.
            Picasso.with(artistImage.getContext())
                    .load(url)
                    .placeholder(R.drawable.placeholder_artist)
                    .error(R.drawable.placeholder_artist)
                    .fit()
                    .centerCrop()
                    .into(artistImage);
        }

        @Override
        public void onClick(View v) {
            openArtist(artist);
        }
    }
}
