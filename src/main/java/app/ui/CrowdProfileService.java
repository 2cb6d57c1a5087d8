/*
 * Runs the user's crowd-profile requests on a background service and reports the results through
 * broadcasts that only this app's receivers get. onHandleIntent picks a branch by intent action.
 * The write actions (add or remove a favourite, add a music-id, delete feedback) call the API and
 * broadcast a result. The GET actions for music-id history, favourites and profile activity fetch
 * server lists and merge them into the local fingerprint, tracks and profile-activity tables
 * through the content resolver, guided by snapshot ids kept in SnapshotIdStore, and then notify
 * listeners through CrowdProfileHelper. The static load helpers read page 1 from those tables and
 * later pages from the API.
 */
package app.ui;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreFavouriteTrack;
import com.landalor.android.model.MXMCoreFeedback;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMFeedback;
import com.landalor.android.model.MXMFingerprint;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * IntentService hands each started intent to one worker thread, one after another in arrival
 * order, so two sync actions never run onHandleIntent at the same time. The class keeps no
 * per-instance state, and every branch starts from the intent alone.
 */
public class CrowdProfileService extends IntentService {

    private static final String TAG = "CrowdProfileService";
    /**
     * Callers set one of these as the intent action. MUSICID_ADD, FAVOURITE_ADD and
     * FAVOURITE_REMOVE also need a non-negative long "track_id" extra, or the request is dropped.
     */
    public static final String ACTION_MUSICID_ADD = "CrowdProfileService.ACTION_MUSICID_ADD";
    public static final String ACTION_MUSICID_GET = "CrowdProfileService.ACTION_MUSICID_GET";
    public static final String ACTION_MUSICID_DELETE = "CrowdProfileService.ACTION_MUSICID_DELETE";
    public static final String ACTION_PROFILE_ACTIVITY_GET = "CrowdProfileService.ACTION_PROFILE_ACTIVITY_GET";
    public static final String ACTION_PROFILE_ACTIVITY_DELETE = "CrowdProfileService.ACTION_PROFILE_ACTIVITY_DELETE";
    public static final String ACTION_PROFILE_BADGES_GET = "CrowdProfileService.ACTION_PROFILE_BADGES_GET";
    public static final String ACTION_PROFILE_SCORE_GET = "CrowdProfileService.ACTION_PROFILE_SCORE_GET";
    public static final String ACTION_PROFILE_ARTISTS_CHART_GET = "CrowdProfileService.ACTION_PROFILE_ARTISTS_CHART_GET";
    public static final String ACTION_PROFILE_CHART_USERS_GET = "CrowdProfileService.ACTION_PROFILE_CHART_USERS_GET";
    public static final String ACTION_FAVOURITE_ADD = "CrowdProfileService.ACTION_FAVOURITE_ADD";
    public static final String ACTION_FAVOURITE_REMOVE = "CrowdProfileService.ACTION_FAVOURITE_REMOVE";
    public static final String ACTION_FAVOURITE_GET = "CrowdProfileService.ACTION_FAVOURITE_GET";

    /**
     * Broadcast actions sent back to the caller. The add and remove results carry an
     * "intent_status" extra, and the delete results carry EXTRA_FEEDBACK_DELETE_RESULT and
     * EXTRA_FEEDBACK.
     */
    public static final String RESULT_MUSICID_ADD = "CrowdProfileService.RESULT_MUSICID_ADD";
    public static final String RESULT_MUSICID_DELETE = "CrowdProfileService.RESULT_MUSICID_DELETE";
    public static final String RESULT_PROFILE_ACTIVITY_DELETE = "CrowdProfileService.RESULT_PROFILE_ACTIVITY_DELETE";
    public static final String RESULT_FAVORITE_ADD = "CrowdProfileService.RESULT_FAVORITE_ADD";
    public static final String RESULT_FAVORITE_REMOVE = "CrowdProfileService.RESULT_FAVORITE_REMOVE";

    /**
     * EXTRA_FEEDBACK is both an input extra on the delete actions and an output extra on their
     * result broadcasts, which echo the same feedback object back.
     */
    public static final String EXTRA_FEEDBACK_DELETE_RESULT = "CrowdProfileService.EXTRA_FEEDBACK_DELETE_RESULT";
    public static final String EXTRA_FEEDBACK = "CrowdProfileService.EXTRA_FEEDBACK";

