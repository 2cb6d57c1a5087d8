package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mopub.common.Preconditions;
import com.mopub.common.util.Dips;
import com.mopub.common.util.Views;

/**
 * A View that superimposes a darkened semi-transparent overlay with a {@code ProgressBar} located center-screen
 * over a view hierarchy.
 */
public class LoadingOverlay extends ViewGroup {

    private final ProgressBar progressBar;
    private       int         radius;

    /**
     * Creates an instance of a {@code LoadingOverlay}, which consists of a darkened semi-transparent overlay that covers the entire view,
     * and central progress bar.
     * @param context Application's context.
     */
    public LoadingOverlay(final Context context) {

        super(context);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        setLayoutParams(params);
        setVisibility(GONE);
        setBackgroundColor(Color.BLACK);
        // Background alpha runs 0–255, so 180 dims the content beneath while leaving it partly
        // visible.
        getBackground().setAlpha(180);

        progressBar = new ProgressBar(context);
        // The progress bar gets a square twice this size: at density 2.0, 25 dp becomes 50 px, so
        // the bar fills a 100 x 100 px box.
        radius      = Dips.asIntPixels(25.0f, getContext());

        progressBar.setIndeterminate(true);
        addView(progressBar);
    }

    @Override
    protected void onLayout(final boolean changed, final int pLeft, final int pTop, final int pRight, final int pBottom) {
        // The bar is placed only when the bounds change; unchanged bounds keep the previous
        // placement.
        if (changed) {

            // With left 0 and right 1080 the midpoint is 540, so with a 50 px radius the bar spans
            // 490 to 590.
            final int midW = (pLeft + pRight) / 2;
            final int midH = (pTop + pBottom) / 2;

            progressBar.layout(midW - radius, midH - radius, midW + radius, midH + radius);
        }
    }

    /**
     * Displays this {@code LoadingOverlay} indicator by superimposing it over the entire view hierarchy containing {@code viewInHierarchy}.
     * @param viewInHierarchy A {@code View} within the context of the view hierarchy where this {@code LoadingOverlay} is to be displayed.
     * @return {@code true} if operation was successful, {@code false} otherwise.
     */
    public boolean show(final View viewInHierarchy) {

        Preconditions.checkNotNull(viewInHierarchy);

        final View viewRoot = viewInHierarchy.getRootView();

        // The overlay can only be added to a ViewGroup root; any other root leaves it hidden and
        // unattached.
        if ((viewRoot == null) ||
            (viewRoot instanceof ViewGroup == false)) {

            return(false);
        }

        final ViewGroup   root    = (ViewGroup) viewRoot;
        final ViewGroup   screen  = root;

        // Cover the entire root view.
        int width  = viewRoot.getWidth();
        int height = viewRoot.getHeight();

        setVisibility(VISIBLE);

        // The size comes from the root's current size, so a root not yet laid out gives 0 x 0.
        setMeasuredDimension(width, height);

        // Call hide() before showing again: a View that already has a parent cannot be added a
        // second time.
        screen.addView(this);
        forceLayout();

        return(true);
    }

    /**
     * Hides this {@code LoadingOverlay} and removes it from its parent view hierarchy.
     * @return always {@code true}.
     */
    public boolean hide() {

        Views.removeFromParent(this);

        setVisibility(GONE);

        return(true);
    }
} // class LoadingOverlay
