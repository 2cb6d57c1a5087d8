/*
 * Opens artist and track entries from a results list, shows a Spotify logo for streamable tracks
 * and reports selections to the host SearchActivity. openItem follows the same flow as
 * SearchMacroFragment's openItem, but it always selects the item's index in results and never
 * opens the full list. Each open ends in notifyHost, and exceptions are printed instead of being
 * thrown.
 */
package com.landalor.android.ui.fragment.search;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;

import app.ui.R;
import app.ui.AnalyticsHelper2;
import app.ui.ArtistLyricsActivity;
import app.ui.FacebookLikeUtils;
import app.ui.MusicService;
import app.ui.PushNotificationActivity;
import app.ui.SearchActivity;
import app.ui.SpotifyHelper;
import app.ui.SpotifyHelper3;
import app.ui.UiUtils;

public class SearchMacroListFragment extends BaseSearchMacroListFragment {

    /**
     * The artist page and track detail still open when the host selection fails, because those
     * host calls have their own try. results.indexOf yields -1 for an item missing from the list.
     */
    @Override
    protected void openItem(Parcelable itemParam, boolean inPlaying){
        if(itemParam == null) return;
        try{
            FacebookLikeUtils.logSearchHit(getActivity(), 1000);
            if (itemParam instanceof MXMCoreArtist) {
                if(getActivity() != null){
                    AnalyticsHelper2.sendView("view.search.artists.clicked.all.item");
                    AnalyticsHelper2.sendView("view.lyrics.artistpage.clicked");
                    AnalyticsHelper2.logMxmEvent(getActivity(), "i:search.hit");
                }

                MXMCoreArtist thisartist = (MXMCoreArtist) itemParam;
                try{
                    ((SearchActivity)getHostActivity()).selectArtist(
                            results.indexOf(thisartist)
                    );
                }catch (Exception bug){
                    bug.printStackTrace();
                }

                ArtistLyricsActivity.launchWithArtist(getContext(), thisartist);

            } else if (itemParam instanceof MXMCoreTrack) {

                if(getActivity() != null){
                    AnalyticsHelper2.sendView("view.search.tracks.clicked.item");
                    AnalyticsHelper2.logMxmEvent(getActivity(), "i:search.hit.lyrics");
                    AnalyticsHelper2.logMxmEvent(getActivity(), "i:search.hit");
                }

                MXMCoreTrack track = (MXMCoreTrack) itemParam;

                try{
                    ((SearchActivity)getHostActivity()).selectTrack(
                            results.indexOf(track)
                    );
                }catch (Exception bug){
                    bug.printStackTrace();
                }

                // openInSpotify runs only when inPlaying is set. The detail screen opens
                // otherwise, or when that call returns false.
                if(!inPlaying || !SpotifyHelper.openInSpotify(getActivity(), track)){
                    final Intent i = new Intent(getActivity(), PushNotificationActivity.class);     i.putExtra("ModelTrackMXMIdParam", track.getTrackId());
                    i.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", track.getArtistId());
                    i.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track);
                    startDetailActivity(i);
                }

            }

            notifyHost(itemParam);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void bindStreamingLogo(ImageView holder) {
        if (holder != null) {
            holder.setImageResource(R.drawable.spotify_logo);
        }
    }

    /**
     * Visible only with a Spotify connection and a Spotify id on the track. Otherwise the logo is
     * INVISIBLE on large screens, keeping its space, or GONE elsewhere.
     */
    @Override
    protected void loadTrackLogo(final ImageView imageView, final MXMCoreTrack item) {
        if(SpotifyHelper3.isSpotifyConnected(getActivity()) && item.hasSpotifyId()){
            imageView.setVisibility(View.VISIBLE);
        }else{
            imageView.setVisibility(UiUtils.isLargeScreen(getActivity()) ? View.INVISIBLE : View.GONE);
        }
    }

    @Override
    protected Class<?> getSearchServiceClass() {
        return MusicService.class;
    }

    /**
     * A null host, or one that is not a SearchActivity, is printed and ignored.
     */
    private void notifyHost(Object item){
        try{
            ((SearchActivity)getHostActivity()).onResultSelected(item);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
