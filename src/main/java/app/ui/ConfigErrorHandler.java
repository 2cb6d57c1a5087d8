/*
 * Parses a config_error API response and, on success, applies its body to the configuration held
 * by ConfigManager, saves it, broadcasts the change and keeps the returned MXMConfigError for
 * getConfigError.
 */
package app.ui;

import com.landalor.android.model.MXMConfigError;

import org.json.JSONException;

/**
 * Core config_error API handler
 */
public class ConfigErrorHandler extends BaseResponse {
    MXMConfigError configError = null;

    @Override
    public void parse(String rawContent) throws JSONException {
        super.parse(rawContent);
        if (getStatusCode().isSuccess()) {
            // The stored configuration is loaded first so that the API body is applied on top of
            // it before it is saved and the change is broadcast.
            ConfigManager.loadConfig();
            configError = ConfigManager.loadConfigFromApi(getBody(), ConfigManager.RETURN_CONFIG_ERROR, false);
            ConfigManager.saveConfig();
            ConfigManager.sendConfigChangedBroadcast();
        }
    }

    public MXMConfigError getConfigError() {
        return configError;
    }

    public void setConfigError(MXMConfigError se) {
        configError = se;
    }
}
