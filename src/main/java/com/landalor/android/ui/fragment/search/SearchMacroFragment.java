/*
 * Binds local artists, albums and tracks into search result rows, builds their context menu and
 * acts on taps and menu picks. The bind methods fill each row's text lines, icon and streaming
 * logo; the logo shows only for a track that has a Spotify id while Spotify is connected.
 * populateContextMenu adds the menu ids, and handleMenuItem reads them back against the base
 * class's selectedItem. It turns the item into an array of track ids that SpotifyHelper plays,
 * queues or adds to a playlist, or that the create-playlist and delete screens receive. Taps go
 * through showBottomSheetWithListener and openItem, and both end by reporting the item to the host
 * SearchActivity through notifyHost.
 */
package com.landalor.android.ui.fragment.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.ui.R;
import app.ui.AlbumDetailActivity;
import app.ui.AnalyticsHelper2;
import app.ui.AlbumArtLoader;
import app.ui.ArtistLyricsActivity;
import app.ui.BlacklistManager;
import app.ui.CircleTransformOptions;
import app.ui.CreatePlaylistActivity;
import app.ui.DeleteTracksActivity;
import app.ui.AppLogger;
import app.ui.FacebookLikeUtils;
import app.ui.LongValues;
import app.ui.MusicService;
import app.ui.PushNotificationActivity;
import app.ui.SdCardUtils;
import app.ui.SearchActivity;
import app.ui.SpotifyHelper;
import app.ui.SpotifyHelper3;
import app.ui.UiUtils;
import app.ui.ViewUtils;

public class SearchMacroFragment extends BaseSearchMacroFragment {
    /**
     * Shows the logo only when Spotify is connected and the track carries a Spotify id. Otherwise
     * large screens use INVISIBLE, which keeps the logo's space in the layout, and other screens
     * use GONE, which frees that space.
     */
    @Override
    protected void bindStreamingLogo(final ImageView holder, final MXMCoreTrack track) {
        if (SpotifyHelper3.isSpotifyConnected(getActivity()) && track.hasSpotifyId()) {
            holder.setVisibility(View.VISIBLE);
        }else {
            holder.setVisibility(UiUtils.isLargeScreen(getActivity()) ? View.INVISIBLE : View.GONE);
        }
    }

    /**
     * Sets only the image. Visibility is decided per track in bindStreamingLogo, and a null view
     * is skipped.
     */
    @Override
    protected void styleStreamingLogo(final ImageView holder) {
        if (holder != null) {
            holder.setImageResource(R.drawable.spotify_logo);
        }
    }

    /**
     * A track counts when LongValues.isPositive accepts its local track id. An artist counts when
     * getUpdateTime is above zero, and an album when getLastUpdated is above zero. Null, any other
     * type, or an exception while reading all give false; for example, an album whose
     * getLastUpdated is 0 gives false.
     */
    @Override
    protected boolean isCurrentItem(final Parcelable item) {
        try {
            if(item == null) return false;
            if (item instanceof MXMCoreTrack) {
                final MXMCoreTrack track = (MXMCoreTrack) item;
                long trackId = track.getLocalTrackId();
                return LongValues.isPositive(trackId);
            }
            if (item instanceof MXMCoreArtist) {
                MXMCoreArtist artist = (MXMCoreArtist) item;
                long artistId = artist.getUpdateTime();
                return artistId > 0;

            }
            if (item instanceof MXMAlbum) {
                MXMAlbum album = (MXMAlbum) item;
                long albumId = album.getLastUpdated();
                return albumId > 0;
            }
        } catch (final Exception excep) {
            excep.printStackTrace();
        }
        return false;
    }

    @Override
    protected Class<?> getServiceClass() {
        return MusicService.class;
    }

