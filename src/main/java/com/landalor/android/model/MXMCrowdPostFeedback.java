/*
 * Collects the feedback returned after a crowd post: an optional user score entry, a list of
 * bonuses and a list of badges. hasFeedbackData lets a caller check whether a JSON object has any
 * of the three keys before building one. parse fills each part in its own try block, so a failure
 * in one part leaves the others to be parsed. The parcel holds userScore, bonuses and badges in
 * that order, and readFromParcel must read them in the same order.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import app.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXMCrowdPostFeedback implements Serializable, Parcelable {

	protected MXMCrowdUser userScore;
	protected ArrayList<MXMCrowdBonus> bonuses;
	protected ArrayList<MXMCrowdBadge> badges;

	public static boolean hasFeedbackData(JSONObject json) {
		// A null object gives false, and a single one of the three keys is enough for true.
		if (json == null) {
			return false;
		} else {
			return JsonUtils.hasKey(json, "user_score")
					|| JsonUtils.hasKey(json, "badges")
					|| JsonUtils.hasKey(json, "feedback_bonuses");
		}
	}

	// --------------------------------------
	// Constructors

	/**
	 * Method to use to reset the object
	 */
	private void reset() {
		// userScore stays null when the JSON has no "user_score", so callers must allow for it;
		// the lists start empty, so after JSON parsing they are non-null and may have no entries.
		userScore = null;
		bonuses = new ArrayList<MXMCrowdBonus>();
		badges = new ArrayList<MXMCrowdBadge>();
	}

	/**
	 * Build an empty MXMCrowdPostFeedback
	 */
	public MXMCrowdPostFeedback() {
		reset();
	}

	/**
	 * Build an MXMCrowdPostFeedback parsing the json
	 * 
	 * @param json
	 *            the json
	 */
	public MXMCrowdPostFeedback(JSONObject json) {
		reset();
		parse(json);
	}

	protected MXMCrowdPostFeedback(Parcel source) {
		reset();
		readFromParcel(source);
	}

	/**
	 * Appends to the existing lists without clearing them, so parsing a second object onto the
	 * same instance accumulates bonuses and badges from both.
	 */
	public void parse(JSONObject json) {
		try {
			if (JsonUtils.hasKey(json, "user_score")) {
				userScore = new MXMCrowdUser(
						json.getJSONObject("user_score"), "user");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// An element that cannot be read ends this loop, keeping the bonuses already added;
			// the badges block below still runs because it has its own try.
			if (JsonUtils.hasKey(json, "feedback_bonuses")) {
				JSONArray bonusArray = json.getJSONArray("feedback_bonuses");
				for (int i = 0; i < bonusArray.length(); i++) {
					bonuses.add(new MXMCrowdBonus(bonusArray
							.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (JsonUtils.hasKey(json, "badges")) {
				JSONArray badgeArray = json.getJSONArray("badges");
				for (int i = 0; i < badgeArray.length(); i++) {
					badges.add(new MXMCrowdBadge(badgeArray
							.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public MXMCrowdUser getUserScore() {
		return userScore;
	}

	public ArrayList<MXMCrowdBonus> getBonuses() {
		return bonuses;
	}

	public ArrayList<MXMCrowdBadge> getBadges() {
		return badges;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public void readFromParcel(Parcel src) {
		// Order must match writeToParcel; the class loaders let the Parcel rebuild the
		// MXMCrowdUser, MXMCrowdBonus and MXMCrowdBadge entries.
		userScore = src.readParcelable(MXMCrowdUser.class.getClassLoader());
	    bonuses = src.readArrayList(MXMCrowdBonus.class.getClassLoader());
        badges = src.readArrayList(MXMCrowdBadge.class.getClassLoader());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The caller's flags are passed on to the nested user entry.
		dest.writeParcelable(userScore, flags);
		dest.writeList(bonuses);
		dest.writeList(badges);
	}

	/**
	 * Android calls this to rebuild instances through the protected Parcel constructor, which runs
	 * reset before reading.
	 */
	public static final Parcelable.Creator<MXMCrowdPostFeedback>	CREATOR	= new Creator<MXMCrowdPostFeedback>() {
																				@Override
																				public MXMCrowdPostFeedback createFromParcel(
																						Parcel source) {
                                                                                    return new MXMCrowdPostFeedback(source);
																				}

																				@Override
																				public MXMCrowdPostFeedback[] newArray(
																						int size) {
                                                                                    return new MXMCrowdPostFeedback[size];
																				}
																			};

}
