/*
 * Maps type ids to action types, read from a JSON object whose keys are the ids and whose values
 * describe each type. fillFromJson and toJson walk the keys one by one. The Parcel form is a
 * single map, written with writeMap and read with readHashMap.
 */
package com.landalor.android.model.actions;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.model.MXMJsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMTrackActionTypeIdList extends MXMJsonObject {

	/**
	 * A LinkedHashMap keeps entries in the order they were put, so toJson emits them in that
	 * order.
	 */
	private LinkedHashMap<String, MXMTrackActionType> types;

	@Override
	protected void initFields() {
		types = new LinkedHashMap<String, MXMTrackActionType>();
	}

	public MXMTrackActionTypeIdList() {
		initFields();
	}

	public MXMTrackActionTypeIdList(Parcel in) {
		// Skips this() because readFromParcel assigns a new map anyway.
		readFromParcel(in);
	}

	public MXMTrackActionTypeIdList(JSONObject obj) {
		this();
		fillFromJson(obj);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void readFromParcel(Parcel in) {
		HashMap<String, MXMTrackActionType> map = in.readHashMap(MXMTrackActionType.class.getClassLoader());
		// Copies the read HashMap into a LinkedHashMap so the field keeps its declared type.
		types = new LinkedHashMap<String, MXMTrackActionType>(map);
	}

	@Override
	protected void fillFromJson(JSONObject obj) {

		if (obj == null)
			return;

		Iterator<String> keys = obj.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			try {
				// Only object values become types. Strings, numbers, arrays and nulls under a key
				// are passed over without any log entry.
				if (obj.get(key) instanceof JSONObject) {
					MXMTrackActionType type = new MXMTrackActionType((JSONObject) obj.get(key));
					types.put(key, type);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected JSONObject toJson() {
		JSONObject obj = new JSONObject();
		for (String key : types.keySet()) {
			try {
				// Each type is written back under the same key it was stored with.
				obj.put(key, types.get(key).toJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(types);
	}

	public static final Parcelable.Creator<MXMTrackActionTypeIdList> CREATOR = new Parcelable.Creator<MXMTrackActionTypeIdList>() {
		@Override
		public MXMTrackActionTypeIdList createFromParcel(Parcel in) {
			return new MXMTrackActionTypeIdList(in);
		}

		@Override
		public MXMTrackActionTypeIdList[] newArray(int size) {
			return new MXMTrackActionTypeIdList[size];
		}
	};

	public LinkedHashMap<String, MXMTrackActionType> getTypes() {
		return types;
	}

}
