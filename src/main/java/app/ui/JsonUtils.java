package app.ui;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getters return a fallback instead of throwing when the key is missing or holds an unconvertible
 * value; only optIntFlexible and hasKey also tolerate a null json.
 */
public class JsonUtils {
	
	/**
	 * Has key.
	 *
	 * @param json the json
	 * @param key the key
	 * @return true, if successful
	 */
	public static boolean hasKey(JSONObject json, String key) {
		return (json != null && json.has(key));
	}
	
	/**
	 * Merge.
	 *
	 * @param json1 the json1
	 * @param json2 the json2
	 * @return the jSON object
	 */
	public static JSONObject merge(JSONObject json1, JSONObject json2) {
		
		@SuppressWarnings("unchecked")
		Iterator<String> keys = json2.keys();
		while (keys.hasNext()) {
            String k = keys.next();
            try {
             	// A value json1 rejects, such as a non-finite number, is skipped and the rest
             	// still merge.
             	json1.putOpt(k, json2.get(k));
            } catch (JSONException e) {
            	//Do Nothing
            }
        }
	    return json1;
	}
	
	/**
	 * Opt boolean.
	 *
	 * @param json the json
	 * @param key the key
	 * @return true, if successful
	 */
	public static boolean optBoolean(JSONObject json, String key) {
		try {
			// getBoolean also accepts the strings "true" and "false".
			return json.getBoolean(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return false;
	}
	
	/**
	 * Opt boolean or default.
	 *
	 * @param json the json
	 * @param key the key
	 * @param defaultValue the default value
	 * @return true, if successful
	 */
	public static boolean optBooleanOrDefault(JSONObject json, String key, boolean defaultValue) {
		try {
			return json.getBoolean(key);
		} catch (JSONException e) {
			//Do Nothing
			return defaultValue;
		}
	}
	
	/**
	 * Opt json array.
	 *
	 * @param json the json
	 * @param key the key
	 * @return the jSON array
	 */
	public static JSONArray optJSONArray(JSONObject json, String key) {
		try {
			return json.getJSONArray(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return null;
	}
	
	/**
	 * Opt json array or default.
	 *
	 * @param json the json
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the jSON array
	 */
	public static JSONArray optJSONArrayOrDefault(JSONObject json, String key, JSONArray defaultValue) {
		try {
			return json.getJSONArray(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return defaultValue;
	}
	
	/**
	 * Opt json object.
	 *
	 * @param json the json
	 * @param key the key
	 * @return the jSON object
	 */
	public static JSONObject optJSONObject(JSONObject json, String key) {
		try {
			return json.getJSONObject(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return null;
	}
	
	/**
	 * Opt json object or default.
	 *
	 * @param json the json
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the jSON object
	 */
	public static JSONObject optJSONObjectOrDefault(JSONObject json, String key, JSONObject defaultValue) {
		try {
			return json.getJSONObject(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return defaultValue;
	}
	
	/**
	 * Opt string.
	 *
	 * @param json the json
	 * @param key the key
	 * @return the string
	 */
	public static String optString(JSONObject json, String key) {
		try {
			// getString also returns non-string values as text, so 42 comes back as "42".
			return json.getString(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return null;
	}
	
	/**
	 * Opt string or default.
	 *
	 * @param json the json
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the string
	 */
	public static String optStringOrDefault(JSONObject json, String key, String defaultValue) {
		try {
			return json.getString(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return defaultValue;
	}
	
	/**
	 * Opt int.
	 *
	 * @param json the json
	 * @param key the key
	 * @return the int
	 */
	public static int optInt(JSONObject json, String key) {
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		// A stored -1 cannot be told apart from a missing key; use optIntOrDefault when -1 is
		// meaningful.
		return -1;
	}
	
	/**
	 * Opt int or default.
	 *
	 * @param json the json
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the int
	 */
	public static int optIntOrDefault(JSONObject json, String key, int defaultValue) {
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return defaultValue;
	}
	
	/**
	 * Opt long.
	 *
	 * @param json the json
	 * @param key the key
	 * @return the long
	 */
	public static long optLong(JSONObject json, String key) {
		try {
			return json.getLong(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return -1;
	}
	
	/**
	 * Opt long or default.
	 *
	 * @param json the json
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the long
	 */
	public static long optLongOrDefault(JSONObject json, String key, long defaultValue) {
		try {
			return json.getLong(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return defaultValue;	
	}
	
	/**
	 * Opt double.
	 *
	 * @param json the json
	 * @param key the key
	 * @return the double
	 */
	public static double optDouble(JSONObject json, String key) {
		try {
			return json.getDouble(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return -1.0;
	}
	
	/**
	 * Opt double or default.
	 *
	 * @param json the json
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the double
	 */
	public static double optDoubleOrDefault(JSONObject json, String key, double defaultValue) {
		try {
			return json.getDouble(key);
		} catch (JSONException e) {
			//Do Nothing
		}
		return defaultValue;	
	}
	
	/**
	 * Opt an Int value, that refers to True or False Booleans and numeric Strings too
	 *
	 * @param json the json
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the int
	 */
	public static int optIntFlexible(JSONObject json, String key, int defaultValue) {
		try {
			// Only Integer, Boolean and String values convert: 7 gives 7, true gives 1, "42" gives
			// 42; a Long or Double value gives the default.
			if (json.has(key)) {
				Object r = json.get(key);	
				if (r instanceof Integer) {
					return (Integer) r;
				} 
		
				if (r instanceof Boolean) {
					Boolean b = (Boolean) r;
					return b ? 1 : 0;
				}
				
				if (r instanceof String) {
					String s = (String) r;
					// Text such as "4.5" or "abc" throws NumberFormatException, caught below so
					// the default is returned.
					return Integer.valueOf(s);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defaultValue;
	}

	/** Same as optJSONObjectOrDefault. */
	public static JSONObject optJSONObject(JSONObject json, String key, JSONObject defaultValue) {
		return optJSONObjectOrDefault(json, key, defaultValue);
	}

	/** Same as optJSONArrayOrDefault. */
	public static JSONArray optJSONArray(JSONObject json, String key, JSONArray defaultValue) {
		return optJSONArrayOrDefault(json, key, defaultValue);
	}

	/** Same as optStringOrDefault. */
	public static String getStringOrDefault(JSONObject json, String key, String defaultValue) {
		return optStringOrDefault(json, key, defaultValue);
	}

	/** Same as optDoubleOrDefault. */
	public static double getDoubleOrDefault(JSONObject json, String key, double defaultValue) {
		return optDoubleOrDefault(json, key, defaultValue);
	}
}
