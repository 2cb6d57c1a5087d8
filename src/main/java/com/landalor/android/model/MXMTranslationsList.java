/*
 * Parses a JSON array of translation entries, each with from, to and perc keys, into a list of
 * Translation objects. It also keeps a source language and the array's raw text. The list can be
 * built from a JSONArray, a JSON string or a Parcel, and it writes the same three values back to a
 * Parcel. Translation holds one entry and is compared only by its target language.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXMTranslationsList implements Parcelable, Serializable {

	private String sourceLanguage;
	private ArrayList<Translation> translations;
	private String rawJson;

	public MXMTranslationsList(JSONArray translations) {
		initList();
		parseTranslations(translations);
	}

	private MXMTranslationsList(Parcel p_in) {
		initList();
		readFromParcel(p_in);
	}

	public MXMTranslationsList(String jsonString) {
		initList();

		// A null string leaves an empty list with null sourceLanguage and rawJson. Unparseable
		// text gives the same result after the stack trace is printed.
		if(jsonString==null) return;
		JSONArray jA = null;
		try {
			jA = new JSONArray(jsonString);
			parseTranslations(jA);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private void initList() {
		translations = new ArrayList<Translation>();
	}

	/**
	 * rawJson is captured before the loop, so it holds the whole array even when parsing stops
	 * early. The first entry's from value becomes sourceLanguage. Entries whose to equals from are
	 * dropped: from en to en is skipped, and from en to it is kept. A JSONException, such as one
	 * from a missing key, ends the loop and keeps the entries added so far.
	 */
	private void parseTranslations(JSONArray trs) {
		JSONObject m = null;

		rawJson = trs.toString();

		try {
			for (int i = 0; i < trs.length(); i++) {
				m = trs.getJSONObject(i);
				Translation t = new Translation();
				if (sourceLanguage == null)
					sourceLanguage = m.getString("from");
				t.fromLanguage = m.getString("from");
				t.toLanguage = m.getString("to");
				t.percentage = (float) m.getDouble("perc");
				if (!t.toLanguage.equals(t.fromLanguage))
					translations.add(t);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Parcelable stuff
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads into the list created by initList, in writeFields order; a change on one side needs
	 * the same change on the other.
	 */
	public void readFromParcel(Parcel p_in) {
		sourceLanguage = p_in.readString();
		p_in.readTypedList(translations, Translation.CREATOR);
		rawJson = p_in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeFields(dest);
	}

	public void writeFields(Parcel p_out) {
		p_out.writeString(sourceLanguage);
		p_out.writeTypedList(translations);
		p_out.writeString(rawJson);
	}

	public static final Creator<MXMTranslationsList> CREATOR = new Creator<MXMTranslationsList>() {

		@Override
		public MXMTranslationsList createFromParcel(Parcel p_parcel) {
			return fromParcel(p_parcel);
		}

		public MXMTranslationsList fromParcel(Parcel p_parcel) {
			return new MXMTranslationsList(p_parcel);
		}

		@Override
		public MXMTranslationsList[] newArray(int p_length) {
			return newTranslationsListArray(p_length);
		}

		public MXMTranslationsList[] newTranslationsListArray(int p_length) {
			return new MXMTranslationsList[p_length];
		}
	};

	public String getSourceLanguage() {
		return sourceLanguage;
	}

	public ArrayList<Translation> getTranslations() {
		return translations;
	}

	public String getRawJson() {
		return rawJson;
	}

	/**
	 * Class for handling the translations within the MXMTranslationsList.
	 */
	public static class Translation implements Parcelable, Serializable {

		public static final Parcelable.Creator<Translation> CREATOR = new Parcelable.Creator<Translation>() {

			@Override
			public Translation createFromParcel(Parcel p_parcel) {
				return fromParcel(p_parcel);
			}

			public Translation fromParcel(Parcel p_parcel) {
				return new Translation(p_parcel);
			}

			@Override
			public Translation[] newArray(int p_length) {
				return newTranslationArray(p_length);
			}

			public Translation[] newTranslationArray(int p_length) {
				return new Translation[p_length];
			}
		};

		public String fromLanguage;
		public String toLanguage;
		/**
		 * parseTranslations never sets name, but it is carried through a Parcel.
		 */
		public String name;
		public float percentage;

		protected Translation(Parcel p_in) {
			fromLanguage = p_in.readString();
			toLanguage = p_in.readString();
			name = p_in.readString();
			percentage = p_in.readFloat();
		}

		public Translation() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public boolean equals(Object p_obj) {
			boolean res = false;

			if (p_obj != null) {
				if (p_obj instanceof Translation) {
					final Translation other = (Translation) p_obj;
					if ((toLanguage == null && other.toLanguage == null) || (toLanguage != null && toLanguage.equals(other.toLanguage)))
						res = true;
				}
			}

			return res;
		}

		@Override
		public void writeToParcel(Parcel p_out, int flags) {
			p_out.writeString(fromLanguage);
			p_out.writeString(toLanguage);
			p_out.writeString(name);
			p_out.writeFloat(percentage);
		}

	}
}
