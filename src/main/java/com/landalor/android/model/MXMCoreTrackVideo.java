/*
 * Holds a track video's URL, thumbnail, id, title, artist, length, identifier, and embedding and
 * subtitle flags, along with the raw JSON it came from and a status code. loadFromJson copies only
 * the keys present, so absent ones keep Java defaults, and then sets status code 200. A parcel
 * read also sets 200, because the status itself is not parcelled. reset puts the status back to
 * code 703 and drops the JSON.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMCoreTrackVideo implements Cloneable, Parcelable {

	/** Raw json */
	private JSONObject json;
	/** The status code */
	private StatusCode status = StatusCode.fromCode(703);

	private String videoThumbnail;
	private String videoUrl;
	private boolean mobileEmbeddable;
	private long videoId;
	private String videoTitle;
	private String videoArtist;
	private long videoLength;
	private String videoIdentifier;
	private boolean hasSubtitles;

	public MXMCoreTrackVideo() {
		reset();
	}

	public MXMCoreTrackVideo(final Parcel in) {
		reset();
		readFromParcel(in);
	}

	public MXMCoreTrackVideo(final JSONObject json) {
		reset();
		loadFromJson(json);
	}

	/**
	 * Called first by every constructor, so a video that neither JSON nor a parcel fills keeps
	 * status code 703.
	 */
	private void reset() {
		json = null;
		status = StatusCode.fromCode(703);
	}

	private void loadFromJson(final JSONObject json) {
		this.json = json;

		if (JsonUtils.hasKey(json, "video_url")) {
			videoUrl = JsonUtils.optString(json, "video_url");
		}
		if (JsonUtils.hasKey(json, "video_thumbnail")) {
			videoThumbnail = JsonUtils.optString(json, "video_thumbnail");
		}
		if (JsonUtils.hasKey(json, "mobile_embeddable")) {
			// Both flags are true only when the value is exactly 1.
			mobileEmbeddable = JsonUtils.optInt(json, "mobile_embeddable") == 1;
		}

		if (JsonUtils.hasKey(json, "has_subtitles")) {
			hasSubtitles = JsonUtils.optInt(json, "has_subtitles") == 1;
		}

		if (JsonUtils.hasKey(json, "video_id")) {
			videoId = JsonUtils.optLong(json, "video_id");
		}
		if (JsonUtils.hasKey(json, "video_title")) {
			videoTitle = JsonUtils.optString(json, "video_title");
		}
		if (JsonUtils.hasKey(json, "video_artist")) {
			videoArtist = JsonUtils.optString(json, "video_artist");
		}
		if (JsonUtils.hasKey(json, "video_identifier")) {
			videoIdentifier = JsonUtils.optString(json, "video_identifier");
		}

		if (JsonUtils.hasKey(json, "video_length")) {
			videoLength = JsonUtils.optLong(json, "video_length");
		}

		// Set whatever keys were found, so even an empty object ends with code 200.
		status = StatusCode.fromCode(200);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(final Parcel in) {

		videoUrl = in.readString();
		videoThumbnail = in.readString();

		try {
			// A null json is written as an empty string, which fails to parse here; the exception
			// is caught, and json stays null from reset.
			json = new JSONObject(in.readString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mobileEmbeddable = in.readInt() == 1;

		// The status is not in the parcel, so every video read from one gets code 200.
		status = StatusCode.fromCode(200);

		videoId = in.readLong();
		videoTitle = in.readString();
		videoArtist = in.readString();
		videoLength = in.readLong();

		videoIdentifier = in.readString();

		hasSubtitles = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Field order must match readFromParcel exactly, with the raw JSON string third and the
		// subtitle flag last.
		out.writeString(videoUrl);
		out.writeString(videoThumbnail);

		out.writeString((json != null) ? json.toString() : "");

		out.writeInt(mobileEmbeddable ? 1 : 0);

		out.writeLong(videoId);
		out.writeString(videoTitle);
		out.writeString(videoArtist);
		out.writeLong(videoLength);

		out.writeString(videoIdentifier);

		out.writeInt(hasSubtitles ? 1 : 0);
	}

	public void setStatus(final StatusCode status) {
		this.status = status;
	}

	///////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the web url for videos.
	 *
	 * @return A String representing the web url for videos.
	 */
	public String getVideoUrl() {
		return videoUrl;
	}

	public boolean isMobileEmbeddable() {
		return mobileEmbeddable;
	}

	public long getVideoLength() {
		return videoLength;
	}

	public String getVideoIdentifier() {
		return videoIdentifier;
	}

	public boolean hasVideoSubtitles() {
		return hasSubtitles;
	}

	public static final Parcelable.Creator<MXMCoreTrackVideo> CREATOR = new Parcelable.Creator<MXMCoreTrackVideo>() {
		@Override
		public MXMCoreTrackVideo createFromParcel(Parcel in) {
			return new MXMCoreTrackVideo(in);
		}

		@Override
		public MXMCoreTrackVideo[] newArray(int size) {
			return new MXMCoreTrackVideo[size];
		}
	};
}
