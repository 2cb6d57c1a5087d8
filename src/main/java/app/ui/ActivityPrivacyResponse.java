/*
 * Parses a reply using only the shared header and body handling, adding nothing of its own.
 */
package app.ui;

import org.json.JSONException;

public class ActivityPrivacyResponse extends BaseResponse {
    @Override
    public void parse(String response) throws JSONException {
        super.parse(response);
    }
}
