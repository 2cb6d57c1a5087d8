/*
 * Requests an auth token in the background, then reports app details to analytics on the main
 * thread. fetchToken keeps the first Context weakly and delegates to requestToken. saveToken sends
 * the version name with the certificate hash, then the config name, but only while that Context is
 * still reachable.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.landalor.android.core.api.config.StatusCode;

import java.lang.ref.WeakReference;

public class BaseGetTokenTask extends AsyncTask<Context, Void, StatusCode> {

	WeakReference<Context> contextRef;

	@Override
	protected StatusCode doInBackground(Context... cs) {
        return fetchToken(cs);
	}

	@Override
    protected void onPostExecute(StatusCode status) {
        saveToken(status);
	}

    protected StatusCode fetchToken(Context... params) {
		Thread.currentThread().setName("AsyncTask - " + getClass().getName());
		AppLogger.debug("BaseGetTokenAsyncTask", "doInBackground");

		Context context = params[0];
        contextRef = new WeakReference<>(context);
		return requestToken(context);
	}

    protected void saveToken(StatusCode statusCode) {
		AppLogger.debug("BaseGetTokenAsyncTask", "onPostExecute");
		// The status code is never checked, so the events go out whether or not the token request
		// succeeded; only a missing-resource error is caught.
		try {
			if (contextRef != null && contextRef.get() != null) {
				String certificateHash = SignatureUtils.getSignatureHash(contextRef.get());
				AnalyticsHelper2.sendEvent("app_certificate", BaseApplication.getVersionName(), certificateHash, null);

				AnalyticsHelper2.sendEvent("config_name", ConfigManager.getConfigName(), null, null);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

    /**
     * The second argument is passed as false to the token helper singleton; subclasses can
     * override this method to obtain the token differently.
     */
    protected StatusCode requestToken(Context context) {
		TokenHelper tokenHelper = TokenHelper.getInstance();
		return tokenHelper.requestToken(context, false);
	}

}
