/*
 * Holds one translation of a track's lyrics: a track id, a language, a status code and the raw
 * JSON array of lines, parsed into TranslationLine objects. The raw string is the only form of the
 * lines kept in a parcel, and readFromParcel rebuilds them from it by calling loadFromJson.
 * getContributors derives the distinct users behind those lines and can rank them by how many
 * lines each wrote. TranslationLine is parcelled on its own and also carries editing fields.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.ui.AppLogger;
import app.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXMCoreTranslation implements Parcelable, Serializable {

	/**
	 * Shared fallback string, used whenever no JSON lines are given.
	 */
	private static final String emptyJsonArray = new JSONArray().toString();

	protected long trackId;
	protected String language;
	protected ArrayList<TranslationLine> translationLines;
	protected String json;
	private StatusCode status = StatusCode.fromCode(703);

	public MXMCoreTranslation() {
		reset();
	}

	public MXMCoreTranslation(final Parcel in) {
		reset();
		readFromParcel(in);
	}

	public MXMCoreTranslation(StatusCode status2) {
		reset();
		status = status2;
	}

	/**
	 * Leaves a non-null line list and the empty array string after construction; trackId and
	 * language are not touched.
	 */
	private void reset() {
		status = StatusCode.fromCode(703);
		translationLines = new ArrayList<TranslationLine>();
		json = emptyJsonArray;
	}

	/**
	 * Always replaces the line list. Null or empty input falls back to the empty array. json is
	 * assigned before parsing, so text that is not a JSON array stays in json while the list
	 * remains empty.
	 */
	public void loadFromJson(final String jsonLines) {
		JSONArray jsonArray = null;
		translationLines = new ArrayList<TranslationLine>();
		try {
			json = (!TextUtils.isEmpty(jsonLines)) ? jsonLines : emptyJsonArray;
			jsonArray = new JSONArray(json);
			// Lines are added to a fresh translationLines list. Each element must hold a "translation"
			// object. If one does not, the JSONException ends the loop and the lines parsed so far
			// are kept.
			for (int i = 0; i < jsonArray.length(); i++) {
				final JSONObject lineJson = jsonArray.getJSONObject(i)
						.getJSONObject("translation");
				TranslationLine line = new TranslationLine();
				line.key = JsonUtils.optString(lineJson, "key");
				line.snippet = JsonUtils.optString(lineJson, "snippet");
				line.matchedLine = JsonUtils.optString(lineJson,
						"matched_line");
				line.subtitleMatchedLine = JsonUtils.optString(lineJson,
						"subtitle_matched_line");
				line.description = JsonUtils.optString(lineJson, "description");
				line.lastUpdated = JsonUtils.optString(lineJson,
						"last_updated");
				line.canTranslate = JsonUtils.optInt(lineJson, "can_translate") == 1;

				// A user that fails to parse is logged, and the line is still added; user stays
				// null if the constructor threw, and translatorFlag stays false.
				try {
					line.user = new MXMCrowdUser(lineJson, "user");
					line.translatorFlag = line.user.isMine();
				} catch (Exception e) {
					AppLogger.warnWithThrowable(
							"MXMCoreTranslation",
							"Problem parsing translation line user for line "
									+ i + "!", e);
				}
				translationLines.add(line);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void readFromParcel(final Parcel in) {
		// Reads mirror writeFields: status code, trackId, language, then the json string, which
		// loadFromJson turns back into lines.
		this.status = StatusCode.fromCode(in.readInt());
		trackId = in.readLong();
		language = in.readString();
		json = in.readString();
		loadFromJson(json);
	}

	private void writeFields(final Parcel out) {
		out.writeInt(status.getCode());
		out.writeLong(trackId);
		out.writeString(language);
		out.writeString(json);

	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public long getTrackId() {
		return trackId;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	public ArrayList<TranslationLine> getTranslationLines() {
		return translationLines;
	}

	/**
	 * @return the translation json array
	 */
	public String getJson() {
		return json;
	}

	public boolean hasTranslations() {
		// Requires non-empty json, a trackId other than -1 and at least one parsed line; the empty
		// array string gives false because it yields no lines.
		return (!TextUtils.isEmpty(json) && trackId != -1
				&& translationLines != null && translationLines.size() > 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		writeFields(dest);
	}

	/**
	 * @param translationMode
	 *            if true, sorts the contributors by their number of
	 *            translated lines, highest first.
	 * @return the distinct users of the translation lines
	 */
	public ArrayList<MXMCrowdUser> getContributors(boolean translationMode) {
		// Example: lines by users A, B and A, plus one line with no user, give counts A=2 and B=1
		// and the list [A, B] in first-appearance order. Each user object kept is the one from the
		// first line with that key.
		ArrayList<MXMCrowdUser> contributors = new ArrayList<MXMCrowdUser>();
		final HashMap<String, Integer> userTranslationCounts = new HashMap<String, Integer>();

		if (translationLines != null) {
			for (TranslationLine line : translationLines) {
				if (line.user != null) {
					final String key = line.user.key;
					if (userTranslationCounts.containsKey(key)) {
						// Increment
						userTranslationCounts.put(key,
								(userTranslationCounts.get(key) + 1));
					} else {
						// Add.
						userTranslationCounts.put(key, 1);
						contributors.add(line.user);
					}
				}
			}
			// Sorting runs only in translation mode with two or more contributors.
			// Collections.sort is stable, so users with equal counts keep their first-appearance
			// order; the example above stays [A, B].
			if (translationMode && contributors.size() > 1) {
				Collections.sort(contributors, new Comparator<MXMCrowdUser>() {
					int secondCount;
					int firstCount;

					@Override
					public int compare(MXMCrowdUser obj1, MXMCrowdUser obj2) {
						firstCount = userTranslationCounts.get(obj1.getKey());
						secondCount = userTranslationCounts.get(obj2.getKey());
						// Returns 1 when the first user has fewer lines, so higher counts sort
						// first.
						if (firstCount < secondCount) {
							return 1;
						} else if (firstCount == secondCount) {
							return 0;
						} else {
							return -1;
						}
					}
				});
			}
		}
		return contributors;
	}

	/**
	 * One translated line with its source text, metadata and author; translatorFlag mirrors
	 * user.isMine() when parsing the user succeeds.
	 */
	public static class TranslationLine implements Parcelable, Serializable {

		public boolean translatorFlag;
		public String key;
		public String snippet;
		private String matchedLine;
		private String subtitleMatchedLine;
		public String description;
		public String lastUpdated;
		public MXMCrowdUser user;
		public boolean canTranslate;
		public int score;
		public int rating;
		public String label;
		/** While editing: the translation typed for this line and the keys pressed for it (kept in drafts). */
		public String translation;
		public int keyPressedCount;

		public TranslationLine() {
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them; a change to one side needs
		 * the same change on the other.
		 */
		protected TranslationLine(Parcel in) {
			snippet = in.readString();
			matchedLine = in.readString();
			subtitleMatchedLine = in.readString();
			description = in.readString();
			lastUpdated = in.readString();
			key = in.readString();
			label = in.readString();
			// The user may be null when written, and writeParcelable and readParcelable carry that
			// as null.
			user = in.readParcelable(MXMCrowdUser.class.getClassLoader());
			canTranslate = in.readInt() == 1;
			score = in.readInt();
			translatorFlag = in.readInt() == 1;
			rating = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(snippet);
			dest.writeString(matchedLine);
			dest.writeString(subtitleMatchedLine);
			dest.writeString(description);
			dest.writeString(lastUpdated);
			dest.writeString(key);
			dest.writeString(label);
			dest.writeParcelable(user, 0);
			dest.writeInt(canTranslate ? 1 : 0);
			dest.writeInt(score);
			dest.writeInt(translatorFlag ? 1 : 0);
			dest.writeInt(rating);
		}

		public static final Parcelable.Creator<TranslationLine> CREATOR = new Parcelable.Creator<TranslationLine>() {
			@Override
			public TranslationLine createFromParcel(Parcel in) {
				return new TranslationLine(in);
			}

			@Override
			public TranslationLine[] newArray(int size) {
				return new TranslationLine[size];
			}
		};

		/**
		 * @return Returns the subtitle matched line if karaoke mode is
		 *         enabled, the matched line otherwise, falling back to the
		 *         snippet when that line is empty.
		 */
		public String getDisplayText(boolean isKaraokeEnabled) {
			// Example: with karaoke on and an empty subtitle line, the snippet is returned; with
			// karaoke off and a matched line present, that line is returned.
			if (isKaraokeEnabled) {
				return !TextUtils.isEmpty(subtitleMatchedLine) ? subtitleMatchedLine
						: snippet;
			} else {
				return !TextUtils.isEmpty(matchedLine) ? matchedLine : snippet;
			}
		}

	}

	/**
	 * Rebuilds a translation from a parcel, which reparses its lines.
	 */
	public static final Parcelable.Creator<MXMCoreTranslation> CREATOR = new Parcelable.Creator<MXMCoreTranslation>() {
		@Override
		public MXMCoreTranslation createFromParcel(Parcel in) {
			return new MXMCoreTranslation(in);
		}

		@Override
		public MXMCoreTranslation[] newArray(int size) {
			return new MXMCoreTranslation[size];
		}
	};
}
