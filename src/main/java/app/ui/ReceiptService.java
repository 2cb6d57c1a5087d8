/*
 * Sends in-app purchase receipts and redeem codes to the server on a background worker and reports
 * each outcome by broadcast. startReceiptService and sendRedeemCode queue the work, and
 * onHandleIntent posts the purchase JSON or requests a pass token, then broadcasts
 * ACTION_DONE_RECEIPT or one of the redeem done actions. The last purchase and a request status
 * are kept in shared preferences, so checkIfHavePurchaseToSend can resend after a failed attempt
 * and restoreReceipt can resend a saved purchase or an active subscription. A static map keyed by
 * order id holds back repeated sends of the same order.
 */
package app.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.landalor.android.model.MXMConfigError;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.vending.billing.util.Purchase;

import java.util.HashMap;

public class ReceiptService extends IntentService {

	public static final String ACTION_SEND_RECEIPT = MxmApplication.getOwnPackageName() + ".ReceiptService.ACTION_SEND_RECEIPT"; 
	public static final String ACTION_SEND_RECEIPT_STARTED = MxmApplication.getOwnPackageName() + ".ReceiptService.ACTION_SEND_RECEIPT_STARTED"; 
	public static final String ACTION_SEND_REDEEM = MxmApplication.getOwnPackageName() + ".ReceiptService.ACTION_SEND_REDEEM"; 

	public static final String ACTION_DONE_RECEIPT = MxmApplication.getOwnPackageName() + ".ReceiptService.ACTION_DONE_RECEIPT"; 
	public static final String ACTION_DONE_REDEEM = MxmApplication.getOwnPackageName() + ".ReceiptService.ACTION_DONE_REDEEM"; 
	public static final String ACTION_DONE_REDEEM_FROM_CATCHER = MxmApplication.getOwnPackageName() + ".ReceiptService.ACTION_DONE_REDEEM_FROM_CATCHER"; 

	public static final String EXTRA_REDEEM = MxmApplication.getOwnPackageName() + ".ReceiptService.EXTRA_REDEEM"; 
	public static final String EXTRA_FROM_CATCHER = MxmApplication.getOwnPackageName() + ".ReceiptService.EXTRA_FROM_CATCHER"; 
	public static final String EXTRA_PURCHASE = MxmApplication.getOwnPackageName() + ".ReceiptService.EXTRA_PURCHASE";
	public static final String EXTRA_FROM_RESTORE = MxmApplication.getOwnPackageName() + ".ReceiptService.EXTRA_FROM_RESTORE";

	public static final String EXTRA_STATUS = MxmApplication.getOwnPackageName() + ".ReceiptService.EXTRA_STATUS"; // boolean
	public static final String EXTRA_STATUS_CODE = MxmApplication.getOwnPackageName() + ".ReceiptService.EXTRA_STATUS_CODE"; 
	public static final String EXTRA_ERROR = MxmApplication.getOwnPackageName() + ".ReceiptService.EXTRA_ERROR"; 

	public static final String SHARED_PREFERENCES_NAME = MxmApplication.getOwnPackageName()+ ".ReceiptService.SHARED_PREFERENCES_NAME";
	public static final String PURCHASE_JSON_KEY = SHARED_PREFERENCES_NAME + ".SP_PURCHASE_JSON"; 
	public static final String PURCHASE_REQ_STATUS_KEY = SHARED_PREFERENCES_NAME + ".SP_PURCHASE_REQ_STATUS"; // -1 not inited, 0 started, 1 ended ok, 2 ended fail
	
	/**
	 * Resend window per order: 6 × 60 × 60 × 1000 = 21,600,000 ms.
	 */
	private static long RECEIPT_VALID_MS = 6 * 60 * 60 * 1000; // 6 hrs

	/**
	 * Static, so the send times are shared by every instance in the process; keyed by order id.
	 */
	private static HashMap<String,Long> lastSentTimes = new HashMap<String, Long>();
	
	/**
	 * Allows a send when the order was never marked or its mark is older than the window; e.g.
	 * marked at T, it is refused until the time passes T + 21,600,000, because the test is
	 * strictly less-than.
	 */
	private synchronized boolean shouldSend(Purchase p) {
		Long lastSent = lastSentTimes.get(p.getOrderId());
		if (lastSent == null)
			return true;
		else {
			if ((lastSent.longValue() + RECEIPT_VALID_MS) < System.currentTimeMillis())
				return true;
		}
		return false;
	}

	/**
	 * Records the current time as this order's last send.
	 */
	private synchronized void markSent(Purchase p) {
		lastSentTimes.put(p.getOrderId(), System.currentTimeMillis());
	}
	
