/*
 * Backs KeyValueStore with SharedPreferences, opening the file named by preferencesName on every
 * call.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PrefsStorage extends KeyValueStore {
	
	public PrefsStorage(String preferencesName) {
        super(preferencesName);
    }
    
    private SharedPreferences getPreferences(Context context){
		// Without a context or a file name there is nothing to open: get returns the caller's
		// default and put does nothing.
		if(context == null || TextUtils.isEmpty(preferencesName)){
			return null;
		}
		return context.getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);
	}

    @Override
	public long get(Context context, String key, long defaultValue) {
		SharedPreferences sp = getPreferences(context);
		if(sp == null) return defaultValue;
		
		return sp.getLong(key, defaultValue);
	}
	
    @Override
	public void put(Context context, String key, long value) {
		if(TextUtils.isEmpty(key)) return;
		SharedPreferences sp = getPreferences(context);
		if(sp == null) return;

        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        sp.edit().putLong(key, value).apply();
	}
}
