/*
 * Manages the app's local SQLite database, library.db, through Android's SQLiteOpenHelper: it
 * builds the full schema on a fresh install and migrates older schemas step by step. On a fresh
 * install, onCreate calls createTables with the complete column set. On upgrade, onUpgrade first
 * calls createTables in if-not-exists mode with a reduced column set. It then runs, in ascending
 * order, the numbered steps whose version threshold is above the stored version, each adding
 * columns, rebuilding a table or resetting cached values. Schemas older than 5 are wiped and
 * rebuilt, and legacy song and lyric rows are copied into tracks before their tables are dropped.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.landalor.android.model.MXMFingerprint;

import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so the platform calls onCreate when library.db has no schema yet and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. The framework runs each of
 * these inside a transaction, so an exception that escapes onUpgrade rolls back every step already
 * applied in that run.
 */
public class LibraryDatabase extends SQLiteOpenHelper {
    /**
     * Kept for the version 20 step, which passes it to CrowdProfileHelper while the upgrade is
     * running.
     */
    private final Context appContext;
    /**
     * Static fields initialise in textual order, so devBuild still holds its default false when
     * this is computed; the result is 34, the threshold of the last step in onUpgrade. Raising the
     * schema means raising this number and appending a matching step at the end of onUpgrade.
     */
    private static final int DATABASE_VERSION = LibraryDatabase.devBuild ? 33 : 34;
    /**
     * When true, the target version becomes 33, and both createTables and onUpgrade leave out
     * track_verifier_user, so a dev build's fresh and upgraded schemas agree.
     */
    private static boolean devBuild = false;

    /**
     * Opens library.db with the default cursor factory; the schema work in onCreate or onUpgrade
     * happens only when a database is first requested from the helper.
     */
    public LibraryDatabase(Context ctx) {
        super(ctx, "library.db", null, DATABASE_VERSION);
        appContext = ctx;
    }