    /**
     * These ids are the ones handleMenuItem switches on: 4 plays, 15 plays next, 14 queues and 9
     * deletes. The submenu (id 0) is filled by SpotifyHelper.populatePlaylistMenu.
     */
    @Override
    protected void populateContextMenu(final Menu m) {
        m.add(0, 4, 0, R.string.play_selection);
        m.add(0, 15, 0, R.string.play_next);
        m.add(0, 14, 0, R.string.add_to_queue);
        final SubMenu sub = m.addSubMenu(0, 0, 0, R.string.add_to_playlist);
        SpotifyHelper.populatePlaylistMenu(getActivity(), sub);
        m.add(0, 9, 0, R.string.delete_item);
    }

    /**
     * Dispatches first on the type of selectedItem, then on the menu id, and returns true once an
     * action is started. A track acts on a one-element array holding its local id. Albums and
     * artists fetch all their track ids from SpotifyHelper inside each case. Ids 2 and 3 are
     * handled here but are not among the ids added in populateContextMenu.
     */
    @Override
    protected boolean handleMenuItem(final MenuItem item) {
        if (selectedItem.item instanceof MXMCoreTrack) {
            final MXMCoreTrack track = (MXMCoreTrack) selectedItem.item;
            final long trackId = track.getLocalTrackId();
            switch (item.getItemId()) {
                case 4: // play selection
                    SpotifyHelper.playTracks(getActivity(), new long[]{
                            trackId
                    }, 0);
                    return true;

                case 14: // add to queue
                    final long[] queueList = new long[]{
                        trackId
                    };
                    SpotifyHelper.addToQueue(getActivity(), queueList);
                    return true;

                case 15: // play next
                    SpotifyHelper.playNext(getActivity(), new long[]{
                            trackId
                    }, 2);
                    return true;

                // The target playlist id is read from the menu item's intent extra "playlist", and
                // getLongExtra falls back to 0 when that extra is absent.
                case 2: // add to an existing playlist
                    final long[] list = new long[]{
                            trackId
                    };
                    final long playlist = item.getIntent().getLongExtra("playlist", 0);
                    SpotifyHelper.addToPlaylist(getActivity(), list, playlist);
                    return true;

                case 3: // create a new playlist
                    final Intent createIntent = new Intent();
                    createIntent.setClass(getActivity(), CreatePlaylistActivity.class);
                    createIntent.putExtra("CreatePlaylist.EXTRA_PLAYLIST_ITEMS", new long[] {
                            trackId
                    });
                    // Request code 3 tags this launch, so its result can be identified when the
                    // create-playlist screen returns.
                    startActivityForResult(createIntent, 3);
                    return true;


                case 9: // delete
                    // Create a list of the files to delete
                    final long[] mList = new long[]{

                            (int) trackId
                    };
                    final Bundle bundle = new Bundle();
                    // The description template depends on whether the SD card is removable, and
                    // String.format fills it with the track's local name.
                    bundle.putString(
                            "description",
                            String.format(
                                    SdCardUtils
                                            .isSdCardRemovable() ? getString(R.string.delete_song_desc)
                                            : getString(R.string.delete_song_desc_nosdcard),
                                    track.getTrackLocalName()));
                    bundle.putLongArray("items", mList);
                    final Intent bundleintent = new Intent();
                    bundleintent.setClass(getActivity(), DeleteTracksActivity.class);
                    bundleintent.putExtras(bundle);
                    // Android treats a negative request code like startActivity, so the delete
                    // screen returns no result to this fragment.
                    startActivityForResult(bundleintent, -1);
                    return true;

            }
        } else if (selectedItem.item instanceof MXMAlbum) {
            MXMAlbum album = (MXMAlbum) selectedItem.item;
            // The album is keyed by getLastUpdated, the same value isCurrentItem tests and
            // showBottomSheetWithListener passes as the "album" extra.
            final long albumId = album.getLastUpdated();
            switch (item.getItemId()) {
                // Each case fetches the album's track ids at the moment the item is picked. For
                // example, id 15 calls getAlbumTrackIds and then playNext with that list and 2.
                case 4: {
                    final long[] list = SpotifyHelper.getAlbumTrackIds(getActivity(), albumId);
                    SpotifyHelper.playTracks(getActivity(), list, 0);
                    return true;
                }

                case 15: {
                    final long[] list = SpotifyHelper.getAlbumTrackIds(getActivity(), albumId);
                    SpotifyHelper.playNext(getActivity(), list, 2);
                    return true;
                }

                case 14: {
                    final long[] list = SpotifyHelper.getAlbumTrackIds(getActivity(), albumId);
                    SpotifyHelper.addToQueue(getActivity(), list);
                    return true;

                }
                case 2: {
                    final long[] list = SpotifyHelper.getAlbumTrackIds(getActivity(), albumId);
                    final long playlist = item.getIntent().getLongExtra("playlist", 0);
                    SpotifyHelper.addToPlaylist(getActivity(), list, playlist);
                    return true;
                }
                case 9: {
                    final long[] list = SpotifyHelper.getAlbumTrackIds(getActivity(), albumId);
                    // For albums, getAlbumUrl fills the name slot of the delete description.
                    final String desc = String.format(
                            SdCardUtils.isSdCardRemovable() ? getString(R.string.delete_album_desc)
                                    : getString(R.string.delete_album_desc_nosdcard),
                            album.getAlbumUrl());
                    final Bundle bundle = new Bundle();
                    bundle.putString("description", desc);
                    bundle.putLongArray("items", list);
                    final Intent intent = new Intent();
                    intent.setClass(getActivity(), DeleteTracksActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,-1);
                    return true;
                }
                case 3: {
                    final Intent createIntent = new Intent();
                    createIntent.setClass(getActivity(), CreatePlaylistActivity.class);
                    createIntent.putExtra("CreatePlaylist.EXTRA_PLAYLIST_ITEMS",SpotifyHelper.getAlbumTrackIds(getActivity(), albumId));
                    startActivityForResult(createIntent, 3);
                    return true;

                }
                // Unhandled ids break out of the switch and reach the final return false.
                default: {
                    break;
                }
            }

        } else if (selectedItem.item instanceof MXMCoreArtist) {
            MXMCoreArtist artist = (MXMCoreArtist) selectedItem.item;
            // Artists are keyed by getUpdateTime, matching the value used in isCurrentItem,
            // bindArtistItem and showBottomSheetWithListener.
            final long artistId = artist.getUpdateTime();
            switch (item.getItemId()) {
                case 4: {
                    final long[] list = SpotifyHelper.getArtistTrackIds(getActivity(), artistId);
                    SpotifyHelper.playTracks(getActivity(), list, 0);
                    return true;
                }

                case 15: {
                    final long[] list = SpotifyHelper.getArtistTrackIds(getActivity(), artistId);
                    SpotifyHelper.playNext(getActivity(), list, 2);
                    return true;
                }

                case 14: {
                    final long[] list = SpotifyHelper.getArtistTrackIds(getActivity(), artistId);
                    SpotifyHelper.addToQueue(getActivity(), list);
                    return true;

                }
                case 2: {
                    final long[] list = SpotifyHelper.getArtistTrackIds(getActivity(), artistId);
                    final long playlist = item.getIntent().getLongExtra("playlist", 0);
                    SpotifyHelper.addToPlaylist(getActivity(), list, playlist);
                    return true;
                }
                case 9: {
                    final long[] list = SpotifyHelper.getArtistTrackIds(getActivity(), artistId);
                    // The artist name fills the delete description, chosen the same way as for
                    // tracks and albums.
                    final String desc = String.format(
                            SdCardUtils.isSdCardRemovable() ? getString(R.string.delete_artist_desc)
                                    : getString(R.string.delete_artist_desc_nosdcard),
                            artist.getName());
                    final Bundle bundle = new Bundle();
                    bundle.putString("description", desc);
                    bundle.putLongArray("items", list);
                    final Intent intent = new Intent();
                    intent.setClass(getActivity(), DeleteTracksActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,-1);
                    return true;
                }
                case 3: {

                    final Intent createIntent = new Intent();
                    createIntent.setClass(getActivity(), CreatePlaylistActivity.class);
                    createIntent.putExtra("CreatePlaylist.EXTRA_PLAYLIST_ITEMS",SpotifyHelper.getArtistTrackIds(getActivity(), artistId));
                    startActivityForResult(createIntent, 3);
                    return true;
                }
                default: {
                    break;
                }
            }
        }

        // Reached for track ids outside the switch, for unhandled album or artist ids, and when
        // selectedItem holds none of the three types.
        return false;
    }

