/*
 * Parses a config reply as a user-token response. On success it merges the body into the stored
 * configuration in this order: load, apply the API values, save, then broadcast the change.
 */
package app.ui;

import com.landalor.android.core.api.config.StatusCode;

import org.json.JSONException;

public class ConfigResponse extends UserTokenResponse {
    private boolean useDefault;

    /**
     * Forwarded to loadConfigFromApi on every successful parse.
     */
    public ConfigResponse(boolean defaults) {
        this.useDefault = defaults;
    }

    @Override
    public void parse(String response) throws JSONException {
        super.parse(response);
        // The whole reply is logged before the status is checked.
        AppLogger.logLong("MXMConfigHandler", response);
        if (getStatusCode().isSuccess()) {
            ConfigManager.loadConfig();
            ConfigManager.loadConfigFromApi(getBody(), ConfigManager.RETURN_NONE, this.useDefault);
            ConfigManager.saveConfig();
            ConfigManager.sendConfigChangedBroadcast();
        }
    }

    @Override
    public StatusCode getStatusCode() {
        // Builds a new StatusCode from the numeric code on every call.
        return StatusCode.fromCode(super.getStatusCode().getCode());
    }
}
