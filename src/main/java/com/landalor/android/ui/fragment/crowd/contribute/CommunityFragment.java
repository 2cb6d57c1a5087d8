/*
 * Builds the contribute dashboard, which shows either a list for a signed-in user or an inflated
 * sign-in panel for a signed-out one. The list is one BinderMapAdapter filled by numbered slots: 0
 * and 5 are added when the views are set up, 1–2 come from the recommended-tracks LiveData and 3–4
 * from the weekly-contributors LiveData, both observed in onActivityCreated. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, calls showLayoutForAccount again whenever
 * a credential action arrives. Unread notification counts arrive between onStart and onStop and
 * are drawn into the menu badge through invalidateMenu. Analytics events for the REVIEW, SYNC,
 * TRANSLATE and EDIT dashboards are sent at most once each, guarded by flags kept in the saved
 * state.
 */
package com.landalor.android.ui.fragment.crowd.contribute;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.util.HashMap;
import java.util.List;

import app.ui.UserAccountManager;
import app.ui.AccountType;
import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.BinderMapAdapter;
import app.ui.ColorUtils;
import app.ui.CommunityActivity;
import app.ui.CrowdMenuHelper;
import app.ui.CrowdNotificationsHelper;
import app.ui.CurrentLevelAdapter;
import android.support.v7.widget.DividerItemDecoration;
import app.ui.FragmentLifecycleCallbacks;
import app.ui.LoginActivity;
import app.ui.MxmActivity;
import app.ui.NotificationsActivity;
import app.ui.ProfileGamificationActivity;
import android.arch.lifecycle.Observer;
import app.ui.RoundedButtonDrawable;
import app.ui.SingleTypeDialogItem;
import app.ui.SpacedTextView;
import app.ui.TracksAdapter;
import app.ui.ToolbarUtils;
import app.ui.ViewModelLookup;
import app.ui.ViewUtils;
import app.ui.UiUtils;
import app.ui.WeeklyContributorsAdapter;
import app.ui.WelcomeAdapter;

/**
 * Implements UnreadCountListener so that CrowdNotificationsHelper can push unread counts to this
 * fragment while it is registered in onStart.
 */
public class CommunityFragment extends MXMFragment implements CrowdNotificationsHelper.UnreadCountListener {
    /**
     * The tracks observer walks this array in this order. Each action with a non-empty track list
     * calls addBinder again with the same keys 1 and 2.
     */
    public static final CrowdMenuHelper.CrowdActionType[] ACTIONS = new CrowdMenuHelper.CrowdActionType[]{
            CrowdMenuHelper.CrowdActionType.SYNC,
            CrowdMenuHelper.CrowdActionType.EDIT,
            CrowdMenuHelper.CrowdActionType.TRANSLATE,
            CrowdMenuHelper.CrowdActionType.REVIEW,
    };
    /**
     * Stub for the signed-out panel. It is inflated only when onEmptyState runs.
     */
    private ViewStub loggedOutStub;
    private View loggedInLayout;
    /**
     * Stays null until onEmptyState inflates the stub. ensureContentView resets it, so showContent
     * checks it for null before hiding it.
     */
    private View loggedOutLayout;
    private RecyclerView recyclerView;
    /**
     * Action bar title view. It shows the title text only while the list is scrolled away from its
     * top.
     */
    private TextView actionBarTitle;
    private CommunityActivity.CommunitySource source;
    /**
     * Last count from onUnreadCountChanged. onPrepareOptionsMenu reads it to draw the badge.
     */
    private int notificationCount;
    /**
     * Slots used here: 0 welcome, 1–2 recommended tracks, 3–4 weekly contributors, 5 current
     * level.
     */
    private BinderMapAdapter adapter;
    private CrowdMenuHelper.CrowdActionType action;
    private CredentialReceiver receiver = new CredentialReceiver();
    /**
     * These four flags make trackDashboardShown send each dashboard event once. They are saved in
     * onSaveInstanceState, so recreating the fragment does not send the event again.
     */
    private boolean addTraced;
    private boolean syncTraced;
    private boolean translateTraced;
    private boolean reviewTraced;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must list the same three actions that CredentialReceiver.onReceive handles. The receiver
        // is registered on the application object, so onDestroy must unregister it, with the same
        // null check.
        IntentFilter filter = new IntentFilter();
        filter.addAction("CredentialService.RESULT_CREDENTIAL_POST");
        filter.addAction("CredentialService.RESULT_MXM_LOGIN");
        filter.addAction("CredentialService.RESULT_MXM_LOGOUT");

        if (getMxmApplication() != null) {
            getMxmApplication().registerReceiver(receiver, filter);
        }

