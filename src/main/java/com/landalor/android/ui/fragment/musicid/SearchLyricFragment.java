/*
 * Hosts MusicIDFragment as a child fragment below the toolbar. onActivityCreated adds the child
 * once under MusicIDFragment's tag, and ensureContentView pads the content for the action bar and
 * any transparent system bars. Permission results and back presses are handed on to the child. The
 * history menu item opens a profile page rather than the child's history screen.
 */
package com.landalor.android.ui.fragment.musicid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.UserAccountManager;
import android.support.v4.app.FragmentTransaction;
import app.ui.LoginActivity;
import app.ui.NetworkUtils;
import app.ui.ProfileGamificationActivity;
import app.ui.R;
import app.ui.ToolbarUtils;
import app.ui.ViewUtils;

public class SearchLyricFragment extends MXMFragment
{
    private ViewGroup container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentView, Bundle savedInstanceState) {
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_search_lyrics)
                .build(getActivity(), parentView);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        container = (ViewGroup) getContentView().findViewById(R.id.fragment_search_text_musicid_container);

        // Top padding is the action bar height plus the status bar height when the status bar is
        // transparent, e.g. 168 plus 72 gives 240.
        int topPadding = ToolbarUtils.getActionBarSize(getActivity());

        if(getHostActivity().isStatusBarTransparent()) {
            topPadding += ViewUtils.getStatusBarHeight(getActivity());
        }

        getContentView().setPadding(
                getContentView().getPaddingLeft(),
                topPadding,
                getContentView().getPaddingRight(),
                getContentView().getPaddingBottom()
        );

        // With a transparent navigation bar, the child container's bottom margin is set to the
        // bar's height, keeping the child above it.
        if(getHostActivity().isNavigationBarTransparent()) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            lp.bottomMargin = ViewUtils.getNavigationBarHeight(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showMusicIdFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {

        // Null or empty results are dropped before they reach the child.
        if(grantResults==null || grantResults.length<=0){
            return;
        }

        try {
            // The child handles request code 106 itself; this method only forwards the call.
            if(getMusicIdFragment() != null) {
                getMusicIdFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {

        // When offline the child is left alone; false is returned in both cases.
        if(!NetworkUtils.isNetworkConnected(getActivity())){
            return false;
        }

        getMusicIdFragment().stopRecognition();
        return false;
    }

    public void showMusicIdFragment() {

        ensureMusicIdFragment();

        if(accepts(null)) {
            showContent();
        }
    }

    public void ensureMusicIdFragment() {

        // The child is looked up by tag first, so one restored after recreation is reused instead
        // of being added twice.
        if(getMusicIdFragment() == null) {

            MusicIDFragment fragment = new MusicIDFragment();

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.fragment_search_text_musicid_container, fragment, MusicIDFragment.getTAG());
            ft.commit();
        }

    }

    public MusicIDFragment getMusicIdFragment() {
        return (MusicIDFragment) getChildFragmentManager().findFragmentByTag(MusicIDFragment.getTAG());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_musicid, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_history) {

            if(!UserAccountManager.hasSelectedAccount(getActivity())) {
                LoginActivity.startLogin(getHostActivity(), null, LoginActivity.DialogType.LOG_IN, 8, "music_id_history");
            }else {
                // Signed-in users get the profile's music id page here, not HistoryActivity.
                ProfileGamificationActivity.startProfileMusicId(getActivity());
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static String getTAG() {
        return getTAG(null);
    }

    public static String getTAG(String tag) {
        return tag != null ? SearchLyricFragment.class.getName() + tag : SearchLyricFragment.class.getName();
    }

}
