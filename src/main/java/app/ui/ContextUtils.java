package app.ui;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import com.google.android.gms.ads.AdLoader;

/**
 * Utility class that provides methods that operate on {@link android.content.Context}
 *
 * TODO: Try to find an elegant way to avoid using reflection accesses
 */
public class ContextUtils {


    /**
     * Creates a bare Activity whose base context is set, through reflection, to the given context.
     */
    public static Activity createActivityWrapper(final Context context) {
        // The Activity is not started by the framework. mBase is the base-context field of
        // ContextWrapper, two superclasses up. If reflection fails, the stack trace is printed and
        // the activity is returned without a base context.
        final Activity activity = new Activity();
        try {
            Field field = Activity.class.getSuperclass().getSuperclass().getDeclaredField("mBase");
            field.setAccessible(true);
            field.set(activity, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity;
    }

    /**
     * Utility method to get the AdNetwork.toString() name of an adapter related to an
     * AdNetwork.
     */
    public static String getNetworkName(final AdLoader e) {
        String name = e.getName();
        // A null name falls back to ADMOB's string. Otherwise the last dot part is kept with
        // "Adapter" removed, for example "a.b.FooAdapter" gives "Foo".
        if (name == null) name = AdNetwork.ADMOB.toString();
        else name = AdLogger.simpleName(name).replace("Adapter", "");
        return name;
    }

    public static void warnIfLeakProne(Class<?> clazz) {
        // Only non-static anonymous, member or local classes hold an outer instance, so only these
        // are warned about.
        if ((clazz.isAnonymousClass()
                || clazz.isMemberClass()
                || clazz.isLocalClass()) && (clazz.getModifiers() & Modifier.STATIC) == 0) {
            AdLogger.logWarning("The following class should be static or leaks might occur: " + clazz.getName());
        }
    }
}
