/*
 * Holds whether OAuth web sign-in is enabled, plus a user prefix string, and converts them to and
 * from JSON and an Android Parcel. The object starts disabled with a null prefix. A JSON object or
 * a parcel then overwrites both fields.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMServiceOAuthWebSignIn implements Parcelable {

  /**
   * Package-private rather than private, so code in the same package can read or set them
   * directly.
   */
  boolean enabled;
  String  userPrefix;

  public MXMServiceOAuthWebSignIn() {
    initFields();
  }

  public MXMServiceOAuthWebSignIn(Parcel source) {
    this();
    readFromParcel(source);
  }

  public MXMServiceOAuthWebSignIn(JSONObject b) {
    this();
    fillFromJson(b);
  }

  private void initFields() {
    enabled = false;
    userPrefix = null;
  }

  public void fillFromJson(JSONObject o) {
    if (o == null) {
      return;
    }
    enabled = JsonUtils.optBooleanOrDefault(o, "enabled", false);
    // A missing "user_prefix" leaves the prefix null, the same as the constructor default; a null
    // object leaves both fields untouched.
    userPrefix = JsonUtils.optStringOrDefault(o, "user_prefix", null);
  }

  public JSONObject toJson() {
    JSONObject o = new JSONObject();
    try {
      o.put("enabled", this.enabled);
      o.put("user_prefix", this.userPrefix);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return o;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public void readFromParcel(Parcel source) {
    enabled = source.readByte() == 1;
    userPrefix = source.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Byte then string; readFromParcel reads them back in this order.
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeString(userPrefix);
  }

  /**
   * Parcelable.Creator that instantiates MXMServiceOAuthWebSignIn objects.
   */
  public static final Parcelable.Creator<MXMServiceOAuthWebSignIn> CREATOR =
      new Parcelable.Creator<MXMServiceOAuthWebSignIn>() {

        @Override
        public MXMServiceOAuthWebSignIn createFromParcel(Parcel source) {
          return new MXMServiceOAuthWebSignIn(source);
        }

        @Override
        public MXMServiceOAuthWebSignIn[] newArray(int size) {
          return new MXMServiceOAuthWebSignIn[size];
        }

      };

}
