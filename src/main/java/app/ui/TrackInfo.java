/*
 * Holds one track's metadata, its playback position and the transport actions its player supports,
 * and converts it to and from PlaybackState, Bundle and JSON. supportedActions is a bitmask of
 * PlaybackState action flags that the can* methods read; its starting value depends on which
 * constructor ran. toJson and fromJson share key names, so a track can round-trip. toBundle uses
 * the same keys but stamps the current time in place of positionTimestamp.
 */
package app.ui;

import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackInfo {
    public String track;
    public String artist;
    public String album;
    public long duration;
    public long position;
    public long positionTimestamp;
    public String source;
    public boolean playing;
    public String artworkUri;

    private long supportedActions;

    public TrackInfo() {
        // -1 has every bit set, so below Lollipop each can* method returns true. From Lollipop on,
        // only play/pause, skip next and skip previous are assumed.
        supportedActions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS : -1;
    }

    /**
     * This constructor skips the default one, so supportedActions starts at 0 and every can*
     * method returns false unless the JSON sets it. Invalid JSON leaves all fields at their Java
     * defaults.
     */
    public TrackInfo(String json) {
        try {
            fromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every field, including the private action mask, so the copy compares equal to the
     * original.
     */
    public TrackInfo(TrackInfo old) {
        this.track = old.getTrack();
        this.artist = old.getArtist();
        this.album = old.getAlbum();
        this.duration = old.getDuration();
        this.position = old.getPosition();
        this.positionTimestamp = old.getPositionTimestamp();
        this.source = old.getSource();
        this.playing = old.isPlaying();
        this.artworkUri = old.getArtworkUri();
        this.supportedActions = old.supportedActions;
    }

    public void updateFromPlaybackState(PlaybackState playbackState) {
        if (playbackState == null) {
            return;
        }
        // Example: a wall clock of 1,000,000 ms, an elapsed realtime of 50,000 ms and a last
        // update at 48,000 ms give a timestamp of 998,000 ms. The action mask is then replaced
        // outright by the state's mask.
        this.position = playbackState.getPosition();
        // convert the elapsed-realtime update time to wall-clock time
        this.positionTimestamp = System.currentTimeMillis() + (playbackState.getLastPositionUpdateTime() - SystemClock.elapsedRealtime());
        this.playing = playbackState.getState() == PlaybackState.STATE_PLAYING;
        this.supportedActions = playbackState.getActions();

        //Deezer weird workaround
        if (TextUtils.equals(source, MusicPlayer.DEEZER.getBasePackageName())) {
            //always allow play/pause
            supportedActions = PlaybackState.ACTION_PLAY_PAUSE | supportedActions;
        }
    }

    public String getTrack() {
        return track;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        return position;
    }

    public long getPositionTimestamp() {
        return positionTimestamp;
    }

    public String getSource() {
        return source;
    }

    public boolean isPlaying() {
        return playing;
    }

    public String getArtworkUri() {
        return artworkUri;
    }

    public Uri parseArtworkUri() {
        if (TextUtils.isEmpty(artworkUri)) {
            return null;
        }
        try {
            return Uri.parse(artworkUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean canSkipPrevious() {
        return (supportedActions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) == PlaybackState.ACTION_SKIP_TO_PREVIOUS;
    }

    /**
     * True if any of the pause, play or combined play/pause bits is set.
     */
    public boolean canPlayOrPause() {
        return
                (supportedActions & PlaybackState.ACTION_PAUSE) == PlaybackState.ACTION_PAUSE ||
                        (supportedActions & PlaybackState.ACTION_PLAY) == PlaybackState.ACTION_PLAY ||
                        (supportedActions & PlaybackState.ACTION_PLAY_PAUSE) == PlaybackState.ACTION_PLAY_PAUSE;
    }

    public boolean canSkipNext() {
        return (supportedActions & PlaybackState.ACTION_SKIP_TO_NEXT) == PlaybackState.ACTION_SKIP_TO_NEXT;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("track", track);
        b.putString("artist", artist);
        b.putString("album", album);
        b.putLong("duration", duration);
        b.putLong("last_position", position);
        // Uses the current time, not positionTimestamp, so the position appears fresh as of when
        // the bundle is built.
        b.putLong("last_position_timestamp", System.currentTimeMillis());
        b.putBoolean("playing", playing);
        b.putString("app_package", source);
        b.putString("internal_source", "notifications");

        b.putString("artwork_uri", artworkUri);

        b.putLong("ScrobbledSong.EXTRA_SUPPORTED_ACTIONS", supportedActions);

        return b;
    }

    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        // Missing strings default to empty and missing numbers to -1, unlike the default
        // constructor's null and 0.
        track = JsonUtils.optStringOrDefault(json, "track", "");
        artist = JsonUtils.optStringOrDefault(json, "artist", "");
        album = JsonUtils.optStringOrDefault(json, "album", "");
        duration = JsonUtils.optLongOrDefault(json, "duration", -1L);
        position = JsonUtils.optLongOrDefault(json, "last_position", -1L);
        positionTimestamp = JsonUtils.optLongOrDefault(json, "last_position_timestamp", -1L);
        playing = JsonUtils.optBooleanOrDefault(json, "playing", false);
        source = JsonUtils.optString(json, "app_package");
        artworkUri = JsonUtils.optString(json, "artwork_uri");

        supportedActions = JsonUtils.optLong(json, "ScrobbledSong.EXTRA_SUPPORTED_ACTIONS");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("track", track);
            json.put("artist", artist);
            json.put("album", album);
            json.put("duration", duration);
            json.put("last_position", position);
            json.put("last_position_timestamp", positionTimestamp);
            json.put("playing", playing);
            json.put("app_package", source);
            json.put("artwork_uri", artworkUri);
            json.put("ScrobbledSong.EXTRA_SUPPORTED_ACTIONS", supportedActions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TrackInfo)) {
            return false;
        }

        TrackInfo t = (TrackInfo) obj;

        // Every field takes part, position and timestamp included, so the same song at two
        // positions is not equal.
        return TextUtils.equals(track, t.track) &&
                TextUtils.equals(artist, t.artist) &&
                TextUtils.equals(album, t.album) &&
                duration == t.duration &&
                position == t.position &&
                positionTimestamp == t.positionTimestamp &&
                TextUtils.equals(source, t.source) &&
                playing == t.playing &&
                TextUtils.equals(artworkUri, t.artworkUri) &&
                supportedActions == t.supportedActions;
    }

    @Override
    public String toString() {
        // A multi-line form, used in debug log messages.
        return "\ntitle: " + track + "" +
                "\nalbum: " + album +
                "\nartist: " + artist +
                "\nduration: " + duration +
                "\nposition: " + position +
                "\npositionTimestamp: " + positionTimestamp +
                "\nsource: " + source +
                "\nplaying: " + playing +
                "\nartworkUri: " + artworkUri +
                "\nsupportedActions: " + supportedActions + "\n";
    }
}
