/*
 * Holds one piece of user feedback and converts it between JSON, plain fields and Android parcels.
 * Every constructor first runs initDefaults, which sets an initial status code and a placeholder
 * track. It then fills the fields either from a JSON object or from a parcel. Only the JSON path
 * replaces the status code, and it does so as its last step, so an instance rebuilt from a parcel
 * keeps the initial code. writeToParcel and readFromParcel must visit the same fields in the same
 * order, with a presence byte in front of the optional feedback type and crowd user.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.ui.ResourceIds.StringIds;
import app.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for Feedback that a user leaves for a track, video, subtitle
 * etc.
 */
public class MXMCoreFeedback implements Serializable, Cloneable, Parcelable {

	/**
	 * The LYRICS_REPORT* values carry a string resource id for the UI, except
	 * LYRICS_REPORT_NOT_INSTRUMENTAL.
	 */
	public enum FeedbackType {

		/**
		 * Constants without a string id carry -1, meaning no label resource. readFromParcel maps a
		 * stored ordinal back through values(), so reordering or inserting constants changes what
		 * a parcel written earlier decodes to.
		 */
		LYRICS_MISSING(-1), LYRICS_OK(-1), LYRICS_KO(-1), LYRICS_GENERIC_KO(-1),
		LYRICS_CHANGED(-1), LYRICS_FAVOURITE_ADDED(-1), LYRICS_MUSIC_ID(-1),
		LYRICS_PUBLISHED(-1), LYRICS_SUBTITLE_ADDED(-1), TRACK_ANNOTATION(-1),
		LYRICS_REPORT_OFFENSIVE_WORDS(StringIds.offensive_words_or_spam),
		LYRICS_REPORT_INCOMPLETE_LYRICS(StringIds.incomplete_lyrics),
		LYRICS_REPORT_CONTAIN_MISTAKES(StringIds.contains_mistakes),
		LYRICS_REPORT_INSTRUMENTAL(StringIds.instrumental),
		LYRICS_REPORT_NOT_INSTRUMENTAL(-1),
		LYRICS_REPORT_COMPLETELY_WRONG(StringIds.completely_wrong_lyrics), SUBTITLE_REPORT_WRONG_SYNC(
				-1), TRANSLATION_REPORT_OFFENSIVE_WORD(
				-1), TRANSLATION_REPORT_WRONG_LANGUAGE(
				-1), TRANSLATION_REPORT_CONTAIN_MISTAKES(
				-1), TRANSLATION_REPORT_COMPLETELY_WRONG_TRANSLATION(
				-1), TRACK_REPORT_WRONG_METADATA(-1);

		int feedbackTypeStringId = -1;

		private FeedbackType(int stringId) {
			feedbackTypeStringId = stringId;
		}

		public int getFeedbackTypeStringId() {
			return feedbackTypeStringId;
		}
	}

	/**
	 * Android finds this static field by name when rebuilding instances. createFromParcel goes
	 * through the parcel constructor, so the defaults are set before any field is read.
	 */
	public static final Parcelable.Creator<MXMCoreFeedback> CREATOR = new Parcelable.Creator<MXMCoreFeedback>() {

		public MXMCoreFeedback fromParcel(final Parcel in) {
			return new MXMCoreFeedback(in);
		}

		@Override
		public MXMCoreFeedback createFromParcel(final Parcel source) {
			return fromParcel(source);
		}

		public MXMCoreFeedback[] newArrayOf(final int size) {
			return new MXMCoreFeedback[size];
		}

		@Override
		public MXMCoreFeedback[] newArray(final int size) {
			return newArrayOf(size);
		}
	};

	protected String key;

	protected String description;

	protected String appId;

	protected String createdDate;

	protected String lastUpdated;

	protected String createTimestamp;

	protected String updatedTime;

	protected long artistId;

	protected long imageId;

	protected long lyricsId;

	protected long videoId;

	protected long subtitleId;

	protected long commontrackId;

	protected String groupKey;

	protected FeedbackType feedbackType;

	protected int expired;
	
	/**
	 * Crosses the parcel as an int, 1 for true and 0 for false.
	 */
	protected boolean typeIdWeight;

	protected MXMCoreTrack track;

	/**
	 * Created at declaration, so fromJson can append to it and readTypedList can fill it in place
	 * without a null check.
	 */
	private List<MXMCoreFeedbackSelectedText> selectedTexts = new ArrayList<MXMCoreFeedbackSelectedText>();

	/**
	 * Keeps the source object exactly as passed in. It is not written to the parcel, so it stays
	 * null on an instance rebuilt from a parcel.
	 */
	protected JSONObject json;

