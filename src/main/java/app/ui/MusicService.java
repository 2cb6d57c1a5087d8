/*
 * Runs the base class's remote search for each intent and, for ACTION_SEARCH requests marked
 * force, also searches the device's media store. The local search queries artists, then albums,
 * then songs, matching names that contain the query. It marks streamable songs and sends all rows
 * together in one local broadcast with a status. onTracksFound copies catalogue names into empty
 * local-name fields before marking streamable tracks.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.service.BaseSearchMacroService;

import java.util.ArrayList;

/**
 * The search service of the search screens. The remote search (songs, artists, best match) is
 * the base class's; a request with force set also searches the music on the device (artists,
 * albums and songs whose name contains the query) and broadcasts ACTION_LOCAL_SEARCH_RESULT with
 * the rows in EXTRA_LOCAL_RESULT. Local rows keep the device ids where the search screen reads
 * them: artist id in updateTime, album id in lastUpdated (album title in albumUrl, artist in
 * musicbrainzId), song id in localTrackId.
 */
public class MusicService extends BaseSearchMacroService {

    @Override
    public void onHandleIntent(Intent intent) {
        // The base class handles every intent first. The local search below only adds to that work
        // and runs after it returns.
        super.onHandleIntent(intent);

        if (intent == null || !ACTION_SEARCH.equals(intent.getAction())) return;
        try {
            Request request = intent.getParcelableExtra(EXTRA_REQUEST);
            // Without force only the base class's search runs. A missing request extra also skips
            // the local search.
            if (request != null && request.force) {
                searchLocal(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTracksFound(Context context, ArrayList<MXMCoreTrack> tracks) {
        // The result rows show the local names: catalogue tracks show their catalogue names.
        for (MXMCoreTrack track : tracks) {
            // Each empty local name takes the catalogue name, so the result rows can read the
            // local fields. Names that are already set are kept.
            if (track.getTrackLocalName() == null) track.setTrackLocalName(track.getTrackName());
            if (track.getArtistLocalName() == null) track.setArtistLocalName(track.getArtistName());
            if (track.getAlbumLocalName() == null) track.setAlbumLocalName(track.getAlbumName());
        }
        SpotifyHelper3.markStreamingTracks(context, tracks);
    }

    @Override
    public void onLocalTracksFound(Context context, ArrayList<MXMCoreTrack> tracks) {
        SpotifyHelper3.markStreamingTracks(context, tracks);
    }

    private void searchLocal(Intent intent) {
        String query = intent.getStringExtra("query");
        ArrayList<Parcelable> results = new ArrayList<Parcelable>();
        int status = 200;
        try {
            // An empty or missing query runs no query at all, so the broadcast carries an empty
            // list with status 200.
            if (!TextUtils.isEmpty(query)) {
                // Wrapping the query in % makes LIKE match it anywhere in the name; for example
                // "ove" matches "Love Song".
                String[] args = new String[]{"%" + query + "%"};
                results.addAll(findArtists(args));
                results.addAll(findAlbums(args));
                ArrayList<MXMCoreTrack> tracks = findTracks(args);
                // Tracks are marked before they are added, so the broadcast rows carry the
                // streaming mark.
                onLocalTracksFound(this, tracks);
                results.addAll(tracks);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the result extra is left out entirely and status 704 tells the receiver.
            // Any rows found before the failure are discarded.
            results = null;
            status = 704;
        }

        Intent broadcastIntent = new Intent(ACTION_LOCAL_SEARCH_RESULT);
        // The caller's extras (EXTRA_REQUEST_ID, "query") let the receiver match its request.
        if (intent.getExtras() != null) broadcastIntent.putExtras(intent.getExtras());
        // Set only when the search succeeded, so a receiver has to check EXTRA_STATUS before
        // reading the list.
        if (results != null) broadcastIntent.putParcelableArrayListExtra(EXTRA_LOCAL_RESULT, results);
        broadcastIntent.putExtra(EXTRA_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private ArrayList<MXMCoreArtist> findArtists(String[] args) {
        ArrayList<MXMCoreArtist> artists = new ArrayList<MXMCoreArtist>();
        Cursor c = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST},
                MediaStore.Audio.Artists.ARTIST + " LIKE ?", args, MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
        // The resolver returns null when the provider cannot be reached, and that case counts as
        // no matches.
        if (c == null) return artists;
        try {
            while (c.moveToNext()) {
                MXMCoreArtist artist = new MXMCoreArtist();
                // Columns are read by position, so their order must match the projection above:
                // id, then artist name.
                artist.setUpdateTime(c.getLong(0));
                artist.setName(c.getString(1));
                artists.add(artist);
            }
        } finally {
            c.close();
        }
        return artists;
    }

    private ArrayList<MXMAlbum> findAlbums(String[] args) {
        ArrayList<MXMAlbum> albums = new ArrayList<MXMAlbum>();
        Cursor c = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST},
                MediaStore.Audio.Albums.ALBUM + " LIKE ?", args, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
        if (c == null) return albums;
        try {
            while (c.moveToNext()) {
                MXMAlbum album = new MXMAlbum();
                // Read by position in projection order: album id, album title, then album artist.
                album.setLastUpdated(c.getLong(0));
                album.setAlbumUrl(c.getString(1));
                album.setMusicbrainzId(c.getString(2));
                albums.add(album);
            }
        } finally {
            c.close();
        }
        return albums;
    }

    private ArrayList<MXMCoreTrack> findTracks(String[] args) {
        ArrayList<MXMCoreTrack> tracks = new ArrayList<MXMCoreTrack>();
        // IS_MUSIC != 0 leaves out audio files not flagged as music. Only the title is matched,
        // not the artist or album.
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM},
                MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.TITLE + " LIKE ?", args,
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        if (c == null) return tracks;
        try {
            while (c.moveToNext()) {
                MXMCoreTrack track = new MXMCoreTrack();
                // Only local fields are filled, so catalogue ids and names stay unset on these
                // rows.
                track.setLocalTrackId(c.getLong(0));
                track.setTrackLocalName(c.getString(1));
                track.setArtistLocalName(c.getString(2));
                track.setAlbumLocalName(c.getString(3));
                tracks.add(track);
            }
        } finally {
            c.close();
        }
        return tracks;
    }
}