    /**
     * Runs only when the file has no schema, building every table with the full column set by
     * passing isUpgrade false. dropOldTables also calls it to rebuild a wiped pre-5 database
     * before the legacy copy.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLogger.debug("ScheduleDatabase", "DATABASE ------------ onCreate()");
        createTables(db, false);
    }

    /**
     * Builds all eight tables. With isUpgrade false it uses plain CREATE TABLE and splices the
     * extra columns held in math_artist, math_track and math_fing into the artists, tracks and
     * fingerprint_searches definitions. With isUpgrade true it uses CREATE TABLE IF NOT EXISTS and
     * leaves those strings empty, so existing tables are untouched and a missing table is created
     * in its base form, to be widened by the later ALTER steps.
     */
    public void createTables(SQLiteDatabase db, boolean isUpgrade) {
        // Each fragment ends with a comma because it is inserted in the middle of a column list.
        // For example, artists becomes ...artist_title TEXT NOT NULL,artist_ttl INTEGER NOT NULL
        // DEFAULT 0,artist_json TEXT NOT NULL,... and an empty fragment leaves ...artist_title
        // TEXT NOT NULL,artist_json... still valid.
        String ifNotExists = "";
        String math_artist = "";
        String math_track = "";
        String math_fing = "";

        // On upgrade the extra columns must stay out: if a table created here already had them,
        // the later ALTER TABLE ADD COLUMN steps for those same columns would hit columns that
        // already exist.
        if (isUpgrade)
            ifNotExists = "IF NOT EXISTS ";
        else {
            // Artista
            math_artist += "artist_ttl INTEGER NOT NULL DEFAULT 0,";

            // Canzone
            math_track += "track_starred_timestamp INTEGER,";
            math_track += "track_feedback_sent INTEGER DEFAULT 0,";
            math_track += "track_instrumental INTEGER DEFAULT 0,";
            math_track += "track_has_subtitle INTEGER DEFAULT 0,";
            math_track += "track_lyrics_is_restricted INTEGER DEFAULT 0,";
            math_track += "track_lyrics_tracking_html TEXT,";
            math_track += "track_explicit INTEGER DEFAULT 0,";
            math_track += "track_edit_url TEXT,";
            math_track += "track_share_url TEXT,";
            math_track += "track_spotify_id TEXT,";
            math_track += "track_lyrics_tracking_pixel_url TEXT,";
            math_track += "track_played_counter INTEGER DEFAULT 0,";
            math_track += "track_last_played INTEGER DEFAULT 0,";

            // Finger
            math_fing += "finger_search_feedback_key TEXT,";

            // These track columns are the ones added by steps 21 to 33 of onUpgrade, and the
            // entries above match steps 10 to 19. A new column needs an entry here for fresh
            // installs and an ALTER step there for upgrades.
            math_track += "track_last_tracked INTEGER NOT NULL DEFAULT 0,";
            math_track += "track_can_edit INTEGER DEFAULT 1,";
            math_track += "track_verified INTEGER DEFAULT 0,";
            math_track += "track_local_album_title TEXT,";
            math_track += "track_ttl2 INTEGER NOT NULL DEFAULT 0,";
            math_track += "track_confidence INTEGER NOT NULL DEFAULT -1,";
            math_track += "track_locked INTEGER DEFAULT 0,";
            math_track += "track_subtitle_length INTEGER DEFAULT -1,";
            math_track += "track_translations TEXT,";
            math_track += "track_lyrics_user TEXT,";
            math_track += "track_subtitle_user TEXT,";
            math_track += "track_lyrics_language TEXT,";
            math_track += "track_vanity_url TEXT,";
            math_track += "track_abs_id INTEGER NOT NULL DEFAULT -1,";
            math_track += "track_draft_lyrics  TEXT,";
            math_track += "track_draft_subtitle  TEXT,";
            math_track += "track_draft_translation  TEXT,";
            math_track += "tracks_rewarded_save_offline INTEGER DEFAULT 0,";
            // Mirrors the !devBuild condition on the version 34 step in onUpgrade.
            if (!devBuild)
                math_track += "track_verifier_user TEXT,";
        }

        // Tabella utilizzata per le impostazioni
        db.execSQL("CREATE TABLE "
                + ifNotExists
                + "sync_datas (_id INTEGER PRIMARY KEY AUTOINCREMENT,sync_data_type TEXT NOT NULL,sync_data_value TEXT NOT NULL,UNIQUE (sync_data_type) ON CONFLICT REPLACE)");

        // Tabella utilizzata per le pre-carica delle immagini in cache
        db.execSQL("CREATE TABLE "
                + ifNotExists
                + "cache_image_urls (_id INTEGER PRIMARY KEY AUTOINCREMENT,cache_image_start_url TEXT NOT NULL,cache_image_end_url TEXT NOT NULL,cache_image_ttl INTEGER NOT NULL,UNIQUE (cache_image_start_url) ON CONFLICT REPLACE)");

        // Tabella utilizzata per gli artisti
        db.execSQL("CREATE TABLE "
                + ifNotExists
                + "artists (_id INTEGER PRIMARY KEY AUTOINCREMENT,artist_id INTEGER,artist_mxm_id INTEGER NOT NULL,artist_title TEXT NOT NULL," + math_artist
                + "artist_json TEXT NOT NULL,UNIQUE (artist_mxm_id) ON CONFLICT REPLACE)");

        // Tabella utilizzata per le canzoni
        db.execSQL("CREATE TABLE "
                + ifNotExists
                + "tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT,track_id INTEGER,track_status INTEGER NOT NULL,artist_id INTEGER REFERENCES artists(_id),artist_mxm_id INTEGER REFERENCES artists(artist_mxm_id),track_mxm_id INTEGER NOT NULL,track_title TEXT NOT NULL,track_local_title TEXT,track_artist_title TEXT NOT NULL,track_local_artist_title TEXT,track_album_title TEXT,track_album_coverart TEXT,track_album_coverart_350_350 TEXT,track_album_coverart_500_500 TEXT,track_album_coverart_800_800 TEXT,track_duration INTEGER NOT NULL,track_starred INTEGER,"
                + math_track
                + "track_lyric TEXT,track_lyric_mxm_id INTEGER,track_lyric_copyright TEXT,track_lyric_tracking TEXT,track_ttl INTEGER NOT NULL)");

        // Tabella utilizzata per le ricerche finger print'd
        db.execSQL("CREATE TABLE "
                + ifNotExists
                + "fingerprint_searches (_id INTEGER PRIMARY KEY AUTOINCREMENT,finger_search_track_gn_id TEXT,mxm_artist_id INTEGER REFERENCES artists(artist_mxm_id),mxm_track_id INTEGER REFERENCES tracks(track_mxm_id),finger_search_datetime INTEGER NOT NULL,finger_search_album TEXT NOT NULL,finger_search_artist TEXT NOT NULL,finger_search_track TEXT NOT NULL,finger_search_data TEXT,finger_search_pcmfilename TEXT,finger_search_track_coverart_gn TEXT,"
                + math_fing + "UNIQUE (finger_search_track_gn_id) ON CONFLICT REPLACE)");

        // Tabella utilizzata per gli acquisti
        db.execSQL("CREATE TABLE "
                + ifNotExists
                + "purchases("
                + "_id TEXT PRIMARY KEY,"
                + "purchases_product_id TEXT,"
                + "purchases_time INTEGER,"
                + "purchase_json TEXT,"
                + "UNIQUE (_id) ON CONFLICT REPLACE)");

        // Tabella utilizzata per la gestione dell'attività di un utente
        db.execSQL("CREATE TABLE "
                + ifNotExists
                + "profile_activity("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "app_id TEXT NOT NULL,"
                + "key TEXT NOT NULL,"
                + "group_key TEXT NOT NULL,"
                + "track_id INTEGER REFERENCES tracks(track_mxm_id),"
                + "commontrack_id INTEGER NOT NULL,"
                + "lyrics_id INTEGER DEFAULT 0,"
                + "subtitle_id INTEGER DEFAULT 0,"
                + "artist_id INTEGER REFERENCES artists(artist_mxm_id),"
                + "image_id INTEGER DEFAULT 0,"
                + "video_id INTEGER DEFAULT 0,"
                + "type_id TEXT NOT NULL,"
                + "description TEXT,"
                + "last_updated TEXT NOT NULL,"
                + "create_timestamp TEXT NOT NULL,"
                + "updated_time TEXT NOT NULL,"
                + "created_date TEXT NOT NULL,"
                + "type_id_weight INTEGER DEFAULT 0,"
                + "is_expired INTEGER DEFAULT 0)");

        // Tabella utilizzata per le traduzioni
        db.execSQL("CREATE TABLE "
                + ifNotExists
                + "translations("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mxm_track_id INTEGER REFERENCES tracks(track_mxm_id),"
                + "mxm_artist_id INTEGER REFERENCES artists(artist_mxm_id),"
                + "original_language TEXT NOT NULL,"
                + "language TEXT NOT NULL,"
                + "translation_raw TEXT)");
    }

