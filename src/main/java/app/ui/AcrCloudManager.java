/*
 * Drives music recognition through the ACRCloud client and turns each recognition result into
 * broadcasts, analytics events and a track lookup. One shared instance is configured by init with
 * the region's host and keys for remote HTTPS recognition, and it registers itself as the client's
 * listener, so results arrive in onMessage. start checks that fingerprinting is enabled and that a
 * network is present before starting the client. On a match, onMessage builds a fingerprint from
 * the metadata, broadcasts it and hands it to FingerprintTask, which looks up, stores and
 * broadcasts the track off the main thread. init must run before start, stop or onMessage, because
 * they read the context from config.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMFingerprint;
import com.landalor.android.model.MXMTranslation;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import com.acrcloud.rec.sdk.ACRCloudClient;
import com.acrcloud.rec.sdk.ACRCloudConfig;

/**
 * Singleton that owns the recognition client and is also its listener, receiving results in
 * onMessage and ignoring level values in onValue.
 */
public class AcrCloudManager implements MetricListener {
    /**
     * Null before init and after release; every client call below is guarded against that.
     */
    private ACRCloudClient client;
    /**
     * Holds the context used by every broadcast and analytics call, so it must be set by init
     * before start, stop or onMessage run.
     */
    private ACRCloudConfig config;
    /**
     * Only chooses the analytics suffix returned by getSuffix.
     */
    private boolean floating;

    private static AcrCloudManager instance = null;
    /**
     * Created lazily under the class lock, so concurrent first callers still share one instance.
     */
    public static synchronized AcrCloudManager getInstance() {
        if (instance == null) {
            instance = new AcrCloudManager();
        }
        return instance;
    }

    /**
     * Each call builds a new config and client from the region's music-id host and keys;
     * REC_MODE_REMOTE makes the client send captured audio to that host for recognition.
     */
    public void init(Context context, AcrCloudRegion region) {
        config = new ACRCloudConfig();
        config.listener = this;
        config.context = context;
        config.protocol = ACRCloudConfig.Protocol.PROTOCOL_HTTPS;
        config.host = region.getHost(AcrCloudRegion.AcrCloudService.MUSIC_ID);
        config.accessKey = region.getAccessKey(AcrCloudRegion.AcrCloudService.MUSIC_ID);
        config.accessSecret = region.getAccessSecret(AcrCloudRegion.AcrCloudService.MUSIC_ID);
        config.recMode = ACRCloudConfig.RecMode.REC_MODE_REMOTE;
        client = new ACRCloudClient();
        client.configure(config);
    }

