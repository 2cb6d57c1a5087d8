/*
 * Turns a track_list reply into track objects and appends them to list. Each track gets the best
 * embeddable video from its video_list when one is present. A successful reply without track_list
 * leaves data and list untouched, while a failure sets data to an empty track carrying the status
 * code. getTrack returns data or a fresh track, stamped with the current status.
 */
package app.ui;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTrackVideo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackResponse extends BaseResponse {
    @Override
    public void parse(String response) throws JSONException {
        super.parse(response);
        if (getStatusCode().isSuccess()) {
            JSONArray bodyArray = JsonUtils.optJSONArray(getBody(), "track_list");
            if (bodyArray != null) {
                for (int i = 0; i < bodyArray.length(); i++) {
                    this.data = new MXMCoreTrack(getStatusCode().getCode());
                    // Each entry wraps its track under a "track" key. getJSONObject throws
                    // JSONException when it is missing, ending the parse with earlier tracks
                    // already in list.
                    JSONObject jo = bodyArray.getJSONObject(i);
                    ((MXMCoreTrack) this.data).fromJson(jo.getJSONObject("track"));
                    // isNull is true for both a missing key and JSON null, so either skips video
                    // handling.
                    if (!jo.isNull("video_list")) {
                        JSONArray videoList = jo.getJSONArray("video_list");
                        if (videoList != null) {
                            // The videos are wrapped in a TrackVideoList only so that
                            // getBestEmbeddableVideo can pick one.
                            TrackVideoList list = new TrackVideoList();
                            ArrayList<MXMCoreTrackVideo> videos = new ArrayList();
                            for (int j = 0; j < videoList.length(); j++) {
                                // Each video entry wraps its data under a "video" key.
                                videos.add(new MXMCoreTrackVideo(videoList.getJSONObject(j).getJSONObject("video")));
                            }
                            list.setList(videos);
                            ((MXMCoreTrack) this.data).setVideo(list.getBestEmbeddableVideo());
                        }
                    }
                    this.list.add(this.data);
                }
                // Both success paths return here, so available is left as the header set it.
                return;
            }
            return;
        }
        this.data = new MXMCoreTrack(getStatusCode().getCode());
        this.available = 0;
    }

    @Override
    public Object getData() {
        return getTrack();
    }

    public MXMCoreTrack getTrack() {
        MXMCoreTrack track = (MXMCoreTrack) super.getData();
        if (track == null) {
            // Fallback when data is still null, e.g. before parse or after an empty track_list.
            track = new MXMCoreTrack(703);
        }
        if (getStatusCode() != null) {
            track.setStatusCode(getStatusCode());
        }
        return track;
    }
}
