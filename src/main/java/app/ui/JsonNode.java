package app.ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One value of a parsed JSON document (see JsonParser): an object, an array, or a scalar read as
 * text. The getters that do not match the value's kind return null.
 */
public class JsonNode {

    protected final Object value;

    JsonNode(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    static JsonNode wrap(Object value) {
        if (value instanceof JSONObject) {
            return new JsonObjectNode((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new JsonArrayNode((JSONArray) value);
        }
        return new JsonNode(value);
    }

    public JsonObjectNode getObject() {
        return this instanceof JsonObjectNode ? (JsonObjectNode) this : null;
    }

    public JsonArrayNode getArray() {
        return this instanceof JsonArrayNode ? (JsonArrayNode) this : null;
    }

    /** The scalar as text (numbers as JSON writes them); null for JSON null. */
    public String getString() {
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String toString() {
        return value == null ? "null" : value.toString();
    }
}