    /**
     * Each step is keyed by the version it introduces and guarded by oldVersion < N, in ascending
     * order; for example, a database at version 20 runs steps 21 through 34 on a non-dev build.
     * Later steps depend on earlier ones: the TTL2 resets in steps 27, 29 and 31 need the
     * track_ttl2 column added by step 23. newVersion appears only in log messages.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        long time = System.currentTimeMillis();
        AppLogger.debug("ScheduleDatabase", "DATABASE ------------  onUpgrade() from " + oldVersion + " to " + newVersion);

        // Databases older than 5 are wiped. dropOldTables rebuilds the current tables,
        // backupOldData copies legacy Songs and Lyrics rows into the new tracks table, and only
        // after that are the legacy tables dropped. The copy must therefore come before these
        // DROPs.
        if (oldVersion < 5) {
            AppLogger.warn("ScheduleDatabase", "Version: " + newVersion + " / MXM_VER_LAUNCH: 5 / Eseguo freshInstall e backupFavs");

            dropOldTables(db);
            backupOldData(db);

            db.execSQL("DROP TABLE IF EXISTS Songs");
            db.execSQL("DROP TABLE IF EXISTS Lyrics");
            db.execSQL("DROP TABLE IF EXISTS Names");
        }

        // Runs on every upgrade, after the pre-5 cleanup, so each table exists in at least its
        // base form before any step below alters, reads or empties it. For example,
        // addSubtitleLength can empty translations at step 27 even though createTranslations comes
        // at step 28.
        createTables(db, true);

        // This step reads from fingerprint_searches, which is one reason the createTables call
        // above must run first.
        if (oldVersion < 6) {
            AppLogger.warn("ScheduleDatabase", "Version: " + newVersion + " / MXM_NEW_FINGER: 6 / Eseguo alterFingerprintFragment");

            recreateFingerprintSearches(db);
        }

        if (oldVersion < 8) {
            AppLogger.warn("ScheduleDatabase",
                    "Version: " + newVersion + " / MXM_ADDED_BIGGER_RESOLUTION_IMG: 8 / Eseguo addBiggerImageResolution");

            // The fingerprint table rebuilt by step 6 does not define
            // finger_search_track_coverart_gn, so this step restores that column along with three
            // sized cover-art columns on tracks.
            addAlbumCoverartSizes(db);
        }

        if (oldVersion < 9) {
            recreateTracksTable(db);
        }

        if (oldVersion < 10) {
            addStarredTimestamp(db);
        }

        if (oldVersion < 11) {
            addFeedbackSent(db);
        }

        if (oldVersion < 12) {
            addInstrumental(db);
        }

        if (oldVersion < 13) {
            addSubtitleAndRestrictionFields(db);
        }

        if (oldVersion < 14) {
            recreateArtistsTable(db);
        }

        if (oldVersion < 15) {
            createPurchasesTable(db);
        }

        if (oldVersion < 16) {
            addExplicitAndEditUrl(db);
        }

        if (oldVersion < 17) {
            addSpotifyId(db);
        }

        if (oldVersion < 18) {
            addShareUrlAndArtistTtl(db);
        }

        if (oldVersion < 19) {
            addTrackingPixelAndPlayCounters(db);
        }

        // Besides adding a table and a column, this step calls CrowdProfileHelper with the stored
        // application context while the upgrade transaction is still open.
        if (oldVersion < 20) {
            createProfileActivityTable(db);
            addFingerprintFeedbackKey(db);
            CrowdProfileHelper.getProfileScore(appContext);
            CrowdProfileHelper.getProfileActivity(appContext);
        }

        if (oldVersion < 21) {
            addLastTracked(db);
        }

        if (oldVersion < 22) {
            addCanEditAndVerified(db);
        }

        if (oldVersion < 23) {
            addLocalAlbumTitleAndTtl2(db);
        }

        if (oldVersion < 24) {
            addLockedField(db);
        }

        // Deletes track rows that carry exactly this combination: no track_id, status 404, and -1
        // for both ids and for track_ttl. A failure here is only logged and the remaining steps
        // still run.
        if (oldVersion < 25) {
            try {
                db.execSQL("delete from tracks where track_id is NULL and track_status = 404 and track_mxm_id = -1 and artist_mxm_id = -1 and track_ttl = -1;");
            } catch (Exception ex) {
                AppLogger.error("ScheduleDatabase", "[DB UPGRADE] Problem cleaning DB after no-match fuck-up");
            }
        }

        // No step is keyed to 26, so a database stored at 25 or 26 continues here.
        if (oldVersion < 27) {
            addSubtitleLength(db);
        }

        if (oldVersion < 28) {
            createTranslations(db);
        }

        if (oldVersion < 29) {
            upgradeAttribution(db);
            addLyricsLanguage(db);
        }

        if (oldVersion < 30) {
            addVanityUrl(db);
        }

        if (oldVersion < 31) {
            addAbsId(db);
        }

        if (oldVersion < 32) {
            addContributionDrafts(db);
        }

        if (oldVersion < 33) {
            addRewardedSaveOffline(db);
        }

        // Skipped on dev builds, whose target version is 33 and whose fresh schema also lacks
        // track_verifier_user.
        if (oldVersion < 34 && !devBuild) {
            addVerifierUser(db);
        }
    }

    /**
     * Adds the two attribution columns, then sets track_ttl and track_ttl2 to 0 on every row; the
     * TTL2 reset relies on track_ttl2 from step 23.
     */
    private void upgradeAttribution(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new fields for attribution...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_lyrics_user TEXT;");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_subtitle_user TEXT;");

