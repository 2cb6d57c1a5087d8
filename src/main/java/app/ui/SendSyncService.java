/*
 * Saves user-synced lyrics for a track and shares them. It merges stored sync ids from a user
 * blob, writes the lyrics into the local tracks table, posts the updated blob, then submits either
 * new lyrics or subtitle feedback. Each handled outcome ends in one ACTION_RESULT broadcast
 * through sendResultBroadcast, carrying a status code in EXTRA_STATUS. 706 marks missing metadata,
 * a null JSON body or a caught exception. mTsStart is set per intent and holds that broadcast
 * until at least two seconds have passed.
 */
package app.ui;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.model.MXMCrowdPostFeedback;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.sync.MXMCoreSyncMetadata;

import java.util.HashMap;

import org.json.JSONObject;

public class SendSyncService extends IntentService {

    /**
     * Action and extra names use MxmApplication.getPackagePrefix(), which is read once when the
     * class loads.
     */
    public static final String ACTION_SEND_SYNC = MxmApplication.getPackagePrefix() + ".SendSyncService.ACTION_SEND_SYNC";
    public static final String ACTION_RESULT = MxmApplication.getPackagePrefix() + ".SendSyncService.ACTION_RESULT";

    public static final String EXTRA_STATUS = MxmApplication.getPackagePrefix() + ".SendSyncService.EXTRA_STATUS";
    public static final String EXTRA_FEEDBACK = MxmApplication.getPackagePrefix() + ".SendSyncService.EXTRA_FEEDBACK";
    public static final String EXTRA_OLD_USER = MxmApplication.getPackagePrefix() + ".SendSyncService.EXTRA_OLD_USER";
    public static final String EXTRA_TIME_SPENT = MxmApplication.getPackagePrefix() + ".SendSyncService.EXTRA_TIME_SPENT";
    public static final String EXTRA_HINT_MESSAGE = MxmApplication.getPackagePrefix() + ".SendSyncService.EXTRA_HINT_MESSAGE";


    /**
     * The start time of the intent being handled. IntentService handles intents one at a time, so
     * requests do not overlap on this field.
     */
    long mTsStart = 0;

