/*
 * Holds two settings, an enabled flag and a mode string, and moves them between JSON, an Android
 * Parcel and callers that ask about the mode. Every constructor first sets the defaults (enabled,
 * "automatic") and then overlays a JSON object or a parcel. The mode checks all read that one
 * string.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMServiceFileID implements Parcelable {

  private boolean enabled;
  private String mode;

  public MXMServiceFileID() {
    initFields();
  }

  public MXMServiceFileID(Parcel source) {
    this();
    readFromParcel(source);
  }

  public MXMServiceFileID(JSONObject b) {
    this();
    fillFromJson(b);
  }

  private void initFields() {
    enabled = true;
    mode = "automatic";
  }

  public void fillFromJson(JSONObject o) {
    if (o == null) {
      return;
    }
    // A missing "enabled" key gives false, not the constructor's true; a null object leaves both
    // defaults in place.
    enabled = JsonUtils.optBooleanOrDefault(o, "enabled", false);
    mode = JsonUtils.optStringOrDefault(o, "mode", "automatic");
  }

  public JSONObject toJson() {
    JSONObject o = new JSONObject();
    try {
      o.put("enabled", this.enabled);
      o.put("mode", this.mode);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return o;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean b) {
    enabled = b;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  /**
   * The mode checks compare exact strings: "automatic", "optional" and "disabled". Any other
   * value, such as "Disabled", makes isAutomatic, isOptional and isDisabled all false, so
   * isAvailable returns true.
   */
  public boolean isAutomatic() {
    return mode.equals("automatic");
  }

  /** The file id lookup may be used: it is not switched off. */
  public boolean isAvailable() {
    return !isDisabled();
  }

  /** The lookup is offered but not required. */
  public boolean isOptional() {
    return "optional".equals(mode);
  }

  public boolean isDisabled() {
    return mode.equals("disabled");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Reads the byte and string in the order writeToParcel writes them; only a byte of 1 gives true.
   */
  public void readFromParcel(Parcel source) {
    enabled = source.readByte() == 1;
    mode = source.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeString(mode);
  }

  /**
   * Parcelable.Creator that instantiates MXMServiceFileID objects.
   */
  public static final Parcelable.Creator<MXMServiceFileID> CREATOR =
      new Parcelable.Creator<MXMServiceFileID>() {

        @Override
        public MXMServiceFileID createFromParcel(Parcel source) {
          return new MXMServiceFileID(source);
        }

        @Override
        public MXMServiceFileID[] newArray(int size) {
          return new MXMServiceFileID[size];
        }

      };
}
