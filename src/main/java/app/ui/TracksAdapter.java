/*
 * Binds one row of a contribute screen: a section title coloured by the crowd action type, a
 * horizontal list of at most six tracks, and a view-all link that opens the dashboard for that
 * action. setTracks must run before binding, because bindViewHolder uses both the list and the
 * section directly. The nested adapter shows the cover, title and artist of each track. On click
 * it starts the sync, add-lyrics, translation or review flow that matches the section. Both
 * adapters hold the activity only through a WeakReference.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.ui.fragment.crowd.contribute.ContributeDashboardFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

public class TracksAdapter extends ItemBinder {

    // ↓ ↓ ↓ ↓ ↓ ↓ ItemBinder implementation ↓ ↓ ↓ ↓ ↓ ↓

    @Override
    public int getViewType() {
        // Type 2 tells this binder's rows apart from other ItemBinder rows in the same list;
        // WelcomeAdapter uses 0.
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createBinderViewHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        bindViewHolder((BinderViewHolder) holder);
    }

    // ↑ ↑ ↑ ↑ ↑ ↑ ItemBinder implementation ↑ ↑ ↑ ↑ ↑ ↑

    private List<MXMCoreTrack> tracks;
    /**
     * Weak, so the adapter does not keep the activity alive; click handlers call get() on it only
     * when tapped.
     */
    private WeakReference<MxmActivity> fragmentRef;
    private CrowdMenuHelper.CrowdActionType section;

    public TracksAdapter(final MxmActivity fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    public BinderViewHolder createBinderViewHolder(ViewGroup parent) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.fragment_contribute_tracks_binder_layout,
                parent, false);
        return new BinderViewHolder(itemView);
    }

    public void bindViewHolder(BinderViewHolder holder) {
        final Context context = holder.itemView.getContext();

        // subList returns a view of the first six entries rather than a copy, e.g. ten tracks show
        // six and four tracks show all four.
        List<MXMCoreTrack> data = tracks.size() >= 6 ? tracks.subList(0, 6) : tracks;
        // A new inner adapter is built on every bind, so rebinding picks up whatever setTracks
        // stored last.
        final TracksInnerAdapter adapter = new TracksInnerAdapter(fragmentRef, data, section);
        holder.listView.setAdapter(adapter);
        holder.sectionTitle.setTextColor(section.getColor(context));

        String text = null;
        // Any section not listed leaves text null, and the title then keeps whatever it showed
        // before.
        switch (section) {
            case SYNC:
                text = context.getString(R.string.sync_lyrics);
                break;
            case EDIT:
                text = context.getString(R.string.add_lyrics);
                break;
            case TRANSLATE:
                text = context.getString(R.string.translate_lyrics);
                break;
            case REVIEW:
                text = context.getString(R.string.review_lyrics);
                break;
        }

        if (text != null) {
            text = StringHelper.toTitleCase(text);
            holder.sectionTitle.setText(text);
        }

        // View all is hidden only for SYNC with six or fewer tracks when Spotify is unavailable or
        // isServiceSupported rejects 1. For example, SYNC with 4 tracks and no Spotify hides it,
        // while 8 tracks or another section shows it. The early return also skips setting the
        // click listener.
        if (!SpotifyHelper3.isSpotifyAvailable(context, ServiceType.SPOTIFY)
                || !StreamingManager.getInstance().isServiceSupported(1, context)) {

            if (section == CrowdMenuHelper.CrowdActionType.SYNC && tracks.size() <= 6) {
                holder.viewAllText.setVisibility(View.GONE);
                return;
            }
        }

        holder.viewAllText.setVisibility(View.VISIBLE);
        holder.viewAllText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContributeDashboardFragment fragment = new ContributeDashboardFragment();
                        Bundle args = new Bundle();
                        // The dashboard receives the section as its enum ordinal under this key,
                        // so the value depends on the declaration order of CrowdActionType.
                        args.putInt("CommunityActivity.EXTRA_ACTION", section.ordinal());
                        fragmentRef.get().switchContent(fragment, args);
                    }
                }
        );
    }

    /**
     * Keeps the list reference as given, so later changes to that list appear on the next bind.
     */
    public void setTracks(List<MXMCoreTrack> tracks, CrowdMenuHelper.CrowdActionType section) {
        this.tracks = tracks;
        this.section = section;
    }

    /**
     * Shows each track and launches the section's crowd flow on click, sharing the outer adapter's
     * activity reference instead of creating its own.
     */
    static class TracksInnerAdapter extends SectionAdapter {

        private List<MXMCoreTrack> tracks;
        private WeakReference<MxmActivity> fragmentRef;
        private CrowdMenuHelper.CrowdActionType section;

        // ↓ ↓ ↓ ↓ ↓ ↓ SectionAdapter implementation ↓ ↓ ↓ ↓ ↓ ↓

        @Override
        protected RecyclerView.ViewHolder createItemHolder(View layout) {
            return createItemViewHolder(layout);
        }

        @Override
        protected void bindItem(RecyclerView.ViewHolder holder, int position) {
            bindItem((TracksInnerAdapter.TrackViewHolder) holder, position);
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.fragment_contribute_tracks_item_layout;
        }

        // ↑ ↑ ↑ ↑ ↑ ↑ SectionAdapter implementation ↑ ↑ ↑ ↑ ↑ ↑

        TracksInnerAdapter(
                final WeakReference<MxmActivity> fragmentRef,
                final List<MXMCoreTrack> tracks,
                final CrowdMenuHelper.CrowdActionType section) {
            this.tracks = tracks;
            this.fragmentRef = fragmentRef;
            this.section = section;
        }

        protected TrackViewHolder createItemViewHolder(View itemView) {
            return new TrackViewHolder(itemView);
        }

        /**
         * A null entry returns before any view is set, so the recycled holder keeps the previous
         * track's cover, text and listeners.
         */
        protected void bindItem(final TrackViewHolder holder, final int position) {
            final MXMCoreTrack track = tracks.get(position);
            if (track == null) {
                return;
            }

            // Null unless the 350 cover URL is non-empty, so an empty string is never passed to
            // Picasso as a path.
            String imageUrl = null;
            if (!TextUtils.isEmpty(track.getCoverArt350())) {
                imageUrl = track.getCoverArt350();
            }

            Picasso.with(holder.coverImage.getContext())
                    .load(imageUrl)
                    .resizeDimen(R.dimen.fragment_home_spotify_cover_size,
                            R.dimen.fragment_home_spotify_cover_size)
                    .error(R.drawable.placeholder_album)
                    .placeholder(R.drawable.placeholder_album)
                    .centerCrop()
                    .into(holder.coverImage);

            holder.titleText.setText(track.getTrackName());
            holder.artistText.setText(track.getArtistName());

            // Dims the item to 70% while it is pressed or moving and restores full opacity on any
            // other action; returning false lets the click listener still run.
            holder.itemView.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN
                                    || event.getAction() == MotionEvent.ACTION_MOVE) {
                                v.setAlpha(0.7f);
                            } else {
                                v.setAlpha(1.0f);
                            }
                            return false;
                        }
                    }
            );

            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MxmActivity fragment = fragmentRef.get();
                            // The track is read again at click time, using the position captured
                            // at bind time.
                            final MXMCoreTrack track = tracks.get(position);
                            // Each section starts its own flow, tagged with a dashboard or profile
                            // entry source; a section not listed does nothing.
                            switch (section) {
                                case SYNC:
                                    CrowdMenuHelper.startSync(fragment, track, null,
                                            CrowdMenuHelper.SyncEntrySource.SYNC_DASHBOARD);
                                    break;
                                case EDIT:
                                    CrowdMenuHelper.startAddLyrics(fragment, track, null,
                                            CrowdLyricsActivity.LyricsEventType.ADD_DASHBOARD);
                                    break;
                                case TRANSLATE:
                                    CrowdMenuHelper.startTranslationEdit(fragment, track,
                                            null, null,
                                            null, CrowdMenuHelper.TranslationEntrySource.PROFILE,
                                            CrowdMenuHelper.ViewPlacement.PLAYER);
                                    break;
                                case REVIEW:
                                    CrowdMenuHelper.startVoteLyrics(fragment, track, null, null,
                                            CrowdLyricsActivity.LyricsEventType.REVIEW_DASHBOARD);
                                    break;
                            }
                        }
                    }
            );
        }

        @Override
        protected int getDataCount() {
            // A null list counts as empty.
            return tracks != null ? tracks.size() : 0;
        }

        static class TrackViewHolder extends RecyclerView.ViewHolder {

            ImageView coverImage;
            TextView titleText;
            TextView artistText;

            TrackViewHolder(View itemView) {
                super(itemView);

                coverImage = (ImageView) itemView.findViewById(R.id.image);
                titleText = (TextView) itemView.findViewById(R.id.title);
                artistText = (TextView) itemView.findViewById(R.id.artist);
            }
        }
    }

    /**
     * Holds the section title, the view-all text and the horizontal track list. The list gets its
     * fixed size and horizontal LinearLayoutManager once per holder, not on each bind.
     */
    public static class BinderViewHolder extends RecyclerView.ViewHolder {

        RecyclerView listView;
        SpacedTextView sectionTitle;
        SpacedTextView viewAllText;

        public BinderViewHolder(View itemView) {
            super(itemView);

            listView = (RecyclerView) itemView.findViewById(
                    R.id.fragment_contribute_tracks_binder_list);
            listView.setHasFixedSize(true);
            final LinearLayoutManager layoutManager =
                    new LinearLayoutManager(listView.getContext(),
                            LinearLayoutManager.HORIZONTAL, false);
            listView.setLayoutManager(layoutManager);

            sectionTitle = (SpacedTextView) itemView.findViewById(
                    R.id.fragment_contribute_tracks_binder_section);
            viewAllText = (SpacedTextView)itemView.findViewById(
                    R.id.view_all_tv);
        }
    }
}
