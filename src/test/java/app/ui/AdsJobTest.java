package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.landalor.android.model.service.MXMApiService;


import app.ui.testing.Screen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** B2: ads on, as the config can turn them on; the ad networks (stand-ins) fill nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class AdsJobTest {

    @Before
    public void adsOn() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().endsWith("InitThread")) t.join(); // the app's start has read its stored config
        }
        ConfigManager.registerService(MXMApiService.fromJSON(new JSONObject("{\"name\":\"appads\",\"config\":{\"enabled\":true},"
                + "\"appads\":{\"enabled\":true,\"max_retry_after_no_fill\":1,\"footer_ads_refresh_time\":30,\"lyrics_enabled\":true,\"lockscreen_enabled\":true,\"interstitial_open_enabled\":true}}")));
        ConfigManager.saveConfig();
        // What the app's start does with the stored config (MxmApplication.onContextReady).
        NativeAdFetcher.getInstance(RuntimeEnvironment.getApplication()).refresh(RuntimeEnvironment.getApplication());
    }

    @After
    public void adsOff() {
        ConfigManager.registerService(MXMApiService.createAppAds());
        ConfigManager.saveConfig();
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
}
