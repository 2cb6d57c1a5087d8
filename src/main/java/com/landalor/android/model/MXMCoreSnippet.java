/*
 * Holds a short lyrics extract for a track with its language, restriction and tracking fields and
 * a status code. Every constructor runs reset() first, so fields start at defaults with status
 * 703; parseJson then marks any non-null object as 200. parseFromTrackJson pulls the nested
 * "snippet" object and turns any failure into a 404 snippet.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import app.ui.JsonUtils;

import org.json.JSONObject;

/**
 * Lyrics snippet of a track, parsed from its JSON representation.
 */
public class MXMCoreSnippet implements Cloneable, Parcelable {

	private StatusCode statusCode;

	long snippetId;
	private String snippetLanguage;
	private int restricted;
	private int instrumental;
	private String snippetBody;
	private String scriptTrackingUrl;
	private String pixelTrackingUrl;
	private String htmlTrackingUrl;
	private String updatedTime;

	/**
	 * Every constructor calls this first, so fields not set afterwards keep these values.
	 */
	private void reset() {
		statusCode = StatusCode.fromCode(703);
		snippetId = 0;
		snippetLanguage = null;
		restricted = 0;
		instrumental = 0;
		snippetBody = null;
		scriptTrackingUrl = null;
		pixelTrackingUrl = null;
		htmlTrackingUrl = null;
		updatedTime = null;
	}

	public MXMCoreSnippet() {
		reset();
	}

	public MXMCoreSnippet(int httpStatusCode) {
		reset();
		statusCode = StatusCode.fromCode(httpStatusCode);
	}

	public MXMCoreSnippet(StatusCode statusCode) {
		reset();
		this.statusCode = statusCode;
	}

	public MXMCoreSnippet(Parcel in) {
		reset();
		createSnippet(in);

	}

	public MXMCoreSnippet(JSONObject json) {
		reset();
		parseJson(json);
	}

	public void parseJson(JSONObject json) {

		if (json == null)
			return;

		// Missing keys fall back to the given defaults; the int read for snippet_id is widened to
		// long.
		this.snippetId = JsonUtils.optIntOrDefault(json, "snippet_id", 0);
		this.restricted = JsonUtils.optIntOrDefault(json, "restricted", 0);
		this.instrumental = JsonUtils.optIntOrDefault(json, "instrumental", 0);
		this.snippetLanguage = JsonUtils.optStringOrDefault(json,
				"snippet_language", null);
		this.snippetBody = JsonUtils.optStringOrDefault(json, "snippet_body",
				null);

		this.scriptTrackingUrl = JsonUtils.optStringOrDefault(json,
				"script_tracking_url", null);
		this.pixelTrackingUrl = JsonUtils.optStringOrDefault(json,
				"pixel_tracking_url", null);
		this.htmlTrackingUrl = JsonUtils.optStringOrDefault(json,
				"html_tracking_url", null);
		this.updatedTime = JsonUtils.optStringOrDefault(json, "updated_time",
				null);

		// Success is set whenever a non-null object arrives, even one holding none of the keys
		// above. A null object returns earlier and keeps the previous status.
		this.setStatusCodeValue(200);
	}

	public static MXMCoreSnippet parseFromTrackJson(JSONObject json) {
		try {
			// getJSONObject throws when "snippet" is absent or not an object, and a null json also
			// throws here; both end in a 404 snippet instead of an exception.
			JSONObject jSnippet = json.getJSONObject("snippet");
			return new MXMCoreSnippet(jSnippet);
		} catch (Exception e) {
			return new MXMCoreSnippet(404);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeSnippetToParcel(Parcel out) {

		out.writeLong(snippetId);
		out.writeString(snippetLanguage);
		out.writeInt(restricted);
		out.writeInt(instrumental);
		out.writeString(snippetBody);
		out.writeString(scriptTrackingUrl);
		out.writeString(pixelTrackingUrl);
		out.writeString(htmlTrackingUrl);
		out.writeString(updatedTime);
		// Status goes last as its int code; createSnippet reads the fields in this same order and
		// rebuilds the StatusCode from it.
		out.writeInt(statusCode.getCode());

	}

	public void createSnippet(Parcel in) {

		snippetId = in.readLong();
		snippetLanguage = in.readString();
		restricted = in.readInt();
		instrumental = in.readInt();
		snippetBody = in.readString();
		scriptTrackingUrl = in.readString();
		pixelTrackingUrl = in.readString();
		htmlTrackingUrl = in.readString();
		updatedTime = in.readString();
		statusCode = StatusCode.fromCode(in.readInt());

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeSnippetToParcel(dest);
	}

	public static final Parcelable.Creator<MXMCoreSnippet> CREATOR = new Parcelable.Creator<MXMCoreSnippet>() {
		@Override
		public MXMCoreSnippet createFromParcel(Parcel in) {
			return new MXMCoreSnippet(in);
		}

		@Override
		public MXMCoreSnippet[] newArray(int size) {
			return new MXMCoreSnippet[size];
		}
	};

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A shallow copy duplicates the primitive and String fields; the StatusCode reference is
		// shared with the original.
		MXMCoreSnippet clone = (MXMCoreSnippet) super.clone();
		return clone;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public void setStatusCodeValue(int statusCode) {
		this.statusCode = StatusCode.fromCode(statusCode);
	}

	public String getSnippetBody() {
		return snippetBody;
	}

}
