/*
 * Carries the text, metadata and request status of one lyrics or subtitle result. reset supplies
 * defaults before any constructor fills fields. parseJson copies fields from an API JSON object
 * and prefers its lyrics object over its subtitle object, while the other accessors read or
 * overwrite single fields. Parcelling writes flat fields in a fixed order through writeFieldsTo
 * and reads them back through readFieldsFrom, keeping only the numeric status code.
 */
package com.landalor.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import java.io.Serializable;

import app.ui.JsonUtils;
import app.ui.PrefsMode;

import org.json.JSONObject;

/**
 * Holds either lyrics or subtitles parsed from an API response.
 */
public class MXMSDKLyrics implements Cloneable, Parcelable, Serializable {

    /**
     * -1 after reset until parsed or set.
     */
    private long lyricsId;

    private String body;

    private String copyright;
    private String language;
    private String pixelTrackingUrl;

    /**
     * Starts as the 703 entry. It must be non-null when parcelling because writeFieldsTo reads its
     * code, and hasValidStatus treats null as invalid.
     */
    private StatusCode statusCode;
    private int restricted;
    private String updatedTime;
    private int subtitleLength;

    protected void reset() {
        this.statusCode = StatusCode.fromCode(703);
        this.lyricsId = -1;
        this.pixelTrackingUrl = null;
        this.restricted = 0;
        this.subtitleLength = -1;
    }

    public MXMSDKLyrics() {
        reset();
    }

    public MXMSDKLyrics(StatusCode statusCode) {
        reset();
        // Stores the given instance as is; passing null leaves a status that hasValidStatus
        // rejects and writeFieldsTo cannot write.
        this.statusCode = statusCode;
    }

    /**
     * @param statusCode the status code from the request to be set.
     * @see MXMSDKLyrics#MXMSDKLyrics()
     */
    public MXMSDKLyrics(int statusCode) {
        reset();
        // The int goes through fromCode, so new MXMSDKLyrics(503) ends with code 702, and an
        // unknown value ends with 703.
        this.statusCode = StatusCode.fromCode(statusCode);
    }

    /**
     * @see MXMSDKLyrics#writeToParcel(Parcel, int)
     */
    public MXMSDKLyrics(Parcel in) {
        reset();
        // The status is rebuilt through fromCode, so unlike StatusCode's own CREATOR the original
        // number is not kept: a written 500 reads back as 702, and 998 reads back as 703.
        readFieldsFrom(in);
    }

    /**
     * @return true if the data was read from the subtitle object, false if from the lyrics object
     */
    public boolean parseJson(final JSONObject json) {
        boolean bIsSubtitle;

        // Only a present status_code replaces the current status, mapped by fromCode; without the
        // key the status set at construction stays.
        if (JsonUtils.hasKey(json, "status_code")) {
            this.statusCode = StatusCode.fromCode(JsonUtils.optIntOrDefault(json, "status_code", 200));
        }

        JSONObject lyricsObject = JsonUtils.optJSONObject(json, "lyrics");
        JSONObject subtitleObject = JsonUtils.optJSONObject(json, "subtitle");


        // The lyrics object wins when present. Otherwise the subtitle branch is taken whether or
        // not a subtitle object exists, so the method returns true even when neither object is
        // present.
        if (lyricsObject != null) {

            // Parse the lyrics
            bIsSubtitle = false;
            this.lyricsId = JsonUtils.optLong(lyricsObject, "lyrics_id");
            this.body = JsonUtils.optString(lyricsObject, "lyrics_body");
            this.language = JsonUtils.optString(lyricsObject, "lyrics_language");
        } else {

            // Parse subtitles
            bIsSubtitle = true;
            lyricsObject = subtitleObject;

            this.lyricsId = JsonUtils.optLong(lyricsObject, "subtitle_id");
            this.body = JsonUtils.optString(lyricsObject, "subtitle_body");
            this.language = JsonUtils.optString(lyricsObject, "subtitle_language");
        }

        this.restricted = JsonUtils.optInt(lyricsObject, "restricted");
        this.copyright = JsonUtils.optString(lyricsObject, "lyrics_copyright");
        this.updatedTime = JsonUtils.optString(lyricsObject, "updated_time");
        this.pixelTrackingUrl = JsonUtils.optString(lyricsObject, "pixel_tracking_url");
        this.subtitleLength = JsonUtils.optInt(lyricsObject, "subtitle_length");

        return bIsSubtitle;
    }

    public void setStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return this.statusCode;
    }

    public boolean hasValidStatus() {
        // Both 200 and 404 count as valid, so a not-found answer is a usable result; 702 or a null
        // status gives false.
        return this.statusCode != null && (this.statusCode.getCode() == 200 || this.statusCode.isNotFound());
    }

    public void setLyricsId(long lyricsId) {
        this.lyricsId = lyricsId;
    }

    public long getLyricsId() {
        return this.lyricsId;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isInstrumental() {
        // Matches the whole body without regard to case, so instrumental passes but a longer body
        // containing the word does not; a null body gives false.
        return "INSTRUMENTAL".equalsIgnoreCase(this.body);
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCopyright() {
        return this.copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setRestricted(int restricted) {
        this.restricted = restricted;
    }

    public int getRestricted() {
        return this.restricted;
    }

    public boolean isRestricted() {
        return this.restricted == 1;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    public long getUpdatedTimeMillis() {
        // Parsed from the stored string on every call.
        return PrefsMode.parseTimeMillis(this.updatedTime);
    }

    public int getSubtitleLength() {
        return this.subtitleLength;
    }

    public void setSubtitleLength(int subtitleLength) {
        this.subtitleLength = subtitleLength;
    }

    public String getPixelTrackingUrl() {
        return this.pixelTrackingUrl;
    }

    public void setPixelTrackingUrl(String pixelTrackingUrl) {
        this.pixelTrackingUrl = pixelTrackingUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fill fields in the parcel.
     *
     * @param out the parcel.
     */
    public void writeFieldsTo(final Parcel out) {
        // The order must match readFieldsFrom exactly: long id, four strings, status int,
        // restricted int, updated time, subtitle length. Only the status number is written.
        out.writeLong(this.lyricsId);
        out.writeString(this.body);
        out.writeString(this.copyright);
        out.writeString(this.language);
        out.writeString(this.pixelTrackingUrl);
        out.writeInt(this.statusCode.getCode());
        out.writeInt(this.restricted);
        out.writeString(this.updatedTime);
        out.writeInt(this.subtitleLength);
    }

    /**
     * Retrieve fields from the parcel.
     *
     * @param in the parcel.
     */
    public void readFieldsFrom(final Parcel in) {
        // Reads in writeFieldsTo order, so a change to either method must be mirrored in the
        // other.
        this.lyricsId = in.readLong();
        this.body = in.readString();
        this.copyright = in.readString();
        this.language = in.readString();
        this.pixelTrackingUrl = in.readString();
        this.statusCode = StatusCode.fromCode(in.readInt());
        this.restricted = in.readInt();
        this.updatedTime = in.readString();
        this.subtitleLength = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        writeFieldsTo(out);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Makes a shallow copy: the clone shares the same StatusCode instance, so setCode on one
        // status shows in both.
        return super.clone();
    }

    public static final Parcelable.Creator<MXMSDKLyrics> CREATOR = new Parcelable.Creator<MXMSDKLyrics>() {
        @Override
        public MXMSDKLyrics createFromParcel(Parcel in) {
            return new MXMSDKLyrics(in);
        }

        @Override
        public MXMSDKLyrics[] newArray(int size) {
            return new MXMSDKLyrics[size];
        }
    };
}
