/*
 * Supplies one artist header row to a RecyclerView. setArtist stores the artist, createViewHolder
 * inflates the header layout, and bindViewHolder hands the stored artist to the holder. Nothing is
 * bound while no artist is set. The holder remembers the artist it last showed and skips a repeat
 * bind, so the image is not reloaded on every pass.
 */
package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landalor.android.model.MXMCoreArtist;
import com.squareup.picasso.Picasso;

public class ArtistHeaderAdapter extends ItemBinder {

    private MXMCoreArtist artist;

    @Override
    public int getViewType() {
        return 0;
    }

    public void setArtist(MXMCoreArtist artist) {
        this.artist = artist;
    }

    public HeaderViewHolder createHeaderHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_detail_header, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createHeaderHolder(parent);
    }

    public void bindHeader(final HeaderViewHolder holder) {
        // With no artist set, the holder keeps whatever it showed before.
        if (artist == null){
            return;
        }
        holder.bind(artist);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        // The cast assumes the holder came from createViewHolder here. Any other holder type
        // throws ClassCastException.
        bindHeader((HeaderViewHolder) viewHolder);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        protected ImageView artistImage;
        public CustomTextView artistName;
        /**
         * The artist last bound. It is compared with the next one by equals() to skip redundant
         * rebinds.
         */
        private MXMCoreArtist artist;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            artistImage = (ImageView) itemView.findViewById(R.id.artist_image);
            artistName = (CustomTextView) itemView.findViewById(R.id.artist_name);
        }

        public void bind(MXMCoreArtist artist) {
            if (this.artist != null && this.artist.equals(artist)) {
                return;
            }

            this.artist = artist;
            // A null argument clears the remembered artist but leaves the name and image views
            // unchanged.
            if (this.artist == null) {
                return;
            }

            Context context = artistImage.getContext();
            artistName.setText(artist.getName());


            // The url stays null when the artist has no images. Picasso then shows the
            // placeholder, and the error drawable is the same image.
            String url = null;
            if (artist.getImages() != null && artist.getImages().size() > 0) {
                // Only the first image is used, in its smallest format.
                url = artist.getImages().get(0).getSmallestFormat().getUrl();
            }

            // fit() defers the load until the ImageView has a size, and centerCrop fills that size
            // while keeping the aspect ratio.
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.placeholder_artist)
                    .error(R.drawable.placeholder_artist)
                    .centerCrop()
                    .fit()
                    .into(artistImage);

        }
    }
}
