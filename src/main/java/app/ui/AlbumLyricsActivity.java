/*
 * Hosts an album-lyrics fragment with a transparent, light status bar and a toolbar that overlays
 * the content. Each start records a view event, plus a push-notification event when the intent
 * marks the launch as coming from a push.
 */
package app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.plbl.AlbumDetailLyricsFragment;

public class AlbumLyricsActivity extends MxmActivity {
    @Override
    public boolean hasInterstitial() {
        return true;
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    @Override
    public boolean hasToShowActionBarDropshadow() {
        return true;
    }

    @Override
    public Fragment onCreatePane() {
        return new AlbumDetailLyricsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overlay mode lets the fragment draw beneath the toolbar. The zero alpha below makes the
        // status bar placeholder fully see-through, and it is only applied while the transparent
        // status bar is actually in effect.
        setActionBarOverlay(true);

        if(isStatusBarTransparent()) {
            setStatusBarPlaceholderAlpha(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.trackView("view.lyrics.albums_detail.clicked");

        // Any exception while reading the extra or logging is swallowed, so analytics can never
        // abort onStart.
        try {
            if(getIntent().getBooleanExtra("ModelTrackFROM_PUSHParam", false)) {
                AnalyticsHelper.trackView("view.notification.pushnotification.clicked");
                AnalyticsHelper.logEvent(this, "i:view.notification.pushnotification.clicked");
            }
        } catch(Exception e) {
        }
    }
}
