/*
 * Parses an event's type and artist ids from JSON. Both constructors first set the defaults, EVENT
 * and an empty list, so neither getter returns null. Parsing then overrides those defaults where
 * the JSON supplies values.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventInfo {

    public enum EventType {
        EVENT("EVENT"),
        ARTIST("ARTIST"),
        UNKNOWN("UNKNOWN");
        private String type;

        EventType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    private EventType type;
    private ArrayList<Long> artistIds;

    public EventInfo() {
        initDefaults();
    }

    public EventInfo(JSONObject eventInfo) {
        initDefaults();
        parseJson(eventInfo);
    }

    private void initDefaults() {
        artistIds = new ArrayList<>();
        type = EventType.EVENT;
    }

    private void parseJson(JSONObject json) {
        if (json == null) {
            // A null object leaves the defaults: type EVENT with no artists.
            return;
        }

        try {
            // A missing "type" falls back to "EVENT". Locale.ROOT makes the upper-casing
            // independent of the device locale, so "artist" becomes ARTIST.
            String objType = JsonUtils.optStringOrDefault(json, "type", EventType.EVENT.type);
            type = EventType.valueOf(objType.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            e.printStackTrace();
            type = EventType.UNKNOWN;
        }

        JSONArray arr = JsonUtils.optJSONArray(json, "artist_ids");
        if (arr != null) {
            artistIds.clear();
            for (int i = 0; i < arr.length(); i++) {
                try {
                    // Entries that fail to convert are skipped one at a time. For example, [1,
                    // "x", 3] yields [1, 3].
                    artistIds.add(arr.getLong(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public EventType getType() {
        return type;
    }

    public ArrayList<Long> getArtistIds() {
        // Returns the internal list itself, so changes made by the caller alter this object.
        return artistIds;
    }
}