    /**
     * True from init until release.
     */
    public boolean isInitialized() {
        return config != null && client != null;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    /**
     * The checks run in order and each can end the call before the client starts, so analytics and
     * the LISTENING status are only sent once both checks pass.
     */
    public void start() {
        // When fingerprinting is not enabled, only the start-recognition broadcast is sent and the
        // client is not started.
        if (!FingerprintBroadcaster.isEnabled(config.context)) {
            FingerprintBroadcaster.sendStartRecognition(config.context);
            return;
        }

        // Without a network, a stop broadcast is sent instead and the client is left idle.
        if (!NetworkUtils.isNetworkConnected(config.context)) {
            FingerprintBroadcaster.sendStopRecognition(config.context);
            return;
        }

        if (client != null) {
            client.start();
        }

        // With floating set this logs "i:musicid.started.floating", otherwise
        // "i:musicid.started.app".
        AnalyticsHelper.logEvent("i:musicid.started" + getSuffix());
        FingerprintBroadcaster.sendStatus(config.context, RecognizerStatus.LISTENING);
        FingerprintBroadcaster.sendReset(config.context);
    }

    /**
     * Pauses rather than releases, so a later start reuses the same client.
     */
    public void stop() {
        pauseClient();
        FingerprintBroadcaster.sendClear(config.context);
    }

    private void pauseClient() {
        if (client != null) {
            client.pause();
        }
    }

    /**
     * After this, isInitialized is false and init must run again before start or stop, which
     * dereference config.
     */
    public void release() {
        if (client != null) {
            client.release();
            client = null;
        }
        config = null;
    }

    public String getSuffix() {
        return floating ? ".floating" : ".app";
    }

    /**
     * Does nothing while no client exists; the duration is passed to the client unchanged.
     */
    public void startPrerecording(int duration) {
        if (client != null) {
            AppLogger.debug("ACRCloudManager", "startPrerecording " + duration);
            client.startPrerecording(duration);
        }
    }

    public void stopPrerecording() {
        if (client != null) {
            AppLogger.debug("ACRCloudManager", "stopPreRecord");
            client.stopPrerecording();
        }
    }

    /**
     * Called by the client with the JSON result; the status code falls back to -1 when absent, as
     * the default passed here.
     */
    @Override
    public void onMessage(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            JSONObject status = jsonObject.getJSONObject("status");
            int code = LyricsBaseView.optIntOrDefault(status, "code", -1);

            // Picks one of three branches: 1001 is a no-match, any other code from below -1 up to
            // 1001 (0 included) is handled as a match, and -1 or anything above 1001 is an error.
            // For example, 0 takes the match branch and 3000 the error branch.
            if (code != -1 && code <= 1001 /* 1001: no match */) {
                if (code == 1001) {
                    // The cancel broadcast goes out before the not-found analytics events.
                    FingerprintBroadcaster.sendCancel(config.context);
                    AnalyticsHelper.logEvent("api.musicid.request.error.acrnotmatch" + getSuffix());
                    AnalyticsHelper.logEvent(config.context, "i:musicid.acr.notfound");
                    AnalyticsHelper.logEvent(config.context, "i:musicid.notfound");
                    AnalyticsHelper.logEvent(config.context, "i:musicid.acr.notfound" + getSuffix());
                    AnalyticsHelper.logEvent(config.context, "i:musicid.notfound" + getSuffix());

                } else {
                    AnalyticsHelper.logEvent(config.context, "i:api.musicidstream.request.completed");
                    AnalyticsHelper.logEvent(config.context, "i:api.musicidstream.request.completed" + getSuffix());
                    AnalyticsHelper.logEvent("api.musicid.request.completed" + getSuffix());
                    AnalyticsHelper.logEvent(config.context, "i:musicid.acr.found");
                    AnalyticsHelper.logEvent(config.context, "i:musicid.acr.found" + getSuffix());
                    AnalyticsHelper.logEvent(config.context, "i:musicid.acr.found.outbundle");
                    AnalyticsHelper.logEvent(config.context, "i:musicid.acr.found.outbundle" + getSuffix());

                    AnalyticsHelper.logEvent("api.musicid.response.full" + getSuffix());

                    // The metadata object is passed to AcrCloudMetadata as a string, which parses it
                    // again.
                    JSONObject metadataObject = new JSONObject(s).getJSONObject("metadata");
                    // The metadata reaches the fingerprint through AcrCloudMetadata, so the
                    // fingerprint carries the first matched title, artists, album, duration and
                    // offset.
                    AcrCloudMetadata metadata = new AcrCloudMetadata(metadataObject.toString());
                    MXMFingerprint fingerprint = new MXMFingerprint(metadata);
                    // The raw fingerprint is broadcast at once; the track lookup result follows
                    // later from FingerprintTask.
                    FingerprintBroadcaster.sendFingerprint(config.context, fingerprint);

                    FingerprintTask fingerprintTask = new FingerprintTask(config.context, getSuffix());
                    // Runs the lookup on the AsyncTask background thread so network and database
                    // work stay off the listener's thread.
                    fingerprintTask.execute(new MXMFingerprint[]{fingerprint});
                }

            } else {
                // The raw status code goes out with the error broadcast, so receivers can tell
                // error kinds apart.
                FingerprintBroadcaster.sendTrackUpdate(config.context, code, "General error");

                AnalyticsHelper.logEvent(config.context, "i:api.musicidstream.request.completed");
                AnalyticsHelper.logEvent(config.context, "i:api.musicidstream.request.completed" + getSuffix());

                Map<String, String> params = new HashMap<String, String>();
                // For example, code 3000 is reported as "code:3000".
                params.put("meta", "code:" + code);

                AnalyticsHelper.logEventWithParams(config.context, "i:musicid.acr.error", params);
                AnalyticsHelper.logEventWithParams(config.context, "i:musicid.acr.error" + getSuffix(), params);

                AnalyticsHelper.logEvent("api.musicid.request.error.acrfail" + getSuffix());
            }

        } catch (Exception e) {
            // Any JSON failure is only printed; execution still reaches the pause below.
            e.printStackTrace();
        }

        // Runs after every message, parse failures included, so each result ends the listening
        // session until start is called again.
        pauseClient();
    }

