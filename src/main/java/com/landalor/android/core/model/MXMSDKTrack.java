package com.landalor.android.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import java.io.Serializable;

import app.ui.AndroidUtils;
import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the basic information about a track provided by the
 * API.
 */
public class MXMSDKTrack implements Comparable, Parcelable, Cloneable, Serializable  {

	/**
	 * Orders tracks by artist name, then track name, through compareByArtistAndTrack. A null
	 * argument or one that is not a track ends in a ClassCastException.
	 */
	public int compareTo(final Object another) {
		return compareByArtistAndTrack((MXMSDKTrack) another);
	}

	private String albumName;
	private String artistName;
	private long artistId;
	private String coverArt100;
	private String coverArt350;
	private String coverArt500;
	private String coverArt800;
	private int instrumental;
	private long lyricsId;
	private int restricted;
	private long trackId;
	private String trackName;
	private int hasSubtitles;

	private int trackLength;
	private int trackConfidence;
	/**
	 * Kept when fromJson finds no status_code key. Replaced by the constructors that take a status
	 * code and by readFromParcel.
	 */
	private StatusCode statusCode = StatusCode.fromCode(703);

	public MXMSDKTrack() {
		super();
		reset();
	}

	public MXMSDKTrack(final int statusCode) {
		super();
		reset();
		this.statusCode = StatusCode.fromCode(statusCode);
	}

	/**
	 * Creates a new track from the values stored in a parcel.
	 * 
	 * @param p
	 *            Parcel to read from
	 */
	public MXMSDKTrack(final Parcel p) {
		super();
		// reset's defaults do not last here, because readFromParcel assigns every field.
		reset();
		readFromParcel(p);
	}

	/**
	 * Creates a new track with the specified status code.
	 * 
	 * @param statusCode
	 *            Message from the API
	 */
	public MXMSDKTrack(final StatusCode statusCode) {
		super();
		reset();
		this.statusCode = statusCode;
	}

	/**
	 * Creates a new track from an API response.
	 * 
	 * @param rawTrackData
	 *            Raw response from the API;
	 */
	public MXMSDKTrack(final JSONObject rawTrackData) {
		super();
		reset();
		fromJson(rawTrackData);
	}

	/**
	 * Set default values.
	 */
	protected void reset() {
		// -1 marks an id or the confidence as unknown. Names and instrumental are not touched here
		// and keep whatever they already held.
		trackId = -1;
		lyricsId = -1;
		artistId = -1;
		trackLength = 0;
		trackConfidence = -1;
		coverArt100 = null;
		coverArt350 = null;
		coverArt500 = null;
		coverArt800 = null;
		hasSubtitles = 0;
		restricted = 0;
	}

	/**
	 * Gets a JSON representation of the track.
	 * 
	 * @param includeStatusCode
	 *            True to include the status code in the object
	 */
	public JSONObject toJson(final boolean includeStatusCode) throws JSONException {
		final JSONObject jsonTrack = new JSONObject();
		if (includeStatusCode) {
			jsonTrack.put("status_code", statusCode.getCode());

		}
		jsonTrack.put("album_name", albumName);
		jsonTrack.put("artist_name", artistName);
		jsonTrack.put("album_coverart_100x100", coverArt100);
		jsonTrack.put("album_coverart_350x350", coverArt350);
		jsonTrack.put("album_coverart_500x500", coverArt500);
		jsonTrack.put("album_coverart_800x800", coverArt800);
		jsonTrack.put("track_name", trackName);
		jsonTrack.put("track_id", trackId);
		jsonTrack.put("artist_id", artistId);
		jsonTrack.put("lyrics_id", lyricsId);
		jsonTrack.put("track_length", trackLength);
		jsonTrack.put("track_confidence", trackConfidence);
		jsonTrack.put("instrumental", instrumental);
		jsonTrack.put("has_subtitles", hasSubtitles);
		// Derived, not stored. Any lyricsId above 0 gives 1, so both the default -1 and 0 give 0,
		// while 15 gives 1.
		jsonTrack.put("has_lyrics", lyricsId > 0 ? 1 : 0);
		jsonTrack.put("restricted", restricted);
		return jsonTrack;
	}