    public CrowdProfileService() {
        // The name given here becomes the name of the worker thread that runs onHandleIntent.
        super("CrowdProfileService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent or no action there is nothing to dispatch, so the call ends without any
        // broadcast or notification.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (action == null) {
            return;
        }

        // A default of -1 marks a missing id. Only the three track-changing actions check it, and
        // any negative value stops them.
        long trackId = intent.getLongExtra("track_id", -1);
        // This is true for MUSICID_ADD and MUSICID_GET. Only the first branch uses it, and GET
        // goes elsewhere, so postFavouriteTrack sees true only for MUSICID_ADD.
        boolean musicId = ACTION_MUSICID_ADD.equals(action) || ACTION_MUSICID_GET.equals(action);

        AppLogger.info(TAG, "Crowd Profile operation code: " + action);

        if (ACTION_MUSICID_ADD.equals(action) || ACTION_FAVOURITE_ADD.equals(action) ||
                ACTION_FAVOURITE_REMOVE.equals(action)) {

            if (trackId < 0) {
                return;
            }
            // The flags combine like this: MUSICID_ADD gives musicId=true and add=true,
            // FAVOURITE_ADD gives false and true, and FAVOURITE_REMOVE gives false and false.
            boolean add = ACTION_MUSICID_ADD.equals(action) || ACTION_FAVOURITE_ADD.equals(action);
            PlainResponse handler = MxmApplication.getApi().postFavouriteTrack(getApplicationContext(), trackId, musicId, add, new MXMTurkey(RequestPriority.FOREGROUND));
            // A null response sends no result broadcast, so a caller waiting on the RESULT action
            // hears nothing in this case.
            if(handler==null){
                return;
            }
            String bradcastAction;
            if (ACTION_MUSICID_ADD.equals(action)) {
                bradcastAction = RESULT_MUSICID_ADD;
            } else if (ACTION_FAVOURITE_ADD.equals(action)) {
                bradcastAction = RESULT_FAVORITE_ADD;
            } else { //ACTION_FAVOURITE_REMOVE
                bradcastAction = RESULT_FAVORITE_REMOVE;
            }
            final Intent resultsIntent = new Intent(bradcastAction);
            // The cast selects the Parcelable overload of putExtra at compile time. Receivers read
            // the status back as a Parcelable under "intent_status".
            resultsIntent.putExtra("intent_status", (Parcelable) handler.getStatusCode());
            sendResultsBroadcast(resultsIntent);

        } else if (ACTION_MUSICID_GET.equals(action)) {

            // The locally stored snapshot id may be null before the first successful sync. It is
            // passed to the server and compared below.
            String snapshotId = SnapshotIdStore.getMusicIdHistorySnapId(CrowdProfileService.this);

            AppLogger.debug(TAG, "Crowd MusicID History LOCAL snapshotID is "+snapshotId );
            AppLogger.debug(TAG, "Crowd MusicID History fetching..");

            // Only page 1 with 100 items is requested, so this sync covers at most the 100 entries
            // the server returns first.
            CoreFeedbackHandler handler = MxmApplication.getApi().getMusicIdFeedback(getApplicationContext(), 1, 100, snapshotId, new MXMTurkey(RequestPriority.REFRESH));
            if(handler==null){
                // Every early exit in this branch still notifies music-id history listeners, so
                // anything waiting for the update is told even when nothing was written.
                CrowdProfileHelper.notifyMusicIdHistoryUpdated(getApplicationContext());
                return;
            }
            if (handler.getStatusCode()==null || !handler.getStatusCode().isSuccess()) {
                AppLogger.warn(TAG, "Crowd MusicID History GET error: "+handler.getStatusCode()+" , sync interrupted!" );
                CrowdProfileHelper.notifyMusicIdHistoryUpdated(getApplicationContext());
                return;
            }

            String finalSnapshotId = handler.getSnapshotId();

            // An equal id means the server list has not changed since the last save. A null local
            // id never matches, so the first sync always writes.
            if (snapshotId!=null && snapshotId.equals(finalSnapshotId)) {
                AppLogger.debug(TAG, "Crowd MusicID History SNAPSHOT ID check says we are already synced! Finished!");
                CrowdProfileHelper.notifyMusicIdHistoryUpdated(getApplicationContext());
                return;
            }

            // The order is to compact, then save, then store the new snapshot id. If saving
            // throws, the id is not stored, and the next sync downloads the list again.
            try {
                ArrayList<MXMCoreFeedback> finalList = handler.getList();
                CrowdProfileService.compactFeedbackList(finalList);
                saveMusicIdHistory(finalList);
                AppLogger.info(TAG, "Saving last MUSICID HISTORY SNAPSHOT ID: "+finalSnapshotId );
                SnapshotIdStore.setMusicIdHistorySnapId(CrowdProfileService.this, finalSnapshotId);
            } catch (Exception e) {
                AppLogger.warnWithThrowable(TAG, "Problem while saving MusicID History on DB", e);
            }
            // Reached after a save attempt whether or not it threw, but not after the early
            // returns above.
            CrowdProfileHelper.markFetched(getApplicationContext(), "CrowdProfileHelper.CROWD_PROFILE_HELPER_SHARED_PREFS.CROWD_PROFILE_HELPER_ID_HISTORY_FETCHED");
        } else if (ACTION_FAVOURITE_GET.equals(action)) {
            //favorites
            ArrayList<MXMCoreFavouriteTrack> allList = new ArrayList<>();
            // Favourites from every page are collected in allList and written only once paging
            // finishes without an abort, so a partial download never reaches the database.
            String snapshotId = SnapshotIdStore.getFavoritesSnapId(CrowdProfileService.this);
            String finalSnapshotId = null;


            AppLogger.debug(TAG, "Crowd Favs LOCAL snapshotID is "+snapshotId );


            // Ten is only a starting bound so the loop can enter. Page 1 replaces it with the real
            // page count from the server's available total.
            int totalPages = 10;// will be corrected after the first cycle
            StatusCode statusCode = null;
            // Set when a page fails. When set, the merge and the snapshot-id update are skipped,
            // but markFetched still runs.
            boolean aborted = false;
            for (int i = 1; i <= totalPages; ++i) {

                AppLogger.debug(TAG, "Crowd Favs fetching page "+i+"/"+totalPages);

                FavouriteTrackHandler handler = MxmApplication.getApi().getFavouriteTracks(getApplicationContext(), i, 100, snapshotId, new MXMTurkey(RequestPriority.REFRESH));
                // A null handler ends paging and marks the sync as aborted, so nothing is merged
                // and the stored snapshot id is kept.
                if(handler==null){
                    aborted = true;
                    break;
                }
                if (handler.getStatusCode()==null || !handler.getStatusCode().isSuccess()) {
                    AppLogger.warn(TAG, "Crowd Favs GET error: "+handler.getStatusCode()+" , sync interrupted!" );
                    // Unlike the null-response case just above, an error status notifies cloud
                    // listeners before paging stops.
                    CrowdProfileHelper.notifyCloudGetUpdated(getApplicationContext());
                    aborted = true;
                    break;
                }

                // An empty page ends paging normally. If page 1 is empty, finalSnapshotId stays
                // null and saveFavourites gets an empty list, which unstars every compared local
                // favourite and stores a null snapshot id.
                if (handler.getList().size() == 0) {
                    AppLogger.debug(TAG, "Crowd Favs GET finished, no more favs!");
                    break;
                }

                // The snapshot check and the page count come only from the first page. Later pages
                // just add their items.
                if (i == 1) {

                    finalSnapshotId = handler.getSnapshotId();

                    AppLogger.debug(TAG, "Crowd Favs SERVER snapshotID is "+finalSnapshotId );

                    if (snapshotId!=null && snapshotId.equals(finalSnapshotId)) {
                        AppLogger.debug(TAG, "Crowd Favs SNAPSHOT ID check says we are already synced! Finished!");
                        CrowdProfileHelper.notifyCloudGetUpdated(getApplicationContext());
                        // This early return marks the favourites fetch itself, because it skips
                        // the markFetched call after the loop.
                        CrowdProfileHelper.markFetched(getApplicationContext(), "CrowdProfileHelper.CROWD_PROFILE_HELPER_SHARED_PREFS.CROWD_PROFILE_HELPER_FAVORITES_FETCHED");
                        return;
                    }

                    // This is the ceiling of available/100. For example, 250 gives 2 + 1 = 3
                    // pages, and 200 gives 2 + 0 = 2, so the loop stops after the last full or
                    // partial page.
                    totalPages = handler.getAvailable() / 100 + ((handler.getAvailable() % 100 == 0) ? 0 : 1);
                }

                if (statusCode == null) {
                    statusCode = handler.getStatusCode();
                }
                allList.addAll(handler.getList());
            }

            try {
                // Writing happens only after a full, successful pass, so an interrupted fetch
                // leaves both the tables and the stored snapshot id as they were.
                if (!aborted) {
                    AppLogger.debug(TAG, "Crowd Favs DB merging..");
                    saveFavourites(allList);
                    AppLogger.debug(TAG, "Crowd Favs DB merge done!");
                    AppLogger.info(TAG, "Saving last FAVS SNAPSHOT ID: "+finalSnapshotId );
                    SnapshotIdStore.setFavoritesSnapId(CrowdProfileService.this, finalSnapshotId);
                } else {
                    AppLogger.warn(TAG, "Last call's status was not successful, avoid writing to DB.");
                }
            } catch (Exception e) {
                AppLogger.warnWithThrowable(TAG, "Problem while saving favs on DB", e);
            }
            // This runs after a successful merge, after a skipped (aborted) merge, and after a
            // merge that threw.
            CrowdProfileHelper.markFetched(getApplicationContext(), "CrowdProfileHelper.CROWD_PROFILE_HELPER_SHARED_PREFS.CROWD_PROFILE_HELPER_FAVORITES_FETCHED");
        } else if (ACTION_PROFILE_ACTIVITY_GET.equals(action)) {
            // Profile activity uses no snapshot id and reads just page 1 with 100 items. It is
            // always rewritten in full by saveProfileActivity.
            CoreFeedbackHandler handler = MxmApplication.getApi().getFeedback(getApplicationContext(), 1, 100, new MXMTurkey(RequestPriority.REFRESH));
            if(handler==null){
                return;
            }
            if (handler.getStatusCode()==null || !handler.getStatusCode().isSuccess()) {
                AppLogger.warn(TAG, "Crowd Profile Activity GET error: "+handler.getStatusCode()+" , sync interrupted!" );
                CrowdProfileHelper.notifyProfileActivityUpdated(getApplicationContext());
                return;
            }
            try {
                // Listeners are notified only after the save returns. If saving throws, there is
                // no notification, but the fetch is still marked.
                saveProfileActivity(handler.getList());
                CrowdProfileHelper.notifyProfileActivityUpdated(CrowdProfileService.this);
            } catch (Exception e) {
                AppLogger.warnWithThrowable(TAG, "Problem while saving Profile Activity on DB", e);
            }
            CrowdProfileHelper.markFetched(getApplicationContext(), "CrowdProfileHelper.CROWD_PROFILE_HELPER_SHARED_PREFS.CROWD_PROFILE_HELPER_PROFILE_ACTIVITY_FETCHED");
        } else if (ACTION_PROFILE_SCORE_GET.equals(action)) {
            // On success the new crowd user is saved to preferences and attached to the current
            // user singleton. The score notification is sent only when that singleton exists.
            CrowdUserHandler handler = MxmApplication.getApi().getCrowdScore(getApplicationContext(), new MXMTurkey(RequestPriority.REFRESH));
            if (handler.getStatusCode().isSuccess()) {
                MXMCrowdUser newCrowdUser = handler.getData();
                newCrowdUser.saveToPreferences(getApplicationContext());
                MXMCoreUser currentUser = MXMCoreUser.getInstance(getApplicationContext());
                if (null != currentUser) {
                    currentUser.setCrowdUser(newCrowdUser);
                    CrowdProfileHelper.notifyProfileScoreUpdated(getApplicationContext());
                }
            }
        } else if (ACTION_PROFILE_ACTIVITY_DELETE.equals(action) || ACTION_MUSICID_DELETE.equals(action)) {
            // The two delete actions share this branch and differ only in the result action and,
            // for keyed feedback, in which local table is cleaned.
            String resultAction = ACTION_PROFILE_ACTIVITY_DELETE.equals(action) ? RESULT_PROFILE_ACTIVITY_DELETE : RESULT_MUSICID_DELETE;

            // A missing feedback parcel ends the request with no result broadcast.
            MXMCoreFeedback feedback = intent.getParcelableExtra(EXTRA_FEEDBACK);
            if (feedback == null) {
                return;
            }
            // Keyed feedback is deleted on the server first, and local rows are removed only if
            // that succeeds. Unkeyed feedback exists only locally: it is removed by track id and
            // counts as deleted only when exactly one row goes, so 0 or 2 rows report false.
            boolean deleted = false;
            if (feedback.getKey() != null) {
                PlainResponse rawHandler = MxmApplication.getApi().deleteFeedback(getApplicationContext(), feedback.getKey(), new MXMTurkey(RequestPriority.FOREGROUND));
                deleted = rawHandler.getStatusCode().isSuccess();
                if (deleted) {
                    if (ACTION_PROFILE_ACTIVITY_DELETE.equals(action)) {
                        deleteMusicIdFeedback(feedback);
                    } else {
                        deleteFeedback(feedback);
                    }
                }
            } else {
                //feedback.key == null deleting local fingerprint / feedback
                deleted = (deleteFeedback(feedback) == 1);
            }
            // The result carries the outcome and the same feedback object, so the receiver can
            // tell which item the answer is for.
            final Intent resultsIntent = new Intent(resultAction);

            resultsIntent.putExtra(EXTRA_FEEDBACK_DELETE_RESULT, deleted);
            resultsIntent.putExtra(EXTRA_FEEDBACK, (Parcelable) feedback);
            sendResultsBroadcast(resultsIntent);


        } else if (ACTION_PROFILE_BADGES_GET.equals(action)) {
            CrowdBadgeHandler handler = MxmApplication.getApi().getBadges(getApplicationContext(), new MXMTurkey(RequestPriority.REFRESH));

            // When the status is not a success, resultIntent stays null and sendResultsBroadcast
            // ignores it, so a failed badge fetch broadcasts nothing.
            Intent resultIntent = null;

            if (handler.getStatusCode().isSuccess()) {
                resultIntent = new Intent("CrowdProfileHelper.ACTION_PROFILE_BADGES_GET_UPDATED");
                resultIntent.putParcelableArrayListExtra("result", handler.getList());
            }

            sendResultsBroadcast(resultIntent);
        } else if (ACTION_PROFILE_ARTISTS_CHART_GET.equals(action)) {
            // The page defaults to 1. The "uaid" string extra is passed as-is as the chart owner's
            // identifier, and the page size comes from the API's default.
            int page = intent.getIntExtra("page", 1);
            String tractId = intent.getStringExtra("uaid");
            ArtistResponse handler = MxmApplication.getApi().getArtistsChart(getApplicationContext(), tractId, page, MxmApplication.getApi().getDefaultPageSize(getApplicationContext()), new MXMTurkey(RequestPriority.REFRESH));

            Intent resultIntent = null;
            if (handler.getStatusCode().isSuccess()) {
                resultIntent = new Intent("CrowdProfileHelper.ACTION_PROFILE_ARTISTS_CHART_GET_UPDATED");
                resultIntent.putParcelableArrayListExtra("result", handler.getList());
                // The "ready" flag is copied from the response alongside the artist list.
                resultIntent.putExtra("ready", handler.isReady());
            }

            sendResultsBroadcast(resultIntent);
        } else if (ACTION_PROFILE_CHART_USERS_GET.equals(action)) {
            int page = intent.getIntExtra("page", 1);
            // The page defaults to 1 and the chart id defaults to 0 when the "artist_id" extra is
            // missing.
            int chartId = intent.getIntExtra("artist_id", 0);

            CrowdUserHandler handler = MxmApplication.getApi().getChartUsers(getApplicationContext(), chartId, page, MxmApplication.getApi().getDefaultPageSize(getApplicationContext()), new MXMTurkey(RequestPriority.REFRESH));

            Intent resultIntent = null;
            if (handler.getStatusCode().isSuccess()) {
                resultIntent = new Intent("CrowdProfileHelper.ACTION_PROFILE_CHART_USERS_GET_UPDATED");
                resultIntent.putParcelableArrayListExtra("result", handler.getList());

            }

            sendResultsBroadcast(resultIntent);
        }
    }

