/*
 * Holds an image's id, credits and the list of sizes it is offered in, and picks among those sizes
 * for the current device. fromJson reads from a nested "image" object and adds one
 * MXMCoreImageFormat per entry of its format list. ImageSizeLimits measures the screen and chooses
 * size thresholds by tablet and density. filterBySize removes, in place, each format that fails
 * fitsSize with both checks, while getFormatForScreen picks a format using only the screen check.
 * Parcel output and input go through writeFields and readFields in matching order.
 */
package com.landalor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;

import app.ui.AndroidUtils;
import app.ui.AndroidUtils.ScreenDensity;
import app.ui.AppLogger;
import app.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXMCoreImage implements Parcelable {
	/**
	 * The list is created before any filling, so fromJson and readFields can add to it without a
	 * null check.
	 */
	private void initDefaults() {
		formats = new ArrayList<MXMCoreImageFormat>();

		imageId = -1L;
	}

	public MXMCoreImage() {
		initDefaults();
	}

	public MXMCoreImage(Parcel parcel) {
		initDefaults();
		readFields(parcel);
	}

	public MXMCoreImage(JSONObject json) {
		initDefaults();
		fromJson(json);
	}

	/**
	 * Returns true only for a non-empty url that ends in nocover.png. A null or empty url gives
	 * false.
	 */
	public static boolean isNoCover(String url) {
		return !TextUtils.isEmpty(url) && url.endsWith("nocover.png");
	}

	public void fromJson(JSONObject json) {
		JSONObject image = JsonUtils.optJSONObject(json, "image");

		imageId = JsonUtils.optLong(image, "image_id");
		author = JsonUtils.optString(image, "image_author");
		copyright = JsonUtils.optString(image, "image_copyright");
		sourceId = JsonUtils.optInt(image, "image_source_id");

		JSONArray formatArray = JsonUtils.optJSONArray(image,
				"image_format_list");
		// A missing list leaves formats empty. An entry that is not a JSON object is skipped, and
		// the remaining entries are still read.
		if (null != formatArray) {
			for (int i = 0; i < formatArray.length(); i++) {
				try {
					MXMCoreImageFormat imageFormat = new MXMCoreImageFormat(
							formatArray.getJSONObject(i));

					formats.add(imageFormat);
				} catch (JSONException e) {
				}
			}
		}
	}

	long imageId;

	String author;
	String copyright;

	int sourceId;

	/**
	 * Not set by fromJson; it only travels through the parcel.
	 */
	String extraText;
	ArrayList<MXMCoreImageFormat> formats;

	public int getSourceId() {
		return sourceId;
	}

	public ArrayList<MXMCoreImageFormat> getFormats() {
		return formats;
	}

	/**
	 * Reads the screen's pixel size and picks a threshold pair. Tablets get 350x350 at LDPI or
	 * MDPI and 500x350 otherwise. Phones get 0x0 at LDPI or MDPI, 350x350 at HDPI and 500x350 at
	 * any other density. The 0x0 pair lets any non-negative size pass the threshold check in
	 * fitsSize.
	 */
	class ImageSizeLimits {
		private int screenWidth;
		private int screenHeight;

		private int maxWidth;
		private int maxHeight;

		public ImageSizeLimits(Context context) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);

			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;

			maxWidth = 0;
			maxHeight = 0;

			ScreenDensity density = AndroidUtils.getDensity(context);
			if (AndroidUtils.isTablet(context)) {
				if (density.equals(ScreenDensity.LDPI)
						|| density.equals(ScreenDensity.MDPI)) {
					maxWidth = 350;
					maxHeight = 350;
				} else {
					maxWidth = 500;
					maxHeight = 350;
				}
			} else {
				if (density.equals(ScreenDensity.LDPI)
						|| density.equals(ScreenDensity.MDPI)) {
					maxWidth = 0;
					maxHeight = 0;
				} else if (density.equals(ScreenDensity.HDPI)) {
					maxWidth = 350;
					maxHeight = 350;
				} else {
					maxWidth = 500;
					maxHeight = 350;
				}
			}
		}

		public int getMaxHeight() {
			return maxHeight;
		}

		public int getMaxWidth() {
			return maxWidth;
		}

		public int getScreenWidth() {
			return screenWidth;
		}

		public int getScreenHeight() {
			return screenHeight;
		}
	}

	/**
	 * Removes the formats that don't fit the screen and the density based size
	 * limits.
	 */
	public void filterBySize(Context context) {
		ImageSizeLimits sizeLimits = new ImageSizeLimits(context);

		// The index moves forward only when nothing is removed, because a removal shifts the next
		// element into the current slot. For example, with three formats where the first fails,
		// idx stays 0 and the former second format is tested next.
		int idx = 0;
		while (idx < formats.size()) {
			MXMCoreImageFormat format = formats.get(idx);

			if (!format.fitsSize(sizeLimits.getScreenWidth(),
					sizeLimits.getScreenHeight(), sizeLimits.getMaxWidth(),
					sizeLimits.getMaxHeight())) {
				formats.remove(idx);
			} else {
				idx++;
			}
		}
	}

	public MXMCoreImageFormat getFormatForScreen(Context context) {
		ImageSizeLimits sizeLimits = new ImageSizeLimits(context);

		MXMCoreImageFormat result = null;

		for (MXMCoreImageFormat format : formats) {
			/**
			 * Use the widest format that fits the screen, ignoring
			 * maxWidth/maxHeight
			 */
			if (format.fitsSize(sizeLimits.getScreenWidth(),
					sizeLimits.getScreenHeight(), -1, -1)) {
				/**
				 * It fits
				 */
				if (null == result || format.getWidth() >= result.getWidth()) {
					// Because the test uses >=, the last of several equally wide fitting formats
					// wins.
					result = format;
				}
			}
		}

		// result is null when the list is empty or no format fits the screen.
		if (null != result) {
			AppLogger.info("MXMImage",
					"Image size -> " + result.getWidth() + "/"
							+ result.getHeight());
		}

		return result;
	}

	/**
	 * The strict < keeps the first of several equally wide formats. An empty list gives null.
	 */
	public MXMCoreImageFormat getLargestFormat() {
		MXMCoreImageFormat result = null;
		for (MXMCoreImageFormat format : formats) {
			if (null == result) {
				result = format;
			} else if (result.getWidth() < format.getWidth()) {
				result = format;
			}
		}
		return result;
	}

	/**
	 * Mirrors getLargestFormat with >, so ties keep the first format and an empty list gives null.
	 */
	public MXMCoreImageFormat getSmallestFormat() {
		MXMCoreImageFormat result = null;
		for (MXMCoreImageFormat format : formats) {
			if (null == result) {
				result = format;
			} else if (result.getWidth() > format.getWidth()) {
				result = format;
			}
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeFields(Parcel parcel) {
		parcel.writeLong(imageId);
		parcel.writeString(author);
		parcel.writeString((copyright));
		parcel.writeInt(sourceId);
		parcel.writeString(extraText);
		parcel.writeTypedList(formats);
	}

	public void readFields(Parcel parcel) {
		imageId = parcel.readLong();
		author = parcel.readString();
		copyright = parcel.readString();
		sourceId = parcel.readInt();
		extraText = parcel.readString();
		// Cleared first so the list holds only the formats read from this parcel.
		formats.clear();
		parcel.readTypedList(formats, MXMCoreImageFormat.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeFields(dest);
	}

	public static final Parcelable.Creator<MXMCoreImage> CREATOR = new Parcelable.Creator<MXMCoreImage>() {
		public MXMCoreImage fromParcel(Parcel in) {
			return new MXMCoreImage(in);
		}

		@Override
		public MXMCoreImage createFromParcel(Parcel source) {
			return fromParcel(source);
		}

		public MXMCoreImage[] newArrayOf(int size) {
			return new MXMCoreImage[size];
		}

		@Override
		public MXMCoreImage[] newArray(int size) {
			return newArrayOf(size);
		}
	};
}
