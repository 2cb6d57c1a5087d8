/*
 * Extends the SDK track model with app-side state: local names and ids, two cache timestamps,
 * starring, feedback, an explicit value, edit and share URLs, a Spotify id, a video and
 * translations. This state moves three ways, and each must be kept in step when a field is added.
 * toJson and fromJson exchange it as JSON, with the full flag gating some keys. writeToParcel and
 * readFromParcel add fields after the superclass in one fixed order. copyFrom carries part of the
 * state over from another instance. reset returns fields to defaults, and every cover-art getter
 * passes the superclass URL through VariousUtils.toHttps.
 */
package com.landalor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.core.model.MXMSDKTrack;

import app.ui.VariousUtils;
import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMCoreTrack extends MXMSDKTrack {

	/**
	 * Set only through setLyricsFlag and the parcel; neither toJson nor fromJson reads or writes
	 * it.
	 */
	private boolean lyricsFlag;

	private String trackLocalName = null;
	private String artistLocalName = null;
	private String albumLocalName = null;

	/** Edit page url */
	private String trackEditUrl = null;
	/** Sharable song page url */
	private String trackShareUrl = null;

	/** Spotify identifier */
	private String spotifyId;

	/** Track identifier */
	private String trackIdentifier;

	/** Local track identifier */
	private long localTrackId;

	/** Local artist identifier */
	private long localArtistId;

	/**
	 * These hold millisecond wall-clock timestamps when set by setTrackTtlToNow or
	 * setTrackTtl2ToNow. reset puts -1 in both, and getMaxTrackTtl reports the later of the two.
	 */
	private long trackTtl;
	private long trackTtl2;

	/** 0 means not starred, 1 = starred */
	private int starred;
	/**
	 * Stored as a boolean, but setFeedbackSent takes an int and the parcel stores it as 1 or 0.
	 */
	private boolean feedbackSent;
	/** Timestamp for when the track was starred. */
	private long starredTimestamp;

	private int explicit;

	private MXMCoreTrackVideo video;

	/** The translations */
	protected MXMTranslationsList translations;
	/** A flag for updating translations. */
	private boolean translationsUpdated;

	private String commonTrackVanityId;

	/**
	 * Both commontrack fields are -1 or null after reset, and they reach JSON only when toJson is
	 * called with full set.
	 */
	private long commontrackId;

	public MXMCoreTrack() {
		super();
	}

	public MXMCoreTrack(Parcel in) {
		super(in);
	}

	public MXMCoreTrack(int statusCode) {
		super(statusCode);
	}

	public MXMCoreTrack(StatusCode statusCode) {
		super(statusCode);
	}

	public MXMCoreTrack(JSONObject json) {
		super(json);
	}

	/**
	 * Clears the fields declared here to their empty values; localTrackId, localArtistId and
	 * blocked are left as they were.
	 */
	@Override
	protected void reset() {
		super.reset();
		lyricsFlag = false;
		trackIdentifier = null;
		trackTtl = -1;
		trackTtl2 = -1;
		starred = 0;
		starredTimestamp = 0;
		feedbackSent = false;
		trackLocalName = null;
		artistLocalName = null;
		albumLocalName = null;
		explicit = 0;
		trackEditUrl = null;
		trackShareUrl = null;
		spotifyId = null;
		video = null;
		translations = null;
		translationsUpdated = false;
		this.commonTrackVanityId = null;
		this.commontrackId = -1;
	}

	@Override
	public JSONObject toJson(boolean full) throws JSONException {

		final JSONObject json = super.toJson(full);

		// The two local ids are written in both compact and full output.
		json.put("local_track_id", localTrackId);
		json.put("local_artist_id", localArtistId);

		// Only full output carries the cache timestamps, starring, feedback, local names and
		// commontrack ids, so fromJson finds none of these keys in a compact object.
		if (full) {
			json.put("track_ttl", trackTtl);
			json.put("track_ttl2", trackTtl2);
			json.put("starred", starred);
			json.put("starred_timestamp", starredTimestamp);
			json.put("track_local_name", trackLocalName);
			json.put("artist_local_name", artistLocalName);
			json.put("album_local_name", albumLocalName);
			json.put("feedback_sent", feedbackSent);
			json.put("commontrack_vanity_id", this.commonTrackVanityId);
			json.put("commontrack_id", this.commontrackId);
		}
		// Explicit, the edit and share URLs and the Spotify id are written whatever the value of
		// full.
		json.put("explicit", explicit);
		json.put("track_edit_url", trackEditUrl);
		json.put("track_share_url", trackShareUrl);
		json.put("track_spotify_id", spotifyId);

		return json;
	}

	/**
	 * Reads the keys toJson writes, plus the translation status array. The superclass gets the
	 * original object, while this class reads its keys from the nested track object when one is
	 * present.
	 */
	@Override
	public void fromJson(final JSONObject json) {
		super.fromJson(json);

		JSONObject root = json;
		// Accepts both a bare track object and a wrapper such as {"track": {...}}; in the second
		// case every key below is read from the inner object.
		if (JsonUtils.hasKey(root, "track"))
			root = JsonUtils.optJSONObject(root, "track");

		trackLocalName = JsonUtils.optString(root, "track_local_name");
		artistLocalName = JsonUtils.optString(root, "artist_local_name");
		albumLocalName = JsonUtils.optString(root, "album_local_name");

		localTrackId = JsonUtils.optLong(root, "local_track_id");
		localArtistId = JsonUtils.optLong(root, "local_artist_id");

		spotifyId = JsonUtils.optString(root, "track_spotify_id");
		explicit = JsonUtils.optInt(root, "explicit");

		trackTtl = JsonUtils.optLong(root, "track_ttl");
		// A missing track_ttl2 key yields 0 here, not the -1 that reset sets.
		trackTtl2 = JsonUtils.optLongOrDefault(root, "track_ttl2", 0L);
		starred = JsonUtils.optInt(root, "starred");
		starredTimestamp = JsonUtils.optLong(root, "starred_timestamp");
		// A missing feedback_sent key counts as not sent.
		feedbackSent = JsonUtils.optBooleanOrDefault(root, "feedback_sent",
				false);

		trackEditUrl = JsonUtils.optString(root, "track_edit_url");
		trackShareUrl = JsonUtils.optString(root, "track_share_url");

		this.commonTrackVanityId = JsonUtils.optString(root,
				"commontrack_vanity_id");
		this.commontrackId = JsonUtils.optLong(root, "commontrack_id");

		// Translations are replaced only when the status array key is present; otherwise this
		// method leaves the current list untouched.
		if (JsonUtils.hasKey(root, "track_lyrics_translation_status"))
			translations = new MXMTranslationsList(JsonUtils.optJSONArray(root,
					"track_lyrics_translation_status"));
	}

	/**
	 * A track the API found: a success status and a positive id.
	 */
	public boolean isValid() {
		// The null check comes first, so a track without a status code returns false instead of
		// throwing; a success status with id 0 is still invalid.
		return getStatusCode() != null && getStatusCode().isSuccess() && getTrackId() > 0;
	}

	public long getLocalTrackId() {
		return localTrackId;
	}

	public void setLocalTrackId(final long localTrackId) {
		this.localTrackId = localTrackId;
	}

	public long getLocalArtistId() {
		return localArtistId;
	}

	public void setLocalArtistId(final long localArtistId) {
		this.localArtistId = localArtistId;
	}

	/**
	 * Assigns exactly as setLocalArtistId does.
	 */
	public void setLocalArtistIdRaw(final long localArtistId) {
		this.localArtistId = localArtistId;
	}

	public String getTrackIdentifier() {
		return trackIdentifier;
	}

	public void setTrackLocalName(final String n) {
		trackLocalName = n;
	}

	public String getTrackLocalName() {
		return trackLocalName;
	}

	public void setArtistLocalName(String n) {
		artistLocalName = n;
	}

	public String getArtistLocalName() {
		return artistLocalName;
	}

	/** @see #setAlbumLocalName(String) */
	public String getAlbumLocalName() {
		return albumLocalName;
	}

	public void setAlbumLocalName(String n) {
		this.albumLocalName = n;
	}

	public long getMaxTrackTtl() {
		// Example: after reset both are -1, and setTrackTtl2ToNow alone makes the result the
		// current time, since -1 loses to any real timestamp.
		return Math.max(trackTtl, trackTtl2);
	}

	public long getTrackTtl() {
		return trackTtl;
	}

	public long getTrackTtl2() {
		return trackTtl2;
	}

	public void setTrackTtlToNow() {
		// Stores the current time in milliseconds, not a duration.
		trackTtl = System.currentTimeMillis();
	}

	public void setTrackTtl(long trackTtl) {
		this.trackTtl = trackTtl;
	}

	public void setTrackTtl2(long trackTtl2) {
		this.trackTtl2 = trackTtl2;
	}

	public void setTrackTtl2ToNow() {
		trackTtl2 = System.currentTimeMillis();
	}

	public boolean isStarred() {
		// Only the exact value 1 counts: a status of 2 set through setStarred(int, long) reads as
		// not starred, while getStarred returns 2.
		return starred == 1;
	}

	public int getStarred() {
		return starred;
	}

	public long getStarredTimestamp() {
		return starredTimestamp;
	}

	public void setStarred(final boolean starred, long starTimestamp) {
		// Booleans map to 1 and 0. The timestamp is stored either way, so unstarring with a time
		// records that time.
		this.starred = starred ? 1 : 0;
		this.starredTimestamp = starTimestamp;
	}

	/**
	 * 0 means not starred, 1 = starred
	 */
	public void setStarred(int starredStatus, long starTimestamp) {
		this.starred = starredStatus;
		this.starredTimestamp = starTimestamp;
	}

	/** 0 not sent, any other value is sent. */
	public void setFeedbackSent(int feedbackSent) {
		// Example: 0 gives false, while 1, 2 or -1 all give true.
		this.feedbackSent = feedbackSent == 0 ? false : true;
	}

	public boolean isFeedbackSent() {
		return this.feedbackSent;
	}

	public void setExplicit(final int explicit) {
		this.explicit = explicit;
	}

	public int getExplicit() {
		return explicit;
	}

	public String getTrackEditUrl() {
		return trackEditUrl;
	}

	public void setTrackEditUrl(String trackEditUrl) {
		this.trackEditUrl = trackEditUrl;
	}

	public String getTrackShareUrl() {
		return trackShareUrl;
	}

	public void setTrackShareUrl(String trackShareUrl) {
		this.trackShareUrl = trackShareUrl;
	}

	public void setSpotifyId(String spotifyId) {
		this.spotifyId = spotifyId;
	}

	public String getSpotifyId() {
		return spotifyId;
	}

	public boolean hasSpotifyId() {
		// False for both a null and an empty id.
		return !TextUtils.isEmpty(spotifyId);
	}

	public MXMCoreTrackVideo getVideo() {
		return video;
	}

	public void setVideo(MXMCoreTrackVideo video) {
		this.video = video;
	}

	public boolean isLyricsFlag() {
		return lyricsFlag;
	}

	/** Set when the matcher answered in BLOCKED mode; not parcelled. */
	private transient boolean blocked;

	/**
	 * reset does not clear this flag, and toJson does not write it.
	 */
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setLyricsFlag(boolean lyricsFlag) {
		this.lyricsFlag = lyricsFlag;
	}

	public MXMTranslationsList getTranslations() {
		return translations;
	}

	public void setTranslations(MXMTranslationsList translations) {
		this.translations = translations;
	}

	public void setTranslationsUpdated(boolean translationsUpdated) {
		this.translationsUpdated = translationsUpdated;
	}

	public String getCommonTrackVanityId() {
		return commonTrackVanityId;
	}

	public void setCommonTrackVanityId(String commonTrackId) {
		this.commonTrackVanityId = commonTrackId;
	}

	public long getCommontrackId() {
		return commontrackId;
	}

	public void setCommontrackId(long commontrackId) {
		this.commontrackId = commontrackId;
	}

	/**
	 * Copies info from another track object into this one.
	 *
	 * @param from
	 *            The source
	 */
	public void copyFrom(final MXMCoreTrack from, final boolean includeLocal) {

		// Local names are copied only when includeLocal is false, and the album local name is not
		// copied in either case.
		if (!includeLocal) {
			artistLocalName = from.artistLocalName;
			trackLocalName = from.trackLocalName;
		}

		// Feedback, the identifier, both local ids and starring are copied unconditionally; other
		// fields, such as the URLs, video and translations, are left as they are.
		feedbackSent = from.feedbackSent;

		trackIdentifier = from.trackIdentifier;

		localArtistId = from.localArtistId;
		localTrackId = from.localTrackId;

		starred = from.starred;
		starredTimestamp = from.starredTimestamp;
	}

	@Override
	public String getCoverArt100() {
		// Each cover-art getter here, including the size-based ones below, returns the superclass
		// URL run through VariousUtils.toHttps.
		return VariousUtils.toHttps(super.getCoverArt100());
	}

	@Override
	public String getCoverArt350() {
		return VariousUtils.toHttps(super.getCoverArt350());
	}

	@Override
	public String getCoverArt500() {
		return VariousUtils.toHttps(super.getCoverArt500());
	}

	@Override
	public String getCoverArt800() {
		return VariousUtils.toHttps(super.getCoverArt800());
	}

	@Override
	public String getCoverArtForSize(float screenDensity, float screenWidth) {
		return VariousUtils.toHttps(super.getCoverArtForSize(screenDensity,
				screenWidth));
	}

	@Override
	public String getCoverArt(Context context, int maxWidth) {
		return VariousUtils.toHttps(super.getCoverArt(context, maxWidth));
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The superclass writes first, then the fields here, in an order readFromParcel reads back
		// one for one. Adding, moving or retyping a write without the matching read shifts every
		// later value.
		super.writeToParcel(out, flags);
		out.writeLong(localArtistId);
		out.writeLong(localTrackId);

		out.writeLong(trackTtl);
		out.writeLong(trackTtl2);

		out.writeInt(starred);
		out.writeLong(starredTimestamp);

		out.writeString(trackIdentifier);

		// Booleans travel as int 1 or 0, except lyricsFlag below, which is a single byte; the
		// reader must use the same width.
		out.writeInt(feedbackSent ? 1 : 0);

		out.writeInt(explicit);

		out.writeString(trackEditUrl);
		out.writeString(trackShareUrl);

		out.writeString(spotifyId);

		// Nested parcelables are written with flags 0 and read back in readFromParcel with their
		// own class loader.
		out.writeParcelable(video, 0);

		out.writeString(trackLocalName);
		out.writeString(artistLocalName);
		out.writeString(albumLocalName);

		out.writeByte((byte) (lyricsFlag ? 1 : 0));

		out.writeParcelable(translations, 0);
		out.writeInt(translationsUpdated ? 1 : 0);

		out.writeString(commonTrackVanityId);
		out.writeLong(commontrackId);
	}

	@Override
	public void readFromParcel(Parcel in) {
		// Reads in the exact order of writeToParcel, superclass first.
		super.readFromParcel(in);

		localArtistId = in.readLong();
		localTrackId = in.readLong();

		trackTtl = in.readLong();
		trackTtl2 = in.readLong();

		starred = in.readInt();
		starredTimestamp = in.readLong();

		trackIdentifier = in.readString();

		// Only 1 reads as true, matching the 1 or 0 written.
		feedbackSent = (in.readInt() == 1);

		explicit = in.readInt();

		trackEditUrl = in.readString();
		trackShareUrl = in.readString();

		spotifyId = in.readString();

		video = in.readParcelable(MXMCoreTrackVideo.class.getClassLoader());

		trackLocalName = in.readString();
		artistLocalName = in.readString();
		albumLocalName = in.readString();

		lyricsFlag = in.readByte() == 1;

		translations = in.readParcelable(MXMTranslationsList.class
				.getClassLoader());
		translationsUpdated = in.readInt() == 1;

		commonTrackVanityId = in.readString();
		commontrackId = in.readLong();
	}

	@Override
	public boolean equals(final Object object) {
		if (object == null)
			return false;

		if (!(object instanceof MXMCoreTrack))
			return false;

		final MXMCoreTrack sibling = (MXMCoreTrack) object;
		return getTrackId() == sibling.getTrackId();
	}

	/**
	 * Rebuilds a track from a parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<MXMCoreTrack> CREATOR = new Parcelable.Creator<MXMCoreTrack>() {
		@Override
		public MXMCoreTrack createFromParcel(Parcel in) {
			return new MXMCoreTrack(in);
		}

		@Override
		public MXMCoreTrack[] newArray(int size) {
			return new MXMCoreTrack[size];
		}
	};
}
