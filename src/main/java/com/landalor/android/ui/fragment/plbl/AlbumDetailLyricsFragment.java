/*
 * Hosts AlbumDetailListFragment and drives its header bar from the list fragment's streaming flag.
 * When streaming is connected, the bar starts visible but dimmed and unclickable. A published
 * FeatureFlag then either fades it to full opacity and routes clicks to onHeaderBarClicked, or
 * dims it again. When streaming is not connected, the bar is hidden and the header height excludes
 * it.
 */
package com.landalor.android.ui.fragment.plbl;

import android.view.View;

import app.ui.R;
import app.ui.FeatureFlag;
import app.ui.Observer;
import app.ui.SpotifyHelper3;

public class AlbumDetailLyricsFragment extends BaseAlbumDetailLyricsFragment {

    @Override
    protected BaseAlbumDetailListFragment createListFragment() {
        return new AlbumDetailListFragment();
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        if (SpotifyHelper3.isSpotifyConnected(getHostContext())) {
            headerBar.setVisibility(View.VISIBLE);
            // Stays dimmed and unclickable until the first flag arrives, so an album with no
            // streaming tracks never enables it.
            headerBar.setAlpha(0.4f);
            headerBar.setOnClickListener(null);
            subscribeRxBus(AlbumDetailListFragment.class.getSimpleName(), new Observer<Object>() {

                @Override
                public void accept(Object s0) throws Exception {
                    // Ignores events that are not flags, and events arriving after the fragment
                    // lost its host.
                    if (!(s0 instanceof FeatureFlag) || getHostContext() == null) {
                        return;
                    }

                    FeatureFlag enabled = (FeatureFlag) (s0);
                    if (enabled.isEnabled()) {
                        setHeaderAlpha(1.f);
                        headerBar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onHeaderBarClicked();
                            }
                        });
                    } else {
                        setHeaderAlpha(0.4f);
                        headerBar.setOnClickListener(null);
                    }
                }
            });
        } else {
            headerBar.setVisibility(View.GONE);
        }
    }

    private void setHeaderAlpha(final float a) {
        // The animation is posted to the UI thread so it runs correctly whichever thread delivers
        // the event.
        getHostContext().runOnUiThread(new Runnable() {
            @Override public void run() {
                headerBar.animate().alpha(a);
            }
        });
    }

    @Override
    public int getHeaderHeight() {
        int topMargin = getResources().getDimensionPixelSize(R.dimen.mxm_album_detail_header_height);
        // Example: a 200 px header plus a 48 px bar gives 248 when connected and the bar is
        // visible, and 200 otherwise.
        if (SpotifyHelper3.isSpotifyConnected(getHostContext()) && headerBar != null && headerBar.getVisibility() == View.VISIBLE) {
            topMargin += getResources().getDimensionPixelSize(R.dimen.mxm_album_detail_header_bar_height);
        }
        return topMargin;
    }
}
