package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Holds a fixed set of typed settings backed by SharedPreferences.
 *
 */
public class SettingsHolder  {

	public static interface Listener {
		/**
		 * Called after the data is loaded from preferences
		 */
		void onLoaded();

		/**
		 * Called before data is saved into preferences
		 */
		void onBeforeSave();

		/**
		 * Called after data is saved into preferences
		 */
		void onSaved();
	}

	/**
	 * keys, types, defaults and values are parallel arrays sharing one index.
	 */
	private Context context;
	private String[] keys;
	private Object[] values;
	private Class<?>[] types;
	private Object[] defaults;
	protected SharedPreferences preferences;
	private String prefsName;
	private Listener listener;
	private boolean autoSave = false;

	/**
	 * Constructor
	 *
	 * @param context				The context: to be used to access preferences
	 * @param prefsName				The name of the preferences
	 * @param keys					The Preferences keys
	 * @param types					The Preferences data types
	 * @param defaults				The Preferences default values
	 * @param listener				The listener
	 */
	public SettingsHolder(
						Context context,
						String prefsName,
						String[] keys,
						Class<?>[] types,
						Object[] defaults,
						Listener listener
						) {
		// All three arrays must be non-null and of equal, non-zero length.
		if (context == null ||
				keys == null ||
				types == null ||
				prefsName == null ||
				defaults == null ||
				keys.length != types.length ||
				keys.length != defaults.length ||
				keys.length == 0) {
			throw new IllegalArgumentException("SettingsHolder: null parameters or wrong array length");
		}
		if (!areTypesSupported(types)) {
			throw new IllegalArgumentException("SettingsHolder: type not supported");
		}
		this.context = context;
		this.listener = listener;
		this.keys = keys;
		this.types = types;
		// values stays all null until load() or getValue(key, true) fills it.
		this.values = new Object[types.length];
		this.defaults = defaults;
		this.prefsName = prefsName;
		preferences = this.context.getSharedPreferences(this.prefsName, ConfigManager.getPrefsMode());
	}

	/**
	 * Constructor: reads the preference keys from a string array resource
	 *
	 * @param context				The context: to be used to access preferences and resources
	 * @param prefsName				The name of the preferences
	 * @param keysArrayId			The keys array holding keys for preference values
	 * @param types					The Preferences data types
	 * @param defaults				The Preferences default values
	 * @param listener				The listener
	 */
	public SettingsHolder(
			Context context,
			String prefsName,
			int keysArrayId,
			Class<?>[] types,
			Object[] defaults,
			Listener listener
			) {
		this(context, prefsName, context.getResources().getStringArray(keysArrayId), types, defaults, listener);
	}

