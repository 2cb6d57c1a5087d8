/*
 * Declares what a user session must offer on top of TokenSession: reading and setting the
 * logged-in user's account, identity and tokens, and storing data such as the config error, update
 * info and country and genre lists. It also toggles tracking, logs steps of API calls, and clears
 * the cache and session. Only signatures are given, so call order and shared state are left to
 * each implementation.
 */
package app.ui;

import com.landalor.android.model.MXMConfigError;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.user.MXMCoreAccount;

import java.util.Map;

import org.json.JSONArray;

public interface UserSession extends TokenSession{
	public boolean isLoggedIn();
	public void refreshUser();
	public void setAccount(MXMCoreAccount account);
	public void setCoreUser(MXMCoreUser coreUser);
	public void logout();
	public void updateCoreUser(MXMCoreUser coreUser);
	public void setConfigUserToken(String userToken);
	public void setUserToken(String userToken);
	public void setUserId(String userId);
	public void setLastSyncTime(long lastSyncTime);
	public void setConfigError(MXMConfigError configError);
	public void setUpdateInfo(UpdateInfo updateInfo);
	public void setCountries(JSONArray countries);
	public void setGenres(JSONArray genres);
	public void setTrackingEnabled(boolean enabled);
	/**
	 * Records a step of an API call together with its properties.
	 */
	public void logApiStepWithProperties(String event, Map<String, String> map);
	/**
	 * Records a step of an API call (MXMApi: "api.lyrics.request.started" and the like).
	 */
	public void logApiStep(String event);
	public String getInstallReferrer();
	public String getAdvertisingId();
	public String getUserToken();
	public String getUserLanguage();
	public boolean isSyncEnabled();
	public boolean isPremium();
	
	void clearCache();

	void clearSession2();

    void markDirty();
}
