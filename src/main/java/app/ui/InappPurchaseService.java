/*
 * Runs a short-lived background billing pass that consumes the owned in-app items and then stops
 * itself. onCreate sets up the in-app helper, creates a BillingHelper with the app's public key
 * and starts setup. The setup callback queries inventory for the known product and subscription
 * ids. The inventory callback passes the purchased items to consumeAsync, and the consume callback
 * logs each result and stops the service. A failed setup result, a failed inventory query or an
 * empty inventory stops the service early, and onDestroy disposes the helper and clears it.
 */
package app.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.landalor.android.vending.billing.util.Purchase;

import java.util.List;

public class InappPurchaseService extends Service {

	/**
	 * Cleared in onDestroy; the setup callback checks for null before using it.
	 */
	BillingHelper billingHelper;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	    InappHelper.init(getApplicationContext());
	    billingHelper = new BillingHelper(this);
		
		billingHelper.setPublicKey(MxmApplication.getPublicKey());

		try {
			billingHelper.startSetup(new BillingHelper.SetupListener() {

				@Override
				public void onSetupFinished(BillingResult result) {
					AppLogger.debug("InappPurchaseService", "Setup finished.");

					if (!result.isSuccess()) {
						AppLogger.error("InappPurchaseService", "Problem setting up in-app billing: " + result);
						stopSelf();
						return;
					}
					// Have we been disposed of in the meantime? If so, quit.
					if (billingHelper == null) {
						stopSelf();
						return;
					}

					AppLogger.debug("InappPurchaseService", "Setup successful. Querying inventory.");
					// An IllegalStateException from the query is only logged; no stopSelf follows
					// in this path.
					try {
						billingHelper.queryInventoryAsync(true, InappHelper.productIds, InappHelper.subscriptionIds, inventoryListener);
					} catch (IllegalStateException ie) {
						AppLogger.errorWithThrowable("InappPurchaseService", "mHelper.startSetup.queryInventoryAsync IllegalStateException", ie);
					}
				}
			});
		} catch (IllegalStateException ie) {
			AppLogger.errorWithThrowable("InappPurchaseService", "mHelper.startSetup IllegalStateException", ie);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Errors from dispose are swallowed so the field is always cleared afterward.
		if (billingHelper != null) {
			try {
				billingHelper.dispose();
			} catch (Exception ex) {
			}
		}
		billingHelper = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Meant to be started, not bound: returning null refuses binding.
		return null;
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			Log.d("InappPurchaseService", "Query inventory finished.");

			if (result.isFailure() || inventory == null) {
				AppLogger.error("InappPurchaseService", "Failed to query inventory: " + result);
				stopSelf();
				return;
			}

			List<Purchase> owned = inventory.getPurchasedItems();
			// With nothing owned there is nothing to consume, so the service stops at once.
			if (!owned.isEmpty()) {
				// consume purchases
				billingHelper.consumeAsync(owned, consumeListener);

			} else {
				stopSelf();
			}
			
			AppLogger.debug("InappPurchaseService", "Query inventory was successful.");
		}
	};

	// Called when consumption is complete
	BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
		@Override
		public void onConsumeFinished(List<Purchase> purchases, List<BillingResult> result) {
			// purchases and result are paired by index, so result must hold at least as many
			// entries as purchases.
			for (int i = 0; i < purchases.size(); i++) {
				AppLogger.info("InappPurchaseService", "Consumption finished. Purchase: " + purchases.get(i) + ", result: " + result.get(i));
			}
			stopSelf();
		}
	};

}
