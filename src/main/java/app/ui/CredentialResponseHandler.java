/*
 * Parses a credential response by reading the message header and body itself rather than calling
 * the base parse. The credential comes from a body that may be an array or a single object. A
 * credential whose own status is a failure overrides the response status and sets available to 0.
 * getData goes through getCredential, which supplies a placeholder when nothing was parsed and
 * stamps the response status onto it.
 */
package app.ui;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.credential.MXMCoreCredential;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CredentialResponseHandler extends BaseResponse {

    @Override
    public Object getData() {
        return getCredential();
    }

    /** Parses the given JSON response. */
    @Override
    public void parse(String json) throws JSONException {
        JSONObject mm = new JSONObject(json);

        message = JsonUtils.optJSONObject(mm, "message");
        header = JsonUtils.optJSONObject(message, "header");
        // Status defaults to 200 when status_code is absent, so a header without it counts as
        // success.
        setStatusCode(StatusCode.fromCode(JsonUtils.optIntOrDefault(header, "status_code", 200)));
        // execute_time is in seconds; times 1000 and truncated gives milliseconds, so 0.0125
        // becomes 12.
        executeTime = (long) (JsonUtils.optDouble(header, "execute_time") * 1000);
        hint = JsonUtils.optString(header, "hint");
        if (JsonUtils.hasKey(header, "available"))
            available = JsonUtils.optInt(header, "available");

        JSONArray array = null;
        JSONObject obj = null;
        // The array form is tried first and the object form only when that fails, so at most one
        // of array and obj is non-null.
        if (JsonUtils.hasKey(message, "body")) {
            array = JsonUtils.optJSONArray(message, "body");
            if (array == null)
                obj = JsonUtils.optJSONObject(message, "body");
        }

        if (getStatusCode().isSuccess()) {
            if (array != null) {
                // Only the first array element is used; an empty array still yields a credential
                // carrying the response status code, with available 1.
                if (array.length() > 0) {
                    data = MXMCoreCredential.fromJson(array.getJSONObject(0));
                    if (((MXMCoreCredential)data).getStatusCode().isSuccess())
                        available = 1;
                    else {
                        available = 0;
                        setStatusCode(((MXMCoreCredential)data).getStatusCode());
                    }
                } else {
                    data = new MXMCoreCredential(getStatusCode().getCode());
                    available = 1;
                }
            } else if (obj != null) {
                data = MXMCoreCredential.fromJson(obj);
                if (((MXMCoreCredential)data).getStatusCode().isSuccess())
                    available = 1;
                else {
                    available = 0;
                    setStatusCode(((MXMCoreCredential)data).getStatusCode());
                }
            } else {
                available = 0;
                // A success status with no usable body is rewritten to 404, so callers see a
                // failure.
                setStatusCode(404); // Not found
            }
        } else {
            data = new MXMCoreCredential(getStatusCode().getCode());
            available = 0;
        }
    }

    /**
     * @return The credential data returned in the response
     */
    public MXMCoreCredential getCredential() {
        // Calls the base getData, because this class's own getData would call straight back here.
        MXMCoreCredential credential = (MXMCoreCredential)super.getData();
        if (credential == null)
            credential = new MXMCoreCredential(703);
        if (getStatusCode() != null)
            credential.setStatusCode(getStatusCode());
        // Storing the result back in data means later calls return the same object, placeholder
        // included.
        data = credential;
        return (MXMCoreCredential)data;
    }
}
