package com.landalor.android.ui.dialog.bottomsheet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.wnafee.vector.compat.ResourcesCompat;

import app.ui.R;
import app.ui.ColorUtils;
import app.ui.TypefaceHelper;
import app.ui.UiUtils;

/**
 * Bottom sheet item.
 * Defines a bottom sheet item structure with an ID, layout, text and icon
 */
public class MXMBottomSheetItem implements Parcelable
{
    public static final int DEFAULT_LAYOUT      = R.layout.mxm_bottom_sheet_item;
    public static final int DEFAULT_TEXT_LAYOUT = R.color.mxm_bottom_sheet_text;

    public static MXMBottomSheetItem CANCEL_ITEM = new MXMBottomSheetItem(R.id.menu_cancel);

    // The item ID
    private int itemId = -1;
    // The item Layout
    private int layout = DEFAULT_LAYOUT;
    // The package name
    private String packageName = "";
    // The icon resource ID
    private int iconRes = -1;
    // The help text
    private String text;
    // The icon tint
    private int tint = -1;
    // The text resource ID
    private int textRes = -1;
    // The resolved actual string
    private String resolvedText = "";
    // The text color
    private int textColor = DEFAULT_TEXT_LAYOUT;
    // The FontAsset used for the text item
    private TypefaceHelper.FontAsset fontType = TypefaceHelper.FontAsset.ROBOTO_REGULAR;
    // The vector drawable resource
    private int drawableRes = -1;
    // If item enabled
    private boolean enabled = true;

    /**
     * Instantiates a new Mxm bottom sheet item.
     * @param id the id
     */
    public MXMBottomSheetItem(int id)
    {
        this(id, -1, -1);
    }

    /**
     * Instantiates a new Mxm bottom sheet item
     * @param itemId    the item ID
     * @param text      the item text
     * @param iconRes   the icon resource
     */
    public MXMBottomSheetItem(int itemId, int text, int iconRes)
    {
        this(itemId, text, iconRes, -1);
    }

    public MXMBottomSheetItem(int itemId, String text, int iconRes)
    {
        this(itemId, text, iconRes, -1);
    }

    /**
     * Instantiates a new Mxm bottom sheet item
     *
     * @param itemId    the item ID
     * @param text      the item text
     * @param iconRes   the icon resource
     * @param tint      the icon tint
     */
    public MXMBottomSheetItem(int itemId, int text, int iconRes, int tint)
    {
        this(itemId, null, text, -1, iconRes, tint);
    }

    public MXMBottomSheetItem(int itemId, String resolvedText, int textRes, int drawableRes, int iconRes, int tint)
    {
        // Exit in case of no valid ID
        if (itemId < 0) return;
        this.itemId = itemId;
        this.layout = DEFAULT_LAYOUT;
        this.iconRes = iconRes;
        this.tint = tint;
        this.textRes = textRes;
        // Callers that pass text by resource pass null here, which replaces the empty default;
        // resolveText treats null and empty the same.
        this.resolvedText = resolvedText;
        this.drawableRes = drawableRes;
        this.enabled = true;
    }

    /**
     * An item showing an installed app: its icon is loaded from iconUri (kept as the item text,
     * which the sheet loads with Picasso) and its label is already resolved.
     */
    public MXMBottomSheetItem(int itemId, String iconUri, String resolvedText)
    {
        this(itemId, resolvedText, -1, -1, -1, -1);
        this.text = iconUri;
    }

    public MXMBottomSheetItem(int itemId, String resolvedText, int iconRes, int tint)
    {
        this(itemId, resolvedText, -1, -1, iconRes, tint);
    }

    /**
     * resolvedId is a string resource ID and becomes textRes.
     */
    public MXMBottomSheetItem(int itemId, int resolvedId, int drawableRes, int iconRes, int tint)
    {
        this(itemId, null, resolvedId, drawableRes, iconRes, tint);
    }

    public MXMBottomSheetItem(Parcel parcel)
    {
        // Field initializers run before this, but every one of them is then replaced by the
        // parcelled values.
        readFromParcel(parcel);
    }

    /**
     * Set a package to search the drawable resource
     * @param packageName
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Get the item ID
     */
    public int getItemId() { return itemId; }

    /**
     * Get the item layout
     */
    public int getLayout() {
        return layout;
    }

    /**
     * Set a custom layout for the item
     * @param layout The custom layout
     */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    /**
     * Get the item icon resource
     */
    public int getIconRes() {
        return iconRes;
    }

    /**
     * Return true if item has a text
     * @return the has text
     */
    public boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Return the item help text
     * @return The item help text
     */
    public String getText() {
        return text;
    }

