/*
 * Turns an OAuth token API response into MXMCoreOauthToken objects held as the response data. On
 * success the body is parsed into a token; on failure a placeholder carrying the status code is
 * stored. getOauthToken, which also serves as getData, never returns null and stamps the token
 * with the current status code.
 */
package app.ui;

import com.landalor.android.model.user.MXMCoreOauthToken;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Core OauthToken API Handler API wrapper
 */
public class CoreOauthTokenHandler extends BaseResponse {


    @Override
    public Object getData() {
        return getOauthToken();
    }

    @Override
    public void parse(String rawContent) throws JSONException {
        super.parse(rawContent);
        if (getStatusCode().isSuccess()) {
            // When the body has an artist_list, one token per array entry is appended to list,
            // each parsed from the whole body, and the last one is also left in data.
            JSONArray filteredArray = JsonUtils.optJSONArray(getBody(), "artist_list");
            if (filteredArray != null) {
                for (int i = 0; i < filteredArray.length(); i++) {
                    data = MXMCoreOauthToken.fromJson(getBody().toString());
                    ((MXMCoreOauthToken) data).setStatusCode(getStatusCode());
                    list.add(data);
                }
            } else {
                // With no artist_list, the whole body is parsed as a single token and the response
                // is marked available.
                available = 1;
                data = MXMCoreOauthToken.fromJson(getBody().toString());
                ((MXMCoreOauthToken) data).setStatusCode(getStatusCode());
            }
        } else {
            // On a non-success status, a token that carries only the status code is stored and
            // available is cleared.
            data = new MXMCoreOauthToken(getStatusCode().getCode());
            available = 0;
        }
    }

    public MXMCoreOauthToken getOauthToken() {
        MXMCoreOauthToken oauthToken = (MXMCoreOauthToken) super.getData();
        if (oauthToken == null) {
            // If parse stored nothing, a placeholder with code 703 is built instead, so callers
            // always get an object.
            oauthToken = new MXMCoreOauthToken(703);
        }
        if (getStatusCode() != null) {
            oauthToken.setStatusCode(getStatusCode());
        }
        return oauthToken;
    }

}
