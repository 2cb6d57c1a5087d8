package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.landalor.android.model.MXMCoreModelTrack;
import com.landalor.android.model.MXMCoreTrack;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the tracks whose lyrics the user actually saw, newest first, while tracking is on (the
 * lockscreen tracks between screen on and screen off or unlock). Each track is recorded once per
 * tracking session, stored under its id and reported with the source given.
 */
public class RecentTracks {

    private static final String PREFS_NAME = "RecentTracks";
    private static final String KEY_TRACK_IDS = "track_ids";
    private static final int MAX_TRACKS = 50;

    private static RecentTracks instance;

    private final Context context;
    private boolean tracking;
    private long lastTrackId = -1;
    private final Set<Long> sessionTrackIds = new HashSet<>();

    private RecentTracks(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RecentTracks getInstance(Context context) {
        if (instance == null) {
            instance = new RecentTracks(context);
        }
        return instance;
    }

    public synchronized void startTracking() {
        tracking = true;
        lastTrackId = -1;
        sessionTrackIds.clear();
    }

    public synchronized void stopTracking() {
        tracking = false;
        lastTrackId = -1;
        sessionTrackIds.clear();
    }

    /**
     * Records the track when tracking is on and it was not yet recorded in this session. Tracks without an
     * id are skipped.
     */
    public synchronized void addTrack(MXMCoreModelTrack modelTrack, String source) {
        if (!tracking || modelTrack == null) return;
        MXMCoreTrack track = modelTrack.getTrack();
        if (track == null || track.getTrackId() <= 0 || !sessionTrackIds.add(track.getTrackId())) return;
        lastTrackId = track.getTrackId();

        JSONArray ids = getTrackIds();
        JSONArray updated = new JSONArray();
        updated.put(lastTrackId);
        try {
            for (int i = 0; i < ids.length() && updated.length() < MAX_TRACKS; i++) {
                if (ids.getLong(i) != lastTrackId) updated.put(ids.getLong(i));
            }
        } catch (JSONException e) {
            AppLogger.warn("RecentTracks", "Dropping unreadable recent tracks: " + e);
        }
        prefs().edit().putString(KEY_TRACK_IDS, updated.toString()).apply();
        if (source != null) {
            AnalyticsHelper.logEvent(context, source);
        }
    }

    /**
     * The stored track ids, newest first.
     */
    public synchronized JSONArray getTrackIds() {
        try {
            return new JSONArray(prefs().getString(KEY_TRACK_IDS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, ConfigManager.getPrefsMode());
    }
}
