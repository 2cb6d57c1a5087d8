/*
 * Extends the core lyrics model with crowd data from the same response: the requested action, a
 * poll and a vote. parseJson lets the base class parse first and then reads these extras from the
 * nested "lyrics" object.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.ui.AppLogger;
import app.ui.JsonUtils;

import org.json.JSONObject;

public class MXMCrowdLyrics extends MXMCoreLyrics {

    protected String actionRequested;
    protected MXMCrowdPoll poll;
    protected MXMCrowdVote vote;

    public MXMCrowdLyrics() {
        super();
    }

    public MXMCrowdLyrics(Parcel parcel) {
        super(parcel);
    }

    @Override
    public boolean parseJson(JSONObject jsonBody) {
        // The base result is returned unchanged; a failure in the crowd part below is only logged.
        boolean result = super.parseJson(jsonBody);

        try {
            JSONObject jLyrics = JsonUtils.optJSONObject(jsonBody, "lyrics");

            if (jLyrics != null) {

                actionRequested = JsonUtils.optString(jLyrics, "action_requested");
                if (JsonUtils.hasKey(jLyrics, "poll")) {
                    poll = new MXMCrowdPoll(jLyrics, "poll");
                }
                // A vote is built only when its string form is non-empty and not "null" or "{}",
                // so an empty object or a JSON null leaves vote null.
                if (JsonUtils.hasKey(jLyrics, "vote")) {
                    String voteString = JsonUtils.optString(jLyrics, "vote");
                    if (!TextUtils.isEmpty(voteString) &&
                            !voteString.equals("null") &&
                            !voteString.equals("{}")) {
                        vote = new MXMCrowdVote(jLyrics, "vote");
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.warnWithThrowable("MXMCrowdLyrics", "Problem parsing crowd part of MXMCrowdLyrics", e);
        }

        return result;
    }

    /**
     * Adds nothing to the base fields, so this override does not write actionRequested, poll or
     * vote.
     */
    @Override
    public void writeFieldsTo(Parcel parcel) {
        super.writeFieldsTo(parcel);
    }

    @Override
    public void readFieldsFrom(Parcel parcel) {
        super.readFieldsFrom(parcel);
    }

    /**
     * TextUtils.equals accepts null, so a missing action gives false instead of throwing.
     */
    public boolean isVoteRequested() {
        return TextUtils.equals("vote", actionRequested);
    }

    public MXMCrowdPoll getPoll() {
        return poll;
    }

    public MXMCrowdVote getVote() {
        return vote;
    }

    public static final Parcelable.Creator<MXMCrowdLyrics> CREATOR = new Parcelable.Creator<MXMCrowdLyrics>() {

        @Override
        public MXMCrowdLyrics createFromParcel(Parcel parcel) {
            return createLyrics(parcel);
        }

        public MXMCrowdLyrics createLyrics(Parcel parcel) {
            return new MXMCrowdLyrics(parcel);
        }

        @Override
        public MXMCrowdLyrics[] newArray(int size) {
            return newLyricsArray(size);
        }

        public MXMCrowdLyrics[] newLyricsArray(int size) {
            return new MXMCrowdLyrics[size];
        }
    };
}
