/*
 * Parses a user response into MXMCrowdUser objects. On success, a "user_chart_list" array gives
 * one user per entry and sets available to -1; otherwise a "user" key in the body gives a single
 * user. In every other case, failure included, data becomes an empty user.
 */
package app.ui;

import com.landalor.android.model.MXMCrowdUser;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The handler for user related calls.
 */
public class CrowdUserHandler extends BaseResponse<MXMCrowdUser> {

    /** {@inheritDoc} */
    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);

        AppLogger.logLong("MXMCrowdUserHandler", json);

        if (getStatusCode().isSuccess()) {
            JSONArray array = JsonUtils.optJSONArray(body, "user_chart_list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    data = new MXMCrowdUser(array.getJSONObject(i), "user");
                    list.add(data);
                }
                available = -1;
                // Returning here skips the fallback at the end, which would overwrite data with an
                // empty user.
                return;
            } else if (body.has("user")) {
                data = new MXMCrowdUser(body, "user");
                return;
            }
        }
        data = new MXMCrowdUser();
    }

}
