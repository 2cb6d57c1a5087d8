/*
 * Holds the result of one audio-recognition search: track, album and artist text, mxm ids, a date
 * and a recording filename. An instance is filled from AcrCloudMetadata, from a Parcel or from a
 * database Cursor. It leaves through a Parcel, a JSON string, or ContentValues keyed by
 * finger_search_ columns. Each route copies its own subset of fields, so a value set through one
 * route is not always carried by another. The Parcel write and read must keep the same field
 * order.
 */
package com.landalor.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import app.ui.ConfigManager;
import app.ui.StringHelper;
import app.ui.LongValues;
import app.ui.AcrCloudMetadata;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMFingerprint implements Parcelable {


	/**
	 * Recreation goes through the Parcel constructor, so every rebuilt instance gets the
	 * initDefaults values before the parcel fields are read.
	 */
	public static final Parcelable.Creator<MXMFingerprint> CREATOR = new Parcelable.Creator<MXMFingerprint>() {

		@Override
		public MXMFingerprint createFromParcel(Parcel p_parcel) {
			return fromParcel(p_parcel);
		}

		public MXMFingerprint fromParcel(Parcel p_parcel) {
			return new MXMFingerprint(p_parcel);
		}

		@Override
		public MXMFingerprint[] newArray(int p_length) {
			return newFingerprintArray(p_length);
		}

		public MXMFingerprint[] newFingerprintArray(int p_length) {
			return new MXMFingerprint[p_length];
		}

	};

	String pcmFilename;
	/**
	 * -1 marks an unset date; toContentValues replaces any value of 0 or below with the current
	 * time.
	 */
	long date = -1;
	/**
	 * trackMxmId and artistMxmId use -1 for "no id"; toContentValues writes them only when they
	 * are above 0.
	 */
	private long trackMxmId = -1;
	private long artistMxmId = -1;
	private String searchKey;
	private String feedbackKey;
	private String lastSearch;
	private StatusCode status;
	private String recordingConfig;
	/**
	 * Kept as text; getDurationMillis parses it again on each call.
	 */
	private String durationMillis;
	private String albumArtist;
	private String albumGnId;
	private String albumReleaseYear;
	private String artistName;
	private String albumName;
	private String trackName;
	private String songPosition;
	private String trackGnId;
	private String coverArtUrl;
	private int trackNumber;
	private int albumTrackCount;
	String fingerprintHash;
	long trackId;
	long albumId;
	private long albumNumber;

	/**
	 * The status is set to 200 before the null check, so a null ftm still gives status 200, with
	 * every other field at its initDefaults or declared value.
	 */
	public MXMFingerprint(AcrCloudMetadata ftm) {
		initDefaults();
		status = StatusCode.fromCode(200);
		if(ftm==null) return;

		this.trackId = LongValues.invalidValue();
		this.albumId = LongValues.invalidValue();
		this.date = System.currentTimeMillis();

		this.albumArtist  = ftm.artistNames;
		this.albumName    = ftm.albumName;
		this.artistName   = ftm.artistNames;
		if(TextUtils.isEmpty(artistName)) {
			artistName = albumArtist;
		}
		this.fingerprintHash = null;
		this.trackName = ftm.title; 
		// String.valueOf stores the number as text; getDurationMillis converts it back.
		this.durationMillis = String.valueOf(ftm.durationMs);
		// Where in the song the recording was heard, kept as text like the duration.
		this.songPosition = String.valueOf(ftm.playOffsetMs);
		this.trackMxmId = -1;
		this.artistMxmId = -1;
		this.searchKey = null;

	}

	public MXMFingerprint(Parcel p_parcel) {
		initDefaults();
		readFromParcel(p_parcel);
	}

	public MXMFingerprint() {
		initDefaults();
	}

	public StatusCode getStatus() {
		return status;
	}

	/**
	 * This is the first step of every constructor. Status 703 stays in place unless the
	 * AcrCloudMetadata constructor replaces it with 200. readFromParcel never sets the status.
	 */
	private void initDefaults() {

		this.status = StatusCode.fromCode(703);
		this.searchKey = null;
		this.lastSearch = null;
		this.trackId = -1;
		this.albumId = 0;

	}




	public String getSearchKey() {
		return this.searchKey;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getTrackMxmId() {
		return trackMxmId;
	}

	public void setTrackMxmId(long trackMxmId) {
		this.trackMxmId = trackMxmId;
	}

	public void setArtistMxmId(long artistMxmId) {
		this.artistMxmId = artistMxmId;
	}

	public String getAlbumArtist() {
		return albumArtist;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String am) {
		albumName = am;
	}

	public String getAlbumReleaseYear() {
		return albumReleaseYear;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String an) {
		artistName = an;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String tn) {
		trackName = tn;
	}

	public String getSongPosition() {
		return songPosition;
	}


	/**
	 * Rounds to the nearest second by adding half a second before integer division: 1499 ms gives
	 * 1999 / 1000 = 1, and 1500 ms gives 2000 / 1000 = 2. Any negative result from
	 * getDurationMillis becomes -1.
	 */
	public long getDurationSeconds() {
		long millis = getDurationMillis();
		return (millis > -1) ? (500 + millis) / 1000 : -1;
	}

	public long getDurationMillis() {
		// Blank text and the literal "null" both mean unknown and give -1; "null" is what
		// String.valueOf writes for a null reference. Other non-numeric text makes Long.parseLong
		// throw NumberFormatException.
		if (StringHelper.isBlank(durationMillis) || durationMillis.equals("null"))
			return -1;
		else
			return Long.parseLong(durationMillis);
	}

	public String getTrackGnId() {
		return trackGnId;
	}

	public void setTrackGnId(String id) {
		trackGnId = id;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public String getCoverArtUrl() {
		return coverArtUrl;
	}

	public long getTrackId() {
		return trackId;
	}

	public long getAlbumNumber() {
		return albumNumber;
	}

	public void setFeedbackKey(String feedbackKey) {
		this.feedbackKey = feedbackKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p_out, int p_flags) {

		p_out.writeString(this.pcmFilename);
		p_out.writeString(this.recordingConfig);

		p_out.writeLong(this.date);
		p_out.writeLong(this.trackMxmId);
		p_out.writeLong(this.artistMxmId);
		p_out.writeString(albumArtist);
		p_out.writeString(albumGnId);
		p_out.writeString(albumName);
		p_out.writeString(albumReleaseYear);
		p_out.writeInt(albumTrackCount);
		p_out.writeString(artistName);
		p_out.writeString(trackName);
		p_out.writeString(songPosition);
		p_out.writeString(trackGnId);
		p_out.writeInt(trackNumber);
		p_out.writeString(searchKey);
		p_out.writeString(this.fingerprintHash);
		p_out.writeLong(albumId);
		p_out.writeLong(trackId);
		p_out.writeLong(albumNumber);
	}

	/**
	 * Mirrors writeToParcel step for step; a new field must be added at the same position in both
	 * methods.
	 */
	public void readFromParcel(Parcel p_in) {

		this.pcmFilename = p_in.readString();
		this.recordingConfig = p_in.readString();

		this.date = p_in.readLong();
		this.trackMxmId = p_in.readLong();
		this.artistMxmId = p_in.readLong();
		albumArtist = p_in.readString();
		albumGnId = p_in.readString();
		albumName = p_in.readString();
		albumReleaseYear = p_in.readString();
		albumTrackCount = p_in.readInt();
		artistName = p_in.readString();
		trackName = p_in.readString();
		songPosition = p_in.readString();
		trackGnId = p_in.readString();
		trackNumber = p_in.readInt();
		searchKey = p_in.readString();
		fingerprintHash = p_in.readString();
		albumId = p_in.readLong();
		trackId = p_in.readLong();
		albumNumber = p_in.readLong();
	}

	/**
	 * Returns an empty string instead of JSON when the mxm_save_pcm config value is false, and
	 * toContentValues then stores that empty string. albumName is written twice, under album_name
	 * and album_title, while searchKey and fingerprintHash are left out.
	 */
	public String toJson() throws JSONException {

		if(!((Boolean)ConfigManager.getValue("mxm_save_pcm"))) return "";
		
		JSONObject ffpObj = new JSONObject();
		ffpObj.put("date", date);
		ffpObj.put("pcm_filename", this.pcmFilename);
		ffpObj.put("recording_config", this.recordingConfig);
		ffpObj.put("track_mxm_id", trackMxmId);
		ffpObj.put("artist_mxm_id", artistMxmId);
		ffpObj.put("album_artist", albumArtist);
		ffpObj.put("album_gn_id", albumGnId);
		ffpObj.put("album_name", albumName);
		ffpObj.put("album_release_year", albumReleaseYear);
		ffpObj.put("album_title", albumName);
		ffpObj.put("album_track_count", albumTrackCount);
		ffpObj.put("artist_name", artistName);
		ffpObj.put("track_name", trackName);
		ffpObj.put("song_position", songPosition);
		ffpObj.put("track_gn_id", trackGnId);
		ffpObj.put("track_number", trackNumber);
		ffpObj.put("album_number", albumNumber);
		return ffpObj.toString();
	}


	public ContentValues toContentValues() throws JSONException {
		final ContentValues values = new ContentValues();

		// A date of 0 or below, such as the -1 default, is replaced by the current time so the row
		// gets a timestamp.
		long dateForDb = (date > 0) ? date : System.currentTimeMillis();
		values.put("finger_search_datetime", dateForDb);
		values.put("finger_search_track_gn_id", trackGnId);
		values.put("finger_search_track", trackName);
		values.put("finger_search_artist", artistName);
		values.put("finger_search_album", albumName);
		values.put("finger_search_data", this.toJson());
		values.put("finger_search_pcmfilename", this.pcmFilename);

		// Ids still at their -1 default are left out, so this object puts no value into these
		// columns.
		if (this.artistMxmId > 0)
			values.put("mxm_artist_id", artistMxmId);


		if (this.trackMxmId > 0)
			values.put("mxm_track_id", trackMxmId);

		if (this.feedbackKey != null)
			values.put("finger_search_feedback_key", feedbackKey);

		return values;
	}

	/**
	 * Reads by fixed column position: 1 is the artist mxm id, 2 the track mxm id, 3 the date, 4
	 * the album, 5 the artist, 6 the track, 7 the cover art URL and 8 the PCM filename. The cursor
	 * must supply columns in that order. Fields not read keep their current values.
	 */
	public void loadFromCursor(Cursor p_cursor) {
		this.date = p_cursor.getLong(3);
		this.albumName = p_cursor.getString(4);
		this.artistName = p_cursor.getString(5);
		this.trackName = p_cursor.getString(6);
		this.coverArtUrl = p_cursor.getString(7);
		this.pcmFilename = p_cursor.getString(8);

		this.trackMxmId = p_cursor.getLong(2);
		this.artistMxmId = p_cursor.getLong(1);
	}

	public interface FingerprintColumns {

		/**
		 * Each name is qualified with its table, tracks or fingerprint_searches, so a single query
		 * can select from both.
		 */
		String[] PROJECTION = new String[] {
				"fingerprint_searches._id",
				"tracks.track_id",
				"tracks.track_mxm_id",
				"tracks.track_title",
				"tracks.track_album_title",
				"tracks.track_album_coverart",
				"tracks.track_album_coverart_350_350",
				"tracks.track_album_coverart_500_500",
				"tracks.track_album_coverart_800_800",
				"tracks.track_duration",
				"tracks.track_artist_title",
				"tracks.artist_id",
				"tracks.track_lyric",
				"tracks.track_lyric_mxm_id",
				"tracks.track_lyric_copyright",
				"tracks.track_lyric_tracking",
				"tracks.artist_mxm_id",
				"tracks.track_status",
				"tracks.track_ttl",
				"tracks.track_starred",
				"tracks.track_starred_timestamp",
				"tracks.track_local_title",
				"tracks.track_local_artist_title",
				"tracks.track_feedback_sent",
				"tracks.track_instrumental",
				"tracks.track_has_subtitle",
				"tracks.track_lyrics_is_restricted",
				"tracks.track_lyrics_tracking_html",
				"tracks.track_explicit",
				"tracks.track_edit_url",
				"tracks.track_share_url",
				"tracks.track_spotify_id",
				"tracks.track_lyrics_tracking_pixel_url",
				"tracks.track_played_counter",
				"tracks.track_last_played",
				"tracks.track_ttl2",
				"tracks.track_confidence",
				"tracks.track_local_album_title",
				"fingerprint_searches.finger_search_datetime",
				"fingerprint_searches.finger_search_album",
				"fingerprint_searches.finger_search_artist",
				"fingerprint_searches.finger_search_track",
				"fingerprint_searches.finger_search_data",
				"fingerprint_searches.finger_search_pcmfilename",
				"fingerprint_searches.finger_search_track_gn_id",
				"fingerprint_searches.finger_search_track_coverart_gn",
				"fingerprint_searches.finger_search_feedback_key",
		};
	}

	@Override
	public String toString() {
		// Joins track, album and artist with underscores; a null field appears as the text null.
		return trackName + "_" + albumName + "_" + artistName;
	}

	public String getFingerprintHash() {
		return this.fingerprintHash;
	}
}
