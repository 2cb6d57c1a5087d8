/*
 * Holds the selected lyrics theme and text size, stores both as enum names in private
 * SharedPreferences, and tells registered listeners when either one changes. init must run before
 * getInstance returns a manager; the constructor loads the stored values and falls back to
 * COVERART and NORMAL when nothing is saved. Each setter updates the field, notifies listeners
 * with the old and new values, and then saves. LyricsTheme bundles gradient colors, a main color
 * and text color resource ids, and turns them into oval or rectangle drawables.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;

public class LyricsThemeManager {

    private static final String SHARED_PREF                  = "LyricsThemeManagerSHARED_PREF";
    /**
     * The preference keys are the file name plus a suffix, for example
     * "LyricsThemeManagerSHARED_PREF.PARAM_CURRENT_THEME", so changing SHARED_PREF also changes
     * where existing values are looked up.
     */
    private static final String PARAM_CURRENT_THEME          = SHARED_PREF + ".PARAM_CURRENT_THEME";
    private static final String PARAM_CURRENT_SIZE           = SHARED_PREF + ".PARAM_CURRENT_SIZE";

    private static final LyricsTheme defaultTheme = LyricsTheme.COVERART;
    private static final TextSize defaultTextSize = TextSize.NORMAL;

    private SharedPreferences prefs;
    private static LyricsThemeManager instance;
    private ArrayList<ThemeChangeListener> listeners = new ArrayList<>();
    private LyricsTheme currentTheme;
    private TextSize currentTextSize;

    /**
     * Only the first call creates the manager; later calls, even with another context, keep the
     * existing one.
     */
    public static void init(Context context) {
        if (instance != null) {
            return;
        }
        instance = new LyricsThemeManager(context);
    }

    /**
     * Returns null until init has run.
     */
    public static LyricsThemeManager getInstance() {
        return instance;
    }

    private LyricsThemeManager(Context context) {
        prefs = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        loadTheme();
        loadTextSize();
    }

    /**
     * A null or unchanged theme is ignored, so listeners are never called for a no-op. Listeners
     * run before the save and already see the new value from getTheme.
     */
    public void setTheme(LyricsTheme theme) {
        if (theme == null || currentTheme == theme) {
            return;
        }
        LyricsTheme oldTheme = currentTheme;
        currentTheme = theme;
        notifyThemeChanged(oldTheme, currentTheme);
        saveTheme();
    }

    public LyricsTheme getTheme() {
        return currentTheme;
    }

    private void loadTheme() {
        if (prefs == null) {
            return;
        }
        String currentTheme = prefs.getString(PARAM_CURRENT_THEME, defaultTheme.name());
        // Stored values are enum constant names read back with valueOf, which throws
        // IllegalArgumentException for an unknown name. Constants therefore have to keep their
        // names once users have saved them.
        this.currentTheme = LyricsTheme.valueOf(currentTheme);
    }

    private void saveTheme() {
        if (prefs == null || currentTheme == null) {
            return;
        }
        // apply writes in the background, so the new value is already in memory for this process
        // even before it reaches disk.
        prefs.edit()
                .putString(PARAM_CURRENT_THEME, currentTheme.name())
                .apply();
    }

    /**
     * Same rules as setTheme: null or unchanged sizes are ignored, and listeners see the new size
     * before it is saved.
     */
    public void setTextSize(TextSize textSize) {
        if (textSize == null || currentTextSize == textSize) {
            return;
        }
        TextSize oldTextSize = currentTextSize;
        currentTextSize = textSize;
        notifyTextSizeChanged(oldTextSize, currentTextSize);
        saveTextSize();
    }

    public TextSize getTextSize() {
        return currentTextSize;
    }

    private void loadTextSize() {
        if (prefs == null) {
            return;
        }
        // Loaded the same way as the theme: a missing value becomes NORMAL, and a stored name must
        // still exist in TextSize.
        currentTextSize = TextSize.valueOf(prefs.getString(PARAM_CURRENT_SIZE, defaultTextSize.name()));
    }

    private void saveTextSize() {
        if (prefs == null || currentTextSize == null) {
            return;
        }
        prefs.edit()
                .putString(PARAM_CURRENT_SIZE, currentTextSize.name())
                .apply();
    }

    /**
     * Listeners are called in the order they were added, on the thread that called the setter.
     */
    private void notifyTextSizeChanged(TextSize oldTextSize, TextSize newTextSize) {
        if (newTextSize == null || listeners.isEmpty()) {
            return;
        }
        for (ThemeChangeListener listener : listeners) {
            listener.onTextSizeChanged(oldTextSize, newTextSize);
        }
    }

    private void notifyThemeChanged(LyricsTheme oldTheme, LyricsTheme newTheme) {
        if (newTheme == null || listeners.isEmpty()) {
            return;
        }
        for (ThemeChangeListener listener : listeners) {
            listener.onThemeChanged(oldTheme, newTheme);
        }
    }

    /**
     * The same listener can be added twice and is then called twice; removeListener drops only one
     * occurrence per call, since ArrayList.remove removes the first match.
     */
    public void addListener(ThemeChangeListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(ThemeChangeListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Multiplier for lyrics text size: SMALL 0.8, NORMAL 1 and BIG 1.2. Storage uses the constant
     * name, so reordering constants does not affect saved values.
     */
    public enum TextSize {
        SMALL(0.8f),
        NORMAL(1f),
        BIG(1.2f);
        float factor;
        TextSize(float factor) {
            this.factor = factor;
        }
        public float getFactor() {
            return factor;
        }
    }


    /**
     * Each constant supplies gradient colors, a main color that also fills the play button, and
     * two color resource ids for the lyrics and translation text. COVERART and ARTIST pass null
     * colors, so their generated icon and cover drawables are null.
     */
    public enum LyricsTheme {
        COVERART(
                null,
                Color.parseColor("#312B3E"),
                R.color.white,
                R.color.mxm_translation
        ),

        ARTIST(
                null,
                Color.parseColor("#312B3E"),
                R.color.white,
                R.color.mxm_translation
        ),

        BACKUP(
                new int[] {
                        Color.parseColor("#312B3E"),
                        Color.parseColor("#222028"),
                },
                Color.parseColor("#312B3E"),
                R.color.white,
                R.color.white_90a
        ),


        THEME8(
                new int[] {
                        Color.parseColor("#38ef7d"),
                        Color.parseColor("#11998e"),
                },
                Color.parseColor("#11998e"),
                R.color.white,
                R.color.white_90a
        ),

        THEME9(
                new int[] {
                        Color.parseColor("#069abe"),
                        Color.parseColor("#06beb6"),
                },
                Color.parseColor("#06beb6"),
                R.color.white,
                R.color.white_90a
        ),

        THEME10(
                new int[] {
                        Color.parseColor("#5b86e5"),
                        Color.parseColor("#36d1dc"),
                },
                Color.parseColor("#36d1dc"),
                R.color.white,
                R.color.white_90a
        ),

        THEME11(
                new int[] {
                        Color.parseColor("#2b32b2"),
                        Color.parseColor("#1488cc"),
                },
                Color.parseColor("#1488cc"),
                R.color.white,
                R.color.white_90a
        ),

        THEME12(
                new int[] {
                        Color.parseColor("#8539fc"),
                        Color.parseColor("#396afc"),
                },
                Color.parseColor("#396afc"),
                R.color.white,
                R.color.white_90a
        ),

        THEME13(
                new int[] {
                        Color.parseColor("#2b32b2"),
                        Color.parseColor("#9d50bb"),
                },
                Color.parseColor("#9d50bb"),
                R.color.white,
                R.color.white_90a
        ),

        THEME1(
                new int[] {
                        Color.parseColor("#e100ff"),
                        Color.parseColor("#7f00ff"),
                },
                Color.parseColor("#7f00ff"),
                R.color.white,
                R.color.white_90a
        ),

        THEME2(
                new int[] {
                        Color.parseColor("#f17fa2"),
                        Color.parseColor("#b890fa"),
                },
                Color.parseColor("#b890fa"),
                R.color.white,
                R.color.white_90a
        ),

        THEME3(
                new int[] {
                        Color.parseColor("#e56392"),
                        Color.parseColor("#800080")
                },
                Color.parseColor("#800080"),
                R.color.white,
                R.color.white_90a
        ),

        THEME4(
                new int[] {
                        Color.parseColor("#ff512f"),
                        Color.parseColor("#dd2476"),
                },
                Color.parseColor("#dd2476"),
                R.color.white,
                R.color.white_90a
        ),

        THEME5(
                new int[] {
                        Color.parseColor("#ff9966"),
                        Color.parseColor("#ff5e62"),
                },
                Color.parseColor("#ff5e62"),
                R.color.white,
                R.color.white_90a
        ),

        THEME6(
                new int[] {
                        Color.parseColor("#f7b733"),
                        Color.parseColor("#fc4a1a"),
                },
                Color.parseColor("#fc4a1a"),
                R.color.white,
                R.color.white_90a
        ),

        THEME7(
                new int[] {
                        Color.parseColor("#fccb1a"),
                        Color.parseColor("#f79d33"),
                },
                Color.parseColor("#f79d33"),
                R.color.white,
                R.color.white_90a
        );

        /**
         * Gradient stops, drawn from top-right to bottom-left; null or empty means no generated
         * drawable.
         */
        private int[] colors;
        private int playButtonColor;

        /**
         * Color resource ids, not color values, so callers must resolve them against resources
         * before use; playButtonColor, by contrast, is already a color value.
         */
        private int lyricsTextColor;
        private int lyricsTranslationTextColor;


        LyricsTheme(int[] colors, int playButtonColor, int lyricsTextColor, int lyricsTranslationTextColor) {
            this.colors = colors;
            this.playButtonColor = playButtonColor;
            this.lyricsTextColor = lyricsTextColor;
            this.lyricsTranslationTextColor = lyricsTranslationTextColor;
        }

        public int getLyricsTextColor() {
            return lyricsTextColor;
        }

        public int getLyricsTranslationTextColor() {
            return lyricsTranslationTextColor;
        }

        /**
         * Two or more colors give an oval gradient and a single color gives a solid oval; none
         * gives null. Each call builds a new drawable, so changing one does not affect another.
         */
        public Drawable getDisplayModeIcon() {
            if (colors == null || colors.length == 0) {
                return null;
            } else if (colors.length > 1) {
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
                gd.setShape(GradientDrawable.OVAL);
                return gd;
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setColor(colors[0]);
                return gd;
            }
        }

        /**
         * Always returns a solid oval in the main color, even for themes without gradient colors.
         */
        public Drawable getPlayPauseIconBg() {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(playButtonColor);
            return gd;
        }

        /**
         * Same color rules as getDisplayModeIcon, but drawn as a rectangle.
         */
        public Drawable getCoverImage() {
            if (colors == null || colors.length == 0) {
                return null;
            } else if (colors.length > 1) {
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
                gd.setShape(GradientDrawable.RECTANGLE);
                return gd;
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(colors[0]);
                return gd;
            }
        }

        public int getMainColor() {
            return playButtonColor;
        }
    }

    /**
     * An abstract class with empty defaults, so a listener overrides only the callback it needs.
     */
    public abstract static class ThemeChangeListener {
        public void onThemeChanged(LyricsTheme oldTheme, LyricsTheme newTheme) {}
        public void onTextSizeChanged(TextSize oldSize, TextSize newSize) {}
    }
}
