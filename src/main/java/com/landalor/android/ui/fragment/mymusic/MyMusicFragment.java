/*
 * Shows the local music library as a set of swipeable browser pages with a tab strip and a
 * floating action button. Two fallback screens are inflated from stubs: one asks for storage
 * permission and one appears when there are no local tracks. ensureContentView finds the views and
 * picks the starting state, and onActivityCreated, permission grants and resumes call setupPager,
 * which checks permission and track count again before attaching the adapter, page listener and
 * tabs. onPause records whether storage permission was held, and onResume compares that with the
 * current state to build the pager for a grant made while away. A static page index is shared
 * across instances, and a local broadcast rebuilds the adapter and tabs and resets that index.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.widget.chromecast.ChromecastActionProviderEx;

import java.lang.ref.WeakReference;

import app.ui.UserAccountManager;
import app.ui.AnalyticsHelper;
import app.ui.BlacklistManager;
import app.ui.ColorUtils;
import app.ui.AppLogger;
import app.ui.FixedModeTabLayout;
import app.ui.FloatingActionButtonView;
import app.ui.FloatingHelper;
import app.ui.FloatingPermissionActivity;
import app.ui.FloatingPermissionService;
import app.ui.ImageRoundingUtils;
import app.ui.InappHelper;
import app.ui.InterstitialManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import app.ui.MxmActivity;
import app.ui.MyMusicPagerAdapter;
import app.ui.MyMusicSettingsActivity;
import app.ui.PermissionSettingsDialog;
import app.ui.PermissionsHelper;
import app.ui.CreatePlaylistActivity;
import app.ui.PremiumPrompt;
import app.ui.R;
import app.ui.RoundedButtonDrawable;
import app.ui.ServiceType;
import app.ui.SpacedTextView;
import app.ui.SpotifyHelper;
import app.ui.SpotifyHelper3;
import app.ui.StoreActivity;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.WeakHandler;

public class MyMusicFragment extends MusicLibraryFragment {

    /**
     * Local broadcast action handled by WeakFragmentReceiver: any sender makes the adapter
     * re-notify, the tabs rebuild and the remembered page reset to 0.
     */
    public static final String ACTION_TRIGGER_VIEW_PAGER_UPDATE = MyMusicFragment.class.getCanonicalName()
            + ".ACTION_TRIGGER_VIEW_PAGER_UPDATE";

    /**
     * Integer extra naming the page to open. onResume reads it from the fragment arguments first,
     * then from the activity intent, and overwrites it with -1 wherever it was read so the request
     * applies only once.
     */
    public static final String EXTRA_PAGE = MyMusicFragment.class.getCanonicalName() + ".EXTRA_PAGE";

    /**
     * Cleared when the no-permission screen is shown without the Spotify button, which makes
     * getActionBarTitle return an empty string; onResume sets it back once storage permission
     * arrives.
     */
    private boolean showActionBarTitle = true;

    private FixedModeTabLayout tabLayout;

    private ViewPager viewPager;

    private FloatingActionButtonView fab;

    /**
     * Static, so the last selected page is shared by every instance and outlives a recreated
     * fragment. onPageSelected writes it, onResume falls back to it, and resetCurrentPage or the
     * update broadcast sets it to 0.
     */
    private static int currentPage = 0;

    private FabAnimationHandler fabAnimator;

    private MyMusicPagerAdapter pagerAdapter;

    private boolean tipShown = false;

    /**
     * Keeps the no-music entry-point tracking in onResume to one call per fragment, including
     * across recreation, since it is saved in onSaveInstanceState.
     */
    private boolean emptyShown = false;

    /**
     * Holds the value of shouldShowRequestPermissionRationale taken just before the storage
     * request; onRequestPermissionsResult compares it with the value after a denial.
     */
    private boolean wasRationaleShown = false;

    private EmptyClickListener clickListener = new EmptyClickListener();

    private ViewGroup libraryContentView;

    private View indicatorShadow;

    /**
     * Whether storage permission was held at the last onPause, restored from saved state. A false
     * value combined with a current grant is how onResume detects a grant made while the fragment
     * was away, and a false value also makes setupPager refresh the blacklist.
     */
    private boolean hadStoragePermission = false;

    /**
     * Non-null only while a grant receiver is registered with the activity;
     * unregisterStorageReceiver clears it.
     */
    private BroadcastReceiver permissionReceiver;

    /**
     * Kept so setupPager can remove the previous listener before adding a new one; otherwise each
     * call would stack another listener and repeat the analytics and animation work.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Registered in onCreate and removed in onDestroy, so update broadcasts still arrive while the
     * fragment is stopped.
     */
    private WeakFragmentReceiver mediaReceiver;

    private ViewGroup noMusicView;

    private ViewGroup noPermissionView;

    private TextView tryButton;

    private ViewGroup layoutView;

    private ViewStub noMusicStub;

    private ViewStub noPermissionStub;

    private Handler handler;

    public MyMusicFragment() {
        // Created in the constructor, so hideFab and showFab always find a handler; its animations
        // still need fab, which ensureContentView looks up.
        fabAnimator = new FabAnimationHandler();
    }

    /**
     * Makes the next onResume without an explicit page request open page 0.
     */
    public static void resetCurrentPage() {
        currentPage = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment restores its three flags; a fresh one logs the onboarding event
        // only when storage permission is missing.
        if (savedInstanceState != null) {
            tipShown = savedInstanceState.getBoolean("tipShowNotified");
            emptyShown = savedInstanceState.getBoolean("emptyShowNotified");
            hadStoragePermission = savedInstanceState.getBoolean("hasLocalStoragePermissionOnPause");
        } else {
            if (!PermissionsHelper.hasStoragePermissions(getActivity())) {
                Bundle args = new Bundle();
                args.putString("section", "mymusic");
                AnalyticsHelper.logEvent("onboard_tabbar_showed", args);
            }
        }

        mediaReceiver = new WeakFragmentReceiver(this);
        // Paired with the unregister in onDestroy, so tab changes made while stopped still arrive.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mediaReceiver,
                new IntentFilter(ACTION_TRIGGER_VIEW_PAGER_UPDATE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MXMFragment.Builder().withLayout(R.layout.fragment_mymusic).withLoaderVisible(false)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        layoutView = (ViewGroup) getContentView().findViewById(R.id.fragment_mymusic_layout);

        // When the host draws under a transparent status bar, each of the three containers
        // (content, no-music stub, no-permission stub) is pushed down by the status bar height.
        ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) layoutView.getLayoutParams();

        if (getHostActivity().isStatusBarTransparent()) {
            lps.topMargin += ViewUtils.getStatusBarHeight(getActivity());
        }

        AppBarLayout appBarLayout = (AppBarLayout) layoutView.findViewById(R.id.fragment_music_appbar);

        ImageRoundingUtils.setElevation(appBarLayout, 0f);
        ImageRoundingUtils.setElevation(appBarLayout.getChildAt(0), 0f);

        // Moves the host's action bar by the app bar's vertical offset, which is zero when
        // expanded and negative while collapsing, so the bar slides up together with the tab area.
        // A missing host or bar skips the update.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (getHostActivity() == null || getHostActivity().getMXMActionBar() == null) {
                    return;
                }
                try {
                    getHostActivity().getMXMActionBar().setTranslationY(verticalOffset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // The stubs are looked up again and their inflated views cleared, so onEmptyState and
        // showNoPermissionView inflate them again for this content view.
        noMusicView = null;
        noMusicStub = (ViewStub) getContentView().findViewById(R.id.fragment_mymusic_nomusic_stub);
        ViewGroup.MarginLayoutParams lps2 = (ViewGroup.MarginLayoutParams) noMusicStub.getLayoutParams();
        if (getHostActivity().isStatusBarTransparent()) {
            lps2.topMargin += ViewUtils.getStatusBarHeight(getActivity());
        }

        noPermissionView = null;
        noPermissionStub = (ViewStub) getContentView().findViewById(R.id.fragment_mymusic_nopermission_stub);
        ViewGroup.MarginLayoutParams lps3 = (ViewGroup.MarginLayoutParams) noPermissionStub.getLayoutParams();
        if (getHostActivity().isStatusBarTransparent()) {
            lps3.topMargin += ViewUtils.getStatusBarHeight(getActivity());
        }

        libraryContentView = (ViewGroup) getContentView().findViewById(R.id.fragment_mymusic_content);

        viewPager = (ViewPager) getContentView().findViewById(R.id.fragment_mymusic_pager);

        indicatorShadow = getContentView().findViewById(R.id.fragment_mymusic_indicator_shadow);

        tabLayout = (FixedModeTabLayout) getContentView().findViewById(R.id.fragment_mymusic_indicator);
        tabLayout.bringToFront();
        tabLayout.setTabMode(0, 3);

        fab = (FloatingActionButtonView) getContentView().findViewById(R.id.fragment_mymusic_fab);

        fab.setColor(getResources().getColor(R.color.mymusic_fab_bg));
        fab.setDrawable(ColorUtils.getDrawable(getActivity(), R.drawable.ic_shuffle_play));
        // The button's action depends on the type of the fragment on the current page. Browser
        // pages shuffle-play their items, while the playlist page opens the playlist creator
        // instead; any other type does nothing. Failures, such as a pager adapter that has not
        // been created yet, are printed and ignored.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Fragment fragment = pagerAdapter.findFragmentAt(viewPager.getCurrentItem());
                    if (fragment instanceof TrackBrowserFragmentV2) {
                        ((TrackBrowserFragmentV2) fragment).shufflePlay();
                    } else if (fragment instanceof AlbumBrowserFragment) {
                        ((AlbumBrowserFragment) fragment).shufflePlay();
                    } else if (fragment instanceof FolderBrowserFragment) {
                        ((FolderBrowserFragment) fragment).shufflePlay();
                    } else if (fragment instanceof GenreBrowserFragment) {
                        ((GenreBrowserFragment) fragment).shufflePlay();
                    } else if (fragment instanceof ArtistBrowserFragment) {
                        ((ArtistBrowserFragment) fragment).shufflePlay();
                    } else if (fragment instanceof PlaylistBrowserFragment) {
                        openPlaylistCreator();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The starting state is chosen here; onActivityCreated then runs setupPager, which repeats
        // the same checks before attaching the adapter.
        showAppropriateState();
    }

    /**
     * Permission is checked before tracks, so a user without storage access sees the permission
     * screen even if the track count would be zero. Only when both checks pass is the adapter
     * built, and setupPager attaches it later.
     */
    private void showAppropriateState() {
        if (!PermissionsHelper.hasStoragePermissions(getActivity())) {
            showNoPermissionView();
        } else {
            if (!hasLocalTracks()) {
                onEmptyState();
            } else {
                createPagerAdapter();
            }
        }
    }

    /**
     * Each call replaces the adapter; the view pager sees the new one only after setupPager passes
     * it to setAdapter.
     */
    private void createPagerAdapter() {
        pagerAdapter = new MyMusicPagerAdapter(getActivity(),
                this,
                viewPager,
                viewPager.getId());
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        setupPager();
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsHelper.logEvent("i:mymusic.showed");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getActivity() == null)
            return;
        inflater.inflate(R.menu.menu_my_music, menu);

        if (getHostActivityOf(MxmActivity.class) != null) {
            getHostActivityOf(MxmActivity.class).setChromecastActionProvider(menu);
        }

        MenuItem premiumItem = menu.findItem(R.id.menu_get_premium);

        if (premiumItem != null) {
            // The premium item is tinted with the prompt colour and kept only when ads should show
            // and billing is unavailable; in every other case it is hidden.
            if (InappHelper.shouldShowAds(getContext()) && !InappHelper.isBillingAvailable()) {
                premiumItem.getIcon().setColorFilter(PremiumPrompt.getPrimaryColor(getContext()),
                        PorterDuff.Mode.MULTIPLY);
            } else {
                premiumItem.setVisible(false);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuCast = menu.findItem(R.id.menu_media_route);

        if (menuCast != null) {
            // The cast expects the media route item's provider to be a ChromecastActionProviderEx,
            // which is drawn in black on this screen.
            ChromecastActionProviderEx provider = (ChromecastActionProviderEx) MenuItemCompat
                    .getActionProvider(menuCast);

            if (provider != null) {
                provider.setColor(Color.BLACK);
            }
        }

        MenuItem menuChange = menu.findItem(R.id.menu_change);

        if (menuChange != null) {
            menuChange.setVisible(SpotifyHelper3.isSpotifyAvailable(getActivity(), ServiceType.SPOTIFY));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings item consumes the event by returning true, while the premium item opens the
        // store and still falls through to the superclass.
        if (item.getItemId() == R.id.menu_music_options) {

            startActivity(new Intent(getActivity(), MyMusicSettingsActivity.class));
            return true;

        } else if (item.getItemId() == R.id.menu_get_premium) {

            StoreActivity.open(getContext(), StoreActivity.StoreSource.MYMUSIC_ACTIONBAR);

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getMenuItemId() {
        return R.id.menu_overflow;
    }

    @Override
    public int getSelectedItemId() {
        return R.id.my_music_change;
    }

    @Override
    protected void onSpotifyLoginFailed() {
    }

    @Override
    protected void onSpotifyLoggedIn() {
        showSpotifyTab();
    }

    @Override
    public void onResume() {
        // The title is set first, so a suppressed title or an empty library shows an empty title.
        if (getHostActivity() != null && getHostActivity().getSupportActionBar() != null) {
            getHostActivity().getSupportActionBar().setTitle(getActionBarTitle());
        }

        // Handles a permission granted while the fragment was paused: the adapter is rebuilt and
        // attached, the grant is broadcast to other listeners, and the action bar and title hidden
        // by the no-permission screen are restored. hadStoragePermission is still false at this
        // point, so setupPager also refreshes the blacklist.
        if (!hadStoragePermission && PermissionsHelper.hasStoragePermissions(getActivity())) {
            createPagerAdapter();
            setupPager();
            PermissionsHelper.sendPermissionGrantedBroadcast(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            showActionBar();
            showActionBarTitle = true;
            ToolbarUtils.setTitle(getHostActivity(), getActionBarTitle());
        }

        try {
            // Example: with an argument of 2 and an intent extra of 4, the first resume opens page
            // 2 and clears only the argument. The next resume finds the intent's 4, opens it and
            // clears it, and later resumes use currentPage.
            int page = -1;

            if (getArguments() != null) {
                page = getArguments().getInt(EXTRA_PAGE, -1);
                getArguments().putInt(EXTRA_PAGE, -1);
            }

            if (getActivity().getIntent() != null
                    && page == -1) {
                page = getActivity().getIntent().getIntExtra(EXTRA_PAGE, -1);
                getActivity().getIntent().putExtra(EXTRA_PAGE, -1);
            }

            if (page == -1) {
                page = currentPage;
            }

            if (page != -1) {
                setCurrentPage(page);
            }

            // The button stays shrunk while the interstitial manager reports a pending ad for the
            // host.
            if (InterstitialManager.hasPendingAd(getHostActivityOf(MxmActivity.class))) {
                hideFab();
            } else {
                showFab();
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }

        // The superclass resume runs after the page and button are set up and before the no-music
        // text refresh and entry-point tracking.
        super.onResume();
        updateNoMusicText();

        try {
            // The no-music entry point is tracked only when floating permission is still needed,
            // the no-music screen (not the permission screen) is visible, this fragment has not
            // tracked it yet, and an account is selected.
            if (FloatingPermissionActivity.needsPermission(getContext()) && isNoMusicViewShown()
                    && !isNoPermissionViewShown() && emptyShown == false
                    && UserAccountManager.hasSelectedAccount(getContext())) {
                FloatingPermissionService.trackEntrypointView(getContext(),
                        FloatingPermissionService.Entrypoint.NOMUSIC);
                emptyShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Paired with unregisterStorageReceiver in onPause.
        registerStorageReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // onSaveInstanceState saves this value and the next onResume compares it with the
        // permission state at that time.
        hadStoragePermission = PermissionsHelper.hasStoragePermissions(getActivity());

        unregisterStorageReceiver();

    }

    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistered before the superclass call; a failure is printed so destruction still
            // completes.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mediaReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putBoolean("tipShowNotified", tipShown);
        outState.putBoolean("emptyShowNotified", emptyShown);
        outState.putBoolean("hasLocalStoragePermissionOnPause", hadStoragePermission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An interrupted request delivers an empty result array, so nothing is done.
        if (grantResults.length <= 0) {
            return;
        }

        switch (requestCode) {

            // storage permission request
            case 55: {
                try {
                    // setupPager runs while hadStoragePermission is still false, so it refreshes
                    // the blacklist. The flag is set afterwards so the next onResume does not
                    // rebuild the pager a second time.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        createPagerAdapter();
                        setupPager();
                        hadStoragePermission = true;
                        PermissionsHelper.sendPermissionGrantedBroadcast(getActivity(), permissions[0]);

                        Bundle args = new Bundle();
                        args.putString("context", "player");
                        args.putString("source", "tabbar_showed");
                        AnalyticsHelper.logEvent("permission_mymusic_enabled", args);

                    } else {
                        // The settings dialog depends on the rationale flag before the request
                        // (wasRationaleShown, recorded by EmptyClickListener) and after the
                        // denial. Before false and after true gives no dialog; before false and
                        // after false shows it; a true value before never shows it.
                        if (!shouldShowRequestPermissionRationale(permissions[0]) && !wasRationaleShown) {

                            PermissionSettingsDialog.showForPermission(getFragmentManager(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Forwards the result to every page fragment the adapter holds. Before an adapter
            // exists the loop throws a NullPointerException, which is logged.
            for (Fragment fragment : pagerAdapter.getFragments()) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (NullPointerException exc) {
            AppLogger.errorWithThrowable(getTAG(), exc.getMessage(), exc);
        }
    }

    @Override
    public boolean onBackPressed() {
        try {
            // page type 3 is the folder browser
            if (pagerAdapter == null || tabLayout == null
                    || !pagerAdapter.isPageOf(viewPager.getCurrentItem(), 3)) {
                return super.onBackPressed();
            }

            // When the current page is of that type, the back press goes to its fragment, and a
            // missing fragment yields false.
            Fragment fragment = pagerAdapter.findFragment(3);

            return fragment != null && ((MXMFragment) fragment).onBackPressed();
        } catch (NullPointerException exc) {
            AppLogger.errorWithThrowable(getTAG(), exc.getMessage(), exc);
            return super.onBackPressed();
        }

    }

    @Override
    public void onBottomSheetResult(int requestCode, int resultCode, Parcelable data) {
        super.onBottomSheetResult(requestCode, resultCode, data);

        // A result id matching the Spotify change item opens the Spotify tab.
        if (resultCode == R.id.spotify_change) {
            showSpotifyTab();
        }
    }

    /**
     * Called again on each grant and resume. It reuses an existing adapter, replaces the page
     * listener, and ends by hiding both fallback screens and showing the pager layout. When
     * permission or tracks are missing, it shows the matching fallback instead and attaches
     * nothing.
     */
    public void setupPager() {
        if (!PermissionsHelper.hasStoragePermissions(getActivity())) {
            showNoPermissionView();
            return;
        }

        if (!hasLocalTracks()) {
            onEmptyState();
            return;
        }

        // The blacklist is refreshed only when permission was not held at the last pause, as on
        // the first setup after a grant.
        if (!hadStoragePermission) {
            BlacklistManager.getInstance(getActivity()).refresh();
        }

        if (pagerAdapter == null) {
            createPagerAdapter();
        }

        viewPager.setAdapter(pagerAdapter);

        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }

        pageChangeListener = new ViewPager.OnPageChangeListener() {

            // The content's translation at the moment a drag began; zero means no translation is
            // animated during that swipe.
            private float dragStartTranslation = 0.0f;

            // The page shown when the drag began, or -1 when idle; onPageScrolled compares it with
            // the reported position to tell which way the swipe runs.
            private int dragStartPage = -1;

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    dragStartTranslation = libraryContentView.getTranslationY();
                    dragStartPage = viewPager.getCurrentItem();
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    dragStartTranslation = 0.0f;
                    dragStartPage = -1;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Every page change grows the button again, unless an ad is pending. With an
                // activity attached, it also logs an analytics event for the page's type number
                // and stores the position in the static currentPage.
                showFab();
                if (getActivity() != null) {
                    if (pagerAdapter
                            .isPageOf(position,
                                    4)) {
                        if (getActivity() != null) {
                            AnalyticsHelper.logEvent("view.mymusic.tracks.clicked");
                        }
                    } else if (pagerAdapter
                            .isPageOf(position,
                                    0)) {
                        if (getActivity() != null) {
                            AnalyticsHelper.logEvent("view.mymusic.albums.clicked");
                        }
                    } else if (pagerAdapter
                            .isPageOf(position,
                                    2)) {
                        if (getActivity() != null) {
                            AnalyticsHelper.logEvent("view.mymusic.artists.clicked");
                        }
                    } else if (pagerAdapter
                            .isPageOf(position,
                                    5)) {
                        if (getActivity() != null) {
                            AnalyticsHelper.logEvent("view.mymusic.playlists.clicked");
                        }
                    } else if (pagerAdapter
                            .isPageOf(position,
                                    1)) {
                        if (getActivity() != null) {
                            AnalyticsHelper.logEvent("view.mymusic.genres.clicked");
                        }
                    } else if (pagerAdapter
                            .isPageOf(position,
                                    3)) {
                        if (getActivity() != null) {
                            AnalyticsHelper.logEvent("view.mymusic.folder.clicked");
                        }
                    }

                    currentPage = position;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                try {

                    float translation = 0.0f;

                    // The translation runs only for a drag that began with the content shifted,
                    // and only between pages. The offset becomes the part of the swipe still
                    // remaining. Example: with a start of -120 and a drag forward from page 2, the
                    // position stays 2 and an offset of 0.25 becomes 0.75, giving -90. Dragging
                    // back to page 1 reports position 1 with an offset falling from 1, so an
                    // offset of 0.25 gives -30. Either way the content eases toward 0 as the new
                    // page settles.
                    if (dragStartTranslation != 0.0f && positionOffset != 0.0f) {

                        positionOffset = Math.abs(positionOffset);

                        positionOffset = dragStartPage == position ? 1.0f - positionOffset : positionOffset;

                        translation = (int) (dragStartTranslation * positionOffset);

                        libraryContentView.setTranslationY((int) translation);

                        // The shadow moves by the opposite amount, so content at -90 puts it at
                        // +90; moveIndicatorShadow returns it to 0 once the content is
                        // untranslated.
                        moveIndicatorShadow(-translation);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // While an ad is pending, the button is left as hideFab set it, and the scale
                // animation below is skipped.
                if (InterstitialManager.hasPendingAd(getHostActivityOf(MxmActivity.class))) {
                    return;
                }

                try {
                    // page type 5 is the playlist browser
                    int indexOfType = pagerAdapter.indexOfType(5);

                    float ratio = 1.0f;

                    int bgColor = R.color.mymusic_fab_bg;
                    int icon = R.drawable.ic_shuffle_play;

                    // Ratio falls from 1 to 0 over the first half of a swipe and rises back to 1
                    // over the second half: an offset of 0.2 gives 0.6, 0.5 gives 0, and 0.8 gives
                    // 0.6. The icon and colour swap at the midpoint, where the button is smallest.
                    // Scrolling away from the playlist page keeps the add icon and playlist colour
                    // until halfway, and scrolling toward it shows them from halfway on. In all
                    // other cases the ratio stays 1, with the shuffle icon and the default colour.
                    if (position == indexOfType) {

                        ratio = positionOffset < 0.5f ? 1.0f - positionOffset * 2.0f : (positionOffset - 0.5f) * 2.0f;

                        bgColor = positionOffset < 0.5f ? R.color.mymusic_playlist_fab_bg
                                : R.color.mymusic_fab_bg;
                        icon = positionOffset < 0.5f ? R.drawable.mymusic_fab_add
                                : R.drawable.ic_shuffle_play;

                    } else if (position + 1 == indexOfType) {

                        ratio = positionOffset < 0.5f ? 1.0f - positionOffset * 2.0f : (positionOffset - 0.5f) * 2.0f;

                        bgColor = positionOffset >= 0.5f ? R.color.mymusic_playlist_fab_bg
                                : R.color.mymusic_fab_bg;
                        icon = positionOffset >= 0.5f ? R.drawable.mymusic_fab_add
                                : R.drawable.ic_shuffle_play;

                    }

                    // Alpha is 0 below a ratio of 0.4 and otherwise rises from 0 at 0.4 to 1 at 1.
                    // Example: a ratio of 0.6 gives 0.6 - 0.4/0.6*0.4, about 0.33.
                    float alpha = ratio < 0.4f
                            ? 0.0f
                            : ratio - (1.0f - ratio) / 0.6f * 0.4f;

                    fab.setDrawable(ColorUtils.getDrawable(getContext(), icon));
                    fab.setSmall(true);
                    fab.setColor(ColorUtils.getColor(getContext(), bgColor));

                    ViewPropertyAnimator animator = fab.animate();
                    animator.scaleX(ratio);
                    animator.scaleY(ratio);
                    animator.alpha(alpha);
                    // A zero duration applies scale and alpha at once, so the button follows the
                    // finger on every scroll callback.
                    animator.setDuration(0);
                    animator.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Tab setup is posted to run after the current pass. The scroll position is posted again
        // so the indicator moves to the current item once setupWithViewPager has built the tabs.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                try {
                    tabLayout.setupWithViewPager(viewPager);
                    ViewUtils.setTabLayoutTypeface(tabLayout, TypefaceHelper.FontAsset.GORDITA_MEDIUM);
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tabLayout.setScrollPosition(viewPager.getCurrentItem(), 0.0f, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (noPermissionView != null) noPermissionView.setVisibility(View.GONE);

        if (noMusicView != null) noMusicView.setVisibility(View.GONE);

        layoutView.setVisibility(View.VISIBLE);

        getContentView().invalidate();
    }

    /**
     * Ignored until the adapter exists and the tab layout has tabs, so a request that arrives
     * before the posted tab setup does nothing; negative pages are ignored too.
     */
    public void setCurrentPage(int page) {
        try {
            if (tabLayout != null && pagerAdapter != null && page >= 0
                    && page <= pagerAdapter.getCount() && tabLayout.getTabCount() > 0) {
                viewPager.setCurrentItem(page);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isNoMusicViewShown() {
        // True only after the stub has been inflated and while the view is attached and visible.
        return noMusicView != null && noMusicView.getParent() != null && noMusicView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onEmptyState() {

        // The stub is inflated once per content view; later calls only refresh the text and swap
        // visibility.
        if (noMusicView == null) {
            noMusicView = (ViewGroup) noMusicStub.inflate();

            // On large screens the view is narrowed to 80% of the screen's shorter side, centred
            // with equal side padding, and given double top padding. Example: a 1200 by 1920
            // screen gives a width of 960 and padding of 120 on each side.
            if (ViewUtils.isLargeScreen(getActivity())) {
                final int minSize = Math.min(ViewUtils.getScreenHeight(getActivity()),
                        ViewUtils.getScreenWidth((Context) getActivity()));
                final int noMusicViewWidth = (int) (minSize * 0.80);
                final int padding = (int) ((ViewUtils.getScreenWidth((Context) getActivity()) - noMusicViewWidth) * 0.5);
                noMusicView.setPadding(padding, noMusicView.getPaddingTop() * 2, padding, noMusicView.getPaddingBottom());
            }

            final int bgColor = ColorUtils.getColor(getActivity(), R.color.grapefruit);
            // The pressed colour is the background darkened twice over; the permission screen's
            // button uses the same rule.
            int pressColor = ViewUtils.darkenColor(bgColor);
            pressColor = ViewUtils.darkenColor(pressColor);

            tryButton = (TextView) noMusicView.findViewById(R.id.fragment_mymusic_nomusic_try);
            tryButton.setBackgroundDrawable(new RoundedButtonDrawable.Builder(getActivity())
                    .setNormalColor(bgColor)
                    .setCornerRadius(ViewUtils.dpToPx(10.0f, getActivity())).setPressedColor(pressColor).build());

            tryButton.setOnClickListener(clickListener);
        }

        updateNoMusicText();

        if (noPermissionView != null) noPermissionView.setVisibility(View.GONE);

        layoutView.setVisibility(View.GONE);
        noMusicView.setVisibility(View.VISIBLE);
    }

    public void updateNoMusicText() {
        // Requiring a visible no-music view also means tryButton was found when that view was
        // inflated. The text follows the same floating-permission check as the branch
        // EmptyClickListener takes.
        if (!isNoMusicViewShown()) {
            return;
        }

        String str = getResources()
                .getString(FloatingPermissionActivity.needsPermission(getContext())
                        ? R.string.fragment_mymusic_nomusic_btn_enabled_fixed
                        : R.string.the_floating_lyrics);
        tryButton.setText(str);
    }

    public View createHeaderView() {
        // A full-width spacer as tall as the action bar, for use as a list header; createEmptyView
        // builds a zero-height counterpart.
        final View v = new View(getActivity());
        v.setBackgroundResource(R.color.gray_F7F7F7);
        v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ToolbarUtils.getActionBarSize(getActivity())));
        return v;
    }

    public View createEmptyView() {
        try {
            final View v = new View(getActivity());
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return v;
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback returns a plain view without the zero-height layout params.
            return new View(getActivity());
        }

    }

    public boolean isNoPermissionViewShown() {
        return noPermissionView != null && noPermissionView.getParent() != null && noPermissionView.getVisibility() == View.VISIBLE;
    }

    public void showNoPermissionView() {

        if (getActivity() == null) {
            return;
        }

        // The stub is inflated and its texts set only once, so the Spotify check below reflects
        // the state at the first call.
        if (noPermissionView == null) {

            noPermissionView = (ViewGroup) noPermissionStub.inflate();

            TextView ctaTextView = (TextView) noPermissionView.findViewById(R.id.fragment_mymusic_nopermission_cta);

            final int bgColor = ColorUtils.getColor(getActivity(), R.color.grapefruit);
            int pressColor = ViewUtils.darkenColor(bgColor);
            pressColor = ViewUtils.darkenColor(pressColor);

            ctaTextView.setBackgroundDrawable(new RoundedButtonDrawable.Builder(getActivity())
                    .setCornerRadius(ViewUtils.dpToPx(10.0f,
                    ctaTextView.getContext())).setNormalColor(bgColor)
                    .setPressedColor(pressColor).build());

            ctaTextView.setOnClickListener(clickListener);

            int titleId = R.string.fragment_mymusic_allow_access_title;
            int subtitleId = R.string.fragment_mymusic_allow_access_subtitle;
            int ctaId = R.string.fragment_mymusic_allow_access_cta;

            // When Spotify is available but not active, the screen also offers the Spotify button,
            // uses the subtitle for that case, and hides the action bar. Otherwise the bar stays
            // and only its title is suppressed.
            if (SpotifyHelper3.isSpotifyAvailable(getActivity(), ServiceType.SPOTIFY) && !isSpotifyActive()) {

                registerLoginListener();

                final View spotifyButtonView = noPermissionView
                        .findViewById(R.id.fragment_spotify_tab_empty_button);

                setupSpotifyButton(spotifyButtonView);

                subtitleId = R.string.fragment_mymusic_allow_access_subtitle_no_spotify_connected;
                hideActionBar();
            } else {
                showActionBarTitle = false;
            }

            ctaTextView.setText(getActivity().getString(ctaId));

            SpacedTextView title = ((SpacedTextView) noPermissionView.findViewById(R.id.fragment_mymusic_nopermission_title));
            title.setText(getActivity().getString(titleId));

            SpacedTextView subtitle = ((SpacedTextView) noPermissionView
                    .findViewById(R.id.fragment_mymusic_nopermission_subtitle));
            subtitle.setText(getActivity().getString(subtitleId));
        }

        if (noMusicView != null) noMusicView.setVisibility(View.GONE);

        layoutView.setVisibility(View.GONE);
        noPermissionView.setVisibility(View.VISIBLE);

    }

    private void openPlaylistCreator() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CreatePlaylistActivity.class);
        intent.putExtra("CreatePlaylist.EXTRA_PLAYLIST_ITEMS", new long[0]);
        startActivity(intent);
    }

    /**
     * Sets the shadow to the given offset while the content is translated and back to 0 when it is
     * not, so the two move together.
     */
    private void moveIndicatorShadow(float offset) {
        try {

            if (libraryContentView.getTranslationY() != 0.0f) {

                indicatorShadow.setTranslationY(offset);

            } else {
                indicatorShadow.setTranslationY(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public MyMusicPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Clears the tabs and builds them again from the pager's current adapter; WeakFragmentReceiver
     * calls it after re-notifying the adapter.
     */
    public void refreshTabs() {
        try {
            if (tabLayout != null) {
                tabLayout.removeAllTabs();
                if (viewPager != null) {
                    tabLayout.setupWithViewPager(viewPager);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With permission, the blacklist scan receiver is registered now. Without it, a grant receiver
     * is registered with the activity and registers the scan receiver when a grant broadcast
     * arrives, such as the one this fragment sends.
     */
    private void registerStorageReceiver() {
        try {

            if (PermissionsHelper.hasStoragePermissions(getActivity())) {
                BlacklistManager.getInstance(getActivity()).registerScanReceiver();
            } else {
                permissionReceiver = new PermissionsHelper.PermissionGrantReceiver() {
                    @Override
                    public void onPermissionGranted(String permission) {
                        BlacklistManager.getInstance(getActivity()).registerScanReceiver();
                    }
                };
                getActivity().registerReceiver(permissionReceiver,
                        PermissionsHelper.createPermissionGrantedFilter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterStorageReceiver() {
        try {

            // The grant receiver is removed whether or not it fired; the scan receiver is
            // unregistered only if permission is held at this moment.
            if (permissionReceiver != null) {
                getActivity().unregisterReceiver(permissionReceiver);
                permissionReceiver = null;
            }
            if (PermissionsHelper.hasStoragePermissions(getActivity())) {
                BlacklistManager.getInstance(getActivity()).unregisterScanReceiver();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionBarTitle() {
        try {
            // The title is empty while suppressed or when there are no local tracks. Any
            // exception, such as getString on a detached fragment, returns null.
            return (showActionBarTitle && hasLocalTracks()) ? getString(R.string.actionbar_title_mymusic) : "";
        } catch (Exception exc) {
            return null;
        }
    }

    private boolean hasLocalTracks() {
        // An empty library is a track count of zero or less from SpotifyHelper.getTrackCount.
        return SpotifyHelper.getTrackCount((Context) getActivity()) > 0;
    }

    public void hideFab() {
        if (fabAnimator != null) fabAnimator.shrinkFab();
    }

    public void showFab() {
        // A pending ad keeps the button hidden; otherwise it grows back to full size.
        if (InterstitialManager.hasPendingAd(getHostActivityOf(MxmActivity.class))) {
            return;
        }

        if (fabAnimator != null) fabAnimator.growFab();
    }

    /**
     * One listener serves both fallback buttons and dispatches on the id of the clicked view.
     */
    class EmptyClickListener implements View.OnClickListener {

        private EmptyClickListener() {
        }

        @Override
        public void onClick(View v) {

            final int id = v.getId();

            if (id == R.id.fragment_mymusic_nomusic_try) {

                // While floating permission is still needed, the permission flow opens for the
                // no-music entry point; otherwise floating is started directly.
                if (FloatingPermissionActivity.needsPermission(getContext())) {
                    FloatingPermissionActivity.launch(getActivity(),
                            FloatingPermissionService.Entrypoint.NOMUSIC);
                } else {
                    FloatingHelper.requestFloatingStart(getContext());
                }

            } else if (id == R.id.fragment_mymusic_nopermission_cta) {

                try {
                    // The rationale flag is read before the request so onRequestPermissionsResult
                    // can compare it afterwards, and request code 55 must match the case handled
                    // there. The analytics event below is logged even if the request throws.
                    wasRationaleShown = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    PermissionsHelper.requestPermissions(MyMusicFragment.this,
                            new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 55);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Bundle args = new Bundle();
                args.putString("context", "player");
                args.putString("source", "tabbar_showed");
                AnalyticsHelper.logEvent("permission_mymusic_clicked", args);
            }
        }
    }

    public static String getTAG() {
        return getTAG(null);
    }

    public static String getTAG(String suffix) {
        // Example: getTAG(".x") returns the class name followed by ".x", and a null suffix returns
        // the class name alone.
        return suffix != null ? MyMusicFragment.class.getName() + suffix : MyMusicFragment.class.getName();
    }

    /**
     * A WeakHandler whose shrinkFab and growFab drive the button's scale directly, while
     * handleMessage acts only on MSG_SCROLL messages, whose obj must be a RecyclerView.
     */
    class FabAnimationHandler extends WeakHandler {

        private int MSG_INIT = 0;

        private int MSG_UPDATE = 1;

        private int MSG_SCROLL = 2;

        /**
         * The wait in milliseconds that scheduleDefault uses before queuing MSG_INIT.
         */
        long delayMs = 800;

        private ViewPropertyAnimator animator;

        private FabAnimationHandler() {
        }

        private void scheduleDefault() {
            scheduleDelayed(delayMs);
        }

        /**
         * Clears every pending message first, so only one MSG_INIT is queued by this path at a
         * time.
         */
        private void scheduleDelayed(long ms) {
            try {
                removeAllMessages();
                sendEmptyMessageDelayed(MSG_INIT, ms);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void removeAllMessages() {
            try {
                removeMessages(MSG_INIT);
                removeMessages(MSG_UPDATE);
                removeMessages(MSG_SCROLL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean handleMessage(Message msg) {

            try {
                // Any message returns true; a failure, such as an obj that is not a RecyclerView,
                // is printed and returns false.
                if (msg.what == MSG_SCROLL) {
                    RecyclerView view = (RecyclerView) msg.obj;

                    // The list is
                    // re-checked every 50 ms, and once it is idle the default 800 ms delay is
                    // scheduled.
                    boolean idle = view.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;

                    // poll until the list stops scrolling
                    if (idle) {
                        scheduleDefault();
                    } else {
                        sendMessageDelayed(obtainMessage(MSG_SCROLL, view), 50);
                    }

                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Cancelling the previous animation first means the latest call decides the final scale; a
         * scale of 0 hides the button without changing its visibility.
         */
        void shrinkFab() {
            if (animator != null) {
                animator.cancel();
            }

            animator = fab.animate()
                    .scaleX(0.00f)
                    .scaleY(0.00f);

            animator.start();
        }

        private void growFab() {
            if (animator != null) {
                animator.cancel();
            }

            animator = fab.animate()
                    .scaleX(1.00f)
                    .scaleY(1.00f);

            animator.start();
        }
    }

    /**
     * Holds the fragment weakly, so the local broadcast registration does not keep a destroyed
     * fragment reachable; once the reference is cleared, onReceive does nothing.
     */
    static class WeakFragmentReceiver extends BroadcastReceiver {

        private WeakReference<MyMusicFragment> fragmentRef;

        private WeakFragmentReceiver(MyMusicFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            MyMusicFragment fragment = fragmentRef == null ? null : fragmentRef.get();

            if (fragment == null) {
                return;
            }

            MyMusicPagerAdapter pagerAdapter = fragment.getPagerAdapter();

            if (pagerAdapter != null) {
                // The changed flag is on only during notifyDataSetChanged. The tabs are then
                // rebuilt from the updated adapter and the remembered page is reset, so the next
                // resume opens page 0 unless a page is requested or selected in the meantime.
                pagerAdapter.setChanged(true);
                pagerAdapter.notifyDataSetChanged();
                pagerAdapter.setChanged(false);
            }

            fragment.refreshTabs();

            resetCurrentPage();
        }
    }

}
