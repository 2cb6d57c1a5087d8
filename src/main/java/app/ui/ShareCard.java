/*
 * Describes a share image as data: quote, title and subtitle text elements, a background and a
 * watermark image, and an overlay opacity. All of it is serialized to and from JSON by JsonMapper
 * under the JsonKey names. create fills in a fixed layout on a 640 by 640 canvas, and trimText
 * caps the quote length. Images are addressed either by Uri or by a drawable resource name
 * resolved against a Context.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;

/**
 * Class which represents a share card image.
 *
 */
public class ShareCard {

    /**
     * Bounds used by setOpacity, while MAX_TEXT_LENGTH caps quotes in trimText.
     */
    public static float MAX_OPACITY = .5f;
    public static float MIN_OPACITY = .1f;
    public static float PADDING_LIMIT = 20;
    public static int MAX_TEXT_LENGTH = 150;

    /**
     * Position, padding, size, colour, font and gravity of one block of text; create places x and
     * y in the same space as the 640 by 640 background.
     */
    public static class TextElement {

        @JsonKey(name = "x")
        private float x;

        @JsonKey(name = "y")
        private float y;

        @JsonKey(name = "paddingLeft")
        private float paddingLeft;
        @JsonKey(name = "paddingTop")
        private float paddingTop;
        @JsonKey(name = "paddingRight")
        private float paddingRight;
        @JsonKey(name = "paddingBottom")
        private float paddingBottom;

        @JsonKey(name = "textSize")
        private float textSize;

        @JsonKey(name = "text")
        private String text;

        @JsonKey(name = "textColor")
        private int textColor;

        @JsonKey(name = "textFont")
        private TextFont textFont;

        @JsonKey(name = "textGravity")
        private int textGravity;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public float getPaddingLeft() {
            return paddingLeft;
        }

        public float getPaddingTop() {
            return paddingTop;
        }

        public float getPaddingRight() {
            return paddingRight;
        }

        public float getPaddingBottom() {
            return paddingBottom;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getTextColor() {
            return textColor;
        }

        public TextFont getTextFont() {
            return textFont;
        }

        public void setTextFont(TextFont textFont) {
            this.textFont = textFont;
        }

        public float getTextSizeValue() {
            return textSize;
        }

        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public int getTextGravity() {
            return textGravity;
        }

        public boolean isCenterGravity(){
            return getTextGravity() == Gravity.LEFT;
        }

        public boolean isStartGravity(){
            return getTextGravity() == Gravity.CENTER_HORIZONTAL;
        }

        public boolean isEndGravity(){
            return getTextGravity() == Gravity.RIGHT;
        }

        public void setTextGravity(int textGravity) {
            this.textGravity = textGravity;
        }
    }

    /**
     * One image placement; the picture comes from uri or from resourceName, and create sets pivotX
     * and pivotY as fractions of 0.5.
     */
    public static class ImageElement {

        @JsonKey(name = "x")
        private float x;

        @JsonKey(name = "y")
        private float y;

        @JsonKey(name = "width")
        private float width;
        @JsonKey(name = "height")
        private float height;

        @JsonKey(name = "resourceName")
        private String resourceName;

        @JsonKey(name = "uri")
        private String uri;

        @JsonKey(name = "pivotX")
        private float pivotX;
        @JsonKey(name = "pivotY")
        private float pivotY;

        @JsonKey(name = "rotation")
        private int rotation;

        @JsonKey(name = "scaleType")
        private ImageView.ScaleType scaleType;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float getPivotX() {
            return pivotX;
        }

