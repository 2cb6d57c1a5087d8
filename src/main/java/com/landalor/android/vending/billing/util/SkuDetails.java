/*
 * Holds one store product's details read from a JSON object, carries them between Android
 * components as a Parcelable, and sorts and classifies the product by matching its product id
 * against known prefixes. Objects come from fromJson, from a Parcel through CREATOR, or from the
 * status constructors. Each constructor first sets status 200 through initStatus, and later steps
 * may overwrite it. The prefix tests feed both getCanonicalProductId and the category rank that
 * compare and compareTo sort by. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.landalor.android.vending.billing.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import java.util.Comparator;

import app.ui.CharCipher;
import app.ui.AppLogger;
import app.ui.JsonUtils;
import app.ui.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails implements Parcelable, Comparator, Comparable {

    /**
     * Set once by initXorKey in the static block; decode reads it on every call.
     */
    private static long xorKey;
    public static final Parcelable.Creator<SkuDetails> CREATOR;

    /**
     * Defaults to code 200. fromJson uses code 706 when the JSON cannot be parsed.
     */
    private StatusCode status;
    private String productId;
    private String type;
    private String price;
    private String priceAmountMicros;
    private String priceCurrencyCode;
    private String title;
    private String description;
    private String itemType;

    static {
        initXorKey();
        CREATOR = new Parcelable.Creator<SkuDetails>() {
            @Override
            public SkuDetails createFromParcel(Parcel parcel) {
                return new SkuDetails(parcel);
            }

            @Override
            public SkuDetails[] newArray(int size) {
                return new SkuDetails[size];
            }
        };
    }

    public SkuDetails() {
        initStatus();
    }


    /**
     * Every constructor here calls this first, so status has a value even when later steps leave
     * it alone.
     */
    protected void initStatus() {
        status = StatusCode.fromCode(200);
    }

    /**
     * initStatus runs, then the given code replaces 200; new SkuDetails(706) ends with code 706.
     */
    public SkuDetails(int status) {
        initStatus();
        this.status = StatusCode.fromCode(status);
    }


    public SkuDetails(final JSONObject object) {
        initStatus();
        loadFromJson(object);
    }

    /**
     * A null object leaves every field unchanged. Otherwise all eight fields are overwritten, and
     * null is passed as the default for any missing key.
     */
    public void loadFromJson(JSONObject object) {

        if (object != null) {
            productId = JsonUtils.optStringOrDefault(object, "productId", null);
            type = JsonUtils.optStringOrDefault(object, "type", null);
            price = JsonUtils.optStringOrDefault(object, "price", null);
            priceAmountMicros = JsonUtils.optStringOrDefault(object, "price_amount_micros", null);
            priceCurrencyCode = JsonUtils.optStringOrDefault(object, "price_currency_code", null);
            title = JsonUtils.optStringOrDefault(object, "title", null);
            description = JsonUtils.optStringOrDefault(object, "description", null);
            itemType = JsonUtils.optStringOrDefault(object, "itemType", null);
        }
    }

    /**
     * A non-blank itemType argument overrides the itemType read from the JSON. Each of the three
     * caught exceptions yields a fresh object with code 706, but only the JSONException is logged.
     */
    public static SkuDetails fromJson(final String json, final String itemType) {
        try {
            final SkuDetails details = new SkuDetails(new JSONObject(json));
            if (!StringHelper.isBlank(itemType)) details.itemType = itemType;
            return details;

        } catch (final IllegalArgumentException e) {
            return new SkuDetails(706);
        } catch (final NullPointerException e) {
            return new SkuDetails(706);
        } catch (final JSONException jsone) {
            AppLogger.errorWithThrowable("SkuDetails", "SkuDetails load JSONException", jsone);
        }
        // Reached only after the JSONException branch, since the other paths return.
        return new SkuDetails(706);
    }

    /**
     * The read order must match writeToParcel exactly: seven strings, the status int, then
     * itemType. Any mismatch shifts every later value.
     */
    public SkuDetails(final Parcel parcel) {
        initStatus();
        productId = parcel.readString();
        type = parcel.readString();
        price = parcel.readString();
        priceAmountMicros = parcel.readString();
        priceCurrencyCode = parcel.readString();
        title = parcel.readString();
        description = parcel.readString();
        // Read as an int and mapped back through fromCode, mirroring the getCode call in
        // writeToParcel.
        status = StatusCode.fromCode(parcel.readInt());
        itemType = parcel.readString();
    }



    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        if (title != null)
            return title.replaceAll("", "");
        return null;
    }

    public String getItemType() {
        return itemType;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(title).append(" - ").append(productId).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, int i) {
        parcel.writeString(productId);
        parcel.writeString(type);
        parcel.writeString(price);
        parcel.writeString(priceAmountMicros);
        parcel.writeString(priceCurrencyCode);
        parcel.writeString(title);
        parcel.writeString(description);
        // Writes the numeric code rather than the StatusCode object, so the reader can rebuild it
        // with fromCode.
        parcel.writeInt(status.getCode());
        parcel.writeString(itemType);
    }

    /**
     * Compares itemType with a string that decode builds again on each call; a null itemType gives
     * false.
     */
    public boolean hasExpectedItemType() {
        return (itemType != null) && itemType.equals(decode(new char[]{}).intern());
    }

    /**
     * Matching is by prefix, so ids carrying a suffix still count; for example, a daily pass id
     * with "_v2" appended still makes isDailyPass true.
     */
    public boolean isOneMonthRemoveAds() {
        return productId != null && productId.startsWith("com.landalor.offers.removeads.autorenewable.onemonths");
    }

    public boolean isOneYearRemoveAds() {
        return productId != null && productId.startsWith("com.landalor.offers.removeads.autorenewable.oneyear");
    }

    public boolean isDailyPass() {
        return productId != null && productId.startsWith("com.landalor.products.dailypass");
    }

    public boolean isWeeklyPass() {
        return productId != null && productId.startsWith("com.landalor.products.weeklypass");
    }

    public boolean isMonthlyPass() {
        return productId != null && productId.startsWith("com.landalor.products.monthlypass");
    }

    public boolean hasProductId() {
        return productId != null && productId.startsWith("");
    }

    /**
     * Checks whether the product id is an equalizer product.
     */
    public boolean isEqualizer() {
        return productId != null && productId.startsWith("com.landalor.products.equalizer");
    }

    public boolean isFixCoverArt() {
        return productId != null && productId.startsWith("com.landalor.products.fixcoverart");
    }

    public boolean isFxeqBundle() {
        return productId != null && productId.startsWith("com.landalor.bundles.fxeq");
    }

    /**
     * Returns true when any of the three pass tests holds, which gives the same result as
     * isPassProduct.
     */
    public boolean isRecurringPass() {
        if (!isDailyPass() && !isWeeklyPass()) {
            return isMonthlyPass();
        }
        return true;
    }

    public boolean isPassProduct() {
        if (isDailyPass()) {
            return true;
        }
        if (isWeeklyPass()) {
            return true;
        }
        return isMonthlyPass();
    }


    /**
     * Tests prefixes in a fixed order and returns the matched prefix itself, dropping any suffix;
     * "com.landalor.products.weeklypass_promo" gives "com.landalor.products.weeklypass". A null id
     * gives null.
     */
    public String getCanonicalProductId() {
        if (productId == null) {
            return null;
        }
        if (productId.startsWith("com.landalor.offers.removeads.autorenewable.oneyear")) {
            return "com.landalor.offers.removeads.autorenewable.oneyear";
        }
        if (productId.startsWith("com.landalor.offers.removeads.autorenewable.onemonths")) {
            return "com.landalor.offers.removeads.autorenewable.onemonths";
        }
        if (productId.startsWith("com.landalor.products.equalizer")) {
            return "com.landalor.products.equalizer";
        }
        if (productId.startsWith("com.landalor.products.fixcoverart")) {
            return "com.landalor.products.fixcoverart";
        }
        if (productId.startsWith("com.landalor.products.dailypass")) {
            return "com.landalor.products.dailypass";
        }
        if (productId.startsWith("com.landalor.products.weeklypass")) {
            return "com.landalor.products.weeklypass";
        }
        if (productId.startsWith("com.landalor.products.monthlypass")) {
            return "com.landalor.products.monthlypass";
        }
        if (productId.startsWith("")) {
            return "";
        }
        if (productId.startsWith("com.landalor.bundles.fxeq")) {
            return "com.landalor.bundles.fxeq";
        }
        return null;
    }

    // Sort rank: daily, weekly, monthly, fxeq bundle, cover art fix, equalizer, everything else.
    private int getProductCategory() {
        if (isDailyPass()) {
            return 0;
        }
        if (isWeeklyPass()) {
            return 1;
        }
        if (isMonthlyPass()) {
            return 2;
        }
        if (isFxeqBundle()) {
            return 3;
        }
        if (isFixCoverArt()) {
            return 4;
        }
        if (isEqualizer()) {
            return 5;
        }
        return 6;
    }

    /**
     * Uses only its two arguments, not this instance. Ranks run from 0 to 6, so the difference
     * stays between -6 and 6 and cannot overflow; daily against equalizer gives 0 - 5 = -5, so the
     * daily pass sorts first. Products in the same category compare as 0.
     */
    public int compareCategory(final SkuDetails first, final SkuDetails second) {
        return first.getProductCategory() - second.getProductCategory();
    }

    @Override
    public int compare(Object object, Object object2) {
        // Both arguments are cast, so anything that is not a SkuDetails throws ClassCastException.
        return compareCategory((SkuDetails) object, (SkuDetails) object2);
    }

    /**
     * Puts this object first, so a negative result means this one sorts before the other.
     */
    public int compareWith(final SkuDetails other) {
        return compareCategory(this, other);
    }

    @Override
    public int compareTo(Object another) {
        return compareWith((SkuDetails) another);
    }


    /**
     * Runs CharCipher.transform with xorKey, then uses the first four chars as a fixed key that
     * the loop never changes, and returns only the text after them. The array needs at least four
     * chars, or the String constructor throws IndexOutOfBoundsException.
     */
    private static String decode(char[] chars) {
        char[] decoded;
        try {
            decoded = CharCipher.transform(xorKey, chars);
        } catch (Exception ex) {
            throw ex;
        }
        for (int index = 4; index < decoded.length; index++) {
            // For index 5 this XORs with decoded[1] and with 1 * xorKey. The long product may
            // wrap, and only its low 16 bits survive the char cast.
            decoded[index] = (char) ((long) (decoded[index] ^ decoded[index % 4]) ^ (long) (index - 4) * xorKey);
        }
        return new String(decoded, 4, decoded.length - 4);
    }

    /**
     * Called from the static block when the class loads, before CREATOR is built.
     */
    static void initXorKey() {
        xorKey = 4277050913112009522L;
    }
}
