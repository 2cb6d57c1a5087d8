/* Stand-in for the Facebook SDK (share): LikeView, the Like button of a page. There is no Facebook service here: it shows an empty frame, and liking does nothing. */
package com.facebook.share.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class LikeView extends FrameLayout {
    public enum ObjectType {
        UNKNOWN, OPEN_GRAPH, PAGE
    }

    public enum Style {
        STANDARD, BUTTON, BOX_COUNT
    }

    public enum AuxiliaryViewPosition {
        BOTTOM, INLINE, TOP
    }

    public LikeView(Context context) {
        super(context);
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
    }

    public void setLikeViewStyle(Style style) {
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition position) {
    }
}
