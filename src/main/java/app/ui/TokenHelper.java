package app.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMTurkey;

public class TokenHelper {

	/** Standard access for singleton class */
	protected static TokenHelper instance = null;

	/** Standard access for singleton class */
	public static TokenHelper getInstance() {
		if (instance == null) {
			instance = new TokenHelper();
		}
		return instance;
	}

	private long latestRenewTime = 0L;

	private BaseGetTokenTask tokenTask = null;

	public void onUserTokenUpdated(Context context, String token) {
		AppLogger.debug("BaseTokenHelper", "onUserTokenUpdated");
		CrashReporter.setKey("UserToken", token);
	}

	public StatusCode requestToken(Context context, boolean isFromRenew) {
		// Token requests are serialized on this instance, so concurrent renewals never fetch in
		// parallel.
		synchronized (this) {
			AppLogger.info("BaseTokenHelper", "isFromRenew: " + isFromRenew + " | latestRequestFromRenew: " + latestRenewTime);
			// A renewal within 2000 ms of the last renewal fetch returns 200 without fetching. For
			// example, renewals at t=1000 and t=2500 fetch once. The timestamp is set after a
			// renewal fetch, whatever its result.
			if (isFromRenew && latestRenewTime + 2000 >= System.currentTimeMillis()) {
				return StatusCode.fromCode(200);
			}
			StatusCode sc = BaseApplication.getUserSession().getToken(context, (MXMTurkey) null).getStatusCode();
			storeToken(context, sc);
			if (isFromRenew) {
				latestRenewTime = System.currentTimeMillis();
			}
			return sc;
		}
	}

	private void storeToken(Context context, StatusCode sc) {
		// The config is reloaded before user_token is read and saved afterwards. Nothing changes
		// on failure.
		if (sc.isSuccess()) {
			ConfigManager.loadConfig();
			// read the token from the config
			String token = (String) ConfigManager.getValue("user_token");

			// update user session
			BaseApplication.getUserSession().setUserToken(token);
			onUserTokenUpdated(context, token);

			// store the config
			ConfigManager.saveConfig();
		}
	}

	/**
	 * Fetch a user token in the background once the device id is available.
	 *
	 * @param context A Context.
	 * @param checkToken When true, only fetch if no user token is stored.
	 * @param checkTask When true, only fetch if no task is running.
	 */
	public void refreshToken(final Context context, final boolean checkToken, final boolean checkTask) {
		DeviceIdProvider.requestDeviceId(context, new DeviceIdProvider.DeviceIdListener() {
			@Override
			public void onDeviceId(String deviceId) {
				// refresh stays null when neither check is requested, which means always fetch.
				// With both checks, a fetch happens only if no task is running and the token is
				// blank.
				Boolean refresh = null;
				if (checkTask) {
					refresh = tokenTask == null || tokenTask.getStatus() == AsyncTask.Status.FINISHED;
				}
				if (checkToken) {
					boolean isBlank = StringUtils.isBlank((String) ConfigManager.getValue("user_token"));
					if (refresh == null) {
						refresh = isBlank;
					} else {
						refresh = refresh && isBlank;
					}
				}
				if (refresh == null || refresh) {
					try {
						// If starting the task throws, the previous tokenTask reference is kept.
						tokenTask = (BaseGetTokenTask) AsyncTaskUtils.executeOnThreadPool(createTask(), context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void cancelTask() {
		if (tokenTask != null) {
			tokenTask.cancel(true);
		}
		tokenTask = null;
	}

	/** Start the token task unless one is already running. */
	public boolean startTokenTask(final Context context) {
		try {
			// Returns true only when a new task was actually started.
			if (tokenTask == null || tokenTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				tokenTask =
						(BaseGetTokenTask) AsyncTaskUtils.executeOnThreadPool(createTask(), context);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	protected BaseGetTokenTask createTask() {
		return new BaseGetTokenTask();
	}

}
