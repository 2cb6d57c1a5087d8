/*
 * Redeems a one-time offer code passed in the starting Intent and remembers success in its own
 * SharedPreferences, so later runs skip the work. A "beta_code" extra is redeemed directly.
 * Otherwise an "info" extra is posted as a code receipt, and the result code returned is redeemed
 * for a second offer. redeemCode exchanges a code for a pass token and broadcasts REDEEM_SUCCESS
 * within the package when the config error carries no status code.
 */
package app.ui;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class PreinstallService extends IntentService {

    public PreinstallService() {
	    super("PreinstallService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
	if (intent == null)
	    return;

	final String info = intent.getStringExtra("info");
	boolean result = false;
	final String betaCode = intent.getStringExtra("beta_code");

	//check if already checked before
	final SharedPreferences pref = getSharedPreferences("PreinstallService", ConfigManager.getPrefsMode());
	boolean checked = pref.getBoolean("checked", false);
	// The flag is set only after success, so any failed attempt runs again on the next start.
	if(!checked)
	{
		String redeemcode = null;
		
		// The beta code takes precedence when both extras are present. With neither extra, nothing
		// happens and the flag stays false.
		if(betaCode != null) {
			//beta code
		    result = redeemCode("com.musixmantch.offers.android.mic.bundle", betaCode);
		}
		else if (info != null) {
	
		    //normal preinstall code
		    final PreinstallInfoHandler resp = MxmApplication
				    .getApiClient().postCodeReceipt(getApplicationContext(), info, null);
	
		    //normal error check
		    if (resp != null) {
				// A non-null response with a null or failed status leaves result false and
				// redeemcode null, so no redeem is tried.
				if (resp.getStatusCode() != null
					&& resp.getStatusCode().isSuccess())
				{
					redeemcode = resp.getResultCode();
					result = true;
					AppLogger.info("PreinstallService", "Got a redeemcode: " + redeemcode);
				}
		    } else {
		    	AppLogger.info("PreinstallService", "INVALID redeemcode request ");
				result = false;
		    }
		    
		    if(result) {
		    	result = redeemCode("com.landalor.offers.android.turkcell.bundle", redeemcode);	
		    }
	
			
		}

		//remember a successful redeem
		if(result)
		{
		    final SharedPreferences.Editor ed = pref.edit();
		    ed.putBoolean("checked", true);
		    ed.commit();
		}
	}
    }
    
    /**
     * Returns true whenever the token request succeeds, even when no success broadcast is sent. A
     * null code returns false without making a request.
     */
    private boolean redeemCode(String offerId, String redeemcode)
    {
    	boolean result = false;
    	
    	if(redeemcode != null) {
    		
    		final ConfigErrorHandler receiptHandler = InappHelper.requestPassToken(
				    getApplicationContext(), redeemcode);

			if (receiptHandler != null
				&& receiptHandler.getStatusCode() != null
				&& receiptHandler.getStatusCode().isSuccess())
			{
			    result = true;
			
			    // Success is broadcast only when a config error object exists and has no status
			    // code; otherwise the status is only logged.
			    if (receiptHandler.getConfigError() != null
				    && !receiptHandler.getConfigError().hasStatusCode()) {
					final Intent in = new Intent(
						"PreinstallService.REDEEM_SUCCESS");
					in.putExtra(ReceiptService.EXTRA_STATUS, true);
					in.setPackage(getPackageName());
					sendBroadcast(in);
					System.out.println("Redeem success!! ");
			    } else {
					Log.i("PreinstallService", "Error in redeem code: "
						+ (receiptHandler.getConfigError() != null ? receiptHandler.getConfigError().getStatusCode() : null));
			    }
			    
			    
			} else {
			    result = false;
			    AppLogger.warn("PreinstallService","Redeemhandler not success or null");
			}
    	}
	    
	    return result;
    }
}
