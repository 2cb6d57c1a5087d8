/*
 * Runtime-retained annotation for methods that names a lifecycle event as the method's category,
 * so it can be read by reflection while the app runs.
 */
package app.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackedMethod {
    android.arch.lifecycle.Lifecycle.Event category();
}
