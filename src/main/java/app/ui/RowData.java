package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A list row that is its own holder: RecyclerItemHolder keeps it both as itemView and as holder.
 */
public class RowData extends FrameLayout {

    public RowData(Context context) {
        super(context);
    }

    public RowData(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RowData(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
