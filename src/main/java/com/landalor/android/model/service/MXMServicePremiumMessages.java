/*
 * Describes display settings for premium messages: images, colours, texts, grace periods, display
 * caps, a store product and a discount. It keeps at most one instance per caller type in a
 * process-wide cache. fetch is the entry point: on a cache miss it asks the configured
 * premium-messages service and stores the result. Fields move through JSON by the shared Keys
 * names, and through a Parcel in a fixed order that readFromParcel and writeToParcel must both
 * follow. Construction is handed to MXMJsonObject.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.model.MXMJsonObject;

import java.util.HashMap;

import app.ui.JsonUtils;
import app.ui.AppLogger;
import app.ui.ConfigManager;
import app.ui.ServiceType;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMServicePremiumMessages extends MXMJsonObject {

  /**
   * Static, so entries live for the whole process and are shared by every caller; keys are caller
   * types and values may be null.
   */
  private static HashMap<String, MXMServicePremiumMessages> cache;
  static {
    cache = new HashMap<String, MXMServicePremiumMessages>();
  }

  private boolean enabled;
  private String showcaseImage;
  private String compactImage;
  private String backgroundColor;
  private String secondaryColor;
  private String title;
  private String description;
  private String tipDescription;
  private String clusterName;
  private boolean trialCancelled;
  private int interstitialGracePeriod;
  private int interstitialMaximumDisplay;
  private int myMusicGracePeriod;
  private String storeImage;
  private String productId;
  private int myMusicMaximumDisplay;
  private int discountPercentage;

  public MXMServicePremiumMessages(Parcel source) {
    super(source);
  }

  public MXMServicePremiumMessages(JSONObject object) {
    super(object);
  }

  /**
   * Only a missing key triggers a service call. If ConfigManager has no service, nothing is stored
   * and null is returned, so a later call tries again. If the service returns null, that null is
   * stored, and later calls return it without asking again. The cache key is callerType itself,
   * not the cluster name inside the returned object.
   */
  public static MXMServicePremiumMessages fetch(String callerType) {
    if (!cache.containsKey(callerType)) {
      MXMApiService service = ConfigManager.getService(ServiceType.PREMIUM_MESSAGES);
      if (service != null) {
        cache.put(callerType, service.getPremiumMessages(callerType));
      }
    }
    return cache.get(callerType);
  }

  /**
   * The order here is the parcel format: enabled, eight strings from clusterName to
   * tipDescription, trialCancelled, four ints, storeImage, productId, discountPercentage. It
   * differs from the field declaration order, where storeImage and productId sit between the two
   * my-music ints, so follow writeToParcel, not the field list, when adding a field.
   */
  @Override
  protected void readFromParcel(Parcel source) {
    // Any non-zero byte reads as true.
    enabled = source.readByte() != 0;
    clusterName = source.readString();
    showcaseImage = source.readString();
    compactImage = source.readString();
    backgroundColor = source.readString();
    secondaryColor = source.readString();
    title = source.readString();
    description = source.readString();
    tipDescription = source.readString();
    trialCancelled = source.readByte() != 0;
    interstitialGracePeriod = source.readInt();
    interstitialMaximumDisplay = source.readInt();
    myMusicGracePeriod = source.readInt();
    myMusicMaximumDisplay = source.readInt();
    storeImage = source.readString();
    productId = source.readString();
    discountPercentage = source.readInt();
  }

  @Override
  protected void fillFromJson(JSONObject o) {
    if (o == null) {
      return;
    }
    // Unlike the other service classes here, no fallback values are passed, so absent keys take
    // whatever the JsonUtils opt methods return.
    enabled = JsonUtils.optBoolean(o, Keys.enabled);
    clusterName = JsonUtils.optString(o, Keys.clusterName);
    showcaseImage = JsonUtils.optString(o, Keys.showcaseImage);
    compactImage = JsonUtils.optString(o, Keys.compactImage);
    backgroundColor = JsonUtils.optString(o, Keys.backgroundColor);
    secondaryColor = JsonUtils.optString(o, Keys.secondaryColor);
    title = JsonUtils.optString(o, Keys.title);
    description = JsonUtils.optString(o, Keys.description);
    tipDescription = JsonUtils.optString(o, Keys.tipDescription);
    trialCancelled = JsonUtils.optBoolean(o, Keys.trialCancelled);
    interstitialGracePeriod = JsonUtils.optInt(o, Keys.interstitialGracePeriod);
    interstitialMaximumDisplay = JsonUtils.optInt(o, Keys.interstitialMaximumDisplay);
    myMusicGracePeriod = JsonUtils.optInt(o, Keys.myMusicGracePeriod);
    myMusicMaximumDisplay = JsonUtils.optInt(o, Keys.myMusicMaximumDisplay);
    storeImage = JsonUtils.optString(o, Keys.storeImage);
    productId = JsonUtils.optString(o, Keys.productId);
    discountPercentage = JsonUtils.optInt(o, Keys.discountPercentage);
  }

  @Override
  protected JSONObject toJson() {
    // Uses the same Keys names as fillFromJson, so the output can be read back by it.
    JSONObject json = new JSONObject();
    try {
      json.put(Keys.enabled, enabled);
      json.put(Keys.clusterName, clusterName);
      json.put(Keys.showcaseImage, showcaseImage);
      json.put(Keys.compactImage, compactImage);
      json.put(Keys.backgroundColor, backgroundColor);
      json.put(Keys.secondaryColor, secondaryColor);
      json.put(Keys.title, title);
      json.put(Keys.description, description);
      json.put(Keys.tipDescription, tipDescription);
      json.put(Keys.trialCancelled, trialCancelled);
      json.put(Keys.interstitialGracePeriod, interstitialGracePeriod);
      json.put(Keys.interstitialMaximumDisplay, interstitialMaximumDisplay);
      json.put(Keys.myMusicGracePeriod, myMusicGracePeriod);
      json.put(Keys.myMusicMaximumDisplay, myMusicMaximumDisplay);
      json.put(Keys.storeImage, storeImage);
      json.put(Keys.productId, productId);
      json.put(Keys.discountPercentage, discountPercentage);
    } catch (JSONException e) {
      // A failed put is logged and the partly filled object is still returned.
      AppLogger.errorWithThrowable(TAG, "JSON Exception", e);
    }
    return json;
  }

  /**
   * Sets no defaults; any field not filled afterwards keeps Java's null, false or 0.
   */
  @Override
  protected void initFields() {
  }

  @Override
  public void writeToParcel(Parcel dest, int arg1) {
    // Write order is the parcel format; keep it identical to readFromParcel.
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeString(clusterName);
    dest.writeString(showcaseImage);
    dest.writeString(compactImage);
    dest.writeString(backgroundColor);
    dest.writeString(secondaryColor);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(tipDescription);
    dest.writeByte((byte) (trialCancelled ? 1 : 0));
    dest.writeInt(interstitialGracePeriod);
    dest.writeInt(interstitialMaximumDisplay);
    dest.writeInt(myMusicGracePeriod);
    dest.writeInt(myMusicMaximumDisplay);
    dest.writeString(storeImage);
    dest.writeString(productId);
    dest.writeInt(discountPercentage);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getShowcaseImage() {
    return showcaseImage;
  }

  public String getCompactImage() {
    return compactImage;
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }

  public String getSecondaryColor() {
    return secondaryColor;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getTipDescription() {
    return tipDescription;
  }

  public int getInterstitialGracePeriod() {
    return interstitialGracePeriod;
  }

  public int getInterstitialMaximumDisplay() {
    return interstitialMaximumDisplay;
  }

  /**
   * Key names shared by fillFromJson and toJson; they are static but not final, so any change
   * applies to every later parse and write.
   */
  static class Keys {
    static String enabled = "enabled";
    static String clusterName = "cluster_name";
    static String showcaseImage = "showcase_image";
    static String compactImage = "compact_image";
    static String backgroundColor = "background_color";
    static String secondaryColor = "secondary_color";
    static String title = "title";
    static String description = "description";
    static String tipDescription = "tip_description";
    static String trialCancelled = "trial_cancelled";
    static String interstitialGracePeriod = "interstitial_grace_period";
    static String interstitialMaximumDisplay = "interstitial_maximum_display";
    static String myMusicGracePeriod = "my_music_grace_period";
    static String myMusicMaximumDisplay = "my_music_maximum_display";
    static String storeImage = "store_image";
    static String productId = "product_id";
    static String discountPercentage = "discount_percentage";
  }

  /** The caller type these messages are for (the "cluster_name" key); premium messages are looked up by it. */
  public String getKey() {
    return clusterName;
  }

  public String getStoreImage() {
    return storeImage;
  }

  public String getProductId() {
    return productId;
  }

  public int getDiscountPercentage() {
    return discountPercentage;
  }

  /**
   * Parcelable.Creator that instantiates MXMServicePremiumMessages objects.
   */
  public static final Parcelable.Creator<MXMServicePremiumMessages> CREATOR =
      new Parcelable.Creator<MXMServicePremiumMessages>() {

        @Override
        public MXMServicePremiumMessages createFromParcel(Parcel source) {
          // Builds through the Parcel constructor, which hands the parcel to MXMJsonObject.
          return new MXMServicePremiumMessages(source);
        }

        @Override
        public MXMServicePremiumMessages[] newArray(int size) {
          return new MXMServicePremiumMessages[size];
        }

      };

}
