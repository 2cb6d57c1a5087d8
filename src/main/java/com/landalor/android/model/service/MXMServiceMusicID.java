/*
 * Holds the music identification settings: an enabled flag, a start delay, a prerecording span, a
 * floating flag, a timeout and an optional flag. It carries them across JSON and Parcel. The
 * constructors set defaults and then overlay JSON or a parcel. JSON parsing treats the keys in two
 * groups: four fall back to fixed values when absent, while timeout and optional fall back to the
 * current field values.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMServiceMusicID implements Parcelable {

  private boolean enabled;
  private long    startDelayMs;
  private long    prerecordingMs;
  private boolean fromFloating;
  private long    timeoutMs;
  private boolean optional;

  public MXMServiceMusicID() {
    initFields();
  }

  public MXMServiceMusicID(Parcel source) {
    this();
    readFromParcel(source);
  }

  public MXMServiceMusicID(JSONObject b) {
    this();
    fillFromJson(b);
  }

  /**
   * timeoutMs, prerecordingMs and optional are not set here, so they start at Java's 0 and false.
   */
  private void initFields() {
    enabled = true;
    startDelayMs = 0;
    fromFloating = false;
  }

  public void fillFromJson(JSONObject o) {
    if (o == null) {
      return;
    }
    // A missing "enabled" key gives false, even though the constructor default is true.
    enabled = JsonUtils.optBooleanOrDefault(o, "enabled", false);
    startDelayMs = JsonUtils.optLongOrDefault(o, "start_delay_ms", 0L);
    prerecordingMs = JsonUtils.optLongOrDefault(o, "prerecording_ms", 0L);
    fromFloating = JsonUtils.optBooleanOrDefault(o, "from_floating", false);
    // timeout and optional fall back to the field's own value, so a missing key keeps what an
    // earlier call set. For example, fillFromJson({"timeout":5000}) followed by fillFromJson({})
    // leaves timeoutMs at 5000, while the four keys above reset to false or 0.
    timeoutMs = JsonUtils.optLongOrDefault(o, "timeout", timeoutMs);
    optional = JsonUtils.optBooleanOrDefault(o, "optional", optional);
  }

  public JSONObject toJson() {
    JSONObject o = new JSONObject();
    try {
      // Key names match those fillFromJson reads, so toJson output can be fed back into
      // fillFromJson.
      o.put("enabled", this.enabled);
      o.put("start_delay_ms", this.startDelayMs);
      o.put("prerecording_ms", this.prerecordingMs);
      o.put("from_floating", this.fromFloating);
      o.put("timeout", this.timeoutMs);
      o.put("optional", this.optional);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return o;
  }

  /** Music ID can be used: the service offers it. */
  public boolean isAvailable() {
    return enabled;
  }

  /** How long a recognition may take, in milliseconds (the "timeout" key). */
  public long getTimeout() {
    return timeoutMs;
  }

  public void setTimeout(long timeoutMs) {
    this.timeoutMs = timeoutMs;
  }

  /** The user may do without music ID (the "optional" key). */
  public boolean isOptional() {
    return optional;
  }

  public void setOptional(boolean optional) {
    this.optional = optional;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean b) {
    enabled = b;
  }

  public void setStartDelayMs(long startDelayMs) {
    this.startDelayMs = startDelayMs;
  }

  public long getPrerecordingMs() {
    return prerecordingMs;
  }

  public void setFromFloating(boolean b) {
    fromFloating = b;
  }

  public boolean isFromFloating() {
    return fromFloating;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Order is byte, long, long, byte, long, byte and must match writeToParcel; only a byte of 1 reads as true.
   */
  public void readFromParcel(Parcel source) {
    enabled = source.readByte() == 1;
    startDelayMs = source.readLong();
    prerecordingMs = source.readLong();
    fromFloating = source.readByte() == 1;
    timeoutMs = source.readLong();
    optional = source.readByte() == 1;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Booleans are written as 1 or 0, which readFromParcel maps back by testing for 1.
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeLong(startDelayMs);
    dest.writeLong(prerecordingMs);
    dest.writeByte((byte) (fromFloating ? 1 : 0));
    dest.writeLong(timeoutMs);
    dest.writeByte((byte) (optional ? 1 : 0));
  }

  /**
   * Parcelable.Creator that instantiates MXMServiceMusicID objects.
   */
  public static final Parcelable.Creator<MXMServiceMusicID> CREATOR =
      new Parcelable.Creator<MXMServiceMusicID>() {

        @Override
        public MXMServiceMusicID createFromParcel(Parcel source) {
          return new MXMServiceMusicID(source);
        }

        @Override
        public MXMServiceMusicID[] newArray(int size) {
          return new MXMServiceMusicID[size];
        }

      };
}
