/*
 * Parses a track-video response and returns either the current video or the whole list. On
 * success, a video_list array fills the list; without one, the body itself becomes the single
 * video. A failed status gives an empty video with available 0. The getters stamp the response
 * status onto the videos they return, and the two best-video pickers choose the lowest-index
 * match, falling back to the first entry.
 */
package app.ui;

import com.landalor.android.model.MXMCoreTrackVideo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TrackVideoList extends BaseResponse {

	@Override
	public Object getData() {
		
		return getCurrentVideo();
	}
	
	@Override
	public void parse(final String response) throws JSONException { 
		
		super.parse(response);
		if(getStatusCode().isSuccessful()) {
			final JSONArray videos = JsonUtils.optJSONArray(getBody(), "video_list");
			if(videos != null) {
				for(int i = 0; i < videos.length(); i++) {
					// Each element is added to the list and also becomes data, so after the loop
					// data holds the last video.
					super.data = new MXMCoreTrackVideo(videos.getJSONObject(i).getJSONObject("video"));
					list.add((MXMCoreTrackVideo) super.data);
				}
			} else {
				// Only the single-video path sets available to 1; the list path leaves it
				// unchanged.
				available = 1;
				super.data = new MXMCoreTrackVideo(getBody());
			}
		} else {
			super.data = new MXMCoreTrackVideo();
			available = 0;
		}
	}
	
	public MXMCoreTrackVideo getCurrentVideo() {
		MXMCoreTrackVideo track = (MXMCoreTrackVideo) super.getData();
		if(track == null)
			track = new MXMCoreTrackVideo();
		if(getStatusCode() != null) {
			track.setStatus(getStatusCode());
		}
		return track;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<MXMCoreTrackVideo> getList() {
		if(super.getList() != null && getStatusCode() != null)
			for(MXMCoreTrackVideo track : (ArrayList<MXMCoreTrackVideo>) super.getList() )
				track.setStatus(getStatusCode());
			
		return super.getList();
	}
	
	public MXMCoreTrackVideo getBestEmbeddableVideo() {
		int bestVideo = -1;
		ArrayList<MXMCoreTrackVideo> videos = getList();
		// An empty list returns null.
		if(videos.size() <= 0)
			return null;
		// Scanning backward and overwriting bestVideo leaves the lowest matching index. Embeddable
		// videos at 1 and 3 give index 1, and no match gives index 0.
		for(int i = videos.size()-1; i >= 0; i--) {
			final MXMCoreTrackVideo trackVideo = videos.get(i);
			if(trackVideo.isMobileEmbeddable()) {
				bestVideo = i;
			}
		}
		if(bestVideo > -1) {
			return videos.get(bestVideo);
		} else {
			return videos.get(0);
		}
	}
	
	public MXMCoreTrackVideo getBestSubtitledVideo() {
		int bestVideo = -1;
		ArrayList<MXMCoreTrackVideo> videos = getList();
		if(videos.size() <= 0)
			return null;
		// Uses the same lowest-index rule, matching on subtitles instead.
		for(int i = videos.size()-1; i >= 0; i--) {
			final MXMCoreTrackVideo trackVideo = videos.get(i);
			if(trackVideo.hasVideoSubtitles()) {
				bestVideo = i;
			}
		}
		if(bestVideo > -1) {
			return videos.get(bestVideo);
		} else {
			return videos.get(0);
		}
	}

}
