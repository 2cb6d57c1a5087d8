/*
 * On a successful status, loads the stored configuration, merges the response body into it in
 * RETURN_ERROR mode, saves it and broadcasts the change. The error returned by the merge is kept
 * for getConfigError; it stays null when the status is not a success.
 */
package app.ui;

import com.landalor.android.model.MXMConfigError;

import org.json.JSONException;

public class ConfigReceiptHandler extends BaseResponse {

	MXMConfigError configError = null;

	@Override
	public void parse(String input) throws JSONException {
		super.parse(input);
		AppLogger.info("MXMReceiptHandler", input);
		if (getStatusCode().isSuccess()) {
			ConfigManager.loadConfig();
			configError = ConfigManager.loadConfigFromApi(getBody(),
					ConfigManager.RETURN_ERROR, false);
			ConfigManager.saveConfig();
			ConfigManager.sendConfigChangedBroadcast();
		}
	}

	public MXMConfigError getConfigError() {
		return configError;
	}
}
