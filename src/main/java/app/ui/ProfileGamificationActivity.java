/*
 * Shows one of three profile screens, chosen by an integer type extra: 0 for gamification, 1 for
 * favorites, 2 for music-ID results. The static create* methods build the intent through
 * createIntent, and the start* methods launch it. createProfileIntent also attaches the user as a
 * Parcelable. onCreatePane reads the type back and, for the gamification screen, passes the user
 * to the fragment in its arguments.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.profile.ProfileFavoritesFragment;
import com.landalor.android.ui.fragment.profile.ProfileGamificationFragment;
import com.landalor.android.ui.fragment.profile.ProfileMusicIDResultsFragment;

public class ProfileGamificationActivity extends MxmActivity {

    /**
     * The same key is used in the intent and in the fragment arguments, so the fragment reads the
     * user under this name.
     */
    public static final String EXTRA_USER = "EXTRA_USER";
    public static final String EXTRA_TYPE = "ProfileGamificationActivity.EXTRA_TYPE";

    /**
     * Starts this new activity.
     *
     * @param activity
     *            the activity to use as a context.
     */
    public static void startProfile(final Context activity, final MXMCrowdUser user) {
        if (activity == null)
            return;

        activity.startActivity(createProfileIntent(activity, user));
    }

    public static void startProfileDefault(final Context activity) {
        startProfile(activity, null);
    }

    public static void startProfileMusicId(final Context activity) {
        if (activity == null)
            return;
        activity.startActivity(createMusicIdIntent(activity));
    }

    public static Intent createProfileIntent(final Context activity, final MXMCrowdUser user) {
        Intent intent = createIntent(activity, 0);
        if (user != null) {
            intent.putExtra(EXTRA_USER, (Parcelable) user);
        }
        return intent;
    }

    public static Intent createGamificationIntent(final Context activity) {
        return createIntent(activity, 0);
    }

    public static Intent createFavoritesIntent(final Context activity) {
        return createIntent(activity, 1);
    }

    public static Intent createMusicIdIntent(final Context activity) {
        return createIntent(activity, 2);
    }

    private static Intent createIntent(final Context activity, int type) {
        // A null context gives a null intent. startProfile and startProfileMusicId check for null
        // first, but callers of the create* methods must check for themselves.
        if (activity == null)
            return null;
        Intent intent = new Intent(activity, ProfileGamificationActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    @Override
    public Fragment onCreatePane() {
        int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        MXMFragment fragment = null;
        // An unknown type falls through to default and shows the gamification screen, as does a
        // missing extra, which reads as 0.
        switch (type) {
            case 1:
                fragment = new ProfileFavoritesFragment();
                break;
            case 2:
                fragment = new ProfileMusicIDResultsFragment();
                break;
            case 0:
            default:
                ProfileGamificationFragment gamificationFragment = new ProfileGamificationFragment();
                // Without a user extra, the gamification fragment gets no arguments at all.
                if (getIntent() != null && getIntent().hasExtra(EXTRA_USER)) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(EXTRA_USER, getIntent().getParcelableExtra(EXTRA_USER));
                    gamificationFragment.setArguments(bundle);
                }
                fragment = gamificationFragment;
        }
        return fragment;
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

}