    /**
     * Merges server music-id history into the local fingerprint table. Feedback whose track id
     * already has a fingerprint row is dropped from newFeedback. Each remaining item is saved as a
     * fingerprint and upserted into the tracks table, and listeners are notified once at the end.
     */
    private void saveMusicIdHistory(ArrayList<MXMCoreFeedback> list) {
        // Column index 2 is read below as the track id, so this code depends on the column order
        // of the fingerprint projection.
        Cursor cursor = getContentResolver().query(MusixmatchContract.FingerprintSearchesTable.contentUri, MXMFingerprint.FingerprintColumns.PROJECTION, null, null, null);
        long mxmId;
        ArrayList<Long> toDelete = new ArrayList<Long>();

        ArrayList<MXMCoreFeedback> newFeedback = new ArrayList<MXMCoreFeedback>();
        // A copy is made so removals while matching do not change the caller's list. The original
        // list is still used for the membership test.
        newFeedback.addAll(list);

        if(cursor!=null && cursor.getCount()>0){
            while (cursor.moveToNext()) {
                mxmId = cursor.getLong(2);

                boolean found = false;
                for(MXMCoreFeedback feedback: list){
                    if (mxmId == feedback.getTrack().getTrackId()){
                        found = true;
                        break;
                    }
                }

                // When several cursor rows share a track id, the first removes the matching
                // feedback, and later ones find nothing in newFeedback, so foundFeedback stays
                // null.
                if(found){
                    MXMCoreFeedback foundFeedback = null;

                    for(MXMCoreFeedback feedback: newFeedback){
                        if(feedback.getTrack().getTrackId() == mxmId){
                            foundFeedback = feedback;
                            break;
                        }
                    }
                    if(foundFeedback!=null){
                        newFeedback.remove(foundFeedback);
                    }
                }else{
                    toDelete.add(mxmId);
                }
            }
        } // nothing to delete as cursor is empty
        if (cursor != null) {
            cursor.close();
        }

        //save list
        MXMCoreTrack cTrack;
        ContentValues contentValues;

        for (MXMCoreFeedback feedback : newFeedback) {
            // The stored track row, if any, is merged into the server track with copyFrom before
            // writing, so fields known only locally carry over into the new values.
            cTrack = TrackCursorMapper.loadTrack(this, feedback.getTrack().getTrackId());

            if (cTrack != null) {
                feedback.getTrack().copyFrom(cTrack, false);
            }
            // The fingerprint row is written before the track row, and for every new item even
            // when trackToContentValues later returns null.
            MusicHelper.saveFeedbackFingerprint(this, feedback);
            // As for a song identified on this device, its local names are the identified names;
            // the identified list shows those.
            if (feedback.getTrack().getTrackLocalName() == null) {
                feedback.getTrack().setTrackLocalName(feedback.getTrack().getTrackName());
                feedback.getTrack().setArtistLocalName(feedback.getTrack().getArtistName());
            }
            // This is an upsert. It updates the row addressed by the track id and inserts only
            // when no row was updated. A failure on one track is logged and the loop moves on.
            contentValues = trackToContentValues(feedback.getTrack());
            if (contentValues != null) {
                try {
                    int updatedRows = getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(feedback.getTrack().getTrackId())), contentValues, null, null);

                    if (updatedRows <= 0) {
                        getContentResolver().insert(MusixmatchContract.TracksTable.contentUri, contentValues);
                    }
                } catch (Exception e) {
                    AppLogger.warnWithThrowable(TAG, "Problem with musicID db history handler!", e);
                }
            }

        }

        // This notifies once after all items are handled, including when newFeedback was empty.
        CrowdProfileHelper.notifyMusicIdHistoryUpdated(CrowdProfileService.this);
    }

    /**
     * Reconciles local favourites with the full server list. Starred tracks missing from the
     * server list are unstarred. Server favourites not yet starred locally are starred with the
     * server's update time and upserted. Tracks present on both sides are left untouched.
     */
    private void saveFavourites(ArrayList<MXMCoreFavouriteTrack> list) {
        // The sort string also carries a LIMIT, so only the 1000 most recently starred local
        // tracks are compared. Older starred rows are neither matched nor unstarred.
        Cursor cursor = this.getContentResolver().query(MusixmatchContract.TracksTable.starredUri, ModelTrack.TrackColumns.projection, null, null, "track_starred_timestamp DESC LIMIT " + 1000);
        long mxmId;
        ArrayList<Long> toDelete = new ArrayList<Long>();

        ArrayList<MXMCoreFavouriteTrack> newFavs = new ArrayList<MXMCoreFavouriteTrack>();
        newFavs.addAll(list);

        if(cursor!=null && cursor.getCount()>0){
            while (cursor.moveToNext()) {
                mxmId = cursor.getLong(2);

                boolean found = false;
                for(MXMCoreFavouriteTrack fav: list){
                    if (mxmId == fav.getTrack().getTrackId()){
                        found = true;
                        break;
                    }
                }

                // A track found in the server list is removed from newFavs at most once. Duplicate
                // local rows with the same id find nothing the second time.
                if(found){
                    MXMCoreFavouriteTrack foundFav = null;

                    for(MXMCoreFavouriteTrack fav: newFavs){
                        if(fav.getTrack().getTrackId() == mxmId){
                            foundFav = fav;
                            break;
                        }
                    }
                    if(foundFav!=null){
                        newFavs.remove(foundFav);
                    }
                }else{
                    toDelete.add(mxmId);
                }
            }
        } // nothing to delete as cursor is empty
        if (cursor != null) {
            cursor.close();
        }

        //unstar tracks that are no longer starred remotely
        ContentValues contentValues = new ContentValues();

        // The same unstar values, a flag of 0 and a timestamp of 0, are reused for every id in
        // toDelete.
        contentValues.put("track_starred", 0);
        contentValues.put("track_starred_timestamp", 0L);

        // Each unstar is a separate update, so one failure is logged and the rest still run.
        for (long id: toDelete){
            try {
                getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(id)), contentValues,
                        null, null);
            } catch (Exception e) {
                AppLogger.warnWithThrowable(TAG, "Problem with cloud favs!", e);
            }
        }

        //save list
        MXMCoreTrack cTrack;

        for (MXMCoreFavouriteTrack fav : newFavs) {
            cTrack = TrackCursorMapper.loadTrack(this, fav.getTrack().getTrackId());

            if (cTrack != null)
                fav.getTrack().copyFrom(cTrack, false);

            // Starring with the server's update time makes the favourite sort by when it was
            // starred remotely. trackToContentValues writes that timestamp only when starred is 1
            // and the time is positive.
            fav.getTrack().setStarred(true, fav.getUpdatedTimeMillis());
            contentValues = trackToContentValues(fav.getTrack());
            // A null from trackToContentValues skips the write for this favourite. Without braces,
            // the if governs only the try block that follows.
            if (contentValues != null)
                try {

                    int updatedRows = getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(fav.getTrack().getTrackId())), contentValues,
                            null, null);

                    if (updatedRows <= 0) {
                        getContentResolver().insert(MusixmatchContract.TracksTable.contentUri, contentValues);
                    }
                } catch (Exception e) {
                    AppLogger.warnWithThrowable(TAG, "Problem with cloud favs!", e);
                }

        }

        // Cloud listeners are notified once, after both the unstar pass and the star pass finish.
        CrowdProfileHelper.notifyCloudGetUpdated(CrowdProfileService.this);
    }


    /**
     * Replaces the whole profile-activity table with the given list. All rows are deleted first,
     * then each item is inserted, so a throw midway leaves only the rows inserted so far. The
     * caller catches that exception.
     */
    private void saveProfileActivity(ArrayList<MXMCoreFeedback> l) {
        getContentResolver().delete(MusixmatchContract.ProfileActivityTable.contentUri, null, null);
        MXMCoreTrack cTrack;
        ContentValues contentValues;
        for (MXMCoreFeedback feedback : l) {
            contentValues = CrowdProfileService.feedbackToContentValues(feedback);
            // Each activity row is inserted before its track is refreshed. An exception here is
            // not caught locally and ends the whole save.
            getContentResolver().insert(MusixmatchContract.ProfileActivityTable.contentUri, contentValues);

            // The track row is refreshed with the same merge-then-upsert steps as the music-id and
            // favourites saves.
            cTrack = TrackCursorMapper.loadTrack(this, feedback.getTrack().getTrackId());
            if (cTrack != null) {
                feedback.getTrack().copyFrom(cTrack, false);
            }

            contentValues = trackToContentValues(feedback.getTrack());
            if (contentValues != null) {
                try {
                    int updatedRows = getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(feedback.getTrack().getTrackId())), contentValues, null, null);
                    if (updatedRows <= 0) {
                        getContentResolver().insert(MusixmatchContract.TracksTable.contentUri, contentValues);
                    }
                } catch (Exception e) {
                    AppLogger.warnWithThrowable(TAG, "Problem with cloud profile!", e);
                }
            }
        }
    }



    /**
     * A null intent is a no-op, which the GET branches rely on to send nothing on failure.
     */
    private void sendResultsBroadcast(Intent resultsIntent) {

        if (resultsIntent != null) {
            AppLogger.info(TAG, "sendResultsBroadcast");

            // Setting the package limits delivery to this app's own receivers.
            resultsIntent.setPackage(getPackageName());
            sendBroadcast(resultsIntent);
        }
    }

    /**
     * Keeps, for each track id, only the feedback with the latest update time, changing the
     * caller's list in place. For example, updates at 10, 20 and 30 on one track mark 10 and 20,
     * so only 30 stays. Items with equal times never mark each other, so ties are all kept. A null
     * list or track is caught and logged, and the list may then be left unchanged.
     */
    public static void compactFeedbackList(ArrayList<MXMCoreFeedback> feedbacks){

        try{
            int origSize = feedbacks.size();
            ArrayList<MXMCoreFeedback> toDelete = new ArrayList<>();

            // for the same track keep only the most recently updated feedback
            for (MXMCoreFeedback cFeed: feedbacks){
                // Each pair is checked in both orders, which takes quadratic time. The equals test
                // skips comparing an item with itself, or with any item equals treats as the same.
                for (MXMCoreFeedback cFeed2: feedbacks){
                    if(!cFeed.equals(cFeed2) && cFeed.getTrack().getTrackId()==cFeed2.getTrack().getTrackId() && cFeed.getLastUpdatedMillis()>cFeed2.getLastUpdatedMillis()){
                        if(!toDelete.contains(cFeed2)){
                            toDelete.add(cFeed2);
                        }
                    }
                }
            }
            feedbacks.removeAll(toDelete);

            int newSize = feedbacks.size();


        }catch(Exception e){
            AppLogger.warn(TAG, "Error compacting cloud fingerprints");
        }
    }

    /**
     * Builds tracks-table values from a track. Optional columns are written only when set, so an
     * update leaves existing values in place rather than blanking them. If any getter throws, it
     * logs and returns null, and the callers then skip that write.
     */
    private static ContentValues trackToContentValues(MXMCoreTrack cTrack) {
        try {
            ContentValues values = new ContentValues();

            long now = System.currentTimeMillis();
            int duration = cTrack.getTrackLength();

            long localTrackId = cTrack.getLocalTrackId();
            long localArtistId = cTrack.getLocalArtistId();

            // The local track and artist ids are added only when valid or positive, so the row key
            // is not overwritten with an invalid id.
            if (LongValues.isValid(localTrackId)) {
                values.put("track_id", localTrackId);
            }
            if (localArtistId > 0) {
                values.put("artist_id", localArtistId);
            }

            values.put("track_status", cTrack.getStatusCode().getCode());
            values.put("artist_mxm_id", cTrack.getArtistId());
            // A blank artist name or title is stored as an empty string. The album title, by
            // contrast, is written as-is even when null.
            values.put("track_artist_title", (StringHelper.isBlank(cTrack.getArtistName()) ? "" : cTrack.getArtistName()));
            values.put("track_mxm_id", cTrack.getTrackId());
            values.put("track_title", StringHelper.isBlank(cTrack.getTrackName()) ? "" : cTrack.getTrackName());
            values.put("track_album_title", cTrack.getAlbumName());

            if (cTrack.getTrackLocalName() != null) {
                values.put("track_local_title", cTrack.getTrackLocalName());
            }
            if (cTrack.getArtistLocalName() != null) {
                values.put("track_local_artist_title", cTrack.getArtistLocalName());

            }
            if (cTrack.getAlbumLocalName() != null) {
                values.put("track_local_album_title", cTrack.getAlbumLocalName());

            }
            // Cover art URLs are written only when non-blank, so a response without art keeps the
            // art already stored.
            if (!StringHelper.isBlank(cTrack.getCoverArt100())) {
                values.put("track_album_coverart", cTrack.getCoverArt100());
            }

            if (!StringHelper.isBlank(cTrack.getCoverArt350())) {
                values.put("track_album_coverart_350_350", cTrack.getCoverArt350());
            }

            if (!StringHelper.isBlank(cTrack.getCoverArt500())) {
                values.put("track_album_coverart_500_500", cTrack.getCoverArt500());
            }

            if (!StringHelper.isBlank(cTrack.getCoverArt800())) {
                values.put("track_album_coverart_800_800", cTrack.getCoverArt800());
            }

            values.put("track_duration", duration);
            // A starred value of -1 leaves the starred column untouched on update, so history and
            // activity saves do not change a track's favourite state.
            if (cTrack.getStarred() != -1) {

                values.put("track_starred", cTrack.getStarred());
            }
            if (cTrack.getStarredTimestamp() > 0 && cTrack.getStarred() == 1) {

                values.put("track_starred_timestamp", cTrack.getStarredTimestamp());
            }
            values.put("track_lyric_mxm_id", cTrack.getLyricsId());
            // Both ttl columns are stamped with the same current time on every write.
            values.put("track_ttl", now);
            values.put("track_ttl2", now);
            values.put("track_feedback_sent", cTrack.isFeedbackSent() ? 1 : 0);
            values.put("track_instrumental", cTrack.getInstrumental());
            values.put("track_has_subtitle", cTrack.getSubtitlesFlag());

            values.put("track_spotify_id", cTrack.getSpotifyId());

            return values;
        } catch (Exception e) {
            AppLogger.warn(TAG, "Error creating contentValues for track " + cTrack.getTrackId() + "(" + cTrack.getTrackName() + ")");
        }
        return null;

    }

    /**
     * Builds profile-activity values from a feedback item, storing its type as the enum constant's
     * name. If any getter throws, such as one on a null track or type, it logs and returns null.
     */
    private static ContentValues feedbackToContentValues(MXMCoreFeedback feedback) {
        try {
            ContentValues values = new ContentValues();
            values.put("app_id", feedback.getAppId());
            values.put("key", feedback.getKey());
            values.put("group_key", feedback.getGroupKey());
            values.put("track_id", feedback.getTrack().getTrackId());
            values.put("commontrack_id", feedback.getCommontrackId());
            values.put("lyrics_id", feedback.getLyricsId());
            values.put("subtitle_id", feedback.getSubtitleId());
            values.put("artist_id", feedback.getArtistId());
            values.put("image_id", feedback.getImageId());
            values.put("video_id", feedback.getVideoId());
            values.put("type_id", feedback.getFeedbackType().name());
            values.put("description", feedback.getDescription());
            values.put("last_updated", feedback.getLastUpdated());
            values.put("create_timestamp", feedback.getCreateTimestamp());
            values.put("updated_time", feedback.getUpdatedTime());
            values.put("created_date", feedback.getCreatedDate());
            values.put("type_id_weight", feedback.isTypeIdWeight());
            values.put("is_expired", feedback.getExpired());

            return values;
        } catch (Exception e) {
            AppLogger.warn(TAG, "Error creating contentValues for feedback with track" + feedback.getTrack().getTrackId() + "(" + feedback.getTrack().getTrackName() + ")");
        }
        return null;
    }

    /**
     * Deletes profile-activity rows with the feedback's key and returns how many went. The delete
     * branch uses it for ACTION_PROFILE_ACTIVITY_DELETE.
     */
    private int deleteMusicIdFeedback(MXMCoreFeedback feedback) {
        String where = "key=?";
        String[] args = new String[]{feedback.getKey()};
        return getContentResolver().delete(MusixmatchContract.ProfileActivityTable.contentUri, where, args);
    }

    /**
     * Deletes fingerprint rows by feedback key, or by track id when the key is null. The track-id
     * form removes every fingerprint of that track, and the row count it returns decides the
     * unkeyed delete result.
     */
    private int deleteFeedback(MXMCoreFeedback feedback) {
        if (feedback.getKey() != null) {
            String where = "finger_search_feedback_key=?";
            String[] args = new String[]{feedback.getKey()};
            return getContentResolver().delete(MusixmatchContract.FingerprintSearchesTable.contentUri, where, args);
        } else {
            String where = "mxm_track_id=?";
            String[] args = new String[]{String.valueOf(feedback.getTrack().getTrackId())};
            return getContentResolver().delete(MusixmatchContract.FingerprintSearchesTable.contentUri, where, args);


        }
    }

    /**
     * Returns music-id history pages for display. Page 1 comes from the local fingerprint table,
     * newest first, and pages from 2 on come from the API. A page below 1 returns null.
     */
    public static CoreFeedbackHandler loadMusicIdHistory(Context context, int page) {

        CoreFeedbackHandler coreFeedbackHandler = new CoreFeedbackHandler();
        // The status is set before any query, so an empty local table still yields a success
        // handler, with the list left as the handler's own default.
        coreFeedbackHandler.setStatusCode(HttpURLConnection.HTTP_OK);

        ArrayList<MXMCoreFeedback> feedback = new ArrayList<MXMCoreFeedback>();
        if (page < 1)
        {
            return null;
        }
        else if (page == 1)
        {
            Cursor cursor = context.getContentResolver().query(MusixmatchContract.FingerprintSearchesTable.contentUri, MXMFingerprint.FingerprintColumns.PROJECTION, null, null, "finger_search_datetime DESC");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MXMCoreTrack track = new MXMCoreTrack();
                    try {
                        TrackCursorMapper.fillTrackFromCursor(track, cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (track != null) {
                        MXMCoreFeedback feedbackItem = new MXMCoreFeedback();
                        // Columns 46 and 38 are read as the feedback key and the create timestamp,
                        // so this depends on the column order of the fingerprint projection.
                        feedbackItem.setKey(cursor.getString(46));
                        feedbackItem.setFeedbackType(MXMCoreFeedback.FeedbackType.LYRICS_MUSIC_ID);
                        feedbackItem.setCreateTimestamp(cursor.getLong(38));
                        feedbackItem.setTrack(track);
                        feedback.add(feedbackItem);
                    }
                }
                coreFeedbackHandler.setList(feedback);
                coreFeedbackHandler.setStatusCode(HttpURLConnection.HTTP_OK);
                coreFeedbackHandler.setAvailable(-1);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        else
        {
            // Server pages are requested with no snapshot id and compacted one page at a time, so
            // duplicates across pages are not merged. The API may return null, which is passed
            // back to the caller.
            coreFeedbackHandler = MxmApplication.getApi().getMusicIdFeedback(context, page, 100, null, new MXMTurkey(RequestPriority.REFRESH));
            if (coreFeedbackHandler != null) {
                CrowdProfileService.compactFeedbackList(coreFeedbackHandler.getList());
            }
        }
        return coreFeedbackHandler;
    }

    /**
     * Returns profile-activity pages. Page 1 comes from the local table ordered by last_updated,
     * with each entry's track read by its own tracks-table query. Pages from 2 on come from the
     * API without compaction, and a page below 1 returns null.
     */
    public static CoreFeedbackHandler loadProfileActivity(Context context, int page) {

        CoreFeedbackHandler coreFeedbackHandler = new CoreFeedbackHandler();
        coreFeedbackHandler.setStatusCode(HttpURLConnection.HTTP_OK);

        ArrayList<MXMCoreFeedback> feedback = new ArrayList<>();
        if (page < 1)
        {
            return null;
        }
        else if (page == 1)
        {
            Cursor cursor = context.getContentResolver().query(MusixmatchContract.ProfileActivityTable.contentUri, MXMFeedback.projection, null, null, "last_updated DESC");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MXMFeedback feedbackItem = new MXMFeedback(cursor);

                    long mxmId = feedbackItem.getTrackId();
                    Uri trackUri = MusixmatchContract.TracksTable.buildTrackUri(String.valueOf(-1), String.valueOf(mxmId));
                    Cursor cursor2 = context.getContentResolver().query(trackUri, ModelTrack.TrackColumns.projection, null, null, null);

                    MXMCoreTrack track = new MXMCoreTrack();
                    if (cursor2 != null) {
                        // When no track row exists, filling from the cursor throws, the exception
                        // is printed, and the entry keeps an empty track.
                        cursor2.moveToFirst();
                        try {
                            TrackCursorMapper.fillTrackFromCursor(track, cursor2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cursor2.close();
                    }

                    if (track != null) {
                        feedbackItem.setTrack(track);
                        feedback.add(feedbackItem);
                    }
                }
                coreFeedbackHandler.setList(feedback);
                coreFeedbackHandler.setStatusCode(HttpURLConnection.HTTP_OK);
                coreFeedbackHandler.setAvailable(-1);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        else
        {
            coreFeedbackHandler = MxmApplication.getApi().getFeedback(context, page, 100, new MXMTurkey(RequestPriority.REFRESH));
        }
        return coreFeedbackHandler;
    }

    public static FavouriteTrackHandler loadFavourites(Context context) {
        return loadFavouritesLimit(context, null);
    }

    /**
     * Reads starred tracks from the local tracks table, newest star first, up to limit rows, or
     * all of them when limit is null. It always returns a success handler, and the list is empty
     * when the query fails or finds nothing.
     */
    public static FavouriteTrackHandler loadFavouritesLimit(Context context, Integer limit) {

        ArrayList<MXMCoreFavouriteTrack> favs = new ArrayList<MXMCoreFavouriteTrack>();
        Cursor cursor = null;
        String sortOrder = "track_starred_timestamp DESC";
        try {
            // The limit rides on the sort string. For example, limit 20 gives
            // "track_starred_timestamp DESC limit 20".
            String limitstring = limit != null ? "track_starred_timestamp DESC limit " + limit : sortOrder;

            cursor = context.getContentResolver().query(MusixmatchContract.TracksTable.starredUri, ModelTrack.TrackColumns.projection, null, null, limitstring);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    MXMCoreTrack track = new MXMCoreTrack();

                    try {
                        TrackCursorMapper.fillTrackFromCursor(track, cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (track != null) {
                        MXMCoreFavouriteTrack favourite = new MXMCoreFavouriteTrack();
                        favourite.setTrack(track);
                        // Duplicates are skipped only as far as MXMCoreFavouriteTrack's equals
                        // treats two entries as the same. contains scans the list, so this step
                        // grows quadratically with the row count.
                        if(!favs.contains(favourite))
                            favs.add(favourite);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        FavouriteTrackHandler handler = new FavouriteTrackHandler();
        handler.setStatusCode(HttpURLConnection.HTTP_OK);
        handler.setList(favs);
        return handler;
    }
}
