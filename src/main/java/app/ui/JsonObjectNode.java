package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object node, over org.json's JSONObject. */
public class JsonObjectNode extends JsonNode {

    private final JSONObject object;

    public JsonObjectNode() {
        this(new JSONObject());
    }

    JsonObjectNode(JSONObject object) {
        super(object);
        this.object = object;
    }

    /** The member's node; a node holding null when the member is missing. */
    public JsonNode get(String name) {
        return wrap(object.opt(name));
    }

    /** The member as an object node, or null when it is missing or not an object. */
    public JsonObjectNode getObject(String name) {
        JSONObject child = object.optJSONObject(name);
        return child == null ? null : new JsonObjectNode(child);
    }

    public JsonArrayNode getArray(String name) {
        org.json.JSONArray child = object.optJSONArray(name);
        return child == null ? null : new JsonArrayNode(child);
    }

    /** Sets a member: a node, a string, a number, a boolean or null. */
    public JsonObjectNode put(String name, Object value) {
        try {
            object.put(name, value instanceof JsonNode ? ((JsonNode) value).value : (value == null ? JSONObject.NULL : value));
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid JSON value for " + name + ": " + value, e);
        }
        return this;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
