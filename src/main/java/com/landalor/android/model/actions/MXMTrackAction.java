/*
 * Holds one requested action: its text, help text, question id, two flags and the type list it
 * offers. It is filled from JSON or from a Parcel and written back to both. JSON keys are
 * snake_case, while the Parcel layout is fixed by writeToParcel and readFromParcel, which must
 * stay in step.
 */
package com.landalor.android.model.actions;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.model.MXMJsonObject;

import app.ui.AppLogger;
import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMTrackAction extends MXMJsonObject {

	String text;
	String helpText;
	String questionId;
	boolean singleAnswer;
	MXMTrackActionTypeIdList typeIdList;
	boolean skipIntro;

	@Override
	protected void initFields() {
	}

	public MXMTrackAction() {
		initFields();
	}

	public MXMTrackAction(Parcel in) {
		this();
		readFromParcel(in);
	}

	public MXMTrackAction(JSONObject obj) {
		this();
		fillFromJson(obj);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Reads in exactly the order writeToParcel writes. Adding or moving a field in only one of
		// the two shifts every later value.
		text = in.readString();
		helpText = in.readString();
		questionId = in.readString();
		// Booleans travel as one byte, 1 for true and 0 for false, so only a byte of exactly 1
		// reads as true.
		singleAnswer = in.readByte() == 1;
		typeIdList = in.readParcelable(MXMTrackActionTypeIdList.class.getClassLoader());
		skipIntro = in.readByte() == 1;
	}

	@Override
	protected void fillFromJson(JSONObject obj) {

		if (obj == null)
			return;

		text = JsonUtils.optStringOrDefault(obj, "text", null);
		helpText = JsonUtils.optStringOrDefault(obj, "help_text", null);
		questionId = JsonUtils.optStringOrDefault(obj, "question_id", null);
		singleAnswer = JsonUtils.optBoolean(obj, "single_answer");
		// The type list is built whenever obj is non-null, even if there is no "type_id_list" key.
		// If that lookup yields null, the list is left empty rather than null.
		typeIdList = new MXMTrackActionTypeIdList(JsonUtils.optJSONObject(obj, "type_id_list"));
		skipIntro = JsonUtils.optBoolean(obj, "skip_intro");

	}

	@Override
	protected JSONObject toJson() {

		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("text", text);
			jsonObj.put("help_text", helpText);
			jsonObj.put("question_id", questionId);
			jsonObj.put("single_answer", singleAnswer);
			// typeIdList is null after the no-arg constructor or after fillFromJson(null).
			// org.json removes a key that is put with null, as it does for the null strings above,
			// so such fields are left out of the output.
			jsonObj.put("type_id_list", typeIdList != null ? typeIdList.toJson() : null);
			jsonObj.put("skip_intro", skipIntro);
		} catch (JSONException e) {
			AppLogger.errorWithThrowable(TAG, "JSON Exception", e);
		}
		return jsonObj;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeString(helpText);
		dest.writeString(questionId);
		dest.writeByte((byte) (singleAnswer ? 1 : 0));
		// writeParcelable records a null typeIdList as null, and readFromParcel gets null back.
		dest.writeParcelable(typeIdList, flags);
		dest.writeByte((byte) (skipIntro ? 1 : 0));
	}

	public static final Parcelable.Creator<MXMTrackAction> CREATOR = new Parcelable.Creator<MXMTrackAction>() {
		@Override
		public MXMTrackAction createFromParcel(Parcel in) {
			return new MXMTrackAction(in);
		}

		@Override
		public MXMTrackAction[] newArray(int size) {
			return new MXMTrackAction[size];
		}
	};

	public String getText() {
		return text;
	}

	public String getQuestionId() {
		return questionId;
	}

	public MXMTrackActionTypeIdList getTypeIdList() {
		return typeIdList;
	}

	public boolean isSkipIntro() {
		return skipIntro;
	}

}
