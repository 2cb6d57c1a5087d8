/*
 * Abstract base for album headers. It pushes the metadata block below the action bar, adding the
 * status bar height when that bar is transparent. It also sets a placeholder album icon, gives the
 * header bar a rounded background and routes bar clicks to the abstract onHeaderBarClicked.
 * getHeaderHeight reports the header height plus the bar when visible. The inner
 * HeaderScrollListener turns scroll position into a ratio and, only when shouldUpdateHeader
 * returns true, moves the header, swaps the toolbar title and fades the action bar and status bar
 * placeholder.
 */
package com.landalor.android.ui.fragment.plbl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.R;
import app.ui.HeaderScrollListener;
import app.ui.ColorUtils;
import app.ui.ScrollCallbacks;
import app.ui.ToolbarUtils;
import app.ui.UiUtils;

public abstract class AlbumHeaderListFragment extends MXMFragment {

    protected ViewGroup headerRoot;
    protected ViewGroup metadataRoot;
    protected ImageView albumIcon;
    /**
     * Null when the layout has no header root.
     */
    protected ViewGroup headerBar;
    /**
     * Shown in the toolbar only when scroll progress reaches exactly 1.
     */
    protected String headerTitle;

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        View v = getView();

        // The header root may be absent; everything below tolerates a null headerRoot except
        // albumIcon.
        this.headerRoot = (ViewGroup) v.findViewById(R.id.fragment_album_detail_header);

        if (headerRoot != null) {
            this.metadataRoot = (ViewGroup) v.findViewById(R.id.metadata_root);
            if (this.metadataRoot != null) {
                // The cast requires the metadata view's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.metadataRoot.getLayoutParams();
                lp.topMargin = ToolbarUtils.getActionBarSize(getHostContext());
                if (getHostActivity().isStatusBarTransparent()) {
                    lp.topMargin += UiUtils.getStatusBarHeight(getHostContext());
                }
            }
        }

        // Looked up again in the content view with generic margin params, so any margin-capable
        // parent works. The margin is assigned rather than added, so repeated calls give the same
        // value, e.g. a 56 px action bar plus a 24 px status bar gives 80.
        this.metadataRoot = (ViewGroup) getContentView().findViewById(R.id.metadata_root);
        if (this.metadataRoot != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.metadataRoot.getLayoutParams();
            lp.topMargin = ToolbarUtils.getActionBarSize(getHostContext());
            if (getHostActivity().isStatusBarTransparent()) {
                lp.topMargin += UiUtils.getStatusBarHeight(getHostContext());
            }
        }

        // The layout must contain an icon view, because the result is used without a null check.
        albumIcon = (ImageView) v.findViewById(R.id.icon);
        albumIcon.setImageResource(R.drawable.placeholder_album);

        headerBar = headerRoot != null ? (ViewGroup)headerRoot.findViewById(R.id.fragment_album_detail_header_bar) : null;
        if (headerBar != null) {
            Context ctx = headerRoot.getContext();
            int primaryColor = ColorUtils.getColor(ctx, R.color.pale_grey);
            int rippleColor = UiUtils.darkenColor(primaryColor);
            // The corner radius is 7.7 dp, converted to pixels for the drawable.
            Drawable headerBackground = UiUtils.createRoundedDrawable(primaryColor, rippleColor, UiUtils.dpToPx(7.7f, ctx));
            UiUtils.setBackgroundCompat(headerBar, headerBackground);
            headerBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHeaderBarClicked();
                }
            });
        }
    }

    public int getHeaderHeight() {
        int topMargin = getResources().getDimensionPixelSize(R.dimen.mxm_album_detail_header_height);
        // Only a visible bar adds its height; a GONE or INVISIBLE bar contributes nothing.
        if (headerBar != null && headerBar.getVisibility() == View.VISIBLE) {
            topMargin += getResources().getDimensionPixelSize(R.dimen.mxm_album_detail_header_bar_height);
        }
        return topMargin;
    }

    /**
     * False by default, so onScrollProgress does nothing unless a subclass overrides this.
     */
    public boolean shouldUpdateHeader() {
        return false;
    }

    public abstract void onHeaderBarClicked();

    public class HeaderScrollListener extends app.ui.HeaderScrollListener {

        public HeaderScrollListener(ScrollCallbacks delegate, int itemCount) {
            super(delegate, itemCount, false);
        }

        public HeaderScrollListener(BaseAlbumDetailListFragment delegate, int itemCount, boolean responsive) {
            super(delegate, itemCount, responsive);
        }

        @Override
        public float computeRatio(int scrollY, int triggerPoint) {
            // height left below the action bar (and the status bar when it is transparent)
            float minHeaderHeight = scrollY - ToolbarUtils.getActionBarSize(getHostContext());
            if(getHostActivity().isStatusBarTransparent()) {
                minHeaderHeight -= UiUtils.getStatusBarHeight(getHostContext());
            }
            // Example: scrollY 300, action bar 56 and a transparent 24 px status bar leave 220, so
            // a triggerPoint of 110 gives 0.5.
            return triggerPoint / minHeaderHeight;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onScrollProgress(int scrollY, int triggerPoint, float progress) {
            if(!shouldUpdateHeader()) {
                return;
            }
            // The title appears only at full progress; any other value clears it.
            if(progress == 1.0f && headerTitle != null) {
                ToolbarUtils.setTitle(getHostActivity(), headerTitle);
            } else {
                ToolbarUtils.setTitle(getHostActivity(), "");
            }
            // The header slides up by the full trigger distance, independent of progress.
            headerRoot.setY(-triggerPoint);
            // Example: progress 0.5 gives alpha 127, applied to both the action bar and the status
            // bar placeholder.
            int alpha = (int) (255 * progress);
            getHostActivity().setActionBarBackgroundAlpha(alpha);
            getHostActivity().setStatusBarPlaceholderAlpha(alpha);
        }
    }
}
