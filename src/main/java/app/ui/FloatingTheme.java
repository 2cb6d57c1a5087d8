/*
 * Enumerates display themes. Each theme has gradient colours, a plain colour and two text colour
 * resource ids; every other property keeps its field default. getBackground and getDisplayModeIcon
 * build a rectangle or an oval from the colours: a diagonal gradient when there are two or more,
 * or a solid fill when there is one. The background-content tag is derived from the constant's
 * name in the constructor.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

public enum FloatingTheme {

    /**
     * A single colour, so both drawables get a solid fill. In every constant, the plain colour
     * repeats the last gradient colour.
     */
    DARK(new int[]{Color.parseColor("#3A404E")}, Color.parseColor("#3A404E"), R.color.white, R.color.white_90a),

    /**
     * Gradient colours are listed in drawing order, starting at the top-right corner.
     */
    BACKUP(new int[]{
            Color.parseColor("#402873"),
            Color.parseColor("#1a0c38")}, Color.parseColor("#1a0c38"), R.color.white, R.color.white_90a),


    THEME8(new int[]{
            Color.parseColor("#38ef7d"),
            Color.parseColor("#11998e")}, Color.parseColor("#11998e"), R.color.white, R.color.white_90a),

    THEME9(new int[]{
            Color.parseColor("#069abe"),
            Color.parseColor("#06beb6")}, Color.parseColor("#06beb6"), R.color.white, R.color.white_90a),

    THEME10(new int[]{
            Color.parseColor("#5b86e5"),
            Color.parseColor("#36d1dc")}, Color.parseColor("#36d1dc"), R.color.white, R.color.white_90a),

    THEME11(new int[]{
            Color.parseColor("#2b32b2"),
            Color.parseColor("#1488cc")}, Color.parseColor("#1488cc"), R.color.white, R.color.white_90a),

    THEME12(new int[]{
            Color.parseColor("#8539fc"),
            Color.parseColor("#396afc")}, Color.parseColor("#396afc"), R.color.white, R.color.white_90a),

    THEME13(new int[]{
            Color.parseColor("#2b32b2"),
            Color.parseColor("#9d50bb")}, Color.parseColor("#9d50bb"), R.color.white, R.color.white_90a),


    THEME1(new int[]{
            Color.parseColor("#e100ff"),
            Color.parseColor("#7f00ff")}, Color.parseColor("#7f00ff"), R.color.white, R.color.white_90a),

    THEME2(new int[]{
            Color.parseColor("#f17fa2"),
            Color.parseColor("#b890fa")}, Color.parseColor("#b890fa"), R.color.white, R.color.white_90a),

    THEME3(new int[]{
            Color.parseColor("#e56392"),
            Color.parseColor("#800080")}, Color.parseColor("#800080"), R.color.white, R.color.white_90a),

    THEME4(new int[]{
            Color.parseColor("#ff512f"),
            Color.parseColor("#dd2476")}, Color.parseColor("#dd2476"), R.color.white, R.color.white_90a),

    THEME5(new int[]{
            Color.parseColor("#ff9966"),
            Color.parseColor("#ff5e62")}, Color.parseColor("#ff5e62"), R.color.white, R.color.white_90a),

    THEME6(new int[]{
            Color.parseColor("#f7b733"),
            Color.parseColor("#fc4a1a")}, Color.parseColor("#fc4a1a"), R.color.white, R.color.white_90a),

    THEME7(new int[]{
            Color.parseColor("#fccb1a"),
            Color.parseColor("#f79d33")}, Color.parseColor("#f79d33"), R.color.white, R.color.white_90a),





    ;


    public static final String TAG = "FloatingTheme";

    /**
     * The values stored in backgroundContent, which hasArtistBackground and hasCoverartBackground
     * compare against.
     */
    public static final String TAG_ARTIST_IMAGE = "artist";
    public static final String TAG_COVERART = "coverart";

    /**
     * ARGB ints parsed from hex strings, not resource ids.
     */
    private int[] colors;
    private int plainColor;
    private float iconsOpacity = 1f;
    /**
     * An ARGB int, whereas lyricsColor and translationColor hold R.color ids that must be resolved
     * through Resources.
     */
    private int titleColor = Color.WHITE;
    /**
     * No constructor argument sets this, so every constant keeps Integer.MAX_VALUE.
     */
    private int borderColor = Integer.MAX_VALUE;
    private float borderOpacity = 1f;
    private int lyricsColor = R.color.white;
    private int translationColor = R.color.white_90a;
    private String backgroundContent = null;
    private float backgroundOpacity = 1f;
    private String fontFace = null;
    private float fontScale = 1f;

    FloatingTheme(int[] colors, int plainColor, int lyricsColor, int translationColor) {
        this.colors = colors;
        this.plainColor = plainColor;
        this.lyricsColor = lyricsColor;
        this.translationColor = translationColor;
        // name() is already set when the enum constructor runs, so getThemeName() can be called
        // here.
        if (TextUtils.equals(getThemeName(), "COVERART")) {
            backgroundContent = TAG_COVERART;
        } else if (TextUtils.equals(name(), "ARTIST")) {
            backgroundContent = TAG_ARTIST_IMAGE;
        }
    }

    public float getIconsOpacity() {
        return iconsOpacity;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderOpacity() {
        return borderOpacity;
    }

    public int getLyricsColor() {
        return lyricsColor;
    }

    public int getTranslationColor() {
        return translationColor;
    }

    public String getBackgroundContent() {
        return backgroundContent;
    }

    public float getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public String getFontFace() {
        return fontFace;
    }

    public float getFontScale() {
        return fontScale;
    }

    public String getThemeName() {
        return name();
    }

    public boolean hasCoverartBackground() {
        return TAG_COVERART.equals(backgroundContent);
    }

    public boolean hasArtistBackground() {
        return TAG_ARTIST_IMAGE.equals(backgroundContent);
    }

    public GradientDrawable getDisplayModeIcon() {
        GradientDrawable displayModeIcon = null;
        // A null or empty colour array returns null, so callers must handle a missing drawable.
        if (colors != null && colors.length != 0) {
            if (colors.length > 1) {
                // Orientation TR_BL draws the first colour at the top-right and the last at the
                // bottom-left.
                displayModeIcon = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
                displayModeIcon.setShape(GradientDrawable.OVAL);
            } else {
                displayModeIcon = new GradientDrawable();
                displayModeIcon.setShape(GradientDrawable.OVAL);
                displayModeIcon.setColor((colors[0]));
            }
        }
        return displayModeIcon;
    }

    public GradientDrawable getBackground() {
        GradientDrawable background = null;
        // Same rules as getDisplayModeIcon, but the shape is a rectangle instead of an oval.
        if (colors != null && colors.length != 0) {
            if (colors.length > 1) {
                background = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
                background.setShape(GradientDrawable.RECTANGLE);
            } else {
                background = new GradientDrawable();
                background.setShape(GradientDrawable.RECTANGLE);
                background.setColor((colors[0]));
            }
        }
        return background;
    }

    public int getPlainColor() {
        return plainColor;
    }
}
