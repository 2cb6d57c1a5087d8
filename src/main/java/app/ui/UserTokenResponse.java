/*
 * Parses the header and stores the body's user_token string as data.
 */
package app.ui;

import org.json.JSONException;

public class UserTokenResponse extends BaseResponse<String> {
    @Override
    public void parse(String response) throws JSONException {
        super.parse(response);
        setData(JsonUtils.optString(this.body, "user_token"));
    }
}
