/*
 * Fetches the app configuration on a background thread and applies the result on the main thread.
 * fetchConfig keeps the first Context weakly and asks the user session for the config with the
 * app's signature hash and the forceRefresh flag. applyConfig saves the config only when the
 * status succeeds.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.landalor.android.core.api.config.StatusCode;

import java.lang.ref.WeakReference;

public class BaseGetConfigTask extends AsyncTask {

    private boolean forceRefresh;
	WeakReference<Context> contextRef;

	public BaseGetConfigTask(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
	}

	@Override
	protected Object doInBackground(Object[] cs) {
        return fetchConfig((Context[]) cs);
	}

	@Override
	protected void onPostExecute(Object status) {
        applyConfig((StatusCode) status);
	}

    protected StatusCode fetchConfig(Context... params) {
		Thread.currentThread().setName("AsyncTask - " + getClass().getName());
		AppLogger.debug("BaseGetConfigAsyncTask", "doInBackground");
		// Only params[0] is read, so at least one Context must be passed; any others are ignored.
		Context context = params[0];
        contextRef = new WeakReference<>(context);

		MXMApi configDownloader = BaseApplication.getUserSession();
		return configDownloader.getConfig(context, null, SignatureUtils.getSignatureHash(context), forceRefresh, null).getStatusCode();
	}

    protected void applyConfig(StatusCode statusCode) {
        if (statusCode.isSuccess()) {
			ConfigManager.saveConfig();
		}

		try {
			// Sent even when the fetch failed; an exception here is printed, not rethrown.
			AnalyticsHelper2.sendEvent("config_name", ConfigManager.getConfigName(), null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
