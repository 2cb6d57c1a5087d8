/*
 * Builds an ad overlay panel inside an AnchoredPopupView and rebuilds it on demand. The panel is a
 * translucent vertical container with a row of expand, collapse, info and dismiss buttons, a
 * headline and source text column, and a branding row with a remotely loaded logo and a fixed
 * label. The constructor caches the headline, source and icon bitmaps. setAnchorView creates the
 * buttons once and calls bindLayout, which throws away the previous view tree and builds a new one
 * for the current orientation. Button clicks go to the AdActionListener, and expand and collapse
 * also flip the expanded flag that the next bindLayout reads.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.squareup.picasso.Picasso;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

@SuppressLint("ViewConstructor")
class ExpandableNativeAdView extends AnchoredPopupView {
    private static final String TAG = ExpandableNativeAdView.class.getSimpleName();
    /**
     * 50 dp converted to pixels once, at class load, from the system display density and rounded;
     * at density 2.0 this is 100 px, at 3.0 it is 150 px. applyButtonPadding uses it only when
     * useCompactPadding is true.
     */
    private static final int buttonPadding = Math.round(50 * Resources.getSystem().getDisplayMetrics().density);
    /**
     * 15 dp in pixels, used on all four sides of contentLayout; at density 2.0 this gives 30 px
     * per side.
     */
    private static final int containerPadding = Math.round(15 * Resources.getSystem().getDisplayMetrics().density);
    /**
     * Static and non-final, so every instance shares one value; bindLayout parses it with
     * Color.parseColor on each rebuild.
     */
    private static String backgroundColor = "#7F8B8B8B";
    private static String sponsoredLabel = "Sponsored";
    /**
     * A single params object is reused for every bindLayout call, when contentLayout is added to
     * this view.
     */
    FrameLayout.LayoutParams fullSizeParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    /**
     * These two counters are only zeroed by resetScrollState; nothing else in this class reads
     * them.
     */
    private int scrollOffset = 0;
    private int scrollPosition = 0;
    private Context context;
    private ImageButton collapseButton = null;
    private ImageButton expandButton = null;
    private ImageButton infoButton = null;
    private ImageButton dismissButton = null;
    private int imageIndex = -1;
    private AnchoredPopupView.AdActionListener listener;

    private ImageLoader imageLoader;
    private List<AdAttribute> attributes;
    private String headlineText;
    private String sourceText;
    private float bodyTextSize = 15;
    private float headlineTextSize = 17.5f;
    private boolean initialized;
    /**
     * Chooses which of the collapse or expand buttons bindLayout shows; it starts from the
     * constructor argument and changes on those buttons' clicks.
     */
    private boolean expanded = false;
    // Layouts
    private LinearLayout contentLayout;
    private LinearLayout textColumn;
    private LinearLayout brandingLayout;
    private LinearLayout headerLayout;
    private RelativeLayout buttonLayout;

    private TextView headlineView;
    private TextView sourceView;
    private TextView sponsoredView;
    private ImageView brandingView;

    /**
     * Set from AndroidUtils.isTablet; when true, applyButtonPadding gives the buttons the large
     * buttonPadding inset instead of zero.
     */
    private boolean useCompactPadding;
    private Bitmap infoIcon;
    private Bitmap dismissIcon;
    private Bitmap collapseIcon;
    private Bitmap expandIcon;

    public ExpandableNativeAdView(Context context, AnchoredPopupView.AdActionListener listener, List<AdAttribute> attributes, int imageIndex, boolean expanded) {
        super(context);

        this.context = context;
        this.listener = listener;
        this.imageLoader = new ImageLoader();
        this.attributes = attributes;
        this.imageIndex = imageIndex;
        this.expanded = expanded;
        // Headline and source are looked up once here, and every later bindLayout displays these
        // cached strings; either one is null when the attribute is absent.
        this.headlineText = getAttribute("headline");
        this.sourceText = getAttribute("source");
        this.useCompactPadding = AndroidUtils.isTablet(context);

        // The icons are loaded once per view and the same bitmaps are reused whenever a button is
        // created again.
        AdIconSet iconSet = new AdIconSet();
        iconSet.load();
        infoIcon = iconSet.infoBitmap;
        dismissIcon = iconSet.dismissBitmap;
        collapseIcon = iconSet.collapseBitmap;
        expandIcon = iconSet.expandBitmap;
    }

    /**
     * Linear scan by exact name, and the first match wins. For example, attributes [headline=A,
     * headline=B] yield A for "headline". Returns null when the list is null or has no entry with
     * that name.
     */
    private String getAttribute(String s) {
        if (attributes != null) {
            for (AdAttribute a : attributes) {
                if (a.name.equals(s)) {
                    return a.value;
                }
            }
        }
        return null;
    }

    @Override
    public final void setAnchorView(View anchorView) {
        // All children are removed first, so the view tree rebuilt below is the only content of
        // this view.
        super.setAnchorView(anchorView);
        removeAllViews();

        // Initialize only once
        if (!initialized) {
            // Without a context nothing is built and initialized stays false, so the next call
            // tries the first-time path again.
            if (context != null) {
                // Create the buttons
                createExpandButton();
                createCollapseButton();
                createInfoButton();
                createDismissButton();

                // The buttons must exist before bindLayout, which adds them to the button row and
                // pads them.
                bindLayout(getOrientation());
                initialized = true;
            }
        } else {
            bindLayout(getOrientation());
        }

        // bindLayout has already attached contentLayout to this view. It is detached here and
        // attached again with fresh MATCH_PARENT params, because addView throws if the child still
        // has a parent.
        if (contentLayout != null) {
            ((ViewGroup) contentLayout.getParent()).removeView(contentLayout);
        }
        addView(contentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void show(int adHeight) {
        super.show(adHeight);
    }

    /**
     * Padding is cleared here, but applyButtonPadding overrides it on each bindLayout.
     */
    private void createCollapseButton() {
        collapseButton = new ImageButton(context);
        collapseButton.setPadding(0, 0, 0, 0);
        collapseButton.setBackgroundColor(Color.TRANSPARENT);
        collapseButton.setImageBitmap(collapseIcon);
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only notifies the listener and records the state; the visible swap to
                // the expand button happens on the next bindLayout or through the show and hide
                // methods.
                listener.onCollapseClick();
                expanded = false;
            }
        });
    }

    private void createExpandButton() {
        expandButton = new ImageButton(context);
        expandButton.setBackgroundColor(Color.TRANSPARENT);
        expandButton.setImageBitmap(expandIcon);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets expanded only after the listener returns, so a bindLayout triggered from
                // inside the listener still sees the old value.
                listener.onExpandClick();
                expanded = true;
            }
        });
    }

    private void createInfoButton() {
        infoButton = new ImageButton(context);

        infoButton.setBackgroundColor(Color.TRANSPARENT);
        infoButton.setImageBitmap(infoIcon);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only forwards the click; this view changes no state of its own here.
                listener.onInfoClick();
            }
        });
    }

    private void createDismissButton() {
        dismissButton = new ImageButton(context);

        dismissButton.setBackgroundColor(Color.TRANSPARENT);
        dismissButton.setImageBitmap(dismissIcon);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only forwards the click; removing or hiding the popup is left to the listener
                // and the parent class.
                listener.onDismissClick();
            }
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Only delegates. This class does not rebuild its layout here, so orientation changes take
        // effect when bindLayout or setAnchorView is called next.
        super.onConfigurationChanged(newConfig);
    }

    private int getOrientation() {
        // Returns the current configuration orientation; bindLayout tests it against
        // Configuration.ORIENTATION_LANDSCAPE, and any other value gets the stacked layout.
        return getResources().getConfiguration().orientation;
    }

    @Override
    public final void bindLayout(int orientation) {
        // Without a context no views can be created, so the existing tree is left untouched.
        if (context == null) {
            return;
        }

        if (contentLayout != null) {
            // The old tree is emptied and detached so its button children are free to join the new
            // layout.
            contentLayout.removeAllViews();
            ViewGroup parent = (ViewGroup) contentLayout.getParent();
            if (parent != null) {
                parent.removeView(contentLayout);
            }
        }

        // Create a new vertical linear layout
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setBackgroundColor(Color.parseColor(backgroundColor));
        contentLayout.setLayoutParams(params);
        // containerPadding is in pixels, so the inset scales with screen density.
        contentLayout.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
        LinearLayout layout = contentLayout;

        // Create the button layout
        if (buttonLayout != null) {
            // The old button row is detached before a new one is made, so it stops holding
            // references to the reused buttons.
            ViewGroup parent = (ViewGroup) buttonLayout.getParent();
            if (parent != null) {
                parent.removeView(buttonLayout);
            }
        }
        buttonLayout = new RelativeLayout(context);
        RelativeLayout rl = buttonLayout;

        // Add the expand button to the button row
        if (expandButton != null) {
            // A View can have only one parent. Each button is removed from the previous row before
            // it is added to the new one, otherwise addView would throw.
            ViewGroup parent = (ViewGroup) expandButton.getParent();
            if (parent != null) {
                parent.removeView(expandButton);
            }
        }
        // The buttons are created on demand when bindLayout runs before setAnchorView has created
        // them.
        if (expandButton == null) {
            createExpandButton();
        }

        {
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Expand and collapse share the same right-aligned spot, and the expanded check below
            // leaves only one of them visible.
            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            expandButton.setVisibility(View.VISIBLE);
            rl.addView(expandButton, rp);
        }

        // Add the collapse button to the button row
        if (collapseButton != null) {
            ViewGroup parent = (ViewGroup) collapseButton.getParent();
            if (parent != null) {
                parent.removeView(collapseButton);
            }
        }
        if (collapseButton == null) {
            createCollapseButton();
        }
        {
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            collapseButton.setVisibility(View.VISIBLE);
            rl.addView(collapseButton, rp);
        }

        // Add the info button
        if (infoButton != null) {
            ViewGroup parent = (ViewGroup) infoButton.getParent();
            if (parent != null) {
                parent.removeView(infoButton);
            }
        }
        if (infoButton == null) {
            createInfoButton();
        }

        {
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rp.addRule(RelativeLayout.RIGHT_OF, collapseButton.getId());
            // Info and dismiss are made visible on every rebuild, so an earlier hideInfoButton or
            // hideDismissButton is undone by the next bindLayout.
            infoButton.setVisibility(View.VISIBLE);
            rl.addView(infoButton, rp);
        }

        // Add the dismiss button
        if (dismissButton != null) {
            ViewGroup parent = (ViewGroup) dismissButton.getParent();
            if (parent != null) {
                parent.removeView(dismissButton);
            }
        }
        if (dismissButton == null) {
            createDismissButton();
        }

        {
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The dismiss button sits on the left edge, opposite the expand and collapse slot.
            rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rp.addRule(RelativeLayout.RIGHT_OF, collapseButton.getId());
            dismissButton.setVisibility(View.VISIBLE);
            rl.addView(dismissButton, rp);
        }


        // Hide and show buttons based on the expanded state
        if (expanded) {
            collapseButton.setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.GONE);
        } else {
            collapseButton.setVisibility(View.GONE);
            expandButton.setVisibility(View.VISIBLE);
        }

        {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The button row is added first, so it always sits at the top of the vertical
            // container in both orientations.
            layout.addView(buttonLayout, lp);
        }

        // Add the content and branding layouts
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layout = contentLayout;
            // Configure the header
            headerLayout = new LinearLayout(context);
            headerLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Build the text column
            textColumn = new LinearLayout(context);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            textColumn.setBackgroundColor(Color.TRANSPARENT);

            headlineView = new TextView(context);
            headlineView.setPadding(0, 10, 0, 0);
            headlineView.setText(headlineText);
            // setTextSize with a bare float is in scaled pixels, so these sizes follow the user's
            // font scale.
            headlineView.setTextSize(headlineTextSize);
            headlineView.setTypeface(null, Typeface.BOLD);
            headlineView.setTextColor(Color.WHITE);
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textColumn.addView(headlineView, lp);
            }

            sourceView = new TextView(context);
            sourceView.setPadding(0, 10, 0, 0);
            sourceView.setText(sourceText);
            sourceView.setTextColor(Color.WHITE);
            sourceView.setTextSize(bodyTextSize);
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textColumn.addView(sourceView, lp);
            }

            // Add text column
            {
                // Weight 1.0 lets the text column take all header width the branding block leaves
                // over, which pushes branding to the right.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
                lp.gravity = Gravity.LEFT;
                lp.setMargins(0, 0, 0, 0);
                headerLayout.addView(textColumn, lp);
            }

            // Configure the branding Logo
            brandingLayout = new LinearLayout(context);
            brandingLayout.setOrientation(LinearLayout.HORIZONTAL);
            brandingLayout.setBackgroundColor(Color.TRANSPARENT);
            brandingView = new ImageView(context);
            brandingView.setPadding(0, 0, 0, 0);

            // The logo comes only from this attribute. If it is absent, the ImageView stays empty
            // but still takes its 80 by 80 slot.
            String brandingUrl = getAttribute("secHqBrandingLogo");
            if (brandingUrl != null) {
                // Picasso loads the URL asynchronously and sets the bitmap on brandingView when it
                // arrives.
                Picasso.with(context).load(brandingUrl).into(brandingView);
            }

            {
                // 80 by 80 and the margins are raw pixels, not dp, so the logo looks smaller on
                // denser screens.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(80, 80);
                lp.setMargins(0, 10, 10, 10);
                brandingLayout.addView(brandingView, lp);
            }

            sponsoredView = new TextView(context);
            sponsoredView.setPadding(0, 10, 0, 0);
            sponsoredView.setText(sponsoredLabel);
            sponsoredView.setTextSize(bodyTextSize);
            sponsoredView.setTextColor(Color.WHITE);

            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                brandingLayout.addView(sponsoredView, lp);
            }

            // Add the branding layout to the head layout
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.RIGHT;
                headerLayout.addView(brandingLayout, lp);
            }

            // Add the header layout to the layout
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layout.addView(headerLayout, lp);
            }

            // Padding is applied after the buttons are placed; all four buttons exist at this
            // point because bindLayout created any that were missing.
            applyButtonPadding();

        } else {
            // Portrait and other orientations stack the rows vertically: buttons, then branding,
            // then the full-width text column.
            layout = contentLayout;

            // Configure the branding Logo
            brandingLayout = new LinearLayout(context);
            brandingLayout.setOrientation(LinearLayout.HORIZONTAL);
            brandingLayout.setBackgroundColor(Color.TRANSPARENT);
            brandingView = new ImageView(context);
            brandingView.setPadding(0, 0, 0, 0);

            String brandingUrl = getAttribute("secHqBrandingLogo");
            if (brandingUrl != null) {
                Picasso.with(context).load(brandingUrl).into(brandingView);
            }

            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(80, 80);
                lp.setMargins(0, 10, 10, 10);
                brandingLayout.addView(brandingView, lp);
            }

            sponsoredView = new TextView(context);
            sponsoredView.setPadding(0, 10, 0, 0);
            sponsoredView.setText(sponsoredLabel);
            sponsoredView.setTextSize(bodyTextSize);
            sponsoredView.setTextColor(Color.WHITE);

            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                brandingLayout.addView(sponsoredView, lp);
            }

            // Add the branding layout to the layout
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // A fixed 15 px top margin separates the branding row from the button row above
                // it.
                lp.setMargins(0, 15, 0, 0);
                layout.addView(brandingLayout, lp);
            }

            // Build the text column
            textColumn = new LinearLayout(context);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            textColumn.setBackgroundColor(Color.TRANSPARENT);

            headlineView = new TextView(context);
            headlineView.setPadding(0, 10, 0, 0);
            headlineView.setText(headlineText);
            headlineView.setTextSize(headlineTextSize);
            headlineView.setTypeface(null, Typeface.BOLD);
            headlineView.setTextColor(Color.WHITE);
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textColumn.addView(headlineView, lp);
            }

            sourceView = new TextView(context);
            sourceView.setPadding(0, 10, 0, 0);
            sourceView.setText(sourceText);
            sourceView.setTextColor(Color.WHITE);
            sourceView.setTextSize(bodyTextSize);
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textColumn.addView(sourceView, lp);
            }

            // Add text column
            {
                // The text column spans the full width here, unlike the weighted header slot used
                // in landscape.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                layout.addView(textColumn, lp);
            }
            // Applied in both branches so the padding matches useCompactPadding after each
            // rebuild.
            applyButtonPadding();
        }

        // Add the layout to this view
        addView(contentLayout, fullSizeParams);

        requestLayout();
    }

    @Override
    public final void showInfoButton() {
        // Null checks cover calls made before the buttons exist; any change made here lasts only
        // until the next bindLayout resets visibility.
        if (infoButton != null) {
            infoButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void hideInfoButton() {
        if (infoButton != null) {
            infoButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void showDismissButton() {
        if (dismissButton != null) {
            dismissButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void hideDismissButton() {
        if (dismissButton != null) {
            dismissButton.setVisibility(View.GONE);
        }
    }


    @Override
    public final void showCollapseButton() {
        // Showing collapse here does not hide expand or change expanded, so both can be visible
        // until a rebind.
        if (collapseButton != null) {
            collapseButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void hideCollapseButton() {
        if (collapseButton != null) {
            collapseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void showExpandButton() {
        // Like showCollapseButton, this changes visibility only; the expanded flag is untouched.
        if (expandButton != null) {
            expandButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void hideExpandButton() {
        if (expandButton != null) {
            expandButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onDetach() {
    }

    @Override
    public final void onStateChanged(int state) {
    }

    @Override
    public final void onSwipe(float x, float y) {
    }

    @Override
    public final void onDismissed() {
    }

    /**
     * Only zeroes the two scroll counters; no view is moved or redrawn.
     */
    @Override
    public final void resetScrollState() {
        scrollOffset = 0;
        scrollPosition = 0;
    }

    /**
     * Requires all four buttons to be non-null, which bindLayout guarantees before calling it. In
     * compact mode, collapse and expand get top and right insets, while info and dismiss also get
     * a left inset; at density 3.0 each inset is 150 px. Otherwise all padding is zero.
     */
    private void applyButtonPadding() {
        if (useCompactPadding) {
            collapseButton.setPadding(0, buttonPadding, buttonPadding, 0);
            expandButton.setPadding(0, buttonPadding, buttonPadding, 0);
            infoButton.setPadding(buttonPadding, buttonPadding, buttonPadding, 0);
            dismissButton.setPadding(buttonPadding, buttonPadding, buttonPadding, 0);
        } else {
            collapseButton.setPadding(0, 0, 0, 0);
            expandButton.setPadding(0, 0, 0, 0);
            infoButton.setPadding(0, 0, 0, 0);
            dismissButton.setPadding(0, 0, 0, 0);
        }
    }
}
