/*
 * A decorator around an ActionBar: it holds one inner bar and forwards each ActionBar method to it
 * unchanged, so a screen can make standard calls and the app's extra helpers through a single
 * type. wrap is the entry point: it passes null through and never wraps a wrapper.
 * setDropshadowDrawable walks from the bar's themed context out to the hosting MxmBaseActivity to
 * reach a shadow view kept outside the bar. The inner bar is the only state, so every getter reads
 * straight from it.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * The support ActionBar of an MxmBaseActivity as the app's screens use it: every ActionBar call
 * goes to the bar AppCompat built, plus the app's shorthands (setHomeEnabled, setTitleEnabled,
 * hideShadow, setDropshadowDrawable).
 */
public class ActionBarCompat extends ActionBar {
    /**
     * Holds all bar state; the wrapper keeps nothing of its own, so a value set through the inner
     * bar directly is seen here too.
     */
    private final ActionBar bar;

    /**
     * No null check; going through wrap keeps a null bar as null instead of producing a wrapper
     * whose every call throws NullPointerException.
     */
    public ActionBarCompat(ActionBar bar) {
        this.bar = bar;
    }

    /** Wraps the given bar; null stays null and a wrapper is returned as it is. */
    public static ActionBarCompat wrap(ActionBar bar) {
        // Casting null is legal, so a null bar returns null. An existing wrapper is returned as it
        // is, so repeated wrap calls never stack forwarding layers.
        if (bar == null || bar instanceof ActionBarCompat) {
            return (ActionBarCompat) bar;
        }
        return new ActionBarCompat(bar);
    }

    /** Shows or hides the home (Up) affordance. */
    public void setHomeEnabled(boolean enabled) {
        // Both flags are set together: one shows the home as an Up affordance, the other enables
        // the home button.
        bar.setDisplayHomeAsUpEnabled(enabled);
        bar.setHomeButtonEnabled(enabled);
    }

