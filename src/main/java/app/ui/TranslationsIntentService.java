/*
 * Runs translation requests on the IntentService worker thread and broadcasts each outcome back to
 * this app. onHandleIntent branches on the intent action. It can post edited translation lines,
 * fetch one translation and cache it through the content resolver, or search a playlist of
 * translated tracks; an unknown action is echoed back marked as failed. Every branch fills one
 * result Intent, and deliverResult sends it only once the minimum duration has passed.
 * generatePayloadForAPI turns the edited lines into the JSON array posted by the first branch,
 * merging lines that share a snippet.
 */
package app.ui;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.model.EditTranslationLineWrapper;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMCoreTranslation.TranslationLine;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMTurkey;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationsIntentService extends IntentService {

    /**
     * In milliseconds, compared with differences of System.currentTimeMillis in deliverResult.
     */
    private final long MINIMUM_ANIMATION_DURATION = 700;

    public TranslationsIntentService() {
        super("TranslationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Intent result = new Intent();
        // The result is broadcast no sooner than MINIMUM_ANIMATION_DURATION after this start time
        long startTimeInMilliseconds = System.currentTimeMillis();

        if (intent != null) {

            // An intent without an action is dropped with no broadcast, as is a null intent, so
            // listeners get no reply for either.
            if (TextUtils.isEmpty(intent.getAction())) {

                return;

            } else if("TranslationsService.ACTION_POST_TRANSLATION".equals(intent.getAction())){

                // POST the Translation to the API

                String languageToFetch = intent.getStringExtra("TranslationsService.EXTRA_LANGUAGE_TO_FETCH");
                MXMCoreTrack track = intent.getParcelableExtra("TranslationsService.EXTRA_TRACK");
                HashMap<String, Object> extras = new HashMap<String, Object>();
                // Defaults to 0 when the sender put no time spent.
                extras.put("time_spent", intent.getLongExtra("TranslationsService.EXTRA_TIME_SPENT", 0));
                ArrayList<EditTranslationLineWrapper> wrappers = intent.getParcelableArrayListExtra("TranslationsService.EXTRA_LINES");
                String payload = generatePayloadForAPI(wrappers, languageToFetch);

                // Runs synchronously, which onHandleIntent allows because it is called on a worker
                // thread. The returned handler carries both the post feedback and the status
                // checked below.
                TranslationFeedbackHandler handler = MxmApplication.getApiClient().postTranslations(getApplicationContext(), track.getTrackId(), payload, extras, new MXMTurkey(RequestPriority.FOREGROUND));

                // Ok, let's prepare the Intent with all the results
                result.setAction("TranslationsService.ACTION_POST_TRANSLATION_RESULT");
                result.putExtra("TranslationsService.EXTRA_TRACK", (Parcelable) track);
                result.putExtra("TranslationsService.EXTRA_RESULT_FEEDBACK", (Parcelable) handler.getPostFeedback());

                // Getting the old user
                MXMCrowdUser user = CrowdProfileHelper.getUserAfterFeedback(this, handler.getPostFeedback());
                // The old user is optional in the result, so receivers must handle its absence.
                if (user != null) {

                    result.putExtra("TranslationsService.EXTRA_RESULT_OLD_USER", (Parcelable) user);

                }

                if (handler.getStatusCode().isSuccess()) {

                    // Rejected translation lines, if any, are sent back with the result
                    ArrayList<MXMCoreTranslation.TranslationLine> rejectedTranslationLines = handler.getList();
                    // A null list is treated as no rejections.
                    if (rejectedTranslationLines == null) {
                        rejectedTranslationLines = new ArrayList<>();
                    }
                    // Success means the call succeeded and no line was rejected; for example, two
                    // rejected lines give false and are sent back.
                    result.putExtra("TranslationsService.EXTRA_RESULT_SUCCESS", rejectedTranslationLines.size() == 0);

                    if (rejectedTranslationLines.size() > 0) {

                        result.putExtra("TranslationsService.EXTRA_RESULT_REJECTED_LINES", rejectedTranslationLines);

                    } else {

                        // Only a post with no rejected lines reaches this track update.
                        SpotifyHelper.updateTrack(getApplicationContext(), -1L, track.getTrackId(), true, false);

                    }

                } else {

                    // A failed call reports failure with no rejected lines and no track update.
                    result.putExtra("TranslationsService.EXTRA_RESULT_SUCCESS", false);

                }

            } else if ("TranslationsService.ACTION_FETCH_TRANSLATION".equals(intent.getAction())) {

                // Call the API

                String languageToFetch = intent.getStringExtra("TranslationsService.EXTRA_LANGUAGE_TO_FETCH");
                MXMCoreTrack track = intent.getParcelableExtra("TranslationsService.EXTRA_TRACK");
                MXMCoreLyrics coreLyrics = intent.getParcelableExtra("TranslationsService.EXTRA_LYRICS");
                long trackId = track.getTrackId();

                MXMCoreTranslation translation = MxmApplication.getApiClient().getTranslations(getApplicationContext(), trackId, languageToFetch, new MXMTurkey(RequestPriority.FOREGROUND)).getData();

                // Delete from the database
                getApplicationContext().getContentResolver().delete(MusixmatchContract.TranslationsTable.contentUri, "mxm_track_id = ? AND language = ?", new String[]{String.valueOf(trackId), languageToFetch});

                // The old row for this track and language was deleted just above, so a null
                // translation leaves no cached row at all.
                if (translation != null) {

                    translation.setTrackId(trackId);
                    // The source language comes from the lyrics when they are given and their
                    // language is non-empty, otherwise from the track's translations. It may stay
                    // null if neither has it.
                    String originalLanguage = coreLyrics != null ? coreLyrics.getLanguage() : null;
                    if (TextUtils.isEmpty(originalLanguage) && track.getTranslations() != null) {
                        originalLanguage = track.getTranslations().getSourceLanguage();
                    }

                    ContentValues values = new ContentValues();
                    values.put("mxm_track_id", track.getTrackId());
                    values.put("mxm_artist_id", track.getArtistId());
                    values.put("original_language", originalLanguage);
                    values.put("language", translation.getLanguage());
                    // Stores the raw JSON next to the same track id and language keys that the
                    // delete above matches on.
                    values.put("translation_raw", translation.getJson());

                    getApplicationContext().getContentResolver().insert(MusixmatchContract.TranslationsTable.contentUri, values);

                } else {

                    // No translation returned: fall back to an empty one for the requested language
                    translation = new MXMCoreTranslation();
                    translation.setTrackId(trackId);
                    // Receivers therefore always get a translation object for the requested
                    // language, even when it is empty.
                    translation.setLanguage(languageToFetch);

                }

                result.setAction("TranslationsService.ACTION_FETCH_TRANSLATION_RESULT");
                result.putExtra("TranslationsService.EXTRA_LANGUAGE_TO_FETCH", languageToFetch);
                result.putExtra("TranslationsService.RESULT_TRANSLATION", (Parcelable) translation);

            } else if (intent.getAction().equals("TranslationsService.ACTION_FETCH_TRANSLATIONS_PLAYLIST")) {

                // Tracks whose translation into the current language is at least the threshold
                // complete.
                ArrayList<MXMCoreTrack> tracks = MxmApplication.getApiClient().searchTranslations(getApplicationContext(), ConfigManager.getTranslationThreshold(),
                        TranslationsHelper.getCurrentLanguage(getApplicationContext()), new MXMTurkey(RequestPriority.FOREGROUND)).getList();
                // A null search result becomes an empty list, so the broadcast always carries a
                // list.
                if (tracks == null) {
                    tracks = new ArrayList<>();
                }


                // The list is passed to SpotifyHelper3.filterStreamingTracks before being sent, so
                // receivers get the list as that call leaves it.
                SpotifyHelper3.filterStreamingTracks(getApplicationContext(), tracks);

                // Reuses the request action name, unlike the post and fetch branches, which reply
                // with a separate result action.
                result.setAction("TranslationsService.ACTION_FETCH_TRANSLATIONS_PLAYLIST");
                result.putParcelableArrayListExtra("TranslationsService.EXTRA_TRANSLATIONS_PLAYLIST", tracks);


            } else {

                // Unknown actions are answered with their own action name and a false success
                // flag.
                result.setAction(intent.getAction());
                result.putExtra("TranslationsService.EXTRA_RESULT_SUCCESS", false);

            }

            deliverResult(result, startTimeInMilliseconds);

        }

    }

    /**
     * Sleeps for whatever is left of the minimum duration, then broadcasts. For example, a run of
     * 250 ms sleeps 450 ms, while a run of 900 ms broadcasts at once.
     */
    private void deliverResult(Intent result, long startTimeInMilliseconds) {

        // Compute the execution time
        long executionTime = System.currentTimeMillis() - startTimeInMilliseconds;
        if (executionTime < MINIMUM_ANIMATION_DURATION) {
            try {
                Thread.sleep(MINIMUM_ANIMATION_DURATION - executionTime);
            } catch (InterruptedException e) {
                // An interrupted sleep is only printed, and the broadcast still goes out.
                e.printStackTrace();
            }
        }

        // Limits delivery of the broadcast to receivers in this app's own package.
        result.setPackage(getPackageName());
        sendBroadcast(result);

    }

    /**
     * Builds one JSON object per distinct snippet among the changed lines and ignores unchanged
     * wrappers. An empty or all-unchanged list yields an empty array.
     */
    private String generatePayloadForAPI(ArrayList<EditTranslationLineWrapper> wrappers, String selectedLanguage) {

        JSONArray jsonArray = new JSONArray();

        ArrayList<MXMCoreTranslation.TranslationLine> changed = new ArrayList<>();

        for (EditTranslationLineWrapper wrapper : wrappers) {
            if (wrapper.isChanged()) {
                AppLogger.info("generatePayloadForAPI", "changed: " + wrapper.translationLine.snippet);
                changed.add(wrapper.translationLine);
            }
        }

        // Let's remove duplicate lines (lines with the same snippet are merged into one entry)
        HashMap<MXMCoreTranslation.TranslationLine, ArrayList<Integer>> map = new HashMap<>();
        TranslationLine line;
        // For each position, scans from the end back down to the position itself, so removing
        // index i never shifts indices still to be visited. The line at position collects the
        // distinct scores of every line with its snippet, its own included, and later copies are
        // removed. For example, with snippets A(5), B(7), A(9), position 0 removes the second A
        // and maps A to [9, 5], and position 1 maps B to [7].
        for (int position = 0; position < changed.size(); position++) {
            line = changed.get(position);
            for (int i = changed.size() - 1; i >= position; i--) {
                if (line.snippet.equals(changed.get(i).snippet)) {
                    if (map.containsKey(line)) {
                        ArrayList<Integer> values = map.get(line);
                        // Equal scores are kept only once, which the comma join below relies on.
                        if (!values.contains(changed.get(i).score)) {
                            values.add(changed.get(i).score);
                        }
                    } else {
                        ArrayList<Integer> values = new ArrayList<Integer>();
                        values.add(changed.get(i).score);
                        map.put(line, values);
                    }
                    if (i > position) {
                        // remove duplicate
                        changed.remove(i);
                    }
                }
            }
        }


        // fill json
        for (TranslationLine key : map.keySet()) {
            // HashMap iteration order is unspecified, so the array order need not follow the order
            // of the lines.
            AppLogger.info("generatePayloadForAPI", "map.keySet() - line: " + key.snippet);
            try {
                JSONObject object = new JSONObject();
                // comma-separated ids of the merged lines
                final ArrayList<Integer> rateListInserted = map.get(key);
                final StringBuilder rateList = new StringBuilder();
                for (Integer rating : rateListInserted) {
                    rateList.append(rating);
                    // Each list holds distinct values, so indexOf finds the element's own index
                    // and a comma follows every value but the last; [9, 5] becomes "9,5".
                    if (rateListInserted.indexOf(rating) != rateListInserted.size() - 1)
                        rateList.append(",");
                }
                object.put("ids", rateList.toString());

                object.put("snippet", key.snippet);
                object.put("description", key.description);
                object.put("selected_language", selectedLanguage);
                object.put("num_keypressed", key.rating);
                // the position is always sent as 0
                object.put("position", 0);

                // The key field is sent only for lines whose translatorFlag is set.
                if (key.translatorFlag) {
                    object.put("key", key.key);
                }
                jsonArray.put(object);
            } catch (JSONException e) {
                // A line that fails to convert is logged and left out, and the other lines are
                // still sent.
                AppLogger.errorWithThrowable("TranslationsService", "Error while converting the translation line to JSON", e);
            }
        }

        AppLogger.info("generatePayloadForAPI", "payload: " + jsonArray.toString());

        return jsonArray.toString();

    }
}
