/*
 * Shows a logout fragment in an activity whose content root is hidden right after creation. The
 * caller chooses the status bar style through an extra, which useLightStatusBar reads back.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.landalor.android.ui.fragment.mxm.MXMLogoutFragment;

public class MXMLogoutActivity extends MxmActivity {

    /**
     * Starts the activity.
     */
    public static void start(Activity source, boolean lightStatusBar) {
        if (source == null) return;
        
        final Intent intent = new Intent(source, MXMLogoutActivity.class);
        intent.putExtra("com.landalor.android.ui.phone.MXMLogoutActivity.EXTRA_LIGHT_STATUSBAR", lightStatusBar);

        // It is started for a result with request code 206, so it needs an Activity to launch it;
        // a null source is ignored.
        source.startActivityForResult(intent, 206);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getContentRootView().setVisibility(View.GONE);
    }

    @Override
    public Fragment onCreatePane() {
        return new MXMLogoutFragment();
    }

    @Override
    public boolean useLightStatusBar() {
        // Returns false when the extra is absent.
        return getIntent().getBooleanExtra("com.landalor.android.ui.phone.MXMLogoutActivity.EXTRA_LIGHT_STATUSBAR", false);
    }
}
