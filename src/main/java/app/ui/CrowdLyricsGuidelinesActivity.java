/*
 * Shows the lyrics guidelines fragment full screen. onCreate styles the status bar by API level
 * and hides the action bar in overlay mode, and onCreatePane passes the caller's theme color on to
 * the fragment.
 */
package app.ui;

import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import com.landalor.android.ui.fragment.crowd.CrowdLyricsGuidelinesFragment;

/**
 * The Class CrowdLyricsGuidelinesActivity.
 */
public class CrowdLyricsGuidelinesActivity extends MxmActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // On M and later the status bar gets a tinted color and dark icons. The light-status-bar
        // flag is OR-ed into the existing flags so the others stay set. From Lollipop up to M,
        // only the placeholder is made transparent.
        if (ViewUtils.isApiAtLeast(VERSION_CODES.M) && getWindow() != null) {
            getWindow().setStatusBarColor(ColorUtils.getColor(this, R.color.black_10a));
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (ViewUtils.isApiAtLeast(VERSION_CODES.LOLLIPOP)) {
            setStatusBarPlaceholderBackground(R.color.transparent);
        }
        if (getSupportActionBar() != null) {
            // Overlay mode plus a fully transparent placeholder lets the content draw where the
            // hidden bar was.
            setActionBarOverlay(true);
            setStatusBarPlaceholderAlpha(0);
            getSupportActionBar().hide();
        }
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
        return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public Fragment onCreatePane() {
        CrowdLyricsGuidelinesFragment guidelines = new CrowdLyricsGuidelinesFragment();
        Bundle b = new Bundle();
        // If the caller set no color, -1 is forwarded.
        b.putInt("extra_theme_color",
                getIntent().getIntExtra("extra_theme_color", -1));
        guidelines.setArguments(b);
        return guidelines;
    }
}
