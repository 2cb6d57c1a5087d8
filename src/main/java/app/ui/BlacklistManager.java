/*
 * Keeps a list of excluded folders, tracks and albums, stored as JSON in shared preferences, and
 * turns it into lists of blocked track, album and artist ids taken from the device media store.
 * refresh() first counts every music track per artist and per artist/album pair, then subtracts
 * the tracks matched by the blacklist selection. An artist or album whose count drops to zero
 * becomes blocked, and each album still above zero adds one to its artist's album count. Query
 * code passes its selection through filterSelection, which waits while a refresh runs and then
 * appends a NOT IN clause chosen by the URI. Adding or removing items saves and refreshes at once,
 * and a registered receiver refreshes again when a media scan finishes.
 */
package app.ui;

import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.landalor.android.util.blacklist.BlacklistItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistManager {
    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static BlacklistManager instance = null;    // singleton instance

    private Context context = null;
    /**
     * Where clause built by buildSelection from items and run against the media store to find
     * blacklisted tracks; it stays null until a refresh runs with a non-empty list.
     */
    private String selection = null;
    /**
     * Replaced in loadItems, written out by saveItems after each add or remove, and handed out by
     * reference from getItems.
     */
    private List<BlacklistItem> items = new ArrayList<BlacklistItem>();

    // keeping the relevant element ids for fast filtering
    private List<Integer> blockedTrackIds = new ArrayList<Integer>();
    /**
     * Like blockedTrackIds, these lists are rebuilt by each refresh, searched linearly by the
     * isXBlocked methods and joined into NOT IN clauses by filterSelection.
     */
    private List<Integer> blockedAlbumIds = new ArrayList<Integer>();
    private List<Integer> blockedArtistIds = new ArrayList<Integer>();

    // keep the number of non-blocked tracks/albums for each artists
    private SparseIntArray artistTrackCounts = new SparseIntArray();
    /**
     * Only ever incremented, in collectBlockedAlbums, so refresh must clear it first or album
     * counts would pile up across runs.
     */
    private SparseIntArray artistAlbumCounts = new SparseIntArray();

    // collect the number of non-blocked tracks for each album for each artist
    // format: artist_id -> (album_id -> tracks-in-album)
    private SparseArray<SparseIntArray> artistAlbumMap = null;

    /**
     * Standard public directories; on a first run with nothing stored, each one that exists is
     * blacklisted as a folder.
     */
    private static final String[] mediaDirectoryNames = new String[]{
            Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_RINGTONES,
    };
    /**
     * Folder names looked up directly under the external storage root and blacklisted on a first
     * run if they exist.
     */
    private static final String[] ignoredFolderNames = new String[]{
            "WhatsApp", "Telegram", "Samsung",
    };

    // prevent query while update in progress
    private boolean updating = false;
    /**
     * Guards the updating flag; refresh sets and clears it, and filterSelection waits on this
     * object until refresh calls notifyAll.
     */
    private Object lock = new Object();

    /**
     * A finished scan rebuilds the blocked lists; a started scan only tells local listeners that
     * an update is on its way, and the mounted and unmounted actions in the filter reach neither
     * branch.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                refresh();
            }
            else if (TextUtils.equals(action, Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                // Uses the manager's stored context rather than the one passed to onReceive.
                LocalBroadcastManager.getInstance(BlacklistManager.this.context).sendBroadcast(
                        new Intent("BlacklistManager.ACTION_BLACKLIST_UPDATE_STARTED"));
            }
        }
    };

    // ====================================================================================================================

    private BlacklistManager(Context context) {
        this.context = context;
        // Items must be loaded before the first refresh, because refresh only queries the media
        // store when the list is non-empty; both run on the thread that first calls getInstance.
        loadItems();
        refresh();
    }

    /**
     * The context passed on the first call is kept for the life of the instance, and contexts
     * passed later are ignored.
     */
    public static BlacklistManager getInstance(Context context) {
        if (instance == null) {
            instance = new BlacklistManager(context);
        }

        return instance;
    }

    // ====================================================================================================================
    // manager-specific code
    // ====================================================================================================================

    public void refresh() {
        // Other threads block on this monitor until a running refresh has cleared the flag, so the
        // early return below only fires for a call that re-enters refresh on the same thread.
        synchronized (this) {
            // prevent double-start
            synchronized (lock) {
                if (updating) return;
                else updating = true;
            }

            // Results are reset before anything is recomputed, so a refresh with an empty
            // blacklist leaves no ids blocked and all counts at zero.
            blockedTrackIds.clear();
            blockedAlbumIds.clear();
            blockedArtistIds.clear();
            artistTrackCounts.clear();
            artistAlbumCounts.clear();
            artistAlbumMap = new SparseArray<SparseIntArray>();

            if (hasItems()) {
                // The order matters: the selection must exist before collectBlockedTracks, totals
                // must be counted before blocked tracks are subtracted, and artists and albums are
                // judged on the net counts. Example: artist 7 has 3 tracks on album 20 and 1 on
                // album 21, and all 3 on album 20 are blacklisted; the artist's count becomes 4 -
                // 3 = 1, album 20 nets 0 and is blocked, album 21 nets 1 so artistAlbumCounts[7] =
                // 1, and artist 7 stays visible.
                buildSelection();
                countTracksPerArtist();
                collectBlockedTracks();         // also process tracks number per album
                collectBlockedArtists();        // using collected data from old queries
                collectBlockedAlbums();

                // clean up
                artistAlbumMap.clear();
                // The per-album map is only needed during the refresh, so it is dropped here.
                artistAlbumMap = null;
            }

            // finished
            synchronized (lock) {
                updating = false;
                // Clearing the flag and notifying under the lock wakes every filterSelection call
                // waiting for this refresh.
                lock.notifyAll();
            }
            // Sent after each refresh that gets past the double-start check, including one with an
            // empty blacklist.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BlacklistManager.ACTION_BLACKLIST_UPDATE_FINISHED"));
        }
    }

    /**
     * Each value is the artist/album pair's total music tracks minus its blacklisted ones; zero
     * means every track of that album under that artist is blacklisted.
     */
    private void collectBlockedAlbums() {
        for (int i = 0; i < artistAlbumMap.size(); i++) {
            int artistId = artistAlbumMap.keyAt(i);
            SparseIntArray albumMap = artistAlbumMap.valueAt(i);
            for (int j = 0; j < albumMap.size(); j++) {
                if (albumMap.valueAt(j) == 0) {
                    blockedAlbumIds.add(albumMap.keyAt(j));
                }
                else {  // non-blocked album
                    // SparseIntArray.get returns 0 for a missing key, so an artist's first visible
                    // album yields 1.
                    int artistAlbumCount = artistAlbumCounts.get(artistId);
                    artistAlbumCounts.put(artistId, artistAlbumCount + 1);
                }
            }
        }
    }

    /**
     * Blocks artists whose net track count is zero, that is, all of whose music tracks are
     * blacklisted.
     */
    private void collectBlockedArtists() {
        for (int i = 0; i < artistTrackCounts.size(); i++) {
            if (artistTrackCounts.valueAt(i) == 0) {
                blockedArtistIds.add(artistTrackCounts.keyAt(i));
            }
        }
    }

    private boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * Adds one per music track (is_music = 1) to the artist's total and to its artist/album entry;
     * if the query throws or returns no cursor, the error is logged and the counts stay empty.
     */
    private void countTracksPerArtist() {
        String[] projection = new String[]{Audio.Media.ALBUM_ID, Audio.Media.ARTIST_ID};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    String.format("%s=1", Audio.Media.IS_MUSIC), null, null);
        }
        catch (Exception e) { e.printStackTrace(); }
        if (cursor == null) return;

        try {
            while (cursor.moveToNext()) {
                Integer albumId = cursor.getInt(cursor.getColumnIndex(Audio.Media.ALBUM_ID));
                Integer artistId = cursor.getInt(cursor.getColumnIndex(Audio.Media.ARTIST_ID));

                // The missing-key default of 0 lets the first track of an artist start the count
                // at 1.
                artistTrackCounts.put(artistId, artistTrackCounts.get(artistId) + 1);

                // next step: group by album
                if (artistAlbumMap.get(artistId) == null) {
                    artistAlbumMap.put(artistId, new SparseIntArray());
                }
                SparseIntArray albumMap = artistAlbumMap.get(artistId);
                albumMap.put(albumId, albumMap.get(albumId) + 1);
                artistAlbumMap.put(artistId, albumMap);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closed in finally, so a failure partway through still releases the cursor and keeps
            // the counts gathered so far.
            cursor.close();
        }
    }

    /**
     * Runs the blacklist selection, records each matching track id and subtracts one from the same
     * artist and artist/album counters that countTracksPerArtist raised.
     */
    private void collectBlockedTracks() {
        blockedTrackIds = new ArrayList<Integer>();

        String[] projection = new String[]{Audio.Media._ID, Audio.Media.ALBUM_ID, Audio.Media.ARTIST_ID};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    selection, null, null);
        }
        catch (Exception e) { e.printStackTrace(); }
        if (cursor == null) return;

        try {
            while (cursor.moveToNext()) {
                blockedTrackIds.add(cursor.getInt(cursor.getColumnIndex(Audio.Media._ID)));
                Integer albumId = cursor.getInt(cursor.getColumnIndex(Audio.Media.ALBUM_ID));
                Integer artistId = cursor.getInt(cursor.getColumnIndex(Audio.Media.ARTIST_ID));

                artistTrackCounts.put(artistId, artistTrackCounts.get(artistId) - 1);

                // next step: group by album
                if (artistAlbumMap.get(artistId) == null) {
                    artistAlbumMap.put(artistId, new SparseIntArray());
                }
                SparseIntArray albumMap = artistAlbumMap.get(artistId);
                albumMap.put(albumId, albumMap.get(albumId) - 1);
                artistAlbumMap.put(artistId, albumMap);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            cursor.close();
        }
    }

    // item types: 1 = folder, 2 = track, 3 = album
    private void buildSelection() {
        // Seeding with the always-false "1=0" lets every item be appended the same way as " OR
        // ...". Example: a folder /x/Ringtones and an album with id 42 give is_music=1 AND (1=0 OR
        // _data LIKE '/x/Ringtones%' OR album_id LIKE '42'). A track's path is matched by LIKE
        // with no wildcard, and every value is quoted with sqlEscapeString.
        StringBuilder whereClause = new StringBuilder("1=0");
        for (BlacklistItem item : items) {
            String value = item.getItem();
            String column = Audio.Media.DATA;
            if (item.getType() == 3) {
                column = Audio.Media.ALBUM_ID;
            }
            else if (item.getType() == 1) {
                value += "%";
            }
            whereClause.append(String.format(" OR %s LIKE %s", column, DatabaseUtils.sqlEscapeString(value)));
        }
        selection = String.format("%s=1 AND (%s)", Audio.Media.IS_MUSIC, whereClause.toString());
    }

    /**
     * Each public add method passes its item type, 1, 2 or 3, and the string resources for its
     * success and failure toasts to addItem.
     */
    public boolean addFolder(String path) {
        return addItem(1, path,
                R.string.blacklist_folder_added, R.string.blacklist_unable_add_folder);
    }

    public boolean addTrack(String path) {
        return addItem(2, path,
                R.string.blacklist_track_added, R.string.blacklist_unable_add_track);
    }

    /**
     * Each path is added without its own toast, so every successful add still saves and refreshes
     * on its own. One plural toast then reports the count, where paths already on the list also
     * count as added, and the result is true only when every path succeeded, which includes an
     * empty list.
     */
    public boolean addTracks(List<String> paths) {
        int count = 0;
        for (String path : paths) {
            if (addItemSilently(2, path)) {
                count++;
            }
        }

        String message = context.getResources().getQuantityString(R.plurals.Nblacklist_track_added, count, count);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        return count == paths.size();
    }

    public boolean addAlbum(String path) {
        return addItem(3, path,
                R.string.blacklist_album_added, R.string.blacklist_unable_add_album);
    }

    /**
     * Message ids of 0 suppress the toast, because addItem only shows ids greater than zero.
     */
    private boolean addItemSilently(int type, String path) {
        return addItem(type, path, 0, 0);
    }

    private boolean addItem(int type, String itemId, int successMessage, int errorMessage) {
        boolean result = true;
        try {
            BlacklistItem item = new BlacklistItem(type, itemId);
            // A duplicate returns true at once, with no toast, no save and no refresh.
            if (containsItem(item, false)) {
                return true;    // fake success
            }

            // add to list and save
            items.add(item);
            saveItems();

            // refresh
            refresh();
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
            // Replaces the success message with the error one so the single toast call below shows
            // the failure.
            successMessage = errorMessage;
        }
        if (successMessage > 0) {
            Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();
        }

        return result;
    }

    public void removeItem(BlacklistItem item) {
        // Removes the first equal item if there is one; the list is saved and refreshed even when
        // nothing matched.
        containsItem(item, true);
        saveItems();
        refresh();
    }

    private boolean containsItem(BlacklistItem item, boolean removeIfPresent) {
        if (item == null) return false;

        for (BlacklistItem iter : items) {
            if (item.equals(iter)) {
                if (removeIfPresent) {
                    // Removing while the for-each loop is running is only safe because the method
                    // returns right away, before the iterator is advanced again.
                    items.remove(iter);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Serializes the whole list as a JSON array of each item's toJson() and writes it under
     * "blacklist" with commit(), which writes synchronously on the calling thread.
     */
    private void saveItems() {
        JSONArray json = new JSONArray();
        for (BlacklistItem item : items) {
            json.put(item.toJson());
        }

        context.getSharedPreferences("com.landalor.android.util.blacklist.BlacklistManager_SHARED_PREFS", ConfigManager.getPrefsMode())
                .edit()
                .putString("blacklist", json.toString())
                .commit();
    }

    private void loadItems() {
        try {
            items = new ArrayList<BlacklistItem>();
            String stored = context.getSharedPreferences("com.landalor.android.util.blacklist.BlacklistManager_SHARED_PREFS", ConfigManager.getPrefsMode())
                    .getString("blacklist", null);
            // No stored key means a first run, so defaults are seeded. They are not saved here, so
            // they are seeded again at each start until an add or remove calls saveItems. A stored
            // empty array "[]" loads no items and seeds no defaults.
            if (stored == null) {
                // add system audio's folder to black list
                File systemFolder = null;
                for (String directory : mediaDirectoryNames) {
                    try {
                        systemFolder = Environment.getExternalStoragePublicDirectory(directory);
                        if (systemFolder != null && systemFolder.exists())
                            items.add(new BlacklistItem(1, systemFolder.getAbsolutePath()));
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }

                // blacklist some other
                File externalStorage = Environment.getExternalStorageDirectory();
                // Returning here skips the named folders but keeps the media folders already
                // added.
                if (externalStorage == null) return;
                for (String folderName : ignoredFolderNames) {
                    try {
                        File folder = new File(externalStorage, folderName);
                        if (folder.exists()) {
                            items.add(new BlacklistItem(1, folder.getAbsolutePath()));
                        }
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }
            else {
                JSONArray json = new JSONArray(stored);
                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject obj = json.getJSONObject(i);
                        BlacklistItem item = new BlacklistItem(obj);
                        // A stored entry is kept only when isPresent(context) returns true; an
                        // entry that fails to parse is logged and skipped, and the rest still
                        // load.
                        if (item.isPresent(context)) {
                            items.add(item);
                        }
                    }
                    catch (JSONException e) { e.printStackTrace(); }
                }
            }
        }
        catch (Exception e) {
            AppLogger.errorWithThrowable("BlacklistManager", "loadBlacklist failed", e);
        }
    }

    // actually filter, the result returned will keep all blocked items away
    public String filterSelection(Uri uri, String selection) {
        // wait while update is in progress
        synchronized (lock) {
            // The calling thread blocks until any running refresh finishes; an interruption is
            // logged and the wait resumes.
            while (updating) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // With an empty blacklist, a null or empty uri, or a URI that matches no branch, the
        // caller's selection is returned unchanged, and that may be null.
        if (hasItems() && (uri != null) && (!TextUtils.isEmpty(uri.toString()))) {
            String path = uri.toString();

            // special case for fetching the tracks of a genre
            if (path.matches(String.format("%s/\\d+/members.*", Audio.Genres.EXTERNAL_CONTENT_URI.toString()))) {
                if (selection == null) {
                    selection = "1=1";
                }
                // Example: with blockedTrackIds [5, 9] and a null selection, the result is 1=1 AND
                // _id NOT IN ("5", "9").
                selection += String.format(" AND %s NOT IN (\"%s\")", Audio.Media._ID, TextUtils.join("\", \"", blockedTrackIds));
            }
            else if (path.matches(String.format("%s/\\d+/albums.*", Audio.Artists.EXTERNAL_CONTENT_URI.toString()))) {
                if (selection == null) {
                    selection = "1=1";
                }
                // This pattern must be tested before the artists prefix branch below, because
                // artist-album URIs also start with the artists content URI.
                selection += String.format(" AND audio.%s NOT IN (\"%s\")", Audio.Media.ALBUM_ID, TextUtils.join("\", \"", blockedAlbumIds));
            }
            else if (path.startsWith(Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
                if (selection == null) {
                    selection = "1=1";
                }
                selection += String.format(" AND %s NOT IN (\"%s\")", Audio.Media._ID, TextUtils.join("\", \"", blockedTrackIds));
            }
            else if (path.startsWith(Audio.Albums.EXTERNAL_CONTENT_URI.toString())) {
                if (selection == null) {
                    selection = "1=1";
                }
                // Album listings drop the albums whose net track count reached zero in the last
                // refresh.
                selection += String.format(" AND %s NOT IN (\"%s\")", Audio.Albums._ID, TextUtils.join("\", \"", blockedAlbumIds));
            }
            else if (path.startsWith(Audio.Artists.EXTERNAL_CONTENT_URI.toString())) {
                if (selection == null) {
                    selection = "1=1";
                }
                // Artist listings drop the artists all of whose music tracks are blacklisted.
                selection += String.format(" AND %s NOT IN (\"%s\")", Audio.Artists._ID, TextUtils.join("\", \"", blockedArtistIds));
            }
        }

        return selection;
    }

    public int getArtistTrackCount(int artistId, int originalValue) {
        // The caller's value is used only while the blacklist is empty; otherwise the computed
        // count is returned, and an artist missing from the counts gets 0.
        if (!hasItems()) return originalValue;
        else return artistTrackCounts.get(artistId);
    }

    public int getArtistAlbumCount(int artistId, int originalValue) {
        if (!hasItems()) return originalValue;
        else return artistAlbumCounts.get(artistId);
    }

    public boolean isArtistBlocked(Integer artistId) {
        return blockedArtistIds.contains(artistId);
    }

    public boolean isAlbumBlocked(Integer albumId) {
        return blockedAlbumIds.contains(albumId);
    }

    /**
     * Each isXBlocked check is a linear search on a list, comparing Integer values with equals.
     */
    public boolean isTrackBlocked(Integer trackId) {
        return blockedTrackIds.contains(trackId);
    }

    // ====================================================================================================================

    public void registerScanReceiver() {
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        scanFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        scanFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        scanFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // The scanner broadcasts carry a file URI as their data, and a filter with no data scheme
        // would not match them.
        scanFilter.addDataScheme("file");

        context.registerReceiver(scanReceiver, scanFilter);
    }

    public void unregisterScanReceiver() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // that is logged and ignored here.
            context.unregisterReceiver(scanReceiver);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public List<BlacklistItem> getItems() {
        // Returns the live list, so a change made by a caller alters the manager's state without
        // saving it or refreshing.
        return items;
    }
}
