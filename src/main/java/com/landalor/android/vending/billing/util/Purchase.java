/*
 * Models one in-app billing purchase and moves it between four forms: a JSON object, an Android
 * Parcel, a content-provider row and the in-memory fields. parse and fromCursor build instances
 * from stored JSON, setting statusCode to 200 on success or 706 on any failure, while
 * toContentValues and saveSync write the JSON back into the purchases table. The state field must
 * be set before parceling or saving, because writeFields and toContentValues both read its
 * ordinal. Product-id prefix checks classify the purchase, and isActive, isExpired and the period
 * getters build on them.
 */
package com.landalor.android.vending.billing.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import app.ui.MusixmatchContract.PurchasesTable;
import app.ui.DateUtils2.RelativeTimeUnit;
import app.ui.AppLogger;
import app.ui.StringHelper;
import app.ui.JsonUtils;
import app.ui.InappHelper;
import app.ui.PurchaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase.
 */
public class Purchase implements Parcelable, Cloneable {

	/** Offset subtracted from every character by {@link #decode}. */
	private static int decodeKey = 108;
	String itemType;
	String orderId;
	String productId;

	long expiresDate;
	String reference;
	String developerPayload;
	String purchaseToken;
	String signature;      
	PurchaseInfo.PurchaseState state;
	long purchaseTime;
	String receiptPostStatus;
	
	String lastModified;
	
	/**
	 * Raw integer form of state; toContentValues overwrites it with state.ordinal() before saving,
	 * so the stored JSON follows state.
	 */
	int purchaseState;

	StatusCode statusCode;

	/**
	 * Every constructor runs this first, so a fresh instance starts with status code 0 and no
	 * reference until a later step overrides them.
	 */
	protected void initDefaults() {
		statusCode = StatusCode.fromCode(0);
		reference = null;
	}

	public Purchase() {
		initDefaults();
	}
	public Purchase(int statusCode) {
		initDefaults();
		this.statusCode = StatusCode.fromCode(statusCode);
	}
	/**
	 * Creates a Purchase from its JSON form.
	 * @param json
	 */
	public Purchase(JSONObject json) {
		this.initDefaults();
		this.fromJson(json);
	}
	/**
	 * A null object leaves all fields untouched. Any key that is absent falls back to null for
	 * strings and 0 for numbers, so a purchase without expires_date ends up with expiresDate 0.
	 */
	public void fromJson(JSONObject json) {
		if(json == null) 
			return;
		this.orderId = JsonUtils.optStringOrDefault(json, "orderId", null);
		this.productId = JsonUtils.optStringOrDefault(json, "productId", null);
		this.developerPayload = JsonUtils.optStringOrDefault(json, "developerPayload", null);
		this.purchaseToken = JsonUtils.optStringOrDefault(json, "purchaseToken", null);
		this.signature = JsonUtils.optStringOrDefault(json, "signature", null);
		this.itemType = JsonUtils.optStringOrDefault(json, "itemType", null);
		this.receiptPostStatus = JsonUtils.optStringOrDefault(json, "receiptPostStatus", null);
		this.reference = JsonUtils.optStringOrDefault(json, "reference", null);
		this.lastModified = JsonUtils.optStringOrDefault(json, "last_modified", null);
		this.purchaseState = JsonUtils.optIntOrDefault(json, "purchaseState", 0);
		this.purchaseTime = JsonUtils.optIntOrDefault(json, "purchaseTime", 0);
		this.expiresDate = JsonUtils.optLongOrDefault(json, "expires_date", 0L);
	}