	/**
	 * Check if the type is supported
	 *
	 * @param existingTypes
	 * @return true if types supported
	 */
	private boolean areTypesSupported(Class<?>[] existingTypes) {
		for (int i = 0; i < existingTypes.length; i++) {
			// Any Set subtype, e.g. HashSet.class, is accepted and stored as a string set.
			if (!existingTypes[i].equals(Boolean.class) &&
				!existingTypes[i].equals(Float.class) &&
				!existingTypes[i].equals(Integer.class) &&
				!existingTypes[i].equals(Long.class) &&
				!existingTypes[i].equals(String.class) &&
				!Set.class.isAssignableFrom(existingTypes[i])
			) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Loads the preferences from SharedPreferences store
	 *
	 */
	public void load() {
		for (int i = 0; i < keys.length; i++) {
			// Each default is cast to its declared type. A null default for Boolean, Float,
			// Integer or Long fails on unboxing; a mismatched type throws ClassCastException.
			values[i] = readValue(types[i], keys[i], defaults[i]);
		}
		if (listener != null) {
			listener.onLoaded();
		}
	}

	/**
	 * Read a particular value from SharedPrefs store
	 *
	 * @param type
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	private Object readValue(Class<?> type, String key, Object defaultValue) {
		Object value = null;
		if (type.equals(Boolean.class)) {
			value = preferences.getBoolean(key, (Boolean)defaultValue);
		}
		else if (type.equals(Float.class)) {
			value = preferences.getFloat(key, (Float)defaultValue);
		}
		else if (type.equals(Integer.class)) {
			value = preferences.getInt(key, (Integer)defaultValue);
		}
		else if (type.equals(Long.class)) {
			value = preferences.getLong(key, (Long)defaultValue);
		}
		else if (type.equals(String.class)) {
			value = preferences.getString(key, (String)defaultValue);
		}
		else if (Set.class.isAssignableFrom(type)) {
			value = preferences.getStringSet(key, (Set<String>)defaultValue);
		}
		else {
			throw new IllegalArgumentException("SettingsHolder: wrong type check the docoumentatio to know wich class are supported by this SettingHolder");
		}
		return value;
	}

	/**
	 * Save the preferences into SharedPreferences store
	 *
	 */
	public void save() {
		if (preferences != null) {
			if (listener != null) {
				// Runs before the values are copied into the editor, so values changed here are
				// saved.
				listener.onBeforeSave();
			}

			SharedPreferences.Editor editor = preferences.edit();
			for (int i = 0; i < keys.length; i++) {
				if (types[i].equals(Boolean.class)) {
					// load() must run before save(): an unloaded Boolean, Float, Integer or Long
					// value is null and fails on unboxing.
					editor.putBoolean(keys[i], (Boolean)values[i]);
				}
				else if (types[i].equals(Float.class)) {
					editor.putFloat(keys[i], (Float)values[i]);
				}
				else if (types[i].equals(Integer.class)) {
					editor.putInt(keys[i], (Integer)values[i]);
				}
				else if (types[i].equals(Long.class)) {
					editor.putLong(keys[i], (Long)values[i]);
				}
				else if (types[i].equals(String.class)) {
					editor.putString(keys[i], (String)values[i]);
				}
				else if (Set.class.isAssignableFrom(types[i])) {
					editor.putStringSet(keys[i], (Set<String>)values[i]);
				}
			}
			// commit writes synchronously, so onSaved runs after the store is updated.
			editor.commit();

			if (listener != null) {
				listener.onSaved();
			}
		}
		else {
			throw new IllegalStateException("SettingsHolder: preferences not loaded");
		}
	}

	/**
	 * Return the index of an object in Preferences list having as key "settingKey"
	 *
	 * @param settingKey			the key of the Preferences object
	 * @return						the index of the Preferences object (or -1)
	 */
	public int indexOf(String settingKey) {
		if (preferences != null) {
			for (int i = 0; i < keys.length; i++) {
				// The first match wins, so a later duplicate key can never be reached by name.
				if (keys[i].equals(settingKey)) return i;
			}
			return -1;
		}
		else {
			throw new IllegalStateException("SettingsHolder: preferences not loaded");
		}
	}

	/**
	 * Return the list of the Preferences keys
	 *
	 * @return			String array holding the Preferences keys
	 */
	public String[] getKeys() {
		return keys;
	}

	/**
	 * Get a particular setting value:
	 *
	 * @param settingKey			key of the setting whose value is to be returned
	 * @param readFromStore			if true the setting is loaded from store otherwise is provided
	 * 								from memory
	 * @return						the object containing the setting value; an unknown key
	 * 								raises an exception
	 */
	public Object getValue(String settingKey, boolean readFromStore) {
		int index = indexOf(settingKey);
		if (index != -1) {
			if (readFromStore) {
				// Preferences are fetched again so the value comes from the store rather than
				// memory.
				preferences = context.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
				values[index] = readValue(types[index], settingKey, defaults[index]);
			}
			return values[index];
		}
		else {
			throw new IllegalArgumentException("SettingsHolder: wrong settingId");
		}
	}

	/**
	 * Set a particular setting value:
	 *
	 * @param settingId				the identifier of the setting
	 * @param newValue				the object containing the new value. Attention: the object must be an instance
	 * 								of the setting's type or an exception is raised
	 * @param updateStore			if true the update applies also to the corresponding prefs in the store
	 */
	public void setValue(int settingId, Object newValue, boolean updateStore) {
		// settingId is the array position, as returned by indexOf.
		if (settingId < 0 || settingId >= types.length) {
			throw new IllegalArgumentException("SettingsHolder: settingId wrong");
		}
		else if (!types[settingId].isInstance(newValue)) {
			throw new IllegalArgumentException("SettingsHolder: settingId wrong");
		}
		else {
			if (preferences != null) {
				values[settingId] = newValue;
				// A save writes every setting, not just this one.
				if (updateStore || autoSave) {
					save();
				}
			}
			else {
				throw new IllegalStateException("SettingsHolder: preferences not loaded");
			}
		}
	}

	/**
	 * if true preferences is automatically saved whenever the value is changed
	 * @param enabled		if true preferences is automatically saved whenever the value is changed
	 */
	public void setAutoSave(boolean enabled) {
		autoSave = enabled;
	}

}
