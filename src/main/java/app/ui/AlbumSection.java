/*
 * Builds a card that holds the album given at construction, so every holder this binder makes
 * shows that album. createViewHolder inflates the card once and sends its clicks to the fragment.
 * bindViewHolder fills the name, the subtitle and the cover each time the card is bound.
 */
package app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.ui.fragment.artist.BaseArtistDetailLyricsFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

/**
 * The "new release" card of the artist page: the artist's latest album (out for less than 30
 * days), opening the album page. The fragment is held weakly.
 */
public class AlbumSection extends ItemBinder<RecyclerView.ViewHolder> {

    private final WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;
    private final MXMAlbum album;

    public AlbumSection(BaseArtistDetailLyricsFragment fragment, MXMAlbum album) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.album = album;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_detail_new_release, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get() returns null once the fragment has been collected, and the click is then
                // ignored.
                BaseArtistDetailLyricsFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.openAlbum(album);
                }
            }
        });
        // The anonymous subclass adds nothing, so bindViewHolder looks the child views up again on
        // each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.album_name)).setText(album.getAlbumName());
        // "type - year", either alone when the other is empty.
        StringBuilder subtitle = new StringBuilder();
        if (album.getReleaseType() != null) {
            subtitle.append(album.getReleaseType());
        }
        // A null or empty year is skipped. For example, type "Single" with year "" gives "Single".
        // The separator is added only when the type wrote something, so an empty type with year
        // "2019" gives "2019".
        if (album.getReleaseYear() != null && album.getReleaseYear().length() > 0) {
            if (subtitle.length() > 0) {
                subtitle.append(" - ");
            }
            subtitle.append(album.getReleaseYear());
        }
        ((TextView) view.findViewById(R.id.album_release)).setText(subtitle.toString());
        ImageView image = (ImageView) view.findViewById(R.id.album_image);
        // The placeholder shows during loading and also replaces a failed load. fit() waits for
        // the view's measured size, and centerCrop fills that size and crops the overflow.
        Picasso.with(image.getContext())
                .load(album.getCoverUrl(image.getContext()))
                .placeholder(R.drawable.placeholder_album)
                .error(R.drawable.placeholder_album)
                .fit()
                .centerCrop()
                .into(image);
    }

    @Override
    public int getViewType() {
        // Section 1 of the artist page.
        return 1;
    }
}
