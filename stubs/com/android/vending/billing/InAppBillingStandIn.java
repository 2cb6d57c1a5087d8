/*
 * Stand-in for the Play Store's in-app billing service (billing API v3): its answers. Nothing can be paid here: billing is supported, no product has details, no
 * purchase is owned, and a buy request answers BILLING_UNAVAILABLE. Only a test's own call
 * (setPurchasesForTest) puts owned purchases in place; nothing else does. A test may also list
 * product details (setSkuDetailsForTest), which still sell nothing.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, List<String[]>> testPurchases = new HashMap<String, List<String[]>>();
    private static final Map<String, List<String>> testSkuDetails = new HashMap<String, List<String>>();

    /**
     * For tests only: the product details (JSON, as Play lists them) the store offers for a type
     * ("inapp" or "subs"); they sell nothing, as a buy request still answers BILLING_UNAVAILABLE.
     * null clears them.
     */
    public static synchronized void setSkuDetailsForTest(String type, List<String> details) {
        if (details == null) testSkuDetails.remove(type);
        else testSkuDetails.put(type, new ArrayList<String>(details));
    }

    /**
     * For tests only: the purchases owned for a type ("inapp" or "subs"), each a purchase JSON,
     * its signature and its token. null clears them.
     */
    public static synchronized void setPurchasesForTest(String type, List<String[]> purchases) {
        if (purchases == null) testPurchases.remove(type);
        else testPurchases.put(type, new ArrayList<String[]>(purchases));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> asked = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        synchronized (InAppBillingStandIn.class) {
            List<String> offered = testSkuDetails.get(type);
            if (offered != null && asked != null) {
                for (String json : offered) {
                    if (asked.contains(skuOf(json))) details.add(json);
                }
            }
        }
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (InAppBillingStandIn.class) {
            List<String[]> owned = testPurchases.get(type);
            if (owned != null) {
                for (String[] p : owned) {
                    data.add(p[0]);
                    signatures.add(p[1]);
                    skus.add(skuOf(p[0]));
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (InAppBillingStandIn.class) {
            for (List<String[]> owned : testPurchases.values()) {
                for (int i = 0; i < owned.size(); i++) {
                    if (owned.get(i).length > 2 && owned.get(i)[2].equals(purchaseToken)) {
                        owned.remove(i);
                        return RESULT_OK;
                    }
                }
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static String skuOf(String purchaseJson) {
        try {
            return new org.json.JSONObject(purchaseJson).optString("productId");
        } catch (org.json.JSONException e) {
            return "";
        }
    }
}