	public ReceiptService() {
		super("ReceiptService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && intent.getAction() != null) {

			if (intent.getAction().equals(ReceiptService.ACTION_SEND_RECEIPT)) {

				// Restored sends skip the throttle check below.
				boolean fromRestore = intent.getBooleanExtra(EXTRA_FROM_RESTORE, false);
				Purchase purchase = (Purchase) intent.getParcelableExtra(EXTRA_PURCHASE);
				Intent statusIntent = new Intent(ACTION_DONE_RECEIPT);
				statusIntent.putExtra(EXTRA_FROM_RESTORE, fromRestore);

				if (purchase != null) {
					SharedPreferences prefs = getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, ConfigManager.getPrefsMode());
					SharedPreferences.Editor editor = prefs.edit();
					
					// Status 0 is committed before any network work, so a run that stops partway
					// leaves the request marked as started.
					editor.putString(PURCHASE_JSON_KEY, purchase.toJsonString());
					editor.putInt(PURCHASE_REQ_STATUS_KEY, 0);
					editor.commit();
					
					// A held-back send reports false and stores status 2 without contacting the
					// server.
					if (!fromRestore && !shouldSend(purchase)) {
						statusIntent.putExtra(EXTRA_STATUS, false);
						editor.putInt(PURCHASE_REQ_STATUS_KEY, 2);
						editor.commit();
						statusIntent.setPackage(getPackageName());
						sendBroadcast(statusIntent);
						return;
					}
					
					try {
						AppLogger.info("ReceiptService", "Sending purchase receipt for " + purchase.getProductId() +
								" with order " + purchase.getOrderId());
						// Any exception from here on is caught below, where status 2 is stored and
						// the order is marked.
						ConfigReceiptHandler r = MxmApplication.getUserSession().postReceipt(getApplicationContext(), purchase.toJsonString(), new MXMTurkey(RequestPriority.FOREGROUND));

						AppLogger.info("ReceiptService", "postReceipt result " + r.getStatusCodeValue());

						// A successful request can still carry a config error: codes 1002 and 1003
						// count as success and any other code as failure, and both cases mark the
						// order.
						if (r.getStatusCode().isSuccess()) {

							MXMConfigError ce = r.getConfigError();

							if (ce != null && ce.hasStatusCode()) {
								AppLogger.info("ReceiptService", "postReceipt error code: " + ce.getStatusCode());
								
								if ( ce.isErrorCode1002() || ce.isErrorCode1003()) {
									statusIntent.putExtra(EXTRA_STATUS, true);
									editor.putInt(PURCHASE_REQ_STATUS_KEY, 1);
									markSent(purchase);
								} else {
									statusIntent.putExtra(EXTRA_STATUS, false);
									editor.putInt(PURCHASE_REQ_STATUS_KEY, 2);
									markSent(purchase);
								}
							} else {
								// Without a config error the purchase is stored through the in-app
								// helper; this path does not call markSent.
								InappHelper.setPurchase(getApplicationContext(), purchase);
								statusIntent.putExtra(EXTRA_STATUS, true);
								editor.putInt(PURCHASE_REQ_STATUS_KEY, 1);
								AppLogger.info("ReceiptService", "postReceipt no error ");
							}
							// Runs after every successful request, whether or not a config error
							// came back.
							MxmApplication.getUserSession().refreshUserSession(getApplicationContext(), null, SignatureUtils.getSignatureHash(getApplicationContext()), false, null);

						} else {
							AppLogger.info("ReceiptService", "postReceipt no error ");
							editor.putInt(PURCHASE_REQ_STATUS_KEY, 2);
							statusIntent.putExtra(EXTRA_STATUS, false);
							markSent(purchase);
						}
					} catch (Exception e) {
						editor.putInt(PURCHASE_REQ_STATUS_KEY, 2);
						statusIntent.putExtra(EXTRA_STATUS, false);
						markSent(purchase);
					}					
					// Commits the final status chosen above; until then the stored status stays 0.
					editor.commit();
				}
				// A null purchase still gets a done broadcast, carrying only the restore flag and
				// no status.
				statusIntent.setPackage(getPackageName());
				sendBroadcast(statusIntent);
			} else if (intent.getAction().equals(ReceiptService.ACTION_SEND_REDEEM)) {
				boolean fromCatcher = intent.getBooleanExtra(EXTRA_FROM_CATCHER, false);
				ConfigErrorHandler r = InappHelper.requestPassToken(getApplicationContext(), intent.getStringExtra(EXTRA_REDEEM));
				// Replies from the catcher flow use their own done action; status, raw status code
				// and config error are added either way.
				Intent statusIntent = new Intent(fromCatcher?ACTION_DONE_REDEEM_FROM_CATCHER:ACTION_DONE_REDEEM);

				if (r.getStatusCode().isSuccess()) {
					statusIntent.putExtra(EXTRA_STATUS, true);
				} else {
					statusIntent.putExtra(EXTRA_STATUS, false);
				}

				statusIntent.putExtra(EXTRA_STATUS_CODE, r.getStatusCodeValue());
				statusIntent.putExtra(EXTRA_ERROR, r.getConfigError());
				statusIntent.setPackage(getPackageName());
				sendBroadcast(statusIntent);
			}
		}
	}

	private static Purchase loadPurchase(Context context, SharedPreferences prefs) {
		// Nothing stored, or a blank string, yields a null purchase.
		String jsonPurchase = prefs.getString(PURCHASE_JSON_KEY, null);
		Purchase purchase = null;
		if (!StringHelper.isBlank(jsonPurchase)) {
			purchase = Purchase.parse(jsonPurchase, null, null);
		}
		return purchase;
	}

	/**
	 * An active ads-free subscription takes priority over the saved purchase, and either is sent
	 * as a restore, so it skips the throttle. Returns false only when neither exists; true means a
	 * send was requested, which startReceiptService still skips when no account is selected.
	 */
	public static boolean restoreReceipt(Context context) {
		// 1. Check if saved purchase
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, ConfigManager.getPrefsMode());
		Purchase savedPurchase = loadPurchase(context, prefs);
		//  2. Check if an active subscription
		Purchase subscription = InappHelper.getActiveAdsFreePurchase(context);
		AppLogger.info("ReceiptService", "restoreReceipt");
		if (subscription == null) {
			if (savedPurchase != null) {
				startReceiptService(context, savedPurchase, true);
				return true;
			}
			return false;
		} else {
			startReceiptService(context, subscription, true);
			return true;
		}
	}

	public static void checkIfHavePurchaseToSend(Context context) {
		AppLogger.info("ReceiptService", "checkIfHavePurchaseToSend");
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, ConfigManager.getPrefsMode());

		// -1 means no status has ever been stored.
		int currentStatus = prefs.getInt(PURCHASE_REQ_STATUS_KEY, -1);
		Purchase purchase = loadPurchase(context, prefs);

		// Only status 2 leads to a resend, and only for a stored purchase whose status code is a
		// success and which is active; it is not a restore, so the throttle applies.
		if (currentStatus == 2) {
			
			boolean isLatestPurchaseValid = purchase!=null ? (purchase.getStatusCode().isSuccess() && purchase.isActive()) : false;
			AppLogger.info("ReceiptService", "checkIfHavePurchaseToSend REQUEST_ENDED_FAIL. isLatestPurchaseValid -> " + isLatestPurchaseValid);

			if (isLatestPurchaseValid) {
				startReceiptService(context, purchase, false);
			}

		} else if (currentStatus == 0) {
			// do nothing

			AppLogger.info("ReceiptService", "checkIfHavePurchaseToSend REQUEST_STARTED. Do nothing");
			
		} else if (currentStatus == 1  || currentStatus == -1) {
		    
		    // States 1 and -1 are only logged; nothing is resent.
		    if (currentStatus == -1)
		        AppLogger.info("ReceiptService", "checkIfHavePurchaseToSend REQUEST_NOT_INITED.");
		    else
		        AppLogger.info("ReceiptService", "checkIfHavePurchaseToSend REQUEST_ENDED_OK.");
		}
	}

	/**
	 * Queues a redeem request; the code is passed on exactly as given.
	 */
	public static void sendRedeemCode(Context context, String redeem, boolean fromCatcher) {
		AppLogger.info("ReceiptService", "sendRedeemCode");

		Intent purchaseIntent = new Intent(context, ReceiptService.class);
		purchaseIntent.setAction(ACTION_SEND_REDEEM);
		purchaseIntent.putExtra(EXTRA_REDEEM, redeem);
		purchaseIntent.putExtra(EXTRA_FROM_CATCHER, fromCatcher);
		context.startService(purchaseIntent);
	}

	public static void startReceiptService(Context context, Purchase purchase, boolean fromRestore) {
		
	    // With no selected account nothing happens, not even the started broadcast.
	    if (UserAccountManager.hasSelectedAccount(context)) {
    		AppLogger.info("ReceiptService", "startReceiptService (RESTORE: " + fromRestore +  ") for purchase " + 
    				purchase.toString());
    		
    		Intent purchaseIntent = new Intent(context, ReceiptService.class);
    		purchaseIntent.setAction(ACTION_SEND_RECEIPT);
    		purchaseIntent.putExtra(EXTRA_PURCHASE, purchase);
    		purchaseIntent.putExtra(EXTRA_FROM_RESTORE, fromRestore);
    		
    		context.startService(purchaseIntent);
    		
    		// Broadcast right after queuing, before the service has handled the request.
    		Intent statusIntent = new Intent(ACTION_SEND_RECEIPT_STARTED);
    		statusIntent.setPackage(context.getPackageName());

    		context.sendBroadcast(statusIntent);
    	}
	}
}
