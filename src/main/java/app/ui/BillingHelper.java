/*
 * Drives in-app billing through the IInAppBillingService binder: startSetup binds the service and
 * checks what it supports, after which queryInventoryAsync, launchPurchaseFlow and consumeAsync
 * are allowed, and each of them throws IllegalStateException before a successful setup or after
 * dispose. The blocking binder calls of setup, inventory and consumption each run on a new
 * background thread, and every listener is reached through a main-looper Handler. Between
 * launchPurchaseFlow and handleActivityResult the request code, item type and listener wait in
 * fields, so a second launch replaces the first one's pending listener. Each purchase's signature
 * is checked with the RSA public key before it is parsed and handed to the inventory or to
 * InappHelper.
 */
package app.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.landalor.android.vending.billing.util.Purchase;
import com.landalor.android.vending.billing.util.SkuDetails;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) over the Play Store's billing service: set-up, inventory, purchase
 * flow and consumption. Results reach the listeners on the main thread. Where no billing service
 * can be bound, set-up reports BILLING_UNAVAILABLE and nothing is sold or owned.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";
    /**
     * Passed as the API version on every service call.
     */
    private static final int API_VERSION = 3;

    /**
     * Item types passed to the service; consume compares purchases against ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * Batch form: the results list is built in the same order as the purchases list, one result
     * per purchase.
     */
    public interface ConsumeListener {
        void onConsumeFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    private final Context context;
    /**
     * Every listener call is posted here, so listeners run on the main thread whichever thread
     * finished the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String publicKey;
    private boolean debugLogging;
    /**
     * True only after in-app billing was reported supported; checkSetupDone reads it, and dispose
     * clears it.
     */
    private boolean setupDone;
    /**
     * Once set by dispose it is never reset; background tasks read it before posting a callback.
     */
    private boolean disposed;
    private boolean subscriptionsSupported;
    /**
     * Set on connection and nulled on disconnect or dispose; each user copies it into a local
     * first, so the null check and the binder call use the same reference.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    /**
     * Purchase-flow state, filled by launchPurchaseFlow and read by handleActivityResult.
     */
    private int requestCode;
    private String purchasingItemType;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context) {
        // The application context is kept so the bind and the later unbind use one context that
        // outlives any activity.
        this.context = context.getApplicationContext();
    }

    /** The Base64 public key purchases are verified with; without one no purchase verifies. */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.debugLogging = enable;
    }

    private void log(String message) {
        if (debugLogging) AppLogger.debug(TAG, message);
    }

    /**
     * Binds the billing service and checks what it supports; the listener hears the outcome.
     */
    public void startSetup(final SetupListener listener) {
        checkNotDisposed();
        // After a successful setup the helper cannot be set up again; a failed setup leaves
        // setupDone false.
        if (setupDone) throw new IllegalStateException("BillingHelper is already set up.");
        log("Starting in-app billing setup.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                log("Billing service disconnected.");
                // With service null, later calls report SERVICE_UNAVAILABLE or REMOTE_EXCEPTION
                // instead of reaching the binder.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so no setup result is
                // delivered.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                final String packageName = context.getPackageName();
                // The support checks are blocking binder calls and ServiceConnection callbacks
                // come on the main thread, so they run on a background thread.
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        int inapp;
                        int subs;
                        try {
                            inapp = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                            subs = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                        } catch (RemoteException e) {
                            // Both item types are recorded as REMOTE_EXCEPTION and setup ends
                            // without setupDone.
                            InappHelper.setBillingSupport(BillingResponses.REMOTE_EXCEPTION, BillingResponses.REMOTE_EXCEPTION);
                            deliverSetup(listener, new BillingResult(BillingResponses.REMOTE_EXCEPTION,
                                    "RemoteException while setting up in-app billing."));
                            return;
                        }
                        InappHelper.setBillingSupport(inapp, subs);
                        // Only in-app support is required; for example in-app OK with
                        // subscriptions not OK still completes setup, and a later subscription
                        // purchase gets SUBSCRIPTIONS_NOT_AVAILABLE.
                        if (inapp != BillingResponses.OK) {
                            deliverSetup(listener, new BillingResult(inapp, "Error checking for billing v3 support."));
                            return;
                        }
                        subscriptionsSupported = subs == BillingResponses.OK;
                        setupDone = true;
                        deliverSetup(listener, new BillingResult(BillingResponses.OK, "Setup successful."));
                    }
                });
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService needs an explicit intent on newer Android versions, hence the package is
        // set.
        serviceIntent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // Binding is tried only when some service answers the intent; an empty list leaves
            // bound false.
            if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
                bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (SecurityException e) {
            AppLogger.errorWithThrowable(TAG, "Cannot bind the billing service", e);
        }
        // Unbound: the connection is dropped so dispose will not try to unbind it, and the
        // listener still hears the result through the main handler rather than inside this call.
        if (!bound) {
            serviceConnection = null;
            InappHelper.setBillingSupport(BillingResponses.BILLING_UNAVAILABLE, BillingResponses.BILLING_UNAVAILABLE);
            deliverSetup(listener, new BillingResult(BillingResponses.BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private void deliverSetup(final SetupListener listener, final BillingResult result) {
        // With no listener the result is dropped; the support codes already given to InappHelper
        // stay.
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(result);
            }
        });
    }

    /**
     * Reads the owned products and subscriptions and, when asked, the details of those and of the
     * given ids. The inventory hands both on to InappHelper.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final InventoryListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // A new Inventory per query, so results of earlier queries never mix in.
                final Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    // Each step runs only while the previous one returned OK; the first failing
                    // code becomes the result, and subscriptions are read only when setup found
                    // them supported.
                    int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (response == BillingResponses.OK && querySkuDetails) {
                        response = querySkuDetails(ITEM_TYPE_INAPP, inventory, moreItemSkus);
                    }
                    if (response == BillingResponses.OK && subscriptionsSupported) {
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                        if (response == BillingResponses.OK && querySkuDetails) {
                            response = querySkuDetails(ITEM_TYPE_SUBS, inventory, moreSubsSkus);
                        }
                    }
                    result = new BillingResult(response, response == BillingResponses.OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    // A RemoteException from any step replaces whatever code had been reached.
                    result = new BillingResult(BillingResponses.REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                final BillingResult finalResult = result;
                // After dispose the finished query reaches no listener.
                if (listener != null && !disposed) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The inventory goes out only on success; on failure the listener gets
                            // null even if some purchases were already added.
                            listener.onQueryInventoryFinished(finalResult,
                                    finalResult.isSuccess() ? inventory : null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads owned purchases page by page, following the continuation token the service returns.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException {
        String continuationToken = null;
        do {
            IInAppBillingService billing = service;
            if (billing == null) return BillingResponses.SERVICE_UNAVAILABLE;
            Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            // A bundle without RESPONSE_CODE counts as OK (see getResponseCode).
            int response = getResponseCode(owned);
            if (response != BillingResponses.OK) return response;
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature lists pair by index, so a missing list or a size mismatch makes
            // the page BAD_RESPONSE; purchases added from earlier pages stay in the inventory.
            if (data == null || signatures == null || data.size() != signatures.size()) {
                return BillingResponses.BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                // An unverified purchase is only logged and skipped; the query itself still
                // returns OK.
                if (verify(data.get(i), signatures.get(i))) {
                    Purchase purchase = Purchase.parse(data.get(i), signatures.get(i), itemType);
                    // A purchase whose data fails to parse is skipped without a log.
                    if (purchase.getStatusCode().isSuccess()) {
                        inventory.addPurchase(context, purchase);
                    }
                } else {
                    AppLogger.warn(TAG, "Purchase signature verification failed; not added.");
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BillingResponses.OK;
    }

    /**
     * Asks details for the owned ids of this type plus the extra ids, each id once.
     */
    private int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus) throws RemoteException {
        ArrayList<String> skus = new ArrayList<String>(inventory.getPurchasedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        // With no ids at all the service is not called and the step counts as OK.
        if (skus.isEmpty()) return BillingResponses.OK;
        // The service takes at most 20 ids a call.
        for (int start = 0; start < skus.size(); start += 20) {
            Bundle query = new Bundle();
            // Ids go out in slices of at most 20: for 45 ids the slices are 0 to 19, 20 to 39 and
            // 40 to 44, one service call each.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(start + 20, skus.size()))));
            IInAppBillingService billing = service;
            if (billing == null) return BillingResponses.SERVICE_UNAVAILABLE;
            Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            // Without DETAILS_LIST the slice fails: its response code, or BAD_RESPONSE when that
            // code claims OK.
            if (!details.containsKey("DETAILS_LIST")) {
                int response = getResponseCode(details);
                return response != BillingResponses.OK ? response : BillingResponses.BAD_RESPONSE;
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails sku = SkuDetails.fromJson(json, itemType);
                // Entries that parse without a product id are left out.
                if (sku.getProductId() != null) inventory.addSkuDetails(sku);
            }
        }
        return BillingResponses.OK;
    }

    /**
     * Opens Play's purchase screen; the activity hands its result to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseFinishedListener listener, String payload) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // A null item type means an in-app product.
        if (itemType == null) itemType = ITEM_TYPE_INAPP;
        // A subscription purchase without subscription support fails here without asking the
        // service.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            deliverPurchase(listener, new BillingResult(BillingResponses.SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            IInAppBillingService billing = service;
            // A disconnected service is turned into a RemoteException so it ends in the same
            // REMOTE_EXCEPTION result.
            if (billing == null) throw new RemoteException("Billing service disconnected");
            Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, payload);
            int response = getResponseCode(buyIntentBundle);
            // Any non-OK code from getBuyIntent ends the flow before the pending fields are
            // touched.
            if (response != BillingResponses.OK) {
                deliverPurchase(listener, new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen opens so handleActivityResult can match its result to this
            // request and item type.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = itemType;
            // The result comes back to the activity's onActivityResult under requestCode, which
            // must pass it to handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            deliverPurchase(listener, new BillingResult(BillingResponses.SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            deliverPurchase(listener, new BillingResult(BillingResponses.REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the result of the purchase screen. Returns false for results of other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False tells the caller the result is not a pending purchase (other request code, or none
        // pending) and is theirs to handle.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before delivery, so a repeated result with the same code returns false and the
        // listener hears once.
        purchaseListener = null;
        if (data == null) {
            deliverPurchase(listener, new BillingResult(BillingResponses.BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // The code comes from the result extras; a missing code counts as OK.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Success needs both RESULT_OK and an OK code, then non-null data and signature, a valid
        // signature and parsable data, checked in that order.
        if (resultCode == Activity.RESULT_OK && response == BillingResponses.OK) {
            if (purchaseData == null || signature == null) {
                deliverPurchase(listener, new BillingResult(BillingResponses.UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            if (!verify(purchaseData, signature)) {
                deliverPurchase(listener, new BillingResult(BillingResponses.VERIFICATION_FAILED,
                        "Signature verification failed"), null);
                return true;
            }
            // Parsed with the item type stored at launch, since the result intent does not carry
            // it.
            Purchase purchase = Purchase.parse(purchaseData, signature, purchasingItemType);
            if (!purchase.getStatusCode().isSuccess()) {
                deliverPurchase(listener, new BillingResult(BillingResponses.BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // The purchase reaches InappHelper before the listener is told of success.
            InappHelper.addPurchase(context, purchase, false);
            deliverPurchase(listener, new BillingResult(BillingResponses.OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            deliverPurchase(listener, new BillingResult(response, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            deliverPurchase(listener, new BillingResult(BillingResponses.USER_CANCELLED, "User canceled."), null);
        } else {
            deliverPurchase(listener, new BillingResult(BillingResponses.UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Always posted, even from the main thread, so the listener never runs inside
     * launchPurchaseFlow or handleActivityResult.
     */
    private void deliverPurchase(final PurchaseFinishedListener listener, final BillingResult result, final Purchase purchase) {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // consume makes a blocking binder call, so it runs on the background thread.
                final BillingResult result = consume(purchase);
                if (listener != null && !disposed) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchase, result);
                        }
                    });
                }
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final ConsumeListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<BillingResult> results = new ArrayList<BillingResult>();
                // Purchases are consumed one after another; a failure is recorded and the rest
                // still run.
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                if (listener != null && !disposed) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchases, results);
                        }
                    });
                }
            }
        });
    }

    private BillingResult consume(Purchase purchase) {
        // Only in-app purchases can be consumed; a null purchase or a subscription gets
        // INVALID_CONSUMPTION without a service call.
        if (purchase == null || !ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new BillingResult(BillingResponses.INVALID_CONSUMPTION, "Items of this type can't be consumed.");
        }
        String token = purchase.getPurchaseToken();
        // The service consumes by purchase token, so without one nothing is sent.
        if (TextUtils.isEmpty(token)) {
            return new BillingResult(BillingResponses.MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getProductId());
        }
        try {
            IInAppBillingService billing = service;
            if (billing == null) throw new RemoteException("Billing service disconnected");
            // consumePurchase returns a bare response code, wrapped here with a message naming the
            // product.
            int response = billing.consumePurchase(API_VERSION, context.getPackageName(), token);
            return new BillingResult(response, response == BillingResponses.OK
                    ? "Successful consume of sku " + purchase.getProductId()
                    : "Error consuming sku " + purchase.getProductId());
        } catch (RemoteException e) {
            return new BillingResult(BillingResponses.REMOTE_EXCEPTION,
                    "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /** Unbinds the billing service; the helper cannot be used afterwards. */
    public void dispose() {
        // setupDone falls first, so any further operation fails in checkSetupDone or
        // checkNotDisposed.
        setupDone = false;
        if (serviceConnection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection it does not know;
                // that is only logged.
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                AppLogger.warn(TAG, "Billing service was not bound");
            }
        }
        disposed = true;
        serviceConnection = null;
        service = null;
        // A purchase still pending loses its listener, and its later result makes
        // handleActivityResult return false.
        purchaseListener = null;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * A missing code counts as OK; Integer and Long are accepted (a Long 7 gives 7) and any other
     * type gives BAD_RESPONSE.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        if (code == null) return BillingResponses.OK;
        if (code instanceof Integer) return (Integer) code;
        if (code instanceof Long) return (int) ((Long) code).longValue();
        return BillingResponses.BAD_RESPONSE;
    }

    /**
     * Checks Play's signature of the purchase data with the public key. Without a key nothing
     * verifies, so no purchase is accepted unchecked.
     */
    private boolean verify(String signedData, String signature) {
        // Without a key every check fails, so every purchase is rejected.
        if (TextUtils.isEmpty(publicKey)) {
            AppLogger.error(TAG, "No public key set: purchase not verified");
            return false;
        }
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded from Base64 as an X.509 RSA key, and the signature, also Base64,
            // is checked as SHA1withRSA over the bytes of the data.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Signature check failed", e);
            return false;
        }
    }

    private static void runInBackground(Runnable runnable) {
        // Each task gets its own new thread named after TAG; nothing limits how many run at once.
        new Thread(runnable, TAG).start();
    }
}
