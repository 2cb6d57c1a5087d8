package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import app.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is useful to put together all the information about languages
 */
public class Language implements Parcelable
{
    /**
     * english name
     */
    private String          englishName;
    
    /**
     * ISO2 code
     */
    private String          code;
    
    /**
     * ISO3 code
     */
    private String          iso3Code;
    
    /**
     * Target language codes allowed when this language is romanized. It stays null only if
     * readFromJson got null JSON.
     */
    private ArrayList<String> editableLanguages;

    /**
     * name in the original language
     */
    private String          originalName;
    
    /**
     * flag indicating whether the language is romanized or not
     */
    private boolean         romanized;
    
    /**
     * Takes a JSONObject containing language info and initializes a new Language object with them
     * 
     * @param json
     *            the json object containing language data
     */
    public Language(JSONObject json)
    {
        // Null JSON leaves every field null or false.
        readFromJson(json);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match readFromParcel. romanized is stored as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(englishName);
        dest.writeString(code);
        dest.writeString(iso3Code);
        dest.writeString(originalName);
        dest.writeInt(romanized ? 1 : 0);
        dest.writeStringList(editableLanguages);
    }

    public void readFromJson(JSONObject json)
    {
        if (json != null)
        {
            englishName = JsonUtils.optString(json, "en_name");
            originalName = JsonUtils.optString(json, "original_name");
            code = JsonUtils.optString(json, "code");
            // Only the exact value 1 counts as romanized.
            romanized = (JsonUtils.optInt(json, "romanized") == 1);
            // This must run after code is assigned, since the ISO3 code is derived from it.
            setIso3Language();

            editableLanguages = new ArrayList<>();

            // If the "editable" array is malformed, the entries read before the failure are kept.
            try {
                if (json.has("editable"))
                {
                    JSONArray editables = json.getJSONArray("editable");
                    for (int i = 0; i < editables.length(); i++)
                    {
                        editableLanguages.add(editables.getString(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    
    /**
     * Initializes a new Language object from a Parcel
     * 
     * @param in
     */
    public Language(Parcel in)
    {
        readFromParcel(in);
    }
    
    /**
     * Reads a parcel and assigns each object stored in it to the class member variables
     * 
     * @param in
     *            the Parcel to be read
     */
    public void readFromParcel(Parcel in)
    {
        englishName = in.readString();
        code = in.readString();
        iso3Code = in.readString();
        originalName = in.readString();
        romanized = in.readInt() == 1;
        // readStringList fills an existing list, so it is allocated first.
        editableLanguages = new ArrayList<>  ();
        in.readStringList(editableLanguages);
    }
    
    /**
     * initializes an object of java.util.Locale class to extract the ISO3 code of the language
     */
    private void setIso3Language()
    {
        try
        {
            // For example, "en" gives "eng". If code is null or has no ISO3 form, the exception is
            // swallowed and iso3Code keeps its previous value.
            Locale lc = new Locale(code);
            this.iso3Code = lc.getISO3Language();
        }
        catch (Exception e)
        {
            // code is invalid
        }
    }
    
    /**
     * get ISO2 code
     * 
     * @return ISO2 code
     */
    public String getCode()
    {
        return code;
    }

    public String getIso3Code()
    {
        return iso3Code;
    }
    
    /**
     * gets the name of the language in english
     * 
     * @return the name of the language in English
     */
    public String getEnglishName()
    {
        return englishName;
    }
    
    /**
     * gets the name of the language in the original language
     * 
     * @return the name of the language in the original language
     */
    public String getOriginalName()
    {
        return originalName;
    }
    
    /**
     * Returns true if the language is romanized, false otherwise
     * 
     * @return boolean
     */
    public boolean isRomanized()
    {
        return romanized;
    }

    /**
     * Returns <code>true</code> if the language can be edited, <code>false</code> otherwise.
     * @param language2 The second language code
     * @return <code>true</code> if the language can be edited, <code>false</code> otherwise
     */
    public boolean canEdit(String language2) {
        // Returns false when language2 is this language. Any other target is allowed for
        // non-romanized languages; romanized ones allow only listed codes. Any exception yields
        // true.
        try {
            if (!matchesLanguage(language2)) {
                if (isRomanized()) {
                    return editableLanguages != null && editableLanguages.contains(language2);
                }
                return true;
            }
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public boolean matchesLanguage (String lang) {
        // Matches either the ISO2 or the ISO3 code. Null or empty never matches.
        return !(TextUtils.isEmpty(lang)) && (lang.equals(code) || lang.equals(iso3Code));
    }

    /**
     * Used to make the Language parcelable, this is the CREATOR object
     */
    public static final Creator<Language> CREATOR = new Creator<Language>()
    {
        @Override
        public Language createFromParcel(Parcel in)
        {
            return new Language(in);
        }
        
        @Override
        public Language[] newArray(int size)
        {
            return new Language[size];
        }
    };
}
