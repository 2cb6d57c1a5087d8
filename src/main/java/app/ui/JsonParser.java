package app.ui;

import org.json.JSONException;
import org.json.JSONTokener;

/** Parses JSON text into JsonNode trees (JsonObjectNode / JsonArrayNode / scalars). */
public class JsonParser {

    /** Throws JSONException on text that is not JSON. */
    public JsonNode parse(String text) throws JSONException {
        if (text == null) {
            throw new JSONException("null JSON text");
        }
        return JsonNode.wrap(new JSONTokener(text).nextValue());
    }
}
