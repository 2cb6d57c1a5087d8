/*
 * Extends the macro track parser to read crowd lyrics from the track.lyrics.get call. The lyrics
 * body itself is parsed as an MXMCrowdLyrics and placed in lyricsHandler, and any
 * crowd_lyrics_list entries are collected into crowdLyricsList. After the base class has chosen
 * the result, the can_edit, verified and locked flags of the lyrics are copied onto the subtitles.
 * getCrowdLyrics returns the first collected entry or a 404 placeholder.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCrowdLyrics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MacroCrowdLyricsHandler extends MacroTrackHandler {

	/**
	 * Filled only by parseMacro and left empty when the call has no crowd_lyrics_list.
	 */
	protected ArrayList<MXMCrowdLyrics> crowdLyricsList;

	public MacroCrowdLyricsHandler(Context context) {
		super(context);
		crowdLyricsList = new ArrayList<MXMCrowdLyrics>();
	}

	@Override
	protected Boolean parseMacro(JSONObject macroCalls) {
		// The base parse runs first and calls the overridden parseLyrics below, so lyricsHandler
		// and subtitlesHandler exist before their flags are copied.
		boolean res = super.parseMacro(macroCalls);

		try {
			// copies the can_edit, verified and locked flags of the lyrics to the subtitles
			subtitlesHandler.getCoreLyrics().setCanEdit(lyricsHandler.getCoreLyrics().isCanEdit());
			subtitlesHandler.getCoreLyrics().setVerified(lyricsHandler.getCoreLyrics().isVerified());
			subtitlesHandler.getCoreLyrics().setLocked(lyricsHandler.getCoreLyrics().isLocked());
		} catch (Exception e) {
			// A missing handler, for example subtitlesHandler after an instrumental match that
			// skips subtitle parsing, throws here and is only logged.
			AppLogger.errorWithThrowable("MXMMacroCrowdHandler",
					"error propagating 'can_edit' and 'verified' state", e);
		}

		try {
			JSONObject macroCrowdCall = JsonUtils.optJSONObject(macroCalls,
					"track.lyrics.get");
			if (macroCrowdCall != null) {
				JSONObject macroCallsMessage = macroCrowdCall.getJSONObject("message");
				JSONObject macroCallsMessageBody = macroCallsMessage.getJSONObject("body");

				JSONArray crowdJsonArray = JsonUtils.optJSONArray(macroCallsMessageBody,
						"crowd_lyrics_list");

				if (crowdJsonArray != null) {
					for (int i = 0; i < crowdJsonArray.length(); i++) {
						MXMCrowdLyrics cl = new MXMCrowdLyrics();
						cl.parseJson(crowdJsonArray.getJSONObject(i));
						// Every crowd entry is marked with status 200 whatever the call status
						// was.
						cl.setStatusCode(StatusCode.fromCode(200));
						crowdLyricsList.add(cl);
					}
				}
			}
		} catch (Exception e) {
			AppLogger.warnWithThrowable("MXMMacroCrowdHandler", "Error parsing crowd part", e);
			// A failure in the crowd part turns the whole macro result false, even when the base
			// parse succeeded.
			return false;
		}
		return res;
	}

	@Override
	protected void parseLyrics(JSONObject macroCalls) {
		// The handler is never parsed from text. Its data and status are set by hand from the
		// crowd lyrics object.
		lyricsHandler = new LyricsResponse();
		try {
			JSONObject macroCallsMessageBody = JsonUtils.optJSONObject(macroCalls,
					"track.lyrics.get").getJSONObject("message")
					.getJSONObject("body");

			MXMCrowdLyrics c = new MXMCrowdLyrics();
			c.parseJson(macroCallsMessageBody);
			c.setStatusCode(StatusCode.fromCode(200));

			lyricsHandler.setData(c);
			lyricsHandler.setStatusCode(StatusCode.fromCode(200));
			hasLyrics = true;
		} catch (Exception e) {
			// Any exception while reading the call clears hasLyrics and is only logged, leaving
			// lyricsHandler without data.
			hasLyrics = false;
			if (e.getMessage() != null) {
				Log.w("MXMMacroCrowdHandler", e.getMessage());
			} else {
				Log.w("MXMMacroCrowdHandler", "Error parsing lyrics object with null message");
			}
		}
	}

	public MXMCrowdLyrics getCrowdLyrics() {
		// An empty list yields a fresh object with status 404, so callers never get null.
		if (crowdLyricsList != null && crowdLyricsList.size() > 0) {
			return crowdLyricsList.get(0);
		}

		MXMCrowdLyrics empty = new MXMCrowdLyrics();
		empty.setStatusCode(StatusCode.fromCode(404));
		return empty;
	}
}
