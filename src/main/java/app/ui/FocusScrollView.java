/*
 * ScrollView that passes the child itself as the focused view to requestChildFocus, so
 * focus-driven scrolling aims at that direct child instead of the focused descendant inside it.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class FocusScrollView extends ScrollView {
    public FocusScrollView(Context context) {
        super(context);
    }

    public FocusScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, child);
    }
}
