package app.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.landalor.android.model.MXMTurkey;
import com.landalor.android.vending.billing.util.MXMActiveProduct;
import com.landalor.android.vending.billing.util.Purchase;
import com.landalor.android.vending.billing.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app billing cache and premium gates. It holds the product details and the purchases that
 * Google Play billing (through BillingHelper and Inventory) and the server (through ReceiptService)
 * report, keeps them across processes (the purchases table, preferences), and answers the
 * feature checks from them alone: without a purchase that Play or the server reported, every gate
 * stays closed (ads shown, no premium, no equalizer, no cover-art fix, no offline lyrics).
 */
public class InappHelper {

    private static final String TAG = "InappHelper";

    public static final String REMOVE_ADS_ONE_YEAR = "com.landalor.offers.removeads.autorenewable.oneyear";
    public static final String REMOVE_ADS_ONE_MONTH = "com.landalor.offers.removeads.autorenewable.onemonths";
    public static final String EQUALIZER = "com.landalor.products.equalizer";
    public static final String FIX_COVERART = "com.landalor.products.fixcoverart";
    public static final String BUNDLE_FXEQ = "com.landalor.bundles.fxeq";
    public static final String DAILY_PASS = "com.landalor.products.dailypass";
    public static final String WEEKLY_PASS = "com.landalor.products.weeklypass";
    public static final String MONTHLY_PASS = "com.landalor.products.monthlypass";

    /** The one-time products queried from billing with the inventory. */
    public static final List<String> productIds = new ArrayList<String>(Arrays.asList(
            EQUALIZER, FIX_COVERART, BUNDLE_FXEQ, DAILY_PASS, WEEKLY_PASS, MONTHLY_PASS));

    /** The subscriptions queried from billing with the inventory. */
    public static final List<String> subscriptionIds = new ArrayList<String>(Arrays.asList(
            REMOVE_ADS_ONE_YEAR, REMOVE_ADS_ONE_MONTH));

    static final String PREFS_NAME = "InappHelper";
    private static final String KEY_SKU_DETAILS = "sku_details";
    private static final String KEY_ACTIVE_PRODUCT = "active_product";
    private static final String KEY_PASS_CODE = "pass_code";

    static final String SETTINGS_PREFS = "com.landalor.android.settings.sharedpreferences";
    static final String KEY_RECEIPT = "GetTokenAsyncTask.RECEIPT_PREFERENCE";

    private static Context appContext;
    private static final Map<String, SkuDetails> skuDetails = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    /** Billing response codes of the in-app and subscription support checks; -1 until known. */
    private static int inappSupported = -1;
    private static int subscriptionSupported = -1;

    public static synchronized void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Sets up billing in the background: InappPurchaseService queries the inventory (which fills
     * this cache) and consumes the owned passes.
     */
    public static void startBillingService(Context context) {
        if (context == null) return;
        init(context);
        try {
            context.startService(new Intent(context, InappPurchaseService.class));
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Cannot start the billing service", e);
        }
    }

    static synchronized void setBillingSupport(int inappResponse, int subscriptionResponse) {
        inappSupported = inappResponse;
        subscriptionSupported = subscriptionResponse;
    }

    public static synchronized int getInappSupported() {
        return inappSupported;
    }

    public static synchronized int getSubscriptionSupported() {
        return subscriptionSupported;
    }

    /**
     * True while an ads-free subscription bought through Play is active: the premium state.
     */
    public static boolean isBillingAvailable() {
        return getActiveAdsFreePurchase(appContext) != null;
    }

    public static boolean isPremium() {
        return isBillingAvailable();
    }

    /**
     * True when the store can sell something on this device: billing answered OK for in-app
     * products or subscriptions.
     */
    public static synchronized boolean canPurchase(Context context) {
        return inappSupported == 0 || subscriptionSupported == 0;
    }

    // ---- product details

