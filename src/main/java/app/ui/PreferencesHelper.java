/*
 * Returns private SharedPreferences by name from the application context, or null when no context
 * is given.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

	public static SharedPreferences getPreferences(Context context, String name) {
		if (context == null) {
			return null;
		}
		else {
			return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		}
	}
	
}
