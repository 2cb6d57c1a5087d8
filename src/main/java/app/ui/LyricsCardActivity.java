/*
 * Opens a lyrics card screen for a track and its lyrics, and hosts LyricsCardFragment as its pane.
 * The public overloads pass their arguments down to the seven-argument showLyricsCard. That method
 * checks its inputs, packs the track, lyrics, optional artist, card status JSON and quote into
 * extras, and starts the activity either through FloatingHelper or normally. It then records
 * analytics and returns true only when all of that ran without an exception. onCreate sets the
 * toolbar shadow, locks phones to portrait, and marks the floating view to reopen on exit when the
 * intent asks for it.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.card.LyricsCardFragment;

public class LyricsCardActivity extends MxmActivity {

    /**
     * Enabled from API 15 (ICE_CREAM_SANDWICH_MR1) upward.
     */
    public static boolean isEnabled() {
        return ViewUtils.isApiAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }

    public static boolean showLyricsCard(Context context, ModelTrack track, String quote) {
        return showLyricsCard(context, track, quote, false);
    }

    /**
     * Uses the track's initFields result, lyrics and artist, with no card status; proviene selects
     * the floating launch path.
     */
    public static boolean showLyricsCard(Context context, ModelTrack track, String quote, boolean proviene) {
        if (track == null) return false;
        return showLyricsCard(context, track.initFields(), track.getLyrics(), track.getArtist(), quote, null, proviene);
    }

    /**
     * Launches without an artist or quote, passing only the card status through.
     */
    public static boolean showLyricsCard(Context context, MXMCoreTrack track, MXMCoreLyrics lyrics, ShareCard status, boolean proviene) {
        if (track == null) return false;
        return showLyricsCard(context, track, lyrics, null, null, status, proviene);
    }

    public static boolean showLyricsCard(Context context, MXMCoreTrack track, MXMCoreLyrics lyrics, MXMCoreArtist artist, String quote, ShareCard status, boolean proviene) {
        try {
            // Returns false before any intent is built when the API level is too low, an argument
            // is null, or the lyrics status is not success.
            if (!isEnabled() || context == null || track == null || lyrics == null || !lyrics.getStatusCode().isSuccess())
                return false;

            Intent intent = new Intent(context, LyricsCardActivity.class);
            intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track);
            intent.putExtra("MXMSDKLyrics.PARAM_NAME_OBJECT", (Parcelable) lyrics);

            // The artist extra is added only for a successful artist, so the card may open without
            // one.
            if (artist != null && artist.getStatus().isSuccess())
                intent.putExtra("MXMCoreArtist.PARAM_NAME_OBJECT", (Parcelable) artist);

            if (status != null)
                intent.putExtra("com.landalor.android.ui.phone.LyricsCardActivity.EXTRA_CARD_STATUS", status.toJson());

            // The quote extra is always set, even when it is null.
            intent.putExtra("com.landalor.android.ui.phone.LyricsCardActivity.EXTRA_QUOTE", quote);

            if (proviene) {
                FloatingHelper.launchActivity(context, intent);
            } else {
                ViewUtils.startActivitySafely(context, intent);
            }

            // The three analytics calls run only after the start call has returned.
            AnalyticsHelper.trackEvent(context, "i:lyrics_card.edit.showed");
            AnalyticsHelper.sendEvent("lyrics_card", "edit", "show", null);

            AnalyticsHelper.logEvent("i:lyrics_card.edit.showed");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public Fragment onCreatePane() {
        return new LyricsCardFragment();
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show custom dropshadow
        getSupportActionBar().setDropshadowDrawable(ViewUtils.getDrawableCompat(this, R.drawable.toolbar_dropshadow));

        // Tablets keep free orientation; other devices are fixed to sensor portrait.
        if (!ViewUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // set subtitle text color
        getMXMActionBar().setSubtitleTextColor(getResources().getColor(R.color.mxm_text_sub));

        // check if the card was opened from a floating activity
        if (getIntent() != null && getIntent().getBooleanExtra("fromFloating", false))
            reopenFloatingOnExit = true;
    }

    /**
     * Returning false here and in onCreateOptionsMenu keeps the options menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