    /**
     * Fills a two-line artist row. The first line holds the name, or the localized unknown label
     * when the name is null or MediaStore's unknown marker. The second line holds an album and
     * track count summary. The unknown flag goes to formatArtistCounts along with the counts.
     */
    @Override
    protected void bindArtistItem(final ResultItem holder, final MXMCoreArtist artist) {
        holder.setMultiLine();
        String artistLabel = artist.getName();
        boolean unknownArtist = false;
        if (artistLabel == null || artistLabel.equals(MediaStore.UNKNOWN_STRING)) {
            artistLabel = getActivity().getString(R.string.unknown_artist_name);
            unknownArtist = true;
        }
        holder.line1.setText(artistLabel);
        holder.line1.setVisibility(View.VISIBLE);
        // line1 is fixed at half a row's height and aligned bottom-left, so it sits directly above
        // line2 in the multi-line layout.
        holder.line1.getLayoutParams().height = getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_half_height);
        holder.line1.setGravity(Gravity.BOTTOM | Gravity.LEFT);

        // The (int) cast keeps only the low 32 bits of the long. BlacklistManager combines each
        // local count with its Spotify count to give the number shown.
        int localAlbumsCount = (int)artist.getUpdateTime();
        int spotifyAlbumsCount = (int) SpotifyHelper.getSpotifyAlbumCount(getActivity(), artist.getUpdateTime());
        int actualLocalAlbumsCount = BlacklistManager.getInstance(getActivity()).getArtistAlbumCount(localAlbumsCount, spotifyAlbumsCount);

