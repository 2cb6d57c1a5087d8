/*
 * Adds the app's start-up work to the base config task. After the base fetch on the background
 * thread, fetchConfig starts billing, runs the preinstall check and resets the hubs, and starts
 * the update manager only when the fetch failed. applyConfig runs on the main thread: it lets the
 * base save the config, then sends pending receipts, sends user info or sets a permission-pending
 * flag, and runs two credential steps.
 */
package app.ui;

import android.content.Context;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.service.MXMApiService;

public class GetConfigTask extends BaseGetConfigTask {

	public GetConfigTask(boolean forceRefresh) {
		super(forceRefresh);
	}

	@Override
	protected Object doInBackground(Object[] cs) {
		return fetchConfig((Context[]) cs);
	}

	@Override
    protected void onPostExecute(Object status) {
        applyConfig((StatusCode) status);
    }

    @Override
	protected StatusCode fetchConfig(Context... params) {
		Thread.currentThread().setName("AsyncTask - " + getClass().getName());
		StatusCode mStatusCode = super.fetchConfig(params);
		// contextRef is only set inside super.fetchConfig, so this check must come after that
		// call. If the Context was collected, every extra step is skipped but the status is still
		// returned.
		if (contextRef != null && contextRef.get() != null) {
			// Start the Inapp Helper
            InappHelper.startBillingService(contextRef.get());

			// Start the Update Manager
			if (!mStatusCode.isSuccess())
				MainApplication.initUpdateManager(contextRef.get());

            // Run the Preinstall Helper
            PreinstallHelper.runPreinstallCheck(contextRef.get());

			AzureHelper.resetHubs(contextRef.get());
		}
		return mStatusCode;
	}

	@Override
    protected void applyConfig(StatusCode statusCode) {
		super.applyConfig(statusCode);
		if (contextRef != null && contextRef.get() != null) {
			// This and every step below need a reachable Context; otherwise only the base save and
			// analytics event happen.
			ReceiptService.checkIfHavePurchaseToSend(contextRef.get());
			// Attempt to push user info if we have permissions.
			if (PermissionsHelper.hasStoragePermissions(contextRef.get()))
				UserInfoSender.sendUserInfoIfDue(contextRef.get());
			else // If we don't have permissions, setup flag so that when the permissions are retrieved, we push userInfo.
				((MainApplication) contextRef.get().getApplicationContext()).setPermissionPending();
			// Each credential step has its own catch, so a failure in the first one neither skips
			// the second nor escapes the task.
			try {
				if (UserAccountManager.hasSelectedAccount(contextRef.get()) && GoogleNowUtils.isPlayServicesAvailable(contextRef.get())) {
					MXMApiService googleNowService = ConfigManager.getService(ServiceType.GOOGLE_NOW);
					// The auth starts only with a selected account, play services present, and the
					// matching service config present and enabled.
					if(googleNowService != null && googleNowService.isEnabled())
						CredentialService.startGoogleNowAuth(contextRef.get());
				}
			} catch (Exception e) {
				AppLogger.errorWithThrowable("GetConfigAsyncTask", "Exception - Crash while starting CredentialService.refreshGoogleNowAuth", e);
			}
			try {
				CredentialService.repairFacebookEmailFlag(contextRef.get());
			} catch (Exception e) {
				AppLogger.errorWithThrowable("GetConfigAsyncTask", "Exception running postCredentialFacebookIfNeeded()", e);
			}
		}
	}

}
