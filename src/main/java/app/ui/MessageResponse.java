/*
 * Keeps a reply as a raw JSONObject and reduces its status to 200 or the header's code. Empty
 * input or unparseable JSON gives 404. A readable header code is kept unless it counts as success
 * or default, in which case it becomes 200.
 */
package app.ui;

import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageResponse extends BaseResponse {
    private JSONObject json;

    public MessageResponse() {
        // Starts at code 0 instead of the base class's 703.
        setStatusCode(StatusCode.fromCode(0));
    }

    @Override
    public void parse(String response) {
        if (TextUtils.isEmpty(response)) {
            setStatusCode(404);
            return;
        }
        try {
            this.json = new JSONObject(response);
            try {
                setStatusCode(this.json.getJSONObject("message").getJSONObject("header").getInt("status_code"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // a default status is treated as success as well
            if (getStatusCode().isSuccess() || getStatusCode().isDefault()) {
                setStatusCode(200);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
            setStatusCode(404);
        }
    }

    public JSONObject getJson() {
        return this.json;
    }

    @Override
    public Object getData() {
        return getJson();
    }
}
