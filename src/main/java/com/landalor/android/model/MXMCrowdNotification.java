/*
 * Holds one crowd notification, built from a JSON object or restored from a Parcel. Both
 * constructors call reset first, so any field the source does not set keeps its default: marked
 * read, an empty user list and a score of 0. populate accepts either a wrapper with a
 * "notification" object or the bare object itself. writeToParcel and readFromParcel must handle
 * the fields in the same order. getLastUpdated turns the stored timestamp string into epoch
 * milliseconds shifted into the device's time zone.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TimeZone;

import app.ui.JsonUtils;
import app.ui.VariousUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MXMCrowdNotification implements Serializable, Parcelable {

	private String					lastUpdated;
	private boolean					read;
	private String					type;
	private String					group;
	private String					deepLink;
	private String					message;
	private MXMCoreTrack			track;
	private ArrayList<MXMCrowdUser>	userList;
	private int						score;

	private void reset() {
		lastUpdated = null;
		// Defaults to true, so when populate returns early (null input or no nested object) the
		// notification counts as already read.
		read = true;
		type = null;
		group = null;
		deepLink = null;
		message = null;
		track = null;
		// The list is created only here, and populate appends to it without clearing, so calling
		// populate twice on the same object adds every user twice.
		userList = new ArrayList<MXMCrowdUser>();
		score = 0;
	}

	public MXMCrowdNotification(JSONObject json) {
		reset();
		populate(json);
	}

	private MXMCrowdNotification(Parcel src) {
		reset();
		readFromParcel(src);
	}

	public void populate(JSONObject json) {

		/* Check parameter */
		if (json == null) {
			return;
		}

		/*
		 * if the json starts with "notification" there is an offset in the
		 * pointer
		 */
		JSONObject curPointer;
		// When the key is present, all fields come from the nested object; if that lookup yields
		// null, the method returns and the reset defaults remain.
		if (json.has("notification")) {
			curPointer = JsonUtils.optJSONObject(json, "notification");
		} else {
			curPointer = json;
		}

		/* Check pointer */
		if (curPointer == null) {
			return;
		}
		lastUpdated = JsonUtils.optString(curPointer, "last_updated");
		// Any nonzero value counts as read: 1 or 2 give true, and only 0 gives false.
		read = JsonUtils.optInt(curPointer, "read") != 0;
		type = JsonUtils.optString(curPointer, "notification_type");
		group = JsonUtils.optString(curPointer, "notification_group");
		deepLink = JsonUtils.optString(curPointer, "deep_link");
		message = JsonUtils.optString(curPointer, "msg");
		// A track parsed from JSON is stamped with status 200 so callers see it as loaded; without
		// the key an empty MXMCoreTrack is used, so track is non-null whenever parsing gets this
		// far.
		if (JsonUtils.hasKey(curPointer, "track")) {
			track = new MXMCoreTrack(
					JsonUtils.optJSONObject(curPointer, "track"));
			track.setStatusCode(StatusCode.fromCode(200));
		} else {
			track = new MXMCoreTrack();
		}
		JSONArray userList = JsonUtils.optJSONArray(curPointer, "user_list");
		if (userList != null) {
			// A single try wraps the whole loop: an element that is not an object, or that fails
			// to build, ends the loop, keeping the users already added and dropping the rest,
			// while score is still read afterwards.
			try {
				for (int i = 0; i < userList.length(); i++) {
					this.userList
							.add(new MXMCrowdUser(userList.getJSONObject(i),
									"user"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		score = JsonUtils.optIntOrDefault(curPointer, "score", 0);

	}

	public Long getLastUpdated() {
		// Returns null when the string is empty or cannot be parsed, so callers must handle a null
		// result.
		Long dateTime = null;
		if (!TextUtils.isEmpty(lastUpdated)) {
			dateTime = VariousUtils.parseTimestamp(lastUpdated);
		}
		if (dateTime == null) {
			return null;
		}
		// Adds the default zone's offset at that instant (raw offset plus DST savings when in
		// effect), for example 3,600,000 + 3,600,000 = 7,200,000 ms.
		return dateTime
				+ TimeZone.getDefault().getOffset(dateTime);
	}

	public boolean isRead() {
		return read;
	}

	public String getType() {
		return type;
	}

	public String getGroup() {
		return group;
	}

	public String getDeepLink() {
		return deepLink;
	}

	public String getMessage() {
		return message;
	}

	public MXMCoreTrack getTrack() {
		return track;
	}

	/**
	 * Returns the field itself, so changes made by a caller change this notification's list.
	 */
	public ArrayList<MXMCrowdUser> getUsers() {
		return userList;
	}

	public int getScore() {
		return score;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public void readFromParcel(Parcel src) {
		lastUpdated = src.readString();
		// Only 1 maps back to true, matching the 1/0 written for read.
		read = src.readInt() == 1 ? true : false;
		type = src.readString();
		group = src.readString();
		deepLink = src.readString();
		message = src.readString();
		track = src.readParcelable(MXMCoreTrack.class.getClassLoader());
		userList = src.readArrayList(MXMCrowdUser.class.getClassLoader());
		score = src.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(lastUpdated);
		dest.writeInt(read ? 1 : 0);
		dest.writeString(type);
		dest.writeString(group);
		dest.writeString(deepLink);
		dest.writeString(message);
		dest.writeParcelable(track, 0);
		dest.writeList(userList);
		dest.writeInt(score);
	}

	/**
	 * Android calls this to rebuild instances through the private Parcel constructor, which runs
	 * reset before reading.
	 */
	public static final Parcelable.Creator<MXMCrowdNotification>	CREATOR	= new Creator<MXMCrowdNotification>() {
																				@Override
																				public MXMCrowdNotification createFromParcel(
																						Parcel source) {
																					return new MXMCrowdNotification(
																							source);
																				}

																				@Override
																				public MXMCrowdNotification[] newArray(
																						int size) {
																					return new MXMCrowdNotification[size];
																				}
																			};

}
