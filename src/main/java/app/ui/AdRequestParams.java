package app.ui;

import java.util.Map;

/**
 * Represents params sent out in ad requests.
 */
public final class AdRequestParams extends ParamHolder {
	/**
	 * Adds all params.
	 * @param params
	 */
	@Override
	public final void putParams(Map<String, String> params) {
		// Only delegates to ParamHolder; final stops subclasses from changing the behavior.
		super.putParams(params);
	}

	/**
	 * Sets whether this is enabled.
	 * @param enabled true if enabled
	 */
	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}
}