        public float getPivotY() {
            return pivotY;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        public int getRotation() {
            return rotation;
        }

        public ImageView.ScaleType getScaleType() {
            return scaleType;
        }

        /**
         * Stored as a string and parsed on each call, so a null string gives null; setUri expects
         * a non-null Uri.
         */
        public Uri getUri() {
            return uri == null ? null : Uri.parse(uri);
        }

        public void setUri(Uri uri) {
            this.uri = uri.toString();
        }

        /**
         * Looks the stored name up among the drawables of the app's package.
         * Resources.getIdentifier returns 0 when no such drawable exists, and -1 comes back only
         * if the lookup throws.
         */
        public int getDrawableId(Context context){
            try {
                return context.getResources().
                        getIdentifier(resourceName, "drawable",
                                context.getApplicationContext().getPackageName());


            } catch (Exception e){
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Stores the full package:type/entry name, which getDrawableId can resolve again. An
         * unknown id, such as the -1 from createDefault, makes getResourceName throw; that is
         * caught and leaves resourceName unchanged.
         */
        public void setResourceFromId(Context context, int drawableId) {
            try {
                resourceName = context.getResources().getResourceName(drawableId);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a card through JsonMapper using the JsonKey names, the reverse of toJson.
     */
    public static ShareCard fromJson(String jsonString){
        final JsonMapper jsonMapper = new JsonMapper();
        return jsonMapper.create().fromJson(jsonString, ShareCard.class);
    }

    /**
     * Gives a card with empty texts and no background Uri; its watermark id of -1 fails to
     * resolve, so the watermark has no resource name.
     */
    public static ShareCard createDefault(Context context){
        return create(context, null, null, null, TextFont.ROBOTO_MEDIUM, null, -1);
    }

    /**
     * Create a new {@link ShareCard} instance.
     * @param quote quote line
     * @param title first title line
     * @param subtitle second title line
     * @param quoteFont font to render quote
     * @param background background image uri
     * @param watermarkResId drawable resource id of the watermark
     * @return the new share card instance
     */
    public static ShareCard create(Context context, String quote, String title, String subtitle,
                                   TextFont quoteFont, String background,
                                   int watermarkResId){

        // Without a Context no card is built and null is returned.
        if (context == null){
            return null;
        }

        ShareCard shareCard;
        shareCard = new ShareCard();

        shareCard.quote = new TextElement();
        // The quote is cut to MAX_TEXT_LENGTH and then trimmed, and null or empty input becomes an
        // empty string, as do an empty title and subtitle below.
        String quoteTrim = ShareCard.trimText(quote);
        shareCard.quote.text = TextUtils.isEmpty(quoteTrim) ? "" : quoteTrim.trim();
        shareCard.quote.textSize = 72;
        shareCard.quote.textFont = quoteFont;
        shareCard.quote.textColor = Color.WHITE;
        shareCard.quote.textGravity = Gravity.LEFT;
        shareCard.quote.x = 0;
        shareCard.quote.y = 0;
        shareCard.quote.paddingLeft = 40;
        shareCard.quote.paddingTop = 40;
        shareCard.quote.paddingRight = 40;
        shareCard.quote.paddingBottom = 20;

        shareCard.title = new TextElement();
        shareCard.title.text = TextUtils.isEmpty(title) ? "" : title;
        shareCard.title.textColor = Color.WHITE;
        shareCard.title.textFont = TextFont.ROBOTO_MEDIUM;
        shareCard.title.textSize = 28;
        shareCard.title.textGravity = Gravity.LEFT;
        shareCard.title.x = 0;
        // Title and subtitle sit near the bottom of the 640-high canvas, at y 480 and 515, below
        // the quote that starts at the top left.
        shareCard.title.y = 480;
        shareCard.title.paddingLeft = 40;
        shareCard.title.paddingTop = 0;
        shareCard.title.paddingRight = 40;
        shareCard.title.paddingBottom = 0;

        shareCard.subtitle = new TextElement();
        shareCard.subtitle.text = TextUtils.isEmpty(subtitle) ? "" : subtitle;
        shareCard.subtitle.textColor = Color.WHITE;
        shareCard.subtitle.textFont = TextFont.ROBOTO_MEDIUM;
        shareCard.subtitle.textSize = 22;
        shareCard.subtitle.textGravity = Gravity.LEFT;
        shareCard.subtitle.x = 0;
        shareCard.subtitle.y = 515;
        shareCard.subtitle.paddingLeft = 40;
        shareCard.subtitle.paddingTop = 0;
        shareCard.subtitle.paddingRight = 45;
        shareCard.subtitle.paddingBottom = 0;

        shareCard.background = new ImageElement();
        shareCard.background.x = 0;
        shareCard.background.y = 0;
        shareCard.background.width = 640;
        shareCard.background.height = 640;
        shareCard.background.pivotX = 0.5f;
        shareCard.background.pivotY = 0.5f;
        shareCard.background.rotation = 0;
        shareCard.background.scaleType = ImageView.ScaleType.CENTER_CROP;
        shareCard.background.uri = background;

        // Assigned directly, so it bypasses setOpacity's clamp; 0.3 already lies between
        // MIN_OPACITY and MAX_OPACITY.
        shareCard.opacity = 0.3f;

        shareCard.watermark = new ImageElement();
        // x 234 centres the 172-wide watermark, since (640 - 172) / 2 = 234, and y 581 plus height
        // 28 ends at 609, 31 above the bottom edge.
        shareCard.watermark.x = 234;
        shareCard.watermark.y = 581;
        shareCard.watermark.width = 172;
        shareCard.watermark.height = 28;
        shareCard.watermark.pivotX = 0.5f;
        shareCard.watermark.pivotY = 0.5f;
        shareCard.watermark.rotation = 0;
        shareCard.watermark.scaleType = ImageView.ScaleType.FIT_CENTER;
        shareCard.watermark.setResourceFromId(context, watermarkResId);

        return shareCard;
    }

    /**
     * Returns null or empty input unchanged, and longer text keeps only its first MAX_TEXT_LENGTH
     * characters, so a 200-character string becomes its first 150. Callers that need surrounding
     * whitespace removed trim the result, as create does.
     */
    public static String trimText(String text){
        if(TextUtils.isEmpty(text)) return text;

        text.trim();
        if (text != null && text.length() > MAX_TEXT_LENGTH){
            text = text.substring(0, MAX_TEXT_LENGTH);
        }

        return text;
    }

    @JsonKey(name = "quote")
    private TextElement quote;

    @JsonKey(name = "title")
    private TextElement title;

    @JsonKey(name = "subtitle")
    private TextElement subtitle;

    @JsonKey(name = "background")
    private ImageElement background;

    @JsonKey(name = "watermark")
    private ImageElement watermark;

    @JsonKey(name = "opacity")
    private float opacity;

    /**
     * Instances come only from create, createDefault and fromJson.
     */
    private ShareCard() {}

    public String toJson(){
        final JsonMapper jsonMapper = new JsonMapper();
        return jsonMapper.create().toJson(this);
    }

    /**
     * True only when the quote, title and subtitle texts are all null or empty; images and opacity
     * are not considered.
     */
    public boolean isEmpty(){
        return TextUtils.isEmpty(quote.text) && TextUtils.isEmpty(title.text) && TextUtils.isEmpty(subtitle.text);
    }

    public TextElement getQuote() {
        return quote;
    }

    public TextElement getTitle() {
        return title;
    }

    public TextElement getSubtitle() {
        return subtitle;
    }

    public ImageElement getBackground() {
        return background;
    }

    public ImageElement getWatermark() {
        return watermark;
    }


    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        // Clamps into the range MIN_OPACITY to MAX_OPACITY, so 0.8 becomes 0.5, 0.05 becomes 0.1
        // and 0.3 stays 0.3.
        this.opacity = Math.max(Math.min(opacity, MAX_OPACITY), MIN_OPACITY);
    }

}
