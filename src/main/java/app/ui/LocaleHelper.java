/*
 * Lazily created singleton that formats the default locale as language and country joined by an
 * underscore.
 */
package app.ui;

import java.util.Locale;

public final class LocaleHelper {
    private static LocaleHelper instance;

    private LocaleHelper() {}

    public static synchronized LocaleHelper getInstance() {
        if (instance == null) {
            instance = new LocaleHelper();
        }
        return instance;
    }

    /**
     * English in the United States gives "en_US"; a locale with no country gives a trailing
     * underscore, as in "en_".
     */
    public static String getLocaleString() {
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }
}
