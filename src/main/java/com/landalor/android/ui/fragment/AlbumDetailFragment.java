/*
 * Shows the detail screen for one collection of tracks (an album, artist, genre, numbered
 * playlist, or one of the keyword playlists "recentlyadded", "podcast"/"podcasts", "nowplaying",
 * "streaming" and "translations") as a header above a child track-list fragment. readArguments
 * fills the id and name fields from saved state, fragment arguments or the activity intent, and
 * most methods then branch on which of those fields are set. ensureContentView finds the header
 * views and attaches the child list; updateHeader then fills in the title, song count and artwork,
 * building a four-cover mosaic on a worker thread when no single album applies. The playback
 * service is registered through the host activity from onActivityCreated to onStop and supplies
 * the queue length for "nowplaying". The header's context menu acts on the whole collection, and
 * results from the activities it starts lead to recounts or header refreshes.
 */
package com.landalor.android.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.streaming.model.StreamingPlaylist;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mymusic.TrackBrowserFragment;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;
import com.landalor.android.ui.fragment.plbl.AlbumHeaderListFragment;
import com.landalor.android.ui.fragment.spotify.SpotifyTrackBrowserFragment;
import com.landalor.android.ui.fragment.spotify.SpotifyTranslationPlaylist;
import com.landalor.android.ui.fragment.spotify.SpotifyTranslationsTrackBrowserFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.ui.AlbumArtLoader;
import app.ui.AnalyticsHelper;
import app.ui.ColorUtils;
import app.ui.CreatePlaylistActivity;
import app.ui.DeleteItemsActivity;
import app.ui.DeleteTracksActivity;
import app.ui.AppLogger;
import app.ui.FixMetadataActivity;
import android.support.v4.app.FragmentTransaction;
import app.ui.HeaderScrollListener;
import app.ui.LongValues;
import app.ui.MyMusicCache;
import app.ui.IMediaPlaybackService;
import app.ui.MxmActivity;
import app.ui.MxmApplication;
import app.ui.R;
import app.ui.RenameActivity;
import app.ui.SdCardUtils;
import app.ui.SpotifyHelper;
import app.ui.TranslationsHelper;
import app.ui.StreamingManager;
import app.ui.StringHelper;
import android.support.v4.app.FragmentManager;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.WeekSelectorActivity;

public class AlbumDetailFragment extends AlbumHeaderListFragment implements ServiceConnection {
    /**
     * Built only when shouldUpdateHeader is true, so onResume checks that same condition before
     * calling update on it.
     */
    private HeaderScrollListener headerHelper;
    /**
     * Points at the title view; onMenuPrepared compares the menu's view against it to choose
     * between the collection menu and the child list's own menu.
     */
    private View contextAnchorView;
    private TextView titleView;
    private TextView songCountView;
    private TextView releaseDateView;
    private TextView messageView;

    /**
     * Display names paired with the id fields below; in updateHeader, the first non-null one in
     * the order album, genre, playlist becomes the header title.
     */
    private String genreName;
    private String playlistName;
    private String albumName;
    private String artistName;

    /**
     * Saved and restored together with transitionName under circularRevealKeyValue, so it survives
     * recreation of the fragment.
     */
    private boolean circularRevealDone;
    /**
     * Ids arrive as strings and are parsed to numbers only where they are used; playlistId may
     * also hold a keyword such as "nowplaying" or "streaming", which most branches test with
     * equals before attempting any numeric parse.
     */
    private String genreId;
    private String playlistId;
    private String albumId;
    private String artistId;
    private String releaseDate;

    /**
     * Album whose art was last requested through loadHeaderImage. A value of -1 matches no album,
     * so the next request always loads; onCreate sets it to -1, and so does a metadata result that
     * reports changed cover art.
     */
    private long currentAlbumId;

    /**
     * Created in onCreate on the lifecycle thread, so runnables posted to it from the art-loading
     * thread run on that thread.
     */
    private Handler handler;

    private final String transitionNameKey = "transition_name";
    private final String circularRevealKeyValue = "circular_reveal_done";

    private String transitionName;
    /**
     * Base for context-menu item ids. Each item adds a small offset to it, and
     * onContextItemSelected compares item ids against the same sums, so both methods must use
     * matching offsets.
     */
    private final int menuIdBase = this.getClass().getName().hashCode();
    /**
     * Handed to headerHelper in setupTrackFragment to shape the header's scroll effect.
     */
    private AccelerateInterpolator interpolator = new AccelerateInterpolator();

    /**
     * A value of -1 means not yet counted. updateHeader recounts whenever the value is below 1,
     * and the metadata result handler resets it to -1 to force a recount.
     */
    private int trackCount = -1;
    /**
     * Becomes true in onActivityCreated. Until then, onServiceConnected may read the arguments
     * itself when playlistId is still unset.
     */
    private boolean started = false;
    private boolean refreshRequested = false;
    /**
     * Null until the host activity reports a connection and again after a disconnect; the
     * "nowplaying" count catches the resulting NullPointerException and returns 0.
     */
    private IMediaPlaybackService playbackService;
    /**
     * Read from the "streaming_param" parcelable; the "streaming" branches of updateHeader and
     * getTrackCount take their name, image URL and count from it.
     */
    private StreamingPlaylist streamingPlaylist = null;

