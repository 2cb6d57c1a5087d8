/*
 * Shows a user's gamification profile as a RecyclerView list built from three LiveData streams of
 * a view model: the user, their artists and their badges. ensureContentView creates the list and
 * its BinderMapAdapter. Each observer registered in onActivityCreated then builds section binders
 * and adds them to that adapter under fixed integer keys, so each emission writes the same slots
 * again. A null user swaps the list for an empty-state view inflated from a stub, while a non-null
 * user restores the list and rebuilds the options menu. Scrolling fades the action-bar shadow and
 * puts the user's name in the title once the name in the header leaves the screen, and the options
 * menu drives sign-out, profile edit, password change, help and link copying.
 */
package com.landalor.android.ui.fragment.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCrowdBadge;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.credential.MXMCoreCredential;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mxm.MXMLoginFragment;
import com.landalor.android.viewmodel.ProfileGamificationViewModel;
import com.wnafee.vector.compat.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.UserAccountManager;
import app.ui.AccountType;
import app.ui.AnalyticsHelper;
import app.ui.ArtistsHorizontalDelegate;
import app.ui.BadgeDetailDialog;
import app.ui.BinderMapAdapter;
import app.ui.ClipboardUtils;
import app.ui.ColorUtils;
import app.ui.ConfigManager;
import app.ui.AppLogger;
import app.ui.GamificationHelpActivity;
import app.ui.HorizontalBadgesSection;
import app.ui.LabelSection;
import app.ui.LoginActivity;
import app.ui.NetworkUtils;
import app.ui.ProfileHeaderAdapter;
import app.ui.R;
import android.arch.lifecycle.Observer;
import app.ui.RoundedButtonDrawable;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.ViewModelLookup;
import app.ui.ViewUtils;

public class ProfileGamificationFragment extends MXMLoginFragment {

    /**
     * Created in ensureContentView; every observer below writes into it, so it must exist before
     * the view model emits anything.
     */
    private BinderMapAdapter adapter;
    private ProfileGamificationViewModel viewModel;
    private ViewStub emptyStub;
    private ViewGroup emptyContainer;
    private RecyclerView recyclerView;
    /**
     * Shown by the host through getActionBarTitle, rewritten on every scroll pass and kept across
     * recreation through the saved state.
     */
    private String actionBarTitle;
    /**
     * Last value delivered by the user observer and null until the first emission; menu callbacks
     * and click handlers read it when they run, so they see the latest observed user.
     */
    private MXMCrowdUser user;
    /**
     * Reused on every scroll pass as the output of getGlobalVisibleRect, so no Rect is allocated
     * per scroll event.
     */
    private Rect visibleRect = new Rect();
    /**
     * One instance serves every logout dialog; it carries the account chosen in
     * onOptionsItemSelected until the user confirms.
     */
    private SignOutListener signOutListener;

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title survives recreation through onSaveInstanceState, and the analytics event is
        // sent only on a fresh creation, never when restoring.
        if (savedInstanceState != null) {
            actionBarTitle = savedInstanceState.getString("action_bar_title");
        } else {
            logProfileShown();
            actionBarTitle = "";
        }

        signOutListener = new SignOutListener();

        setHasOptionsMenu(true);

