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

    public LikeView(Context context) {
        super(context);
    }

    public void setObjectIdAndType(String objectId, u2ca objectType) {
    }

    public void setLikeViewStyle(u2ce style) {
    }

    public void setAuxiliaryViewPosition(u2cb position) {
    }
}
