/*
 * Extracts the code field of a successful response body as a string and exposes it as the response
 * data. keepRaw returns true.
 */
package app.ui;

import org.json.JSONException;

public class ErrorCodeHandler extends BaseResponse {

    private String code;

    @Override
    public Object getData() {
        return getCode();
    }

    @Override
    public void parse(String rawContent) throws JSONException {
        super.parse(rawContent);

        // Nothing is stored unless the status is success and the body has a code key, and in that
        // case getCode returns null.
        if (getStatusCode().isSuccess() && getBody().has("code")) {
            code = getBody().getString("code");
            if (code == null) {
                code = String.valueOf(getBody().getInt("result"));
            }
        }
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean keepRaw() {
        return true;
    }

}
