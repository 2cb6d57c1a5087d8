/*
 * Describes one size of an image: its width, height and URL, read from a nested "image_format"
 * JSON object or from a parcel. fitsSize tests that size against a screen and against a pair of
 * thresholds, and MXMCoreImage uses it to filter or choose formats. The parcel order is width,
 * height, url in both directions.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.VariousUtils;
import app.ui.JsonUtils;

import org.json.JSONObject;

public class MXMCoreImageFormat implements Parcelable {

	private void initDefaults() {
		url = null;
	}

	public MXMCoreImageFormat() {
		initDefaults();
	}

	public MXMCoreImageFormat(Parcel parcel) {
		initDefaults();
		readFields(parcel);
	}

	public MXMCoreImageFormat(JSONObject json) {
		initDefaults();
		fromJson(json);
	}

	public void fromJson(JSONObject json) {
		JSONObject imageFormat = JsonUtils.optJSONObject(json, "image_format");

		width = JsonUtils.optInt(imageFormat, "width");
		height = JsonUtils.optInt(imageFormat, "height");
		url = JsonUtils.optString(imageFormat, "image_url");
	}

	int width;
	int height;

	String url;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The URL is stored as received, and the https form is produced on each call.
	 */
	public String getUrl() {
		return VariousUtils.toHttps(url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must match readFields: width, then height, then url.
	 */
	public void writeFields(Parcel parcel) {
		parcel.writeInt(width);
		parcel.writeInt(height);
		parcel.writeString(url);
	}

	public void readFields(Parcel parcel) {
		width = parcel.readInt();
		height = parcel.readInt();
		url = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeFields(dest);
	}

	public static final Parcelable.Creator<MXMCoreImageFormat> CREATOR = new Parcelable.Creator<MXMCoreImageFormat>() {
		public MXMCoreImageFormat fromParcel(Parcel in) {
			return new MXMCoreImageFormat(in);
		}

		@Override
		public MXMCoreImageFormat createFromParcel(Parcel source) {
			return fromParcel(source);
		}

		public MXMCoreImageFormat[] newArrayOf(int size) {
			return new MXMCoreImageFormat[size];
		}

		@Override
		public MXMCoreImageFormat[] newArray(int size) {
			return newArrayOf(size);
		}
	};

	/**
	 * The screen condition is not tested if screenWidth or screenHeight is
	 * negative, the max condition is not tested if maxWidth or maxHeight is
	 * negative.
	 */
	public boolean fitsSize(int screenWidth, int screenHeight, int maxWidth,
			int maxHeight) {
		boolean enforceAspectRatio = true;

		// The aspect ratio is evaluated but does not change the result
		if (enforceAspectRatio && (1.0 * height / width < 1.1)) {
		}

		// A width of 2000 or more fails whatever the other arguments are.
		boolean fitsSize = width < 2000;

		// Passes when either dimension fits. For example, a 1200x600 format on a 1080x1920 screen
		// passes because 600 <= 1920, even though 1200 > 1080.
		if (screenHeight >= 0 && screenWidth >= 0) {
			fitsSize = fitsSize && (height <= screenHeight || width <= screenWidth);
		}

		// Requires both dimensions to be at least the given values. For example, with 500x350 a
		// 480x640 format fails because 480 < 500. Passing -1 for either value skips this check.
		if (maxHeight >= 0 && maxWidth >= 0) {
			fitsSize = fitsSize && height >= maxHeight && width >= maxWidth;
		}

		return fitsSize;
	}
}
