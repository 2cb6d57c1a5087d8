/*
 * Hosts a lyrics fragment and toggles fullscreen by animating a float between 0 and 1, where 1 is
 * fullscreen and the lyrics container fades to alpha 0. The activity owns the ValueAnimator. The
 * FullscreenAnimationListener, obtained from the LyricsContainerFragment, holds the current and
 * target values and reacts to each frame. Theme and dark mode changes reach the activity through
 * listeners that hold weak references; they are registered in onCreate and removed in onDestroy. A
 * back press goes first to an optional interstitial ad, then to leaving fullscreen, and only then
 * to the default behavior.
 */
package app.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.landalor.android.ads.LyricsContainerFooterAdView;
import com.landalor.android.ads.LyricsContainerInterstitialAd;
import com.landalor.android.ui.fragment.plbl.LyricsContainerFragment;
import com.landalor.android.ui.fragment.plbl.LyricsFragment;

import java.lang.ref.WeakReference;

public abstract class LyricsContainerActivity extends MxmActivity {

    public static final String TAG = "LyricsContainerActivity";

    /**
     * These are kept in fields so that onDestroy can unregister the same instances it registered.
     */
    private ThemeChangeListener  themeChangeListener;
    private DarkModeListener     darkModeListener;

    private ValueAnimator             fullscreenAnimator;
    private LyricsContainerInterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On tablets the up button is shown and the status bar placeholder is made transparent. On
        // phones the action bar itself is faded to zero alpha.
        if (ViewUtils.isTablet(this)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setActionBarOverlay(true);
            setStatusBarPlaceholderAlpha(0);
        } else {
            setActionBarOverlay(true);
            getMXMActionBar().setAlpha(0f);
        }

        LyricsThemeManager.getInstance().addListener(themeChangeListener = new ThemeChangeListener(this));
        DarkModeManager.addListener(darkModeListener = new DarkModeListener(this), true);

