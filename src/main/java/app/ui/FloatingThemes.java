/*
 * Provides the default theme and lookups over FloatingTheme constants.
 */
package app.ui;

import java.util.ArrayList;
import java.util.EnumSet;

public class FloatingThemes {

    public static final FloatingTheme defaultTheme = FloatingTheme.THEME10;

    public static ArrayList<FloatingTheme> getAllThemes() {
        // A new list on each call, ordered by declaration because EnumSet iterates by ordinal.
        return new ArrayList<>(EnumSet.allOf(FloatingTheme.class));
    }


    public static FloatingTheme getThemeByName(String name) {
        // The name must match exactly, case included. An unknown name throws
        // IllegalArgumentException, and null throws NullPointerException.
        return FloatingTheme.valueOf(name);
    }
}
