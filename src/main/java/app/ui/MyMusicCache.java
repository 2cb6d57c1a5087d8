/*
 * Keeps static, shared copies of the device's albums, artists, tracks and playlists, read from
 * MediaStore through one query handler, and pushes each list to listeners held by weak references.
 * initialize must run first: it creates the handler and listener list that the other methods rely
 * on. Each private query method starts a query with token 1 to 4; onQueryComplete rebuilds the
 * matching list from the cursor and notifies listeners. The notify and request methods reuse a
 * non-empty cached list or start a new query, and the remove methods drop one entry locally,
 * requery the other three kinds and start GenreService.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.landalor.android.model.mymusic.AlbumEntry;
import com.landalor.android.model.mymusic.ArtistEntry;
import com.landalor.android.model.mymusic.PlaylistEntry;
import com.landalor.android.model.mymusic.TrackEntryV2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MyMusicCache {

  /**
   * Callbacks default to doing nothing, so subclasses override only the kinds they care about; a
   * null list arrives when a query produced no cursor.
   */
  public abstract static class MyMusicListener {

    public void onAlbumsLoaded(ArrayList<AlbumEntry> albumList) {
    }

    public void onArtistsLoaded(ArrayList<ArtistEntry> artistList) {
    }

    public void onTracksLoaded(ArrayList<TrackEntryV2> trackList) {
    }

    public void onPlaylistsLoaded(ArrayList<PlaylistEntry> playlistList) {
    }

  }

  private static String logTag = "MyMusicDB";

  static class MyMusicQueryHandler extends ContextQueryHandler {

    public MyMusicQueryHandler(Context context) {
      super(context);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

      // The token chooses the list: 1 albums, 2 artists, 3 tracks, 4 playlists, matching the
      // private query methods; any other token only closes the cursor.
      switch (token) {
        case 1: // Albums
          try {
            if (cursor != null) {
              // An existing list is cleared and refilled rather than replaced, so a list already
              // handed to listeners sees the new rows; the first load sizes it to the row count.
              if (albums == null) {
                albums = new ArrayList<AlbumEntry>(cursor.getCount());
              } else {
                albums.clear();
              }

              if (cursor.moveToFirst()) {
                do {
                  albums.add(new AlbumEntry(cursor));
                } while (cursor.moveToNext());
              }

            } else {
              // A null cursor drops the cache, so listeners receive null and the next request
              // starts a fresh query.
              albums = null;
            }
            // References whose listener was collected are skipped, not pruned.
            for (WeakReference<MyMusicListener> lis : listeners) {
              if (lis.get() != null) {
                lis.get().onAlbumsLoaded(albums);
              }
            }
          } catch (IllegalStateException e) {
            // An IllegalStateException while reading is only printed; listeners may then go
            // unnotified, while finally still closes the cursor.
            e.printStackTrace();
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
          break;
        case 2: // Artists
          try {
            if (cursor != null) {
              if (artists == null) {
                artists = new ArrayList<ArtistEntry>(cursor.getCount());
              } else {
                artists.clear();
              }

              if (cursor.moveToFirst()) {
                do {
                  artists.add(new ArtistEntry(cursor));
                } while (cursor.moveToNext());
              }

            } else {
              artists = null;
            }
            for (WeakReference<MyMusicListener> lis : listeners) {
              if (lis.get() != null) {
                lis.get().onArtistsLoaded(artists);
              }
            }
          } catch (IllegalStateException e) {
            e.printStackTrace();
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
          break;
        case 3: // Tracks
          try {
            if (cursor != null) {
              if (tracks == null) {
                tracks = new ArrayList<TrackEntryV2>(cursor.getCount());
              } else {
                tracks.clear();
              }

              if (cursor.moveToFirst()) {
                do {
                  tracks.add(new TrackEntryV2(cursor));
                } while (cursor.moveToNext());
              }

            } else {
              tracks = null;
            }
            for (WeakReference<MyMusicListener> lis : listeners) {
              if (lis.get() != null) {
                lis.get().onTracksLoaded(tracks);
              }
            }
          } catch (IllegalStateException e) {
            e.printStackTrace();
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
          break;
        case 4: // Playlists
          try {
            if (cursor != null) {
              if (playlists == null) {
                playlists = new ArrayList<PlaylistEntry>(cursor.getCount());
              } else {
                playlists.clear();
              }

              if (cursor.moveToFirst()) {
                do {
                  playlists.add(new PlaylistEntry(cursor));
                } while (cursor.moveToNext());
              }

            } else {
              playlists = null;
            }
            for (WeakReference<MyMusicListener> lis : listeners) {
              if (lis.get() != null) {
                lis.get().onPlaylistsLoaded(playlists);
              }
            }
          } catch (IllegalStateException e) {
            e.printStackTrace();
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
          break;
        default:
          if (cursor != null) {
            cursor.close();
          }
          break;

      }
    }

  }

  /**
   * Null until initialize; the query methods dereference it without a check.
   */
  private static MyMusicQueryHandler queryHandler;

  private static ArrayList<AlbumEntry> albums;

  private static ArrayList<ArtistEntry> artists;

  private static ArrayList<TrackEntryV2> tracks;

  private static ArrayList<PlaylistEntry> playlists;

  /**
   * Guards only listener registration and removal.
   */
  static Object lock = new Object();

  /**
   * Weak references let a registered listener be garbage-collected without being removed first.
   */
  private static ArrayList<WeakReference<MyMusicListener>> listeners;

  /**
   * A second call logs a warning and keeps the first handler and listener list, ignoring the new
   * context.
   */
  public static void initialize(Context context) throws IllegalStateException {
    // Only one query handler may be created
    if (queryHandler != null) {
      AppLogger.warn(logTag, "There can only be one query handler");
      return;
    }
    queryHandler = new MyMusicQueryHandler(context);
    listeners = new ArrayList<WeakReference<MyMusicListener>>();
  }

  /**
   * Queries the MediaStore for all albums, artists, songs & playlists.
   */
  public static void queryAll() {
    queryAlbums();
    queryArtists();
    queryTracks();
    queryPlaylists();
  }

  /**
   * Serves the cached albums when present, otherwise queries; the other request methods follow the
   * same rule for their kind.
   */
  public static void requestAlbums() {
    notifyAlbums(false);
  }

  public static void requestArtists() {
    notifyArtists(false);
  }

  public static void requestTracks() {
    notifyTracks(false);
  }

  public static void requestPlaylists() {
    notifyPlaylists(false);
  }

  public static void notifyAlbums(boolean forceQuery) {

    // An empty list counts as not loaded, so a library with no albums is requeried on every
    // request instead of notifying with the empty list.
    if (albums == null || albums.size() == 0 || forceQuery) {
      queryAlbums();
    } else {
      for (WeakReference<MyMusicListener> lis : listeners) {
        if (lis.get() != null) {
          lis.get().onAlbumsLoaded(albums);
        }
      }
    }
  }

  public static void notifyArtists(boolean forceQuery) {
    if (artists == null || artists.size() == 0 || forceQuery) {
      queryArtists();
    } else {
      for (WeakReference<MyMusicListener> lis : listeners) {
        if (lis.get() != null) {
          lis.get().onArtistsLoaded(artists);
        }
      }
    }
  }

  public static void notifyTracks(boolean forceQuery) {
    if (tracks == null || tracks.size() == 0 || forceQuery) {
      queryTracks();
    } else {
      for (WeakReference<MyMusicListener> lis : listeners) {
        if (lis.get() != null) {
          lis.get().onTracksLoaded(tracks);
        }
      }
    }
  }

  public static void notifyPlaylists(boolean forceQuery) {
    if (playlists == null || playlists.size() == 0 || forceQuery) {
      queryPlaylists();
    } else {
      for (WeakReference<MyMusicListener> lis : listeners) {
        if (lis.get() != null) {
          lis.get().onPlaylistsLoaded(playlists);
        }
      }
    }
  }

  private static void queryAlbums() {
    Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

    // No selection: every album on external storage, ordered by album key.
    queryHandler.startQuery(1, null, uri, AlbumEntry.PROJECTION, null, null, MediaStore.Audio.Albums.ALBUM_KEY);
  }

  private static void queryArtists() {
    Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

    queryHandler.startQuery(2, null, uri, ArtistEntry.PROJECTION, null, null, MediaStore.Audio.Artists.ARTIST_KEY);
  }

  private static void queryTracks() {
    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    // Keeps only rows with a non-empty title flagged as music, ordered by title key.
    queryHandler.startQuery(3, null, uri, TrackEntryV2.PROJECTION, "title != '' AND is_music = 1", null, MediaStore.Audio.Media.TITLE_KEY);
  }

  private static void queryPlaylists() {
    Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    // Skips playlists with an empty name and orders the rest by name.
    queryHandler.startQuery(4, null, uri, PlaylistEntry.PROJECTION, "name != ''",
        null, MediaStore.Audio.Playlists.NAME);
  }

  /**
   * Remove an album.
   * 
   * @param album
   *          The album to remove.
   */
  public static void removeAlbum(Context context, AlbumEntry album) {
    // Entries match by equals; an absent entry or unloaded list changes nothing. The albums list
    // itself is not requeried or re-sent, so the local removal holds until the next forced query,
    // while the other three kinds reload and GenreService starts.
    if (albums == null || !albums.contains(album)) {
      return;
    }
    albums.remove(album);
    queryArtists();
    queryTracks();
    queryPlaylists();
    GenreService.start(context);

  }

  /**
   * Remove an artist.
   * 
   * @param artist
   *          The artist to remove.
   */
  public static void removeArtist(Context context, ArtistEntry artist) {
    // Same pattern as removeAlbum: the artist list keeps the local removal and the other three
    // kinds reload.
    if (artists == null || !artists.contains(artist)) {
      return;
    }
    artists.remove(artist);
    queryAlbums();
    queryTracks();
    queryPlaylists();
    GenreService.start(context);
  }

  /**
   * Remove a track.
   * 
   * @param track
   *          The track to remove.
   */
  public static void removeTrack(Context context, TrackEntryV2 track) {
    // Only the removed track disappears from the cached tracks; albums, artists and playlists
    // reload.
    if (tracks == null || !tracks.contains(track)) {
      return;
    }
    tracks.remove(track);
    queryAlbums();
    queryArtists();
    queryPlaylists();
    GenreService.start(context);
  }

  /**
   * Remove a playlist.
   * 
   * @param playlist
   *          The playlist to remove.
   */
  public static void removePlaylist(Context context, PlaylistEntry playlist) {
    if (playlists == null || !playlists.contains(playlist)) {
      return;
    }

    playlists.remove(playlist);
    queryTracks();
    queryAlbums();
    queryArtists();
    GenreService.start(context);
  }

  /**
   * A listener equal to one already held is ignored; before initialize the listener list is null
   * and the call does nothing.
   */
  public static void addListener(MyMusicListener listener) {
    synchronized (lock) {
      if (listeners != null) {
        // Skip listeners that are already registered
        for (WeakReference<MyMusicListener> lis : listeners) {
          MyMusicListener temp = lis.get();
          if (temp != null && temp.equals(listener)) {
            return;
          }
        }
        listeners.add(new WeakReference<MyMusicListener>(listener));
      }
    }
  }

  /**
   * Zero before the first track load or after a query returned no cursor.
   */
  public static long getTrackCount() {
    return tracks != null ? tracks.size() : 0;
  }

  public static void removeListener(MyMusicListener listener) {
    synchronized (lock) {
      if (listeners == null || listener == null) {
        return;
      }
      // Returning right after remove ends the loop before the iterator can notice the
      // modification.
      for (WeakReference<MyMusicListener> lis : listeners) {
        MyMusicListener temp = lis.get();
        if (temp != null && temp.equals(listener)) {
          listeners.remove(lis);
          return;
        }
      }
    }
  }

}
