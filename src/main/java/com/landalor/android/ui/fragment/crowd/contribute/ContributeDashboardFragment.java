/*
 * Shows a contribute dashboard of four tabs, each a ContributeListFragment page in a ViewPager,
 * with a TabLayout whose tabs use custom icon-and-badge views. onCreate picks the opening action
 * and the analytics source from saved state, fragment arguments, the activity intent or the shared
 * ContributeViewModel, in that order. ensureContentView then builds the pager and tabs and opens
 * the chosen tab. One DashboardListener handles both page and tab events: it recolors the
 * indicator, logs a dashboard event the first time each tab is shown, and animates the tab views.
 * The per-tab logged flags go through saved state, so recreating the fragment does not log an
 * event twice.
 */
package com.landalor.android.ui.fragment.crowd.contribute;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.ui.fragment.crowd.ContributeListFragment;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.lang.ref.WeakReference;

import app.ui.R;
import app.ui.UserAccountManager;
import app.ui.CommunityActivity;
import app.ui.AnalyticsHelper;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.CrowdMenuHelper;
import app.ui.CrowdNotificationsHelper;
import android.support.v4.app.FragmentPagerAdapter;
import app.ui.ViewModelLookup;
import app.ui.ColorUtils;

public class ContributeDashboardFragment extends MXMFragment {
    /**
     * These string resources are both the pager titles in TabsAdapter.getPageTitle and the labels
     * that TabHolder sets on the custom tab views.
     */
    private static final int addTabId = R.string.fragment_contribute_dashboard_add;
    private static final int syncTabId = R.string.fragment_contribute_dashboard_sync;
    private static final int translateTabId = R.string.fragment_contribute_dashboard_translate;
    private static final int reviewTabId = R.string.fragment_contribute_dashboard_review;

    /**
     * pager, pagerAdapter and tabLayout stay null until ensureContentView runs, which is why
     * onSaveInstanceState and updateIndicatorColor check pager first.
     */
    private ViewPager pager;
    private TabsAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Ordinal of the analytics source, passed to every page and logged with each dashboard event;
     * onPageSelected switches it to DASHBOARD once the user changes tabs.
     */
    private CommunityActivity.CommunitySource source;
    /**
     * The tab to open on; it is set on every path through onCreate and read once ensureContentView
     * runs.
     */
    private CrowdMenuHelper.CrowdActionType action;
    /**
     * One flag per tab, set by trackDashboardShown, so each dashboard event is logged at most
     * once; all four are written in onSaveInstanceState and read back in onCreate.
     */
    private boolean addTraced;
    private boolean syncTraced;
    private boolean translateTraced;
    private boolean reviewTraced;

    /**
     * The array order is the pager position order (0 SYNC, 1 EDIT, 2 TRANSLATE, 3 REVIEW). This
     * can differ from enum ordinal order, so positions go through getTabIndex and getActionAt,
     * while bundles store enum ordinals.
     */
    public static final CrowdMenuHelper.CrowdActionType[] tabActions = {CrowdMenuHelper.CrowdActionType.SYNC,
            CrowdMenuHelper.CrowdActionType.EDIT,
            CrowdMenuHelper.CrowdActionType.TRANSLATE,
            CrowdMenuHelper.CrowdActionType.REVIEW};