        AppLogger.info("ScheduleDatabase", "Resetting TTL...");
        db.execSQL("UPDATE tracks SET track_ttl=0");

        AppLogger.info("ScheduleDatabase", "Resetting TTL2...");
        db.execSQL("UPDATE tracks SET track_ttl2=0");

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_ATTRIBUTION_EDIT_TRANSLATIONS db version!");
    }

    private void addLyricsLanguage(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new field for lyrics_language...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_lyrics_language TEXT;");

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_NEW_FIELD_LYRICS_LANGUAGE db version!");
    }

    /**
     * translations is already in place by this point because createTables(db, true) ran earlier in
     * onUpgrade, so the IF NOT EXISTS create has no effect. The ALTER on tracks is the part that
     * changes the schema.
     */
    private void createTranslations(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating table for translations...");
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "translations("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mxm_track_id INTEGER REFERENCES tracks(track_mxm_id),"
                + "mxm_artist_id INTEGER REFERENCES artists(artist_mxm_id),"
                + "original_language TEXT NOT NULL,"
                + "language TEXT NOT NULL,"
                + "translation_raw TEXT)");

        AppLogger.info("ScheduleDatabase", "Creating new field for TRACK_TRANSLATIONS...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_translations TEXT;");

        AppLogger.info("ScheduleDatabase", "Upgrade completed for MXM_NEW_TABLE_AND_FIELDS_TRANSLATIONS db version!");
    }

    /**
     * Existing rows receive -1 for track_subtitle_length through the column default. Both TTLs are
     * then zeroed and every translations row is deleted.
     */
    private void addSubtitleLength(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new field for subtitle_length...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_subtitle_length INTEGER DEFAULT -1;");

        AppLogger.info("ScheduleDatabase", "Resetting TTL...");
        db.execSQL("UPDATE tracks SET track_ttl=0");

        AppLogger.info("ScheduleDatabase", "Resetting TTL2...");
        db.execSQL("UPDATE tracks SET track_ttl2=0");

        AppLogger.info("ScheduleDatabase", "Resetting translations");
        db.execSQL("DELETE FROM translations");

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_SUBTITLE_LENGTH db version!");
    }

    private void addLockedField(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new field for locked...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_locked INTEGER DEFAULT 0;");

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_NEW_FIELDS_LOCKED db version!");
    }

    /**
     * Rows already present get track_can_edit 1 and track_verified 0 from the defaults.
     */
    private void addCanEditAndVerified(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new fields for canEdit and verified...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_can_edit INTEGER DEFAULT 1;");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_verified INTEGER DEFAULT 0;");
    }

    /**
     * track_ttl2 and track_confidence are NOT NULL. SQLite accepts that in ADD COLUMN only with a
     * non-null default, so existing rows get 0 and -1.
     */
    private void addLocalAlbumTitleAndTtl2(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new field for LOCAL_ALBUM_TITLE...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_local_album_title TEXT;");

        AppLogger.info("ScheduleDatabase", "Creating new field for TTL2...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_ttl2 INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_confidence INTEGER NOT NULL DEFAULT -1;");

        AppLogger.info("ScheduleDatabase", "Resetting TTL...");
        db.execSQL("UPDATE tracks SET track_ttl=0");

        AppLogger.info("ScheduleDatabase", "Resetting TTL2...");
        db.execSQL("UPDATE tracks SET track_ttl2=0");

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_NEW_FIELDS_TTL_MATCHER db version!");
    }

    /**
     * Unlike the steps that zero track_ttl, this one sets it to the upgrade time in milliseconds.
     * The time is read once, so every row gets the same value.
     */
    private void addLastTracked(SQLiteDatabase db) {
        long time = System.currentTimeMillis();

        AppLogger.info("ScheduleDatabase", "Creating new fields for lastTracked...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_last_tracked INTEGER NOT NULL DEFAULT 0;");

        AppLogger.info("ScheduleDatabase", "Resetting TTL...");
        db.execSQL("UPDATE tracks SET track_ttl=" + time);
    }

    /**
     * track_played_counter and track_last_played are NOT NULL with default 0, so existing rows
     * read 0. track_ttl is then set to the single timestamp taken at entry.
     */
    private void addTrackingPixelAndPlayCounters(SQLiteDatabase db) {
        long time = System.currentTimeMillis();

        AppLogger.info("ScheduleDatabase", "Creating new fields for trackingPixelUrl..");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_lyrics_tracking_pixel_url TEXT;");

        AppLogger.info("ScheduleDatabase", "Creating new fields for trackPlayedCounter..");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_played_counter INTEGER NOT NULL DEFAULT 0;");

        AppLogger.info("ScheduleDatabase", "Creating new fields for trackLastPlayed..");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_last_played INTEGER NOT NULL DEFAULT 0;");

        AppLogger.info("ScheduleDatabase", "Resetting TTL...");
        db.execSQL("UPDATE tracks SET track_ttl=" + time);
    }

    /**
     * Touches two tables: tracks gets track_share_url and artists gets artist_ttl, and both TTL
     * columns are set to the same timestamp taken at entry. The artists part works on the table
     * rebuilt by step 14, which has no artist_ttl.
     */
    private void addShareUrlAndArtistTtl(SQLiteDatabase db) {
        long time = System.currentTimeMillis();

        AppLogger.info("ScheduleDatabase", "Creating new field for track_share_url...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_share_url TEXT;");

        AppLogger.info("ScheduleDatabase", "Resetting TTL...");
        db.execSQL("UPDATE tracks SET track_ttl=" + time);

        AppLogger.info("ScheduleDatabase", "Creating new field for artist_ttl...");
        db.execSQL("ALTER TABLE artists ADD COLUMN artist_ttl INTEGER NOT NULL DEFAULT 0;");

        AppLogger.info("ScheduleDatabase", "Resetting TTL...");
        db.execSQL("UPDATE artists SET artist_ttl=" + time);

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_NEW_FIELDS_SPOTIFY_ID db version!");
    }

    private void addSpotifyId(SQLiteDatabase db) {
        long time = System.currentTimeMillis();

        AppLogger.info("ScheduleDatabase", "Creating new field for Spotify Track ID...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_spotify_id TEXT;");

        AppLogger.info("ScheduleDatabase", "Resetting TTL...");
        db.execSQL("UPDATE tracks SET track_ttl=" + time);

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_NEW_FIELDS_SPOTIFY_ID db version!");
    }

    private void addExplicitAndEditUrl(SQLiteDatabase db) {
        long time = System.currentTimeMillis();

        AppLogger.info("ScheduleDatabase", "Creating new field for track_explicit...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_explicit INTEGER DEFAULT 0;");

        AppLogger.info("ScheduleDatabase", "Creating new field for track_edit_url...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_edit_url TEXT;");

        AppLogger.info("ScheduleDatabase", "Resetting TTL...");
        db.execSQL("UPDATE tracks SET track_ttl=" + time);

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_NEW_FIELDS_COMMUNITY db version!");
    }

    /**
     * Same definition as in createTables, so when createTables(db, true) has already made the
     * table earlier in this upgrade, this create does nothing.
     */
    private void createPurchasesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "purchases("
                + "_id TEXT PRIMARY KEY,"
                + "purchases_product_id TEXT,"
                + "purchases_time INTEGER,"
                + "purchase_json TEXT,"
                + "UNIQUE (_id) ON CONFLICT REPLACE)");
    }

    /**
     * Drops artists with all its rows and recreates it in its base form without artist_ttl, which
     * step 18 adds. Both statements swallow any exception, so a failure here does not stop the
     * later steps.
     */
    private void recreateArtistsTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS artists;");
        } catch (Exception ignored) {

        }

        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "artists "
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "artist_id INTEGER,"
                    + "artist_mxm_id INTEGER NOT NULL,"
                    + "artist_title TEXT NOT NULL,"
                    + "artist_json TEXT NOT NULL,"
                    + "UNIQUE (artist_mxm_id) ON CONFLICT REPLACE)");
        } catch (Exception ignored) {
        }
    }

    /**
     * Each statement has its own empty catch, so one failing ALTER does not prevent the other
     * columns or the TTL reset from being applied.
     */
    private void addSubtitleAndRestrictionFields(SQLiteDatabase db) {
        // track_has_subtitle
        try {
            db.execSQL("ALTER TABLE tracks ADD COLUMN track_has_subtitle INTEGER DEFAULT 0;");
        } catch (Exception ignored) {

        }

        // track_lyrics_is_restricted
        try {
            db.execSQL("ALTER TABLE tracks ADD COLUMN track_lyrics_is_restricted INTEGER DEFAULT 0;");
        } catch (Exception ignored) {

        }

        // track_lyrics_tracking_html
        try {
            db.execSQL("ALTER TABLE tracks ADD COLUMN track_lyrics_tracking_html TEXT;");
        } catch (Exception ignored) {

        }

        // Reset TTL to zero
        try {
            db.execSQL("UPDATE tracks SET track_ttl=0");
        } catch (Exception ignored) {

        }
    }

    /**
     * Only rows with track_starred=1 get a timestamp, the upgrade time in milliseconds. Every
     * other row keeps NULL, because the column has no default.
     */
    private void addStarredTimestamp(SQLiteDatabase db) {
        long now = System.currentTimeMillis();

        // track_starred_timestamp
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_starred_timestamp INTEGER;");
        // setup tracks starred when version update
        db.execSQL("UPDATE tracks SET track_starred_timestamp=" + now + " WHERE track_starred=1");
    }

    private void addFeedbackSent(SQLiteDatabase db) {
        // track_feedback_sent
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_feedback_sent INTEGER DEFAULT 0;");
    }

    private void addInstrumental(SQLiteDatabase db) {
        // track_instrumental
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_instrumental INTEGER DEFAULT 0;");
    }

    private void addVanityUrl(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new field for track_vanity_url...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_vanity_url TEXT;");

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_NEW_FIELDS_VANITY_URL db version!");
    }

    /**
     * Existing rows get -1 for track_abs_id from the NOT NULL default, and both TTLs are then
     * zeroed.
     */
    private void addAbsId(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new field for track_abs_id...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_abs_id INTEGER NOT NULL DEFAULT -1;");

        AppLogger.info("ScheduleDatabase", "Resetting TTL...");
        db.execSQL("UPDATE tracks SET track_ttl=0");

        AppLogger.info("ScheduleDatabase", "Resetting TTL2...");
        db.execSQL("UPDATE tracks SET track_ttl2=0");

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_NEW_FIELDS_ABS_TRACK db version!");
    }

    private void addContributionDrafts(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new fields for contribution drafts...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_draft_lyrics TEXT;");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_draft_subtitle TEXT;");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_draft_translation TEXT;");

        AppLogger.info("ScheduleDatabase", "Upgraded complete for MXM_NEW_FIELDS_CONTRIBUTION_DRAFTS db version!");
    }

    private void addRewardedSaveOffline(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new field for tracks_rewarded_save_offline...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN tracks_rewarded_save_offline INTEGER NOT NULL DEFAULT 0;");

        AppLogger.info("ScheduleDatabase", "Upgraded complete for TRACK_REWARDED_SAVE_OFFLINE db version!");
    }

    private void addVerifierUser(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new field for tracks_lyrics_verified_by...");
        db.execSQL("ALTER TABLE tracks ADD COLUMN track_verifier_user TEXT;");

        AppLogger.info("ScheduleDatabase", "Upgraded complete for TRACK_VERIFIER_USER db version!");
    }

    /**
     * Rebuilds tracks by copying it into tracks_2, dropping the old table and renaming the copy.
     * The elapsed milliseconds are logged at the end.
     */
    private void recreateTracksTable(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "alterTrackFragmentForFileIDSupport start");

        long now = System.currentTimeMillis();

        // Holds only the base track columns, the same ones createTables uses on upgrade; steps 10
        // onward add the rest.
        db.execSQL("CREATE TABLE IF NOT EXISTS tracks_2 (_id INTEGER PRIMARY KEY AUTOINCREMENT,track_id INTEGER,track_status INTEGER NOT NULL,artist_id INTEGER REFERENCES artists(_id),artist_mxm_id INTEGER REFERENCES artists(artist_mxm_id),track_mxm_id INTEGER NOT NULL,track_title TEXT NOT NULL,track_local_title TEXT,track_artist_title TEXT NOT NULL,track_local_artist_title TEXT,track_album_title TEXT,track_album_coverart TEXT,track_album_coverart_350_350 TEXT,track_album_coverart_500_500 TEXT,track_album_coverart_800_800 TEXT,track_duration INTEGER NOT NULL,track_starred INTEGER,track_lyric TEXT,track_lyric_mxm_id INTEGER,track_lyric_copyright TEXT,track_lyric_tracking TEXT,track_ttl INTEGER NOT NULL)");

        // Only the listed columns are copied. The three sized cover-art columns therefore start
        // NULL, and _id is reassigned by AUTOINCREMENT. track_mxm_id, which fingerprint_searches,
        // profile_activity and translations reference, is carried over unchanged.
        db.execSQL("INSERT INTO tracks_2 "
                + "(track_id, track_status, artist_id, artist_mxm_id, track_mxm_id, track_title, track_local_title,"
                + " track_artist_title, track_local_artist_title, track_album_title, track_album_coverart, track_duration,"
                + " track_starred, track_lyric, track_lyric_mxm_id, track_lyric_copyright, track_lyric_tracking, track_ttl) "
                + "SELECT"
                + " track_id, track_status, artist_id, artist_mxm_id, track_mxm_id, track_title, track_local_title,"
                + " track_artist_title, track_local_artist_title, track_album_title, track_album_coverart, track_duration,"
                + " track_starred, track_lyric, track_lyric_mxm_id, track_lyric_copyright, track_lyric_tracking, track_ttl "
                + "FROM tracks");

        // The drop must come before the rename, because tracks_2 cannot take the name tracks while
        // that table still exists.
        db.execSQL("DROP TABLE IF EXISTS tracks");
        db.execSQL("ALTER TABLE tracks_2 RENAME TO tracks");

        long now2 = System.currentTimeMillis();

        AppLogger.info("ScheduleDatabase", "alterTrackFragmentForFileIDSupport " + (now2 - now));
    }

    /**
     * ADD COLUMN fails when the column already exists, as it does when tracks was created in its
     * base form during this upgrade. Each statement has its own catch, so the remaining columns
     * are still attempted.
     */
    private void addAlbumCoverartSizes(SQLiteDatabase db) {
        // track_album_coverart_350_350
        try {
            db.execSQL("ALTER TABLE tracks ADD COLUMN track_album_coverart_350_350 TEXT;");
        } catch (Exception ignored) {

        }

        // track_album_coverart_500_500
        try {
            db.execSQL("ALTER TABLE tracks ADD COLUMN track_album_coverart_500_500 TEXT;");
        } catch (Exception ignored) {

        }

        // track_album_coverart_800_800
        try {
            db.execSQL("ALTER TABLE tracks ADD COLUMN track_album_coverart_800_800 TEXT;");
        } catch (Exception ignored) {

        }

        // finger_search_track_coverart_gn
        try {
            db.execSQL("ALTER TABLE fingerprint_searches ADD COLUMN finger_search_track_coverart_gn TEXT;");
        } catch (Exception ignored) {

        }
    }

    /**
     * This rebuilds fingerprint_searches and fills finger_search_track_gn_id from the track_gn_id
     * key of the JSON held in each row's cover-art value. A value that is not such JSON throws,
     * and only that row is skipped. Skipped rows are lost, because the old table is dropped
     * below in any case. Rows sharing a gn id collapse into the last one inserted, because of ON
     * CONFLICT REPLACE.
     */
    private void recreateFingerprintSearches(SQLiteDatabase db) {
        // Creiamo la nuova tabella con il nuovo nome per garantirci una inserzione
        // dei dati dal file json
        db.execSQL("CREATE TABLE fingerprint_searches_2 (_id INTEGER PRIMARY KEY AUTOINCREMENT,finger_search_track_gn_id TEXT,mxm_artist_id INTEGER REFERENCES artists(artist_mxm_id),mxm_track_id INTEGER REFERENCES tracks(track_mxm_id),finger_search_datetime INTEGER NOT NULL,finger_search_album TEXT NOT NULL,finger_search_artist TEXT NOT NULL,finger_search_track TEXT NOT NULL,finger_search_data TEXT,finger_search_pcmfilename TEXT,UNIQUE (finger_search_track_gn_id) ON CONFLICT REPLACE)");

        // The cursor is closed in finally whether or not iteration throws. A failure of the query
        // itself is logged and control still falls through to the drop and rename.
        Cursor fingerprintsCursor = null;
        try {
            fingerprintsCursor = db.rawQuery("SELECT * FROM fingerprint_searches", null);
            if (fingerprintsCursor != null && fingerprintsCursor.moveToFirst()) {
                while (!fingerprintsCursor.isAfterLast()) {
                    try {
                        MXMFingerprint finger = new MXMFingerprint();
                        finger.loadFromCursor(fingerprintsCursor);

                        String gnId = new JSONObject(finger.getCoverArtUrl()).getString("track_gn_id");

                        finger.setTrackGnId(gnId);

                        // insertOrThrow turns an insert failure into an exception, which the
                        // per-row catch logs before moving to the next row.
                        db.insertOrThrow("fingerprint_searches_2", null, finger.toContentValues());
                    } catch (Exception e) {
                        AppLogger.errorWithThrowable("alterFingerprintFragment", e.getMessage(), e);
                    }

                    // The advance sits outside the per-row try, so a failing row cannot stall the
                    // loop.
                    fingerprintsCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable("alterFingerprintFragment", e.getMessage(), e);
        } finally {
            if (fingerprintsCursor != null) {
                fingerprintsCursor.close();
            }
        }

        // Runs after the copy however many rows made it. The new table takes the old name without
        // finger_search_track_coverart_gn, which step 8 adds.
        db.execSQL("DROP TABLE IF EXISTS fingerprint_searches");
        db.execSQL("ALTER TABLE fingerprint_searches_2 RENAME TO fingerprint_searches");
    }

    private void createProfileActivityTable(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Creating new table for user profile activity..");
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "profile_activity("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "app_id TEXT NOT NULL,"
                + "key TEXT NOT NULL,"
                + "group_key TEXT NOT NULL,"
                + "track_id INTEGER REFERENCES tracks(track_mxm_id),"
                + "commontrack_id INTEGER NOT NULL,"
                + "lyrics_id INTEGER DEFAULT 0,"
                + "subtitle_id INTEGER DEFAULT 0,"
                + "artist_id INTEGER REFERENCES artists(artist_mxm_id),"
                + "image_id INTEGER DEFAULT 0,"
                + "video_id INTEGER DEFAULT 0,"
                + "type_id TEXT NOT NULL,"
                + "description TEXT,"
                + "last_updated TEXT NOT NULL,"
                + "create_timestamp TEXT NOT NULL,"
                + "updated_time TEXT NOT NULL,"
                + "created_date TEXT NOT NULL,"
                + "type_id_weight INTEGER DEFAULT 0,"
                + "is_expired INTEGER DEFAULT 0)");
        AppLogger.info("ScheduleDatabase", "Table for user profile activity successfully created!");
    }

    private void addFingerprintFeedbackKey(SQLiteDatabase db) {
        AppLogger.info("ScheduleDatabase", "Adding new field to fingerprints table..");
        db.execSQL("ALTER TABLE fingerprint_searches ADD COLUMN finger_search_feedback_key TEXT;");
    }

    /**
     * Copy failures are logged and skip only the failing row; they do not abort the upgrade. The legacy tables
     * are dropped afterwards either way, so uncopied rows are not kept. The closing log line runs
     * even after an error.
     */
    private void backupOldData(SQLiteDatabase db) {
        // Inserts go into the tracks table that dropOldTables has just recreated with the full
        // schema. The LEFT OUTER JOIN keeps songs that have no matching Lyrics row, with the
        // Lyrics-side columns empty.
        Cursor first_cJoin = null;
        try {
            long now = System.currentTimeMillis();
            first_cJoin = db
                    .rawQuery(
                            "SELECT * FROM Songs LEFT OUTER JOIN Lyrics ON Songs.lyricsId = Lyrics.lyricsId",
                            null);
            // moveToFirst returns false for an empty join; nothing is copied in that case, and the
            // closing log line is still written.
            if (first_cJoin != null && first_cJoin.moveToFirst()) {
                while (!first_cJoin.isAfterLast()) {
                    try {
                        db.insertOrThrow("tracks", null,
                                buildTrackValues(first_cJoin, now));
                    } catch (Exception e) {
                        AppLogger.errorWithThrowable("backupOldDatas", e.getMessage(), e);
                    }
                    first_cJoin.moveToNext();
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable("backupOldDatas", e.getMessage(), e);
        } finally {
            if (first_cJoin != null) {
                first_cJoin.close();
            }
        }

        AppLogger.info("backupOldDatas", "BACKUP TERMINATO CON SUCCESSO");
    }

    /**
     * Maps positions in the joined Songs and Lyrics row onto named tracks columns, so the indices
     * hold only for the legacy tables' column order. For example, index 1 becomes track_title,
     * index 5 track_mxm_id and index 13 track_lyric. Every copied track gets status 200 and
     * track_ttl 0.
     */
    private ContentValues buildTrackValues(Cursor cursor, long now) {
        ContentValues values = new ContentValues();
        values.put("track_status", 200);
        values.put("artist_mxm_id", cursor.getLong(6));
        values.put("track_artist_title", cursor.getString(2));
        values.put("track_mxm_id", cursor.getLong(5));
        values.put("track_title", cursor.getString(1));
        values.put("track_album_title", cursor.getString(3));
        values.put("track_album_coverart", cursor.getString(10));
        values.put("track_duration", cursor.getInt(4));
        values.put("track_starred", cursor.getInt(8));
        values.put("track_lyric_mxm_id", cursor.getLong(7));
        values.put("track_lyric", cursor.getString(13));
        values.put("track_lyric_copyright", cursor.getString(14));
        values.put("track_lyric_tracking", cursor.getString(15));
        values.put("track_ttl", 0);
        return values;
    }

    /**
     * Drops the five core tables and calls onCreate to rebuild every table with the full column
     * set, so that backupOldData, which runs next, inserts into a current tracks table. The legacy
     * Songs, Lyrics and Names tables are left for onUpgrade to drop after the copy.
     */
    private void dropOldTables(SQLiteDatabase db) {
        AppLogger.error("ScheduleDatabase", "Destroying old data during upgrade");
        db.execSQL("DROP TABLE IF EXISTS sync_datas");
        db.execSQL("DROP TABLE IF EXISTS cache_image_urls");
        db.execSQL("DROP TABLE IF EXISTS artists");
        db.execSQL("DROP TABLE IF EXISTS tracks");
        db.execSQL("DROP TABLE IF EXISTS fingerprint_searches");
        onCreate(db);
    }
}