    public SendSyncService() {
        super("SendSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mTsStart = System.currentTimeMillis();
        Intent outIntent = new Intent(ACTION_RESULT);
        MXMCoreSyncMetadata metaData = intent.getParcelableExtra("MXMSyncMetadata.PARAM_NAME_OBJECT");
        // Missing metadata reports 706, the same code used for the caught exceptions below.
        if (metaData == null) {
            sendResultBroadcast(outIntent, 706);
            return;
        }

        // The hash of original title, artist and duration keys the "lyrics_synched" blob and is
        // also added as a sync id itself.
        String syncHash = MusicHelper.getSyncHash(metaData.getOriginalTitle(), metaData.getOriginalArtist(), metaData.getDuration());
        JSONObject json;
        try {
            //retrieving sync ids
            MessageResponse messageResponse = MxmApplication.getApiClient().getUserBlob(getApplicationContext(), "lyrics_synched", syncHash, new MXMTurkey(RequestPriority.FOREGROUND));
            // A failed or null blob read is not fatal: the hash is still added and processing
            // continues. Only an exception aborts with 706.
            if (messageResponse != null && messageResponse.getStatusCode().isSuccess()) {
                MXMCoreSyncMetadata coreSyncMetadata = new MXMCoreSyncMetadata(messageResponse.getJson());
                metaData.addSyncIds(coreSyncMetadata.getSyncIds());
            }
            metaData.addSyncId(syncHash);
            json = metaData.toJson();
        } catch (Exception e) {
            sendResultBroadcast(outIntent, 706);
            return;
        }

        // saving track to local storage
        ContentValues values = new ContentValues();
        // The local row is updated before the blob is posted, so it keeps the new lyrics even if
        // the post fails. Both TTL columns get the current time.
        values.put("track_lyric", metaData.getLyrics().getBody());
        values.put("track_lyric_copyright", metaData.getLyrics().getCopyright());
        values.put("track_ttl", System.currentTimeMillis());
        values.put("track_ttl2", System.currentTimeMillis());
        values.put("track_has_subtitle", metaData.getTrack().hasSubtitles());
        getApplicationContext().getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(
null, String.valueOf(metaData.getTrack().getTrackId())), values, null, null);

        // A null JSON body reports 706, but only after the local update has already been written.
        if (json != null) {
            String body = json.toString();
            PlainResponse response = MxmApplication.getApiClient().postUserBlob(getApplicationContext(),
                    "lyrics_synched", syncHash, body.getBytes(), new MXMTurkey(RequestPriority.FOREGROUND));
            if (!response.getStatusCode().isSuccess()) {
                sendResultBroadcast(outIntent, response.getStatusCodeValue());    // do not share crowd feedback and sync metadata, as the sync post failed
                return;
            }

            // post crowd feed back only if sync post is successful
            MXMCrowdPostFeedback feedback = null;
            // Starts at 200 and is overwritten on both branches below.
            int statusCode = 200;
            String hintMessage = null;
            try {
                if (metaData.getLyrics().getLyricsId() < 0) { //if no web lyrics found - just post it as lyrics
                    // submitLyrics writes its results into this Intent, which is read back right
                    // after. Success maps to 200 and failure to 703.
                    Intent submitIntent = new Intent();
                    CrowdLyricsService.submitLyrics(this, submitIntent, metaData.getLyrics().getBody(),
                            false, metaData.getTrack(), null, metaData.getLyrics(), 0, 0L);
                    feedback = submitIntent.getParcelableExtra("CrowdLyricsService.RESULT_CROWD_FEEDBACK");
                    boolean success = submitIntent.getBooleanExtra("CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY", false);
                    statusCode = success ? 200 : 703;
                } else {// if web lyrics found, then post it as feedback.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // The time spent defaults to 0 when the caller did not send the extra.
                    params.put("time_spent", intent.getLongExtra(EXTRA_TIME_SPENT, 0));
                    CrowdPostFeedbackHandler handler = MxmApplication.getApiClient().postTrackSubtitle(this,
                            metaData.getTrack().getTrackId(), metaData.parseSubtitles(), metaData.getDuration(),
                            metaData.getOriginalTitle(), metaData.getOriginalArtist(),
                            metaData.getUri(), params, new MXMTurkey(RequestPriority.FOREGROUND));
                    feedback = handler.getData();
                    // Status and hint are taken as the feedback handler returned them, so a server
                    // failure code reaches the broadcast unchanged.
                    statusCode = handler.getStatusCodeValue();
                    hintMessage = handler.getHint();
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendResultBroadcast(outIntent, 706);
                return;
            }
            // The cast selects the Parcelable overload of putExtra; feedback may still be null
            // here.
            outIntent.putExtra(EXTRA_FEEDBACK, (Parcelable) feedback);
            if (!TextUtils.isEmpty(hintMessage)) {
                outIntent.putExtra(EXTRA_HINT_MESSAGE, hintMessage);
            }
            // The old user is attached only when CrowdProfileHelper returns one for this feedback.
            MXMCrowdUser user = CrowdProfileHelper.getUserAfterFeedback(this, feedback);
            if (user != null) {
                outIntent.putExtra(EXTRA_OLD_USER, (Parcelable) user);
            }
            sendResultBroadcast(outIntent, statusCode);
        } else {
            sendResultBroadcast(outIntent, 706);
        }
    }

    private void sendResultBroadcast(Intent outIntent, int result) {
        // deliver the result no earlier than 2 seconds after start
        long elapsed = System.currentTimeMillis() - mTsStart;
        // This blocks the worker thread for the remaining time. A result ready after 500 ms sleeps
        // 1500 ms, while one ready after 2500 ms is sent at once. An interrupted sleep sends
        // immediately.
        if (elapsed < 2000) {
            try {
                Thread.sleep(2000 - elapsed);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        outIntent.putExtra(EXTRA_STATUS, result);
        // Limits the result to receivers in this app's package.
        outIntent.setPackage(getPackageName());
        sendBroadcast(outIntent);
    }
}
