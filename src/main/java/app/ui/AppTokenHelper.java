/*
 * Extends TokenHelper so that a token request triggers extra setup. getOrReplaceInstance installs
 * this subclass as the shared instance. requestToken runs under the instance lock and hands the
 * request to the superclass. If that succeeds, it may post stored credentials, registers through
 * GcmHelper, starts the receipt service for an active ad-free purchase and starts billing; if it
 * fails, it initializes the update manager. createTask supplies the GetTokenTask that the
 * superclass runs.
 */
package app.ui;

import android.content.Context;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.vending.billing.util.Purchase;

import org.json.JSONArray;
import org.json.JSONException;

public class AppTokenHelper extends TokenHelper{

    /**
     * Replaces any shared instance that is not an AppTokenHelper, so later callers all get this
     * subclass.
     */
    public static AppTokenHelper getOrReplaceInstance() {
        // After this check the field holds an AppTokenHelper, which the cast on return relies on.
        if (instance == null || ! (instance instanceof AppTokenHelper)) {
            instance = new AppTokenHelper();
        }
        return (AppTokenHelper) instance;
    }

    /**
     * Called when token is updated
     */
    @Override
    public void onUserTokenUpdated(Context context, String token) {
        super.onUserTokenUpdated(context, token);
        AppLogger.debug("TokenHelper", "onUserTokenUpdated");
        AnalyticsHelper.logAppInfo(context, token);
    }

    @Override
    public StatusCode requestToken(Context context, boolean isFromRenew){
        // Locking on this instance makes overlapping calls wait, so one call's clearing, request
        // and follow-up steps finish before the next call starts.
        synchronized (this) {
            AppLogger.debug("TokenHelper", "isFromRenew: " + isFromRenew);

            // On a renewal, the stored data for this account type is cleared before the superclass
            // asks for a new token.
            if (isFromRenew && UserAccountManager.isMxmAccount(context)) {
                UserAccountManager.clearAccountData(context, AccountType.MXM);
            }

            StatusCode statusCode = super.requestToken(context, isFromRenew);
            if (statusCode.isSuccess()) {

                try {
                    AccountType type = UserAccountManager.getSelectedAccount(context, true);
                    JSONArray array = UserAccountManager.getCredentialList(context, type);

                    // Credentials are posted only when the selected account has a non-empty stored
                    // list. A JSON failure is only printed, and the rest of the success path still
                    // runs.
                    if (array != null && array.length() > 0) {
                        CredentialService.postCredential(context, type, true, false);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }

                // Register GCM
                GcmHelper.register(context, false, false);

                // Start receipt service
                Purchase purchase = InappHelper.getActiveAdsFreePurchase(context);
                if (purchase != null && purchase.isActive()) {
                    ReceiptService.startReceiptService(context, purchase, false);
                }

                InappHelper.startBillingService(context);
            } else {
                MxmApplication.initUpdateManager(context);
            }
            return statusCode;
        }
    }

    @Override
    protected BaseGetTokenTask createTask(){
        return new GetTokenTask();
    }

}
