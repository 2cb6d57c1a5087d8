/*
 * Shows a paged leaderboard of users ranked by weekly score. Each load asks the API client for the
 * next page of ten users, filtered by the signed-in user's country when one is known. Rows are
 * bound by the base leaderboard fragment and then get the weekly score, and tapping a row opens
 * that user's profile. A scroll listener keeps the action bar shadow in step with the list's
 * scroll position.
 */
package com.landalor.android.ui.fragment.crowd.contribute;

import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;
import com.landalor.android.ui.fragment.profile.BaseArtistLeaderboardFragment;

import java.util.ArrayList;

import app.ui.R;
import app.ui.BaseResponse;
import app.ui.CrowdUserHandler;
import app.ui.MxmApplication;
import app.ui.ProfileGamificationActivity;
import app.ui.RequestPriority;

public class WeeklyTopContributorsFragment extends BaseArtistLeaderboardFragment {

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // canScrollVertically(-1) is true once the list has moved away from its top, so the shadow
        // appears only after the user scrolls down. The host activity is checked each time because
        // the fragment may be detached.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (getHostActivity() != null) {
                    getHostActivity().setActionBarDropshadowVisible(recyclerView.canScrollVertically(-1));
                }
            }
        });

    }

    @Override
    protected void bindItem(EndlessListFragment.ItemViewHolder holder, Parcelable item, int position) {
        bindUserRow(holder, (MXMCrowdUser) item, position);
    }

    @Override
    public String getActionBarTitle() {
        // Returns an empty title while the fragment has no activity.
        return getActivity() != null ? getActivity().getString(R.string.weekly_top_contributors) : "";
    }

    @Override
    protected BaseResponse loadPage() {
        return loadLeaderboard();
    }

    @Override
    protected CrowdUserHandler loadLeaderboard() {
        // Stays null when there is no user, no location or an empty country code, and the request
        // is then sent without a country.
        String countryCode = null;
        MXMCoreUser user = MXMCoreUser.getInstance(getActivity());
        if(user != null && user.getLocation() != null && !TextUtils.isEmpty(user.getLocation().getCountryCode()) ) {
            countryCode = user.getLocation().getCountryCode();
        }

        // Requests the page numbered by currentPage, ten users per page, at foreground priority.
        final CrowdUserHandler l = MxmApplication.getApiClient().getChartUsers(getActivity(),

                countryCode,
                currentPage,
                10,
                new MXMTurkey(RequestPriority.FOREGROUND));


        ArrayList list = l.getList();
        // Only a non-null list advances currentPage and refreshes queryValue, so a failed load
        // leaves the page number alone and the next call asks for the same page again.
        if (list != null) {
            pendingItems.addAll(list);
            currentPage++;
            queryValue = System.currentTimeMillis();
        }

        return l;
    }

    @Override
    protected void bindUserRow(EndlessListFragment.ItemViewHolder viewHolder, MXMCrowdUser user, int position) {
        super.bindUserRow(viewHolder, user, position);

        BaseArtistLeaderboardFragment.LeaderboardUserHolder holder = (BaseArtistLeaderboardFragment.LeaderboardUserHolder) viewHolder;
        // Runs after the base binding so the weekly score replaces whatever the base class put in
        // the score view.
        holder.scoreView.setText(String.valueOf(user.getWeeklyScore()));
    }

    @Override
    protected void onUserClicked(View v, MXMCrowdUser user) {
        super.onUserClicked(v, user);
        // Base click handling runs first, then the profile screen opens.
        ProfileGamificationActivity.startProfile(getActivity(), user);
    }
}
