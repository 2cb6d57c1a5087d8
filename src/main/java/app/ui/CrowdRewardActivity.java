/*
 * Launches and hosts the crowd reward screen. startRewardWithFeedback packs the previous user, the
 * last post feedback and the action ordinal into the intent. The activity itself hides its bars
 * and menu and shows CrowdRewardFragment, which gets no arguments from here.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.landalor.android.model.MXMCrowdPostFeedback;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.crowd.CrowdRewardFragment;

import app.ui.CrowdMenuHelper.CrowdActionType;

public class CrowdRewardActivity extends MxmActivity {

    /**
     * Starts the crowd reward activity.
     *
     * @param activity
     *            the activity
     * @param action
     *            the action
     * @param oldUser
     *            the old user
     * @param lastFeedback
     *            the last feedback
     */
    public static void startRewardWithFeedback(Activity activity, CrowdActionType action,
            MXMCrowdUser oldUser, MXMCrowdPostFeedback lastFeedback) {
        if (activity == null || action == null)
            return;
        // Without a selected account the call returns silently, with no login prompt.
        if (!UserAccountManager.hasSelectedAccount(activity))
            return;
        Intent intent = new Intent(activity, CrowdRewardActivity.class);
        // The casts select the Parcelable overload of putExtra; startReward passes null for both
        // objects.
        intent.putExtra("CrowdRewardActivityEXTRA_OLD_USER", (Parcelable) oldUser);
        intent.putExtra("MXMCrowdPostFeedback.PARAM_NAME_OBJECT", (Parcelable) lastFeedback);
        // These keys are plain literals, and whatever reads them must use the exact same strings.
        intent.putExtra("CrowdRewardActivity.EXTRA_ACTION", action.ordinal());
        activity.startActivity(intent);
    }
    
    public static void startReward(Activity activity, CrowdActionType action) {
    	startRewardWithFeedback(activity, action, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // The placeholder is made transparent and overlay mode turned on, so the fragment fills
        // the space of the hidden bar.
        setStatusBarPlaceholderAlpha(0);
        setActionBarOverlay(true);
    }

    @Override
    public Fragment onCreatePane() {
        return new CrowdRewardFragment();
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    protected boolean useTransparentNavigationBar() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false stops the options menu from being displayed.
        return false;
    }
}
