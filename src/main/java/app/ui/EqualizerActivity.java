/*
 * Hosts the equalizer fragment under a transparent status bar with light-style icons.
 * onCreateOptionsMenu clears the menu without calling super, so no option items appear.
 */
package app.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.landalor.android.ui.fragment.EqualizerFragment;

public class EqualizerActivity extends MxmActivity {

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    @Override
    public Fragment onCreatePane() {
        return new EqualizerFragment();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without calling super, so nothing refills the menu, which stays empty.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }
}
