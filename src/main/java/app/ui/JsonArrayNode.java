package app.ui;

import org.json.JSONArray;
import org.json.JSONObject;

/** A JSON array node, over org.json's JSONArray. */
public class JsonArrayNode extends JsonNode {

    private final JSONArray array;

    public JsonArrayNode() {
        this(new JSONArray());
    }

    JsonArrayNode(JSONArray array) {
        super(array);
        this.array = array;
    }

    public int size() {
        return array.length();
    }

    public JsonNode get(int index) {
        return wrap(array.opt(index));
    }

    /** Appends a node, a string, a number, a boolean or null. */
    public JsonArrayNode add(Object value) {
        array.put(value instanceof JsonNode ? ((JsonNode) value).value : (value == null ? JSONObject.NULL : value));
        return this;
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