    public void setTitleEnabled(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    /** Removes the bar's shadow (its elevation). */
    public void hideShadow() {
        // Only the bar's own elevation shadow is removed; the separate shadow view is changed
        // through setDropshadowDrawable.
        bar.setElevation(0);
    }

    /**
     * The app draws the bar's shadow with a view of its own under the toolbar
     * (R.id.mxm_activity_toolbar_shadow); this sets the drawable of that view, when the host has one.
     */
    public void setDropshadowDrawable(Drawable drawable) {
        // The themed context may be a theme wrapper around the activity rather than the activity
        // itself, so it is unwrapped below.
        Context context = bar.getThemedContext();
        // An Activity is itself a ContextWrapper, so the MxmBaseActivity test is what stops the
        // loop at the activity instead of walking past it to its base context. The loop also ends
        // at the first context that is not a wrapper.
        while (context instanceof android.content.ContextWrapper && !(context instanceof MxmBaseActivity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        // If no MxmBaseActivity hosts the bar, the call does nothing.
        if (context instanceof MxmBaseActivity) {
            View shadow = ((MxmBaseActivity) context).getMXMActionBarShadow();
            // A host without a shadow view is skipped.
            if (shadow != null) {
                UiUtils.setBackgroundCompat(shadow, drawable);
            }
        }
    }

    /**
     * The constructors pass straight to ActionBar.LayoutParams; width and height take pixel sizes
     * or the MATCH_PARENT and WRAP_CONTENT constants, and the three-argument form also sets the
     * layout gravity.
     */
    public static class ActionBarCompatLayoutParams extends ActionBar.LayoutParams {
        public ActionBarCompatLayoutParams(int width, int height) {
            super(width, height);
        }

        public ActionBarCompatLayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }
    }

    /**
     * From here on each override only forwards; arguments go in and return values come back
     * untouched.
     */
    @Override public void setCustomView(View view) { bar.setCustomView(view); }
    @Override public void setCustomView(View view, ActionBar.LayoutParams layoutParams) { bar.setCustomView(view, layoutParams); }
    @Override public void setCustomView(int resId) { bar.setCustomView(resId); }
    @Override public void setIcon(int resId) { bar.setIcon(resId); }
    @Override public void setIcon(Drawable icon) { bar.setIcon(icon); }
    @Override public void setLogo(int resId) { bar.setLogo(resId); }
    @Override public void setLogo(Drawable logo) { bar.setLogo(logo); }
    /**
     * List navigation is deprecated in ActionBar; these are still forwarded because the abstract
     * methods must be implemented.
     */
    @SuppressWarnings("deprecation")
    @Override public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) { bar.setListNavigationCallbacks(adapter, callback); }
    @SuppressWarnings("deprecation")
    @Override public void setSelectedNavigationItem(int position) { bar.setSelectedNavigationItem(position); }
    @SuppressWarnings("deprecation")
    @Override public int getSelectedNavigationIndex() { return bar.getSelectedNavigationIndex(); }
    @SuppressWarnings("deprecation")
    @Override public int getNavigationItemCount() { return bar.getNavigationItemCount(); }
    @Override public void setTitle(CharSequence title) { bar.setTitle(title); }
    @Override public void setTitle(int resId) { bar.setTitle(resId); }
    @Override public void setSubtitle(CharSequence subtitle) { bar.setSubtitle(subtitle); }
    @Override public void setSubtitle(int resId) { bar.setSubtitle(resId); }
    @Override public void setDisplayOptions(int options) { bar.setDisplayOptions(options); }
    @Override public void setDisplayOptions(int options, int mask) { bar.setDisplayOptions(options, mask); }
    @Override public void setDisplayUseLogoEnabled(boolean useLogo) { bar.setDisplayUseLogoEnabled(useLogo); }
    @Override public void setDisplayShowHomeEnabled(boolean showHome) { bar.setDisplayShowHomeEnabled(showHome); }
    @Override public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) { bar.setDisplayHomeAsUpEnabled(showHomeAsUp); }
    @Override public void setDisplayShowTitleEnabled(boolean showTitle) { bar.setDisplayShowTitleEnabled(showTitle); }
    @Override public void setDisplayShowCustomEnabled(boolean showCustom) { bar.setDisplayShowCustomEnabled(showCustom); }
    @Override public void setBackgroundDrawable(Drawable d) { bar.setBackgroundDrawable(d); }
    @Override public void setStackedBackgroundDrawable(Drawable d) { bar.setStackedBackgroundDrawable(d); }
    @Override public void setSplitBackgroundDrawable(Drawable d) { bar.setSplitBackgroundDrawable(d); }
    @Override public View getCustomView() { return bar.getCustomView(); }
    @Override public CharSequence getTitle() { return bar.getTitle(); }
    @Override public CharSequence getSubtitle() { return bar.getSubtitle(); }
    @SuppressWarnings("deprecation")
    @Override public int getNavigationMode() { return bar.getNavigationMode(); }
    @SuppressWarnings("deprecation")
    @Override public void setNavigationMode(int mode) { bar.setNavigationMode(mode); }
    @Override public int getDisplayOptions() { return bar.getDisplayOptions(); }
    /**
     * Tabs come from the inner bar, so a Tab made here belongs to it and is added, selected and
     * removed there.
     */
    @SuppressWarnings("deprecation")
    @Override public Tab newTab() { return bar.newTab(); }
    @SuppressWarnings("deprecation")
    @Override public void addTab(Tab tab) { bar.addTab(tab); }
    @SuppressWarnings("deprecation")
    @Override public void addTab(Tab tab, boolean setSelected) { bar.addTab(tab, setSelected); }
    @SuppressWarnings("deprecation")
    @Override public void addTab(Tab tab, int position) { bar.addTab(tab, position); }
    @SuppressWarnings("deprecation")
    @Override public void addTab(Tab tab, int position, boolean setSelected) { bar.addTab(tab, position, setSelected); }
    @SuppressWarnings("deprecation")
    @Override public void removeTab(Tab tab) { bar.removeTab(tab); }
    @SuppressWarnings("deprecation")
    @Override public void removeTabAt(int position) { bar.removeTabAt(position); }
    @SuppressWarnings("deprecation")
    @Override public void removeAllTabs() { bar.removeAllTabs(); }
    @SuppressWarnings("deprecation")
    @Override public void selectTab(Tab tab) { bar.selectTab(tab); }
    @SuppressWarnings("deprecation")
    @Override public Tab getSelectedTab() { return bar.getSelectedTab(); }
    @SuppressWarnings("deprecation")
    @Override public Tab getTabAt(int index) { return bar.getTabAt(index); }
    @SuppressWarnings("deprecation")
    @Override public int getTabCount() { return bar.getTabCount(); }
    @Override public int getHeight() { return bar.getHeight(); }
    @Override public void show() { bar.show(); }
    @Override public void hide() { bar.hide(); }
    @Override public boolean isShowing() { return bar.isShowing(); }
    @Override public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) { bar.addOnMenuVisibilityListener(listener); }
    @Override public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) { bar.removeOnMenuVisibilityListener(listener); }
    @Override public void setHomeButtonEnabled(boolean enabled) { bar.setHomeButtonEnabled(enabled); }
    /**
     * setDropshadowDrawable starts its search for the host activity from this same context.
     */
    @Override public Context getThemedContext() { return bar.getThemedContext(); }
    @Override public boolean isTitleTruncated() { return bar.isTitleTruncated(); }
    @Override public void setHomeAsUpIndicator(Drawable indicator) { bar.setHomeAsUpIndicator(indicator); }
    @Override public void setHomeAsUpIndicator(int resId) { bar.setHomeAsUpIndicator(resId); }
    @Override public void setHomeActionContentDescription(CharSequence description) { bar.setHomeActionContentDescription(description); }
    @Override public void setHomeActionContentDescription(int resId) { bar.setHomeActionContentDescription(resId); }
    @Override public void setHideOnContentScrollEnabled(boolean hideOnContentScroll) { bar.setHideOnContentScrollEnabled(hideOnContentScroll); }
    @Override public boolean isHideOnContentScrollEnabled() { return bar.isHideOnContentScrollEnabled(); }
    @Override public int getHideOffset() { return bar.getHideOffset(); }
    @Override public void setHideOffset(int offset) { bar.setHideOffset(offset); }
    /**
     * hideShadow calls the inner bar directly, so it does not go through this override.
     */
    @Override public void setElevation(float elevation) { bar.setElevation(elevation); }
    @Override public float getElevation() { return bar.getElevation(); }
    @Override public void setDefaultDisplayHomeAsUpEnabled(boolean enabled) { bar.setDefaultDisplayHomeAsUpEnabled(enabled); }
    @Override public void setShowHideAnimationEnabled(boolean enabled) { bar.setShowHideAnimationEnabled(enabled); }
    /**
     * These hooks reach the inner bar only when a caller routes them through the wrapper.
     */
    @Override public void onConfigurationChanged(Configuration config) { bar.onConfigurationChanged(config); }
    @Override public void dispatchMenuVisibilityChanged(boolean visible) { bar.dispatchMenuVisibilityChanged(visible); }
    /**
     * Whatever the inner bar returns, null included, goes back to the caller.
     */
    @Override public ActionMode startActionMode(ActionMode.Callback callback) { return bar.startActionMode(callback); }
    /**
     * Each boolean result is the inner bar's report of whether it handled the request.
     */
    @Override public boolean openOptionsMenu() { return bar.openOptionsMenu(); }
    @Override public boolean closeOptionsMenu() { return bar.closeOptionsMenu(); }
    @Override public boolean invalidateOptionsMenu() { return bar.invalidateOptionsMenu(); }
    @Override public boolean onMenuKeyEvent(KeyEvent event) { return bar.onMenuKeyEvent(event); }
    @Override public boolean onKeyShortcut(int keyCode, KeyEvent ev) { return bar.onKeyShortcut(keyCode, ev); }
    @Override public boolean collapseActionView() { return bar.collapseActionView(); }
    @Override public void setWindowTitle(CharSequence title) { bar.setWindowTitle(title); }
}
