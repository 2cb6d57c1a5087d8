/*
 * A RoundedCornerView subclass that passes its three constructors straight to the parent and
 * overrides getDefaultRadius to return 4f.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;

public class RatioView extends RoundedCornerView {
    public RatioView(Context context) {
        super(context);
    }

    public RatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public float getDefaultRadius() {
        return 4f;
    }
}