	/**
	 * Read from "translation_playlist_param"; supplies the image URL and title for the
	 * "translations" keyword.
	 */
	private SpotifyTranslationPlaylist translationPlaylist;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        // Arguments are read before any view exists, because ensureContentView and updateHeader
        // choose the child type and header content from the id fields.
        readArguments(savedState);
        setHasOptionsMenu(true);
        // Guarantees that the first loadHeaderImage call loads art, whatever album id it gets.
        currentAlbumId = -1;
        handler = new Handler();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return new MXMFragment.Builder().withLayout(R.layout.fragment_album_detail).build(getActivity(), container);
    }

    /**
     * Runs after the base class has inflated headerRoot. It looks up the header lines by id, then
     * attaches the child list; setupTrackFragment may hide headerBar, so the header must already
     * be in place.
     */
    @Override
    public void ensureContentView() {
        super.ensureContentView();
        titleView = (TextView) headerRoot.findViewById(R.id.line1);
        releaseDateView = (TextView) headerRoot.findViewById(R.id.line3);
        if (releaseDateView != null)
            releaseDateView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getActivity()));
        songCountView = (TextView) headerRoot.findViewById(R.id.line0);
        // The header menu is anchored at the title, so popups open there and onMenuPrepared can
        // recognise the view.
        contextAnchorView = titleView;
        messageView = (TextView) headerRoot.findViewById(R.id.line2);
        setupTrackFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        // Set before registering, so any later onServiceConnected call skips re-reading the
        // arguments.
        started = true;
        if (getHostActivityOf(MxmActivity.class) != null) {
            // Registration is paired with unregisterServiceConnection in onStop.
            getHostActivityOf(MxmActivity.class).registerServiceConnection(this);
        }
        // The header is filled before the base class finishes activity creation, using whatever
        // count is available now.
        updateHeader();
        super.onActivityCreated(savedState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Every resume logs the album item view event, whatever kind of collection is shown.
        AnalyticsHelper.trackEvent("view.mymusic.albums.clicked.item");
        // Three cases: on phones the collapsing header recomputes its state; otherwise the action
        // bar is made fully transparent, except for the queue view, which only gets its title set.
        if (shouldUpdateHeader()) {
            headerHelper.update();
        } else if (!isNowPlaying()) {
            getHostActivity().setActionBarBackgroundAlpha(0);
        } else if (isNowPlaying())
            ToolbarUtils.setTitle(getHostActivity(), headerTitle);
    }

    @Override
    public void onPause() {
        // Stays -1 if counting throws, so an error never leads to closing the screen.
        int currentTrackCount = -1;
        try {
            // The empty-collection message is shown only when no full-album refresh is pending.
            currentTrackCount = getTrackCount(!refreshRequested);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
        // After a whole-album metadata edit that left this collection empty, the screen is closed
        // through goBack.
        if (currentTrackCount == 0) {
            if (refreshRequested)
                goBack();
        }

    	// Restores the up arrow on the host toolbar and tints it black when leaving this screen.
    	if(getHostActivity() != null  && getHostActivity().getSupportActionBar() != null){
    		getHostActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    		ViewUtils.tintActionBarBackIcon((MxmActivity)getHostActivity(), ColorUtils.getColor(getActivity(), R.color.black));
    	}
    }

    @Override
    public void onStop() {
        // Mirrors the registration in onActivityCreated, so the service callback does not outlive
        // the visible fragment.
        if (getHostActivityOf(MxmActivity.class) != null) {
            getHostActivityOf(MxmActivity.class).unregisterServiceConnection(this);
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 401:
                if (resultCode == Activity.RESULT_OK) {
                    final TrackEntry originalMetadata = data.getParcelableExtra(FixMetadataActivity.EXTRA_ORIGINAL_METADATA);
                    final TrackEntry newMetadata = data.getParcelableExtra(FixMetadataActivity.EXTRA_NEW_METADATA);
                    refreshRequested = data.getBooleanExtra(FixMetadataActivity.EXTRA_FIX_ALL_ALBUM, false);
                    if (data.getBooleanExtra(FixMetadataActivity.EXTRA_COVERART_FIXED, false))
                        currentAlbumId = -1;
                    // For a single-track edit that moved the track out of the shown album, artist
                    // or genre, the cached count is stale, and -1 makes updateHeader recount. In
                    // the genre comparison two nulls count as equal; for example, "Rock" to "Jazz"
                    // differs, while null to null does not.
                    if (!refreshRequested && ((albumId != null && originalMetadata.getAlbumId() != newMetadata.getAlbumId())
                            || (artistId != null && originalMetadata.getArtistId() != newMetadata.getArtistId())
                            || (genreId != null && (originalMetadata.getGenre() == null ? newMetadata.getGenre() != null : !originalMetadata.getGenre().equals(newMetadata.getGenre()))))) {
                        trackCount = -1;
                    }
                    updateHeader();
                    // Reloads the shared library cache so other screens see the edited metadata.
                    MyMusicCache.queryAll();
                }
                break;
            // 9 and 18 are the codes this fragment passes when starting the track-delete and
            // blacklist activities. 65545 and 65554 are each of those plus 65536 and get the same
            // handling, which is a recount only on a cancel result.
            case 9:
            case 65545:
                if (resultCode == Activity.RESULT_CANCELED) {
                    recountTracks();
                }
                break;
            case 18:
            case 65554:
                if (resultCode == Activity.RESULT_CANCELED) {
                    recountTracks();
                }
                break;
        }
    }

    /**
     * When the fragment has arguments they are saved whole, so readArguments later finds any
     * release date and playlist parcelables they held; otherwise only the eight id and name
     * strings are written, from the current fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getArguments() != null) {
            outState.putAll(getArguments());
        } else {
            outState.putString("genre", genreId);
            outState.putString("genre_string", genreName);
            outState.putString("album", albumId);
            outState.putString("album_string", albumName);
            outState.putString("playlist", playlistId);
            outState.putString("playlist_string", playlistName);
            outState.putString("artist", artistId);
            outState.putString("artist_string", artistName);
        }
        // Both transition values are written in either case, so readArguments can restore them
        // from saved state.
        outState.putString(transitionNameKey, transitionName);
        outState.putBoolean(circularRevealKeyValue, circularRevealDone);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Wraps the binder in the generated AIDL interface; getTrackCount uses it for the
        // "nowplaying" count.
        playbackService = IMediaPlaybackService.Stub.asInterface(service);
        // Handles a connection that arrives before onActivityCreated; readArguments(null) reads
        // the fragment arguments or the intent so the keyword check below has data.
        if (!started && playlistId == null)
            readArguments(null);
        if (playlistId != null &&
                playlistId.equals("nowplaying")) {
            try {
                // The queue length becomes both the cached count and the visible song count. A
                // RemoteException or a missing service leaves both unchanged.
                trackCount = playbackService.getQueueIds().length;
                setSongCount(trackCount);
            } catch (RemoteException ex) {
            } catch (NullPointerException ex) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Later "nowplaying" counts then fall into getTrackCount's NullPointerException branch and
        // report 0.
        playbackService = null;
    }

    /**
     * Looks up the child list under the fixed tag from getChildTag; it returns null until the
     * transaction in setupTrackFragment has been executed.
     */
    public Fragment getChildFragment() {
        return getChildFragmentManager().findFragmentByTag(getChildTag());
    }

    /**
     * Adds the child list only when no fragment carries the tag, so a restored child is reused
     * after recreation. The keyword "streaming" or "translations" selects a specialised browser
     * and anything else gets the plain one; each receives a copy of this fragment's arguments, so
     * both read the same keys.
     */
    public void setupTrackFragment() {
        TrackBrowserFragment fragment = (TrackBrowserFragment) getChildFragmentManager().findFragmentByTag(getChildTag());
        if (fragment == null) {
            final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            if (playlistId != null && playlistId.equals("streaming")) {
                fragment = new SpotifyTrackBrowserFragment();
            } else if (playlistId != null && playlistId.equals("translations")) {
                fragment = new SpotifyTranslationsTrackBrowserFragment();
                // For translations, the header bar is hidden when StreamingManager reports service
                // type 1 as unsupported for this activity.
                if (headerBar != null && !StreamingManager.getInstance().isServiceSupported(
                        1, getActivity())) {
                    headerBar.setVisibility(View.GONE);
                }
            } else {
                fragment = new TrackBrowserFragment();
            }
            final Bundle args = new Bundle();
            args.putAll(getArguments());
            fragment.setArguments(args);
            // Placing the child under getChildTag is what lets getChildFragment,
            // onHeaderBarClicked and showGeneralErrorRes find it again.
            fragmentTransaction.replace(
                    R.id.fragment_album_detail_child_fragment_layout, fragment, getChildTag());
            fragmentTransaction.commit();
        }

        if (shouldUpdateHeader()){
            // Top padding is the value from getHeaderHeight plus the action bar height,
            // plus the status bar height when it is transparent. For example, 0 + 56 + 24 gives
            // 80.
            int paddingTop = getHeaderHeight()
                + ToolbarUtils.getActionBarSize(getActivity());
            if (getHostActivity().isStatusBarTransparent()) {
                paddingTop += ViewUtils.getStatusBarHeight(getActivity());
            }
            // The scroll listener watches the child list and uses paddingTop as the offset below
            // which the collapsing header works.
            headerHelper = new AlbumHeaderListFragment.HeaderScrollListener(fragment, paddingTop);
            headerHelper.setInterpolator(interpolator);
        }
    }

    /**
     * Shorthand that always hides the logo.
     */
    protected void showMessage(int id) {
        showMessage(id, false);
    }
    
    /**
     * Puts a string resource into the subtitle line and shows or hides the spotify_logo view,
     * skipping each step whose view is missing.
     */
    protected void showMessage(int id, boolean spotifyLogo) {
        if (messageView != null) {
            messageView.setText(getResources().getString(id));
            messageView.setVisibility(View.VISIBLE);
        }
        if (headerRoot != null){
            headerRoot.findViewById(R.id.spotify_logo).setVisibility(spotifyLogo ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds header content from the fields and can run repeatedly, for example at activity
     * creation and after metadata results. The image is chosen first. The title then comes from
     * album, genre or playlist name, recently added, translations, or a fallback. A non-blank
     * album name is kept; otherwise an artist name replaces it. The queue view overrides the title
     * last.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateHeader() {
        // A count of 0 or -1 is recomputed without error messages, so an empty collection shows 0
        // songs quietly here.
        if (trackCount < 1) {
            trackCount = getTrackCount(false);
        }
        setSongCount(trackCount);

        if (albumId != null) {
        	
            // Album views load their own cover and show the release date, or the unknown-date text
            // when it is blank.
            loadHeaderImage(Long.valueOf(albumId), true);
            if (releaseDateView != null) {
                if (StringHelper.isBlank(releaseDate)) {
                    releaseDateView.setText(R.string.unknown_release_date);
                } else {
                    releaseDateView.setText(releaseDate);
                }
            }
            
        } else if (this.playlistId != null && this.playlistId.equals("recentlyadded")) {
        	
            // Recently added has no single album, so the mosaic builder picks covers from its
            // tracks.
            loadAlbumArt();
            
        } else if (this.playlistId != null && this.playlistId.equals("streaming")) {
        	
        	showMessage(R.string.from_spotify, true);
        	
            // The count, title and image come from the playlist object rather than the media
            // store; an empty URL turns into Uri.EMPTY before loading.
            setSongCount(streamingPlaylist.getTrackCount());
            titleView.setText(streamingPlaylist.getName());
            Uri imgUri = Uri.EMPTY;
            if (!TextUtils.isEmpty(streamingPlaylist.getUrl()))
            	imgUri = Uri.parse(streamingPlaylist.getUrl());
            
            loadImage(imgUri, true, false);
            
        } else if (this.playlistId != null && this.playlistId.equals("translations")) {
        	
        	showMessage(R.string.playlist);
        	
        	// The translation playlist's own image URL is used as the header art.
        	String imgUrl = this.translationPlaylist.imageUrl;
        	
        	loadImage(Uri.parse(imgUrl), true, false);
        } else {
            // Genres, artists and numbered playlists also get mosaic or first-album art.
            loadAlbumArt();
        }
        
        // Album Name
        if (albumName != null ) {
            if (!StringHelper.isBlank(albumName))
                headerTitle = albumName;
        } else if (this.genreName != null) {
            headerTitle = genreName;
            showMessage(R.string.genre);
        } else if (this.playlistName != null) {
            headerTitle = playlistName;
            if (playlistId.equals("streaming"))
            	showMessage(R.string.from_spotify, true);
            else
            	showMessage(R.string.playlist);
        } else if (this.playlistId != null && this.playlistId.equals("recentlyadded")) {
            headerTitle = getActivity().getString(R.string.recentlyadded_title);
            showMessage(R.string.playlist);
        } else if (this.playlistId != null && this.playlistId.equals("translations")) {
        	headerTitle = TranslationsHelper.getPlaylistName(getActivity(), this.translationPlaylist);
        } else {
            headerTitle = getActivity().getString(R.string.unknown_album_name);
        }
        // Artist
        if (artistName != null) {
            // When the album name is blank, artist views switch to the artist icon and title.
            if (StringHelper.isBlank(albumName)) {
                albumIcon.setImageResource(R.drawable.ic_mp_artist_list);
                headerTitle = artistName;
            }
            if (artistId != null) {
                // A non-numeric artist id becomes -1 and is still passed to the task, which then
                // shows whatever count the lookup gives for -1.
                long sid = -1;
                try {
                    sid = Long.parseLong(artistId);
                } catch (Exception e) {
                }
                // The artist count is computed in the background and replaces the song count when
                // ready, because getTrackCount returns 0 for artist-only views.
                new AlbumDetailFragment.LoadAlbumIdTask().execute(sid);
            }
        }
        if (this.playlistId != null && this.playlistId.equals("nowplaying")) {
            // The queue view hides the whole header block but still sets its title.
            View header = getContentView().findViewById(R.id.fragment_album_detail_header);
            if (header != null) {
                header.setVisibility(View.GONE);
            }
            headerTitle = getString(R.string.nowplaying_title);
        }

        titleView.setText(headerTitle);
        // Both the header root and its touchable area open the collection menu at the title
        // anchor, with -1 as the item id.
        final View.OnClickListener onHeadClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenuAt(contextAnchorView, -1);
            }
        };
        headerRoot.setOnClickListener(onHeadClick);
        View touchableHeader = headerRoot.findViewById(R.id.fragment_album_detail_header_touchable);
        if (touchableHeader != null) {
            touchableHeader.setOnClickListener(onHeadClick);
        }
        // Content is revealed only for a non-empty collection; otherwise the base class keeps its
        // current state.
        if (hasContentView() && (trackCount > 0))
            showContent();
    }

    @Override
    public void onHeaderBarClicked() {
        // Tapping the header bar scrolls the child list back to the top; nothing happens before
        // the child exists.
        TrackBrowserFragment fragment = (TrackBrowserFragment)
                getChildFragmentManager().findFragmentByTag(getChildTag());
        if (fragment != null) {
            fragment.scrollToTop();
        }
    }

    /**
     * Formats through the songs_number plural resource with the count as both quantity and
     * argument, so 1 and 12 can pick different plural wordings. It is skipped when the view or
     * activity is missing.
     */
    public void setSongCount(int trackCount) {
        if (songCountView != null && getActivity() != null)
            songCountView.setText(getActivity().getResources().getQuantityString(
                    R.plurals.songs_number, trackCount, trackCount));
    }

    /**
     * Items 8 and 20 are hidden and removed before the base class prepares the rest. The cast
     * action provider is hidden only for "streaming" and "translations" and shown for every other
     * case, including a null playlistId.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuToRemove = menu.findItem(8);
        if (menuToRemove != null) {
            menuToRemove.setVisible(false);
            menu.removeItem(8);
        }
        menuToRemove = menu.findItem(20);
        if (menuToRemove != null) {
            menuToRemove.setVisible(false);
            menu.removeItem(20);
        }
        super.onPrepareOptionsMenu(menu);
        if (getHostActivityOf(MxmActivity.class) != null) {
            getHostActivityOf(MxmActivity.class).setChromecastActionProviderVisibility(playlistId == null || (!playlistId.equals("streaming") && !playlistId.equals("translations")));
        }
    }

    /**
     * Builds header art for collections without one album. A worker thread resolves each track's
     * album id and keeps the first four distinct ones in track order, while all view work is
     * posted to handler. With four albums a 2x2 mosaic is drawn; with one to three, the first
     * album's art is shown; with none, the icon stays unchanged.
     */
    public void loadAlbumArt() {
        new Thread("Thread - " + getClass().getName() + " ~ loadAlbumImageFromAList") {
            @Override
            public void run() {
                try {
                    // Stops at once if the fragment has been detached before the thread started.
                    if (getActivity() == null) return;
                    final ArrayList<Long> albumIds = new ArrayList<Long>();
                    // If getTrackIds returns null, the loop throws here and the outer catch leaves
                    // the art unchanged.
                    for (long trackId : getTrackIds()) {
                        final long albumId = SpotifyHelper.resolveAlbumId(getActivity(), trackId, -1);
                        // Tracks whose album cannot be resolved return -1 and are skipped.
                        if (albumId != -1) {
                            boolean addAlbum = true;
                            // Linear duplicate check; the list never holds more than four ids, so
                            // it stays short.
                            for (Long currAlbum : albumIds) {
                                if (albumId == currAlbum) {
                                    addAlbum = false;
                                    break;
                                }
                            }
                            if (addAlbum) {
                                albumIds.add(albumId);
                                // Scanning stops once four distinct albums are found, so long
                                // playlists are not fully resolved.
                                if (albumIds.size() >= 4) break;
                            }
                        }
                    }
                    if (albumIds.size() >= 4) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                            	
                                // The posted runnable may run after detachment, so the activity is
                                // checked again.
                                if (getActivity() == null)
                                	return;
                                
                                try {

                                    // Only records the first album as current: loadImage does
                                    // nothing when no thumbnail is requested, and the mosaic is
                                    // drawn below.
                                    loadHeaderImage(albumIds.get(0), false);

                                    final Bitmap[] bitmaps = new Bitmap[albumIds.size()];
                                    // The cache key is the hashCode of the ids' decimal digits
                                    // joined in order; for example, ids 5, 12, 7 and 30 give the
                                    // string "512730", and its hashCode as text becomes the key.
                                    String albumCacheId = "";
                                    for (long albumId : albumIds) {
                                        albumCacheId += albumId;
                                    }
                                    albumCacheId = "" + albumCacheId.hashCode();
                                    Bitmap albumBitmap = AlbumArtLoader.getAlbumArtLoader().getCache().get(albumCacheId);
                                    // On a cache miss the mosaic is built from scratch here on the
                                    // handler's thread.
                                    if (albumIcon == null || albumBitmap == null) {
                                        int count = 0;
                                        // The icon's height sets the mosaic size; each tile is
                                        // half of it, so a 200 px icon gets four 100 px covers.
                                        int size = albumIcon.getHeight();
                                        for (long albumId : albumIds) {
                                            // Each cover is fetched at half size and scaled again
                                            // to exactly half, so every tile fills its quadrant.
                                            bitmaps[count++] = Bitmap.createScaledBitmap(SpotifyHelper.getArtworkBitmap(getActivity(), LongValues.invalidValue(), albumId, true, size / 2, size / 2), size / 2, size / 2, false);
                                        }
                                        // The mosaic uses the first cover's pixel config.
                                        albumBitmap = Bitmap.createBitmap(size, size, bitmaps[0].getConfig());
                                        final Canvas albumCanvas = new Canvas(albumBitmap);
                                        int currX = 0;
                                        int currY = 0;
                                        int count2 = 0;
                                        // Draws the covers as a 2x2 grid
                                        for (Bitmap currBitmap : bitmaps) {
                                            albumCanvas.drawBitmap(currBitmap, currX, currY, null);
                                            // With size 200 the draws land at (0,0), (100,0),
                                            // (0,100) and (100,100): x wraps to 0 after every
                                            // second tile, and y advances once after the second
                                            // draw.
                                            currX = (currX + size / 2) % size;
                                            if (count2++ == 1) {
                                                currY = (currY + size / 2) % size;
                                            }
                                        }
                                        // Cached under the joined-id key, so returning to the same
                                        // collection reuses the mosaic.
                                        AlbumArtLoader.getAlbumArtLoader().getCache().put(albumCacheId, albumBitmap);
                                        final Bitmap finalBitmap = albumBitmap;
                                        // The finished bitmap is set in a further post to the same
                                        // handler.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                albumIcon.setImageBitmap(finalBitmap);
                                            }
                                        });
                                    } else {
                                        albumIcon.setImageBitmap(albumBitmap);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (albumIds.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

						if (getActivity() == null)
							return;
						// With fewer than four albums, the first one's art is loaded as a
						// thumbnail.
						loadHeaderImage(albumIds.get(0), true);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Skips a repeat request for the album already shown; callers reset currentAlbumId to -1 to
     * force a reload. The URI comes from AlbumArtLoader with -1 as its first argument and the
     * album id.
     */
    public void loadHeaderImage(final long albumId, final boolean needThumbnail) {
        if (albumId == currentAlbumId) return;
        currentAlbumId = albumId;
        final Uri fullSizeUri = AlbumArtLoader.getAlbumArtLoader().getAlbumArtUri(-1, albumId);
        loadImage(fullSizeUri, needThumbnail, true);
    }
    
    
    /**
     * Only needThumbnail affects what is shown. When it is true, Picasso loads the URI into
     * albumIcon, fitted and center-cropped, with the album placeholder for both loading and error;
     * when it is false, the icon is left untouched.
     */
    public void loadImage(final Uri fullSizeUri, final boolean needThumbnail, final boolean forcePicasso) {
        final String cacheKey = fullSizeUri.toString() + "blur";
        if (needThumbnail) {
        	
            Picasso.with(getActivity()).load(fullSizeUri)
                    .placeholder(R.drawable.placeholder_album)
                    .error(R.drawable.placeholder_album)
                    .fit()
                    .centerCrop()
                    .into(albumIcon);
            
        }
    }

    /**
     * The collapsing header is used only off the queue view, on non-tablets and from Honeycomb on;
     * setupTrackFragment, onResume and headerHelper creation all depend on this.
     */
    @Override
    public boolean shouldUpdateHeader(){
        return !isNowPlaying() &&
                !MxmApplication.isTablet(getActivity()) &&
                ViewUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB);
    }
    /**
     * Values are read with this priority: saved state, then fragment arguments, then the activity
     * intent. The same keys are read in each case. The activity must be attached, since its intent
     * is fetched first even when unused.
     */
    private void readArguments(Bundle savedState) {
        final Intent intent = getActivity().getIntent();
        if (savedState != null) {
            genreId = savedState.getString("genre");
            genreName = savedState.getString("genre_string");
            albumId = savedState.getString("album");
            albumName = savedState.getString("album_string");
            playlistId = savedState.getString("playlist");
            playlistName = savedState.getString("playlist_string");
            releaseDate = savedState.getString("album_release_date");
            artistId = savedState.getString("artist");
            artistName = savedState.getString("artist_string");

            streamingPlaylist = savedState.getParcelable("streaming_param");
            translationPlaylist = savedState.getParcelable("translation_playlist_param");
            // An existing transition name is never overwritten by restored values.
            if (transitionName == null)
                transitionName = savedState.getString(transitionNameKey);
            // Missing keys read as false, so a new fragment starts with the reveal not done.
            circularRevealDone = savedState.getBoolean(circularRevealKeyValue);
        } else if (getArguments() != null) {
            genreId = getArguments().getString("genre");
            genreName = getArguments().getString("genre_string");
            albumId = getArguments().getString("album");
            albumName = getArguments().getString("album_string");
            playlistId = getArguments().getString("playlist");
            playlistName = getArguments().getString("playlist_string");
            releaseDate = getArguments().getString("album_release_date");
            artistId = getArguments().getString("artist");
            artistName = getArguments().getString("artist_string");

            streamingPlaylist = getArguments().getParcelable("streaming_param");
            translationPlaylist = getArguments().getParcelable("translation_playlist_param");
            if (transitionName == null)
                transitionName = getArguments().getString(transitionNameKey);
            circularRevealDone = getArguments().getBoolean(circularRevealKeyValue);
        } else {
            // The intent path leaves transitionName and circularRevealDone as they were.
            genreId = intent.getStringExtra("genre");
            genreName = intent.getStringExtra("genre_string");
            albumId = intent.getStringExtra("album");
            albumName = intent.getStringExtra("album_string");
            releaseDate = intent.getStringExtra("album_release_date");
            playlistId = intent.getStringExtra("playlist");
            playlistName = intent.getStringExtra("playlist_string");
            artistId = intent.getStringExtra("artist");
            artistName = intent.getStringExtra("artist_string");

            streamingPlaylist = intent.getParcelableExtra("streaming_param");
            translationPlaylist = intent.getParcelableExtra("translation_playlist_param");            
        }
    }

    /**
     * The back press is posted to the content view so it runs after the current callback returns,
     * as when it is called from onPause or a menu handler; it is dropped if the fragment has
     * detached by then.
     */
    public void goBack() {
        getContentView().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });
    }

    /**
     * Starts a media search chooser for this album and artist, skipping the unknown-name
     * placeholders. With album X and artist Y the query is "X Y"; with only artist Y it is " Y",
     * with a leading space.
     */
    void searchMedia() {
        String query = "";
        final Intent i = new Intent();
        i.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = "";
        if (albumName != null && !albumName.equals(getActivity().getString(R.string.unknown_album_name))) {
            query = albumName;
            i.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, albumName);
            title = albumName;
        }
        if (artistName != null && !artistName.equals(getActivity().getString(R.string.unknown_artist_name))) {
            query += " " + artistName;
            i.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artistName);
            title += " " + artistName;
        }
        // With neither name usable, title and query are both empty and no chooser opens.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // Focuses the search on album entries, and the chooser title is built from the mediasearch
        // string with the names inserted.
        i.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE);
        final String titleString = getString(R.string.mediasearch, title);
        i.putExtra(SearchManager.QUERY, query);
        startActivity(Intent.createChooser(i, titleString));
    }

    public boolean isNowPlaying() {
        return (this.playlistId != null &&
                this.playlistId.equals("nowplaying"));
    }

    /**
     * Counts the tracks of the current collection by checking playlist keywords, then numeric
     * playlists, genre, then album. An empty result gives 0, and when showErrorMessage is set the
     * child list shows the empty playlist or empty album message. An artist-only view reaches the
     * last branch and counts 0.
     */
    public int getTrackCount(boolean showErrorMessage) {
        int count;
        if (playlistId != null) {
            if (playlistId.equals("recentlyadded")) {
                int numWeeks = (SpotifyHelper.loadInt(getActivity(),
                        "numweeks",
                        2));
                // Example: with the default of 2 weeks, seconds is 2 × 604800 = 1209600; if the
                // clock reads 5000000 s, only tracks added after 3790400 s count.
                int secondsPerWeek = 60 * 60 * 24 * 7;
                int seconds = numWeeks * secondsPerWeek;
                String[] cols = new String[]{MediaStore.Audio.Media._ID};
                // just count all results
                String where = MediaStore.MediaColumns.DATE_ADDED + ">" +
                        (System.currentTimeMillis() / 1000 - seconds)
                        + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
                Cursor cursor = SpotifyHelper.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        cols, where, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
                // The cursor is closed on both paths, and null counts as empty.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) cursor.close();
                    if (showErrorMessage) {
                        showGeneralErrorRes(R.string.empty_playlist);
                    }
                    return 0;
                } else {
                    count = cursor.getCount();
                    cursor.close();
                }
            } else if (playlistId.equals("podcast") || playlistId.equals("podcasts")) {
                String[] cols = new String[]{MediaStore.Audio.Media._ID};
                final String where = MediaStore.Audio.Media.IS_PODCAST + "=1";
                // Podcasts are every external audio file flagged as a podcast.
                final Cursor cursor = SpotifyHelper.query(getActivity(),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null,
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
                if (cursor == null || cursor.getCount() <= 0) {
                    if (cursor != null) cursor.close();
                    if (showErrorMessage) {
                        showGeneralErrorRes(R.string.empty_playlist);
                    }
                    return 0;
                } else {
                    count = cursor.getCount();
                    cursor.close();
                }
            } else if (playlistId.equals("nowplaying")) {
                try {
                    // The queue length is taken straight from the service; a remote failure or a
                    // missing service logs and returns 0.
                    return playbackService.getQueueIds().length;
                } catch (RemoteException ex) {
                    AppLogger.error(getTAG(), "checkForEmptyAlbumOrPlaylist: 0");
                    return 0;
                } catch (NullPointerException ex) {
                    AppLogger.error(getTAG(), "checkForEmptyAlbumOrPlaylist: 0");
                    return 0;
                }
            } else if (playlistId.equals("streaming")) {
                // The streaming count comes from the parcelable playlist, and the message shows
                // only for an empty one.
                if (showErrorMessage && streamingPlaylist.getTrackCount() == 0)
                    showGeneralErrorRes(R.string.empty_playlist);
                return streamingPlaylist.getTrackCount();
            } else if (playlistId.equals("translations")) {
                // Translations always count 0 here; the message appears only when the playlist
                // object is missing.
                if (showErrorMessage && this.translationPlaylist == null)
                    showGeneralErrorRes(R.string.empty_playlist);
                return 0;
            } else {
                // Any other playlistId is treated as a numeric media store playlist id.
                count = SpotifyHelper.getPlaylistTrackIds(getActivity(), Integer.parseInt(playlistId)).length;
                if (count <= 0) {
                    if (showErrorMessage) {
                        showGeneralErrorRes(R.string.empty_playlist);
                    }
                    return 0;
                }
            }
        } else if (genreId != null) {
            // Genre counts are returned as given, even when 0 or less; only the message depends on
            // them.
            count = SpotifyHelper.getGenreTrackCount(getActivity(), Long.parseLong(genreId));
            if (count <= 0) {
                if (showErrorMessage) {
                    showGeneralErrorRes(R.string.empty_album);
                }
            }
        } else {
            try {
                // A blank or absent album id gives 0 without a message, while a non-numeric one
                // shows the empty album message.
                if (albumId != null && !StringHelper.isBlank(albumId)) {
                    count = SpotifyHelper.getAlbumTrackIds(getActivity(), Long.parseLong(albumId)).length;
                    if (count <= 0) {
                        if (showErrorMessage) {
                            showGeneralErrorRes(R.string.empty_album);
                        }
                        return 0;
                    }
                } else {
                    return 0;
                }
            } catch (NumberFormatException ex) {
                if (showErrorMessage) {
                    showGeneralErrorRes(R.string.empty_album);
                }
                return 0;
            }
        }
        return count;
    }

    /**
     * Used after the delete and blacklist activities return canceled. A non-empty collection
     * updates the song count; an empty one pops this screen from the back stack, or finishes the
     * activity when the stack is empty.
     */
    private void recountTracks() {
        trackCount = getTrackCount(false);
        if (trackCount > 0)
            setSongCount(trackCount);
        else {
            if (getActivity() != null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Streaming playlists get no menu. For the title anchor, items depend on the content type:
     * album, then artist, then playlist, then genre. Any other view is passed to the child list,
     * which must be an MXMFragment found under getChildTag.
     */
    @Override
    public void onMenuPrepared(View v, Menu menu, int itemId) {
        if (playlistId != null && playlistId.equals("streaming"))
            return;
        if (v.equals(contextAnchorView)) {
            // Play, play next and add to queue are offered for every content type, and act on
            // getTrackIds.
            menu.add(0, menuIdBase + 4, 0, R.string.play_selection);
            menu.add(0, menuIdBase + 15, 0, R.string.play_next);
            menu.add(0, menuIdBase + 14, 0, R.string.add_to_queue);
            if (albumId != null) {
                final SubMenu listMenu = menu.addSubMenu(0, menuIdBase + 0, 0, R.string.add_to_playlist);
                // The playlist submenu is filled by SpotifyHelper using the same menuIdBase.
                SpotifyHelper.populatePlaylistMenu(getActivity(), menuIdBase, listMenu);
                menu.add(0, menuIdBase + 16, 0, getString(R.string.add_to_blacklist));
                menu.add(0, menuIdBase + 13, 0, getString(R.string.menu_item_label_edit_album_info));
                menu.add(0, menuIdBase + 19, 0, R.string.search_title); 
                menu.add(0, menuIdBase + 9, 0, R.string.delete_item);
            } else if (artistId != null) {
                final SubMenu listMenu = menu.addSubMenu(0, menuIdBase + 0, 0, R.string.add_to_playlist);
                SpotifyHelper.populatePlaylistMenu(getActivity(), menuIdBase, listMenu);
                menu.add(0, menuIdBase + 19, 0, R.string.search_title);
                menu.add(0, menuIdBase + 9, 0, R.string.delete_item);
            } else if (playlistId != null) {
                // Recently added can only have its week range edited; other playlists can be
                // renamed or deleted.
                if (!playlistId.equals("recentlyadded")) {
                    menu.add(0, menuIdBase + 22, 0, R.string.rename_playlist_menu);
                    menu.add(0, menuIdBase + 20, 0, R.string.delete_playlist_menu);
                } else {
                    menu.add(0, menuIdBase + 21, 0, R.string.edit_playlist_menu);
                }
            } else if (genreId != null) {
                final SubMenu listMenu = menu.addSubMenu(0, menuIdBase + 0, 0, R.string.add_to_playlist);
                SpotifyHelper.populatePlaylistMenu(getActivity(), menuIdBase, listMenu);
            }
        } else {
            ((MXMFragment) getChildFragmentManager().findFragmentByTag(getChildTag())).
                    onMenuPrepared(v, menu, itemId);
        }
    }

    /**
     * Matches the item id against menuIdBase plus each offset. Play, play next and queue use
     * getTrackIds. Create, add to playlist and delete collect ids by album, then genre, then
     * artist. A non-numeric id throws NumberFormatException, which is caught and returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        long[] list = new long[0];
        try {
            // The submenu header itself returns false, leaving it to default handling.
            if (menuIdBase + 0 == item.getItemId()) {
                return false;
            } else if (menuIdBase + 4 == item.getItemId()) {
                list = getTrackIds();
                SpotifyHelper.playTracks(getActivity(), list, 0);
                return true;
            } else if (menuIdBase + 15 == item.getItemId()) {
                list = getTrackIds();
                SpotifyHelper.playNext(getActivity(), list, 2);
                return true;
            } else if (menuIdBase + 14 == item.getItemId()) {
                list = getTrackIds();
                SpotifyHelper.addToQueue(getActivity(), list);
                return true;
            } else if (menuIdBase + 3 == item.getItemId()) {
                final Intent createIntent = new Intent();
                createIntent.setClass(getActivity(), CreatePlaylistActivity.class);
                if (albumId != null && !StringHelper.isBlank(albumId))
                    list = SpotifyHelper.getAlbumTrackIds(getActivity(), Long.parseLong(albumId));
                else if (genreId != null && !StringHelper.isBlank(genreId))
                    list = SpotifyHelper.getGenreTrackIds(getActivity(), Long.parseLong(genreId));
                else if (artistId != null && !StringHelper.isBlank(artistId))
                    list = SpotifyHelper.getArtistTrackIds(getActivity(), Long.parseLong(artistId));
                // The new playlist activity receives the collected ids, which may be the empty
                // array when no id field is set.
                createIntent.putExtra("CreatePlaylist.EXTRA_PLAYLIST_ITEMS", list);
                startActivityForResult(createIntent, 3);
                return true;
            } else if (menuIdBase + 2 == item.getItemId()) {
                if (albumId != null && !StringHelper.isBlank(albumId))
                    list = SpotifyHelper.getAlbumTrackIds(getActivity(), Long.parseLong(albumId));
                else if (genreId != null && !StringHelper.isBlank(genreId))
                    list = SpotifyHelper.getGenreTrackIds(getActivity(), Long.parseLong(genreId));
                else if (artistId != null && !StringHelper.isBlank(artistId))
                    list = SpotifyHelper.getArtistTrackIds(getActivity(), Long.parseLong(artistId));
                // The target playlist comes from the menu item's own intent, defaulting to 0; this
                // local shadows the playlistId field.
                final long playlistId = item.getIntent().getLongExtra("playlist", 0);
                SpotifyHelper.addToPlaylist(getActivity(), list, playlistId);
                return true;
            } else if (menuIdBase + 9 == item.getItemId()) {
                if (albumId != null && !StringHelper.isBlank(albumId))
                    list = SpotifyHelper.getAlbumTrackIds(getActivity(), Long.parseLong(albumId));
                else if (genreId != null && !StringHelper.isBlank(genreId))
                    list = SpotifyHelper.getGenreTrackIds(getActivity(), Long.parseLong(genreId));
                else if (artistId != null && !StringHelper.isBlank(artistId))
                    list = SpotifyHelper.getArtistTrackIds(getActivity(), Long.parseLong(artistId));
                // The confirmation text depends on whether the SD card is removable, with the
                // album name formatted into it.
                final String message = String.format(
                        SdCardUtils.isSdCardRemovable() ?
                                getString(R.string.delete_album_desc) :
                                getString(R.string.delete_album_desc_nosdcard),
                        albumName);
                final Bundle bundle = new Bundle();
                bundle.putString("description", message);
                bundle.putLongArray("items", list);
                final Intent deleteIntent = new Intent();
                deleteIntent.setClass(getActivity(), DeleteTracksActivity.class);
                deleteIntent.putExtras(bundle);
                // Code 9 is matched in onActivityResult, where a cancel triggers a recount.
                startActivityForResult(deleteIntent, 9);
                return true;
            } else if (menuIdBase + 20 == item.getItemId()) {
                // Deletes the playlist row from the media store, then leaves the screen through
                // goBack.
                final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        Long.parseLong(playlistId));
                getActivity().getContentResolver().delete(uri, null, null);
                Toast.makeText(getActivity(), R.string.playlist_deleted_message, Toast.LENGTH_SHORT).show();
                goBack();
                return true;
            } else if (menuIdBase + 21 == item.getItemId()) {
                final Intent editIntent = new Intent();
                editIntent.setClass(getActivity(), WeekSelectorActivity.class);
                startActivityForResult(editIntent, 23);
                return true;
            } else if (menuIdBase + 22 == item.getItemId()) {
                try {
                    final Intent renameIntent = new Intent();
                    renameIntent.setClass(getActivity(), RenameActivity.class);
                    // The rename activity receives the title view through a static field,
                    // alongside the numeric playlist id.
                    RenameActivity.titleView = titleView;
                    renameIntent.putExtra("rename", Long.parseLong(playlistId));
                    startActivityForResult(renameIntent, 22);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (menuIdBase + 19 == item.getItemId()) {
                searchMedia();
                return true;
            } else if (menuIdBase + 13 == item.getItemId()) {
                // Opens the metadata editor with a track entry built for the whole album.
                final TrackEntry trackEntry = SpotifyHelper.getAlbumTrackEntry(getActivity(), Long.valueOf(albumId));
                FixMetadataActivity.start(getActivity(), true, trackEntry);
                return true;
            } else if (menuIdBase + 16 == item.getItemId()) {
                // Blacklists the album through DeleteItemsActivity with item type 3 and the album
                // id; code 18 is matched in onActivityResult.
                final Bundle bundle = new Bundle();
                final String message = String.format(getString(R.string.added_to_blacklist), albumName);
                bundle.putString("description", message);
                bundle.putInt("type", 3);
                bundle.putString("items", albumId);
                final Intent deleteIntent = new Intent();
                deleteIntent.setClass(getHostActivity(), DeleteItemsActivity.class);
                deleteIntent.putExtras(bundle);
                startActivityForResult(deleteIntent, 18);
            }
            return false;
        } catch (final NumberFormatException ex) {
        }
        return false;
    }

    /**
     * Resolves the current collection to track ids. Keyword playlists are handled first, and any
     * other playlistId is parsed as a number, so "nowplaying" or "streaming" throw and yield null.
     * Album, genre and artist are then tried in that order, and null means no usable id.
     */
    private long[] getTrackIds() {
        long [] list = null;
        try {
            if (playlistId != null) {
                switch (playlistId) {
                    case "recentlyadded":
                        list = SpotifyHelper.getRecentlyAddedIds(getActivity());
                        break;
                    case "podcast":
                    case "podcasts":
                        list = SpotifyHelper.getPodcastIds(getActivity());
                        break;
                    default:
                        list = SpotifyHelper.getPlaylistTrackIds(getActivity(), Integer.parseInt(playlistId));
                        break;
                }
            } else if (albumId != null && !StringHelper.isBlank(albumId)) {
                list = SpotifyHelper.getAlbumTrackIds(getActivity(), Long.parseLong(albumId));
            } else if (genreId != null && !StringHelper.isBlank(genreId)) {
                list = SpotifyHelper.getGenreTrackIds(getActivity(), Long.parseLong(genreId));
            } else if (artistId != null && !StringHelper.isBlank(artistId))
                list = SpotifyHelper.getArtistTrackIds(getActivity(), Long.parseLong(artistId));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Passes the message to the child list; when no child exists yet, the NullPointerException is
     * caught and nothing is shown.
     */
    @Override
    public void showGeneralErrorRes(final int id) {
        try {
            TrackBrowserFragment tracks = (TrackBrowserFragment) getChildFragment();
            tracks.showGeneralErrorRes(id);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    //----------CONST PART----------//

    public static String getTAG(){return getTAG(null);}
    /**
     * Appends an optional suffix to the class name; getTAG(null) equals getTAG().
     */
    public static String getTAG(String additional){
        return (additional != null) ? AlbumDetailFragment.class.getName() + additional :
                AlbumDetailFragment.class.getName();
    }
    /**
     * The child tag is this class name followed by the child list's own tag, so it is unique to
     * this screen.
     */
    public static String getChildTag(){
        return getTAG(TrackBrowserFragment.getTAG());
    }

    /**
     * Counts the given artist's tracks off the main thread and shows the result as the song count.
     * As an inner class it reaches the fragment's getActivity and setSongCount.
     */
    class LoadAlbumIdTask extends AsyncTask<Long, Void, Long> {
        private LoadAlbumIdTask() {
        }

        @Override
        protected Long doInBackground(final Long... params) {
            return loadAlbumId(params);
        }

        @Override
        protected void onPostExecute(final Long result) {
            onResultLoaded(result);
        }

        protected Long loadAlbumId(final Long... params) {
            // Renames the pool thread after this class for thread dumps.
            Thread.currentThread().setName("AsyncTask - " + getClass().getName());
            try {
                final long id = params[0];

                // Any failure, including a detached fragment or an empty argument array, yields -1
                // instead of an exception.
                return (long) SpotifyHelper.getArtistTrackCount(getActivity(), id);
                
            } catch (Exception e) {
                return -1L;
            }
        }

        protected void onResultLoaded(Long result) {
            // The base onPostExecute does nothing, and a non-null result replaces the song count
            // shown in the header.
            super.onPostExecute(result);
            if (result != null)
                setSongCount(result.intValue());
        }
    }

}
