package app.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON key of a field, for the app's reflective mappers (JsonMapper, AdConfigParser). name and
 * value are the same thing; when both are empty the field's own name is the key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonKey {
    String name() default "";

    String value() default "";
}
