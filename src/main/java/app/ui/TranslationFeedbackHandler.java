/*
 * Parses the response to a translation submission. The header always becomes an
 * MXMCrowdPostFeedback, and any "not_saved" entries in the header are expanded into
 * TranslationLine objects that replace the list. keepRaw is overridden to return true.
 */
package app.ui;

import com.landalor.android.model.MXMCoreTranslation.TranslationLine;
import com.landalor.android.model.MXMCrowdPostFeedback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for translation feedback.
 * 
 * @category Handlers.
 */
public class TranslationFeedbackHandler extends BaseResponse<TranslationLine> {

    protected MXMCrowdPostFeedback postFeedback;

    /** {@inheritDoc} */
    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);
        postFeedback = new MXMCrowdPostFeedback(header);

        if (JsonUtils.hasKey(header, "not_saved")) {
            ArrayList<TranslationLine> notSavedList = new ArrayList<>();
            JSONArray array = JsonUtils.optJSONArray(header, "not_saved");
            // Each not_saved entry holds comma-separated ids and gives one line per id, all
            // sharing that entry's snippet, description and hint; ids "3,7" give two lines with
            // scores 3 and 7.
            for (int i = 0; i < array.length(); i++) {
                JSONObject notSaved = array.getJSONObject(i);
                String ids = JsonUtils.optString(notSaved, "ids");
                for (String id : ids.split(",")) {
                    TranslationLine line = new TranslationLine();
                    // The id is stored in the score field; an id that is not an integer throws
                    // NumberFormatException.
                    line.score = Integer.valueOf(id);
                    line.snippet = JsonUtils.optString(notSaved, "snippet");
                    line.description = JsonUtils.optString(notSaved, "description");
                    line.label = JsonUtils.optString(notSaved, "hint");
                    notSavedList.add(line);
                }
            }
            // setList is called only when not_saved is present.
            setList(notSavedList);
        }
    }

    @Override
    protected boolean keepRaw() {
        return true;
    }

    /**
     * @return The response's post feedback
     */
    public MXMCrowdPostFeedback getPostFeedback() {
        return postFeedback;
    }

}
