/*
 * Holds a poll's progress, positive and negative vote ratios, plus a StatusCode telling whether
 * they were loaded. reset sets each ratio to -1 and the status to fromCode(703); parse replaces
 * the status with 200 only after the nested object and all three integer keys have been read
 * without an exception. canVote combines that status with the progress ratio to decide whether
 * voting is open. The parcel holds the status code first, then progress, positive and negative
 * ratios.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import java.io.Serializable;

import app.ui.JsonUtils;
import app.ui.AppLogger;

import org.json.JSONObject;

public class MXMCrowdPoll implements Parcelable, Serializable {

	protected StatusCode	status;
	protected int			pollProgressRatio;
	protected int			positiveVotesRatio;
	protected int			negativeVotesRatio;

	// --------------------------------------
	// Constructors

	/**
	 * Method to use to reset the object
	 */
	private void reset() {
		// -1 marks a ratio that has not been loaded; canVote rejects any negative progress.
		pollProgressRatio = -1;
		positiveVotesRatio = -1;
		negativeVotesRatio = -1;
		status = StatusCode.fromCode(703);
	}

	/**
	 * Build an empty MXMCrowdPoll
	 */
	public MXMCrowdPoll() {
		reset();
	}

	/**
	 * Build an empty MXMCrowdPoll passing the StatusCode to use
	 */
	public MXMCrowdPoll(StatusCode code) {
		reset();
		// The ratios stay at -1 whatever code is passed, so canVote is false for a poll built
		// here.
		this.status = code;
	}

	/**
	 * Build an MXMCrowdPoll parsing the parcel
	 * 
	 * @param parcel
	 *            the parcel
	 */
	public MXMCrowdPoll(Parcel parcel) {
		reset();
		readFromParcel(parcel);
	}

	/**
	 * Build an MXMCrowdPoll parsing the json
	 * 
	 * @param json
	 *            the json
	 */
	public MXMCrowdPoll(JSONObject json, String jsonKey) {
		reset();
		parse(json, jsonKey);
	}

	public void parse(JSONObject json, String jsonKey) {
		// A missing key makes getInt throw, and the exception is only logged. Fields read before
		// the failure keep their new values while status stays unchanged: if progress reads as 40
		// and "positive_votes_ratio" is absent, progress is 40 but the status is still the reset
		// one.
		try {
			JSONObject track = JsonUtils.optJSONObject(json, jsonKey);
			pollProgressRatio = track.getInt("poll_progress_ratio");
			positiveVotesRatio = track.getInt("positive_votes_ratio");
			negativeVotesRatio = track.getInt("negative_votes_ratio");
			status = StatusCode.fromCode(200);
		} catch (Exception e) {
			AppLogger.errorWithThrowable("MXMCrowdPoll", "Problem parsing json", e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void readFromParcel(Parcel src) {
		// The status travels as its integer code and is rebuilt with fromCode, matching the first
		// value writeToParcel writes.
		status = StatusCode.fromCode(src.readInt());
		pollProgressRatio = src.readInt();
		positiveVotesRatio = src.readInt();
		negativeVotesRatio = src.readInt();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status.getCode());
		dest.writeInt(pollProgressRatio);
		dest.writeInt(positiveVotesRatio);
		dest.writeInt(negativeVotesRatio);
	}

	public int getPollProgressRatio() {
		return pollProgressRatio;
	}

	public int getPositiveVotesRatio() {
		return positiveVotesRatio;
	}

	public int getNegativeVotesRatio() {
		return negativeVotesRatio;
	}

	/**
	 * The poll was loaded and is still open (its progress has not reached 100).
	 */
	public boolean canVote() {
		// With a success status, progress 40 gives true, while 100 or the unloaded -1 gives false.
		return status != null && status.isSuccess() && pollProgressRatio >= 0 && pollProgressRatio < 100;
	}

	public static final Parcelable.Creator<MXMCrowdPoll>	CREATOR	= new Creator<MXMCrowdPoll>() {
																			@Override
																			public MXMCrowdPoll createFromParcel(
																					Parcel source) {
																				return new MXMCrowdPoll(
																						source);
																			}

																			@Override
																			public MXMCrowdPoll[] newArray(
																					int size) {
																				return new MXMCrowdPoll[size];
																			}
																		};

}
