/*
 * Builds and launches the community screen, and picks which fragment it shows. The static entry
 * points first require a selected account. Without one they open the login dialog instead. With
 * one they put the source and action enums into the intent as ordinals. onCreatePane reads the
 * action ordinal back and hands it to a ContributeDashboardFragment. A plain CommunityFragment is
 * shown only when the intent has no action extra. Sender and receiver rely on the same enum order.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.landalor.android.ui.fragment.crowd.contribute.CommunityFragment;
import com.landalor.android.ui.fragment.crowd.contribute.ContributeDashboardFragment;

import app.ui.CrowdMenuHelper.CrowdActionType;
import app.ui.LoginActivity.DialogType;

/**
 * The Class CommunityActivity.
 */
public class CommunityActivity extends MxmActivity {
	
	/**
	 * Creates an intent for CommunityActivity with a certain action set.
	 *
	 * @param activity
	 *            the activity
	 * @param actionId
	 *            the action id
	 * @param source
	 *            the source
	 * @return the intent, or null if activity or action is null
	 */
	public static Intent createIntent(Activity activity, CrowdActionType actionId, CommunitySource source) {
		// Only activity and action are checked here; a null source still throws when ordinal() is
		// called on the next line.
		if (activity == null || actionId == null)
			return null;
		Intent intent = new Intent(activity, CommunityActivity.class);
		// Enums travel as ordinals, so reordering CommunitySource or CrowdActionType changes the
		// meaning of the values already packed into intents.
		intent.putExtra(CommunityActivity.EXTRA_SOURCE, source.ordinal());
        intent.putExtra(CommunityActivity.EXTRA_ACTION, actionId.ordinal());
		return intent;
	}
	
	public static void startCommunity(Activity activity, CommunitySource source) {
		// The first entry of CommunityFragment.ACTIONS serves as the default action when the
		// caller names none.
		startCommunityWithAction(activity, CommunityFragment.ACTIONS[0], source);
	}
	
	public static void startCommunityWithAction(Activity activity, CrowdActionType action, CommunitySource source) {
		if (activity == null || action == null)
			return;
        // Without a selected account the login dialog opens instead, and the requested action and
        // source are not passed on to it.
        if (!UserAccountManager.hasSelectedAccount(activity)) {
            LoginActivity.startLogin(activity, null,
                    DialogType.LOG_IN, -1,
                    "sidebar");
            return;
        }
		Intent intent = createIntent(activity, action, source);
		// createIntent returns null only for a null activity or action, and both were already
		// rejected above.
		if (intent == null)
			return;
        activity.startActivity(intent);
	}
	
	public static final String EXTRA_SOURCE = "CommunityActivity.EXTRA_SOURCE";
	public static final String EXTRA_ACTION = "CommunityActivity.EXTRA_ACTION";

	@Override
	public Fragment onCreatePane() {
        // createIntent always adds EXTRA_ACTION, so the plain CommunityFragment appears only for
        // intents built some other way.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_ACTION)) {
            // The default of 0 is never used, because hasExtra was checked first.
            int actionId = getIntent().getIntExtra(EXTRA_ACTION, 0);
            Bundle action = new Bundle();
            action.putInt(EXTRA_ACTION, actionId);
            ContributeDashboardFragment dashboard = new ContributeDashboardFragment();
            dashboard.setArguments(action);
            return dashboard;
        }
         
        return new CommunityFragment();
	}

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu is cleared after super has filled it, so this screen shows no option items.
        menu.clear();
        return true;
    }

    /**
     * Each source carries an event label; the intent stores the ordinal, not this string.
     */
    public static enum CommunitySource {
        SIDEBAR("sidebar"),
        PROFILE("profile"),
        DEEPLINK("deeplink"),
        DASHBOARD("dashboard"),
        NOTIFICATION_CENTER("notification_center");

        private String eventString;

        private CommunitySource(String eventString) {
            this.eventString = eventString;
        }

        public String getEventString() {
            return eventString;
        }
    }
}
