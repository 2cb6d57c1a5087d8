/*
 * Reads three values from one JSON object at construction: a verification flag, an error status
 * code and a code string. Only the verification flag is exposed.
 */
package app.ui;

import org.json.JSONObject;

public class ApiStatus {
    private String codeInfo;
    private int errorStatus;
    private boolean verified;

    private void reset() {
        this.codeInfo = null;
        this.verified = false;
        // Integer.MIN_VALUE marks that the JSON had no error object.
        this.errorStatus = Integer.MIN_VALUE;
    }

    public ApiStatus(JSONObject json) {
        reset();
        // A missing "v" key leaves the status unverified.
        this.verified = JsonUtils.optBooleanOrDefault(json, "v", false);
        if (JsonUtils.hasKey(json, "error")) {
            this.errorStatus = JsonUtils.optInt(JsonUtils.optJSONObject(json, "error"), "status_code");
        }
        if (JsonUtils.hasKey(json, "code_info")) {
            this.codeInfo = JsonUtils.optString(JsonUtils.optJSONObject(json, "code_info"), "code");
        }
    }

    public boolean isVerified() {
        return this.verified;
    }
}
