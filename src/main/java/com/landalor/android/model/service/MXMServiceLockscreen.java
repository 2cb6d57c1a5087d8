/*
 * Carries two integer limits, a day interval and a maximum count, stored under the
 * enable_notification_show keys, between JSON, a Parcel and a printable dump. Defaults are 6 and
 * 7. A JSON object replaces both, and the Parcel path reads both in write order.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMServiceLockscreen
    implements
      Parcelable {

  private int showDeltaDays;

  private int showCountMax;

  /**
   * Skips initFields because readFromParcel sets both fields, so no default survives a parcel
   * read.
   */
  private MXMServiceLockscreen(Parcel source) {
    readFromParcel(source);
  }

  public MXMServiceLockscreen() {
    initFields();
  }

  public MXMServiceLockscreen(JSONObject b) {
    this();
    fillFromJson(b);
  }

  private void initFields() {
    showDeltaDays = 6;
    showCountMax = 7;
  }

  public void fillFromJson(JSONObject o) {
    if (o == null) {
      return;
    }

    // No fallback is passed for either key, so a missing key yields whatever JsonUtils.optInt
    // returns, not the 6 or 7 set in initFields; only a null object keeps those defaults.
    showDeltaDays = JsonUtils.optInt(
        o, "enable_notification_show_delta_days");
    showCountMax = JsonUtils.optInt(o,
        "enable_notification_show_count_max");
  }

  public JSONObject toJson() {
    JSONObject o = new JSONObject();
    try {
      o.put("enable_notification_show_delta_days", showDeltaDays);
      o.put("enable_notification_show_count_max", showCountMax);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return o;
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    out.append("\n########### APP ADS CONFIG ############ \n")
        .append("-- enable_notification_show_delta_days "
            + showDeltaDays).append("\n")
        .append("-- enable_notification_show_count_max "
            + showCountMax).append("\n")
        .append("#########################################\n");
    return out.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int arg1) {
    // Writes two ints; readFromParcel must read them in this same order.
    dest.writeInt(showDeltaDays);
    dest.writeInt(showCountMax);
  }

  public void readFromParcel(Parcel source) {
    showDeltaDays = source.readInt();
    showCountMax = source.readInt();
  }

  /**
   * Parcelable.Creator that instantiates MXMServiceLockscreen objects.
   */
  public static final Parcelable.Creator<MXMServiceLockscreen> CREATOR =
      new Parcelable.Creator<MXMServiceLockscreen>() {

        @Override
        public MXMServiceLockscreen createFromParcel(Parcel source) {
          return new MXMServiceLockscreen(source);
        }

        @Override
        public MXMServiceLockscreen[] newArray(int size) {
          return new MXMServiceLockscreen[size];
        }

      };

}
