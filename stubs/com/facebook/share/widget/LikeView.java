/* Stand-in for the Facebook SDK (share): LikeView, the Like button of a page. There is no Facebook service here: it shows an empty frame, and liking does nothing. */
package com.facebook.share.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class LikeView extends FrameLayout {
    /** ObjectType (the name the code uses). */
    public enum u2ca {
        UNKNOWN, OPEN_GRAPH, PAGE
    }

    /** Style. */
    public enum u2ce {
        STANDARD, BUTTON, BOX_COUNT
    }

    /** AuxiliaryViewPosition. */
    public enum u2cb {
        BOTTOM, INLINE, TOP
    }

    private String objectId;
    private u2ca objectType;
    private u2ce style = u2ce.STANDARD;
    private u2cb auxiliaryViewPosition = u2cb.BOTTOM;

    public LikeView(Context context) {
        super(context);
    }

    public void setObjectIdAndType(String objectId, u2ca objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public void setLikeViewStyle(u2ce style) {
        this.style = style;
    }

    public void setAuxiliaryViewPosition(u2cb position) {
        this.auxiliaryViewPosition = position;
    }
}
