/*
 * Turns a player's broadcast Bundle into a TrackInfo and play state for the receiver base class,
 * then copies the result into static fields of LastFmAPIReceiver. processIntent reads artist,
 * album, track and a loosely typed playing flag, and drops the broadcast if artist or track is
 * missing. It then calls detectSource, readTiming and detectSpotify in that order. The static
 * lastId holds the com.google.android.music item id from the previous broadcast, so readTiming can
 * tell a new item from a repeat before processIntent overwrites it.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;

import com.landalor.android.scrobbler.LastFmAPIReceiver;

public class BroadcastTrackReceiver extends AbstractPlayStatusReceiver {

    /**
     * Action string that marks a finished track; every other action is treated as a change.
     */
    private final String completeAction;
    protected boolean spotifyTrack;

    public BroadcastTrackReceiver(String completeAction, String packageName, String trackPrefix) {
        super(packageName);
        this.completeAction = completeAction;
    }

    /**
     * Static, so it is shared by every instance; -1 means no id is known.
     */
    private static long lastId = -1;

    @Override
    public void processIntent(Context context, String action, Bundle b)
            throws IllegalArgumentException {
        final String artist = b.getString("artist");
        final String album = b.getString("album");
        final String track = b.getString("track");

        // A Boolean is used as is. A String counts as playing only for "true" or "justplaying" in
        // any case, so "TRUE" plays and "paused" or "1" does not. Any other type, or a missing
        // key, leaves false.
        boolean playing = false;
        final Object playingStatus = b.get("playing");
        if (playingStatus != null) {
            if (playingStatus instanceof Boolean) {
                playing = (Boolean) playingStatus;
            } else if (playingStatus instanceof String) {
                final String s = playingStatus.toString().toLowerCase();
                if ("true".equals(s) || "justplaying".equals(s)) {
                    playing = true;
                }
            }
        }

        if (artist == null || track == null) {
            // allow nulls only for album
            return;
        }

        trackInfo = new TrackInfo(track, artist, album);
        trackInfo.playing = playing;
        trackInfo.hasPlayingFlag = b.containsKey("playing");

        if (b.containsKey("streaming")) {
            trackInfo.ready = true;
        }

        if (action.equals(completeAction)) {
            setPlayState(PlayState.COMPLETE);
        } else {
            setPlayState(PlayState.CHANGED);
        }

        // Order matters here. detectSource may rename the package before the package check below.
        // readTiming must run before lastId is replaced, because it compares the incoming id with
        // the one the previous broadcast stored.
        detectSource(b);
        readTiming(b, action);
        detectSpotify(b);

        //google music specific optimization
        if ("com.google.android.music".equals(getPackageName())) {
            // An absent id resets lastId to -1, so the next metachanged with any id counts as a
            // new item.
            if (b.containsKey("id")) {
                lastId = b.getLong("id", -1);
            } else {
                lastId = -1;
            }
        } else {
            lastId = -1;
        }


        //set last fm receiver values
        LastFmAPIReceiver.lastTrack = trackInfo;
        LastFmAPIReceiver.position = getLastPosition();
        LastFmAPIReceiver.lastPositionTimestamp = getLastPositionTimestamp();
        LastFmAPIReceiver.lastTimeMillis = System.currentTimeMillis();
    }

    protected void readTiming(Bundle bundle, String action) {
        if (bundle == null) {
            return;
        }
        // Position and duration may arrive as Integer, Long or Double. A Double is truncated, so
        // 12.9 becomes 12, and any other type is ignored. The timestamp is set only when a
        // position was accepted.
        if (bundle.containsKey("position")) {
            final Object pos = bundle.get("position");
            if (pos != null) {
                if (pos instanceof Integer) {
                    setLastPosition(((Integer) pos).intValue());
                    setLastPositionTimestamp(System.currentTimeMillis());
                } else if (pos instanceof Long) {
                    setLastPosition(((Long) pos).longValue());
                    setLastPositionTimestamp(System.currentTimeMillis());
                } else if (pos instanceof Double) {
                    setLastPosition(((Double) pos).longValue());
                    setLastPositionTimestamp(System.currentTimeMillis());
                }
            }
        }
        if (bundle.containsKey("duration")) {
            final Object pos = bundle.get("duration");
            if (pos != null) {
                if (pos instanceof Integer) {
                    setDuration(((Integer) pos).intValue());
                } else if (pos instanceof Long) {
                    setDuration(((Long) pos).longValue());
                } else if (pos instanceof Double) {
                    setDuration(((Double) pos).longValue());
                }
            }
        }

        //google music specific optimization
        //detect no position key on first playback
        if ("com.google.android.music".equals(getPackageName())) {
            // Example: the previous broadcast stored id 5 and a metachanged arrives with id 7, so
            // the position is reset to 0. A metachanged without an id key never resets it.
            if ("com.android.music.metachanged".equals(action)) {
                //check if id is different
                boolean isOtherId = bundle.containsKey("id") && bundle.getLong("id", -1) != lastId;

                if (isOtherId) {
                    setLastPosition(0);
                }
            }
        }
    }

    protected void detectSource(Bundle b) {
        if (b == null) {
            return;
        }
        // The checks run in this order and the first match wins; if none matches, the package name
        // is left unchanged.
        if (b.containsKey("com.maxmpz.audioplayer.source")) {
            setPackageName("com.maxmpz.audioplayer");
        } else if (b.containsKey("currentContainerExtId") && b.containsKey("streaming")) {
            setPackageName("com.google.android.music");
        } else if (b.containsKey("AudioSessionId") && b.get("AudioSessionId") instanceof Integer && b.containsKey("id") && b.get("id") instanceof Long) {
            setPackageName("com.asus.music");
        }
    }

    protected void detectSpotify(Bundle b) {
        // The field is rewritten on every call, so a later broadcast clears an earlier true value.
        // Only a String id with the spotify:track: prefix sets it.
        boolean spotifyTrack = false;

        try {
            if (b.containsKey("id") && b.get("id") instanceof String) {
                if ((b.get("id") + "").startsWith("spotify:track:")) {
                    spotifyTrack = true;
                }
            }
        } catch (Exception e) {
            //ignore
        }

        this.spotifyTrack = spotifyTrack;
    }

    public boolean isSpotify() {
        return spotifyTrack;
    }
}
