/*
 * Collects the device's music genres that have at least one track, on a background worker, and
 * broadcasts the result. onHandleIntent queries external genre rows sorted by name ignoring case,
 * asks for each genre's track count and keeps only genres with a positive count. The list is
 * stored in static state read through getGenres() and isEmpty(), and is also put in the broadcast
 * under EXTRA_GENRE_LIBRARY with status 200. An empty or failed scan clears the list, marks it
 * empty and sends 404. start() launches the service through the application context.
 */
package app.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.landalor.android.model.Genre;

import java.util.ArrayList;

public class GenreService extends IntentService {

    public static final String ACTION_GENRE_SEARCH_RESULT =
            MxmApplication.getPackagePrefix() + ".GenreService.ACTION_MACRO_SEARCH_RESULT";
    public static final String EXTRA_STATUS = MxmApplication.getPackagePrefix() + ".GenreService.EXTRA_STATUS";
    public static final String EXTRA_GENRE_LIBRARY = MxmApplication.getPackagePrefix() + ".GenreService.EXTRA_GENRE_LIBRARY";

    /**
     * Process-wide result of the last finished scan; null before any scan and after a scan that
     * found no genres with tracks.
     */
    private static ArrayList<Genre> genres = null;
    // can be null/true/false
    private static Boolean genresEmpty = null;

    public GenreService() {
        super("GenreService");
    }

    /**
     * Read by index below: column 0 is the genre id, column 1 its name.
     */
    private static final String[] PROJECTION = new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLogger.info("GenreService", "onHandleIntent");
        Intent statusIntent = new Intent(ACTION_GENRE_SEARCH_RESULT);

        // COLLATE NOCASE sorts names without regard to letter case.
        String sortOrder = MediaStore.Audio.Genres.NAME + " COLLATE NOCASE";

        Cursor cursor = null;

        try {
            cursor = SpotifyHelper.query(getApplicationContext(), MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    PROJECTION, null, null, sortOrder);
        } catch (Exception re) {
            AppLogger.warnWithThrowable("GenreService", re.getMessage(), re);
        }

        ArrayList<Genre> genreResult = new ArrayList<Genre>();

        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.moveToFirst();
                try {
                    // A failing read or count ends the loop but keeps the genres gathered so far;
                    // Error is caught as well as Exception, so the cursor is still closed
                    // afterward.
                    while(!cursor.isAfterLast()) {
                        long id = cursor.getLong(0);
                        String name = cursor.getString(1);
                        // One extra count lookup per genre; genres whose count is zero are left
                        // out, e.g. rows with counts 4, 0 and 2 give a list of two genres.
                        int count = SpotifyHelper.getGenreTrackCount(this, id);
                        if(count>0) {
                            Genre genre = new Genre(id, name, count);
                            genreResult.add(genre);
                        }
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                    AppLogger.errorWithThrowable("GenreService", e.getMessage(), e);
                } catch (Error e) {
                    AppLogger.errorWithThrowable("GenreService", e.getMessage(), e);
                }
            }
            cursor.close();
        }

        // Any scan that keeps no genre, including a failed query, lands here and reports 404.
        if(genreResult == null || genreResult.isEmpty()) {
            genres = null;
            genresEmpty = true;
            statusIntent.putExtra(EXTRA_STATUS, 404);

        } else {
            genres = genreResult;
            genresEmpty = genreResult.isEmpty();
            statusIntent.putExtra(EXTRA_STATUS, 200);
            statusIntent.putExtra(EXTRA_GENRE_LIBRARY, genres);
        }

        statusIntent.setPackage(getPackageName());
        sendBroadcast(statusIntent);
    }

    /**
     * Returns false until a scan has finished, because genresEmpty starts as null.
     */
    public static boolean isEmpty() {
        return genresEmpty != null && genresEmpty == true;
    }

    /**
     * Hands out a new list so callers can change it without touching the shared one; null means no
     * genres are known.
     */
    public static ArrayList<Genre> getGenres() {
        if (genres == null) {
            return null;
        }
        return new ArrayList<Genre>(genres);
    }

    public static void start(Context context) {
        if(context==null) {
            return;
        }
        try {
            Context appContext = context.getApplicationContext();
            Intent albums_search_intent = new Intent(appContext, GenreService.class);
            appContext.startService(albums_search_intent);
        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }
    }

}
