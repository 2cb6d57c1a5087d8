package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * This class handle the dark mode settings. By default the dark mode is disabled.
 */
public class DarkModeManager {

    /***
     * This listener's interface handle the callback when the dark mode state is changed.
     */
    public interface DarkModeListener {
        void onDarkModeChanged(boolean enabled);
    }

    /**
     * The current status for this dark mode manger, the default value is {@code false}.
     */
    private static boolean        darkModeEnabled = false;
    /**
     * Listeners are kept in registration order, each at most once, and held until removeListener
     * is called.
     */
    private static ArrayList<DarkModeListener> listeners = new ArrayList<>();

    /**
     * First initialization of the dark mode manager.
     *
     * @param context the current application context.
     */
    public static void init(Context context) {
        // A null context leaves the default, false.
        if (context == null) {
            return;
        }

        loadDarkMode(context);
    }

    /**
     * This method return the shared preference where the state of this manager is stored.
     *
     * @param context the current context application.
     * @return an instance of the shared preference.
     *
     * @see SharedPreferences
     */
    private static SharedPreferences getPreferences(Context context) {
        if (context == null) {
            return null;
        }

        // The application context is used, so every Context of the app reads the same file.
        return context.getApplicationContext().getSharedPreferences("DarkModeManager.SHARED_PREF", Context.MODE_PRIVATE);
    }

    /**
     * This method load the saved dark mode status setting in the shared preferences
     *
     * @param context the current application context.
     */
    private static void loadDarkMode(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = getPreferences(context);
        if (pref == null) {
            return;
        }

        // This key must match the one written in saveDarkMode.
        darkModeEnabled = pref.getBoolean("DarkModeManager.SHARED_PREF.DARK_MODE_ENABLED", false);
    }

    /**
     * Save the current status of the dark mode in the shared preferences
     *
     * @param context the current application context.
     */
    private static void saveDarkMode(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = getPreferences(context);
        if (pref == null) {
            return;
        }

        pref.edit().putBoolean("DarkModeManager.SHARED_PREF.DARK_MODE_ENABLED", darkModeEnabled).apply();
    }

    /**
     * This method set the dark mode status and save it in the shared preferences. When this method
     * is executed the {@link #notifyListeners()} is executed
     *
     * @param context the current application context.
     * @param enabled true to enable the dark mode, false to disable the dark mode.
     */
    public static void setDarkModeEnabled(Context context, boolean enabled) {
        // An unchanged value returns early with no write and no callback, so listeners hear only
        // real changes.
        if (context == null || enabled == darkModeEnabled) {
            return;
        }

        if (getPreferences(context) == null) {
            return;
        }

        // The field is set before saving and notifying, so listeners reading isDarkModeEnabled see
        // the new value.
        darkModeEnabled = enabled;
        saveDarkMode(context);

        notifyListeners();
    }

    /**
     * This method simply retrieve the dark mode state.
     *
     * @return the current dark mode status.
     */
    public static boolean isDarkModeEnabled() {
        return darkModeEnabled;
    }

    /**
     * This method is used to notify all the listeners registered to the current dark mode
     * manager that the dark mode status is changed.
     */
    private static void notifyListeners() {
        // Callbacks must not add or remove listeners, since changing an ArrayList during this loop
        // throws ConcurrentModificationException.
        for (DarkModeListener l : listeners) {
            l.onDarkModeChanged(isDarkModeEnabled());
        }
    }

    /**
     * This method add a listener for the callback when the dark mode status is changed.
     *
     * @param l the listener to add.
     * @param callOnAdd indicate if call to the listener when it is added
     */
    public static void addListener(DarkModeListener l, boolean callOnAdd) {
        // A listener that is already registered is ignored, and callOnAdd is not honoured for it.
        if (l == null || listeners.contains(l)) {
            return;
        }

        listeners.add(l);
        if (callOnAdd) {
            l.onDarkModeChanged(isDarkModeEnabled());
        }
    }

    /**
     * This method remove a listener previously registered to this class for the callback of the dark
     * mode state.
     *
     * @param l the listener to remove.
     */
    public static void removeListener(DarkModeListener l) {
        if (l == null) {
            return;
        }

        listeners.remove(l);
    }

}