	protected StatusCode statusCode;

	private String originalTitle;

	private String originalArtist;

	private MXMCrowdUser crowdUser;

	public MXMCoreFeedback() {
		initDefaults();
	}

	public MXMCoreFeedback(Parcel in) {
		initDefaults();
		readFromParcel(in);
	}

	public MXMCoreFeedback(JSONObject json) {
		initDefaults();
		fromJson(json);
	}

	/**
	 * Runs first in every constructor, so track is set before any filling. fromJson replaces track
	 * only when a "track" object is present, while readFromParcel always replaces it with whatever
	 * the parcel holds.
	 */
	protected void initDefaults() {
		statusCode = StatusCode.fromCode(703);
		track = new MXMCoreTrack(404);
	}

	protected void fromJson(final JSONObject json) {
		this.json = json;


		key = JsonUtils.optString(json, "key");
		groupKey = JsonUtils.optString(json, "group_key");
		appId = JsonUtils.optString(json, "app_id");

		lyricsId = JsonUtils.optLong(json, "lyrics_id");
		artistId = JsonUtils.optLong(json, "artist_id");
		imageId = JsonUtils.optLong(json, "image_id");
		videoId = JsonUtils.optLong(json, "video_id");
		subtitleId = JsonUtils.optLong(json, "subtitle_id");
		commontrackId = JsonUtils.optLong(json, "commontrack_id");

		// Upper-cases with the root locale so a value such as "lyrics_ok" matches LYRICS_OK
		// whatever the device locale. A value with no matching constant makes valueOf throw
		// IllegalArgumentException, which this method does not catch.
		feedbackType = FeedbackType.valueOf(JsonUtils.optString(json,
				"type_id").toUpperCase(Locale.ROOT));

		description = JsonUtils.optString(json, "description");

		lastUpdated = JsonUtils.optString(json, "last_updated");

		createTimestamp = JsonUtils.optString(json, "create_timestamp");

		updatedTime = JsonUtils.optString(json, "updated_time");

		createdDate = JsonUtils.optString(json, "created_date");

		expired = JsonUtils.optInt(json, "is_expired");
		
		typeIdWeight = JsonUtils.optBoolean(json, "type_id_weight");

		JSONObject trackJson = JsonUtils.optJSONObject(json, "track");

		if (null != trackJson) {
			track = new MXMCoreTrack(trackJson);
		}

		// Arrives as a string that holds a JSON array, not as a nested array, so it is parsed a
		// second time. Each element becomes one MXMCoreFeedbackSelectedText appended to the list.
		String selectedTextString = JsonUtils.optString(json, "selected_text");

		if(selectedTextString!=null) {
			JSONArray selectedTextsArray;
			// A parse error stops the loop and is only logged. Entries added before the failing
			// element stay in the list.
			try {
				selectedTextsArray = new JSONArray(selectedTextString);
				if(selectedTextsArray!=null) {
					for(int iterator=0; iterator<selectedTextsArray.length(); iterator++) {
						selectedTexts.add(new MXMCoreFeedbackSelectedText(selectedTextsArray.getJSONObject(iterator)));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		originalTitle = JsonUtils.optString(json, "original_title");
		originalArtist = JsonUtils.optString(json, "original_artist");
		
		// The crowd user is built from the parent object plus the key, not from the nested object.
		// It stays null when there is no "user" object.
		if(JsonUtils.optJSONObject(json, "user") != null) {
			crowdUser = new MXMCrowdUser(json, "user");
		}
		
		// Set last, so the status changes only when every step above finished without throwing.
		statusCode = StatusCode.fromCode(200);
	}

	/**
	 * Must read exactly the sequence writeToParcel writes. A change to one method needs the same
	 * change to the other, or every later field is read from the wrong position.
	 */
	protected void readFromParcel(final Parcel in) {

		key = in.readString();
		groupKey = in.readString();
		appId = in.readString();

		lyricsId = in.readLong();
		artistId = in.readLong();
		imageId = in.readLong();
		videoId = in.readLong();
		subtitleId = in.readLong();
		commontrackId = in.readLong();

		description = in.readString();

		lastUpdated = in.readString();

		createTimestamp = in.readString();

		updatedTime = in.readString();

		createdDate = in.readString();

		expired = in.readInt();

		typeIdWeight = in.readInt() == 1 ? true : false;
		
		track = in.readParcelable(MXMCoreTrack.class.getClassLoader());
		
		originalTitle = in.readString();
		originalArtist = in.readString();
		
		in.readTypedList(selectedTexts, MXMCoreFeedbackSelectedText.CREATOR);
		
		// A presence byte comes first. When it is 1, the next int is the constant's ordinal, so 0
		// decodes to LYRICS_MISSING. When it is 0, nothing more is read and the field keeps its
		// prior value, which is null on a new instance.
		boolean hasFeedbackType = in.readByte() == 1;

		if (hasFeedbackType) {
			feedbackType = FeedbackType.values()[in.readInt()];
		}
		
		boolean hasCrowdUser = in.readByte() == 1;
		if (hasCrowdUser) {
			crowdUser = in.readParcelable(MXMCrowdUser.class.getClassLoader());
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		dest.writeString(key);
		dest.writeString(groupKey);
		dest.writeString(appId);

		dest.writeLong(lyricsId);
		dest.writeLong(artistId);
		dest.writeLong(imageId);
		dest.writeLong(videoId);
		dest.writeLong(subtitleId);
		dest.writeLong(commontrackId);

		dest.writeString(description);

		dest.writeString(lastUpdated);

		dest.writeString(createTimestamp);

		dest.writeString(updatedTime);

		dest.writeString(createdDate);

		dest.writeInt(expired);
		
		dest.writeInt(typeIdWeight ? 1 : 0);
		
		dest.writeParcelable(track, flags);
		
		dest.writeString(originalTitle);
		dest.writeString(originalArtist);
		
		dest.writeTypedList(selectedTexts);
		
		// Optional values are written as a 1 or 0 byte, followed by the value only when it is
		// present. The reader's checks on these bytes depend on this layout.
		dest.writeByte((byte) (feedbackType != null ? 1 : 0));
		
		if (feedbackType != null)
			dest.writeInt(feedbackType.ordinal());
		
		dest.writeByte((byte) (crowdUser != null ? 1 : 0));
		
		if (crowdUser != null)
			dest.writeParcelable(crowdUser, flags);
	}

	public MXMCoreTrack getTrack(){
		return this.track;
	}

	public void setTrack(MXMCoreTrack track){
		this.track = track;
	}
	
	public FeedbackType getFeedbackType(){
		return this.feedbackType;
	}

	public void setFeedbackType(FeedbackType feedbackType){
		this.feedbackType = feedbackType;
	}

	/**
	 * Stores the number as its decimal string, so 1500 becomes "1500", because the same field also
	 * holds the raw create_timestamp string from JSON.
	 */
	public void setCreateTimestamp(long createTimestamp){
		this.createTimestamp = String.valueOf(createTimestamp);
	}

	/**
	 * Builds a new formatter on each call and pins it to UTC. A value not shaped like
	 * yyyy-MM-dd'T'HH:mm:ss'Z' makes parse throw ParseException, which is logged, and null is
	 * returned.
	 */
	public Date getLastUpdatedDate() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Date date = null;

		try {
			date = sdf.parse(lastUpdated);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	/**
	 * Returns the last updated time in milliseconds
	 * 
	 * @see #getLastUpdatedDate()
	 * @return -1 in case of exception, otherwise the timestamp in millis
	 */
	public long getLastUpdatedMillis() {

		// getLastUpdatedDate returns null after a parse failure, so getTime throws
		// NullPointerException. The broad catch turns that into the -1 result.
		try {
			return getLastUpdatedDate().getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}
	
	public String getGroupKey() {
		return groupKey;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}	

	public String getAppId() {
		return appId;
	}
	
	public long getLyricsId() {
		return lyricsId;
	}
	
	public long getArtistId() {
		return artistId;
	}
	
	public long getImageId() {
		return imageId;
	}
	public long getVideoId() {
		return videoId;
	}
	
	public long getSubtitleId() {
		return subtitleId;
	}

	public long getCommontrackId() {
		return commontrackId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getLastUpdated() {
		return lastUpdated;
	}

	public String getCreateTimestamp() {
		return createTimestamp;
	}
	
	public String getUpdatedTime() {
		return updatedTime;
	}
	
	public String getCreatedDate() {
		return createdDate;
	}

	public int getExpired() {
		return expired;
	}
	
	public boolean isTypeIdWeight() {
		return typeIdWeight;
	}

	/**
	 * Returns the internal list itself, so changes made by a caller show up in this object and in
	 * what it later writes to a parcel.
	 */
	public List<MXMCoreFeedbackSelectedText> getSelectedTexts() {
		return selectedTexts;
	}

	public MXMCrowdUser getCrowdUser() {
		return crowdUser;
	}
	
}
