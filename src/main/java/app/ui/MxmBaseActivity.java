/*
 * Base activity that builds a single-pane screen. onCreate inflates a content root with toolbar,
 * shadow and fragment container, optionally wraps it for a transparent status bar and styles the
 * system bars. It then adds the fragment from onCreatePane(), passing the intent in as its
 * arguments. Subclasses steer the layout through boolean hooks such as useTransparentStatusBar()
 * and hasToShowActionBarDropshadow(), which are read while the layout is built. Fragment swaps go
 * through the switchContent overloads, which bring back a tagged fragment from the back stack when
 * one exists. It also owns a LyricsController from onCreate to onDestroy and forwards
 * publish/subscribe calls to the application's subscription hub.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.lang.reflect.InvocationTargetException;

public class MxmBaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    private static final String TAG = "BaseActivity";
    /**
     * Created in onCreate and disposed and nulled in onDestroy only while
     * hasStandardLyricsControllerLifecycle() is true; otherwise getLyricsController() returns
     * null.
     */
    private LyricsController mLyricsController;

    /**
     * Outermost view passed to setContentView. It is an InsetsFrameLayout wrapping mContentRoot
     * when the status bar is transparent, and otherwise the same object as mContentRoot.
     */
    protected ViewGroup mRoot;
    protected ViewGroup mContentRoot;
    protected ViewGroup mFragmentContainer;
    protected Toolbar mToolbar;
    protected View mToolbarShadow;
    /**
     * Only looked up when the status bar is transparent, so it stays null otherwise; every
     * placeholder setter checks both conditions before using it.
     */
    protected View mStausBarPlaceholder;

    /**
     * Never returns null: a null intent gives an empty bundle. The data URI goes under "_uri", all
     * extras are copied as they are, and the action is stored under "ACTION" even when it is null.
     * For example, an intent with action "ACTION_EDIT_LYRICS" and one extra yields those two
     * entries, plus "_uri" only if a URI is set.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();

        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();

        if (extras != null) {
            arguments.putAll(intent.getExtras());
        }

        arguments.putCharSequence("ACTION", intent.getAction());

        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create main layout
        setContentView(initLayout());

        // set strict mode
        if (BaseApplication.isDebuggable()) {
            // Violations are only logged, never fatal, and only in debuggable builds.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }

        // set status and nav bar
        UiUtils.setNavigationBarTranslucent(this, getWindow(), useTransparentNavigationBar());
        UiUtils.setStatusBarTranslucent(this, getWindow(), useTransparentStatusBar());
        UiUtils.setLightStatusBar(this, getWindow(), useLightStatusBar());

        if(UiUtils.isLollipopOrLater()) {
            // On Lollipop and later the recents entry gets the app name and, by default, a white
            // colour; a subclass returning null skips this.
            if(getCustomTaskDescription() != null) {
                setTaskDescription(getCustomTaskDescription());
            }
        }

        // set token call
        refreshUserToken();

        // create starting pane
        if (savedInstanceState == null) {
            Fragment initialFragment = onCreatePane();
            if (initialFragment != null) {
                initialFragment.setArguments(intentToFragmentArguments(getIntent()));
                setFragment(initialFragment);
            }
        }

        // create and initialize lyrics controller
        if(hasStandardLyricsControllerLifecycle()) {
            // The controller exists only when the hook is true; onDestroy checks the same hook
            // before disposing.
            mLyricsController = new LyricsController();
            mLyricsController.initialize();
        }

        // add fragment manager listener
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Initialize FacebookHelper
        FacebookHelper.initialize(MxmBaseActivity.this, null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // analytics init
        AnalyticsHelper2.start(this, isAdsFreeEnabled());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // hasStandardLyricsControllerLifecycle() must return the same value here as in onCreate,
        // since the controller was only created when it was true.
        if(hasStandardLyricsControllerLifecycle()) {
            mLyricsController.dispose();
            mLyricsController = null;
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Public entry to the protected onActivityResult, so other code can route a result through
     * this activity and on to its content fragment.
     */
    public void dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatch events to content fragment
        Fragment f = getFragment();

        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragment();
        if(fragment != null) {
            // A MXMFragment that returns true from onBackPressed consumes the event; other
            // fragment types never do.
            if((fragment instanceof MXMFragment) ? (((MXMFragment) fragment).onBackPressed()) : false) {
                return;
            }
        }

        // Exceptions from the default back handling are printed and swallowed, so a back press
        // cannot crash the activity.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home behaves exactly like the back key, including the fragment's chance to
                // consume it.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ActivityManager.TaskDescription getCustomTaskDescription() {
        return getCustomTaskDescription(ColorUtils.getColor(this, R.color.white));
    }

    public ActivityManager.TaskDescription getCustomTaskDescription(int color) {
        return new ActivityManager.TaskDescription(getString(R.string.app_name), null, color);
    }

    protected void refreshUserToken() {
        // start background task
        TokenHelper.getInstance().refreshToken(this, true, true);
    }

    /**
     * Builds and returns the root for setContentView. The fields are assigned from the inflated
     * content root before any hook reads them. setActionBarOverlay(false) then gives the fragment
     * container a top margin of the toolbar height, plus the status bar height when that bar is
     * transparent.
     */
    protected ViewGroup initLayout() {
        // inflate layout
        mContentRoot = initContentRoot();
        mContentRoot.setId(R.id.mxm_activity_content);
        mFragmentContainer = (ViewGroup) mContentRoot.findViewById(getFragmentContainerId());
        mToolbar = (Toolbar) mContentRoot.findViewById(R.id.mxm_activity_toolbar);
        mToolbarShadow = mContentRoot.findViewById(R.id.mxm_activity_toolbar_shadow);

        // set toolbar and toolbar shadow.
        if(mToolbar != null) {
            setSupportActionBar(mToolbar);
            setActionBarOverlay(false);
        }

        // hide dropshadow
        if(mToolbarShadow != null) {
            mToolbarShadow.setVisibility(hasToShowActionBarDropshadow() ? View.VISIBLE : View.GONE);
        }

        updateToolbarNavigationPadding();

        // setup statusbar placeholder
        if(isStatusBarTransparent()) {
            mStausBarPlaceholder = mContentRoot.findViewById(R.id.mxm_activity_statusbar_placeholder);
            UiUtils.setBackgroundCompat(mStausBarPlaceholder, ToolbarUtils.getToolbarBackground(this));
            ViewGroup.LayoutParams lp = mStausBarPlaceholder.getLayoutParams();
            // The placeholder takes the exact status bar height, so it fills the strip the
            // transparent bar leaves uncovered.
            lp.height = UiUtils.getStatusBarHeight(this);

            mRoot = new InsetsFrameLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mRoot.addView(mContentRoot, 0, params);
            (mRoot).setFitsSystemWindows(isStatusBarTransparent() && !isNavigationBarTransparent());
        } else {
            mRoot = mContentRoot;
        }

        // Failures while styling the action bar are logged rather than allowed to abort onCreate.
        try {
            if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setBackgroundDrawable(ToolbarUtils.getToolbarBackground(this));
                getSupportActionBar().setElevation(0);
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable("MXMActivity", e.getMessage(), e);
        }

        return mRoot;
    }

    protected int getContentRootLayoutId() {
        // Subclasses can swap the inflated layout by overriding this. The layout must still
        // contain the ids initLayout looks up, or the matching fields stay null and the setters
        // that need them do nothing.
        return R.layout.music_single_pane_activity;
    }

    protected ViewGroup initContentRoot() {
        // Inflated with a null parent, so the XML root's layout params are not applied; initLayout
        // supplies MATCH_PARENT params when it wraps this view.
        return (ViewGroup) getLayoutInflater().inflate(getContentRootLayoutId(), null);
    }

    public ViewGroup getRoot() {
        return mRoot;
    }

    public View getContentRootView() {
        return mContentRoot;
    }

    public Fragment onCreatePane() {
        return null;
    }

    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(getFragmentContainerId());
    }

    public int getFragmentContainerId() {
        return R.id.music_root_container;
    }

    public ViewGroup getFragmentContainer() {
        // Falls back to searching mRoot when the container was not found during layout.
        return (mFragmentContainer != null) ? (mFragmentContainer) : (ViewGroup) (mRoot.findViewById(getFragmentContainerId()));
    }

    public void setFragment(Fragment fragment) {
        // A null fragment is skipped whenever the container id is positive. Otherwise the fragment
        // is added without a back stack entry, under the tag from MXMFragment.getTagOf.
        if ((fragment == null) && (getFragmentContainerId() > 0)) {
            return;
        }

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(getFragmentContainerId(), fragment, MXMFragment.getTagOf(fragment));
        t.commit();
    }

    public void switchContent(Class<? extends Fragment> fragment, Bundle arguments) {
        try {
            // The Class overloads instantiate through the no-argument constructor; if that fails,
            // the error is printed and no switch happens.
            switchContent(fragment.newInstance(), arguments);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void switchContent(Fragment fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        switchContent(fragment);
    }

    public void switchContent(Class<? extends Fragment> fragment) {
        try {
            switchContent(fragment.newInstance());
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void switchContent(Fragment fragment) {
        try {
            // The tag comes from a public static getTAG() found by reflection on the fragment's
            // class; invoke(null) only works for a static method. If the method is missing or
            // fails, the error is printed and nothing is switched.
            String tag = (String) fragment.getClass().getMethod("getTAG").invoke(null);
            System.out.println("Tagged used: " + tag);
            switchContent(fragment, tag, getFragmentContainerId());
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void switchContent(Class<? extends Fragment> fragment, String tag, int containerViewId) {
        if (fragment == null)
            return;

        try {
            switchContent(fragment.newInstance(), tag, containerViewId);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void switchContent(Fragment fragment, String tag, int containerViewId) {
        if (fragment == null) {
            return;
        }

        // An existing fragment with this tag is brought back instead of adding the new one. With
        // exactly one back stack entry that entry is popped; otherwise the stack pops down to the
        // tagged entry, keeping it, since flag 0 is not inclusive. The passed fragment instance is
        // then unused.
        if (tag != null && getSupportFragmentManager().findFragmentByTag(tag) != null) {
            // if we have the tag only resume
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                getSupportFragmentManager().popBackStackImmediate();
            } else {
                getSupportFragmentManager().popBackStack(tag, 0);
            }
        } else {
            // create transaction
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // Runs before the fragment is placed, so an override can add its own operations to the
            // same transaction.
            onReplaceFragment(getSupportFragmentManager(), ft, fragment);

            // With a tag the container content is replaced; without one the fragment is added on
            // top of what is already there.
            if (tag != null) {
                ft.replace(containerViewId, fragment, tag);
            } else {
                ft.add(containerViewId, fragment);
            }

            // The switch is recorded on the back stack under its tag whenever the transaction
            // allows it, so back undoes it.
            if (ft.isAddToBackStackAllowed()) {
                ft.addToBackStack(tag);
            }

            // Allows committing after onSaveInstanceState without throwing, at the cost that the
            // switch can be lost if the state is restored.
            ft.commitAllowingStateLoss();
        }
    }

    public void onReplaceFragment(FragmentManager manager, FragmentTransaction ft, Fragment fragment) {
    }

    /** The support action bar, as the app's ActionBarCompat. */
    @Override
    public ActionBarCompat getSupportActionBar() {
        return ActionBarCompat.wrap(super.getSupportActionBar());
    }

    public Toolbar getMXMActionBar() {
        return mToolbar;
    }

    public View getMXMActionBarShadow() {
        return mToolbarShadow;
    }

    /**
     * With overlay the container's top margin is 0, so content starts under the toolbar; without
     * it the content is pushed below the toolbar, and below the status bar when that is
     * transparent. Example: with a 56px toolbar and a 24px transparent status bar, the container
     * margin is 80 without overlay and 0 with it. In both cases the toolbar sits at 24 and the
     * shadow at 80.
     */
    public void setActionBarOverlay(boolean overlay) {
        if((mToolbar == null) || (mFragmentContainer == null)) return;

        try {
            // Any exception here, including a missing shadow view, is printed and ignored.
            ViewGroup.MarginLayoutParams lpFragmentContainer = (ViewGroup.MarginLayoutParams) (mFragmentContainer).getLayoutParams();
            ViewGroup.MarginLayoutParams lpToolbar = (ViewGroup.MarginLayoutParams) (mToolbar).getLayoutParams();
            ViewGroup.MarginLayoutParams lpDropshadow = (ViewGroup.MarginLayoutParams) (mToolbarShadow).getLayoutParams();

            if (overlay) {
                lpFragmentContainer.topMargin = 0;
                lpToolbar.topMargin = isStatusBarTransparent() ? UiUtils.getStatusBarHeight(this) : 0;
                lpDropshadow.topMargin = lpToolbar.topMargin + ToolbarUtils.getActionBarSize(this);
            } else {
                lpFragmentContainer.topMargin = ToolbarUtils.getActionBarSize(this) + (isStatusBarTransparent() ? UiUtils.getStatusBarHeight(this) : 0);
                lpToolbar.topMargin = isStatusBarTransparent() ? UiUtils.getStatusBarHeight(this) : 0;
                lpDropshadow.topMargin = lpToolbar.topMargin + ToolbarUtils.getActionBarSize(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActionBarDropshadowVisible(boolean visible) {
        if(mToolbarShadow == null) return;

        // Visibility is only set when it would change between VISIBLE and GONE; an INVISIBLE
        // shadow is left untouched.
        if(((visible) && (mToolbarShadow.getVisibility() == View.GONE))
                || (!(visible) && (mToolbarShadow.getVisibility() == View.VISIBLE))) {
            (mToolbarShadow).setVisibility(visible? View.VISIBLE : View.GONE);
        }
    }

    /**
     * alpha uses the Drawable range of 0 to 255 and is applied to both the toolbar and the shadow
     * backgrounds.
     */
    public void setActionBarBackgroundAlpha(final int alpha) {
        if (mToolbar != null && mToolbar.getBackground() != null) {
            mToolbar.getBackground().setAlpha(alpha);
        }

        if (mToolbarShadow != null && mToolbarShadow.getBackground() != null) {
            mToolbarShadow.getBackground().setAlpha(alpha);
        }
    }

    public void setActionBarVisibile(boolean visible) {
        if(mToolbar == null) {
            return;
        }

        mToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected boolean useTransparentNavigationBar() {
        return false;
    }

    public boolean isNavigationBarTransparent() {
        // Requires both the subclass's request and device support; isStatusBarTransparent follows
        // the same pattern for the status bar.
        return (useTransparentNavigationBar()) && (UiUtils.shouldDrawUnderNavBar(this));
    }

    public void updateToolbarNavigationPadding() {
        if(mToolbar == null) return;

        // Only in landscape on a non-tablet layout with a transparent navigation bar is the
        // navigation bar height added to the toolbar's right padding; every other case resets all
        // padding to 0.
        if(isNavigationBarTransparent() && !UiUtils.isTabletLayout(this) && UiUtils.isLandscape(this)) {
            mToolbar.setPadding(0, 0, mToolbar.getPaddingRight() + UiUtils.getNavigationBarHeight(this), 0);
        } else {
            mToolbar.setPadding(0, 0, 0, 0);
        }
    }

    public boolean useTransparentStatusBar() {
        return false;
    }

    public boolean isStatusBarTransparent() {
        return (useTransparentStatusBar()) && (UiUtils.supportsTranslucentStatusBar(this));
    }

    public boolean useLightStatusBar() {
        return false;
    }

    /**
     * All placeholder setters do nothing unless the status bar is transparent and the placeholder
     * was found during layout.
     */
    public void setStatusBarPlaceholderBackground(final Drawable drawable) {
        if(isStatusBarTransparent() && (mStausBarPlaceholder != null)) {
            UiUtils.setBackgroundCompat(mStausBarPlaceholder, drawable);
        }
    }

    public void setStatusBarPlaceholderBackground(int resId) {
        if(isStatusBarTransparent() && (mStausBarPlaceholder != null)) {
            (mStausBarPlaceholder).setBackgroundResource(resId);
        }
    }

    public void setStatusBarPlaceholderAlpha(final int alpha) {
        if(isStatusBarTransparent() && (mStausBarPlaceholder != null)) {
            Drawable drawable = (mStausBarPlaceholder).getBackground();
            if(drawable != null) {
                drawable.setAlpha(alpha);
            }
        }
    }

    public void setStatusBarPlaceholderVisibility(boolean visible) {
        if(isStatusBarTransparent() && (mStausBarPlaceholder != null)) {
            (mStausBarPlaceholder).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean hasToShowActionBarDropshadow() {
        return false;
    }

    protected boolean hasStandardLyricsControllerLifecycle() {
        return true;
    }

    protected PlaybackController.ActivityType getMasterSourceForController() {
        return PlaybackController.ActivityType.MXM_ACTIVITY;
    }

    public LyricsController getLyricsController() {
        return mLyricsController;
    }

    protected boolean isAdsFreeEnabled() {
        return false;
    }

    /**
     * Goes through the application's getLyricsCache() hub, which assumes the application is a
     * BaseApplication. With no application context or no hub the call is a no-op, so the
     * subscription is dropped silently; publish and unregister behave the same way.
     */
    public void rxBusSubscribe(String eventName, Object owner, Observer<Object> observer) {
        if(getApplicationContext() == null) {
            return;
        }

        SubscriptionHub hub = ((BaseApplication) getApplicationContext()).getLyricsCache();

        if(hub == null) {
            return;
        }

        hub.subscribe(eventName, owner, observer);
    }

    public void rxBusSubscribe(String eventName, Observer<Object> observer) {
        // Uses the activity itself as the owner, matching rxBusUnregister() without arguments.
        rxBusSubscribe(eventName, this, observer);
    }

    public void rxBusUnregister(Object owner) {
        if(getApplicationContext() == null) {
            return;
        }

        SubscriptionHub hub = ((BaseApplication) getApplicationContext()).getLyricsCache();

        if(hub == null) {
            return;
        }

        hub.unsubscribe(owner);
    }

    public void rxBusPublish(String eventName, Object data) {
        if(getApplicationContext() == null) {
            return;
        }

        SubscriptionHub hub = ((BaseApplication) getApplicationContext()).getLyricsCache();

        if(hub == null) {
            return;
        }

        hub.publish(eventName, data);
    }

    public void rxBusUnregister() {
        rxBusUnregister(this);
    }

    /**
     * Shows the toolbar shadow once the first visible item is not at position 0 and hides it at
     * the top. Only lists using a LinearLayoutManager react, and the check runs on every scroll
     * callback. With an empty list the position is -1, so the shadow shows.
     */
    public void setActionBarDropshadowVisibleOnScrollChanged(RecyclerView recyclerView) {
        if(recyclerView == null) {
            return;
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(recyclerView == null) {
                    return;
                }

                if(recyclerView.getLayoutManager() == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
                    return;
                }

                setActionBarDropshadowVisible(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() != 0);
            }
        });
    }
}
