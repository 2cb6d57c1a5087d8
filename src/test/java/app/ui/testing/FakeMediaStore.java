/*
 * Builds an in-memory SQLite media store and registers it as a content provider in Robolectric.
 * install resets the app's media singletons and My Music's tab statics, hooks ShadowMediaPlayer,
 * and registers the provider, which runs onCreate to build the tables. It must run before
 * addTrack, which needs the database. Each query, insert, update and delete passes its uri through
 * route to get a table or view plus a row filter, and writes that land on a member view are
 * redirected to its map table. Every write notifies the uri, and query registers the same uri for
 * notifications, so observers reload. mediaInfo reads the header that writeWav wrote, so the
 * player's duration matches the row's duration.
 */
package app.ui.testing;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.landalor.android.ui.fragment.mymusic.MyMusicFragment;

import app.ui.MyMusicPagerAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's media store for tests and the start example (Robolectric has none that answers the
 * app's queries): a provider for the "media" authority over SQLite, with the MediaStore tables,
 * views and columns the app reads (audio, albums, artists, genres and members, playlists and
 * members, files). Tracks are added with their audio files (short WAV files written here), and
 * MediaPlayer is told each file's length the way a decoder reads it from the WAV header (and
 * gets an audio session, as on a device).
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * The column defaults make each inserted row a music track of type audio/x-wav unless the
     * values say otherwise; insert fills the derived columns.
     */
    private static final String AUDIO = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
            + " _size INTEGER, mime_type TEXT DEFAULT 'audio/x-wav', date_added INTEGER, date_modified INTEGER,"
            + " title TEXT, title_key TEXT, duration INTEGER, artist TEXT, artist_id INTEGER, artist_key TEXT,"
            + " album TEXT, album_id INTEGER, album_key TEXT, album_artist TEXT, composer TEXT, track INTEGER,"
            + " year INTEGER, is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
            + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, bookmark INTEGER, bucket_id INTEGER,"
            + " bucket_display_name TEXT, media_type INTEGER DEFAULT 2, parent INTEGER, genre TEXT";
    /**
     * The track columns copied into both member views, so a member query can read titles and
     * artists next to the map ids.
     */
    private static final String AUDIO_COLS = "a._data, a._display_name, a._size, a.mime_type, a.date_added,"
            + " a.date_modified, a.title, a.title_key, a.duration, a.artist, a.artist_id, a.artist_key, a.album,"
            + " a.album_id, a.album_key, a.composer, a.track, a.year, a.is_music, a.is_podcast";

    /**
     * Static and only ever incremented, so audio session ids stay distinct across installs in one
     * JVM; the first player gets 1.
     */
    private static int sessions;
    /**
     * Set in onCreate; each install builds a new provider and so a new, empty database.
     */
    private SQLiteDatabase db;

    /**
     * Registers a fresh, empty store as the "media" provider, with the storage that holds the files
     * mounted and the storage permission granted.
     */
    public static FakeMediaStore install() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions the app checks before reading the store; the media permission is
        // granted alongside the older storage pair.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new device is a new process: the app's singletons over its media start empty.
        for (String[] single : new String[][]{{"app.ui.BlacklistManager", "instance"},
                {"app.ui.AudioEffectManager", "instance"}, {"app.ui.SpotifyHelper", "sService"},
                {"app.ui.FolderService", "folderTree"}, {"app.ui.GenreService", "genres"},
                {"app.ui.GenreService", "genresEmpty"}}) {
            try {
                // Nulls each listed static so it is rebuilt from this store; a listed class that
                // cannot be loaded turns into an IllegalStateException.
                ReflectionHelpers.setStaticField(Class.forName(single[0]), single[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        MyMusicFragment.resetCurrentPage();
        // My Music shows every tab (the pager adapter keeps their count and flags in static fields).
        Arrays.fill(MyMusicPagerAdapter.defaultEnabled, 1);
        // The tab count follows the array length, so every flag set to 1 above is counted.
        ReflectionHelpers.setStaticField(MyMusicPagerAdapter.class, "fragmentCount", MyMusicPagerAdapter.defaultEnabled.length);
        // ShadowMediaPlayer asks this provider for each data source's length.
        ShadowMediaPlayer.setMediaInfoProvider(FakeMediaStore::mediaInfo);
        // Pre-increment gives each created player a new session id.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> player.setAudioSessionId(++sessions));
        // Creates the provider, which runs onCreate, and binds it to the media authority,
        // replacing the store of an earlier install.
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Writes a WAV file of the given seconds under Music/artist/album and adds it as a track. */
    public long addTrack(String title, String artist, String album, String genre, int seconds) {
        // For example "Music/Quillfeather Parade/Lanterns Over Saltmarsh/Saltmarsh Morning.wav"
        // under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + artist + "/" + album + "/" + title + ".wav");
        // The file must exist before the insert, which reads its length and parent folder.
        writeWav(file, seconds);
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("title", title);
        v.put("artist", artist);
        v.put("album", album);
        // The store keeps milliseconds: 212 s becomes 212000.
        v.put("duration", seconds * 1000);
        v.put("year", 2001);
        // Goes through insert, so the keys, the artist and album ids, and the change notification
        // are handled there; title, artist and album must be non-null because insert lowercases
        // them.
        long id = ContentUris.parseId(insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
        if (genre != null) {
            // Looks the genre up by name, so tracks of the same genre share one genres row.
            Cursor c = db.rawQuery("SELECT _id FROM genres WHERE name=?", new String[]{genre});
            long genreId = c.moveToFirst() ? c.getLong(0) : -1;
            c.close();
            if (genreId < 0) {
                ContentValues g = new ContentValues();
                g.put("name", genre);
                // db.insert returns the new row's _id, which links the track below.
                genreId = db.insert("genres", null, g);
            }
            ContentValues m = new ContentValues();
            m.put("audio_id", id);
            m.put("genre_id", genreId);
            // Written straight to the map table, so the genre link sends no change notification.
            db.insert("genres_map", null, m);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database; nothing outlives the provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (" + AUDIO + ")");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                + " playlist_id INTEGER, play_order INTEGER)");
        // Albums are derived from audio grouped by album_id, so an album exists only while it has
        // a music track; album_art is always NULL.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, artist_id, album_key,"
                + " artist_key, COUNT(*) AS numsongs, COUNT(*) AS numsongs_by_artist, MIN(year) AS minyear,"
                + " MAX(year) AS maxyear, NULL AS album_art FROM audio WHERE is_music=1 GROUP BY album_id");
        // An artist's album count is its number of distinct album_ids among music tracks.
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, COUNT(DISTINCT album_id)"
                + " AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio WHERE is_music=1 GROUP BY artist_id");
        // Here the member _id is the track's own id, while in playlist_members it is the map row's
        // id.
        db.execSQL("CREATE VIEW genre_members AS SELECT a._id AS _id, a._id AS audio_id, m.genre_id, " + AUDIO_COLS
                + " FROM genres_map m JOIN audio a ON a._id=m.audio_id");
        db.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id, m.playlist_id, m.play_order, "
                + AUDIO_COLS + " FROM playlist_map m JOIN audio a ON a._id=m.audio_id");
        return true;
    }

    /** The table (or view) and the row filter a content uri of the media store stands for. */
    private static String[] route(Uri uri) {
        List<String> s = uri.getPathSegments();
        String id = s.size() > 3 ? s.get(3) : null;
        String kind = s.size() > 2 ? s.get(2) : "";
        if ("file".equals(s.get(1))) return new String[]{"audio", s.size() > 2 ? "_id=" + s.get(2) : null};
        boolean sub = s.size() > 4;
        switch (kind) {
            case "media":
                // .../audio/media/5/genres has five segments, so it gives the genres that track 5
                // belongs to.
                if (sub) return new String[]{"genres", "_id IN (SELECT genre_id FROM genres_map WHERE audio_id=" + id + ")"};
                return new String[]{"audio", id == null ? null : "_id=" + id};
            case "albums": return new String[]{"albums", id == null ? null : "_id=" + id};
            case "artists":
                // An artist's albums come from the albums view aliased as audio, filtered by
                // artist_id.
                if (sub) return new String[]{"albums AS audio", "artist_id=" + id};
                return new String[]{"artists", id == null ? null : "_id=" + id};
            case "genres":
                if (sub) return new String[]{"genre_members", "genre_id=" + id};
                return new String[]{"genres", id == null ? null : "_id=" + id};
            case "playlists":
                // .../playlists/4/members/9 gives playlist_id=4 AND _id=9, a single map row.
                if (sub) return new String[]{"playlist_members", "playlist_id=" + id + (s.size() > 5 ? " AND _id=" + s.get(5) : "")};
                return new String[]{"playlists", id == null ? null : "_id=" + id};
            default: throw new IllegalArgumentException("Unknown media uri " + uri);
        }
    }

    /**
     * A null route filter passes the caller's selection through unchanged; an empty selection
     * counts as none.
     */
    private static String where(String base, String selection) {
        if (base == null) return selection;
        // The selection is wrapped in parentheses so an OR inside it cannot widen the route's
        // filter; "_id=5" with "title=?" gives "_id=5 AND (title=?)".
        return selection == null || selection.isEmpty() ? base : base + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] r = route(uri);
        String w = where(r[1], selection);
        // A null projection selects every column, and the sort order is appended as given.
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM " + r[0]
                + (w == null ? "" : " WHERE " + w) + (sort == null || sort.isEmpty() ? "" : " ORDER BY " + sort);
        // Route filters put their ids inline with no placeholders, so the caller's args bind only
        // to the selection's '?' marks.
        Cursor c = db.rawQuery(sql, args);
        // Lets observers of this uri hear the notifyChange calls made by insert, update and
        // delete.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] r = route(uri);
        // Works on a copy, so the caller's values are left unchanged.
        ContentValues v = new ContentValues(values);
        // Dates are stored in seconds.
        long now = System.currentTimeMillis() / 1000;
        if ("audio".equals(r[0])) {
            String path = v.getAsString("_data");
            File file = new File(path);
            v.put("_display_name", file.getName());
            v.put("_size", file.length());
            // All tracks in one folder share a bucket, because the id is the hash of the parent
            // path.
            v.put("bucket_id", file.getParent().hashCode());
            v.put("bucket_display_name", file.getParentFile().getName());
            v.put("title_key", v.getAsString("title").toLowerCase());
            v.put("artist_key", v.getAsString("artist").toLowerCase());
            v.put("album_key", v.getAsString("album").toLowerCase());
            // idOf runs before the row is inserted, so a new artist or album gets the next free
            // id.
            v.put("artist_id", idOf("artist", v.getAsString("artist")));
            v.put("album_id", idOf("album", v.getAsString("album")));
            v.put("date_added", now);
        } else if ("playlists".equals(r[0])) {
            v.put("date_added", now);
        } else if ("playlist_members".equals(r[0])) {
            // Views cannot be inserted into, so members go to the map table; segment 3 is the
            // playlist id.
            r[0] = "playlist_map";
            v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else if ("genre_members".equals(r[0])) {
            r[0] = "genres_map";
            v.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
        }
        long id = db.insert(r[0], null, v);
        getContext().getContentResolver().notifyChange(uri, null);
        // db.insert returns -1 on failure, and the caller then gets null instead of a uri.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    private long idOf(String column, String name) {
        // A name already present in audio keeps its existing id.
        Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + "=?", new String[]{name});
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        // Otherwise the id is one past the largest in use: the first artist gets IFNULL(NULL, 0) +
        // 1 = 1, and the next new one gets 2.
        Cursor max = db.rawQuery("SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", null);
        max.moveToFirst();
        long id = max.getLong(0);
        max.close();
        return id;
    }

    /** The base table a view's rows are written in. */
    private static String base(String table) {
        return "playlist_members".equals(table) ? "playlist_map" : "genre_members".equals(table) ? "genres_map" : table;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // A move request changes order only; its values must carry play_order.
        if (uri.getQueryParameter("move") != null) return move(uri, values.getAsInteger("play_order"));
        String[] r = route(uri);
        // Writes go to the base table, with the route's filter combined with the selection.
        int n = db.update(base(r[0]), values, where(r[1], selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /** Playlists.Members.moveItem: .../playlists/id/members/from?move=true with the new play_order. */
    private int move(Uri uri, int to) {
        List<String> s = uri.getPathSegments();
        // Lists the playlist's map rows in their current play order; segment 3 is the playlist id.
        Cursor c = db.rawQuery("SELECT _id FROM playlist_map WHERE playlist_id=? ORDER BY play_order", new String[]{s.get(3)});
        List<Long> ids = new java.util.ArrayList<>();
        while (c.moveToNext()) ids.add(c.getLong(0));
        c.close();
        // The "from" segment is a position, not a row id: rows [10, 11, 12] moved from 0 to 2 give
        // [11, 12, 10].
        ids.add(to, ids.remove(Integer.parseInt(s.get(5))));
        // Renumbers play_order 0..n-1, so the order stays dense after the move.
        for (int i = 0; i < ids.size(); i++) db.execSQL("UPDATE playlist_map SET play_order=? WHERE _id=?", new Object[]{i, ids.get(i)});
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] r = route(uri);
        // The count returned covers only the rows this uri and selection match.
        int n = db.delete(base(r[0]), where(r[1], selection), args);
        // Removes playlist links to tracks or playlists that no longer exist, so member views keep
        // no dangling rows.
        db.execSQL("DELETE FROM playlist_map WHERE audio_id NOT IN (SELECT _id FROM audio)"
                + " OR playlist_id NOT IN (SELECT _id FROM playlists)");
        // Drops genre links of deleted tracks; the genres rows themselves are kept.
        db.execSQL("DELETE FROM genres_map WHERE audio_id NOT IN (SELECT _id FROM audio)");
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Album art: the files carry none. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("No album art for " + uri);
    }

    /** A silent 1 kHz mono 8-bit PCM WAV file. */
    private static void writeWav(File file, int seconds) {
        // Mono 8-bit samples at 1000 per second make 1000 bytes per second: 212 s gives 212000
        // data bytes and a 212044-byte file.
        int data = 1000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte PCM header: RIFF size 36 + data, a 16-byte fmt chunk, format 1, one
        // channel, 1000 Hz, byte rate 1000, block align 1, 8 bits, then the data size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(data);
        // 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
        for (int i = 0; i < data; i++) b.put((byte) 128);
        // Creates the artist and album folders; a write failure becomes an IllegalStateException.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a decoder finds in a WAV file: its length from the header (data bytes / byte rate). */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        File file = new File(ReflectionHelpers.<String>getField(source, "dataSource").replace("file://", ""));
        // A source that is not a file, or cannot be read, gets null.
        if (!file.isFile()) return null;
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r")) {
            byte[] h = new byte[44];
            in.readFully(h);
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            // Offset 40 holds the data size and offset 28 the byte rate: 212000 * 1000 / 1000 =
            // 212000 ms, the same value as the row's duration.
            return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0);
        } catch (IOException e) {
            return null;
        }
    }
}
