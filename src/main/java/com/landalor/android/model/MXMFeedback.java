/*
 * Builds a profile activity feedback entry from one database row or from a Parcel, on top of
 * MXMCoreFeedback's fields. The projection lists the columns to query, and the column index fields
 * give each column's position in it, which setFromCursor uses to read the row. trackId is the only
 * field added here; it is parceled after all of the parent's fields.
 */
package com.landalor.android.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MXMFeedback extends MXMCoreFeedback
{
	/**
	 * Not part of the parent's parcel data, so it is written and read after the parent's fields.
	 */
	private long trackId;
	
	/**
	 * The column index fields below are hard-coded positions in this array, so adding, removing or
	 * reordering a column means updating those indexes as well.
	 */
	public static String[] projection = { "profile_activity._id",
        "profile_activity.app_id", "profile_activity.key", "profile_activity.group_key",
        "profile_activity.track_id", "profile_activity.commontrack_id",
        "profile_activity.lyrics_id", "profile_activity.subtitle_id",
        "profile_activity.artist_id", "profile_activity.image_id",
        "profile_activity.video_id", "profile_activity.type_id",
        "profile_activity.description", "profile_activity.last_updated",
        "profile_activity.create_timestamp", "profile_activity.updated_time",
        "profile_activity.created_date", "profile_activity.type_id_weight",
        "profile_activity.is_expired" };

	/**
	 * Column indexes in {@link #projection}
	 */
	private int idColumn = 0, appIdColumn = 1, keyColumn = 2, groupKeyColumn = 3, trackIdColumn = 4,
			commonTrackIdColumn =5,
			lyricsIdColumn=6, subtitleIdColumn=7, artistIdColumn=8, imageIdColumn=9, videoIdColumn=10,
			typeIdColumn=11, descriptionColumn=12, lastUpdatedColumn=13, createTimestampColumn=14,
			updatedTimeColumn=15, createdDateColumn=16, typeIdWeightColumn=17, isExpiredColumn=18;

	
	public MXMFeedback(Parcel in) {
		super (in);
	}
	
	/**
	 * Calls the parent's no-argument constructor implicitly, and field initializers run before
	 * this body, so the column indexes are set when setFromCursor reads them.
	 */
	public MXMFeedback(Cursor cursor)
	{
		setFromCursor(cursor);
	}
	
	/**
	 * Expects a cursor already moved to a row of a query that used projection, since every read
	 * goes by position.
	 */
	public void setFromCursor(Cursor cursor)
	{
		key 			=cursor.getString(keyColumn);
		groupKey 		= cursor.getString(groupKeyColumn);
		appId 			= cursor.getString(appIdColumn);
		trackId	 		= cursor.getLong(trackIdColumn);
		lyricsId 		= cursor.getLong(lyricsIdColumn);
		artistId 		= cursor.getLong(artistIdColumn);
		imageId 		= cursor.getLong(imageIdColumn);
		videoId 		= cursor.getLong(videoIdColumn);
		subtitleId 		= cursor.getLong(subtitleIdColumn);
		commontrackId 	= cursor.getLong(commonTrackIdColumn);
		// The stored type is upper-cased to match a FeedbackType constant name. An unknown name
		// throws IllegalArgumentException and a null value throws NullPointerException, and
		// neither is caught here.
		feedbackType 	= FeedbackType.valueOf(cursor.getString(typeIdColumn).toUpperCase());
		description 	= cursor.getString(descriptionColumn);
		lastUpdated 	= cursor.getString(lastUpdatedColumn);
		createTimestamp = cursor.getString(createTimestampColumn);
		updatedTime 	= cursor.getString(updatedTimeColumn);
		createdDate 	= cursor.getString(createdDateColumn);
		// Kept as the raw int from the row, unlike typeIdWeight below.
		expired 		= cursor.getInt(isExpiredColumn);
		// Only 1 maps to true; 0, 2 or any other value gives false.
		typeIdWeight 	= cursor.getInt(typeIdWeightColumn)==1?true:false;
		
	}

	public long getTrackId() {
		return trackId;
	}

	@Override
	protected void readFromParcel (Parcel in) {
		// Must mirror writeToParcel: the parent's fields first, then trackId last.
		super.readFromParcel(in);
		trackId = in.readLong();	
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(trackId);		
	}

	/**
	 * Required by Parcelable; createFromParcel goes through the Parcel constructor and so through
	 * the parent's parcel reading.
	 */
	public static final Parcelable.Creator<MXMFeedback> CREATOR = 
			new Parcelable.Creator<MXMFeedback>() {
		public MXMFeedback createFeedback(Parcel in) {
			return new MXMFeedback(in);
		}

		public MXMFeedback[] createFeedbackArray(int size) {
			return new MXMFeedback[size];
		}

		@Override
		public MXMFeedback createFromParcel(Parcel source) {
			return createFeedback(source);
		}

		@Override
		public MXMFeedback[] newArray(int size) {
			return createFeedbackArray(size);
		}
	};
}
