/*
 * Base for fragments that host the lyrics view. While its view exists it listens for dark-mode
 * changes through a weakly held callback and recolours the action bar navigation icon to match. It
 * finds the lyrics fragment first among its own children and then beside itself, and it creates
 * its fullscreen animation listener lazily through a subclass factory.
 */
package com.landalor.android.ui.fragment.plbl;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.lang.ref.WeakReference;

import app.ui.DarkModeManager;
import app.ui.LyricsContainerActivity;
import android.support.v4.app.FragmentManager;

public abstract class LyricsContainerFragment extends MXMFragment {

    private WeakContainerCallback callback;
    private LyricsContainerActivity.FullscreenAnimationListener<? extends LyricsContainerFragment> callbackHolder;

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback holds the fragment only weakly, so the manager's listener list does not
        // keep it alive. The same instance is removed in onDestroyView.
        DarkModeManager.addListener(callback = new WeakContainerCallback(this), true);
    }

    @Override
    public void onDestroyView() {
        DarkModeManager.removeListener(callback);
        super.onDestroyView();
    }

    public LyricsFragment getLyricsFragment() {
        FragmentManager manager = getChildFragmentManager();
        if (manager == null)
            return null;
        // Looks in the child manager first and then in the manager this fragment belongs to; the
        // result is null if neither holds the tag.
        LyricsFragment fragment = (LyricsFragment) manager.findFragmentByTag(LyricsFragment.getTAG());
        // The player adds the lyrics as a child; the other hosts add it beside themselves.
        if (fragment == null && getFragmentManager() != null)
            fragment = (LyricsFragment) getFragmentManager().findFragmentByTag(LyricsFragment.getTAG());
        return fragment;
    }

    public LyricsContainerActivity getContainerActivity() {
        return (LyricsContainerActivity) getActivity();
    }

    public LyricsContainerActivity.FullscreenAnimationListener getCallbackHolder() {
        // Created on the first call and cached for later calls.
        if (callbackHolder == null)
            callbackHolder = createFullscreenAnimator();
        return callbackHolder;
    }

    abstract LyricsContainerActivity.FullscreenAnimationListener<? extends LyricsContainerFragment> createFullscreenAnimator();

    void updateNavigationIconColor(boolean isDarkModeOn) {
        // White in dark mode and black otherwise. The old filter is cleared before the new
        // MULTIPLY filter is applied, and the menu is then invalidated so it is rebuilt.
        int color = isDarkModeOn ? Color.WHITE : Color.BLACK;
        getHostActivity().getMXMActionBar().getNavigationIcon().clearColorFilter();
        getHostActivity().getMXMActionBar().getNavigationIcon().setColorFilter(
                color,
                PorterDuff.Mode.MULTIPLY);
        invalidateMenu();
    }

    static class WeakContainerCallback implements DarkModeManager.DarkModeListener {

        private WeakReference<LyricsContainerFragment> fragmentRef;

        private WeakContainerCallback(LyricsContainerFragment fragment) {
            fragmentRef = new WeakReference<LyricsContainerFragment>(fragment);
        }

        @Override
        public void onDarkModeChanged(boolean isDarkModeOn) {
            // Returns quietly if the fragment has already been garbage-collected.
            LyricsContainerFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null)
                return;
            fragment.updateNavigationIconColor(isDarkModeOn);
        }
    }


}