        // The shadow starts fully transparent and only fades in through updateActionBarForScroll.
        // Failures here are printed and not rethrown.
        try {
            getHostActivity().setActionBarDropshadowVisible(true);
            View shadow = getHostActivity().getMXMActionBarShadow();
            if (shadow != null) {
                shadow.setAlpha(0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_profile_gamification)
                .withConnectionError()
                .withLoaderVisible(true)
                .build(getActivity(), container);
    }

    @Override public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MXMCrowdUser extraUser = null;
        if (getArguments() != null) {
            extraUser = getArguments().getParcelable("EXTRA_USER");
        }

        // The EXTRA_USER argument, null when absent, is handed to the factory that builds the view
        // model for this fragment.
        viewModel = ViewModelLookup.of(this, new ProfileGamificationViewModel.Factory(getActivity().getApplication(), extraUser)).get(ProfileGamificationViewModel.class);

        // observe user
        viewModel.getUser().observe(this, new Observer<MXMCrowdUser>() {
            @Override public void onChanged(final MXMCrowdUser user) {
                onUserChanged(user);
            }

            // Stores the user before branching so menus and click handlers share the same value.
            // With a user, the header binder goes under the HEADER ordinal key, and
            // invalidateOptionsMenu makes the activity rebuild the menu so the own-profile or
            // external-profile menu is picked.
            void onUserChanged(final MXMCrowdUser user) {
                ProfileGamificationFragment.this.user = user;
                if (user == null) {
                    onEmptyState();
                } else {
                    // header
                    final ProfileHeaderAdapter delegate = new ProfileHeaderAdapter();
                    delegate.setUser(user);
                    adapter.addBinder(ProfileViewType.HEADER.ordinal(), delegate, true);
                    showContent();

                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }
        });

        // observe artists
        viewModel.getArtists().observe(this, new Observer<List<MXMCoreArtist>>() {
            @Override public void onChanged(final List<MXMCoreArtist> artists) {
                onArtistsChanged(artists);
            }

            void onArtistsChanged(final List<MXMCoreArtist> artists) {

                // Caps the list at ten entries: a list of 25 gives a subList view of indexes 0 to
                // 9 backed by the original list, a list of 7 is used as is, and null stays null.
                final List<MXMCoreArtist> subList;
                if (artists != null) {
                    final int topArtistsCount = 10;
                    if (artists.size() > topArtistsCount) {
                        subList = artists.subList(0, topArtistsCount);
                    } else {
                        subList = artists;
                    }
                } else {
                    subList = null;
                }

                // top artists title
                final LabelSection labelDelegate = new LabelSection();
                labelDelegate.setLabels(
                        getString(R.string.profile_gamification_artist_leaderboards),
                        getString(R.string.profile_gamification_view_all).toLowerCase());
                labelDelegate.setListener(new LabelSection.OnLabelClickListener() {
                    // Reads the user field at click time, so the artists screen gets whichever
                    // user was last observed, not the one current when this binder was built.
                    @Override public void onLabelClick(final Context context) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("extra_crowd_user",
                                user);
                        getHostActivity().switchContent(
                                new ProfileGamificationArtistsFragment(),
                                bundle);
                    }
                });
                // The view-all text is shown, and the inner list enabled, only when at least one
                // artist exists.
                final boolean hasArtists = subList != null && !subList.isEmpty();
                labelDelegate.setRightTextVisible(hasArtists);
                adapter.addBinder(ProfileViewType.LABEL.ordinal(), labelDelegate, true);

                final ArtistsHorizontalDelegate delegate = new ArtistsHorizontalDelegate();
                delegate.setArtists(subList);
                delegate.setArtistClickListener(new ArtistsHorizontalDelegate.OnArtistClickListener() {
                    @Override public void onArtistClick(final Context context, final int position) {
                        // Guards against a null list or a position past the end of the capped
                        // list.
                        if (subList == null || position >= subList.size()) {
                            return;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("MXMCoreArtist.PARAM_NAME_OBJECT", subList.get(position));
                        // The tip flag is the negation of isMine, so it is true when the profile
                        // belongs to someone else.
                        bundle.putBoolean("KEY_TIP_SHOWED", !user.isMine());
                        bundle.putString("KEY_SOURCE", "profile");
                        getHostActivity().switchContent(
                                ArtistLeaderboardFragment.class,
                                bundle);
                    }
                });
                delegate.setShowInnerList(hasArtists);
                // The artists list takes key 2. Across the observers, keys 0 to 4 each hold one
                // section, and every emission adds freshly built binders under the same keys.
                adapter.addBinder(2, delegate, true);
            }
        });

        // observe badges
        viewModel.getBadges().observe(this, new Observer<List<MXMCrowdBadge>>() {
            @Override public void onChanged(final List<MXMCrowdBadge> badges) {
                // Same cap of ten as the artists: a list of 14 badges becomes indexes 0 to 9, and
                // null stays null.
                final List<MXMCrowdBadge> subList;
                if (badges != null) {
                    if (badges.size() > 10) {
                        subList = badges.subList(0, 10);
                    } else {
                        subList = badges;
                    }
                } else {
                    subList = null;
                }

                // horizontal badges title
                LabelSection delegate = new LabelSection();
                delegate.setLabels(
                        getString(R.string.profile_gamification_badges),
                        getString(R.string.profile_gamification_view_all).toLowerCase());
                delegate.setListener(new LabelSection.OnLabelClickListener() {
                    @Override public void onLabelClick(final Context context) {
                        final Bundle bundle = new Bundle();
                        // An own profile passes the user's full badge list. Any other profile, or
                        // a null user, passes the capped list of at most ten.
                        bundle.putParcelableArrayList("badges",
                                new ArrayList<>(
                                        user != null && user.isMine() ? user.getBadges() : subList));
                        bundle.putParcelable("user", user);
                        getHostActivity().switchContent(
                                ProfileGamificationBadgesFragment.class,
                                bundle);
                    }
                });
                // The badges label and the horizontal list share this flag, so both are expanded
                // only when at least one badge exists.
                boolean isExpanded = subList != null && !subList.isEmpty();
                delegate.setExpanded(isExpanded);
                adapter.addBinder(3, delegate, true);

                // horizontal badges list
                HorizontalBadgesSection horizontalDelegate = new HorizontalBadgesSection();
                horizontalDelegate.setBadges(subList);
                horizontalDelegate.setListener(new HorizontalBadgesSection.OnHorizontalBadgeClickListener() {
                    @Override public void onBadgeClick(final Context context, final int position) {
                        // Ignores taps when the list is null or the position lies past the capped
                        // list.
                        if (subList == null || position >= subList.size()) {
                            return;
                        }

                        final MXMCrowdBadge crowdBadge = subList.get(position);
                        // Opens the detail dialog for the tapped badge together with the current
                        // user.
                        BadgeDetailDialog.show(getFragmentManager(), crowdBadge, user);
                    }
                });
                horizontalDelegate.setExpanded(isExpanded);
                adapter.addBinder(4, horizontalDelegate, true);
            }
        });
    }

    /**
     * Wires the list before any data arrives: a fixed-size layout, the spacing decoration, a
     * scroll listener that recomputes the shadow and title, and a vertical LinearLayoutManager.
     * The empty-state stub is only looked up here and is inflated later, in onEmptyState.
     */
    @Override public void ensureContentView() {
        super.ensureContentView();
        View contentView = getContentView();

        recyclerView = (RecyclerView) contentView.findViewById(R.id.profile_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ItemSpacingDecoration());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateActionBarForScroll();
            }
        });
        adapter = new BinderMapAdapter();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        emptyStub = (ViewStub) contentView.findViewById(R.id.fragment_profile_gamification_empty_stub);
    }

    private void updateActionBarForScroll() {
        try {
            // calculate shadow opacity and update UI
            RecyclerView.ViewHolder itemAt0 = recyclerView.findViewHolderForAdapterPosition(0);
            if (itemAt0 != null && itemAt0 instanceof ProfileHeaderAdapter.HeaderHolder) {
                ProfileHeaderAdapter.HeaderHolder headerHolder = (ProfileHeaderAdapter.HeaderHolder) itemAt0;
                headerHolder.usernameView.getGlobalVisibleRect(visibleRect);

                // Alpha is the header's scrolled distance divided by the name's offset inside the
                // header, clamped to 0..1. A header top of -60 with a name top of 120 gives 60/120
                // = 0.5, and a header top of -200 gives 1.67, clamped to 1.
                int topOffset = Math.abs(headerHolder.itemView.getTop());
                int maxOffset = headerHolder.usernameView.getTop();
                float alpha = Math.max(0f, Math.min(1f, topOffset / (float) maxOffset));

                if (user != null) {
                    // A negative global top means the name has scrolled above the screen, so the
                    // title shows the display name; otherwise the title is blank. With no user
                    // yet, the previous title is kept.
                    actionBarTitle = visibleRect.top < 0 ? user.getDisplayName(getHostActivity()) : "";
                }

                AppLogger.info("ProfileGamificationFragment", "shadowAlpha: " + alpha);
                getHostActivity().getMXMActionBarShadow().setAlpha(alpha);
                // The shadow is removed entirely while the list sits at its top, because
                // canScrollVertically(-1) is false there.
                getHostActivity().getMXMActionBarShadow().setVisibility(
                        recyclerView.canScrollVertically(-1) ? View.VISIBLE : View.GONE);

                ToolbarUtils.setTitle(getHostActivity(), actionBarTitle);
            }
        } catch (Exception e) {
            // Any failure in this pass is printed and not rethrown, so scrolling continues without
            // an updated shadow or title.
            e.printStackTrace();
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Reapplies the shadow and title when the fragment resumes, without waiting for a scroll
        // event.
        updateActionBarForScroll();
    }

    @Override public void onEmptyState() {
        // Does nothing until ensureContentView has found the stub.
        if (emptyStub == null) {
            return;
        }

        // The stub is inflated at most once; later calls only toggle visibility, and inflation is
        // skipped while there is no content view.
        if (emptyContainer == null && hasContentView()) {
            emptyContainer = (ViewGroup) emptyStub.inflate();

            TextView message = (TextView) emptyContainer.findViewById(R.id.fragment_profile_gamification_empty_message);
            message.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
            message.setText(R.string.fragment_profile_gamification_empty_message);

            TextView messageSub = (TextView) emptyContainer.findViewById(R.id.fragment_profile_gamification_empty_message_sub);
            messageSub.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
            messageSub.setText(R.string.fragment_profile_gamification_empty_message_sub);

            ImageView imageView = (ImageView) emptyContainer.findViewById(R.id.fragment_profile_gamification_empty_image);
            imageView.setImageDrawable(ColorUtils.getDrawable(getContext(), R.drawable.ic_contribute_empty));

            LinearLayout buttonContainer = (LinearLayout) emptyContainer.findViewById(R.id.fragment_profile_gamification_empty_button_container);
            buttonContainer.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    // The retry button reloads only when a connection exists; otherwise it toasts
                    // a random no-connection message taken from the string array.
                    if (!NetworkUtils.isNetworkConnected(
                            getActivity())) {
                        Toast.makeText(getActivity(), ConfigManager.getRandomStringItem(
                                getActivity(),
                                R.array.mxm_error_noconnection),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        viewModel.reload();
                    }
                }
            });
            ViewUtils.setBackgroundCompat(
                    buttonContainer,
                    new RoundedButtonDrawable.Builder(getActivity())
                            .setNormalColorRes(R.color.mxm_orange_new)
                            .setPressedColorRes(R.color.mxm_orange_new_pressed)
                            .build());

            TextView button = (TextView) emptyContainer.findViewById(R.id.fragment_profile_gamification_empty_button);
            button.setText(ViewUtils.applyLetterSpacing(
                    getString(R.string.fragment_profile_gamification_empty_button),
                    1f));
            button.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
        }

        // After inflation, ViewStub.setVisibility applies to the inflated layout, so this shows
        // the empty view, and the list is hidden.
        emptyStub.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override public void showContent() {
        // Undoes the empty state only when it is showing, then lets the base class show its
        // content.
        if (emptyContainer != null && emptyContainer.getVisibility() == View.VISIBLE) {
            emptyContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        super.showContent();
    }

    /**
     * Login and account callbacks required by the base fragment; this screen takes no action on
     * any of them.
     */
    @Override public void onGoogleSignedIn() {
    }

    @Override public void onLoginStateRefreshed() {
    }

    @Override public void onLoginCanceled() {
    }

    @Override public void onMxmRegistered() {
    }

    @Override public void onAccountChanged() {
    }

    @Override public void onFacebookLoggedIn() {
    }

    @Override public void onGoogleSignOut() {
    }

    @Override public void onMxmSignedOut() {
    }

    // GPlus callbacks
    @Override public void onConnected(final Bundle bundle) {
    }

    @Override public void onConnectionSuspended(final int i) {
    }

    @Override public void onConnectionFailed(final ConnectionResult connectionResult) {
    }

    @Override public void onCredentialResult(final MXMCoreCredential credentials) {
    }

    @Override public void onOtherProviderSelected() {
    }

    /**
     * Gives the host the title computed from the scroll position, which is empty until the name
     * leaves the screen.
     */
    @Override public String getActionBarTitle() {
        return actionBarTitle;
    }

    @Override public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back on recreation.
        outState.putString("action_bar_title", actionBarTitle);
    }

    private void logProfileShown() {
        try {
            // A failed analytics send is printed and does not stop the fragment from being
            // created.
            AnalyticsHelper.sendFacebookEvent("profile_showed", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Starts from an empty menu each time; without a user nothing is inflated, and the user
        // observer's invalidateOptionsMenu call brings this method back once a user arrives.
        menu.clear();

        if (user != null) {
            if (user.isMine()) {
                inflater.inflate(R.menu.menu_profile, menu);
            } else {
                inflater.inflate(R.menu.menu_external_profile, menu);
            }
        }
    }

    @Override public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Without an attached activity the menu is emptied and nothing else is prepared.
            if (getActivity() == null) {
                menu.clear();
                return;
            }
            // The help tint and the edit-profile visibility apply only to the user's own profile.
            if (user != null && user.isMine()) {
                try {
                    MenuItem item = menu.findItem(R.id.menu_profile_help);

                    if (user != null) {
                        // mutate gives this drawable its own state, so the multiply tint with the
                        // main text color does not spread to other uses of the same resource.
                        Drawable d = ResourcesCompat.getDrawable(getActivity(), R.drawable.ab_help).mutate();
                        d.setColorFilter(ColorUtils.getColor(getActivity(), R.color.mxm_text_main), PorterDuff.Mode.MULTIPLY);
                        item.setIcon(d);
                    } else {
                        item.setVisible(false);
                    }

                } catch (Exception exception) {
                    // A failure while tinting is printed, and the edit-profile check below still
                    // runs.
                    exception.printStackTrace();
                }

                AccountType account = UserAccountManager.getSelectedAccount(getActivity());
                // Edit profile is made visible only when an account is selected.
                if (account != null) {
                    menu.findItem(R.id.menu_edit_profile).setVisible(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_profile_sign_out) {
            // The account goes into the listener before the dialog opens, because the listener
            // acts on it when the user confirms. The dialog text is the user name followed by the
            // account in parentheses.
            final AccountType selectedAccount = UserAccountManager.getSelectedAccount(getActivity());
            signOutListener.setAccount(selectedAccount);
            String account = UserAccountManager.getUserName(getActivity(), selectedAccount);
            String accountText = account + " (" + selectedAccount + ")";
            UserAccountManager.showLogoutConfirmDialog(
                    getHostActivity(),
                    selectedAccount,
                    accountText,
                    signOutListener
            );

            return true;
        } else if (id == R.id.menu_edit_profile) {
            // Editing needs a connection; without one, a random no-connection message is toasted
            // and the item still counts as handled.
            if (!NetworkUtils.isNetworkConnected(
                    getActivity())) {
                Toast.makeText(getActivity(), ConfigManager.getRandomStringItem(
                        getActivity(),
                        R.array.mxm_error_noconnection),
                        Toast.LENGTH_SHORT).show();
            } else {
                getHostActivity().switchContent(ProfileEditFragment.class);
            }
            return true;
        } else if (id == R.id.menu_profile_change_password) {
            // Opens the login flow in change-password mode, the same call the logout dialog's
            // change-password button makes.
            LoginActivity.startLogin(
                    getActivity(),
                    null,
                    LoginActivity.DialogType.CHANGE_PASSWORD,
                    -1,
                    "change_password");

            return true;
        } else if (id == R.id.menu_profile_help) {
            GamificationHelpActivity.startRankPage(
                    getActivity(),
                    user);
            return true;
        } else if (id == R.id.menu_profile_copy_link) {
            if (getActivity() != null && user != null) {
                // Builds the public profile address from the user's uaid and copies it. With no
                // activity or no user nothing happens, yet the item still counts as handled.
                final String profileUrl = String.format(Locale.getDefault(), "https://www.lyrics.example/profile/%1$s", user.getUaid());
                ClipboardUtils.copyText(getActivity(), profileUrl);
                Toast.makeText(getActivity(), getActivity().getString(R.string.link_copied_to_clipboard), Toast.LENGTH_LONG).show();
            }
            return true;
        }

        // Items not matched above return false, so other menu handlers may take them.
        return false;
    }

    @Override public void onProviderChanged(AccountType accountType) {
        Activity activity = getActivity();
        // Closes the host activity only when the new provider reports isNone and an activity is
        // still attached.
        if (accountType != null && accountType.isNone() && activity != null) {
            activity.finish();
        }
    }

    /**
     * Handles the buttons of the logout confirmation dialog, holding the account chosen in
     * onOptionsItemSelected until a confirmed sign-out uses it.
     */
    class SignOutListener implements DialogInterface.OnClickListener {
        private AccountType selectedAccount;

        private SignOutListener() {
        }

        void setAccount(AccountType account) {
            selectedAccount = account;
        }

        @Override public void onClick(final DialogInterface dialog, final int which) {
            // The which value is compared with a custom button id for changing the password as
            // well as with the standard positive button.
            if (which == R.id.dialog_account_confirm_btn_changepassword) {

                LoginActivity.startLogin(
                        getActivity(),
                        null,
                        LoginActivity.DialogType.CHANGE_PASSWORD,
                        -1,
                        "change_password");

            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                // Skips when the activity is gone or finishing, or when no account is pending, for
                // example on a second confirm after the first has cleared it.
                if (getActivity() == null || getActivity().isFinishing() || selectedAccount == null) {
                    return;
                }
                if (!NetworkUtils.isNetworkConnected(
                        getActivity())) {
                    Toast.makeText(getActivity(), ConfigManager.getRandomStringItem(
                            getActivity(),
                            R.array.mxm_error_noconnection),
                            Toast.LENGTH_SHORT).show();
                    // Returns before clearing the account, so confirming again once a connection
                    // exists still acts on the same account.
                    return;
                } else {
                    // Calls the inherited handler that matches the stored account type; any other
                    // type calls nothing and only clears the account.
                    if (selectedAccount.equals(AccountType.FACEBOOK)) {
                        handleFacebookSignIn();
                    } else if (selectedAccount.equals(AccountType.GOOGLE)) {
                        handleGoogleSignIn();
                    } else if (selectedAccount.equals(
                            AccountType.MXM)) {
                        handleMxmSignIn();
                    }
                }
                // Cleared after use, so the next confirm needs a fresh setAccount call.
                selectedAccount = null;
            }
        }
    }

    /**
     * Adds bottom spacing under certain sections, chosen by the view type the adapter reports for
     * each child's position.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            final int childAdapterPosition = parent.getChildAdapterPosition(view);
            final int itemViewType = adapter.getItemViewType(childAdapterPosition);
            if (itemViewType == ProfileViewType.BADGES_HORIZONTAL.ordinal()) {
                // Three view types get 20 dp of bottom space each, converted to pixels for the
                // current screen density.
                outRect.set(0, 0, 0, (int) ViewUtils.dpToPx(20, getActivity()));
            } else if (itemViewType == ProfileViewType.CONTRIBUTE.ordinal()) {
                outRect.set(0, 0, 0, (int) ViewUtils.dpToPx(20, getActivity()));
            } else if (itemViewType == ProfileViewType.ARTISTS_HORIZONTAL.ordinal()) {
                outRect.set(0, 0, 0, (int) ViewUtils.dpToPx(20, getActivity()));
            } else {
                // Every other type keeps the default, which sets no offsets at all.
                super.getItemOffsets(outRect, view, parent, state);
            }
        }
    }

    /**
     * Ordinals serve as adapter keys and are compared with view types, so reordering or inserting
     * constants changes the keys passed to addBinder and the types matched by
     * ItemSpacingDecoration.
     */
    public enum ProfileViewType {
        HEADER, LABEL, BADGES_HORIZONTAL, BADGES_VERTICAL, CONTRIBUTE, ARTISTS_HORIZONTAL, ARTISTS_VERTICAL, BUTTON
    }
}
