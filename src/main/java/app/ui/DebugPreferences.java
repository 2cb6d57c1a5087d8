/*
 * Keeps developer debug switches and a music-id provider choice in their own SharedPreferences
 * file, behind one shared instance. Each setter writes one key and commits synchronously. Each
 * getter returns false, or a fixed label for the provider, when its key was never written.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class DebugPreferences {

    SharedPreferences prefs = null;
    /**
     * Built from the first context passed to getInstance; later contexts are ignored. The
     * constructor is public, so other instances over the same file can also exist.
     */
    static DebugPreferences instance = null;
    
    public DebugPreferences(Context context) {
    	// The file mode comes from ConfigManager rather than being fixed here.
    	prefs = context.getSharedPreferences("debug_preferences", ConfigManager.getPrefsMode());
    }
    
    public static DebugPreferences getInstance(Context context) {
    	if(instance == null)
    		instance = new DebugPreferences(context);
    	return instance;
    }
    
    public void setApplicationDebug(boolean enabled) {
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("application_debug", enabled);
    	// commit writes to disk before returning, blocking the caller; its boolean result is
    	// dropped.
    	editor.commit();
    }
    
    public void setApiDebug(boolean enabled) {
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("api_debug", enabled);
    	editor.commit();
    }
    
    public void setSyncatoreDebug(boolean enabled) {
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("syncatore_debug", enabled);
    	editor.commit();
    }
    
    public void setMusicIdForce16k(boolean enabled) {
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("musicid_force_16k", enabled);
    	editor.commit();
    }

	public void setMusicIdInternalProvider(String provider) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("music_id_internal_provider", provider);
		editor.commit();
	}
    
    public boolean isApiDebug() {
    	return prefs.getBoolean("api_debug", false);
    }
    
    public boolean isApplicationDebug() {
    	return prefs.getBoolean("application_debug", false);
    }
    
    public boolean isSyncatoreDebug() {
    	return prefs.getBoolean("syncatore_debug", false);
    }
    
    public boolean isMusicIdForce16k() {
    	return prefs.getBoolean("musicid_force_16k", false);
    }

	public String getMusicIdInternalProvider() {
		// Returned when no provider was ever saved.
		return prefs.getString("music_id_internal_provider", "Default (config)");
	}
}
