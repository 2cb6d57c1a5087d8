/*
 * Builds the shared body of a fast scroller's section bubble: a centred, wrap-content title added
 * once in the constructor, and an alpha fade. Where the bubble sits and what the title says are
 * left to subclasses through setProgress and setSection.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Base of a fast scroller's section bubble: a frame holding the section title, which subclasses
 * place along the bar (setProgress) and fill from the section (setSection).
 */
public abstract class SectionBaseView<T> extends FrameLayout implements ScrollIndicator<T> {
    private static final long FADE_MILLIS = 150;

    protected final TextView titleView;

    public SectionBaseView(Context context) {
        this(context, null);
    }

    public SectionBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The bubble starts fully transparent, so it shows only after fade is called with a
        // visible alpha.
        setAlpha(0f);
    }

    @Override
    public abstract void setSection(T section);

    @Override
    public abstract void setProgress(float progress);

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    @Override
    public void fade(float alpha) {
        // Cancelling first lets a new fade take over from the current alpha, so an earlier fade
        // cannot finish after it and leave the wrong alpha.
        animate().cancel();
        animate().alpha(alpha).setDuration(FADE_MILLIS).start();
    }
}