	/**
	 * Fills the object from a JSON representation of a track parsed from the
	 * API.
	 */
	public void fromJson(final JSONObject object) {
		JSONObject rawTrackData = object;
		// Accepts either a bare track object or one wrapped as {"track": {...}}.
		if (JsonUtils.hasKey(object, "track")) {
			rawTrackData = JsonUtils.optJSONObject(object, "track");
		}

		// Without a status_code key the current status stays: the field default, or the value
		// passed to a constructor.
		if (JsonUtils.hasKey(rawTrackData, "status_code")) {
			statusCode = StatusCode.fromCode(JsonUtils.optIntOrDefault(rawTrackData, "status_code", 200));
		}

		trackId = JsonUtils.optLong(rawTrackData, "track_id");
		artistId = JsonUtils.optLong(rawTrackData, "artist_id");
		lyricsId = JsonUtils.optLong(rawTrackData, "lyrics_id");
		trackName = JsonUtils.optString(rawTrackData, "track_name");
		albumName = JsonUtils.optString(rawTrackData, "album_name");
		artistName = JsonUtils.optString(rawTrackData, "artist_name");
		trackLength = JsonUtils.optInt(rawTrackData, "track_length");
		// -1 when absent, matching the unknown value set by reset.
		trackConfidence = JsonUtils.optIntOrDefault(rawTrackData, "track_confidence", -1);
		instrumental = JsonUtils.optInt(rawTrackData, "instrumental");
		hasSubtitles = JsonUtils.optInt(rawTrackData, "has_subtitles");
		restricted = JsonUtils.optInt(rawTrackData, "restricted");
		coverArt100 = JsonUtils.optString(rawTrackData, "album_coverart_100x100");
		coverArt350 = JsonUtils.optString(rawTrackData, "album_coverart_350x350");
		coverArt500 = JsonUtils.optString(rawTrackData, "album_coverart_500x500");
		coverArt800 = JsonUtils.optString(rawTrackData, "album_coverart_800x800");

	}