        // Taken from the host activity's action bar before any content view exists.
        // updateActionBarForScroll checks it for null.
        actionBarTitle = ToolbarUtils.getTitleView(getHostActivity().getMXMActionBar());
        // Restores the enums from their ordinals, mirroring onSaveInstanceState. A missing key
        // gives 0, the first constant, and an ordinal outside values() would throw
        // ArrayIndexOutOfBoundsException.
        if (savedInstanceState != null) {
            source = CommunityActivity.CommunitySource.values()[savedInstanceState.getInt("CommunityActivity.EXTRA_SOURCE", 0)];
            action = CrowdMenuHelper.CrowdActionType.values()[savedInstanceState.getInt("CommunityActivity.EXTRA_ACTION", 0)];
            addTraced = savedInstanceState.getBoolean("addTraced");
            syncTraced = savedInstanceState.getBoolean("syncTraced");
            translateTraced = savedInstanceState.getBoolean("translateTraced");
            reviewTraced = savedInstanceState.getBoolean("reviewTraced");
        } else {
            // A fresh start reads the same keys from the launching intent. Only this branch sends
            // the dashboard and onboarding events.
            source = CommunityActivity.CommunitySource.values()[getActivity().getIntent().getIntExtra("CommunityActivity.EXTRA_SOURCE", 0)];
            action = CrowdMenuHelper.CrowdActionType.values()[getActivity().getIntent().getIntExtra("CommunityActivity.EXTRA_ACTION", 0)];
            addTraced = false;
            syncTraced = false;
            translateTraced = false;
            reviewTraced = false;
            // Runs after all four flags are reset to false, so the event for the starting action
            // is always sent here.
            trackDashboardShown(action);
            // Sends the onboarding event only when no account is selected.
            if (!UserAccountManager.hasSelectedAccount(getActivity())) {
                Bundle bundle = new Bundle();
                bundle.putString("section", "contribute");
                AnalyticsHelper.sendEvent("onboard_tabbar_showed", bundle);
            }
        }
        setHasOptionsMenu(true);
        // On resume, the drop shadow and title are recomputed from the list's current scroll
        // position.
        setLifecycleCallbacks(new FragmentLifecycleCallbacks() {
            @Override
            public void onResume(Fragment fragment) {
                super.onResume(fragment);
                updateActionBarForScroll();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getMxmApplication() != null) {
            getMxmApplication().unregisterReceiver(receiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loader is shown only when an account is selected. A signed-out user goes straight to
        // the sign-in panel.
        return new Builder().withLayout(R.layout.fragment_community).withLoaderVisible(UserAccountManager.hasSelectedAccount(getActivity())).build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // A new adapter is built on each call, and only slots 0 and 5 are present until the
        // LiveData observers add the others.
        loggedInLayout = getContentView().findViewById(R.id.logged_in_layout);
        loggedOutLayout = null;
        loggedOutStub = (ViewStub) getContentView().findViewById(R.id.fragment_community_logged_out_stub);

        adapter = new BinderMapAdapter();
        adapter.addBinder(0, new WelcomeAdapter(getHostActivityOf(MxmActivity.class)));
        adapter.addBinder(5, new CurrentLevelAdapter());
        // The 1 passed here is the vertical orientation, matching the vertical LinearLayoutManager
        // below.
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), 1);
        divider.setDrawable(ColorUtils.getDrawable(getContext(), R.drawable.home_divider));
        recyclerView = (RecyclerView) getContentView().findViewById(R.id.fragment_contribute_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                false));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        // Each scroll event re-evaluates the drop shadow and title.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateActionBarForScroll();
            }
        });
    }

    private void updateActionBarForScroll() {
        if (recyclerView != null && getActivity() != null) {

            // canScrollVertically(-1) is true once content sits above the top edge. For example,
            // at the top it returns false, so the shadow hides and the title becomes "". After
            // scrolling down it returns true, so both appear.
            boolean visibleDropShadow = recyclerView.canScrollVertically(-1);
            getHostActivity().setActionBarDropshadowVisible(visibleDropShadow);

            if (actionBarTitle != null) {
                actionBarTitle.setText(visibleDropShadow ? getActionBarTitle() : "");
            }
        }

    }


    @Override
    public String getActionBarTitle() {
        // Returns "" when the fragment is detached, so the title lookup cannot fail without an
        // activity.
        return getActivity() != null ? getActivity().getString(R.string.sidebar_contribute) : "";
    }

    @Override
    public void onEmptyState() {
        super.onEmptyState();
        // The action bar is hidden first, and hideActionBar then invalidates the menu.
        hideActionBar();
        loggedOutLayout = ViewUtils.inflateStub(getContentView(), loggedOutStub);

        // If the stub cannot be inflated, the method returns before changing visibility, so the
        // signed-in layout stays as it was.
        if (loggedOutLayout == null) {
            return;
        }

        SpacedTextView signInButton = (SpacedTextView) loggedOutLayout.findViewById(R
                .id.sing_in_button);
        if (signInButton != null) {
            // This is a colour resource id. The pressed colour darkens the resolved colour, and
            // the button has 10dp rounded corners.
            int normalColor = R.color.grapefruit;
            int pressedColor = UiUtils.darkenColor(ColorUtils.getColor(signInButton
                    .getContext(), normalColor));
            ViewUtils.setBackground(signInButton, new
                    RoundedButtonDrawable.Builder(getActivity()).setCornerRadius(ViewUtils.dpToPx(10, getActivity())).setNormalColorRes(normalColor).setPressedColor(pressedColor).build());

            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLogin();
                }
            });
        }

        // Swaps the layouts. showContent reverses this swap.
        loggedInLayout.setVisibility(View.GONE);
        loggedOutLayout.setVisibility(View.VISIBLE);
    }

    private void openLogin() {
        LoginActivity.startLogin(getActivity(), null, LoginActivity.DialogType.LOG_IN, 14, "contribute");
    }

    @Override
    public void hideActionBar() {
        super.hideActionBar();
        // Invalidates the menu so the options items are rebuilt after the bar is hidden.
        invalidateMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // source and action are always set in onCreate, so their ordinals can be saved here and
        // read back there.
        outState.putInt("CommunityActivity.EXTRA_SOURCE", source.ordinal());
        outState.putInt("CommunityActivity.EXTRA_ACTION", action.ordinal());
        outState.putBoolean("addTraced", addTraced);
        outState.putBoolean("syncTraced", syncTraced);
        outState.putBoolean("translateTraced", translateTraced);
        outState.putBoolean("reviewTraced", reviewTraced);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contribute_menu, menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Asks CrowdNotificationsHelper to notify its listeners while this fragment is still
        // registered, since it is only removed in onStop.
        CrowdNotificationsHelper.notifyListeners();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem notificationMenu = menu.findItem(R.id.menu_notification);
        if (notificationMenu != null && getActivity() != null) {
            // The badge view is inflated again on every prepare call. Each invalidateMenu
            // therefore redraws it with the current notificationCount.
            View actionView = getActivity().getLayoutInflater().inflate(R.layout
                    .contribute_option_menu_notification_layout, null);

            CrowdNotificationsHelper.bindBadge(actionView.findViewById(R.id
                    .contribute_notification_layout), (SpacedTextView) actionView.findViewById
                    (R.id.contribute_notification_tv), notificationCount);

            // Tapping the badge opens the notifications screen.
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), NotificationsActivity.class));
                }
            });

            notificationMenu.setActionView(actionView);
        }

        MenuItem profileItem = menu.findItem(R.id.menu_profile);
        if (profileItem != null) {

            // The avatar, 31dp square, sits left and vertically centred in a 48dp square frame
            // that becomes the menu item's action view.
            FrameLayout layout = new FrameLayout(getContext());

            ImageView iv = new ImageView(getContext());
            ViewUtils.loadUserAvatar(iv);
            int size = (int) ViewUtils.dpToPx(48f, getContext());
            int value = (int) ViewUtils.dpToPx(31f, getContext());
            layout.addView(iv);
            layout.setLayoutParams(new ActionBar.LayoutParams(size, size));

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(value, value);
            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            iv.setLayoutParams(lp);
            ViewUtils.setBackground(iv, ColorUtils.getDrawable(getContext(), R
                    .drawable.ripple_gray));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same login flow as the sign-in button when there is no account or
                    // the account is NONE. Otherwise it opens the profile.
                    AccountType accountType = UserAccountManager.getSelectedAccount(getActivity());
                    if (accountType == null || accountType.equals(AccountType.NONE)) {
                        openLogin();
                    } else {
                        Intent intent = new Intent(getActivity(), ProfileGamificationActivity.class);
                        startActivity(intent);
                    }
                }
            });

            profileItem.setActionView(layout);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The ViewModel is scoped to the activity, so the LiveData is shared with it and observed
        // with this fragment as lifecycle owner.
        ContributeViewModel model = ViewModelLookup.of(getActivity()).get(ContributeViewModel.class);
        model.getTracksLiveData().observe(this, new Observer<HashMap<CrowdMenuHelper.CrowdActionType, List<MXMCoreTrack>>>() {
            @Override
            public void onChanged(HashMap<CrowdMenuHelper.CrowdActionType, List<MXMCoreTrack>>
                                          integerListHashMap) {
                // If no action in ACTIONS has a non-empty list, slots 1 and 2 are removed so no
                // stale recommendation stays in the list.
                boolean recommend = false;
                for (int i = 0; i < ACTIONS.length; i++) {

                    CrowdMenuHelper.CrowdActionType currentType = ACTIONS[i];

                    List<MXMCoreTrack> tracks = integerListHashMap.get(currentType);
                    if (tracks != null && tracks.size() > 0) {
                        adapter.addBinder(1, new SingleTypeDialogItem(R.string.fragment_contribute_recommended_track));
                        TracksAdapter tracksAdapter = new TracksAdapter(getHostActivityOf(MxmActivity.class));
                        tracksAdapter.setTracks(tracks, currentType);
                        adapter.addBinder(2, tracksAdapter);
                        recommend = true;
                    }
                }

                if (!recommend) {
                    adapter.removeBinder(1);
                    adapter.removeBinder(2);
                }
            }
        });

        // This is a raw Observer. The value is cast unchecked to a list of crowd users.
        model.getCrowdUsersLiveData().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                setCrowdUsers((List<MXMCrowdUser>) o);
            }

            public void setCrowdUsers(List<MXMCrowdUser> crowdUsers) {
                // A null or empty list removes the heading and contributors slots, 3 and 4.
                if (crowdUsers != null && crowdUsers.size() > 0) {
                    adapter.addBinder(3, new SingleTypeDialogItem(R.string.community));
                    WeeklyContributorsAdapter weeklyAdapter = new WeeklyContributorsAdapter(getHostActivityOf(MxmActivity.class));
                    weeklyAdapter.setContributors(crowdUsers);
                    adapter.addBinder(4, weeklyAdapter);
                } else {
                    adapter.removeBinder(3);
                    adapter.removeBinder(4);
                }
            }
        });

        // Runs after both observers are attached, and chooses the signed-in content or the sign-in
        // panel.
        showLayoutForAccount();
    }

    /**
     * Example: the first call with TRANSLATE sets translateTraced and sends
     * "translation_dashboard_showed". A second call hits the break with trace still false and
     * returns before sending anything. A null action, or one outside the four cases, never sends.
     */
    private void trackDashboardShown(CrowdMenuHelper.CrowdActionType action) {
        if (action == null) {
            return;
        }
        String eventString = null;
        boolean trace = false;
        switch (action) {
            case REVIEW:
                if (reviewTraced) {
                    break;
                }
                trace = true;
                eventString = "review_dashboard_showed";
                reviewTraced = true;
                break;
            case SYNC:
                if (syncTraced) {
                    break;
                }
                trace = true;
                eventString = "sync_dashboard_showed";
                syncTraced = true;
                break;
            case TRANSLATE:
                if (translateTraced) {
                    break;
                }
                trace = true;
                eventString = "translation_dashboard_showed";
                translateTraced = true;
                break;
            case EDIT:
                if (addTraced) {
                    break;
                }
                trace = true;
                eventString = "add_dashboard_showed";
                addTraced = true;
                break;
            default:
                break;
        }

        if (!trace) {
            return;
        }

        Bundle bundle = new Bundle();
        // Relies on source already being set, which onCreate does before calling this method.
        bundle.putString("source", source.getEventString());
        AnalyticsHelper.sendEvent(eventString, bundle);
    }

    @Override
    public void onUnreadCountChanged(int count) {
        // Stores the count and invalidates the menu so onPrepareOptionsMenu redraws the badge with
        // it.
        notificationCount = count;
        invalidateMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receives counts only while started. onStop removes the listener again.
        CrowdNotificationsHelper.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CrowdNotificationsHelper.removeListener(this);
    }

    @Override
    public void showContent() {
        super.showContent();
        // The action bar is shown even when the layouts are not yet found. It returns early only
        // after that.
        showActionBar();

        if (loggedInLayout == null)
            return;

        loggedInLayout.setVisibility(View.VISIBLE);

        if (loggedOutLayout != null) {
            loggedOutLayout.setVisibility(View.GONE);
        }

    }


    @Override
    public void showActionBar() {
        super.showActionBar();
        invalidateMenu();
    }

    private void showLayoutForAccount() {
        // Picks the layout from whether an account is selected. Either way it ends with the drop
        // shadow hidden.
        boolean isLoggedIn = UserAccountManager.hasSelectedAccount(getActivity());

        if (isLoggedIn) {
            showContent();
        } else {
            onEmptyState();
        }

        setDropshadowVisible(false);
    }

    // Refreshes the logged-in / logged-out layout whenever the credentials change.
    class CredentialReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All three registered actions are handled the same way. The layout is re-chosen, then
            // the adapter is told to rebind its rows if it exists yet.
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }

            switch (intent.getAction()) {
                case "CredentialService.RESULT_CREDENTIAL_POST":
                case "CredentialService.RESULT_MXM_LOGIN":
                case "CredentialService.RESULT_MXM_LOGOUT":
                    showLayoutForAccount();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

}
