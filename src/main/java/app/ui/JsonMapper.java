package app.ui;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;

/**
 * Object to JSON mapping (Gson) for the app's stored objects: a field marked with {@link JsonKey}
 * is written and read under that key, any other field under its own name.
 */
public class JsonMapper {
    private Gson gson;

    public Gson create() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .setFieldNamingStrategy(new FieldNamingStrategy() {
                        @Override
                        public String translateName(Field field) {
                            JsonKey key = field.getAnnotation(JsonKey.class);
                            if (key != null) {
                                if (key.name().length() > 0) {
                                    return key.name();
                                }
                                if (key.value().length() > 0) {
                                    return key.value();
                                }
                            }
                            return field.getName();
                        }
                    })
                    .create();
        }
        return gson;
    }

    public Gson getMapper() {
        return create();
    }
}
