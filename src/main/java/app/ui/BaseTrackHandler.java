package app.ui;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.core.model.MXMSDKTrack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the track of a track response: the body's "track" object (track match) or each entry of
 * its "track_list". Subclasses make the track objects (createSdkTrack).
 */
public abstract class BaseTrackHandler extends BaseResponse {

    /** The local (device library) id the response gave the track, -1 when it gave none. */
    private long localTrackId = -1;

    public BaseTrackHandler() {
    }

    public BaseTrackHandler(StatusCode statusCode) {
        super(statusCode);
    }

    @Override
    public void parse(String response) throws JSONException {
        super.parse(response);
        if (!getStatusCode().isSuccess()) {
            this.data = createSdkTrack(getStatusCode().getCode());
            this.available = 0;
            return;
        }
        JSONObject body = getBody();
        JSONArray trackList = body != null ? body.optJSONArray("track_list") : null;
        if (trackList != null) {
            for (int i = 0; i < trackList.length(); i++) {
                JSONObject entry = trackList.optJSONObject(i);
                JSONObject json = entry != null ? entry.optJSONObject("track") : null;
                if (json == null) continue;
                MXMSDKTrack track = createSdkTrack(getStatusCode().getCode());
                track.fromJson(json);
                if (this.data == null) {
                    this.data = track;
                    localTrackId = json.optLong("local_track_id", -1);
                }
                this.list.add(track);
            }
        } else if (body != null && body.optJSONObject("track") != null) {
            JSONObject json = body.optJSONObject("track");
            MXMSDKTrack track = createSdkTrack(getStatusCode().getCode());
            track.fromJson(json);
            localTrackId = json.optLong("local_track_id", -1);
            this.data = track;
            this.list.add(track);
        }
    }

    /**
     * The (first) track; a 703 track carrying this response's status when there is none.
     */
    public MXMSDKTrack getSdkTrack() {
        MXMSDKTrack track = (MXMSDKTrack) this.data;
        if (track == null) {
            track = createSdkTrack(703);
            this.data = track;
        }
        if (getStatusCode() != null) {
            track.setStatusCode(getStatusCode());
        }
        return track;
    }

    @Override
    public Object getData() {
        return getSdkTrack();
    }

    protected abstract MXMSDKTrack createSdkTrack(int statusCode);

    /** The local id the response gave the track, -1 when none. */
    public long getTrackIdentifier() {
        return localTrackId;
    }
}
