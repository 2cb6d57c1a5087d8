/*
 * Extracts feedback bonuses from the response header into a BonusData holder that also carries the
 * status code. data is replaced on every parse. Its list is empty when the header has no
 * feedback_bonuses.
 */
package app.ui;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCrowdBonus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CrowdBonusResponse extends BaseResponse<CrowdBonusResponse.BonusData> {
    /**
     * Inner, non-static class, so each instance is tied to the response that created it; it
     * exposes setters only.
     */
    public class BonusData {
        private ArrayList<MXMCrowdBonus> bonuses;
        private StatusCode statusCode;

        public void setStatusCode(StatusCode statusCode) {
            this.statusCode = statusCode;
        }

        public void setBonuses(ArrayList<MXMCrowdBonus> bonuses) {
            this.bonuses = bonuses;
        }
    }

    @Override
    public void parse(String response) throws JSONException {
        super.parse(response);
        this.data = new BonusData();
        // Copied before anything else is checked, so a failed reply still gets a BonusData
        // carrying its code.
        this.data.setStatusCode(getStatusCode());
        ArrayList<MXMCrowdBonus> bonuses = new ArrayList();
        // bonuses are delivered in the response header
        if (JsonUtils.hasKey(this.header, "feedback_bonuses")) {
            // getJSONArray and getJSONObject throw JSONException on wrong types, ending the parse
            // after data has already been replaced.
            JSONArray a = this.header.getJSONArray("feedback_bonuses");
            for (int i = 0; i < a.length(); i++) {
                bonuses.add(new MXMCrowdBonus(a.getJSONObject(i)));
            }
        }
        this.data.setBonuses(bonuses);
    }
}
