/*
 * Decides whether this app's cast control may appear and on which screens. The constructor takes
 * two one-time snapshots: whether storage permission is granted and local tracks exist, and
 * whether streaming mode is on. Only then does it call refreshVisibility, so anything that
 * consults isVisible during that call sees both flags; this class never recomputes them. isVisible
 * ANDs the superclass result with both flags. The tag and activity lists name the fragments and
 * activity where the provider is allowed or excluded.
 */
package com.landalor.android.widget.chromecast;

import android.app.ActivityManager;
import android.content.Context;

import com.landalor.android.activities.LyricsActivity;
import com.landalor.android.ui.fragment.AlbumDetailFragment;
import com.landalor.android.ui.fragment.mymusic.ArtistAlbumBrowserFragment;
import com.landalor.android.ui.fragment.mymusic.MyMusicFragment;
import com.landalor.android.ui.fragment.plbl.LyricsFragment;
import com.landalor.android.ui.fragment.plbl.PLBLFragment;
import com.landalor.android.ui.fragment.plbl.XLBLFragment;
import com.landalor.android.ui.fragment.spotify.SpotifyPlaylistsFragment;

import java.util.ArrayList;
import java.util.List;

import app.ui.ChromecastActionProvider;
import app.ui.MyMusicCache;
import app.ui.PermissionsHelper;
import app.ui.SpotifyHelper;

public class ChromecastActionProviderEx extends ChromecastActionProvider {

    private boolean mIsMusicAvailable = true;
    private boolean mIsStreamingMode = false;

    public ChromecastActionProviderEx(final Context context) {
        super(context);
        // Music is available only with storage permission and at least one local track
        mIsMusicAvailable = PermissionsHelper.hasStoragePermissions(context) && MyMusicCache.getTrackCount() > 0L;

        // Read once here, so a later change of streaming mode is not reflected by this instance.
        mIsStreamingMode = SpotifyHelper.isStreamingMode();

        refreshVisibility();
    }

    @Override
    public boolean showDialog() {
        // Returns false while the UI is being driven by the monkey test tool, so random automated
        // input does not open the cast dialog.
        return !ActivityManager.isUserAMonkey();
    }

    @Override
    public boolean isVisible() {
        // Only visible when music is available and the app is not in streaming mode
        return super.isVisible() && mIsMusicAvailable && !mIsStreamingMode;
    }

    @Override
    public List<String> getWhitelistedFragmentTag() {
        // Each call builds a new list, so a caller that changes it does not affect later calls.
        final List<String> whitelistedList = new ArrayList<>();
        whitelistedList.add(MyMusicFragment.getTAG());
        whitelistedList.add(AlbumDetailFragment.getTAG());
        whitelistedList.add(ArtistAlbumBrowserFragment.getTAG());
        whitelistedList.add(PLBLFragment.getTAG());
        whitelistedList.add(LyricsFragment.getTAG());
        return whitelistedList;
    }

    @Override
    public List<String> getBlacklistedFragmentTag() {
        final List<String> blacklistedList = new ArrayList<>();
        blacklistedList.add(XLBLFragment.getTAG());
        blacklistedList.add(SpotifyPlaylistsFragment.getTAG());

        return blacklistedList;
    }

    @Override
    public List<Class> getBlacklistedActivity() {
        List<Class> list = new ArrayList<>();
        // The whole LyricsActivity is excluded, although LyricsFragment is in the allowed tag
        // list.
        list.add(LyricsActivity.class);

        return list;
    }
}
