/*
 * Reads the code field of a successful preinstall-info response as a string. A missing key or a
 * value that is not a string is caught, logged as a warning, and leaves resultCode null.
 */
package app.ui;

import com.landalor.android.model.MXMConfigError;

import org.json.JSONException;

/**
 * Preinstall Info Handler Api interface
 */
public class PreinstallInfoHandler extends BaseResponse {

    MXMConfigError configError = null;
    private String resultCode = null;
    private String codeKey = "code";

    @Override
    public void parse(String rawContent) throws JSONException {
        super.parse(rawContent);
        try {
            if (getStatusCode().isSuccess()) {
                resultCode = (String)body.get(codeKey);
            }
        } catch (Exception e) {
            AppLogger.warn("MXMPreinstallInfoHandler", "Error parsing preinstallInfoHandler body");
            resultCode = null;
        }
    }

    public String getResultCode() {
        return resultCode;
    }

}