	/**
	 * Android's JSONObject.put drops a key when its value is null, so null fields are left out
	 * here and come back as null through fromJson. If put throws, the exception is printed and the
	 * partly filled object is still returned.
	 */
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", orderId);
			json.put("productId", productId);
			json.put("developerPayload", developerPayload);
			json.put("purchaseToken", purchaseToken);
			json.put("signature", signature);
			json.put("itemType", itemType);
			json.put("receiptPostStatus", receiptPostStatus);
			json.put("reference", reference);
			json.put("last_modified", lastModified);
			json.put("purchaseState", purchaseState);
			json.put("purchaseTime", purchaseTime);
			json.put("expires_date", expiresDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Builds a Purchase from a cursor that is generated from a database
	 * query on the purchases table, using the PurchaseColumns projection.
	 */
	public static Purchase fromCursor(Cursor cursor) {
		// The column name is the alias defined in PurchaseColumns.projection, so the cursor must
		// come from a query using that projection; otherwise getColumnIndexOrThrow throws.
		final String json = cursor.getString(cursor.getColumnIndexOrThrow("purchases_purchase_json"));
		// Null signature and type keep the values already stored in the JSON.
		return Purchase.parse(json, null, null);
	}

	/**
	 * Every failure path returns a Purchase whose only setting is status 706. A blank string
	 * returns it at once, a NullPointerException returns it without logging, and other exceptions
	 * are logged first. An IllegalArgumentException is logged and then falls through to the final
	 * return.
	 */
	public static Purchase parse(String json, String signature, String type) {
		if (StringHelper.isBlank(json))
			return new Purchase(706);
		Purchase toReturn = null;
		try {
			toReturn = new Purchase(new JSONObject(json));
			toReturn.setStatusCode(200);
			toReturn.setState(PurchaseInfo.PurchaseState.valueOf(toReturn.purchaseState));
			// The explicit arguments are applied after parsing, so a non-blank signature or type
			// replaces the value read from the JSON.
			if(!StringHelper.isBlank(signature))
				toReturn.signature = signature;
			if(!StringHelper.isBlank(type))
				toReturn.itemType = type;
			return toReturn;
		} catch (IllegalArgumentException e) {
			AppLogger.errorWithThrowable("Purchase", "IllegalArgumentException", e);
		} catch (NullPointerException e) {
			return new Purchase(706);
		} catch (Exception e) {
			AppLogger.errorWithThrowable("Purchase", "Exception", e);
			return new Purchase(706);
		}
		return new Purchase(706);
	}
	public String getDetailTitle() {
		return InappHelper.getSkuDetails(productId).getTitle();
	}
	
	public void setOrderId(String value) {
		orderId = value;
	}

	/**
	 * Used by CREATOR; readFields must consume values in exactly the order writeFields wrote them.
	 */
	public Purchase(Parcel in) {
		this.initDefaults();
		this.readFields(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the parcel format. Any field added, removed or reordered must change
	 * readFields the same way, or every later value is read into the wrong field. state is written
	 * by ordinal and must not be null.
	 */
	public void writeFields(Parcel dest) {
		dest.writeString(orderId);
		dest.writeString(productId);
		dest.writeString(developerPayload);
		dest.writeString(purchaseToken);
		dest.writeString(signature);	
		dest.writeInt(purchaseState);
		dest.writeInt(state.ordinal());
		dest.writeLong(purchaseTime);
		dest.writeInt(statusCode.getCode());
		dest.writeString(itemType);
		dest.writeString(receiptPostStatus);
		dest.writeString(reference);
		dest.writeString(lastModified);
		dest.writeLong(expiresDate);
	}
	/**
	 * Mirrors writeFields step by step: strings, two ints for purchaseState and state, the time,
	 * the status code, four more strings, then the expiry time.
	 */
	public void readFields(Parcel in) {
		orderId = in.readString();
		productId = in.readString();
		developerPayload = in.readString();
		purchaseToken = in.readString();
		signature = in.readString();
		purchaseState = in.readInt();
		this.state = PurchaseInfo.PurchaseState.valueOf(in.readInt());		
		purchaseTime = in.readLong();		
		statusCode = StatusCode.fromCode(in.readInt());
		itemType = in.readString();
		receiptPostStatus = in.readString();
		this.setReference(in.readString());
		lastModified = in.readString();
		setExpiresDate(in.readLong());
	}

	public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {
		@Override
		public Purchase createFromParcel(Parcel in) {
			return new Purchase(in);
		}

		@Override
		public Purchase[] newArray(int size) {
			return new Purchase[size];
		}
	};

	private void setStatusCode(int code) {
		statusCode = StatusCode.fromCode(code);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeFields(dest);
	}

	@Override
	public boolean equals(Object other) {
		// Two purchases are equal when their orderId values match; the other fields are not
		// compared.
		if (this == other) return true;
		if (!(other instanceof Purchase)) return false;
		if(!orderId.equals(((Purchase) other).getOrderId())) return false;		
		return true;
	}


	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public String toString() {
		// productId and orderId are joined with no separator between them.
		return "PID: " + productId + orderId;
	}
	
	/**
	 * Checks run in order: a non-success status, a missing state or an expired subscription make
	 * it inactive. After that, a reference of "active" is active, any other non-null reference is
	 * inactive, and a null reference counts as active.
	 */
	public boolean isActive() {
		if (!statusCode.isSuccess()) return false;
		if (state == null) return false;
		if (state == PurchaseInfo.PurchaseState.SUBSCRIPTION_EXPIRED) return false;
		if (reference != null) {
			return reference.equals("active");
		}
		return true;
	}

	public boolean isOneMonthSubscription() {
		return productId.startsWith("com.landalor.offers.removeads.autorenewable.onemonths");
	}
	
	public boolean isOneYearSubscription() {
		return productId.startsWith("com.landalor.offers.removeads.autorenewable.oneyear");
	}	
	
	public boolean isEqualizer() {
		return productId.startsWith("com.landalor.products.equalizer");
	}

	public boolean isRemoveAdsReward() {
		return productId.equals("com.landalor.product.remove_ads_reward");
	}
	
	public boolean isDailyPass() {
		return productId.startsWith("com.landalor.products.dailypass");
	}
	
	public boolean isWeeklyPass() {
		return productId.startsWith("com.landalor.products.weeklypass");
	}
	
	public boolean isMonthlyPass() {
		return productId.startsWith("com.landalor.products.monthlypass");
	}

	public boolean isFxeq() {
		return productId.startsWith("com.landalor.bundles.fxeq");
	}

	public boolean isFixCoverArt() {
		return productId.startsWith("com.landalor.products.fixcoverart");
	}
	
	/**
	 * Only the daily, weekly and monthly passes count; subscriptions and the remove-ads reward
	 * return false here.
	 */
	public boolean isAdFree() {
		if (isDailyPass())
			return true;
		else if	(isWeeklyPass())
			return true;						
		else if (isMonthlyPass())
			return true;								
		return false;
	}

	/** Compares the item type against an encoded constant. */
	public boolean hasItemTypeMatch() {
		return itemType.equals(decode(4, 2, false, new char[]{}, 219).intern());
	}

	/**
	 * Shallow cloning of the Purchase instances. Technically, this means:
	 * result.equals(my) == true AND result != my AND result.getClass() == my.getClass()
	 * @return Shallow copy of the Purchase instance
	 */
	public Purchase copyPurchase() {
		// Purchase implements Cloneable, so Object.clone copies every field reference; the wrapped
		// exception is not expected in practice.
		try {
			return (Purchase) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copyPurchase();
	}

	/**
	 * True when the subscription is marked expired or its expiry time has passed.
	 */
	public boolean isExpired() {
		if (state == PurchaseInfo.PurchaseState.SUBSCRIPTION_EXPIRED) return true;
		// With the default expiresDate of 0, any purchase whose JSON had no expires_date counts as
		// expired, since 0 is below the current time in milliseconds.
		if (expiresDate < System.currentTimeMillis()) return true;
		return false;
	}

	public long getPeriodMillis() {
		if (isDailyPass()) {
			return RelativeTimeUnit.DAY.getMillis();
		}
		
		if (isWeeklyPass()) {
			// A weekly pass lasts seven day units, so its period is 7 times the length of DAY.
			return (RelativeTimeUnit.DAY.getMillis() * 7);
		}
		
		if (isMonthlyPass()) {
			return RelativeTimeUnit.MONTH.getMillis();
		}
		
		return 0;
	}
	
	/**
	 * Returns the pass length in days: 1, 7 or 30, and 0 for any product that is not a pass.
	 */
	public int getPeriodType() {
		if (isDailyPass()) {
			return 1;
		}
		
		if (isWeeklyPass()) {
			return 7;
		}
		
		if (isMonthlyPass()) {
			return 30;
		}
		
		return 0;
	}
	
	public String getReference() {
		return reference;
	}
	
	public void setReference(String reference) {
		this.reference = reference;
	}
	
	public String getPurchaseToken() {
		return this.purchaseToken;
	}
	
	public StatusCode getStatusCode() {
		return statusCode;
	}

	/**
	 * Projection used when querying the purchases table.
	 */
	public interface PurchaseColumns {
		static final String[] projection = {
			"purchases._id AS _id", 
			"purchases.purchases_product_id AS purchases_purchases_product_id", 
			"purchases.purchases_time AS purchases_purchases_time", 
			"purchases.purchase_json AS purchases_purchase_json"
		};
	}

	/**
	 * Updates the stored purchase with this instance's values,
	 * or inserts it when no row was updated.
	 * @param resolver contentresolver.
	 */
	public String saveSync(ContentResolver resolver) {
		int updatedRows = 0;
		// toContentValues runs again for each write below, so each call rebuilds the values and
		// resets purchaseState from state.
		if(toContentValues() == null) return null;
		// The update is attempted only when an orderId exists, keyed by its PurchasesTable key.
		if(!StringHelper.isBlank(orderId)){
			updatedRows = resolver.update(PurchasesTable.contentUri, toContentValues(), "_id=?", new String[]{PurchasesTable.toKey(orderId)});
		}
		// With no orderId, or when the update changed no rows, the row is inserted and orderId is
		// replaced by the id taken from the returned Uri.
		if (updatedRows <= 0){
			orderId = PurchasesTable.getPurchaseId(resolver.insert(PurchasesTable.contentUri, toContentValues()));
			AppLogger.info("Purchase", "saveSync di -> "+orderId);
		}
		return orderId;
	}

	/**
	 * Deletes the rows of this Purchase's product from the resolver/database
	 * @param resolver
	 * @return the number of rows deleted
	 */
	public int deleteFromResolver(ContentResolver resolver) {
		// Matches on product id, so every stored row for this product is removed, not only the row
		// for this order.
		return resolver.delete(
				PurchasesTable.contentUri, 
				"purchases_product_id=?", 
				new String[] { this.productId }
				);
	}

	public ContentValues toContentValues() {
		try{
			// Keeps the stored JSON consistent with state; a null state makes this line throw.
			purchaseState = state.ordinal();
			final ContentValues values = new ContentValues();
			values.put("_id", this.orderId);
			values.put("purchases_product_id", this.productId);
			values.put("purchases_time", this.purchaseTime);
			try{
				values.put("purchase_json", this.toJson().toString());
				AppLogger.info("Purchase", "getContentValues JSON -> "+values.getAsString("purchase_json"));
			}catch(IllegalArgumentException e){
				AppLogger.errorWithThrowable("Purchase", "getContentValues IllegalArgumentException", e);
				return null;
			}
			return values;
		}catch(Exception e){
			throw e;
		}
	}
	public long getExpiresDate() {
		return expiresDate;
	}
	
	public void setExpiresDate(long expiresDate) {
		this.expiresDate = expiresDate;
	}
	public String getItemType() {
		return itemType;
	}
	public String getProductId() {
		return productId;
	}
	public PurchaseInfo.PurchaseState getState() {
		return state;
	}
	public void setState(PurchaseInfo.PurchaseState state) {
		this.state = state;
	}
	public String getDeveloperPayload() {
		return developerPayload;
	}
	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}
	public String getOrderId() {
		return orderId;
	}

	/**
	 * Decodes an encoded constant: shifts each char, optionally rotates
	 * the result by {@code rotation} places and optionally reverses it.
	 */
	private static String decode(int length, int rotation, boolean reverse, char[] chars, int offset) {
		// Each output char is offset plus the input char, minus decodeKey.
		char[] result = new char[length];
		for (int i = 0; i < length; i++) {
			result[i] = (char) (offset + chars[i]);
			result[i] -= decodeKey;
		}
		// Rotates left by rotation places: with length 5 and rotation 2, "abcde" becomes "cdeab",
		// because the first two chars move to the end and the rest shift forward.
		if (rotation > 0) {
			char[] copy = new char[length];
			System.arraycopy(result, 0, copy, 0, length);
			System.arraycopy(copy, 0, result, length - rotation, rotation);
			System.arraycopy(copy, rotation, result, 0, length - rotation);
		}
		// Reversal happens after rotation, so the rotated result is what gets reversed.
		if (reverse) {
			char[] reversed = new char[length];
			for (int i = 0; i < length; i++) {
				reversed[i] = result[length - i - 1];
			}
			result = reversed;
		}
		return new String(result);
	}
}
