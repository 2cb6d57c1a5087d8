/*
 * Supplies one row of a RecyclerView that holds a nested horizontal RecyclerView of artists, or a
 * placeholder in its place. The outer list calls createViewHolder and bindViewHolder. Each bind
 * builds a fresh ArtistsAdapter from the artists list and click listener held in this binder at
 * that moment, so setArtists, setArtistClickListener and setShowInnerList must be called before
 * the row is bound for their values to appear. The adapter lays out each artist card, loads its
 * avatar as a circle, and reports taps to OnArtistClickListener with the card's list position.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreImage;
import com.landalor.android.ui.fragment.profile.ProfileGamificationFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ArtistsHorizontalDelegate extends ItemBinder {
    private List<MXMCoreArtist> artists;
    /**
     * Defaults to true, so the inner list shows unless setShowInnerList(false) is called before
     * the bind.
     */
    private boolean showInnerList = true;
    /**
     * Holds the manager made for the most recently set-up holder; each holder without a manager
     * gets its own new instance.
     */
    private LinearLayoutManager layoutManager;
    private OnArtistClickListener artistClickListener;

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createListViewHolder(parent);
    }

    public ArtistsListViewHolder createListViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.fragment_profile_gamification_artists_horizontal_list, parent, false);
        return new ArtistsListViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        bindInnerList((ArtistsListViewHolder) holder);
    }

    public void bindInnerList(ArtistsListViewHolder holder) {
        // Created once per holder and kept on later binds. A LayoutManager can be attached to only
        // one RecyclerView at a time.
        if (holder.innerList.getLayoutManager() == null) {
            layoutManager = new LinearLayoutManager(holder.innerList.getContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            holder.innerList.setLayoutManager(layoutManager);
        }

        // A new adapter is set on each bind so the current artists and listener are picked up;
        // with a null artists list it reports zero items.
        ArtistsAdapter artistsAdapter = new ArtistsAdapter(artistClickListener);
        artistsAdapter.setArtists(artists);
        holder.innerList.setAdapter(artistsAdapter);

        // Both visibilities are set on every bind because holders are reused and may still show
        // the other state from an earlier bind.
        if (!showInnerList) {
            holder.showPlaceholder();
        } else {
            holder.showInnerList();
        }
    }

    @Override
    public int getViewType() {
        // Returns the enum constant's ordinal, so reordering that enum changes this value.
        return ProfileGamificationFragment.ProfileViewType.ARTISTS_HORIZONTAL.ordinal();
    }

    public void setShowInnerList(boolean showInnerList) {
        this.showInnerList = showInnerList;
    }

    public void setArtists(List<MXMCoreArtist> artists) {
        this.artists = artists;
    }

    public void setArtistClickListener(OnArtistClickListener artistClickListener) {
        this.artistClickListener = artistClickListener;
    }

    public class ArtistsListViewHolder extends RecyclerView.ViewHolder {
        LinearLayout placeholderView;
        RecyclerView innerList;

        public ArtistsListViewHolder(View itemView) {
            super(itemView);
            placeholderView = (LinearLayout)
                    itemView.findViewById(R.id.profile_gamification_placeholder);
            innerList = (RecyclerView) itemView.findViewById(R.id.profile_gamification_inner_list);
            // Fixed size lets the inner list skip re-measuring itself when its adapter contents
            // change.
            innerList.setHasFixedSize(true);
        }

        public void showPlaceholder() {
            innerList.setVisibility(View.GONE);
            placeholderView.setVisibility(View.VISIBLE);
        }

        public void showInnerList() {
            innerList.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
        }
    }

    static class ArtistsAdapter extends RecyclerView.Adapter {
        private List<MXMCoreArtist> artists;
        private OnArtistClickListener clickListener;

        public ArtistsAdapter(OnArtistClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createArtistViewHolder(parent, viewType);
        }

        public ArtistViewHolder createArtistViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.fragment_profile_gamification_artists_horizontal_list_item,
                            parent, false);
            return new ArtistViewHolder(view, clickListener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ArtistViewHolder) holder, position);
        }

        public void bindViewHolder(final ArtistViewHolder holder, int position) {
            // Positions come from the same list that getItemCount counts, so they stay within 0 to
            // size - 1.
            final MXMCoreArtist artist = artists.get(position);

            // Cards at the ends get the full 10dp on their outer side and half on the inner side,
            // and middle cards get half on both sides, so each gap between two cards also adds up
            // to the full 10dp. If dpToPx gives 20 px, the first card gets left 20 and right 10, a
            // middle card 10 and 10, and the last card 10 and 20. A one-card list matches the
            // first branch, giving left 20 and right 10.
            int side = (int) ViewUtils.dpToPx(10, holder.itemLayout.getContext());

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemLayout.getLayoutParams();
            if (position == 0) {
                layoutParams.leftMargin = side;
                layoutParams.rightMargin = side / 2;
            } else if (position == artists.size() - 1) {
                layoutParams.leftMargin = side / 2;
                layoutParams.rightMargin = side;
            } else {
                layoutParams.leftMargin = layoutParams.rightMargin = side / 2;
            }
            // Setting the params back makes the view lay out again with the new margins; reused
            // holders keep the margins of their previous position, which is why every branch sets
            // both sides.
            holder.itemLayout.setLayoutParams(layoutParams);

            // Stored so the holder's onClick reports the position of the artist it currently
            // shows.
            holder.position = position;
            holder.nameView.setText(artist.getName());
            holder.positionView.setText("#" + String.valueOf(artist.getPosition()));

            // Stays null when the artist has no images, and Picasso then shows the placeholder
            // drawable.
            String avatarUrl = null;
            if (artist.getImages() != null && artist.getImages().size() > 0) {
                // Only the first image is used, taking its smallest format.
                MXMCoreImage image = artist.getImages().get(0);
                avatarUrl = image.getSmallestFormat().getUrl();
            }

            Picasso.with(holder.artistImage.getContext())
                    .load(avatarUrl)
                    .placeholder(R.drawable.placeholder_artist)
                    .error(R.drawable.placeholder_artist)
                    .fit()
                    .centerCrop()
                    .transform(new CircleTransformOptions().setCircle(true).build())
                    .into(holder.artistImage);

            // Dims the circle_shape overlay to alpha 0.1 while the finger is down or moving, and
            // restores 0.4 on any other action, such as up or cancel. Returning false leaves the
            // event unconsumed, so the click listener set in ArtistViewHolder still fires.
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean isPressed = event.getAction() == MotionEvent.ACTION_DOWN
                            || event.getAction() == MotionEvent.ACTION_MOVE;

                    holder.itemView.findViewById(R.id.circle_shape)
                            .setAlpha(isPressed ? 0.1f : 0.4f);

                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list, as before setArtists is called, gives an empty list rather than an
            // exception.
            return artists != null ? artists.size() : 0;
        }

        public void setArtists(List<MXMCoreArtist> artists) {
            this.artists = artists;
        }

        static class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            FrameLayout itemLayout;
            ImageView artistImage;
            TextView nameView;
            TextView positionView;
            private OnArtistClickListener clickListener;
            int position;

            public ArtistViewHolder(View itemView, OnArtistClickListener clickListener) {
                super(itemView);

                // The cast requires the item layout's root view to be a FrameLayout.
                itemLayout = (FrameLayout) itemView;
                artistImage = (ImageView)
                        itemView.findViewById(R.id.profile_gamification_artist_image);
                nameView = (TextView)
                        itemView.findViewById(R.id.profile_gamification_artist_artist_name);
                positionView = (TextView)
                        itemView.findViewById(R.id.profile_gamification_artist_user_position);

                Drawable placeholder = ColorUtils.getDrawable(itemView.getContext(),
                        R.drawable.placeholder_artist);

                // Shows the placeholder at once, before bindViewHolder starts a Picasso load.
                artistImage.setImageDrawable(placeholder);

                this.clickListener = clickListener;

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // With a null listener a tap does nothing.
                if (clickListener != null) {
                    clickListener.onArtistClick(v.getContext(), position);
                }
            }
        }
    }

    public interface OnArtistClickListener {
        void onArtistClick(Context context, int position);
    }
}
