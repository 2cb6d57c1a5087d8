/*
 * Holds one recorded event as a name, timestamps, a retry count, a transaction id and string
 * extras, and sends it between components as a Parcel. The extras map travels inside the parcel as
 * one JSON string: serializeExtras builds it and parseExtras turns it back into a map.
 * writeToParcel and readFromParcel must keep the same field order. equals and hashCode use the
 * same six fields, so the two methods agree.
 */
package com.landalor.android.events.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Parcelable {

    /**
     * Not written to the parcel and not used by equals or hashCode, so an unparcelled copy has id
     * 0.
     */
    public long id;
    public String name;
    public long timestamp;
    public Map<String, String> extras;
    public long createdAt;
    public int retries;
    /**
     * -1 is the default until a transaction id is assigned.
     */
    public long transactionId = -1;

    /**
     * This method will serialize the Event extras to a String
     *
     * @param map Map to be serialized
     * @return Serialized Extras
     */
    public static String serializeExtras(final Map<String, String> map) {

        // The output is an array of one-key objects, e.g. {a=1, b=2} gives [{"a":"1"},{"b":"2"}].
        // A null map gives "[]".
        final JSONArray values = new JSONArray();
        if (map == null) {
            return values.toString();
        }

        for (final String currentKey : map.keySet()) {
            final String currentValue = map.get(currentKey);

            final JSONObject newObject = new JSONObject();
            try {
                // With a null value, JSONObject.put removes the key, so an empty object is
                // written. parseExtras then skips that object, and the entry is lost on the round
                // trip.
                newObject.put(currentKey, currentValue);
                values.put(newObject);
            } catch (final JSONException e) {
                Log.w("EventsSDK - Storage", "error parsing extra value", e);
            }

        }

        return values.toString();
    }

    /**
     * This method will deserialize a string extra in a Map
     *
     * @param extras extras to be deserialized
     * @return values object containing extras
     */
    public static Map<String, String> parseExtras(final String extras) {

        final Map<String, String> values = new HashMap<String, String>();

        try {
            // If the string is malformed, parsing stops at the first error. The entries read
            // before it are kept and returned.
            final JSONArray jsonMap = new JSONArray(extras);
            for (int i = 0; i < jsonMap.length(); i++) {
                final JSONObject entry = jsonMap.getJSONObject(i);
                final Iterator<String> iterator = entry.keys();
                // Only the first key of each object is read, which matches the one-key objects
                // that serializeExtras writes.
                if (iterator.hasNext()) {
                    final String key = iterator.next();
                    final String value = entry.getString(key);
                    values.put(key, value);
                }

            }
        } catch (final JSONException e) {
            Log.w("EventsSDK - Storage", "error retrieving extra value", e);
        }
        return values;
    }

    public Event() {

    }


    public Event(final Parcel in) {
        readFromParcel(in);
    }

    public String getName() {
        return name;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Event event = (Event) o;

        // id is not compared, but retries is, so the same event after another retry is no longer
        // equal to its earlier copy.
        if (timestamp != event.timestamp) {
            return false;
        }
        if (createdAt != event.createdAt) {
            return false;
        }
        if (retries != event.retries) {
            return false;
        }
        if (transactionId != event.transactionId) {
            return false;
        }
        if (name != null ? !name.equals(event.name) : event.name != null) {
            return false;
        }
        return extras != null ? extras.equals(event.extras) : event.extras == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (extras != null ? extras.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (int) (createdAt ^ (createdAt >>> 32));
        result = 31 * result + retries;
        result = 31 * result + (int) (transactionId ^ (transactionId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (extras != null && extras.size() > 0) {
            sb.append(" (has extras) ");
        }

        sb.append("[transactionId: ").append(transactionId).append("] ");
        sb.append("[retries: ").append(retries).append("] ");

        final DateFormat inputFormat = SimpleDateFormat.getDateTimeInstance();
        // createdAt is treated as milliseconds since the epoch and formatted in the default
        // locale's date-time style.
        sb.append("[createdAt: ").append(inputFormat.format(new Date(createdAt))).append("] ");

        return sb.toString();
    }


    /**
     * This must read fields in exactly the order writeToParcel writes them. Otherwise later fields
     * get the wrong values.
     */
    private void readFromParcel(final Parcel in) {
        name = in.readString();
        extras = parseExtras(in.readString());
        timestamp = in.readLong();
        createdAt = in.readLong();
        retries = in.readInt();
        transactionId = in.readLong();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        // The extras go into the parcel as a JSON string, not as a map, so they must be parsed
        // again on read.
        dest.writeString(serializeExtras(extras));
        dest.writeLong(timestamp);
        dest.writeLong(createdAt);
        dest.writeInt(retries);
        dest.writeLong(transactionId);
    }


    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {

        public Event createFromParcel(final Parcel source) {
            return new Event(source);
        }


        public Event[] newArray(final int size) {
            return new Event[size];
        }
    };

}
