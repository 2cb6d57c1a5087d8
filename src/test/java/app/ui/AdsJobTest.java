package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;

import com.landalor.android.model.service.MXMServiceFloatingBubbles;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** B2: ads on, as the server's config turns them on; the ad networks (stand-ins) fill nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class AdsJobTest {

    /** The app's start fetched the server's config (ads on); its broadcast reloads the ad settings (InitThread). */
    @Before
    public void adsOn() throws Exception {
        SearchJobTest.appStarted();
        Screen.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "actionconfigchanged".equals(i.getAction())));
        ShadowLooper.idleMainLooper();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().endsWith("InitThread")) t.join();
        }
        assertTrue(MxmApplication.isAdsEnabled());
    }

    @Test
    public void lyricsFooterAndInterstitialShowNoAdWithoutFill() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class)
                .putExtra("ModelTrackMXMIdParam", 10001L).putExtra("ModelTrackFROM_PUSHParam", true);
        PushNotificationActivity lyrics = Robolectric.buildActivity(PushNotificationActivity.class, open).setup().get();
        View premium = lyrics.findViewById(R.id.lyrics_container_footer_ad_view_get_premium);
        Screen.until(() -> premium.getVisibility() == View.VISIBLE);
        // The footer asked for an ad, got no fill and keeps the ad space hidden behind its own offer.
        assertNotEquals(View.VISIBLE, lyrics.findViewById(R.id.lyrics_container_footer_ad_view).getVisibility());
        assertEquals("", ((TextView) lyrics.findViewById(R.id.lyrics_container_footer_ad_view_title)).getText().toString());
        assertFalse(InterstitialManager.hasPendingAd(lyrics));
    }

    @Test
    public void anAlbumOpenedFromMyMusicTriesAnInterstitialAndStillShowsWithoutFill() throws Exception {
        FakeMediaStore.install().addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30);
        MainActivity home = HomeScreenTest.launch();
        AppLogger.setEnabled(true);
        ShadowLog.clear();
        Screen.click(home, "Dawn");
        Screen.await(home, "Dawn", "1 song", "Morning Song");
        // The home asked for the interstitial at the album's opening (the app's own trace).
        assertTrue(ShadowLog.getLogsForTag(AppLogger.getTag()).stream()
                .anyMatch(l -> l.msg.equals("InterstitialManager - _showInterstitial")));
        // Its no fill (and the server's one retry) over, the album still shows, and back leads home.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        Screen.await(home, "Dawn", "1 song", "Morning Song");
        assertFalse(InterstitialManager.hasPendingAd(home));
        Screen.back(home);
        Screen.await(home, "ALBUMS", "Dawn", "The Larks");
    }

    @Test
    public void theBubbleAdsCapOfAnEarlierDayResetsAfterTheFooterShowsAnAdToday() throws Exception {
        MXMServiceFloatingBubbles config = new MXMServiceFloatingBubbles(new JSONObject("{\"enabled\":true,\"frequency_cap\":1}"));
        FloatingAdsManager bubble = new FloatingAdsManager(RuntimeEnvironment.getApplication(), config, null);
        bubble.onAdShowed(null);
        // Its one ad of the cap was two days ago; today the footer shows an ad first.
        for (String prefs : new String[] {"AbstractAdsManager_pref", "FloatingAdsManager_pref"}) {
            RuntimeEnvironment.getApplication().getSharedPreferences(prefs, 0).edit()
                    .putLong("AbstractAdsManager_pref_generic_ad_showed", System.currentTimeMillis() - 172_800_000L).commit();
        }
        new FooterAdsManager(RuntimeEnvironment.getApplication(), config, null, 0, -1, null, null).onAdShowed(null);
        assertFalse(bubble.isFrequencyCapReached());
    }
}