	/**
	 * Sets the status code.
	 */
	public void setStatusCode(final StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Gets the status code.
	 * 
	 * @return Status code.
	 */
	public StatusCode getStatusCode() {
		return statusCode;
	}

	public long getTrackId() {
		return trackId;
	}

	public void setTrackId(final long trackId) {
		this.trackId = trackId;
	}

	public long getArtistId() {
		return artistId;
	}

	public void setArtistId(final long artistId) {
		this.artistId = artistId;
	}

	public long getLyricsId() {
		return lyricsId;
	}

	public void setLyricsId(final long lyricsId) {
		this.lyricsId = lyricsId;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(final String name) {
		trackName = name;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(final String name) {
		artistName = name;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(final String name) {
		albumName = name;
	}

	public int getTrackLength() {
		return trackLength;
	}

	public void setTrackLength(final int trackLength) {
		this.trackLength = trackLength;
	}

	public void setTrackConfidence(final int trackConfidence) {
		this.trackConfidence = trackConfidence;
	}

	public int getTrackConfidence() {
		return trackConfidence;
	}

	public int getInstrumental() {
		return instrumental;
	}

	public boolean isInstrumental() {
		return instrumental == 1;
	}

	public void setInstrumental(final int instrumental) {
		this.instrumental = instrumental;
	}

	public void setHasSubtitles(final int hasSubtitles) {
		this.hasSubtitles = hasSubtitles;
	}

	public boolean hasSubtitles() {
		return hasSubtitles == 1;
	}

	public int getSubtitlesFlag() {
		return hasSubtitles;
	}

	public boolean isRestricted() {
		return restricted == 1;
	}

	public boolean isStatusOk() {
		// Besides 200, the codes 904 and 905 also count as success. A null status is never ok.
		return getStatusCode() != null && (getStatusCode().getCode() == 200 || getStatusCode().getCode() == 904 || getStatusCode().getCode() == 905);
	}

	/**
	 * Gets the cover art for the specified size. To avoid to show a poor
	 * quality image, the size must be greater or equal than the one specified,
	 * within the given tolerance.
	 * 
	 * @param size
	 *            Cover art size in pixels.
	 * @param tolerance
	 *            Percentage of tolerance (-1 to +1)
	 * @return URI of the cover art in the parameters's size. NULL if the cover
	 *         art is not available.
	 */
	public String getCoverArtForSize(final float size, final float tolerance) {
		// Both arrays are parallel and ordered smallest first, so the first non-empty cover that
		// meets the threshold is the smallest acceptable one.
		final float[] sizes = { 100, 350, 500, 800 };
		final String[] covers = { coverArt100, coverArt350, coverArt500, coverArt800 };

		for (int i = 0; i < sizes.length; i++) {
			if (TextUtils.isEmpty(covers[i])) {
				continue;
			}

			// the biggest size is returned as the last fallback
			if (i == sizes.length - 1) {
				return covers[i];
			}
			// The threshold is size * (1 - tolerance). With size 400 and tolerance 0.2 it is 320,
			// so 350 is chosen. With tolerance -0.25 it is 500.
			if (sizes[i] >= size * (1 - tolerance)) {
				return covers[i];
			}
		}

		// Reached only when all four covers are null or empty, since a non-empty 800 cover is
		// always returned.
		return null;
	}

	/**
	 * Get the cover art for the specified size
	 * 
	 * @param context
	 *            App context
	 * @param size
	 *            0 for 100x100, 1 for 350x350, 2 for 500x500, 3 for 800x800,
	 *            4 for the biggest available; for any other value, or when the
	 *            requested size is not available, the size is chosen from the
	 *            device's screen
	 */
	public String getCoverArt(final Context context, final int size) {
		// The final fallback returns coverArt100 even when it is null or empty.
		if (size == 4) { // biggest available
			if (!TextUtils.isEmpty(coverArt800)) {
				return coverArt800;
			} else if (!TextUtils.isEmpty(coverArt500)) {
				return coverArt500;
			} else if (!TextUtils.isEmpty(coverArt350)) {
				return coverArt350;
			} else {
				return coverArt100;
			}
		} else if (size != -1) {
			if (size == 3 && !TextUtils.isEmpty(coverArt800)) {
				return coverArt800;
			} else if (size == 2 && !TextUtils.isEmpty(coverArt500)) {
				return coverArt500;
			} else if (size == 1 && !TextUtils.isEmpty(coverArt350)) {
				return coverArt350;
			} else if (size == 0 && !TextUtils.isEmpty(coverArt100)) {
				return coverArt100;
			}
		}
		// Reached for size -1, for any value outside 0-4, and when the requested cover is empty.
		final boolean isTablet = AndroidUtils.isTablet(context);
		final AndroidUtils.ScreenDensity density = AndroidUtils.getDensity(context);

		// 800 goes only to tablets or HDPI/XHDPI screens, and 500 also serves MDPI. The last
		// branch can return null or empty when no cover exists.
		if (!TextUtils.isEmpty(coverArt800) && (isTablet || density.equals(AndroidUtils.ScreenDensity.XHDPI) || density.equals(AndroidUtils.ScreenDensity.HDPI))) {
			return coverArt800;
		} else if (!TextUtils.isEmpty(coverArt500) && (isTablet || density.equals(AndroidUtils.ScreenDensity.MDPI) || density.equals(AndroidUtils.ScreenDensity.XHDPI) || density.equals(AndroidUtils.ScreenDensity.HDPI))) {
			return coverArt500;

		} else if (!TextUtils.isEmpty(coverArt350)) {
			return coverArt350;
		} else {
			return coverArt100;
		}
	}

	/**
	 * Gets the URI of the cover art image in 100x100.
	 */
	public String getCoverArt100() {
		return coverArt100;
	}

	public void setCoverArt100(final String url) {
		coverArt100 = url;
	}

	/**
	 * Gets the URI of the cover art image in 350x350.
	 */
	public String getCoverArt350() {
		return coverArt350;
	}

	public void setCoverArt350(final String url) {
		coverArt350 = url;
	}

	/**
	 * Gets the URI of the cover art image in 500x500.
	 */
	public String getCoverArt500() {
		return coverArt500;
	}

	public void setCoverArt500(final String url) {
		coverArt500 = url;
	}

	/**
	 * Gets the URI of the cover art image in 800x800.
	 */
	public String getCoverArt800() {
		return coverArt800;
	}

	public void setCoverArt800(final String url) {
		coverArt800 = url;
	}

	/**
	 * Just compare two objects using track name & artist.
	 * 
	 * @param anotherObject
	 *            Object to compare with.
	 * @return 0 if the tracks have the same name/artist<br/>
	 *         &lt; 0 if the track's name/artist preceed the one specified as
	 *         parameter.<br/>
	 *         &gt; 0 if the track's name/artist follow the one specified as
	 *         parameter.
	 */
	public int compareByArtistAndTrack(final MXMSDKTrack anotherObject) {
		// null also fails instanceof, so a null argument throws here rather than a
		// NullPointerException.
		if (!(anotherObject instanceof MXMSDKTrack)) {
			throw new ClassCastException("A Song object expected.");
		}

		// Concatenation turns a null name into the text "null", so a track with no artist sorts as
		// if its artist were "null".
		final String a = getArtistName() + trackName;
		final String b = anotherObject.getArtistName() + anotherObject.getTrackName();

		return a.compareTo(b);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		// Shallow copy: the strings and the StatusCode reference are shared with the original.
		return super.clone();
	}

	public int describeContents() {
		// Nothing written to the parcel is a file descriptor.
		return 0;
	}

	public static final Parcelable.Creator<MXMSDKTrack> CREATOR = new Parcelable.Creator<MXMSDKTrack>() {
		public MXMSDKTrack createFromParcel(final Parcel p) {
			return new MXMSDKTrack(p);
		}

		public MXMSDKTrack[] newArray(final int x) {
			return new MXMSDKTrack[x];
		}
	};

	/**
	 * This write order is the parcel format, and readFromParcel must read the same types in the
	 * same order. instrumental is written twice, and both slots are read back. statusCode must be
	 * non-null here.
	 */
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(albumName);
		dest.writeString(artistName);
		dest.writeLong(artistId);
		dest.writeString(coverArt100);
		dest.writeString(coverArt350);
		dest.writeString(coverArt500);
		dest.writeString(coverArt800);
		dest.writeInt(instrumental);
		dest.writeLong(lyricsId);
		dest.writeLong(trackId);
		dest.writeString(trackName);
		dest.writeInt(trackLength);
		dest.writeInt(trackConfidence);
		dest.writeInt(statusCode.getCode());
		dest.writeInt(instrumental);
		dest.writeInt(hasSubtitles);
		dest.writeInt(restricted);
	}

	public void readFromParcel(final Parcel p) {
		albumName = p.readString();
		artistName = p.readString();
		artistId = p.readLong();
		coverArt100 = p.readString();
		coverArt350 = p.readString();
		coverArt500 = p.readString();
		coverArt800 = p.readString();
		instrumental = p.readInt();
		lyricsId = p.readLong();
		trackId = p.readLong();
		trackName = p.readString();
		trackLength = p.readInt();
		trackConfidence = p.readInt();
		statusCode = StatusCode.fromCode(p.readInt());
		// Matches the second instrumental write and overwrites the first read with the same value.
		instrumental = p.readInt();
		hasSubtitles = p.readInt();
		restricted = p.readInt();
	}
}
