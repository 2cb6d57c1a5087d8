/*
 * Shows an artist's top tracks as one list item: the adapter inflates a single holder whose
 * container gets one row per track, and each row is built and bound by the owning fragment through
 * createTrackHolder. setTracks only stores the list, so the rows change on the next
 * bindViewHolder. Both adapter and holder reach the fragment through a weak reference, so once the
 * fragment is gone, binding and the view-all tap do nothing.
 */
package app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.ui.fragment.artist.BaseArtistDetailLyricsFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class ArtistTopSongsAdapter extends ItemBinder {

    //region FIELDS

    private WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;
    private List<MXMCoreTrack> tracks;

    //endregion

    //region CONSTRUCTORS

    public ArtistTopSongsAdapter(BaseArtistDetailLyricsFragment pFragment) {
        fragmentRef = new WeakReference<>(pFragment);
    }

    //endregion

    //region PUBLIC API

    public void setTracks(List<MXMCoreTrack> pTracks) {
        tracks = pTracks;
    }

    //endregion

    //region BINDER IMPLEMENTATION

    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup pParent) {
        return createHolder(pParent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder pViewHolder) {
        // The cast holds only for holders made by createViewHolder of this binder, which reports
        // the fixed type 2.
        bindHolder((TopSongsHolder) pViewHolder);
    }

    //endregion

    //region HOLDER ACTIONS

    public TopSongsHolder createHolder(ViewGroup pParent) {
        return new TopSongsHolder(LayoutInflater.from(pParent.getContext()).inflate(
                R.layout.artist_detail_top_songs_binder, pParent, false),
                fragmentRef.get());
    }

    public void bindHolder(TopSongsHolder pHolder) {
        // Before setTracks has been called the holder is left as it is, keeping any rows it
        // already shows.
        if (tracks == null) {
            return;
        }
        pHolder.bindTracks(tracks);
    }

    //endregion

    //region holder class

    public static class TopSongsHolder extends RecyclerView.ViewHolder {

        //region FIELDS

        private WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;
        private LinearLayout tracksContainer;
        private TextView viewAllView;

        //endregion

        //region CONSTRUCTORS

        private TopSongsHolder(View pItemView, final BaseArtistDetailLyricsFragment pFragment) {
            super(pItemView);
            fragmentRef = new WeakReference<>(pFragment);
            viewAllView = (TextView) pItemView.findViewById(R.id.view_all);
            viewAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The weak reference may have been cleared; then the tap is ignored, otherwise
                    // the fragment's hideLoading is called.
                    BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
                    if (fragment == null) {
                        return;
                    }
                    fragment.hideLoading();
                }
            });
            tracksContainer = (LinearLayout) pItemView.findViewById(R.id.tracks_container);
        }

        //endregion

        //region PUBLIC API

        public void bindTracks(List<MXMCoreTrack> pTracks) {
            // A cleared fragment reference returns early, leaving the previous rows in place.
            BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (pTracks == null) {
                tracksContainer.removeAllViews();
                return;
            }
            // Rows are rebuilt on every bind: all old children go, then one row per track is added
            // in list order, so an empty list leaves the container empty.
            tracksContainer.removeAllViews();
            for (MXMCoreTrack track : pTracks) {
                BaseArtistDetailLyricsFragment.TrackViewHolder holder = fragment.createTrackHolder(tracksContainer);
                holder.bind(track);
                tracksContainer.addView(holder.getView());
            }
        }

        //endregion
    }

    //endregion
}
