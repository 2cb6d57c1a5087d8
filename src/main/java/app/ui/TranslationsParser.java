/*
 * Turns a translations API response into a translation list model tagged with a language. After
 * the base response parse, a successful status has each entry's translation object reduced in
 * place. The whole array is then re-serialized and loaded into the model, which becomes the parsed
 * data.
 */
package app.ui;

import android.text.TextUtils;

import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMCrowdUser;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON response containing a list of translations.
 */

public class TranslationsParser extends BaseResponse<MXMCoreTranslation> {

    private String language = "";
    private boolean filterFields = false;

    /**
     * @param language the language the translations are in, set on the parsed translation
     * @param filtered whether each translation keeps only its text fields and user
     */
    public TranslationsParser(String language, boolean filtered) {
        this.language = language;
        filterFields = filtered;
    }

    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);

        // Everything after the base parse sits inside this catch. Any exception, such as an entry
        // without a translation object, is printed and leaves the data unset.
        try {
            if (getStatusCode().isSuccess()) {
                JSONArray translations = JsonUtils.optJSONArray(getBody(), "translations_list");
                // A null list leaves the data unset even when the status is a success.
                if(translations != null) {
                    for(int i = 0; i < translations.length(); i++) {
                        JSONObject o = translations.getJSONObject(i);
                        JSONObject outer = o.getJSONObject("translation");
                        // In filtered mode, match lines equal to the snippet are removed, then
                        // every key except snippet, matched_line, subtitle_matched_line,
                        // description and user is dropped. For example, {snippet:"a",
                        // matched_line:"a", id:1} becomes {snippet:"a"}.
                        if (filterFields) {
                            String snippet = JsonUtils.optString(outer, "snippet");
                            String matchedLine = JsonUtils.optString(outer, "matched_line");
                            String subtitleMatchedLine = JsonUtils.optString(outer, "subtitle_matched_line");
                            if (TextUtils.equals(snippet, matchedLine)) {
                                outer.remove("matched_line");
                            }
                            if (TextUtils.equals(snippet, subtitleMatchedLine)) {
                                outer.remove("subtitle_matched_line");
                            }
                            Iterator<String> keys = outer.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (TextUtils.equals(key, "snippet") || TextUtils.equals(key, "matched_line") || TextUtils.equals(key, "subtitle_matched_line") || TextUtils.equals(key, "description") || TextUtils.equals(key, "user"))
                                    continue;
                                keys.remove();
                            }
                        }
                        // Applied to every entry, filtered or not. Entries are edited in place, so
                        // the later toString carries all of these changes.
                        MXMCrowdUser.stripUnusedFields(outer);
                    }
                    // The model gets the response's status code and is built from the JSON text of
                    // the edited array.
                    MXMCoreTranslation translationList = new MXMCoreTranslation(getStatusCode());
                    translationList.loadFromJson(translations.toString());
                    // The language given to the constructor is what is set here.
                    translationList.setLanguage(language);
                    setData(translationList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
