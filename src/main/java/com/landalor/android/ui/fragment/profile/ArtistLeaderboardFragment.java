/*
 * Leaderboard of users for an artist, as shown inside the profile gamification activity. On a
 * fresh creation it sends an analytics event naming the source. When the network is connected it
 * shows a score tip pinned to the bottom of the view, which hides itself with an animation after
 * six seconds. The tipShown flag is carried through saved state so the tip is not shown again, and
 * clicking a user opens that user's profile.
 */
package com.landalor.android.ui.fragment.profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.artist.ArtistDetailLyricsFragment;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.AnalyticsHelper2;
import app.ui.GamificationTipHolder;
import app.ui.NetworkUtils;
import app.ui.ProfileGamificationActivity;
import app.ui.TipHolder;

public class ArtistLeaderboardFragment extends BaseArtistLeaderboardFragment {

    private boolean tipShown;
    private GamificationTipHolder tipView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be present here, because the source and the initial tip flag are read
        // from them.
        String source = args.getString("KEY_SOURCE");
        // The event is sent only on a fresh creation, not on restore. The flag comes from the
        // arguments the first time and from saved state afterwards.
        if (savedInstanceState == null) {
            Bundle properties = new Bundle();
            properties.putString("source", source);
            AnalyticsHelper2.sendFacebookEvent("artists_leaderboard_showed", properties);

            tipShown = args.getBoolean("KEY_TIP_SHOWED");
        } else {
            tipShown = savedInstanceState.getBoolean("KEY_TIP_SHOWED");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_TIP_SHOWED", tipShown);
    }

    @Override
    public String getActionBarTitle() {
        // A title, the artist name, is given only inside the gamification activity and only once
        // the artist is known.
        if (artist == null || !(getActivity() instanceof ProfileGamificationActivity))
            return null;
        return artist.getName();
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            showTip(TipHolder.TipType.GAMIFICATION_USER_SCORE);
        }
    }

    @Override
    public void retryLoad() {
        // When the host's current fragment is an artist lyrics screen, the retry goes to that
        // fragment; otherwise the list reloads itself.
        MXMFragment currentFragment = (MXMFragment) getHostActivity().getFragment();
        if (currentFragment instanceof ArtistDetailLyricsFragment) {
            currentFragment.retryLoad();
        } else {
            super.retryLoad();
        }
    }

    public void showTip(final TipHolder.TipType tip) {
        try {
            // Skipped for a null tip, for a tip already shown, or outside the gamification
            // activity.
            if (tip == null || tipShown)
                return;
            if (!(getActivity() instanceof ProfileGamificationActivity))
                return;

            // Built once and bound to the current user and the artist's score; later calls reuse
            // it.
            if (tipView == null) {
                tipView = (GamificationTipHolder) TipHolder.create(getContext(), tip, (ViewGroup) getView());
                tipView.bindUser(currentUser, artist.getScore());
            }
            // The tip is added only if it has no parent yet: full width, wrapped height,
            // bottom-centred. The layout params expect the root view to be a FrameLayout.
            if (tipView.getParentView() == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                ((ViewGroup) getView()).addView(tipView.getRoot(), params);
            }
            tipView.getRoot().setVisibility(View.VISIBLE);
            // Schedules an animated hide 6000 ms after the tip is shown.
            tipView.getRoot().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTip(true);
                }
            }, 6000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideTip(boolean animated) {
        try {
            if (tipView == null)
                return;
            final ViewGroup container = (ViewGroup) getView();
            if (container == null)
                return;
            // The immediate path removes the view but leaves tipShown unchanged. The animated path
            // slides the tip 100 px down while fading it out, and only then removes it.
            if (!animated) {
                container.removeView(tipView.getRoot());
                tipView = null;
            } else {
                tipView.getRoot()
                        .animate()
                        .translationY(100)
                        .alpha(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                try {
                                    container.removeView(tipView.getRoot());
                                    tipView = null;
                                    // Only the animated hide marks the tip as shown, and that flag
                                    // is what onSaveInstanceState keeps.
                                    tipShown = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onUserClicked(View view, MXMCrowdUser user) {
        super.onUserClicked(view, user);
        ProfileGamificationActivity.startProfile(getActivity(), user);
    }

}
