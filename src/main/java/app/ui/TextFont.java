/*
 * Lists the bundled fonts a text can be drawn in. Each has an asset path, an upper-case switch,
 * line and letter spacing multipliers, an optional set of allowed Unicode blocks and a selectable
 * flag. getTypeface loads and caches the Typeface per constant, setProcessedText applies font,
 * casing and spacing to a TextView, and isSupported drives getSupportedFonts and random. As
 * declared, every constant is selectable and has no block list, so every font is reported as
 * supporting any text.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public enum TextFont {

    ROBOTO_LIGHT("Roboto-Light.ttf", false, 1.f, 0.f, null, true),
    ROBOTO_MEDIUM("Roboto-Medium.ttf", false, 1.f, 0.f, null, true),
    PROXIMA_XBOLD("ProximaNova-Extrabold.ttf", false, 1.f, 0.f, null, true),
    PROXIMA_XBOLD_UPPERCASE("ProximaNova-Extrabold.ttf", true, 1.1f, 0.5f, null, true),
    WANDERLUST("Wanderlust-Letters.ttf", false, 1.f, 0.f, null, true),
    PLAYFAIR("Playfair Display 700italic.ttf", false, 1.f, 0.f, null, true),
    LEAGUEGOTHIC("LeagueGothic-Regular.otf", true, 1.f, 0.5f, null, true),
    KNEWAVE("knewave.ttf", false, 1.f, 0.f, null, true),
    ABRILFATFACE("AbrilFatface-Regular.otf", false, 1.f, 0.f, null, true),
    AMATICSC700("Amatic SC 700.ttf", false, 1.f, 0.f, null, true);

    private String assetsPath;
    private float lineSpacingMultiplier;
    private float letterSpaceingMultiplier;
    /**
     * Cached on the enum constant, so one loaded Typeface is shared across the process; it is
     * filled by the first successful getTypeface call.
     */
    private Typeface typeface;
    private boolean upperCase;
    private Character.UnicodeBlock[] supportedUnicodes;
    private boolean selectable;

    TextFont(String assetsPath, boolean upperCase,
             float lineSpacingMultiplier, float letterSpaceingMultiplier,
             Character.UnicodeBlock[] supportedUnicodes, boolean selectable){
        this.assetsPath = assetsPath;
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        this.letterSpaceingMultiplier = letterSpaceingMultiplier;
        this.upperCase = upperCase;
        this.supportedUnicodes = supportedUnicodes;
        this.selectable = selectable;
    }

    public String getPath(){
        return assetsPath;
    }

    public Typeface getTypeface(Context context){
        try {
            if (typeface == null) {
                // A failed load returns null without caching anything, so the next call tries the
                // asset again.
                typeface = Typeface.createFromAsset(context.getAssets(), assetsPath);
            }
            return typeface;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public boolean isSupported(char c){
        if(!selectable){
            return false;
        }

        //check whether we have a supported unicode here
        if(supportedUnicodes == null || !Character.isAlphabetic(c)){
            return true;
        }

        for(Character.UnicodeBlock unicodeBlock : supportedUnicodes){
            if (Character.UnicodeBlock.of(c) == unicodeBlock){
                return true;
            }
        }

        return false;
    }

    public boolean isSupported(String text){
        if(!selectable){
            return false;
        }

        // Null or empty text is supported by any selectable font.
        if (TextUtils.isEmpty(text)){
            return true;
        }

        for(int i = 0; i < text.length(); i++){
            char c = text.charAt(i);
            if (!isSupported(c)){
                return false;
            }
        }

        return true;
    }


    public void setProcessedText(Context context, TextView textView, String text){

        if (context == null){
            return;
        }

        textView.setTypeface(getTypeface(context));

        CharSequence finalText = text;

        if (upperCase) {
            finalText = text.toUpperCase(Locale.getDefault());
        }

        // Both multipliers are 0 or more for every constant, so letter spacing and line spacing
        // are always applied. setLineSpacing(0, m) adds no extra space and scales the line height
        // by m.
        if (letterSpaceingMultiplier >= 0){
            finalText = ViewUtils.applyLetterSpacing(finalText, letterSpaceingMultiplier);
        }

        if (lineSpacingMultiplier >= 0){
            textView.setLineSpacing(0, lineSpacingMultiplier);
        }

        textView.setText(finalText);
    }

    public static ArrayList<TextFont> getSupportedFonts(String text){
        ArrayList<TextFont> textFonts = new ArrayList<>();

        for (TextFont textFont : TextFont.values()){
            if (textFont.isSupported(text)){
                textFonts.add(textFont);
            }
        }

        return textFonts;
    }

    public static TextFont random(String text) {
        ArrayList<TextFont> textFonts = getSupportedFonts(text);
        // Math.random() lies in [0, 1), so with 10 fonts a draw of 0.97 gives 9.7, which the int
        // cast truncates to 9.
        return textFonts.get((int) (Math.random() * textFonts.size())); //create random between 0 and total - 1
    }
}
