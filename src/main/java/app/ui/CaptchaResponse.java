/*
 * Parses the reply to a captcha submission. On success with a captcha_id in the body, it stores
 * that id and the body's success flag; otherwise it records failure with no id. The raw reply
 * string is kept.
 */
package app.ui;

import org.json.JSONException;

public class CaptchaResponse extends BaseResponse {
    private String captchaId;
    private boolean success;

    @Override
    public void parse(String response) throws JSONException {
        super.parse(response);
        // On this path getString and getBoolean throw JSONException when a value has the wrong
        // type or success is missing.
        if (!getStatusCode().isSuccess() || !getBody().has("captcha_id")) {
            this.captchaId = null;
            this.success = false;
        } else {
            this.captchaId = getBody().getString("captcha_id");
            this.success = getBody().getBoolean("success");
        }
    }

    @Override
    public boolean keepRaw() {
        return true;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getCaptchaId() {
        return this.captchaId;
    }

    @Override
    public Object getData() {
        return getCaptchaIdValue();
    }

    public String getCaptchaIdValue() {
        return this.captchaId;
    }
}
