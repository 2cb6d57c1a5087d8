/*
 * Tunes the inherited search-bar navigation: no fragment counts as an overlay, and search shows
 * only in portrait or on large screens when custom search is on. Attached fragments get right/left
 * slide animations, except album detail and artist lyrics screens. Once the view is created, the
 * search view is bound to this activity's searchable configuration. Failures in the search check
 * and the animation setup are printed and swallowed, so navigation still proceeds.
 */
package app.ui;

import android.app.SearchManager;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.AlbumDetailFragment;
import com.landalor.android.ui.fragment.artist.ArtistDetailLyricsFragment;

import android.support.v4.app.FragmentTransaction;

public class MxmNavigationPolicy extends SearchBarController {

    @Override
    protected boolean isOverlayFragment(Fragment fragment) {
        return false;
    }

    @Override
    public boolean isSearchEnabled(MxmBaseActivity activity) {
        try {
            // Non-short-circuit | binds tighter than &&, so this reads (portrait or large screen)
            // and custom search enabled.
            return UiUtils.isPortrait(activity) | UiUtils.isLargeScreen(activity) && isCustomSearchEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void attachFragment(FragmentTransaction ft, Fragment fragment) {
        // These two detail fragments attach with no custom animation; every other fragment gets
        // the slide set (enter, exit, pop enter, pop exit).
        if (!(fragment instanceof AlbumDetailFragment) &&
                !(fragment instanceof ArtistDetailLyricsFragment)) {
            try {
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.attachFragment(ft, fragment);
    }

    @Override
    protected void onViewCreated(MxmBaseActivity a) {
        SearchManager mgr = (SearchManager) a.getSystemService(Context.SEARCH_SERVICE);

        // Either may be null at this point, in which case the search view keeps its current
        // searchable info.
        if (mgr != null && searchView != null) {
            searchView.setSearchableInfo(mgr.getSearchableInfo(a.getComponentName()));
        }
    }
}
