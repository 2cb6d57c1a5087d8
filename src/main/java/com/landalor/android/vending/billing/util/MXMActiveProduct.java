package com.landalor.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import app.ui.AppLogger;

/**
 * The in-app subscription that is active now (remove ads), with the date it renews. InappHelper
 * sets it from the purchases billing or the server report and keeps it for the other processes.
 */
public class MXMActiveProduct {

    private static MXMActiveProduct current;

    private final String productId;
    private final long renewTime;

    public MXMActiveProduct(String productId, long renewTime) {
        this.productId = productId;
        this.renewTime = renewTime;
    }

    public static synchronized MXMActiveProduct getCurrent() {
        return current;
    }

    public static synchronized void setCurrent(MXMActiveProduct product) {
        current = product;
    }

    /**
     * The active product when it is a remove-ads subscription, else null.
     */
    public static synchronized MXMActiveProduct findRemoveAds() {
        if (current != null && current.productId != null
                && (current.productId.startsWith("com.landalor.offers.removeads.autorenewable.oneyear")
                || current.productId.startsWith("com.landalor.offers.removeads.autorenewable.onemonths"))) {
            return current;
        }
        return null;
    }

    /**
     * The active product of a subscription purchase. Its renew date is the expiry the server gave,
     * else the first end of a subscription period (a year or a month after the purchase) still to
     * come.
     */
    public static MXMActiveProduct fromPurchase(Purchase purchase) {
        long renew = purchase.getExpiresDate();
        if (renew <= 0) {
            long purchaseTime = purchase.toJson().optLong("purchaseTime", 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(purchaseTime);
            int field = purchase.isOneYearSubscription() ? Calendar.YEAR : Calendar.MONTH;
            long now = System.currentTimeMillis();
            do {
                calendar.add(field, 1);
            } while (calendar.getTimeInMillis() <= now);
            renew = calendar.getTimeInMillis();
        }
        return new MXMActiveProduct(purchase.getProductId(), renew);
    }

    public static MXMActiveProduct fromJson(String json) {
        if (json == null) return null;
        try {
            JSONObject object = new JSONObject(json);
            return new MXMActiveProduct(object.optString("product_id", null), object.optLong("renew_time", 0));
        } catch (JSONException e) {
            AppLogger.errorWithThrowable("MXMActiveProduct", "Stored active product unreadable", e);
            return null;
        }
    }

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("product_id", productId);
            object.put("renew_time", renewTime);
        } catch (JSONException e) {
            AppLogger.errorWithThrowable("MXMActiveProduct", "toJson", e);
        }
        return object.toString();
    }

    public String getProductId() {
        return productId;
    }

    public long getRenewTime() {
        return renewTime;
    }

    /** The renew date in the default medium date format. */
    public String getRenewDate() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(renewTime));
    }
}