    @Override
    public void onValue(double v) {
    }

    /**
     * Static so it holds no reference to the manager; the context is held weakly so a pending task
     * does not keep it alive.
     */
    public static class FingerprintTask extends AsyncTask<MXMFingerprint, Void, Void> {
        private WeakReference<Context> contextRef;
        private MXMFingerprint fingerprint = null;
        private ModelTrack track = null;
        private final String suffix;

        public FingerprintTask(Context context, String suffix) {
            this.suffix = suffix;
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Void doInBackground(MXMFingerprint... params) {
            // Names the worker thread after this class so it can be told apart in thread dumps.
            Thread.currentThread().setName("AsyncTask - " + getClass().getName());

            // Only the first fingerprint passed to execute is used.
            fingerprint = params[0];

            // A song position of 0 or less is only logged, and the lookup still runs.
            if (Long.parseLong(fingerprint.getSongPosition()) <= 0L) {
                AnalyticsHelper.logEvent("api.musicid.request.error.songposition");
            }

            // Recorded before the lookup, so failed lookups are counted too.
            ConfigManager.recordFingerprint();
            track = new ModelTrack();

            // The context may have been collected; the weak reference is read again before each
            // use.
            if (contextRef.get() != null) {
                fetchTrackInfo(contextRef.get(), false, track, fingerprint);

                // Receives the track as fetchTrackInfo left it, which may hold no track when the
                // lookup failed or no network was present.
                FingerprintBroadcaster.handleFingerprint(contextRef.get().getApplicationContext(), track, fingerprint);
                FingerprintBroadcaster.startShareService(contextRef.get().getApplicationContext(), track, fingerprint);
            }

            // A cancelled task skips the result broadcast and notification below.
            if (isCancelled()) {
                return null;
            }

            if (contextRef.get() != null) {
                // Only a valid looked-up track overwrites the fingerprint's artist and track
                // names, so the result broadcast carries the catalogue names rather than the
                // recognised ones.
                if (track.getTrack() != null && track.getTrack().isValid()) {
                    fingerprint.setArtistName(track.getTrack().getArtistName());
                    fingerprint.setTrackName(track.getTrack().getTrackName());
                    AnalyticsHelper.logEvent(contextRef.get(), "i:musicid.found");
                    AnalyticsHelper.logEvent(contextRef.get(), "i:musicid.found" + suffix);
                    FacebookLikeUtils.logGenericLyricsShowed(contextRef.get(), -1);
                } else {
                    AnalyticsHelper.logEvent(contextRef.get(), "i:musicid.notfound");
                    AnalyticsHelper.logEvent(contextRef.get(), "i:musicid.notfound" + suffix);
                }
                startWearNotification(contextRef.get(), track, fingerprint);

                FingerprintBroadcaster.sendMusicIdResult(contextRef.get(), track, fingerprint);
            }

            return null;
        }

        private void startWearNotification(Context context, ModelTrack track, MXMFingerprint fingerprint) {
            // Parses the song position again, so it shares the numeric-string precondition with
            // doInBackground.
            AndroidWearService.startMusicIdNotification(context, track, true, fingerprint.getDurationSeconds(), Long.parseLong(fingerprint.getSongPosition()), fingerprint.getDate());
        }

        @Override
        protected void onPostExecute(Void v) {
            finishTask(v);
        }

        protected void finishTask(Void v) {
            super.onPostExecute(v);
        }

        /**
         * Returns true when a track is present after the lookup; doInBackground ignores the result
         * and reads the filled track instead.
         */
        private boolean fetchTrackInfo(Context context, boolean forceRefresh, ModelTrack track, MXMFingerprint fingerprint) {
            // The network check decides availability; without a network nothing is fetched and
            // false is returned.
            track.setAvailable(NetworkUtils.isNetworkConnected(context));

            if (track.isAvailable()) {
                MXMCoreTrack trackCopy = null;
                // doInBackground always passes false, so this clone is only taken by callers
                // asking for a refresh.
                if (forceRefresh) {
                    try {
                        trackCopy = (MXMCoreTrack) track.getTrack().clone();
                    } catch (CloneNotSupportedException e) {
                    }
                }

                // The lookup uses the fingerprint's track, artist and album names with its
                // duration in milliseconds, at foreground priority.
                MacroCrowdLyricsHandler lyricsHandler = MxmApplication.getTrackFetcher().fetchMacro(context, -1L, fingerprint.getTrackName(), fingerprint.getArtistName(), fingerprint.getAlbumName(), fingerprint.getDurationMillis(), null, true, 0, -1, null, new MXMTurkey("fingerprinting", RequestPriority.FOREGROUND));
                if (lyricsHandler != null) {
                    track.setTrack(lyricsHandler.getTrack());
                    track.setLyrics(lyricsHandler.getLyrics());
                    track.setArtist(lyricsHandler.getArtist());

                    // A translation is fetched only when a current language is set, the track
                    // lists translations and their source language differs from that language.
                    if (!TextUtils.isEmpty(TranslationsHelper.getCurrentLanguage(context))
                            && track.getTrack().getTranslations() != null
                            && !TextUtils.equals(track.getTrack().getTranslations().getSourceLanguage(), TranslationsHelper.getCurrentLanguage(context))) {
                        MXMCoreTranslation translation = MxmApplication.getTrackFetcher().getTranslationsWithFlag(context, track.getTrack().getTrackId(), TranslationsHelper.getCurrentLanguage(context), true, new MXMTurkey("playing", RequestPriority.FOREGROUND)).getData();
                        if (translation != null) {
                            track.setTranslation(new MXMTranslation(translation));
                        }
                    }
                }

                // The rating counter only grows when lyrics were returned with a success status.
                if (track.hasLyrics() && StatusCode.isSuccess(track.getLyricsStatusCode())) {
                    RatingHelper.incrementFingerprintCount(context);
                }

                if (track.getTrack() != null) {
                    if (trackCopy != null) {
                        // Restores fields from the copy taken before the lookup, when one was
                        // taken.
                        track.getTrack().copyFrom(trackCopy, false);
                    }

                    ContentValues values = track.toContentValues(-1L, -1L, -1L, true);
                    ContentOperation operation = new ContentOperation(1, MusixmatchContract.TracksTable.contentUri, values, track.getTrack().getArtistName() + " - " + track.getTrack().getTrackId());

                    if (values != null) {
                        // Upserts the track row: it updates by track id first and inserts only
                        // when the update touched zero rows.
                        if (0 == context.getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(track.getTrack().getTrackId())), operation.getValues(), null, null)) {
                            context.getContentResolver().insert(MusixmatchContract.TracksTable.contentUri, values);
                        }
                    }

                    // Only a successfully fetched artist is cached.
                    if (track.getTrackArtist() != null && track.getTrackArtist().isSuccessful()) {
                        ArtistCache.getInstance().cacheArtist(context, track.getTrackArtist());
                    }

                    return true;
                }
            }
            return false;
        }
    }
}
