/*
 * Models a crowd badge parsed from JSON, with its name, texts, image URLs, colour, deep link and
 * last update time. Badges can be parcelled and sorted. Sorting goes through compareBadges, which
 * puts keyed badges first and orders them by their parsed timestamp.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

import app.ui.AndroidUtils;
import app.ui.JsonUtils;
import app.ui.VariousUtils;

import org.json.JSONObject;

public class MXMCrowdBadge implements Serializable, Parcelable, Comparable {

    protected String deeplink;
    protected String userId;
    protected String key;
    protected String color;
    protected String name;
    protected String typeId;
    protected String imageUrlSmall;
    protected String imageUrlLarge;
    protected String description;
    protected String instructions;
    protected String lastUpdated;

    private void clearFields() {
        typeId = null;
        lastUpdated = null;
        key = null;
        name = null;
        instructions = null;
        description = null;
        imageUrlLarge = null;
        imageUrlSmall = null;
        color = null;
        userId = null;
        deeplink = null;
    }

    public MXMCrowdBadge() {
        clearFields();
    }

    public MXMCrowdBadge(JSONObject jsonData) {
        clearFields();
        parseFromJson(jsonData);
    }

    protected MXMCrowdBadge(Parcel parcel) {
        clearFields();
        readFromParcel(parcel);
    }

    /**
     * Accepts either the badge fields directly or an object that wraps them under "badge", which
     * is unwrapped first. Any exception is printed, and the fields assigned before it keep their
     * values.
     */
    public void parseFromJson(JSONObject jsonData) {
        try {
            if (JsonUtils.hasKey(jsonData, "badge")) {
                jsonData = JsonUtils.optJSONObject(jsonData, "badge");
            }

            typeId = JsonUtils.optString(jsonData, "type_id");
            lastUpdated = JsonUtils.optString(jsonData, "last_updated");
            key = JsonUtils.optString(jsonData, "key");
            name = JsonUtils.optString(jsonData, "name");
            instructions = JsonUtils.optString(jsonData, "instructions");
            description = JsonUtils.optString(jsonData, "description");
            imageUrlLarge = JsonUtils.optString(jsonData, "image_url_large");
            imageUrlSmall = JsonUtils.optString(jsonData, "image_url_small");
            color = JsonUtils.optString(jsonData, "color");
            userId = JsonUtils.optString(jsonData, "user_id");
            deeplink = JsonUtils.optString(jsonData, "deeplink");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them, so the two lists must change
     * together.
     */
    public void readFromParcel(Parcel parcel) {
        typeId = parcel.readString();
        lastUpdated = parcel.readString();
        key = parcel.readString();
        name = parcel.readString();
        instructions = parcel.readString();
        description = parcel.readString();
        imageUrlLarge = parcel.readString();
        imageUrlSmall = parcel.readString();
        color = parcel.readString();
        userId = parcel.readString();
        deeplink = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(typeId);
        parcel.writeString(lastUpdated);
        parcel.writeString(key);
        parcel.writeString(name);
        parcel.writeString(instructions);
        parcel.writeString(description);
        parcel.writeString(imageUrlLarge);
        parcel.writeString(imageUrlSmall);
        parcel.writeString(color);
        parcel.writeString(userId);
        parcel.writeString(deeplink);
    }

    /**
     * Null when lastUpdated is empty, and otherwise the result of VariousUtils.parseTimestamp;
     * compareBadges treats a null from either source as a missing time.
     */
    public Long getLastUpdatedTimestamp() {
        return !TextUtils.isEmpty(lastUpdated) ? VariousUtils.parseTimestamp(lastUpdated) : null;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrlLarge() {
        return imageUrlLarge;
    }

    public String getImageUrlSmall() {
        return imageUrlSmall;
    }

    /**
     * Converts the stored colour string through AndroidUtils.parseColor on each call; the value is
     * not cached.
     */
    public int getColorValue() {
        return AndroidUtils.parseColor(color);
    }

    public String getDeeplink() {
        return deeplink;
    }

    /**
     * Builds the share card address from typeId alone, and Java string concatenation turns a null
     * typeId into the text "null".
     */
    public String getShareCardUrl() {
        return "https://static.lyrics-service.example/badges/sharecards/" + typeId + "_card.png";
    }

    /**
     * Badges for which this is true sort after every keyed badge in compareBadges.
     */
    public boolean hasNoKey() {
        return TextUtils.isEmpty(key);
    }

    /**
     * Rebuilds badges through the protected Parcel constructor, which clears the fields before
     * reading.
     */
    public static final Creator<MXMCrowdBadge> CREATOR = new Creator<MXMCrowdBadge>() {

        @Override
        public MXMCrowdBadge createFromParcel(Parcel parcel) {
            return createBadge(parcel);
        }

        public MXMCrowdBadge createBadge(Parcel parcel) {
            return new MXMCrowdBadge(parcel);
        }

        @Override
        public MXMCrowdBadge[] newArray(int size) {
            return createBadgeArray(size);
        }

        public MXMCrowdBadge[] createBadgeArray(int size) {
            return new MXMCrowdBadge[size];
        }
    };

    /* Badges without a key sort last; the others by most recent update first */
    public int compareBadges(MXMCrowdBadge object) {
        // A null argument or any other exception is printed and the pair is reported as equal.
        try {
            if (TextUtils.isEmpty(this.getKey()) && TextUtils.isEmpty(object.getKey())) {
                return 0;
            } else if (TextUtils.isEmpty(this.getKey())) {
                return 1;
            } else if (TextUtils.isEmpty(object.getKey())) {
                return -1;
            } else {
                // The reversed operands give descending order, newest first. A missing or
                // unparsable timestamp sorts after those that have one.
                Long mine = this.getLastUpdatedTimestamp();
                Long theirs = object.getLastUpdatedTimestamp();
                if (mine == null && theirs == null) {
                    return 0;
                } else if (mine == null) {
                    return 1;
                } else if (theirs == null) {
                    return -1;
                }
                // For example, mine = 200 and theirs = 100 gives 100.compareTo(200) = -1, so this
                // badge is placed first.
                return theirs.compareTo(mine);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Casts to MXMCrowdBadge, so comparing with any other type throws ClassCastException outside
     * the catch in compareBadges.
     */
    @Override
    public int compareTo(Object another) {
        return compareBadges((MXMCrowdBadge) another);
    }
}
