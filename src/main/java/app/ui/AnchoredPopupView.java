package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * An ad view shown over another view (its anchor): show() lays it over the anchor's area in the
 * anchor's parent, hide() takes it away. Subclasses build their content in bindLayout and own the
 * expand, collapse, info and dismiss buttons, whose clicks go to the AdActionListener.
 */
public abstract class AnchoredPopupView extends FrameLayout {

    /** The buttons of the popup. */
    public interface AdActionListener {
        void onExpandClick();

        void onCollapseClick();

        void onDismissClick();

        void onInfoClick();
    }

    private View anchorView;

    public AnchoredPopupView(Context context) {
        super(context);
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /** Shows the popup over its anchor, as high as the anchor. */
    public void show() {
        show(anchorView != null ? anchorView.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Shows the popup over its anchor with the given height in pixels. */
    public void show(int adHeight) {
        if (anchorView != null && getParent() == null && anchorView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) anchorView.getParent();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, adHeight > 0 ? adHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
            parent.addView(this, parent.indexOfChild(anchorView) + 1, params);
        } else if (getLayoutParams() != null && adHeight > 0) {
            getLayoutParams().height = adHeight;
            requestLayout();
        }
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        bindLayout(newConfig.orientation);
    }

    /** Builds the content for the orientation (a Configuration.ORIENTATION_* value). */
    public abstract void bindLayout(int orientation);

    public abstract void showInfoButton();

    public abstract void hideInfoButton();

    public abstract void showDismissButton();

    public abstract void hideDismissButton();

    public abstract void showCollapseButton();

    public abstract void hideCollapseButton();

    public abstract void showExpandButton();

    public abstract void hideExpandButton();

    /** The popup was taken off its anchor. */
    public void onDetach() {
    }

    /** The expanded or collapsed state changed. */
    public void onStateChanged(int state) {
    }

    /** The user swipes the popup by the given offsets. */
    public void onSwipe(float x, float y) {
    }

    /** The popup was swiped away. */
    public void onDismissed() {
    }

    /** Forgets the scroll of the popup's content. */
    public void resetScrollState() {
    }
}