    public static synchronized SkuDetails getSkuDetails(String productId) {
        return productId != null ? skuDetails.get(productId) : null;
    }

    /** A copy of the known product details, in the order they arrived. */
    public static synchronized Collection<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(skuDetails.values());
    }

    /**
     * Replaces the details of the same product and keeps them for the other processes.
     */
    public static synchronized void putSkuDetails(SkuDetails details) {
        if (details == null || details.getProductId() == null) return;
        skuDetails.put(details.getProductId(), details);
        saveSkuDetails();
    }

    /**
     * The details of the product of the active ads-free subscription, or null.
     */
    public static synchronized SkuDetails getActiveSkuDetails() {
        Purchase active = getActiveAdsFreePurchase(appContext);
        return active != null ? skuDetails.get(active.getProductId()) : null;
    }

    /**
     * The store's id of a product: the id of loaded details whose canonical id is the one given,
     * else the given id itself.
     */
    public static synchronized String getStoreProductId(String canonicalProductId) {
        for (SkuDetails details : skuDetails.values()) {
            if (canonicalProductId != null && canonicalProductId.equals(details.getCanonicalProductId())) {
                return details.getProductId();
            }
        }
        return canonicalProductId;
    }

    /**
     * True when the product can be bought here: billing supports its kind (subscription or one-time
     * product).
     */
    public static synchronized boolean isSkuInappAvailable(SkuDetails details) {
        if (details == null || details.getProductId() == null) return false;
        boolean subscription = details.isOneYearRemoveAds() || details.isOneMonthRemoveAds();
        return subscription ? subscriptionSupported == 0 : inappSupported == 0;
    }

    /** Reads the product details that an earlier process kept. */
    public static synchronized void loadInappProducts(Context context) {
        init(context);
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_SKU_DETAILS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                SkuDetails details = new SkuDetails(array.getJSONObject(i));
                if (details.getProductId() != null) {
                    skuDetails.put(details.getProductId(), details);
                }
            }
        } catch (JSONException e) {
            AppLogger.errorWithThrowable(TAG, "Stored product details unreadable", e);
        }
    }

    private static void saveSkuDetails() {
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        JSONArray array = new JSONArray();
        try {
            for (SkuDetails details : skuDetails.values()) {
                JSONObject json = new JSONObject();
                json.put("productId", details.getProductId());
                json.put("price", details.getPrice());
                json.put("price_amount_micros", details.getPriceAmountMicros());
                json.put("price_currency_code", details.getPriceCurrencyCode());
                json.put("title", details.getTitle());
                json.put("itemType", details.getItemType());
                array.put(json);
            }
        } catch (JSONException e) {
            AppLogger.errorWithThrowable(TAG, "Cannot keep product details", e);
        }
        prefs.edit().putString(KEY_SKU_DETAILS, array.toString()).apply();
    }

    // ---- purchases

    /**
     * Records a purchase reported by billing; with persist it is also written to the purchases
     * table, so that it outlives its consumption and other processes see it.
     */
    public static synchronized void addPurchase(Context context, Purchase purchase, boolean persist) {
        if (purchase == null || purchase.getProductId() == null) return;
        init(context);
        purchases.put(purchase.getProductId(), purchase);
        if (persist && appContext != null) {
            try {
                purchase.saveSync(appContext.getContentResolver());
            } catch (Exception e) {
                AppLogger.errorWithThrowable(TAG, "Cannot store the purchase " + purchase, e);
            }
        }
        updateActiveProduct();
    }

    /**
     * Records a purchase the server accepted, and keeps it.
     */
    public static void setPurchase(Context context, Purchase purchase) {
        addPurchase(context, purchase, true);
    }

    /** Reads the purchases kept in the purchases table. */
    public static synchronized void loadLocalPurchases(Context context) {
        init(context);
        if (appContext == null) return;
        Cursor cursor = null;
        try {
            ContentResolver resolver = appContext.getContentResolver();
            cursor = resolver.query(MusixmatchContract.PurchasesTable.contentUri,
                    Purchase.PurchaseColumns.projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Purchase purchase = Purchase.fromCursor(cursor);
                if (purchase != null && purchase.getStatusCode().isSuccess() && purchase.getProductId() != null) {
                    purchases.put(purchase.getProductId(), purchase);
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Cannot read the stored purchases", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** Reads the active subscription an earlier process kept (see MXMActiveProduct). */
    public static synchronized void loadActiveProducts(Context context) {
        init(context);
        SharedPreferences prefs = prefs();
        MXMActiveProduct.setCurrent(prefs != null ? MXMActiveProduct.fromJson(prefs.getString(KEY_ACTIVE_PRODUCT, null)) : null);
    }

    private static void updateActiveProduct() {
        Purchase active = findActiveSubscription();
        MXMActiveProduct product = active != null ? MXMActiveProduct.fromPurchase(active) : null;
        MXMActiveProduct.setCurrent(product);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_ACTIVE_PRODUCT, product != null ? product.toJson() : null).apply();
        }
    }

    public static synchronized List<Purchase> getAllPurchases(Context context) {
        return new ArrayList<Purchase>(purchases.values());
    }

    public static synchronized boolean isSkuPurchased(Context context, SkuDetails details) {
        if (details == null || details.getProductId() == null) return false;
        Purchase purchase = purchases.get(details.getProductId());
        if (purchase == null || purchase.getState() != PurchaseInfo.PurchaseState.PURCHASED) return false;
        return !purchase.isAdFree() || isPassActive(purchase);
    }

    private static Purchase findActiveSubscription() {
        for (Purchase purchase : purchases.values()) {
            if ((purchase.isOneYearSubscription() || purchase.isOneMonthSubscription()) && purchase.isActive()) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * The active ads-free (remove ads) subscription, or null.
     */
    public static synchronized Purchase getActiveAdsFreePurchase(Context context) {
        return findActiveSubscription();
    }

    private static boolean isPassActive(Purchase purchase) {
        return purchase.isAdFree() && purchase.isActive()
                && purchase.getPeriodMillis() > 0
                && getPassExpiry(purchase) > System.currentTimeMillis();
    }

    private static long getPassExpiry(Purchase purchase) {
        return purchase.getExpiresDate() > 0 ? purchase.getExpiresDate()
                : getPurchaseTime(purchase) + purchase.getPeriodMillis();
    }

    private static long getPurchaseTime(Purchase purchase) {
        JSONObject json = purchase.toJson();
        return json.optLong("purchaseTime", 0);
    }

    private static Purchase findActivePass() {
        Purchase latest = null;
        for (Purchase purchase : purchases.values()) {
            if (isPassActive(purchase) && (latest == null || getPassExpiry(purchase) > getPassExpiry(latest))) {
                latest = purchase;
            }
        }
        return latest;
    }

    private static Purchase findPurchased(String canonicalProductId) {
        for (Purchase purchase : purchases.values()) {
            if (purchase.getProductId().startsWith(canonicalProductId)
                    && purchase.getState() == PurchaseInfo.PurchaseState.PURCHASED) {
                return purchase;
            }
        }
        return null;
    }

    /** An active subscription or an active pass. */
    public static synchronized boolean hasAdsFreePurchase(Context context) {
        return findActiveSubscription() != null || findActivePass() != null;
    }

    public static boolean isAdsFree() {
        return hasAdsFreePurchase(appContext);
    }

    public static boolean shouldShowAds(Context context) {
        return !hasAdsFreePurchase(context);
    }

    public static synchronized boolean hasBundleOrPass(Context context) {
        return findPurchased(BUNDLE_FXEQ) != null || findActivePass() != null;
    }

    public static synchronized boolean canUseOfflineLyrics() {
        return findActiveSubscription() != null || findActivePass() != null;
    }

    /** The equalizer gate: the equalizer, the bundle, a pass or premium. */
    public static synchronized boolean isEqualizerAvailable(Context context) {
        return findPurchased(EQUALIZER) != null || hasBundleOrPass(context) || findActiveSubscription() != null;
    }

    /** The cover-art fix gate: the cover-art fix, the bundle, a pass or premium. */
    public static synchronized boolean isCoverartFixAvailable(Context context) {
        return findPurchased(FIX_COVERART) != null || hasBundleOrPass(context) || findActiveSubscription() != null;
    }

    public static synchronized String getEqualizerToken(Context context) {
        Purchase purchase = findPurchased(EQUALIZER);
        return purchase != null ? purchase.getOrderId() : null;
    }

    public static synchronized String getFixCoverartToken(Context context) {
        Purchase purchase = findPurchased(FIX_COVERART);
        return purchase != null ? purchase.getOrderId() : null;
    }

    public static synchronized String getBundleEqCoverToken(Context context) {
        Purchase purchase = findPurchased(BUNDLE_FXEQ);
        return purchase != null ? purchase.getOrderId() : null;
    }

    /** The order id of the active pass, or null. */
    public static synchronized String getPassToken(Context context) {
        Purchase pass = findActivePass();
        return pass != null ? pass.getOrderId() : null;
    }

    /** The last code redeemed successfully, or null. */
    public static synchronized String getRegPassCode(Context context) {
        init(context);
        SharedPreferences prefs = prefs();
        return prefs != null ? prefs.getString(KEY_PASS_CODE, null) : null;
    }

    /** The date the active pass ends, in the default date format; empty without an active pass. */
    public static synchronized String getMicPassExpiryText(Context context) {
        Purchase pass = findActivePass();
        if (pass == null) return "";
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(getPassExpiry(pass)));
    }

    // ---- receipts and codes

    public static void saveReceiptToken(Context context, String token) {
        if (context == null) return;
        context.getSharedPreferences(SETTINGS_PREFS, ConfigManager.getPrefsMode()).edit()
                .putString(KEY_RECEIPT, token).commit();
    }

    /**
     * Sends a redeem code to the server (token.receipt.post). The handler applies the config the
     * server answers; when it carries no error the code is kept as the registered pass code.
     * Runs the request on the calling thread.
     */
    public static ConfigErrorHandler requestPassToken(Context context, String code) {
        ConfigErrorHandler handler = new ConfigErrorHandler();
        if (context == null || TextUtils.isEmpty(code)) {
            handler.setStatusCode(400);
            return handler;
        }
        init(context);
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("app_id", MxmApplication.getUserSession().getAppId());
            params.put("usertoken", MxmApplication.getUserSession().getUserToken());
            MxmApplication.getUserSession().sendRequest(context, "token.receipt.post", params, new MXMTurkey(RequestPriority.FOREGROUND),
                    false, code.getBytes(), AdsFinalResponse.CONTENT_TYPE, handler);
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Redeem request failed", e);
            handler.setStatusCode(500);
            return handler;
        }
        if (handler.getStatusCode() != null && handler.getStatusCode().isSuccess()
                && (handler.getConfigError() == null || !handler.getConfigError().hasStatusCode())) {
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                prefs.edit().putString(KEY_PASS_CODE, code).apply();
            }
        }
        return handler;
    }

    /**
     * Back to the free state when the user's data is cleared: the cached purchases, the redeemed
     * pass and the receipt token of another account are dropped, so the next account starts
     * without them.
     */
    public static synchronized void startTrial(Context context) {
        init(context);
        purchases.clear();
        MXMActiveProduct.setCurrent(null);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_ACTIVE_PRODUCT).remove(KEY_PASS_CODE).apply();
        }
        saveReceiptToken(context, "1-androidapp");
    }

    private static SharedPreferences prefs() {
        return appContext != null ? appContext.getSharedPreferences(PREFS_NAME, ConfigManager.getPrefsMode()) : null;
    }
}