    @Override
    public String getActionBarTitle() {
        if(shouldShowTitle()) {
            return getString(R.string.bottom_sheet_contribute_title);
        }
        return "";
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore path: each stored int is an enum ordinal looked up through values(). A missing
        // key falls back to 0, the first constant.
        if(savedInstanceState != null) {
            source = CommunityActivity.CommunitySource.values()[savedInstanceState.getInt("CommunityActivity.EXTRA_SOURCE", 0)];
            action = CrowdMenuHelper.CrowdActionType.values()[savedInstanceState.getInt("CommunityActivity.EXTRA_ACTION", 0)];

            addTraced = savedInstanceState.getBoolean("addTraced");
            syncTraced = savedInstanceState.getBoolean("syncTraced");
            translateTraced = savedInstanceState.getBoolean("translateTraced");
            reviewTraced = savedInstanceState.getBoolean("reviewTraced");
        } else {
            // Fresh path: the source comes from the activity intent, and from the first constant
            // when there is no activity or intent.
            if(getActivity() != null && getActivity().getIntent() != null) {
                source = CommunityActivity.CommunitySource.values()[getActivity().getIntent().getIntExtra("CommunityActivity.EXTRA_SOURCE", 0)];
            } else {
                source = CommunityActivity.CommunitySource.values()[0];
            }

            addTraced = false;
            syncTraced = false;
            translateTraced = false;
            reviewTraced = false;

            // An action passed in the fragment arguments takes priority over the activity intent.
            if(getArguments() != null) {
                Object actionObj = getArguments().getInt("CommunityActivity.EXTRA_ACTION");
                if(actionObj instanceof Integer) {
                    action = CrowdMenuHelper.CrowdActionType.values()[(Integer) actionObj];
                }
            }

            // With no action argument, the intent extra decides. Its default is ordinal 0, or
            // TRANSLATE's ordinal when the view model reports no local sync tracks and the
            // streaming service cannot be used.
            if(action == null) {
                int defaultTab = 0;
                ContributeViewModel model = ViewModelLookup.of(getActivity()).get(ContributeViewModel.class);
                if(model.shouldLoadTracks()) {
                    defaultTab = CrowdMenuHelper.CrowdActionType.TRANSLATE.ordinal();
                }

                action = CrowdMenuHelper.CrowdActionType.values()[getActivity().getIntent().getIntExtra("CommunityActivity.EXTRA_ACTION", defaultTab)];
            }

            // Logs the opening tab only on fresh creation; a restored instance already has its
            // flags set.
            trackDashboardShown(action);

            if(!UserAccountManager.hasSelectedAccount(getActivity())) {
                Bundle bundle = new Bundle();
                bundle.putString("section", "contribute");
                AnalyticsHelper.logEvent("onboard_tabbar_showed", bundle);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Builder().withLayout(R.layout.fragment_contribute_dashboard).build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        // The base call comes first so getContentView returns the inflated layout used below.
        super.ensureContentView();

        tabLayout = (TabLayout) getContentView().findViewById(R.id.fragment_contribute_dashboard_indicator);
        pager = (ViewPager) getContentView().findViewById(R.id.fragment_contribute_dashboard_pager);
        // A limit of 4 covers every other page of the 4 on either side, so all list fragments stay
        // alive while switching tabs.
        pager.setOffscreenPageLimit(4);
        pager.addOnPageChangeListener(listener);
        pagerAdapter = new TabsAdapter(this);
        pager.setAdapter(pagerAdapter);
        // The same listener object gets both ViewPager page events and TabLayout selection events.
        tabLayout.addOnTabSelectedListener(listener);
        tabLayout.setupWithViewPager(pager);

        // Runs after setupWithViewPager, which creates the tabs from the adapter, so the custom
        // views are set on tabs that already exist. getTabIndex(actionAt) equals i here, and the
        // opening state is applied without animation.
        for(int i = 0; i < pagerAdapter.getCount(); i++) {
            CrowdMenuHelper.CrowdActionType actionAt = getActionAt(i);
            if(actionAt == null) continue;
            TabLayout.Tab tab = tabLayout.getTabAt(getTabIndex(actionAt));
            if(tab == null) continue;
            TabHolder tabHolder = new TabHolder(getContext(), this, tabLayout, actionAt);
            tabHolder.setSelectedState(action == actionAt, false);
            tab.setCustomView(tabHolder.tabView);
        }

        // Converts the enum action to its pager position before selecting it, then matches the
        // indicator color to that page.
        int tabIndex = getTabIndex(action);
        pager.setCurrentItem(tabIndex);
        updateIndicatorColor();

        showContent();
    }

    @Override
    public void hideActionBar() {
        super.hideActionBar();
        // Rebuilds the options menu once the action bar is hidden.
        invalidateMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Before the view is built there is no current page and no action is stored, so a restore
        // falls back to ordinal 0.
        CrowdMenuHelper.CrowdActionType section = null;
        if(pager != null) {
            section = getActionAt(pager.getCurrentItem());
        }

        if(section != null) {
            outState.putInt("CommunityActivity.EXTRA_ACTION", section.ordinal());
        }

        // source is set on every path of onCreate, so it is always written.
        outState.putInt("CommunityActivity.EXTRA_SOURCE", source.ordinal());

        outState.putBoolean("addTraced", addTraced);
        outState.putBoolean("syncTraced", syncTraced);
        outState.putBoolean("translateTraced", translateTraced);
        outState.putBoolean("reviewTraced", reviewTraced);
    }

    /**
     * Linear search over tabActions; returns -1 when the action is not one of the tabs.
     */
    private int getTabIndex(CrowdMenuHelper.CrowdActionType action) {
        for (int i = 0; i < tabActions.length; i++) {
            if(tabActions[i] == action) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The dashboard is the screen the community activity opened with, not one shown over the hub.
     */
    private boolean shouldShowTitle() {
        // True when there is no fragment manager or its back stack is empty.
        return getFragmentManager() == null || getFragmentManager().getBackStackEntryCount() == 0;
    }

    /**
     * Returns null for any position outside tabActions, so callers skip that tab instead of
     * indexing past the array.
     */
    private CrowdMenuHelper.CrowdActionType getActionAt(int index) {

        if(tabActions == null) return null;
        if(index < 0 || index >= tabActions.length) return null;

        return tabActions[index];
    }

    private void updateIndicatorColor() {
        // Does nothing until ensureContentView has created the pager.
        if(pager == null) return;

        CrowdMenuHelper.CrowdActionType actionAt = getActionAt(pager.getCurrentItem());
        if(actionAt == null) return;

        tabLayout.setSelectedTabIndicatorColor(actionAt.getColor(getContext()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.contribute_menu, menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        CrowdNotificationsHelper.notifyListeners();

        // Restyles the toolbar title on every resume: black text in the medium font, with the
        // title display turned on when a support action bar is present.
        if(getActivity() != null && getHostActivity().getMXMActionBar() != null) {
            final TextView v = ToolbarUtils.getTitleView(getHostActivity().getMXMActionBar());

            v.setTextColor(ColorUtils.getColor(getActivity(), R.color.black));
            v.setTypeface(TypefaceHelper.FontAsset.GORDITA_MEDIUM.getTypeface(getActivity()));

            if (getSupportActionBarCompat() != null) {
                getSupportActionBarCompat().setDisplayShowTitleEnabled(true);
            }
        }
    }

    /**
     * Each case checks and sets its own flag before logging. For example, swiping SYNC → EDIT →
     * SYNC logs sync_dashboard_showed and add_dashboard_showed once each, and the second SYNC
     * visit logs nothing. The source sent is whatever source holds at call time.
     */
    private void trackDashboardShown(CrowdMenuHelper.CrowdActionType action) {
        if(action == null) return;

        boolean needToTrack = false;
        String eventString = null;
        switch (action) {
            case EDIT:
                if(!addTraced) {
                    eventString = "add_dashboard_showed";
                    needToTrack = true;
                    addTraced = true;
                }
                break;

            case SYNC:
                if(!syncTraced) {
                    eventString = "sync_dashboard_showed";
                    needToTrack = true;
                    syncTraced = true;
                }
                break;

            case TRANSLATE:
                if(!translateTraced) {
                    eventString = "translation_dashboard_showed";
                    needToTrack = true;
                    translateTraced = true;
                }
                break;

            case REVIEW:
                if(!reviewTraced) {
                    eventString = "review_dashboard_showed";
                    needToTrack = true;
                    reviewTraced = true;
                }
                break;
        }

        if(!needToTrack) return;

        Bundle bundle = new Bundle();
        bundle.putString("source", source.getEventString());
        AnalyticsHelper.logEvent(eventString, bundle);
    }

    @Override
    public void showContent() {
        super.showContent();
        updateActionBar();
    }

    /**
     * One shared instance, registered in ensureContentView for both pager and tab events.
     */
    private DashboardListener listener = new DashboardListener();

    class DashboardListener implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {
        private DashboardListener() {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateIndicatorColor();
            // Switches the source before tracking, so events logged after a tab change report the
            // dashboard as their source.
            source = CommunityActivity.CommunitySource.DASHBOARD;
            trackDashboardShown(getActionAt(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if(tab != null && tab.getCustomView() != null) {
                // TabHolder stores itself as the tag of its tab view, which is how the holder is
                // found again from the tab.
                TabHolder holder = (TabHolder) tab.getCustomView().getTag();
                holder.setSelectedState(true, true);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if(tab != null && tab.getCustomView() != null) {
                TabHolder holder = (TabHolder) tab.getCustomView().getTag();
                holder.setSelectedState(false, true);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    /**
     * Holds the dashboard through a WeakReference and returns null or an empty title once the
     * dashboard has been collected.
     */
    static class TabsAdapter extends FragmentPagerAdapter {
        private WeakReference<ContributeDashboardFragment> fragmentRef;

        TabsAdapter(ContributeDashboardFragment fragment) {
            // Uses the child fragment manager, so the list pages are nested inside this fragment.
            super(fragment.getChildFragmentManager());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            ContributeDashboardFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if(fragment == null) return null;

            CrowdMenuHelper.CrowdActionType action = fragment.getActionAt(position);
            if(action == null) return null;

            Bundle args = new Bundle();
            args.putInt("CommunityActivity.EXTRA_ACTION", action.ordinal());
            // Each page receives its action's enum ordinal and the source as it stands when the
            // page is created.
            args.putInt("CommunityActivity.EXTRA_SOURCE", fragment.source.ordinal());

            Fragment f = new ContributeListFragment();
            f.setArguments(args);

            return f;
        }

        @Override
        public int getCount() {
            return tabActions.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ContributeDashboardFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if(fragment == null) return "";

            CrowdMenuHelper.CrowdActionType action = fragment.getActionAt(position);
            if(action == null) return "";

            // -1 marks an action with no title, which yields an empty string.
            int resId = -1;
            switch (action) {
                case SYNC:
                    resId = syncTabId;
                    break;

                case EDIT:
                    resId = addTabId;
                    break;

                case REVIEW:
                    resId = reviewTabId;
                    break;

                case TRANSLATE:
                    resId = translateTabId;
                    break;
            }

            if(resId < 0) return "";

            return fragment.getString(resId);
        }
    }

    /**
     * Owns one custom tab view: an icon, a colored badge and a title. The holder is stored as the
     * view's tag so listener callbacks can reach it.
     */
    static class TabHolder {
        ViewGroup tabView;
        ImageView iconView;
        ImageView badgeView;
        TextView titleView;
        WeakReference<ContributeDashboardFragment> fragmentRef;

        private TabHolder(Context context, ContributeDashboardFragment fragment, ViewGroup root, CrowdMenuHelper.CrowdActionType action) {
            // With no context or fragment, it returns before inflating, and all view fields stay
            // null.
            if(context == null || fragment == null) return;

            fragmentRef = new WeakReference<>(fragment);

            tabView = (ViewGroup) LayoutInflater.from(context)
                    .inflate(R.layout.fragment_contribute_dashboard_tab, root, false);
            iconView = (ImageView) tabView.findViewById(R.id.icon);
            badgeView = (ImageView) tabView.findViewById(R.id.badge);
            titleView = (TextView) tabView.findViewById(R.id.title);

            // Gives each tab an equal share of the screen width; for example, 1080 px / 4 tabs = a
            // minimum of 270 px. pagerAdapter must already be set, which ensureContentView does
            // before creating holders.
            float width = (float) ViewUtils.getScreenWidth(context) / fragment.pagerAdapter.getCount();
            tabView.setMinimumWidth((int) width);

            int titleId = -1;
            int iconId = -1;
            switch (action) {
                case SYNC:
                    titleId = syncTabId;
                    iconId = R.drawable.bs_attribution_sync;
                    break;
                case TRANSLATE:
                    titleId = translateTabId;
                    iconId = R.drawable.bs_attribution_translate;
                    break;
                case REVIEW:
                    titleId = reviewTabId;
                    iconId = R.drawable.bs_attribution_review;
                    break;
                case EDIT:
                    titleId = addTabId;
                    iconId = R.drawable.bs_attribution_edit;
                    break;
            }

            if(titleId > 0) {
                titleView.setText(titleId);
            }

            if(iconId > 0) {
                iconView.setImageResource(iconId);
            }

            // The badge is a filled oval in the action's color, the same color the indicator uses
            // for that tab.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(action.getColor(context));
            badgeView.setImageDrawable(bg);
            tabView.setTag(this);
        }

        /**
         * ratio is the badge width divided by the icon height. For example, with a 12 px badge and
         * a 36 px icon, ratio = 1/3. When selected, the icon is shown at scale 1 and alpha 1, and
         * the badge scales to 3 to match the icon's size. When unselected, the icon shrinks to 1/3
         * with alpha 0 and the badge returns to scale 1, leaving only the small colored dot.
         */
        public void setSelectedState(boolean selected, boolean animated) {
            int titleColor = ColorUtils.getColor(titleView.getContext(), selected ? R.color.black : R.color.black_50a);
            titleView.setTextColor(titleColor);

            final float ratio = (float) badgeView.getLayoutParams().width / iconView.getLayoutParams().height;
            float secondaryViewRatio = ratio;
            if(selected) {
                secondaryViewRatio = 1;
            }

            float alpha = 0;
            if(selected) {
                alpha = 1.0f;
            }

            float mainViewRatio = 1;
            if(selected) {
                mainViewRatio = 1/ratio;
            }

            if(animated) {
                ViewPropertyAnimator mainViewAnim = iconView.animate();
                // Cancelling any running animation first lets quick tab changes start from the
                // current values instead of competing with an older animation.
                mainViewAnim.cancel();
                mainViewAnim.scaleX(secondaryViewRatio).scaleY(secondaryViewRatio).alpha(alpha).start();

                ViewPropertyAnimator badgeViewAnim = badgeView.animate();
                badgeViewAnim.cancel();
                badgeViewAnim.scaleX(mainViewRatio).scaleY(mainViewRatio).start();
            } else {
                iconView.setScaleX(secondaryViewRatio);
                iconView.setScaleY(secondaryViewRatio);
                iconView.setAlpha(alpha);

                badgeView.setScaleX(mainViewRatio);
                badgeView.setScaleY(mainViewRatio);
            }
        }
    }
}
