/*
 * Shows an artist's lyrics fragment and offers static launchers that build its intent from an
 * artist id and an optional parcelled artist. Lifecycle callbacks are forwarded to the app-index
 * helper around the superclass calls, and both options-menu callbacks return true without adding
 * items.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.ui.fragment.artist.ArtistDetailLyricsFragment;

public class ArtistLyricsActivity extends MxmActivity {
    public static void launchWithArtist(Context context, MXMCoreArtist artist) {
        // Null context or artist is ignored silently, and an artist whose isSuccessful() is false
        // is never launched.
        if(context == null || artist == null || !artist.isSuccessful()) {
            return;
        }

        launch(context, artist.getId(), artist);
    }

    public static void launchWithId(Context context, long artistId) {
        if(context == null) {
            return;
        }

        launch(context, artistId, null);
    }

    public static void launch(Context context, long artistId, MXMCoreArtist optionalArtistObject) {
        if(context == null) {
            return;
        }

        ViewUtils.startActivitySafely(context, createIntent(context, artistId, optionalArtistObject));
    }

    /**
     * Returns null for a null context. The id extra is always set, while the object extra is added
     * only when it is non-null.
     */
    public static Intent createIntent(Context context, long artistId, MXMCoreArtist optionalArtistObject) {
        if(context == null) {
            return null;
        }

        Intent intent = new Intent(context, ArtistLyricsActivity.class);

        if(optionalArtistObject != null) {
            intent.putExtra("MXMCoreArtist.PARAM_NAME_OBJECT", (Parcelable) optionalArtistObject);
        }

        intent.putExtra("MXMCoreArtist.PARAM_NAME_MXMID", artistId);
        return intent;
    }

    @Override
    public Fragment onCreatePane() {
        return new ArtistDetailLyricsFragment();
    }

    @Override
    public boolean hasInterstitial() {
        return true;
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The app-index hooks run before super in onCreate and onStart but after super in onStop,
        // and release happens before super.onDestroy.
        getAppIndexUtils().onCreate(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        getAppIndexUtils().onStart(this);

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        getAppIndexUtils().onStop(this);
    }

    @Override
    public void onDestroy() {
        getAppIndexUtils().release();

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Neither menu callback adds items or calls super, so the menu this activity shows stays
        // empty.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        return true;
    }
}
