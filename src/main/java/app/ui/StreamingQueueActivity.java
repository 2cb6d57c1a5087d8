/*
 * Hosts StreamingQueueFragment below a non-overlaid action bar, with a transparent, light status
 * bar and an empty options menu. It also forwards lifecycle calls to the app-index helper.
 */
package app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.landalor.android.ui.fragment.StreamingQueueFragment;

public class StreamingQueueActivity extends MxmActivity {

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
        return new StreamingQueueFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app-index hooks wrap the superclass calls: onCreate and onStart run before super,
        // onStop after super.onStop, and release before super.onDestroy.
        getAppIndexUtils().onCreate(this);
        super.onCreate(savedInstanceState);

        setActionBarOverlay(false);
    }

    @Override
    public void onStart() {
        getAppIndexUtils().onStart(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        getAppIndexUtils().onStop(this);
    }

    @Override
    public void onDestroy() {
        getAppIndexUtils().release();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
