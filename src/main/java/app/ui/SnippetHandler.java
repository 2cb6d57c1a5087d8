/*
 * Turns a snippet API response into an MXMCoreSnippet held as the response data. On success the
 * snippet is parsed from the body; on failure a placeholder carrying the status code is stored.
 * getCoreSnippet, also used as getData, never returns null and stamps the result with the current
 * status.
 */
package app.ui;

import com.landalor.android.model.MXMCoreSnippet;

import org.json.JSONException;

/**
 * Core snippet API Handler API wrapper
 */
public class SnippetHandler extends BaseResponse {

    @Override
    public Object getData() {
        return getCoreSnippet();
    }

    @Override
    public void parse(String rawContent) throws JSONException {
        super.parse(rawContent);
        if (getStatusCode().isSuccess()) {
            available = 1;
            data = MXMCoreSnippet.parseFromTrackJson(getBody());
        } else {
            data = new MXMCoreSnippet(getStatusCode().getCode());
            available = 0;
        }
    }

    public MXMCoreSnippet getCoreSnippet() {
        MXMCoreSnippet result = (MXMCoreSnippet)super.getData();
        if (result == null) {
            // If parse has not stored a snippet, a placeholder with code 703 is returned instead
            // of null.
            result = new MXMCoreSnippet(703);
        }
        if (getStatusCode() != null) {
            result.setStatusCode(getStatusCode());
        }
        return result;
    }
}