    /**
     * Set the item help text
      * @param text The item help text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Loads the item icon from context
     * @param context
     */
    public Drawable getIcon(Context context) {
        // A negative iconRes means there is no icon. The check skips the resource lookup and
        // returns null.
        if (context == null || iconRes < 0) {
            return null;
        }

        try {
            return loadDrawable(context, iconRes);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Return whether the item has a tint
     * @return true if the tint is not 0
     */
    public boolean hasTint() {
        return tint != 0;
    }

    /**
     * The item tint
     */
    public int getTint() {
        return tint;
    }

    /**
     * Return the item resolved text
     * @param context
     */
    public String resolveText(Context context) {
        if (context == null) {
            return null;
        }

        // If text is already defined return it
        if (!TextUtils.isEmpty(resolvedText)) {
            return resolvedText;
        }

        try {
            // When textRes is -1, as with the one-argument constructor, the lookup throws and null
            // is returned while resolvedText stays unchanged.
            resolvedText = context.getResources().getString(textRes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return resolvedText;

    }

    /**
     * Return the item resolved text color
     * @param context
     */
    public int resolveTextColor(Context context){
        return ColorUtils.resolveColor(context, textColor);
    }

    /**
     * Set a color to text item
     * @param color The text color
     */
    public void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Get the font to use in text item
     * @return The FontAsset to use
     */
    public TypefaceHelper.FontAsset getFontType() {
        return fontType;
    }

    /**
     * Set the font to use in text item
     * @param fontType The FontAsset to use
     */
    public void setFontType(TypefaceHelper.FontAsset fontType) {
        this.fontType = fontType;
    }

    /**
     * Loads the item icon from vector from context
     * @param context
     */
    public Drawable getVectorIcon(Context context) {
        // drawableRes defaults to -1 and is set only by the five- and six-argument constructors;
        // other items return null here.
        if (context == null || drawableRes < 0) {
            return null;
        }

        try {
            return ResourcesCompat.getDrawable(context, drawableRes);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Check if this item is activated
     * @return <code>true</code> if activated
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Loads a drawable from its resource id
     *
     * @param context    The context
     * @param drawableId The drawable resource id
     */
    private Drawable loadDrawable(Context context, int drawableId)
    {
        try {
            // With no package set, a null one included, the icon comes from this app's own
            // resources.
            if (TextUtils.isEmpty(packageName)) {
                return ResourcesCompat.getDrawable(context, drawableId);
            }

            // The themed getDrawable overload exists only from Lollipop on, so older versions use
            // the overload without a theme.
            if (UiUtils.isLollipopOrLater()) {
                return getPackageResources(context).getDrawable(drawableId, context.getTheme());
            }

            return getPackageResources(context).getDrawable(drawableId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private Resources getPackageResources(Context context) throws PackageManager.NameNotFoundException
    {
        if (TextUtils.isEmpty(packageName)) {
            return context.getResources();
        }

        return context.getPackageManager().getResourcesForApplication(packageName);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Field order here is the wire format read back by readFromParcel; change both together.
        parcel.writeInt(itemId);
        parcel.writeInt(layout);
        parcel.writeString(packageName);
        parcel.writeInt(iconRes);
        parcel.writeString(text);
        parcel.writeInt(tint);
        parcel.writeInt(textRes);
        parcel.writeString(resolvedText);
        parcel.writeInt(textColor);
        parcel.writeInt(drawableRes);
        parcel.writeInt(fontType.ordinal());
        // A boolean is stored as 1 or 0; the read side treats only 1 as true.
        parcel.writeInt(enabled ? 1 : 0);
    }

    public void readFromParcel(Parcel parcel)
    {
        // Reads must follow writeToParcel field for field and type for type. Parcel fields carry
        // no names, so one mismatch shifts every later value.
        itemId = parcel.readInt();
        layout = parcel.readInt();
        packageName = parcel.readString();
        iconRes = parcel.readInt();
        text = parcel.readString();
        tint = parcel.readInt();
        textRes = parcel.readInt();
        resolvedText = parcel.readString();
        textColor = parcel.readInt();
        drawableRes = parcel.readInt();
        // The enum is stored by ordinal, so adding, removing or reordering FontAsset constants
        // makes items parcelled before that change restore with a different font, or throw when
        // the ordinal is out of range.
        fontType = TypefaceHelper.FontAsset.values()[parcel.readInt()];
        enabled = parcel.readInt() == 1;
    }

    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<MXMBottomSheetItem> CREATOR = new Parcelable.Creator<MXMBottomSheetItem>()
    {
        @Override
        public MXMBottomSheetItem createFromParcel(Parcel parcel)
        {
            return createItem(parcel);
        }

        @Override
        public MXMBottomSheetItem[] newArray(int size)
        {
            return createItemArray(size);
        }

        private MXMBottomSheetItem createItem(Parcel parcel)
        {
            return new MXMBottomSheetItem(parcel);
        }

        private MXMBottomSheetItem[] createItemArray(int size)
        {
            // Required by Parcelable.Creator; the slots are left null.
            return new MXMBottomSheetItem[size];
        }
    };
}
