/*
 * Holds a string-to-string parameter map and an enabled flag, with a key used for equality and
 * hashing. putParams merges entries into the owned map, and copy builds a separate holder from the
 * current state.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents generic params.
 */
public class ParamHolder {
	/**
	 * The copy gets its own HashMap of the entries and the same enabled flag, but its key stays
	 * null.
	 */
	public ParamHolder copy() {
		ParamHolder copy = new ParamHolder();
		if (this.params != null) {
			// make a copy
			Map<String, String> c = new HashMap<>(this.params);
			copy.putParams(c);
		}
		copy.setEnabled(this.enabled);
		return copy;
	}
	
	/**
	 * Additional params
	 */
	private final Map<String, String> params = new HashMap<>();

	/**
	 * Whether this is enabled.
	 */
	private boolean enabled;

	/**
	 * Value which defines this object
	 */
	private String key;

	/**
	 * Returns the held map itself, so changes made by the caller alter this holder.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Merges rather than replaces: existing keys are overwritten and entries with a null key or
	 * value are skipped, so {a=1, b=null} adds only a.
	 */
	public void putParams(Map<String, String> newParams) {
		if (newParams == null || newParams.isEmpty()) {
			return;
		}

		for (Map.Entry<String, String> entry : newParams.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				params.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		return key != null ? key.hashCode() : 0;
	}

	/**
	 * Compares key alone and ignores params and enabled; two null keys are equal, which agrees
	 * with hashCode returning 0.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ParamHolder)) {
			return false;
		}
		ParamHolder paramHolder = (ParamHolder)obj;
		if (key == null) {
			return paramHolder.key == null;
		}
		return key.equals(paramHolder.key);
	}
}
