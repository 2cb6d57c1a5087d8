/*
 * Holds a crowd vote on lyrics as two strings, voting and vote, read from the entry under a key in
 * a JSON object or from a Parcel. isOk and isPending read the state from vote's value. The status
 * starts at 703, can be set through a constructor, and is sent first in the parcel.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import java.io.Serializable;

import app.ui.JsonUtils;
import app.ui.AppLogger;

import org.json.JSONObject;

public class MXMCrowdVote implements Parcelable, Serializable 
{
	/**
	 * Non-null means a vote is open; isPending tests only for null here.
	 */
	protected String voting;
	/**
	 * Compared against the literals "ok" and "ko"; any other value, null included, counts as
	 * unanswered.
	 */
	protected String vote; 
	
	//manual ones
	protected StatusCode status;

	/**
	 * Sets the starting status before any other constructor step, so writeToParcel always has a
	 * status to send.
	 */
	private void initialize()
	{
		status = StatusCode.fromCode(703);
	}

	public MXMCrowdVote()
	{
		initialize();
	}
	
	/**
	 * Replaces the starting 703 with the given status and leaves voting and vote null.
	 */
	public MXMCrowdVote(StatusCode status)
	{
		initialize();
		this.status = status;
	}
	
	public MXMCrowdVote(Parcel in)
	{
		initialize();
		readFromParcel (in);
	}
	
	public MXMCrowdVote(JSONObject jObject, String key)
	{
		initialize();
		parseFromJson(jObject, key);
	}

	/**
	 * Parsing never changes status. A missing field makes getString throw; the catch logs the
	 * exception and keeps whatever was assigned before, so voting can be set while vote stays
	 * null.
	 */
	public void parseFromJson(JSONObject object, String key)
	{
		final String CLS = "MXMCrowdVote";
		try 
		{		
			object = JsonUtils.optJSONObject(object, key);
			voting = object.getString("voting");
			vote = object.getString("vote");
		}
		catch (Exception e)
		{
			AppLogger.errorWithThrowable(CLS, "Problem parsing json", e);
		}
	}

	public StatusCode getStatus()
	{		
		return status;
	}
	
	/**
	 * Reads status, voting and vote in the same order writeToParcel writes them.
	 */
	public void readFromParcel (Parcel in)
	{		
		status = StatusCode.fromCode (in.readInt());
		voting = in.readString();
		vote = in.readString();
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(status.getCode());
		dest.writeString(voting);
		dest.writeString(vote);	
	}
	
	public boolean isOk()
	{
		// Only the exact lower-case "ok" matches; a null vote gives false.
		return "ok".equals(vote);
	}

	/**
	 * A vote is open on the lyrics (voting is set) but has no "ok"/"ko" answer yet.
	 */
	public boolean isPending()
	{
		// Example: voting set and vote null gives true; a vote of "ko" gives false.
		return voting != null && !"ok".equals(vote) && !"ko".equals(vote);
	}
	
	/**
	 * Required by Parcelable; createFromParcel runs the Parcel constructor.
	 */
	public static final Parcelable.Creator<MXMCrowdVote> CREATOR 
		= new Parcelable.Creator<MXMCrowdVote>() 
	{
		public MXMCrowdVote createVote(Parcel in) 
		{
			return new MXMCrowdVote(in);
		}

		public MXMCrowdVote[] createVoteArray(int size) 
		{
			return new MXMCrowdVote[size];
		}

		@Override
		public MXMCrowdVote createFromParcel(Parcel source) 
		{
			return createVote(source);
		}

		@Override
		public MXMCrowdVote[] newArray(int size)
		{
			return createVoteArray(size);
		}	
	};
}
