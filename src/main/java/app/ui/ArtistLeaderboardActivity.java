/*
 * Opens a screen showing an artist leaderboard fragment, titles the toolbar with the artist's name
 * and asks for a light status bar; start builds the launching intent.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.ui.fragment.profile.ArtistLeaderboardFragment;

public class ArtistLeaderboardActivity extends MxmActivity
{
    public static void start(final Context context, final MXMCoreArtist mxmCoreArtist, final String s) {
        // With a null context or artist the call does nothing. The artist travels as a Parcelable
        // extra and the source string under KEY_SOURCE.
        if (context != null && mxmCoreArtist != null) {
            final Intent intent = new Intent(context, ArtistLeaderboardActivity.class);
            intent.putExtra("MXMCoreArtist.PARAM_NAME_OBJECT", (Parcelable)mxmCoreArtist);
            intent.putExtra("KEY_SOURCE", s);
            ViewUtils.startActivitySafely(context, intent);
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final MXMCoreArtist mxmCoreArtist = (MXMCoreArtist)this.getIntent().getParcelableExtra("MXMCoreArtist.PARAM_NAME_OBJECT");
        // The title is set only when the artist can be read back under the same key that start
        // writes.
        if (mxmCoreArtist != null) {
            ToolbarUtils.setTitle(this, mxmCoreArtist.getName());
        }
    }
    
    @Override
    public Fragment onCreatePane() {
        return new ArtistLeaderboardFragment();
    }
    
    @Override
    public boolean useLightStatusBar() {
        return true;
    }
}