        int localTracksCount = (int)artist.getUpdateTime();
        int spotifyTracksCount = SpotifyHelper.getArtistTrackCount(getActivity(), artist.getUpdateTime());
        int actualLocalTracksCount = BlacklistManager.getInstance(getActivity()).getArtistTrackCount(localTracksCount, spotifyTracksCount);
        String songinfo = SpotifyHelper.formatArtistCounts(getActivity(), actualLocalAlbumsCount, actualLocalTracksCount, unknownArtist);
        holder.line2.setText(songinfo);
        holder.line2.setVisibility(View.VISIBLE);

        // Artist rows never show the streaming logo; this uses the same large-screen
        // INVISIBLE/GONE rule as bindStreamingLogo.
        holder.streamingLogo.setVisibility(UiUtils.isLargeScreen(getActivity()) ? View.INVISIBLE : View.GONE);

        if (holder.menuButton != null) {
            holder.menuButton.setVisibility(View.VISIBLE);
        }

        // centerCrop depends on the resizeDimen call on this same request, because Picasso rejects
        // a center crop that has no target size.
        final RequestCreator rc = Picasso.with(getActivity()).load(R.drawable.ic_mp_artist_list);
        rc.transform(new CircleTransformOptions().setCircle(true).build());
        rc.resizeDimen(R.dimen.list_item_icon, R.dimen.list_item_icon);
        rc.centerCrop();
        rc.into(holder.icon);
    }

    /**
     * The title comes from getAlbumUrl and the artist line from getMusicbrainzId. Each is replaced
     * by its localized unknown label when it is null or MediaStore's unknown marker.
     */
    @Override
    protected void bindAlbumItem(final ResultItem holder, final MXMAlbum album) {
        holder.setMultiLine();

        String  albumTitle = album.getAlbumUrl();
        if (albumTitle == null || albumTitle.equals(MediaStore.UNKNOWN_STRING)) {
            albumTitle = getActivity().getString(R.string.unknown_album_name);
        }
        holder.line1.setText(albumTitle);

        String artist = album.getMusicbrainzId();
        if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
            artist = getActivity().getString(R.string.unknown_artist_name);
        }
        holder.line2.setText(artist);

        holder.streamingLogo.setVisibility(UiUtils.isLargeScreen(getActivity()) ? View.INVISIBLE : View.GONE);

        // The icon is loaded as a square at the full row height in pixels. The same default
        // drawable serves as placeholder and error image, so a row without art still shows an
        // icon, and noFade skips Picasso's fade-in.
        final int px = getResources().getDimensionPixelSize(R.dimen.list_item_height);
        Picasso.with(getActivity())
                .load(
                        AlbumArtLoader.getAlbumArtLoader()
                        .getAlbumArtUri(
                                -1,
                                album.getLastUpdated()))
                        .placeholder(R.drawable.ic_mp_album_list)
                        .error(R.drawable.ic_mp_album_list)
                        .resize(px, px)
                        .centerCrop()
                        .noFade()
                        .into(holder.icon);
    }

    /**
     * line2 reads "artist - album", and each side falls back to its unknown label on its own. For
     * example, artist X with a null album shows "X - " followed by the unknown album label. The
     * title in line1 gets no fallback, and no setMultiLine call is made here.
     */
    @Override
    protected void bindTrackItem(final ResultItem holder, final MXMCoreTrack track) {
        holder.line1.setText(track.getTrackLocalName());

        String  artist = track.getArtistLocalName();
        if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
            artist = getActivity().getString(R.string.unknown_artist_name);
        }

        String album = track.getAlbumLocalName();
        if (album == null || album.equals(MediaStore.UNKNOWN_STRING)) {
            album = getActivity().getString(R.string.unknown_album_name);
        }
        holder.line2.setText(artist + " - " + album);

        holder.streamingLogo.setVisibility(UiUtils.isLargeScreen(getActivity()) ? View.INVISIBLE : View.GONE);

        if (holder.menuButton != null) {
            holder.menuButton.setVisibility(View.VISIBLE);
        }

        // A fixed song icon is set directly, with no Picasso request.
        holder.icon.setImageResource(R.drawable.ic_mp_song_list);
    }

    /**
     * Called when a local result row is clicked: opens the detail screen of a
     * local artist or album, or plays a local track.
     *
     * @param holder the row that was clicked
     */
    @Override
    protected void showBottomSheetWithListener(ResultItem holder) {
        // Stops when the fragment has no activity or the row has no item, because the intents and
        // playback below need a live context.
        if(getActivity() == null || holder.item == null) return;
        try{
            AnalyticsHelper2.sendView("view.search.music.clicked.item");
            if (holder.item instanceof MXMCoreArtist) {
                MXMCoreArtist artist = (MXMCoreArtist) holder.item;
                Intent intent = new Intent(getContext(), AlbumDetailActivity.class);
                // The artist id is sent as a decimal string. The row's visible text serves as the
                // artist label and already carries the unknown-name fallback, and the album label
                // is sent empty.
                intent.putExtra("artist", Long.valueOf(artist.getUpdateTime()).toString());
                intent.putExtra("artist_string", holder.line1.getText());
                intent.putExtra("album_string", "");
                ViewUtils.startActivitySafely(getContext(), intent);
            } else if (holder.item instanceof MXMAlbum) {
                MXMAlbum album = (MXMAlbum) holder.item;
                Intent intent = new Intent(getContext(), AlbumDetailActivity.class);
                intent.putExtra("album", Long.valueOf(album.getLastUpdated()).toString());
                intent.putExtra("album_string", holder.line1.getText());
                // For albums, line1 holds the title and line2 the artist, as set in bindAlbumItem.
                intent.putExtra("artist_string", holder.line2.getText());
                ViewUtils.startActivitySafely(getContext(), intent);
            } else if (holder.item instanceof MXMCoreTrack){
                long[] list = new long[] {((MXMCoreTrack)holder.item).getLocalTrackId()};
                SpotifyHelper.playTracks(getActivity(), list, 0);
            }else{
                // Other item types are only logged, and notifyHost below still runs for them.
                AppLogger.debug("openLocalNextActivity", "invalid argument: " + holder.item.toString());
            }
            notifyHost(holder.item);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Opens an artist or track result. It logs the hit, points the host SearchActivity at the
     * chosen entry, then opens the artist page or the track detail. openPlayer makes the host open
     * its full results instead of selecting one index. Other item types go straight to notifyHost.
     */
    @Override
    protected void openItem(Parcelable itemParam, boolean openPlayer,final boolean inPlaying){
        if(itemParam == null) return;

        try{
            FacebookLikeUtils.logSearchHit(getActivity(), 1000);
            // Analytics are sent only while the fragment is attached to an activity.
            if (itemParam instanceof MXMCoreArtist) {        if(getActivity() != null){           AnalyticsHelper2.sendView("view.search.artists.clicked.item");  
                    AnalyticsHelper2.sendView("view.lyrics.artistpage.clicked");                   AnalyticsHelper2.logMxmEvent(getActivity(), "i:search.hit");               }

                MXMCoreArtist thisartist = (MXMCoreArtist) itemParam;
                // Host calls have their own try, so a null host or one that is not a
                // SearchActivity does not stop the artist page from opening. indexOf yields -1
                // when the artist is not in resultArtists.
                try{
                    if(openPlayer){
                        ((SearchActivity)getHostActivity()).openAllResults();
                    }else{
                        ((SearchActivity)getHostActivity()).selectArtist(
                                resultArtists.indexOf(thisartist)
                        );
                    }
                }catch (Exception bug){
                    bug.printStackTrace();
                }

                ArtistLyricsActivity.launchWithArtist(getContext(), thisartist);

            } else if (itemParam instanceof MXMCoreTrack) {

                if(getActivity() != null){
                    AnalyticsHelper2.sendView("view.search.tracks.clicked.item");
                    AnalyticsHelper2.logMxmEvent(getActivity(), "i:search.hit");
                    AnalyticsHelper2.logMxmEvent(getActivity(), "i:search.hit.lyrics");
                }

                MXMCoreTrack track = (MXMCoreTrack) itemParam;

                // Same pattern as for artists, here with resultTracks and selectTrack.
                try{
                    if(openPlayer){
                        ((SearchActivity)getHostActivity()).openAllResults();
                    }else{
                        ((SearchActivity)getHostActivity()).selectTrack(
                                resultTracks.indexOf(track)
                        );
                    }
                }catch (Exception bug){
                    bug.printStackTrace();
                }

                // Spotify is tried only when inPlaying is set, since the || short-circuits. The
                // detail screen opens when inPlaying is false or when openInSpotify returns false;
                // for example, inPlaying true and a false result still lead to the detail screen.
                if(!inPlaying || !SpotifyHelper.openInSpotify(getActivity(), track)){
                    // The extras carry the track id, the artist id and the whole track as a
                    // Parcelable.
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

    /**
     * Returns SearchMacroListFragment, the list fragment in this package.
     */
    @Override
    protected Class<? extends Fragment> getListFragmentClass() {
        return SearchMacroListFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getLocalFragmentClass() {
        return SearchTextMusicFragment.class;
    }

    @Override
    protected boolean isLocalSearchEnabled() {
        return true;
    }

    /**
     * Reports the selection to the host. A null host, or one that is not a SearchActivity, is
     * printed and ignored instead of being thrown.
     */
    private void notifyHost(Object item){
        try{
            ((SearchActivity)getHostActivity()).onResultSelected(item);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
