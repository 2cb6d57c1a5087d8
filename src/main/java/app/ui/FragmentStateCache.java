/*
 * Keeps fragment saved-instance-state bundles in a static in-memory map instead of in the bundle
 * the system persists, but only on API 24 (N) and up and only for fragments whose
 * isDrawerEnabled() returns true. saveState moves a bundle's contents into the map and leaves just
 * a lookup key in the bundle. restoreStateKey reads that key back, or builds a new one, and copies
 * the cached contents into the incoming bundle. discardState drops an entry. The caller keeps the
 * key returned by restoreStateKey and passes it to saveState or discardState. All three are
 * synchronized on the class because they share the map.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.util.HashMap;
import java.util.Locale;

public class FragmentStateCache {
	
	private static HashMap<String, Bundle> savedStates;
	
	public static void initCache() {
		ensureCache();
	}
	
	public synchronized static String restoreStateKey(MXMFragment fragment, Bundle bundle) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fragment != null && fragment.isDrawerEnabled()) {
			ensureCache();
			String stateKey = bundle != null ? bundle.getString("saved_instance_state_cache_key") : null;
			if (TextUtils.isEmpty(stateKey)) {
				// With no stored key, one is built from the fragment id and identity hash, e.g. id
				// "home" and hashCode 1234 give "home@1234".
				stateKey = String.format(Locale.getDefault(), "%s@%d", fragment.getFragmentId(), fragment.hashCode());
			}
			if (bundle != null) {
				Bundle savedState = savedStates.get(stateKey);
				if (savedState != null) {
					bundle.putAll(savedState);
				}
			}
			// Removed even when the bundle is null, so a cached state is applied at most once and
			// stale entries do not pile up.
			savedStates.remove(stateKey);
			return stateKey;
		}
		return null;
	}
	
	public synchronized static void saveState(MXMFragment fragment, Bundle bundle, String stateKey) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fragment != null && fragment.isDrawerEnabled()) {
			ensureCache();
			if (bundle != null) {
				// The copy is taken before clear(); clearing the original leaves the cached copy
				// intact.
				savedStates.put(stateKey, new Bundle(bundle));
				bundle.clear();
				bundle.putString("saved_instance_state_cache_key", stateKey);
			} else {
				savedStates.remove(stateKey);
			}
		}
	}
	
	public synchronized static void discardState(MXMFragment fragment, String stateKey) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fragment != null && fragment.isDrawerEnabled()) {
			ensureCache();
			savedStates.remove(stateKey);
		}
	}
	
	private static void ensureCache() {
		// Below API 24 the map stays null, which is why every caller repeats the same version
		// check before touching it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && savedStates == null) {
			savedStates = new HashMap<>();
		}
	}

}
