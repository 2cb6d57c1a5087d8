package app.ui;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

/**
 * A card raised above the content (CardView with a default elevation of 4dp unless the layout
 * gives cardElevation), used as the resizable background of the review screens.
 */
public class ElevatedCardView extends CardView {

    private static final float DEFAULT_ELEVATION_DP = 4f;

    public ElevatedCardView(Context context) {
        super(context);
        init(null);
    }

    public ElevatedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ElevatedCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        boolean elevationGiven = attrs != null
                && attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "cardElevation") != null;
        if (!elevationGiven) {
            setCardElevation(ViewUtils.dpToPx(DEFAULT_ELEVATION_DP, getContext()));
        }
        setPreventCornerOverlap(false);
    }
}
