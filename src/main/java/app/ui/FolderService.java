/*
 * Builds a tree of the device's music tracks, grouped by file path, on a background worker and
 * announces the outcome by broadcast. start() launches the service through the application
 * context. onHandleIntent queries external audio rows that are music and have a non-empty title,
 * sorted by title, adds each track under its path to a new FolderTree, then calls finish(). The
 * finished tree goes into a static field read by getFolderTree(), so callers read it after an
 * ACTION_SEARCH_RESULT broadcast with status 200. A failed query, an empty result or an error
 * while reading rows sends 404 and keeps the previous tree.
 */
package app.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.landalor.android.ui.fragment.mymusic.TrackEntry;

public class FolderService extends IntentService {

    public static final String ACTION_SEARCH_RESULT = MxmApplication.getPackagePrefix() + ".FolderService.ACTION_MACRO_SEARCH_RESULT";
    public static final String EXTRA_STATUS = MxmApplication.getPackagePrefix() + ".FolderService.EXTRA_STATUS";
    public static final String EXTRA_FOLDER_TREE = MxmApplication.getPackagePrefix() + ".FolderService.EXTRA_FOLDER_TREE";

    /**
     * Shared across the process and replaced only after a tree is fully walked and finished, so
     * readers never get a partly filled tree from a failed run.
     */
    private static FolderTree folderTree = null;

    public FolderService() {
        super("FolderService");
    }

    /**
     * Columns fetched for each audio row; each TrackEntry is built from the cursor while it sits
     * on one such row.
     */
    private static final String[] PROJECTION = new String[] { BaseColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ARTIST_ID, MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.DURATION};


    @Override
    protected void onHandleIntent(Intent intent) {
        AppLogger.info("FolderService", "onHandleIntent");
        Intent statusIntent = new Intent(ACTION_SEARCH_RESULT);
        FolderTree ft = null;

        Cursor cursor = null;
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.TITLE + " != ''");
        where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");

        // A query failure is only logged, the cursor stays null, and the run ends with status 404.
        try {
            cursor = SpotifyHelper.query(getApplicationContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    where.toString(), null,
                    MediaStore.Audio.Media.TITLE);
        } catch (Exception re) {
            AppLogger.warnWithThrowable("FolderService", re.getMessage(), re);
        }

        // No rows counts as failure: no tree is built, and the cursor is just closed in the else
        // branch.
        if(cursor!=null && !cursor.isClosed() && cursor.getCount()>0) {
            ft = new FolderTree(this, new TreeNode("mycurrentmxmroot", "mycurrentmxmroot"));
            try {
                if(cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    // The closed checks end the walk if the cursor gets closed partway, instead of
                    // reading from it.
                    while (cursor != null && !cursor.isAfterLast() && !cursor.isClosed()) {
                        TrackEntry track = new TrackEntry(cursor);
                        ft.addEntry(track.getPath(), track);
                        if(!cursor.isClosed()) cursor.moveToNext();
                    }
                }
            } catch (IllegalArgumentException re) {
                ft = null;
            } catch (StaleDataException re) {
                ft = null;
            } catch (Exception re) {
                ft = null;
            } finally {
                try {
                    if(cursor != null) cursor.close();
                } catch (Exception ie) {
                    AppLogger.warnWithThrowable("FolderService", "Problem closing cursor", ie);
                }
            }

            // finish() runs only after every row was added and the cursor was closed.
            if (ft != null)
                ft.finish();
        } else if (cursor != null) {
            cursor.close();
        }

        if(ft==null) {
            statusIntent.putExtra(EXTRA_STATUS, 404);
        } else {
            folderTree = ft;
            statusIntent.putExtra(EXTRA_STATUS, 200);
        }

        // Restricted to this package so only this app's receivers get the result.
        statusIntent.setPackage(getPackageName());
        sendBroadcast(statusIntent);
    }

    public static FolderTree getFolderTree() {
        return folderTree;
    }

    public static void start(Context context) {
        if(context==null) {
            return;
        }
        try {
            Context appContext = context.getApplicationContext();
            Intent song_search_intent = new Intent(appContext, FolderService.class);
            appContext.startService(song_search_intent);
        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }
    }

}
