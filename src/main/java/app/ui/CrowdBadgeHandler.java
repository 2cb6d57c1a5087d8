/*
 * Parses a badge response. On success it builds an MXMCrowdBadge for each entry of the body's
 * "badges" array and appends it to the list, leaving data as the last one. The raw JSON is logged
 * before any checks.
 */
package app.ui;

import com.landalor.android.model.MXMCrowdBadge;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The handler for badge related calls.
 */
public class CrowdBadgeHandler extends BaseResponse<MXMCrowdBadge> {
    
    /** {@inheritDoc} */
    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);

        AppLogger.logLong("MXMCrowdBadgeHandler", json);

        if (getStatusCode().isSuccess()) {
            JSONArray array = JsonUtils.optJSONArray(getBody(), "badges");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    data = new MXMCrowdBadge(array.getJSONObject(i));
                    list.add(data);
                }
            }
        }
    }

}