        // interstitialAd stays null when shouldShow is false, and onBackPressed checks for null
        // before using it.
        if (LyricsContainerInterstitialAd.shouldShow(this)) {
            interstitialAd = LyricsContainerInterstitialAd.create(this);
        }
    }

    @Override
    public void onPause() {
        // Refreshing the task description before super.onPause keeps the recents entry colored by
        // the current lyrics theme.
        updateTaskDescription();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        DarkModeManager.removeListener(darkModeListener);

        LyricsThemeManager.getInstance().removeListener(themeChangeListener);

        super.onDestroy();

        interstitialAd = null;
    }

    @Override
    public void onBackPressed() {
        // When the ad consumes the back press, the fullscreen state is left as it is.
        if (interstitialAd != null && interstitialAd.handleBackPress()) {
            return;
        }

        // In fullscreen, back reverses the animation instead of leaving the activity.
        if (isFullscreen()) {
            toggleFullscreen();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected int getContentRootLayoutId() {
        // The dedicated container layout is used only when the footer ad is enabled for the
        // placement resolved for this activity. Otherwise the base layout is used.
        return LyricsContainerFooterAdView.isFooterEnabled(LyricsContainerFooterAdView.resolvePlacement(this)) ? R.layout.activity_lyrics_container :
                super.getContentRootLayoutId();
    }

    public void applyTheme() {
        // Landscape always gets black, whatever the dark mode setting. Portrait picks either the
        // dark or the normal player background.
        int backgroundColorRes = ViewUtils.isLandscape(this) ? R.color.black :
                DarkModeManager.isDarkModeEnabled() ? R.color.player_bg_dark :
                        R.color.player_bg;

        getWindow().setBackgroundDrawableResource(backgroundColorRes);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void toggleFullscreen() {
        // Fullscreen is toggled only in portrait; in landscape the call does nothing.
        if (ViewUtils.isLandscape(this)) return;
        
        Fragment f = getFragment();
        if (f == null || !(f instanceof LyricsContainerFragment)) return;

        FullscreenAnimationListener listener = ((LyricsContainerFragment)f).getCallbackHolder();
        // hasFragment also requires isFullscreenAllowed, so a listener subclass can veto the
        // toggle.
        if (listener == null || !listener.hasFragment()) return;

        float fromValue, toValue;
        // Once an animator exists, whether running or finished, the new animation starts from its
        // last animated value and the target flips. Example: at 0.5 while heading to target 1, a
        // toggle sets the target to 0 and animates from 0.5 to 0. Listeners are removed so the old
        // animator no longer drives the shared listener.
        if (fullscreenAnimator != null) {
            fromValue = (float)fullscreenAnimator.getAnimatedValue();
            toValue = listener.targetValue == 1.0f ? 0f : 1f;
            listener.targetValue = toValue;
            fullscreenAnimator.cancel();
            fullscreenAnimator.removeAllUpdateListeners();
            fullscreenAnimator.removeAllListeners();
        } else {
            // On the first toggle, the listener defaults give animationValue 0 and targetValue 1,
            // so the animation runs from 0 to 1 into fullscreen without flipping the target.
            fromValue = listener.animationValue;
            toValue = listener.targetValue;
        }

        fullscreenAnimator = ValueAnimator.ofFloat(fromValue, toValue);

        // The same listener receives the per-frame updates and the start, cancel and end
        // callbacks.
        fullscreenAnimator.addUpdateListener(listener);
        fullscreenAnimator.addListener(listener);

        fullscreenAnimator.start();
    }

    @SuppressWarnings("rawtypes")
    public boolean isFullscreen() {
        if (ViewUtils.isLandscape(this)) return false;

        Fragment f = getFragment();
        if (f == null || !(f instanceof LyricsContainerFragment)) return false;

        FullscreenAnimationListener listener = ((LyricsContainerFragment)f).getCallbackHolder();
        if (listener == null) return false;

        // The view counts as fullscreen only after an animator has been created and the target is
        // 1. The default target of 1 alone does not count before the first toggle.
        return fullscreenAnimator != null && listener.targetValue == 1.0f;
    }

    @Override
    public @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    ActivityManager.TaskDescription getCustomTaskDescription() {
        // The recents color comes from the main color of the current lyrics theme.
        int toolbarColor = LyricsThemeManager.getInstance().getTheme().getMainColor();
        return getCustomTaskDescription(toolbarColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateTaskDescription() {
        // Before Lollipop there is no task description to set. Any exception while building one is
        // logged rather than thrown.
        if (!ViewUtils.isLollipopOrLater()) return;

        try {
            ActivityManager.TaskDescription taskDescription = getCustomTaskDescription();
            if (taskDescription != null) {
                setTaskDescription(taskDescription);
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Error generating taskDescription", e);
        }
    }

    /**
     * The WeakReference keeps a listener held by the theme manager from keeping a destroyed
     * activity alive; once the activity is collected, the callback does nothing.
     */
    public static class ThemeChangeListener extends LyricsThemeManager.ThemeChangeListener {
        private WeakReference<LyricsContainerActivity> activityRef;

        private ThemeChangeListener(LyricsContainerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onThemeChanged(LyricsThemeManager.LyricsTheme oldTheme, LyricsThemeManager.LyricsTheme newTheme) {
            super.onThemeChanged(oldTheme, newTheme);

            LyricsContainerActivity activity = activityRef == null ? null : activityRef.get();
            if (activity == null) return;

            activity.updateTaskDescription();
        }
    }

    /**
     * A dark mode change recolors the window background through applyTheme, and the activity is
     * again held only weakly.
     */
    static class DarkModeListener implements DarkModeManager.DarkModeListener {
        private WeakReference<LyricsContainerActivity> activityRef;

        private DarkModeListener(LyricsContainerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onDarkModeChanged(boolean enabled) {
            LyricsContainerActivity activity = activityRef == null ? null : activityRef.get();
            if (activity == null) return;

            activity.applyTheme();
        }
    }

    public static class FullscreenAnimationListener<T extends LyricsContainerFragment> implements
            Animator.AnimatorListener,
            ValueAnimator.AnimatorUpdateListener {

        private WeakReference<T> fragmentRef;

        /**
         * animationValue holds the value of the last frame. targetValue is the end the current
         * animation heads toward, and 1 means fullscreen.
         */
        private float animationValue = 0f;
        private float targetValue = 1.0f;

        public FullscreenAnimationListener(T fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        protected boolean isFullyExpanded() {
            return animationValue >= 1.0f;
        }

        @Override
        final public void onAnimationStart(Animator animation) {
            // Each final callback resolves the weak fragment reference and skips all work once the
            // fragment is gone. Subclasses customize behavior through the onFullscreen hooks.
            final T f = fragmentRef == null ? null : fragmentRef.get();
            if (f == null) return;

            onFullscreenStart(f);
        }

        public void onFullscreenStart(T fragment) {
            AppLogger.info("FullscreenAnimationListener", "onFullscreenAnimationStart");

            LyricsFragment callbackHolder = fragment.getLyricsFragment();
            if (callbackHolder != null) {
                // The display mode and translate buttons are disabled while the animation runs.
                callbackHolder.getDisplayModeButton().setEnabled(false);
                callbackHolder.getTranslateButton().setEnabled(false);
            }
        }

        @Override
        final public void onAnimationUpdate(ValueAnimator animation) {
            final T f = fragmentRef == null ? null : fragmentRef.get();
            if (f == null) return;

            // This stored value is what the first toggle starts from and what isFullyExpanded
            // checks.
            animationValue = (float)animation.getAnimatedValue();
            onFullscreenProgress(f, animationValue);
        }

        public void onFullscreenProgress(T fragment, float value) {
            AppLogger.info("FullscreenAnimationListener", "onFullscreeAnimationProgress: " + value);

            LyricsFragment callbackHolder = fragment.getLyricsFragment();
            View view = callbackHolder == null ? null : callbackHolder.getLyricsContainer();

            if (view == null) return;

            // Alpha is 1 minus the value: at 0.25 the lyrics container is 75% opaque, and at 1 it
            // is invisible.
            view.setAlpha(1f - value);
        }

        @Override
        final public void onAnimationCancel(Animator animation) {
            final T f = fragmentRef == null ? null : fragmentRef.get();
            if (f == null) return;

            onFullscreenCancel(f);
        }

        public void onFullscreenCancel(T fragment) {
            AppLogger.info("FullscreenAnimationListener", "onFullscreenAnimationCancel");
        }

        @Override
        final public void onAnimationEnd(Animator animation) {
            final T f = fragmentRef == null ? null : fragmentRef.get();
            if (f == null) return;

            // The value snaps to the target, so isFullyExpanded reflects where the animation was
            // heading. The buttons stay disabled only when the end value is 1.
            animationValue = targetValue;

            LyricsFragment callbackHolder = f.getLyricsFragment();
            if (callbackHolder != null) {
                callbackHolder.getDisplayModeButton().setEnabled(!isFullyExpanded());
                callbackHolder.getTranslateButton().setEnabled(!isFullyExpanded());
            }

            onFullscreenEnd(f);
        }

        public void onFullscreenEnd(T fragment) {
            AppLogger.info("FullscreenAnimationListener", "onFullscreenAnimationEnd");
        }

        @Override
        final public void onAnimationRepeat(Animator animation) {}


        /*
         * Helpers
         */
        private boolean hasFragment() {
            T f = fragmentRef == null ? null : fragmentRef.get();
            return f != null && isFullscreenAllowed(f);
        }

        /**
         * By default fullscreen is allowed; overriding this to return false makes toggleFullscreen
         * do nothing.
         */
        public boolean isFullscreenAllowed(T f) {
            return true;
        }
    }

    /**
     * Returns null when no interstitial was created in onCreate or after onDestroy.
     */
    public LyricsContainerInterstitialAd getInterstitialAd() {
        return interstitialAd;
    }
}
