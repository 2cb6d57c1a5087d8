/*
 * Holds an ordered list of track actions and converts it between JSON, under the
 * "requested_actions_list" key, and a Parcel. In JSON each list element wraps its action in an
 * "action" object. fillFromJson unwraps that object and toJson wraps it again, so the JSON shape
 * survives a round trip. The constructors run initFields first, so the list exists before
 * fillFromJson appends to it.
 */
package com.landalor.android.model.actions;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.model.MXMJsonObject;

import java.util.ArrayList;

import app.ui.AppLogger;
import app.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXMRequestedActionList extends MXMJsonObject {

	private ArrayList<MXMTrackAction> actions;

	@Override
	protected void initFields() {
		actions = new ArrayList<MXMTrackAction>();
	}

	public MXMRequestedActionList() {
		initFields();
	}

	public MXMRequestedActionList(Parcel in) {
		this();
		readFromParcel(in);
	}

	public MXMRequestedActionList(JSONObject obj) {
		this();
		fillFromJson(obj);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Replaces the list made by initFields with the one read back. It must mirror writeList in
		// writeToParcel, and it needs the MXMTrackAction class loader to rebuild the elements.
		actions = in.readArrayList(MXMTrackAction.class.getClassLoader());
	}

	@Override
	protected void fillFromJson(JSONObject obj) {

		if (obj == null)
			return;

		JSONArray actionsJSON = JsonUtils.optJSONArrayOrDefault(obj, "requested_actions_list", null);
		if (actionsJSON != null) {
			for (int i = 0; i < actionsJSON.length(); i++) {
				try {
					// An element that is not a JSON object makes getJSONObject throw. That element
					// is logged and skipped, and the remaining elements are still read.
					MXMTrackAction action = new MXMTrackAction(JsonUtils.optJSONObject(actionsJSON.getJSONObject(i), "action"));
					actions.add(action);
				} catch (JSONException e) {
					AppLogger.errorWithThrowable(TAG, "requestedActionListJSON JSONException", e);
				}
			}
		}
	}

	@Override
	protected JSONObject toJson() {

		JSONObject jsonObj = new JSONObject();
		JSONArray actionsArrayNode;
		try {
			actionsArrayNode = new JSONArray();
			for (MXMTrackAction action : actions) {
				// Each action is nested under "action" inside its own object, matching what
				// fillFromJson expects to unwrap.
				actionsArrayNode.put(new JSONObject().put("action", action.toJson()));
			}
			jsonObj.put("requested_actions_list", actionsArrayNode);
		} catch (JSONException e) {
			AppLogger.errorWithThrowable(TAG, "JSON Exception", e);
		}

		return jsonObj;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(actions);
	}

	public static final Parcelable.Creator<MXMRequestedActionList> CREATOR = new Parcelable.Creator<MXMRequestedActionList>() {
		@Override
		public MXMRequestedActionList createFromParcel(Parcel in) {
			return new MXMRequestedActionList(in);
		}

		@Override
		public MXMRequestedActionList[] newArray(int size) {
			return new MXMRequestedActionList[size];
		}
	};


	/**
	 * Returns the field itself, so any change the caller makes to the list changes this object.
	 */
	public ArrayList<MXMTrackAction> getActions() {
		return actions;
	}

}
