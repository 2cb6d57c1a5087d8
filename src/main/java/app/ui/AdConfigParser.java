/*
 * Fills a new instance of a config class from JSON by reflection. parse builds the JSONObject,
 * fromJson creates the instance and walks its fields, and convert turns each raw value into the
 * field's type, calling fromJson again for nested objects. Failures are logged and give null
 * rather than an exception.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Maps a JSON document onto a config class: each field marked with {@link JsonKey} takes the value
 * under that key (name, else value, else the field's own name). Strings, numbers, booleans, nested
 * objects and arrays of them are filled; absent keys leave the field as it was.
 */
public class AdConfigParser {

    public AdConfigParser() {
    }

    public <T> T parse(String json, Class<T> type) {
        // Null input returns null without a log line.
        if (json == null) return null;
        try {
            return fromJson(new JSONObject(json), type);
        } catch (JSONException e) {
            AdLogger.logError("AdConfigParser: invalid JSON for " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    private <T> T fromJson(JSONObject json, Class<T> type) {
        try {
            // Needs a no-argument constructor the parser can reach; a missing or private one
            // throws, which the catch below turns into null.
            T target = type.getDeclaredConstructor().newInstance();
            // Fields declared on superclasses are filled too, the subclass's first.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    JsonKey key = field.getAnnotation(JsonKey.class);
                    if (key == null) continue;
                    // For example, @JsonKey(name = "networks") reads "networks"; with neither name
                    // nor value set, the field's own name is the key.
                    String name = key.name().length() > 0 ? key.name()
                            : key.value().length() > 0 ? key.value() : field.getName();
                    // An explicit JSON null is skipped like an absent key, so the field keeps its
                    // default.
                    if (!json.has(name) || json.isNull(name)) continue;
                    // A value such as "abc" for an int field throws NumberFormatException, which
                    // makes the whole object null.
                    Object value = convert(json.get(name), field.getType());
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(target, value);
                    }
                }
            }
            return target;
        } catch (Exception e) {
            AdLogger.logError("AdConfigParser: cannot fill " + type.getSimpleName() + ": " + e);
            return null;
        }
    }

    private Object convert(Object raw, Class<?> type) throws JSONException {
        if (type == String.class) {
            // Numbers become their text, e.g. 5 gives "5"; objects and arrays give their JSON
            // text.
            return String.valueOf(raw);
        }
        if (type == Integer.class || type == int.class) {
            return raw instanceof Number ? ((Number) raw).intValue() : Integer.valueOf(String.valueOf(raw));
        }
        if (type == Long.class || type == long.class) {
            return raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(String.valueOf(raw));
        }
        if (type == Double.class || type == double.class) {
            return raw instanceof Number ? ((Number) raw).doubleValue() : Double.valueOf(String.valueOf(raw));
        }
        if (type == Boolean.class || type == boolean.class) {
            // Only the text "true", in any case, becomes true; "yes" gives false.
            return raw instanceof Boolean ? raw : Boolean.valueOf(String.valueOf(raw));
        }
        if (type.isArray()) {
            if (!(raw instanceof JSONArray)) return null;
            JSONArray array = (JSONArray) raw;
            Class<?> itemType = type.getComponentType();
            Object result = Array.newInstance(itemType, array.length());
            for (int i = 0; i < array.length(); i++) {
                // A null element stays null in an object array; skipping it in a primitive array
                // leaves 0 or false, since setting null there would throw.
                Object item = array.isNull(i) ? null : convert(array.get(i), itemType);
                if (item != null || !itemType.isPrimitive()) Array.set(result, i, item);
            }
            return result;
        }
        if (raw instanceof JSONObject) {
            // A nested object that fails returns null, so only that field stays unset and the
            // parent is still built.
            return fromJson((JSONObject) raw, type);
        }
        // Any other field type, such as an enum, is left unset.
        return null;
    }
}
